import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts MainMidlet once in MicroEmulator's headless host (system class loader,
 * record stores in memory, a 240x320 screen), then stops AppState's loop so that each test drives
 * the ticks, keys and taps itself, as AppState does. Each tick, key and tap runs on MicroEmulator's
 * event thread, where the game's keys and paints run, and is followed by a repaint that the
 * harness waits for: only the display paints, one thing at a time.
 */
final class Emu
{
	/**
	 * These are the negative key codes the canvas receives for the keys, not key characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static AppState canvas;
	private static Display display;

	static synchronized AppState start() throws Exception
	{
		// The MIDlet starts only once per JVM; later calls return the same canvas.
		if(canvas != null)
			return canvas;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" });
		// This waits at most 100 x 50 ms for the MIDlet to show its canvas.
		for(int i = 0; i < 100 && canvas == null; i++)
		{
			Thread.sleep(50);
			if(MIDletBridge.getCurrentMIDlet() != null)
			{
				display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
				canvas = (AppState) display.getCurrent();
			}
		}
		Field thread = AppState.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		// With gameThread cleared, AppState's loop stops ticking, so only the tests drive frames.
		thread.set(null, null);
		Thread.sleep(100);
		// the display's first paint sizes everything; wait until it has finished
		onEventThread(() -> { });
		return canvas;
	}

	/**
	 * Runs a hook on the event thread and waits for it, then for the repaint it asks for; once
	 * the MIDlet has ended, nothing runs.
	 */
	static void onEventThread(Runnable hook)
	{
		if(!(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet))
			return;
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		display.callSerially(() -> {
			try
			{
				hook.run();
			}
			catch(Throwable t)
			{
				// The failure is kept so that the waiter is still released, and it is rethrown on
				// the calling thread.
				failure[0] = t;
			}
			canvas.repaint();
			synchronized(done)
			{
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized(done)
		{
			// The loop re-checks done, so a spurious wakeup does not return early.
			while(!done[0])
				try
				{
					done.wait();
				}
				catch(InterruptedException e)
				{
					throw new RuntimeException(e);
				}
		}
		// serviceRepaints waits for the asked-for repaint, but only while the MIDlet is still
		// running.
		if(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet)
			canvas.serviceRepaints();
		if(failure[0] instanceof Error)
			throw (Error) failure[0];
		if(failure[0] != null)
			throw new RuntimeException(failure[0]);
	}

	/** The screen as the display thread paints it: 240x320 RGB pixels, row by row. */
	static int[] screen()
	{
		Image image = Image.createImage(240, 320);
		onEventThread(() -> canvas.paint(image.getGraphics()));
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for(int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	/** n frames of 40 ms, each ticked and painted. */
	static void tick(int n)
	{
		for(int i = 0; i < n; i++)
		{
			// as in AppState's loop, a frame ticks 40 ms after the last one was stamped
			onEventThread(() -> {
				AppState.lastFrameTime = System.currentTimeMillis() - 40;
				AppState.currentScreen.tick(40);
			});
		}
	}

	static void press(int key)
	{
		onEventThread(() -> canvas.keyPressed(key));
		// A frame passes between press and release, so the game sees the key held.
		tick(1);
		onEventThread(() -> canvas.keyReleased(key));
		tick(1);
	}

	static void tap(int x, int y)
	{
		onEventThread(() -> canvas.pointerPressed(x, y));
		tick(1);
		onEventThread(() -> canvas.pointerReleased(x, y));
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
