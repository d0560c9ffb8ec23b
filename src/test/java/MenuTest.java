/*
 * Drives the language screen, the splash and each main menu item through Emu's key presses, taps
 * and ticks. Every press runs on the event thread and ends in a painted frame, so state can be
 * read right after it. Private fields such as the help scroll offset and the save-slot title are
 * read by reflection. Static state such as TextResources.textPath outlives a test, so a test that
 * changes it sets it back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Language choice, splash and the main menu, driven by keys and taps as AppState passes them on.
 */
public class MenuTest
{
	/**
	 * Reads Resources' private scroll offset, which the help view moves by one line per key.
	 */
	private static int helpOffset() throws Exception
	{
		Field f = Resources.class.getDeclaredField("scrollViewOffset");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void languageChoiceSetsTextsAndSplashLeadsToMenu() throws Exception
	{
		AppState canvas = Emu.start();
		AppState.currentScreen = new LanguageScreen(canvas);
		// One DOWN selects the second language, whose texts load from the German path.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals("/lang/de/text.txt", TextResources.textPath);
		// After 10 frames (400 ms) the splash still shows; 70 more frames (2800 ms more) reach the
		// menu.
		Emu.tick(10);
		assertTrue(AppState.currentScreen instanceof LanguageScreen);
		Emu.tick(70);
		assertTrue(AppState.currentScreen instanceof MenuScreen);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		// Help's first wrapped line must be a prefix of the full instructions text in the chosen
		// language.
		String help = (String) Resources.textLines.elementAt(0);
		assertEquals(new TextResources().getString("INSTRUCTIONS_TEXT").substring(0, help.length()), help);
		// Play: the save-slot screen's labels are German too
		Emu.press(Emu.SOFT_LEFT);
		// A tap at menuY + 10 lands on the first item, Play, which opens the save-slot screen.
		Emu.tap(120, Resources.menuY + 10);
		Field title = BonusMode.class.getDeclaredField("textTitle");
		title.setAccessible(true);
		assertEquals("SPIELSTAND W\u00c4HLEN", title.get(AppState.currentScreen));
		// textPath is static and shared with the later tests, so it is set back to English.
		TextResources.textPath = "/lang/en/text.txt";
	}

	@Test
	public void itemsTopScoresHelpAndCredits() throws Exception
	{
		MenuScreen menu = Emu.toMenu();
		// Five DOWNs from Play reach the credits item, whose text starts with the first line of
		// ABOUT.
		for(int i = 0; i < 5; i++)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		String about = new TextResources().getString("ABOUT");
		// Only the part before the first newline is compared, because wrapping splits the rest
		// across lines.
		assertTrue(Resources.textLines.toString().indexOf(about.substring(0, about.indexOf('\n'))) >= 0);
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		assertTrue(Resources.textLines.size() > 10);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		// Two DOWNs scroll help to offset 2, and one UP brings it back to 1.
		assertEquals(2, helpOffset());
		Emu.press(Emu.UP);
		assertEquals(1, helpOffset());
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		// scoreScroll is reset here, so the DOWN that follows starts from 0.
		AppState.scoreScroll = 0;
		Emu.press(Emu.DOWN);
		// DOWN moves one step but stays within 0..maxScoreScroll; with a maximum of 0 it stays at
		// 0.
		assertEquals(Math.min(1, Math.max(0, AppState.maxScoreScroll)), AppState.scoreScroll);
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		assertEquals(0, AppState.scoreScroll);
		Emu.press(Emu.SOFT_LEFT);
		// SOFT_LEFT returns to the very menu object that toMenu gave back, not to a new one.
		assertSame(menu, AppState.currentScreen);
	}

	@Test
	public void volumeStepsThenMutes() throws Exception
	{
		Emu.toMenu();
		// Sound starts off here. The first SOFT_LEFT turns it on, the next two keep it on while
		// stepping the volume, and the fourth mutes it.
		assertFalse(MainMidlet.sound.isEnabled());
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(MainMidlet.sound.isEnabled());
		assertTrue(Settings.soundOn);
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(MainMidlet.sound.isEnabled());
		Emu.press(Emu.SOFT_LEFT);
		assertFalse(MainMidlet.sound.isEnabled());
		assertFalse(Settings.soundOn);
		// A tap on the bottom-left corner acts as the left soft key and turns sound on again.
		Emu.tap(10, 315);
		assertTrue(MainMidlet.sound.isEnabled());
	}

	/** Back from the shop or a battle the menu waits on the hint box; hidden there, it stays silent. */
	@Test
	public void hintBoxStartsMusicOnce() throws Exception
	{
		AppState canvas = Emu.start();
		Emu.toMenu();
		Emu.press(Emu.SOFT_LEFT);
		// A menu is built in its hint-box form on the event thread, so no paint sees it half set.
		Emu.onEventThread(() -> AppState.currentScreen = AppState.menuScreen = new MenuScreen(canvas, true, false));
		Emu.tick(2);
		Emu.onEventThread(() -> canvas.hideNotify());
		Emu.tick(2);
		Field players = SoundManager.class.getDeclaredField("activePlayers");
		players.setAccessible(true);
		// After hideNotify and two frames, the first entry in SoundManager's active players is
		// still null, so no music was started.
		assertNull(((Object[]) players.get(MainMidlet.sound))[0]);
	}

	@Test
	public void soundWithChannelBitPlaysAndReloads() throws Exception
	{
		Emu.start();
		SoundManager sound = new SoundManager(1);
		String[] paths = { "/bonus.wav", "/coins.wav", "/missing.wav" };
		byte[] types = { 1, 1, 1 };
		byte[] flags = { 0, 1, 0 };
		// The second sound has flag bit 1 set, and the third path has no file behind it.
		sound.load(paths, types, flags);
		sound.play(1, 1);
		// Loading the same set again after a play must still report true.
		assertTrue(sound.load(paths, types, flags));
	}

	@Test
	public void selectedItemIsLighter() throws Exception
	{
		Emu.toMenu();
		// The pixel index is row (middle of the play icon, 4 below menuY) times the 240-pixel
		// width, plus column 120.
		int play = (Resources.menuY + 4 + Resources.playIconSprite.getHeight() / 2) * 240 + 120;
		int selected = Emu.screen()[play];
		Emu.press(Emu.DOWN);
		// Once the selection moves off Play, that pixel's blue channel must be lower.
		assertTrue((selected & 0xFF) > (Emu.screen()[play] & 0xFF));
	}

	@Test
	public void tapsOpenItems() throws Exception
	{
		Emu.toMenu();
		Emu.tap(120, Resources.menuY + 10);
		assertTrue(AppState.currentScreen instanceof BonusMode);
	}
}
