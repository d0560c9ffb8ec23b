import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts MainMidlet once in MicroEmulator's headless host (system class loader,
 * record stores in memory, a 240x320 screen), then stops AppState's loop so that each test drives
 * the ticks, keys and taps itself, as AppState does.
 */
final class Emu
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static AppState canvas;
	private static Graphics graphics;

	static synchronized AppState start() throws Exception
	{
		if(canvas != null)
			return canvas;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" });
		for(int i = 0; i < 100 && canvas == null; i++)
		{
			Thread.sleep(50);
			if(MIDletBridge.getCurrentMIDlet() != null)
				canvas = (AppState) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		Field thread = AppState.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		thread.set(null, null);
		Thread.sleep(100);
		graphics = Image.createImage(240, 320).getGraphics();
		paint();
		// the first paint, ours or the display's, sizes everything; wait until it has finished
		for(int i = 0; i < 100 && (ShopScreen.staffs == null || TextRenderer.lineHeight != TextRenderer.primaryFont.lineHeight); i++)
			Thread.sleep(50);
		return canvas;
	}

	static void paint()
	{
		canvas.paint(graphics);
	}

	/** n frames of 40 ms, each ticked and painted. */
	static void tick(int n)
	{
		for(int i = 0; i < n; i++)
		{
			// as in AppState's loop, a frame ticks 40 ms after the last one was stamped
			AppState.lastFrameTime = System.currentTimeMillis() - 40;
			AppState.currentScreen.tick(40);
			paint();
		}
	}

	static void press(int key)
	{
		canvas.keyPressed(key);
		tick(1);
		canvas.keyReleased(key);
		tick(1);
	}

	static void tap(int x, int y)
	{
		canvas.pointerPressed(x, y);
		tick(1);
		canvas.pointerReleased(x, y);
		tick(1);
	}

	/** Language 0 (English), past the splash, to the main menu. */
	static MenuScreen toMenu() throws Exception
	{
		start();
		AppState.currentScreen = new LanguageScreen(canvas);
		press(FIRE);
		press(FIRE);
		tick(2);
		return (MenuScreen) AppState.currentScreen;
	}

	/** Play on the menu, then a new game of the given hero kind in an emptied slot, to the map. */
	static GameCanvas newGame(int slot, int hero) throws Exception
	{
		toMenu();
		SaveData.deletePlayerSlot(slot);
		press(FIRE);
		tick(2);
		for(int i = 0; i < slot; i++)
			press(DOWN);
		press(FIRE);
		for(int i = 0; i < hero; i++)
			press(RIGHT);
		press(FIRE);
		tick(2);
		return (GameCanvas) AppState.currentScreen;
	}
}
