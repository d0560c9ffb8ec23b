/*
 * Starts a new game in slot 1 with hero kind 2 and saves it at level 3. The test then scrambles
 * the in-memory hero and continues that slot from the menu's Play screen. A second test checks
 * that SOFT_LEFT leaves the save-slot screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play: the save-slot screen starts a new game in a slot and later continues it.
 */
public class SlotTest
{
	@Test
	public void newGameThenContinue() throws Exception
	{
		Emu.newGame(1, 2);
		assertEquals(1, BattleStats.getSaveSlot());
		assertEquals(2, BattleStats.getHeroType());
		assertTrue(BattleStats.maxHealth > 0);
		// After the save, level, hero kind and slot are changed in memory, so only loading the
		// slot can bring them back.
		BattleStats.level = 3;
		SaveData.savePlayerSlot(1);
		BattleStats.level = 1;
		BattleStats.setHeroType(0);
		BattleStats.setSaveSlot(-1);

		Emu.toMenu();
		// Play, then DOWN to slot 1, and two FIREs continue that slot onto the map.
		Emu.press(Emu.FIRE);
		Emu.tick(2);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertTrue(AppState.currentScreen instanceof GameCanvas);
		assertEquals(1, BattleStats.getSaveSlot());
		assertEquals(2, BattleStats.getHeroType());
		assertEquals(3, BattleStats.getLevel());
	}

	@Test
	public void softLeftGoesBackToTheMenu() throws Exception
	{
		Emu.toMenu();
		Emu.press(Emu.FIRE);
		Emu.tick(2);
		assertTrue(AppState.currentScreen instanceof BonusMode);
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(AppState.currentScreen instanceof MenuScreen);
	}
}
