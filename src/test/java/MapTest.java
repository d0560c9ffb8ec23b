import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The map (GameCanvas): travel, bonus nodes, battles, the shop, and the name entry at the end. */
public class MapTest
{
	private static AppState canvas;

	/** A new hero of kind 0 in slot 0 on a fresh map, from the save-slot screen. */
	private static void newGame() throws Exception
	{
		canvas = Emu.start();
		Emu.newGame(0, 0);
	}

	/** Enters the current node with the right soft key, then comes back as a won battle does. */
	private static void winNode()
	{
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(AppState.currentScreen instanceof GameScreen);
		// A new GameCanvas with true is how the map comes back after a won battle.
		AppState.currentScreen = new GameCanvas(canvas, true);
		Emu.tick(2);
	}

	@Test
	public void travelsEntersBattlesBonusNodesAndTheShopByKeysAndTaps() throws Exception
	{
		newGame();
		Emu.press(Emu.DOWN);
		// DOWN does not move from node 0 until that node is won.
		assertEquals("only node 0 is open", 0, GameCanvas.getCurrentNode());
		winNode();
		Emu.press(Emu.DOWN);
		assertEquals(3, GameCanvas.getCurrentNode());
		Emu.press(Emu.UP);
		assertEquals(0, GameCanvas.getCurrentNode());
		Emu.press(Emu.DOWN);

		// (10, 315) is the left soft button in the bottom-left corner of the 240x320 screen, and
		// (230, 315) is the right one.
		Emu.tap(10, 315);
		assertTrue("left soft button opens the shop", AppState.currentScreen instanceof ShopScreen);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(AppState.currentScreen instanceof GameCanvas);
		Emu.tick(2);
		assertEquals(3, GameCanvas.getCurrentNode());
		Emu.tap(230, 315);
		assertTrue("right soft button enters the node", AppState.currentScreen instanceof GameScreen);
		AppState.currentScreen = new GameCanvas(canvas, true);
		Emu.tick(2);

		Emu.press(Emu.DOWN);
		winNode();
		Emu.press(Emu.DOWN);
		winNode();
		Emu.press(Emu.RIGHT);
		assertEquals(6, GameCanvas.getCurrentNode());
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("a bonus node shows its text first", AppState.currentScreen instanceof GameCanvas);
		assertTrue(Resources.textLines.toString().indexOf("without life") >= 0);
		Emu.tick(5);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(AppState.currentScreen instanceof GameScreen);
	}

	@Test
	public void afterBothBossesTheNameIsEnteredLetterByLetterIntoTheTopScores() throws Exception
	{
		newGame();
		Field node = GameCanvas.class.getDeclaredField("currentNode");
		node.setAccessible(true);
		// Field.set unboxes the Integer into the int field.
		node.set(null, new Integer(59));
		Emu.press(Emu.SOFT_RIGHT);
		// the second boss falls: both kill counts set, the score earned, back to the map
		BattleStats.setBossDefeatOrder(0, 1);
		BattleStats.setBossDefeatOrder(1, 2);
		BattleStats.setReward(5000);
		AppState.currentScreen = new GameCanvas(canvas, true);
		Emu.tick(30);

		Emu.tap(230, 315);
		// This key sequence enters the name "BA", as asserted below.
		for(int i = 0; i < 9; i++)
			Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.DOWN);
		Emu.tick(12);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.UP);
		Emu.tick(4);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.SOFT_RIGHT);

		assertTrue(AppState.currentScreen instanceof MenuScreen);
		assertEquals("BA", AppState.scoreNames[0]);
		assertEquals(5000, AppState.scoreValues[0]);
	}
}
