import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class BattleTest
{
	/**
	 * A new level-1 hero in slot 0 from the save-slot screen, the map, its first node entered
	 * with the right soft key, and the hint screen left with a tap.
	 */
	static GameScreen enterBattle() throws Exception
	{
		Emu.newGame(0, 0);
		Emu.tick(20);
		Emu.press(Emu.SOFT_RIGHT);
		GameScreen s = (GameScreen) AppState.currentScreen;
		Emu.tick(2);
		Emu.tap(120, 200);
		assertEquals(1, s.state);
		return s;
	}

	/** Runs until the hero may move again (at most 2000 frames). */
	static void heroTurn() throws Exception
	{
		Field f = GameScreen.class.getDeclaredField("playerTurn");
		f.setAccessible(true);
		// The hero may act only once playerTurn is set, the board is in phase 0, no hit is pending
		// and the stage is 0. The loop also stops as soon as the battle leaves state 1, so a won
		// or lost battle does not spin out the frames.
		for(int i = 0; i < 600 && ((GameScreen) AppState.currentScreen).state == 1 && !(f.getBoolean(null) && GameBoard.getPhase() == 0 && Battle.getPendingHit() == 0 && BattleStats.getStage() == 0); i++)
			Emu.tick(1);
	}

	/** A board with no line, where swapping (2,7) with (2,8) lines up three of colour k (1..5) in row 8. */
	static void board(int k)
	{
		// Colours run 0..5. Neighbours in a row differ by 1, and three cells down a column differ
		// by 2 and 4 (mod 6), so no line forms. Row 8, for example, reads 4,5,0,1,2,3,4,5.
		for(int c = 0; c < 8; c++)
			for(int r = 0; r < 9; r++)
				GameBoard.board[c][r] = (c + 2 * r) % 6;
		// (2,8) holds 0 in row 8, so k = 1..5 only lines up once (2,7) drops into it.
		GameBoard.board[0][8] = GameBoard.board[1][8] = GameBoard.board[2][7] = k;
	}

	/** The hero lines up colour k with the keys, then n frames run. */
	static void match(int k, int n) throws Exception
	{
		heroTurn();
		board(k);
		for(int i = 0; i < 8 && GameScreen.cursorCol != 2; i++)
			Emu.press(GameScreen.cursorCol < 2 ? Emu.RIGHT : Emu.LEFT);
		for(int i = 0; i < 8 && GameScreen.cursorRow != 7; i++)
			Emu.press(GameScreen.cursorRow < 7 ? Emu.DOWN : Emu.UP);
		// FIRE picks (2,7), DOWN moves to (2,8), and the second FIRE swaps the two.
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.tick(n);
	}

	static void cursorTo(int c, int r) throws Exception
	{
		for(int i = 0; i < 8 && GameScreen.cursorCol != c; i++)
			Emu.press(GameScreen.cursorCol < c ? Emu.RIGHT : Emu.LEFT);
		for(int i = 0; i < 9 && GameScreen.cursorRow != r; i++)
			Emu.press(GameScreen.cursorRow < r ? Emu.DOWN : Emu.UP);
	}

	/** The selector, drawn beneath the tiles, shows in the margin of the cursor's tile and of the picked one. */
	@Test
	public void cursorAndPickedTileShow() throws Exception
	{
		enterBattle();
		heroTurn();
		cursorTo(2, 2);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT);
		int[] screen = Emu.screen();
		// Pixels are compared as 0xRRGGBB, since Emu.screen strips alpha.
		int selector = 0x7CFC00;
		assertEquals(selector, cellCorner(screen, 2, 2));
		assertEquals(selector, cellCorner(screen, 3, 2));
		assertNotEquals(selector, cellCorner(screen, 5, 5));
	}

	private static int cellCorner(int[] screen, int c, int r) throws Exception
	{
		Field w = GameScreen.class.getDeclaredField("tileWidth");
		Field h = GameScreen.class.getDeclaredField("tileHeight");
		w.setAccessible(true);
		h.setAccessible(true);
		// This is the pixel one in from the top-left of tile (c, r). Row r is drawn at hudHeight +
		// (r - 1) tile heights, and 240 is the screen width.
		return screen[(ScreenLayout.hudHeight + (r - 1) * h.getInt(null) + 1) * 240 + ScreenLayout.margin + c * w.getInt(null) + 1];
	}

	@Test
	public void matchesPayOutByColour() throws Exception
	{
		enterBattle();
		Emu.tick(20);
		// the enemy does not strike before the first move
		assertEquals(BattleStats.maxHealth, BattleStats.getHealth());
		String enemy = Battle.getHpText();
		// By these asserts, colour 2 hurts the enemy, colour 4 pays gold and colour 1 raises the
		// special value.
		match(2, 40);
		assertFalse(enemy.equals(Battle.getHpText()));
		int gold = GameConfig.gold;
		match(4, 40);
		assertTrue(GameConfig.gold > gold);
		int shield = BattleStats.getSpecial();
		// the enemy's next hit may spend the shield again, so watch it rise
		match(1, 0);
		boolean raised = false;
		for(int i = 0; i < 40 && !raised; i++)
		{
			Emu.tick(1);
			raised = BattleStats.getSpecial() > shield;
		}
		assertTrue(raised);
	}

	@Test
	public void enemyTakesItsOwnTurn() throws Exception
	{
		enterBattle();
		match(3, 0);
		boolean aimed = false;
		for(int i = 0; i < 100 && !aimed; i++)
		{
			Emu.tick(1);
			// selectedCol stays -1 until the AI has picked a tile.
			aimed = GameScreen.selectedCol != -1;
		}
		assertTrue("the AI marks its move", aimed);
		int[][] before = new int[8][];
		for(int c = 0; c < 8; c++)
			before[c] = (int[]) GameBoard.board[c].clone();
		heroTurn();
		assertFalse("the enemy moved tiles", java.util.Arrays.deepEquals(before, GameBoard.board));
	}

	@Test
	public void itemSpellAndPause() throws Exception
	{
		GameScreen s = enterBattle();
		BattleStats.setInventoryItem(0, ShopScreen.spells[1]);
		BattleStats.equipFirstSpell(ShopScreen.spells[8]);
		// applyHit adds its argument to the health: -100 wounds the hero so the potion has room to
		// heal.
		BattleStats.applyHit(-100);
		int health = BattleStats.getHealth();
		// SOFT_LEFT opens the item menu on slot 0, and FIRE uses the potion there.
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.FIRE);
		assertTrue("potion heals", BattleStats.getHealth() > health);
		assertNull(BattleStats.getInventoryItem(0));
		String enemy = Battle.getHpText();
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		Emu.tick(40);
		assertFalse("STRIKE hits", enemy.equals(Battle.getHpText()));
		Emu.press(Emu.SOFT_RIGHT);
		// The right soft key pauses the battle (state 3), and FIRE resumes it (state 1).
		assertEquals(3, s.state);
		Emu.press(Emu.FIRE);
		assertEquals(1, s.state);
	}

	/**
	 * BLOCK FREEZE locks a tile (colour + 10); it stays locked through the hero's move and falls
	 * three rows while the next column falls as far, whose tiles all arrive.
	 */
	@Test
	public void frozenTileFallsWithItsColumn() throws Exception
	{
		enterBattle();
		heroTurn();
		// swapping (4,7) with (5,7) lines up rows 6-8 of columns 4 and 5 at once
		board(3);
		// Column 4 becomes 5,0,5 and column 5 becomes 0,5,0 in rows 6-8. The swap turns them into
		// 5,5,5 and 0,0,0, clearing three tiles from each column.
		GameBoard.board[5][6] = GameBoard.board[5][8] = GameBoard.board[4][7] = 0;
		GameBoard.board[4][6] = GameBoard.board[4][8] = GameBoard.board[5][7] = 5;
		// A frozen tile holds its colour plus 10.
		int frozen = GameBoard.board[4][5] + 10;
		int[] column = (int[]) GameBoard.board[5].clone();
		BattleStats.equipFirstSpell(ShopScreen.spells[12]);
		Emu.press(Emu.SOFT_LEFT);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		// The tile two rows above the cleared ones is frozen, so it falls from row 5 to row 8.
		cursorTo(4, 5);
		Emu.press(Emu.FIRE);
		cursorTo(4, 7);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		for(int i = 0; i < 100 && GameBoard.getPhase() == 3; i++)
			Emu.tick(1);
		assertEquals(frozen, GameBoard.board[4][8]);
		// Old rows 1..5 of column 5 land in rows 4..8.
		for(int r = 4; r < 9; r++)
			assertEquals(column[r - 3], GameBoard.board[5][r]);
	}

	@Test
	public void winGoesToSummaryAndShop() throws Exception
	{
		GameScreen s = enterBattle();
		for(int i = 0; i < 20 && s.state == 1; i++)
		{
			// the enemy heals too: the hero is kept alive
			BattleStats.applyHit(BattleStats.maxHealth);
			match(2, 40);
		}
		Emu.tick(40);
		// States 2 and 4 are both accepted as an ended, won battle.
		assertTrue("state " + s.state + " enemy " + Battle.getHpText() + " hero " + BattleStats.getHealth(), s.state == 2 || s.state == 4);
		for(int i = 0; i < 4 && AppState.currentScreen == s; i++)
			Emu.press(Emu.FIRE);
		assertTrue(AppState.currentScreen instanceof ShopScreen);
	}

	/** The hero at 1 health waits for the enemy's blows. */
	static void lose(GameScreen s, int gold) throws Exception
	{
		match(3, 40);
		GameConfig.gold = gold;
		// 1 - health as the delta leaves the hero at exactly 1.
		BattleStats.applyHit(1 - BattleStats.getHealth());
		for(int i = 0; i < 100 && s.state == 1; i++)
		{
			heroTurn();
			BattleStats.applyHit(1 - BattleStats.getHealth());
			if(s.state == 1)
				match(5, 40);
		}
	}

	@Test
	public void lossOffersReviveOrSummary() throws Exception
	{
		GameScreen s = enterBattle();
		lose(s, 1000);
		// With 1000 gold the loss offers a revive (state 6); the revive costs 100, leaving 900.
		assertEquals(6, s.state);
		Field popUp = GameBoard.class.getDeclaredField("messageShowing");
		popUp.setAccessible(true);
		assertTrue("YOU LOSE pops up", popUp.getBoolean(null));
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(1, s.state);
		assertEquals(BattleStats.maxHealth, BattleStats.getHealth());
		assertEquals(900, GameConfig.gold);

		s = enterBattle();
		lose(s, 0);
		// With no gold only the summary is offered (state 8).
		assertEquals(8, s.state);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(AppState.currentScreen instanceof ShopScreen);
	}

	/** An enemy that drops in (kind 2) strikes once per attack, not again as the attack ends. */
	@Test
	public void droppingEnemyStrikesOnce() throws Exception
	{
		enterBattle();
		heroTurn();
		// These static fields change on the event thread, between ticks, like the game's own
		// updates.
		Emu.onEventThread(() -> {
			Resources.enemyKind = 2;
			Battle.setMode(0);
		});
		int hits = 0;
		// Health is re-read after each frame, so hits counts the frames in which health fell.
		for(int i = 0, health = BattleStats.getHealth(); i < 20; i++, health = BattleStats.getHealth())
		{
			Emu.tick(1);
			if(BattleStats.getHealth() < health)
				hits++;
		}
		assertEquals(1, hits);
	}

	/** A skill costs its own energy, whatever its slot. */
	@Test
	public void skillSpendsItsEnergyCost()
	{
		BattleStats.stats[1] = 10;
		BattleStats.energyCosts[3] = 7;
		BattleStats.flags[3] = 1;
		// Slot 3 is charged its own cost from energyCosts: 10 - 7 = 3 energy left.
		assertTrue(BattleStats.trySpendEnergy(3));
		assertEquals(3, BattleStats.stats[1]);
	}

	/** An item's energy cost grows with the hero's level by the attack tables. */
	@Test
	public void itemCostAtLevelSix() throws Exception
	{
		Field level = BattleStats.class.getDeclaredField("level");
		level.setAccessible(true);
		level.setInt(null, 6);
		// At level 6 a base cost of 200 comes out as 148.
		assertEquals(148, BattleStats.calcSpellEnergyCost(200));
	}
}
