/*
 * Each test starts from a new level-1 hero of kind 0 in slot 0 with 100000 gold, on the shop
 * screen. The tests buy skill upgrades, a staff, a potion and a spell, and check the gold left and
 * the confirm dialogs. Dialogs are checked by their first wrapped line. Key presses and taps go
 * through Emu, so each one ends in a painted frame.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ShopTest
{
	/**
	 * Kept so that softButtonTapsLeave can open a fresh shop on the same canvas.
	 */
	private AppState canvas;

	/** A new level-1 hero of kind 0 from the save-slot screen, on the map's left soft key into the shop with gold. */
	@Before
	public void openShop() throws Exception
	{
		canvas = Emu.start();
		Emu.newGame(0, 0);
		GameConfig.gold = 100000;
		Emu.press(Emu.SOFT_LEFT);
		Emu.tick(2);
		assertTrue(AppState.currentScreen instanceof ShopScreen);
	}

	/**
	 * Each press is followed by 10 frames (400 ms) before the next key.
	 */
	private static void scroll(int key, int times)
	{
		for(int i = 0; i < times; i++)
		{
			Emu.press(key);
			Emu.tick(10);
		}
	}

	/**
	 * Takes the dialog's first wrapped line, trimmed, and requires it to be a prefix of the text
	 * under the given key.
	 */
	private static void assertDialog(String key)
	{
		String first = Resources.textLines.elementAt(0).toString().trim();
		assertTrue(first, MainMidlet.textResources.getString(key).startsWith(first));
	}

	@Test
	public void upgradeRaisesSkillAndLevel()
	{
		// The first upgrade costs 60 and raises skill 0 from 5 to 6.
		Emu.press(Emu.FIRE);
		assertEquals(6, BattleStats.getBaseSkill(0));
		assertEquals(100000 - 60, GameConfig.gold);
		// the gold spent is XP: 60 + 90 reaches level 2, which unlocks items
		Emu.press(Emu.FIRE);
		Emu.tick(1);
		assertEquals(2, BattleStats.getLevel());
		assertDialog("CONF_UNLOCK");
	}

	@Test
	public void buyStaffPotionSpellThenMap()
	{
		// Nine level-ups take the hero from level 1 to 10.
		for(int i = 1; i < 10; i++)
			BattleStats.levelUp();
		for(int i = 0; i < 4; i++)
			Emu.press(Emu.DOWN);
		// Four DOWNs reach the staff row, and one RIGHT picks staff 1 for 2000 after SOFT_LEFT
		// confirms.
		scroll(Emu.RIGHT, 1);
		Emu.press(Emu.FIRE);
		assertDialog("CONF_ITEM");
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(1, BattleStats.getStaffIndex());
		assertEquals(100000 - 2000, GameConfig.gold);

		Emu.press(Emu.DOWN);
		// One more DOWN is the spell row; FIRE puts its first item, the potion, in inventory slot
		// 0 at once, and SOFT_LEFT closes the dialog.
		Emu.press(Emu.FIRE);
		assertSame(ShopScreen.spells[0], BattleStats.getInventoryItem(0));
		Emu.press(Emu.SOFT_LEFT);
		// Eight RIGHTs reach spells[8], which costs 1750 and becomes the first spell, so the gold
		// drops by 2000 + 100 + 1750.
		scroll(Emu.RIGHT, 8);
		Emu.press(Emu.FIRE);
		assertSame(ShopScreen.spells[8], BattleStats.getFirstSpell());
		assertEquals(100000 - 2000 - 100 - 1750, GameConfig.gold);
		Emu.press(Emu.SOFT_LEFT);

		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(AppState.currentScreen instanceof GameCanvas);
	}

	@Test
	public void tooLittleGoldIsRefused()
	{
		// With 50 gold both the 60 upgrade and the 100 potion are refused, and SOFT_RIGHT closes
		// each refusal with nothing bought.
		GameConfig.gold = 50;
		Emu.press(Emu.FIRE);
		assertDialog("MONEY_CONF");
		Emu.press(Emu.SOFT_RIGHT);
		// the potion (100) on the spell row
		for(int i = 0; i < 5; i++)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertDialog("MONEY_CONF");
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(5, BattleStats.getBaseSkill(0));
		assertNull(BattleStats.getInventoryItem(0));
		assertNull(BattleStats.getFirstSpell());
		assertEquals(50, GameConfig.gold);
	}

	/** The Map and Menu buttons work by touch too; Menu asks first. */
	@Test
	public void softButtonTapsLeave() throws Exception
	{
		// A left tap asks to confirm leaving for the menu, and a right tap declines and stays in
		// the shop. Two left taps then ask again and accept.
		Emu.tap(10, 310);
		assertDialog("CONF_MENU");
		Emu.tap(230, 310);
		assertTrue(AppState.currentScreen instanceof ShopScreen);
		Emu.tap(10, 310);
		Emu.tap(10, 310);
		assertTrue(AppState.currentScreen instanceof MenuScreen);

		AppState.currentScreen = new ShopScreen(canvas);
		Emu.tick(2);
		Emu.tap(230, 310);
		assertTrue(AppState.currentScreen instanceof GameCanvas);
	}
}
