/*
 * Writes each record store, scrambles the fields it restores, then reads the store back and checks
 * the values. The stores are the globals (gold and score table), a player slot and the settings. A
 * last test checks that hiding the canvas or pausing the MIDlet pauses a running battle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each record store gives back what was saved in it; what a restart reads is cleared first.
 */
public class SaveTest
{
	@Test
	public void globalsKeepGoldAndScoreTable() throws Exception
	{
		Emu.start();
		GameConfig.gold = 1234;
		// addScore writes the globals store, taking the current gold of 1234 with it; the fields
		// are then cleared so that only loadGlobals can bring them back.
		AppState.addScore("ANNA", 5000);
		GameConfig.gold = 0;
		AppState.scoreValues[0] = 0;
		AppState.scoreNames[0] = "";
		SaveData.loadGlobals();
		assertEquals(1234, GameConfig.gold);
		assertEquals(5000, AppState.scoreValues[0]);
		assertEquals("ANNA", AppState.scoreNames[0]);
		// With 5000 at the top, the next entry reads back as 100.
		assertEquals(100, AppState.scoreValues[1]);
	}

	@Test
	public void playerSlotKeepsTheHero() throws Exception
	{
		Emu.start();
		BattleStats.resetProgress();
		BattleStats.resetForType(2);
		BattleStats.setHeroType(2);
		BattleStats.level = 4;
		BattleStats.stats[0] = 77;
		// Slot 2 gets hero kind 2 at level 4, with stat 0 set to 77 and spell 3 in inventory slot
		// 1.
		BattleStats.setInventoryItem(1, ShopScreen.spells[3]);
		SaveData.savePlayerSlot(2);
		BattleStats.resetForType(0);
		BattleStats.setHeroType(0);
		BattleStats.stats[0] = 0;
		SaveData.loadPlayerSlot(1);
		// Loading slot 1 must not bring in slot 2's hero, so stat 0 stays 0.
		assertEquals(0, BattleStats.stats[0]);
		SaveData.loadPlayerSlot(2);
		assertEquals(4, BattleStats.getLevel());
		assertEquals(2, BattleStats.getHeroType());
		assertEquals(77, BattleStats.stats[0]);
		// Loading refers back to the shop's own spell object rather than building an equal one.
		assertSame(ShopScreen.spells[3], BattleStats.getInventoryItem(1));
	}

	@Test
	public void settingsKeepSound() throws Exception
	{
		Emu.start();
		Settings.soundOn = true;
		Settings.save();
		Settings.soundOn = false;
		Settings.load();
		assertTrue(Settings.soundOn);
	}

	@Test
	public void hidingTheMidletPausesTheBattle() throws Exception
	{
		AppState canvas = Emu.start();
		Emu.newGame(0, 0);
		// SOFT_RIGHT on the map enters node 0's battle, and FIRE starts it; state 1 is the running
		// value.
		Emu.press(Emu.SOFT_RIGHT);
		Emu.tick(3);
		Emu.press(Emu.FIRE);
		Emu.tick(3);
		GameScreen battle = (GameScreen) AppState.currentScreen;
		assertEquals(1, battle.state);
		Emu.onEventThread(canvas::hideNotify);
		assertEquals(3, battle.state);
		// showNotify alone leaves the battle at 3; only the FIRE after it brings back 1.
		Emu.onEventThread(canvas::showNotify);
		Emu.press(Emu.FIRE);
		assertEquals(1, battle.state);
		Emu.onEventThread(((MainMidlet) org.microemu.MIDletBridge.getCurrentMIDlet())::pauseApp);
		assertEquals(3, battle.state);
	}
}
