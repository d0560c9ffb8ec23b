/*
 * Runs a full-screen MIDP game canvas and its game loop. The constructor starts a thread that
 * ticks whichever Scene sits in currentScreen, and the paint, key, pointer and visibility
 * callbacks forward to that same scene. The first paint reads the canvas size and pushes a chosen
 * layout size into the font, layout and resource classes before any scene draws. It also holds a
 * static ten-slot high-score table of names, values and rank labels, filled with defaults at
 * start-up and kept in descending order by addScore.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class AppState extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{

	/**
	 * Set by the constructor; the static revive method goes through it to request a repaint.
	 */
	private static AppState instance;
	/**
	 * run keeps looping only while the executing thread is the one stored here, so assigning any
	 * other value ends the loop.
	 */
	private static Thread gameThread;

	/**
	 * The scene that receives ticks, paints and input. Each forwarder checks it for null except
	 * hideNotify, where a null scene throws into the empty catch after the sound is stopped.
	 */
	static Scene currentScreen;

	private static KeyState input;

	public static long lastFrameTime;
	/**
	 * Minimum gap in milliseconds between the end of one tick and the start of the next. It is
	 * also the elapsed time handed to each tick, whatever time really passed.
	 */
	private int frameDelay;
	private long frameCount;

	/**
	 * Compared by identity in showNotify to pick the music to resume; they are not assigned here.
	 */
	static MenuScreen menuScreen;
	static BonusMode slotScreen;
	static GameScreen battleScreen;
	static String statusText = "";
	static String messageText = "";

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	/**
	 * Starts at 0 and becomes 1 on the first paint, so the size setup runs once.
	 */
	private static int initialized = 0;

	public static Vector messages;
	public static String[] scoreRanks = null;
	public static String[] scoreNames = null;
	public static int[] scoreValues = null;
	public static int scoreScroll = 0;
	public static int maxScoreScroll = 0;

	public AppState()
	{
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing them
		// for getKeyStates polling.
		super(false);
		super.setFullScreenMode(true);
		instance = this;
		// The thread starts before frameDelay, input and currentScreen are assigned, and run's
		// null check keeps its first passes from ticking a scene that does not exist yet.
		gameThread = new Thread(this);
		gameThread.start();

		lastFrameTime = 0;
		frameDelay = 40;
		input = new KeyState(this);
		currentScreen = new LanguageScreen(this);
		// The score table gets its defaults before SaveData.loadGlobals runs.
		initScores();
		SaveData.loadGlobals();
	}

	public final void run()
	{
		while(Thread.currentThread() == gameThread) 
		{
			// With frameDelay 40, a tick fires once 40 ms have passed since lastFrameTime. The 35
			// ms sleep covers most of that wait, and the loop spins through the last 5 ms or so.
			// The timestamp is taken after the tick, so each frame lasts the tick's duration plus
			// about 40 ms.
			if(System.currentTimeMillis() - lastFrameTime >= frameDelay)
			{
				Thread.yield();
				if(currentScreen != null)
					currentScreen.tick(frameDelay);
				frameCount++;
				lastFrameTime = System.currentTimeMillis();
				try
				{
					Thread.sleep(35L);
					
				}
				catch(Exception ex) { }
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		// The canvas size is read on the first paint, not in the constructor; later paints go
		// straight to the scene.
		if(initialized == 0)
		{
			initialized = 1;
			screenWidth = getWidth();
			screenHeight = getHeight();
			ScreenLayout.width = screenWidth;
			ScreenLayout.height = screenHeight;
			// The first block whose width matches exactly and whose height is within its bound
			// wins, so heights are banded: 240 by 330 fails the 320 test and lands in the 348
			// block. A width not listed, or a height above the last bound for its width, runs no
			// block, and only the calls after the chain run.
			if(screenWidth == 176 && screenHeight <= 205)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(176, 220);
				GameCanvas.configureLayout(176, 220);
				// Only this band passes 204 to GameScreen and 205 to Resources; the other classes
				// are set up as for 176 by 220.
				GameScreen.configureLayout(176, 204);
				ScreenLayout.setLayoutForSize(176, 220);
				GameBoard.applyScreenSize(176, 220);
				BattleStats.configureForScreen(176, 220);
				Resources.applyScreenLayout(176, 205);
				ShopScreen.applyScreenSize(176, 220);
			} else
			if(screenWidth == 176 && screenHeight <= 210)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(176, 220);
				GameCanvas.configureLayout(176, 220);
				GameScreen.configureLayout(176, 220);
				ScreenLayout.setLayoutForSize(176, 220);
				GameBoard.applyScreenSize(176, 220);
				BattleStats.configureForScreen(176, 220);
				Resources.applyScreenLayout(176, 220);
				ShopScreen.applyScreenSize(176, 220);
			} else
			if(screenWidth == 176 && screenHeight <= 220)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(176, 220);
				GameCanvas.configureLayout(176, 220);
				GameScreen.configureLayout(176, 220);
				ScreenLayout.setLayoutForSize(176, 220);
				GameBoard.applyScreenSize(176, 220);
				BattleStats.configureForScreen(176, 220);
				Resources.applyScreenLayout(176, 220);
				ShopScreen.applyScreenSize(176, 220);
			} else
			if(screenWidth == 240 && screenHeight <= 320)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(240, 320);
				GameCanvas.configureLayout(240, 320);
				GameScreen.configureLayout(240, 320);
				ScreenLayout.setLayoutForSize(240, 320);
				GameBoard.applyScreenSize(240, 320);
				BattleStats.configureForScreen(240, 320);
				Resources.applyScreenLayout(240, 320);
				ShopScreen.applyScreenSize(240, 320);
			} else
			if(screenWidth == 240 && screenHeight <= 350)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(240, 320);
				GameCanvas.configureLayout(240, 348);
				GameScreen.configureLayout(240, 348);
				ScreenLayout.setLayoutForSize(240, 320);
				GameBoard.applyScreenSize(240, 320);
				BattleStats.configureForScreen(240, 320);
				Resources.applyScreenLayout(240, 320);
				ShopScreen.applyScreenSize(240, 320);
			} else
			if(screenWidth == 240 && screenHeight <= 400)
			{
				// In this band the fonts, screen layout, board and shop use 240 by 320, the canvas
				// uses 240 by 348, and the game screen, stats and resources use 240 by 400.
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(240, 320);
				GameCanvas.configureLayout(240, 348);
				GameScreen.configureLayout(240, 400);
				ScreenLayout.setLayoutForSize(240, 320);
				GameBoard.applyScreenSize(240, 320);
				BattleStats.configureForScreen(240, 400);
				Resources.applyScreenLayout(240, 400);
				ShopScreen.applyScreenSize(240, 320);
			} else
			if(screenWidth == 240 && screenHeight <= 435)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(240, 400);
				GameCanvas.configureLayout(240, 400);
				GameScreen.configureLayout(240, 400);
				ScreenLayout.setLayoutForSize(240, 320);
				GameBoard.applyScreenSize(240, 320);
				BattleStats.configureForScreen(240, 400);
				Resources.applyScreenLayout(240, 400);
				ShopScreen.applyScreenSize(240, 320);
			} else
			if(screenWidth == 320 && screenHeight <= 245)
			{
				statusText = "";
				messageText = "";
				// This landscape size uses the 176 by 220 settings for fonts, stats and shop,
				// while the other classes get 320 by 240.
				TextRenderer.setupFonts(176, 220);
				Resources.applyScreenLayout(320, 240);
				GameCanvas.configureLayout(320, 240);
				GameScreen.configureLayout(320, 240);
				ScreenLayout.setLayoutForSize(320, 240);
				GameBoard.applyScreenSize(320, 240);
				BattleStats.configureForScreen(176, 220);
				ShopScreen.applyScreenSize(176, 220);
			} else
			if(screenWidth == 320 && screenHeight <= 480)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(320, 480);
				GameCanvas.configureLayout(320, 480);
				GameScreen.configureLayout(320, 480);
				ScreenLayout.setLayoutForSize(320, 480);
				GameBoard.applyScreenSize(320, 480);
				BattleStats.configureForScreen(320, 480);
				Resources.applyScreenLayout(320, 480);
				ShopScreen.applyScreenSize(320, 480);
			} else
			if(screenWidth == 360 && screenHeight <= 640)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(360, 640);
				GameCanvas.configureLayout(360, 640);
				GameScreen.configureLayout(360, 640);
				ScreenLayout.setLayoutForSize(360, 640);
				GameBoard.applyScreenSize(360, 640);
				BattleStats.configureForScreen(360, 640);
				Resources.applyScreenLayout(360, 640);
				ShopScreen.applyScreenSize(360, 640);
			} else
			if(screenWidth == 480 && screenHeight <= 640)
			{
				statusText = "";
				messageText = "";
				// In this band the screen layout, fonts, canvas and board use 480 by 800, and the
				// game screen, stats, resources and shop use 480 by 640.
				ScreenLayout.setLayoutForSize(480, 800);
				Resources.applyScreenLayout(480, 640);
				TextRenderer.setupFonts(480, 800);
				GameCanvas.configureLayout(480, 800);
				GameScreen.configureLayout(480, 640);
				GameBoard.applyScreenSize(480, 800);
				BattleStats.configureForScreen(480, 640);
				ShopScreen.applyScreenSize(480, 640);
			} else
			if(screenWidth == 480 && screenHeight <= 800)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(480, 800);
				GameCanvas.configureLayout(480, 800);
				GameScreen.configureLayout(480, 800);
				ScreenLayout.setLayoutForSize(480, 800);
				GameBoard.applyScreenSize(480, 800);
				BattleStats.configureForScreen(480, 800);
				Resources.applyScreenLayout(480, 800);
				ShopScreen.applyScreenSize(480, 800);
			} else
			if(screenWidth == 480 && screenHeight <= 854)
			{
				statusText = "";
				messageText = "";
				TextRenderer.setupFonts(480, 854);
				GameCanvas.configureLayout(480, 854);
				GameScreen.configureLayout(480, 854);
				ScreenLayout.setLayoutForSize(480, 854);
				GameBoard.applyScreenSize(480, 854);
				BattleStats.configureForScreen(480, 854);
				Resources.applyScreenLayout(480, 854);
				ShopScreen.applyScreenSize(480, 854);
			}
			// These run after the chain whichever block matched, and also when none did.
			ShopScreen.initSpells();
			ShopScreen.initStaffs();
			// refreshMetrics reads the line heights of the bitmap fonts that setupFonts created,
			// so it has to come after the chain.
			TextRenderer.refreshMetrics();
		}
		if(currentScreen != null)
			currentScreen.paint(graphics);
	}

	/**
	 * Input is updated before the scene's keyPressed on a press, and the scene's keyReleased runs
	 * before input is updated on a release.
	 */
	protected final void keyPressed(int key)
	{
		input.keyPressed(key);
		// The scene handlers take no key code; the code reaches only input, which was updated just
		// above.
		if(currentScreen != null)
			currentScreen.keyPressed();
	}

	protected final void keyReleased(int key)
	{
		if(currentScreen != null)
			currentScreen.keyReleased();
		input.keyReleased(key);
	}

	protected final void pointerDragged(int x, int y)
	{
		// Drags pass only the y coordinate on to the scene.
		if(currentScreen != null)
			currentScreen.pointerDragged(y);
	}

	protected final void pointerPressed(int x, int y)
	{
		if(currentScreen != null)
			currentScreen.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		if(currentScreen != null)
			currentScreen.pointerReleased(x, y);
	}

	protected final void showNotify()
	{
		System.out.println("show notify");
		// Only the battle, menu and slot scenes restart music when the canvas is shown again; any
		// other scene stays silent.
		if(currentScreen == battleScreen)
			MainMidlet.sound.play(MainMidlet.gameMusic, -1);
		if(currentScreen == menuScreen || currentScreen == slotScreen)
			MainMidlet.sound.play(0, -1);
	}

	protected final void hideNotify()
	{
		System.out.println("hide notify");
		try
		{
			// Sound is stopped before the scene is paused. Both calls share one try, so if stopAll
			// throws, pause is skipped.
			MainMidlet.sound.stopAll();
			currentScreen.pause();
		}
		catch(Exception ex) { }
	}

	protected final void sizeChanged(int width, int height)
	{
		// Both paths do nothing, and the layout chosen on the first paint stays in effect.
		if(ScreenLayout.width == 0)
			return;
	}

	private static void initScores()
	{
		// Every table has 8 + 2 = 10 slots, and the loops below use the same bound.
		scoreNames = new String[8 + 2];
		scoreRanks = new String[8 + 2];
		scoreValues = new int[8 + 2];
		messages = new Vector();
		for(int index = 0; index < 8 + 2; index++)
		{
			// The defaults are rank labels 1 to 10, the name PLAYER and the value 100. While they
			// remain, a score needs more than 100 to place.
			scoreRanks[index] = new StringBuffer().append("").append(index + 1).toString();
			scoreNames[index] = "PLAYER";
			scoreValues[index] = 100;
		}
	}

	public static boolean isHighScore(int score)
	{
		// The comparison is strictly greater: a score of 100 against the defaults returns false.
		for(int i = 0; i < 8 + 2; i++)
		{
			if(score > scoreValues[i])
				return true;
		}
		return false;
	}

	/**
	 * Inserts before the first lower value. Example: values 500, 300, 100 and score 400 insert at
	 * index 1. The last entry drops off the bottom, and if no value is lower, slot 9 is
	 * overwritten. scoreRanks stay as rank labels.
	 */
	public static void addScore(String name, int score)
	{
		int index = 0;
		int insertAt;
		while (true) 
		{
			if(index >= 8 + 2)
			{
				insertAt = 9;
				break;
			}
			if(score > scoreValues[index])
			{
				insertAt = index;
				break;
			}
			index++;
		
		}
		try
		{
			// Copies run from the bottom up, so each entry moves before its slot is overwritten
			// and the old slot 9 is lost. With insertAt 9 the loop body never runs.
			for(int shift = 9; shift > insertAt; shift--)
			{
				scoreNames[shift] = scoreNames[shift - 1];
				scoreValues[shift] = scoreValues[shift - 1];
			}

		}
		catch(Exception ex) { }
		scoreNames[insertAt] = name;
		scoreValues[insertAt] = score;
		SaveData.saveGlobals();
	}

	public static void revive()
	{
		// Pays the revive cost from the gold before restoring stats and switching
		// battleScreen to state 1.
		GameConfig.gold -= GameScreen.reviveCost;
		BattleStats.restoreMaxStats();
		battleScreen.state = 1;
		// repaint is called through the stored instance because this method is static.
		instance.repaint();
	}

}
