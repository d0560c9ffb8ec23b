import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Save-slot screen opened by Play on the main menu. Lists the five player slots; a saved slot is
 * continued or started over, an empty one asks for a hero kind first. Either way the selected
 * slot index is set and the map (GameCanvas) starts. The menu music keeps playing here.
 *
 * Slot i (0..4) is the store PLAYER_SLOT_(i+1) of SaveData and SLOT(i+1) of GameCanvas. The
 * list shows a slot as saved when its PLAYER_SLOT store exists; the level and hero kind shown
 * come from a small store of this class, written by recordResult.
 */
final class BonusMode implements Scene
{
	static final int	STATE_LOAD = 0;		// loads the sprites and reads the slots
	static final int	STATE_SLOTS = 1;	// the list of the five slots
	static final int	STATE_OPTIONS = 2;	// a saved slot: continue or new game
	static final int	STATE_HERO = 3;		// new game: choose the hero kind

	/**
	 * This count also fixes the summary record size: five slots of two ints each, 40 bytes. With a
	 * larger count, an older 40-byte record ends early and the later slots keep their defaults.
	 */
	static final int	SLOT_COUNT = 5;
	static final int	HERO_COUNT = 3;

	private static final int	OPTION_CONTINUE = 0;
	private static final int	OPTION_NEW_GAME = 1;

	/** Store holding 5 x (level, hero kind), one record. */
	private static final String	SUMMARY_STORE = "SLOT_SUMMARY";

	/** Level per slot from recordResult; 0 when unknown. */
	private static int[]		slotLevels = new int[SLOT_COUNT];
	/** Hero kind (0..2) per slot from recordResult; -1 when unknown. */
	private static int[]		slotHeroes = new int[SLOT_COUNT];
	private static boolean		summariesLoaded = false;

	/** Whether the PLAYER_SLOT store of each slot exists; read when the screen opens. */
	private boolean[]			slotSaved = new boolean[SLOT_COUNT];

	private Canvas				canvas;
	private int					state;
	private int					selectedSlot = 0;
	private int					selectedOption = OPTION_CONTINUE;
	private int					selectedHero = 0;
	private int					animCounter = 0;

	private String				textTitle;
	private String				textEmpty;
	private String				textLevel;
	private String				textContinue;
	private String				textNewGame;
	private String				textHero;
	private String				textChooseHero;
	private String				textLost;

	BonusMode(Canvas canvas)
	{
		this.canvas = canvas;
		this.state = STATE_LOAD;

		textTitle = MainMidlet.textResources.getString("SELECT_SLOT");
		textEmpty = MainMidlet.textResources.getString("EMPTY");
		textLevel = MainMidlet.textResources.getString("LEVEL");
		textContinue = MainMidlet.textResources.getString("CONTINUE");
		textNewGame = MainMidlet.textResources.getString("NEW_GAME");
		textHero = MainMidlet.textResources.getString("HERO");
		textChooseHero = MainMidlet.textResources.getString("CHOOSE_HERO");
		textLost = MainMidlet.textResources.getString("SAVE_LOST");
	}

	/**
	 * Keeps the level and hero kind of a slot for the slot list, in memory and in a record
	 * store, so the list still shows them after a restart. Called before the slot is saved.
	 */
	static void recordResult(int level, int slotIndex, int heroType)
	{
		if (slotIndex < 0 || slotIndex >= SLOT_COUNT)
			return;

		// The stored summaries are loaded first because saveSummaries writes all five slots.
		// Without this, the other slots' stored values would be replaced by the defaults.
		loadSummaries();
		slotLevels[slotIndex] = level;
		slotHeroes[slotIndex] = heroType;
		saveSummaries();
	}

	/**
	 * Reads the summary store once; a missing or short store leaves the unknown values.
	 */
	private static void loadSummaries()
	{
		if (summariesLoaded)
			return;
		// The flag is set before reading, so a missing or unreadable store is not read again this
		// run. From then on recordResult keeps memory and store in step.
		summariesLoaded = true;

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			slotLevels[i] = 0;
			slotHeroes[i] = -1;
		}

		RecordStore rs = null;
		try
		{
			// The store is opened without creating it, so a missing store throws here and the
			// defaults stay.
			rs = RecordStore.openRecordStore(SUMMARY_STORE, false);
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			byte[] data = rs.getRecord(records.nextRecordId());
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < SLOT_COUNT; i++)
			{
				slotLevels[i] = din.readInt();
				slotHeroes[i] = din.readInt();
			}
		}
		catch (Exception e) { }
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Delete-then-write, as SaveData does, so the store holds exactly one record.
	 */
	private static void saveSummaries()
	{
		try
		{
			// On the first save the store does not exist yet, so the delete throws; that is
			// ignored.
			RecordStore.deleteRecordStore(SUMMARY_STORE);
		}
		catch (Exception e) { }

		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(dataStream);
			// Each slot is written as level then hero kind, the same order loadSummaries reads
			// them.
			for (int i = 0; i < SLOT_COUNT; i++)
			{
				out.writeInt(slotLevels[i]);
				out.writeInt(slotHeroes[i]);
			}
			byte[] data = dataStream.toByteArray();

			rs = RecordStore.openRecordStore(SUMMARY_STORE, true);
			rs.addRecord(data, 0, data.length);
		}
		catch (Exception e) { }
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) { }
		}
	}

	/**
	 * A slot counts as saved when SaveData's store for it exists (index i is PLAYER_SLOT_(i+1)).
	 */
	private void readSlots()
	{
		// Summaries are loaded before the slots are drawn or a hero choice opens, since both read
		// slotHeroes and slotLevels.
		loadSummaries();

		for (int i = 0; i < SLOT_COUNT; i++)
			slotSaved[i] = false;

		try
		{
			String[] names = RecordStore.listRecordStores();
			// listRecordStores returns null when the MIDlet has no record stores at all.
			if (names != null)
			{
				for (int n = 0; n < names.length; n++)
				{
					for (int i = 0; i < SLOT_COUNT; i++)
					{
						// Only the exact names PLAYER_SLOT_1 to PLAYER_SLOT_5 count; any other
						// store is ignored.
						if (names[n].equals("PLAYER_SLOT_" + (i + 1)))
							slotSaved[i] = true;
					}
				}
			}
		}
		catch (Exception e) { }
	}

	public void tick(long deltaTime)
	{
		switch (state)
		{
			// Loading happens once, on the first tick. Until it is done, paint shows only a
			// cleared screen.
			case STATE_LOAD:
				Resources.loadMenuResources();
				// hero_1..3 for the choice, club_1/sphere_1 and lock.png, which the shop and
				// the battle need as well
				Resources.loadInitialSprites();
				readSlots();
				state = STATE_SLOTS;
				break;

			default:
				// The animation counter runs only once the screen is shown.
				animCounter++;
				break;
		}
		canvas.repaint();
	}

	/**
	 * Key press: everything is done on the release (keyReleased), as on the main menu, so the
	 * screen that follows does not get the release of the key that opened it.
	 */
	public void keyPressed()
	{
	}

	/**
	 * Key release, with the flags of the key still set; taps come here through pointerPressed.
	 */
	public void keyReleased()
	{
		switch (state)
		{
			case STATE_SLOTS:
			{
				// Back is checked first and returns, so other flags set in the same release are
				// ignored.
				if (KeyState.softLeftDown)
				{
					backToMenu();
					return;
				}
				if (KeyState.upDown)
				{
					selectedSlot--;
					// Up from the first slot wraps to the last, e.g. 0 becomes 4.
					if (selectedSlot < 0)
						selectedSlot = SLOT_COUNT - 1;
				}
				if (KeyState.downDown)
				{
					selectedSlot++;
					if (selectedSlot >= SLOT_COUNT)
						selectedSlot = 0;
				}
				if (KeyState.fireDown || KeyState.softRightDown)
				{
					if (slotSaved[selectedSlot])
					{
						selectedOption = OPTION_CONTINUE;
						state = STATE_OPTIONS;
					}
					else
					{
						openHeroChoice();
					}
				}
			}
			break;

			case STATE_OPTIONS:
			{
				if (KeyState.softLeftDown)
				{
					state = STATE_SLOTS;
					return;
				}
				if (KeyState.upDown || KeyState.downDown)
				{
					// With only two options, up and down both toggle.
					selectedOption = (selectedOption == OPTION_CONTINUE) ? OPTION_NEW_GAME : OPTION_CONTINUE;
				}
				if (KeyState.fireDown || KeyState.softRightDown)
				{
					if (selectedOption == OPTION_CONTINUE)
						continueGame(selectedSlot);
					else
						openHeroChoice();
					return;
				}
			}
			break;

			case STATE_HERO:
			{
				if (KeyState.softLeftDown)
				{
					// Back returns to the continue/new game choice for a saved slot and to the
					// list for an empty one, matching how this state was entered.
					state = slotSaved[selectedSlot] ? STATE_OPTIONS : STATE_SLOTS;
					return;
				}
				if (KeyState.leftDown || KeyState.upDown)
				{
					selectedHero--;
					if (selectedHero < 0)
						selectedHero = HERO_COUNT - 1;
				}
				if (KeyState.rightDown || KeyState.downDown)
				{
					selectedHero++;
					if (selectedHero >= HERO_COUNT)
						selectedHero = 0;
				}
				if (KeyState.fireDown || KeyState.softRightDown)
				{
					newGame(selectedSlot, selectedHero);
					return;
				}
			}
			break;

			default:
				break;
		}
		canvas.repaint();
	}

	private void openHeroChoice()
	{
		// a saved slot starts on its own hero kind, an empty one on the first
		selectedHero = 0;
		// slotHeroes is -1 when unknown and is read from a store, so only a kind in 0..2 is used.
		if (slotSaved[selectedSlot] && slotHeroes[selectedSlot] >= 0 && slotHeroes[selectedSlot] < HERO_COUNT)
			selectedHero = slotHeroes[selectedSlot];
		state = STATE_HERO;
	}

	/**
	 * Back to the main menu; the menu music is already playing and play() leaves it running.
	 */
	private void backToMenu()
	{
		AppState.currentScreen = AppState.menuScreen = new MenuScreen(canvas, false, false);
		AppState.slotScreen = null;
	}

	/**
	 * Loads the saved hero of the slot and opens its map.
	 */
	private void continueGame(int slot)
	{
		// The slot is set before loading, so BattleStats knows which slot the loaded data belongs
		// to.
		BattleStats.setSaveSlot(slot);
		// a fresh staff table, so option staffs of another slot do not carry over;
		// loadPlayerSlot applies this slot's options again (syncOptionSlots)
		ShopScreen.initStaffs();
		// also loads the hero, club and sphere sprites of the slot
		SaveData.loadPlayerSlot(slot);
		// Recorded after loading, so the list shows the values now in the slot.
		recordResult(BattleStats.getLevel(), slot, BattleStats.getHeroType());
		startMap();
	}

	/**
	 * Makes a new hero of the given kind in the slot, wiping the old progress there.
	 */
	private void newGame(int slot, int hero)
	{
		// Both the map progress (GameCanvas) and the player store of the slot are deleted before
		// the new hero is built.
		BattleStats.setSaveSlot(slot);
		GameCanvas.deleteSlot(slot);
		SaveData.deletePlayerSlot(slot);

		ShopScreen.initStaffs();
		BattleStats.resetProgress();
		BattleStats.setHeroType(hero);
		// the starting staff (index 0, kind 0): resetForType's maxima add the staff's stat bonuses
		BattleStats.setStaffIndex(0);
		// Read after initStaffs, so staff 0 comes from the fresh table.
		BattleStats.setStaffKind(ShopScreen.getStaff(0).getKind());
		BattleStats.bossKillCount = 0;
		BattleStats.setBossDefeatOrder(0, 0);
		BattleStats.setBossDefeatOrder(1, 0);
		for (int i = 0; i < BattleStats.optionToggles.length; i++)
			BattleStats.optionToggles[i] = 0;
		for (int i = 0; i < BattleStats.energyCosts.length; i++)
			BattleStats.energyCosts[i] = 0;
		BattleStats.clearBonus();
		BattleStats.resetMultiplier();
		// skills for the kind, maxHealth/maxEnergy (non-zero) and full health and energy
		BattleStats.resetForType(hero);

		// Loaded after the staff kind is set, since the club and sphere follow it.
		Resources.loadHeroAndClubSprites(hero, BattleStats.getStaffKind());

		// The slot is saved only after every field above has been reset, so it never holds a mix
		// of old and new progress.
		SaveData.savePlayerSlot(slot);
		recordResult(BattleStats.getLevel(), slot, hero);
		startMap();
	}

	private void startMap()
	{
		// The menu and slot screen references are dropped before System.gc, which is only a
		// request.
		AppState.currentScreen = new GameCanvas(canvas, false);
		AppState.slotScreen = null;
		AppState.menuScreen = null;
		System.gc();
	}

	// ------------------------------------------------------------------ layout

	private static int panelX()
	{
		return (ScreenLayout.width - Resources.panelWidth) >> 1;
	}

	private static int panelY()
	{
		return Resources.menuY;
	}

	private static int panelHeight()
	{
		return ScreenLayout.height - Resources.menuY - 20;
	}

	private static int innerX()
	{
		return panelX() + 10;
	}

	private static int innerWidth()
	{
		return Resources.panelWidth - 20;
	}

	private static int headerY()
	{
		return panelY() + Resources.boardTileHeight;
	}

	/** Top of the area below the header bar. */
	private static int contentTop()
	{
		return headerY() + TextRenderer.lineHeight + 6;
	}

	private static int contentBottom()
	{
		return panelY() + panelHeight() - Resources.boardTileHeight;
	}

	/**
	 * Row height for the slot list: one selector bar, shrunk when five rows do not fit.
	 */
	private static int rowHeight()
	{
		// Example: lineHeight 14 gives 20, and a selector height of 22 raises it to 24. With 100
		// pixels available, 5 x 24 = 120 does not fit, so it becomes 20. If that drops below
		// lineHeight it is raised again, and the rows may then run past contentBottom.
		int h = TextRenderer.lineHeight + 6;
		if (h < Resources.shopSelectorHeight + 2)
			h = Resources.shopSelectorHeight + 2;
		int avail = contentBottom() - contentTop();
		if (h * SLOT_COUNT > avail)
			h = avail / SLOT_COUNT;
		if (h < TextRenderer.lineHeight)
			h = TextRenderer.lineHeight;
		return h;
	}

	/** Whether the options screen has room for the hero sprite. */
	private static boolean optionsShowHero()
	{
		Sprite s = Resources.getHeroSprite(0);
		if (s == null)
			return false;
		// This adds the hero height plus 4, the detail line plus 6, and the two option rows.
		// optionRowsTop and paintOptions add the same amounts, so taps land where rows are drawn.
		// Hero 0's height stands for all three kinds.
		int need = s.getHeight() + 4 + TextRenderer.lineHeight + 6 + 2 * rowHeight();
		return contentTop() + need <= contentBottom();
	}

	/** Top of the two option rows (continue, new game). */
	private static int optionRowsTop()
	{
		int y = contentTop();
		if (optionsShowHero())
			y += Resources.getHeroSprite(0).getHeight() + 4;
		y += TextRenderer.lineHeight + 6;
		return y;
	}

	private static int heroWidth()
	{
		Sprite s = Resources.getHeroSprite(0);
		// When the strip is missing, 36 x 48 is used so layout and hit tests still work.
		return s != null ? s.getWidth() : 36;
	}

	private static int heroHeight()
	{
		Sprite s = Resources.getHeroSprite(0);
		return s != null ? s.getHeight() : 48;
	}

	private static int heroGap()
	{
		// There are four equal gaps around three heroes. Example: innerWidth 140 and width 36 give
		// (140 - 108) / 4 = 8, so heroes start at innerX + 8, + 52 and + 96. Heroes wider than the
		// area get no gap.
		int gap = (innerWidth() - HERO_COUNT * heroWidth()) / (HERO_COUNT + 1);
		return gap < 0 ? 0 : gap;
	}

	private static int heroX(int hero)
	{
		return innerX() + heroGap() + hero * (heroWidth() + heroGap());
	}

	private static int heroY()
	{
		return contentTop() + 4;
	}

	/** Idle animation frames 0,1,2,1 of the hero strip. */
	private int idleFrame()
	{
		// Each frame lasts four ticks.
		int f = (animCounter >> 2) & 3;
		return f == 3 ? 1 : f;
	}

	// ------------------------------------------------------------------ drawing

	public void paint(Graphics g)
	{
		// The clip is reset first because earlier drawing may leave a narrower clip behind.
		g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
		Resources.clearScreen(g);
		if (state == STATE_LOAD)
			return;

		int ironBarOffset = (Resources.menuY - (Resources.ironLeftHeight >> 1) + 10);
		Resources.drawBoardFrame(panelX(), panelY(), Resources.panelWidth, panelHeight(), g);
		Resources.drawIronBars(ironBarOffset, g);
		Resources.drawGameName(g);

		switch (state)
		{
			case STATE_SLOTS:
				paintSlots(g);
				break;
			case STATE_OPTIONS:
				paintOptions(g);
				break;
			case STATE_HERO:
				paintHeroChoice(g);
				break;
			default:
				break;
		}

		// The bottom buttons set their own clip, so it is reset before and after them.
		g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
		Resources.drawBottomLeftButton(4, g);		// back
		Resources.drawBottomRightButton(1, g);	// ok
		g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
	}

	/** Orange header bar with a centred title, as the top-score table. */
	private static void paintHeader(String text, Graphics g)
	{
		g.setColor(0xFF4400);
		g.fillRect(innerX(), headerY(), innerWidth(), TextRenderer.lineHeight);
		int x = innerX() + ((innerWidth() - TextRenderer.measureText(text, 0)) >> 1);
		TextRenderer.drawText(text, x, headerY(), 0, g);
	}

	private static void paintCentered(String text, int y, Graphics g)
	{
		int x = (ScreenLayout.width - TextRenderer.measureText(text, 0)) >> 1;
		TextRenderer.drawText(text, x, y, 0, g);
	}

	/** One list row: a selector bar (on when selected) with a left and a right-aligned text. */
	private static void paintRow(int y, int h, boolean selected, String left, String right, Graphics g)
	{
		int x = innerX();
		int w = innerWidth();
		if (selected)
			Resources.drawShopSelectorOn(x, y, w, g);
		else
			Resources.drawShopSelectorOff(x, y, w, g);

		int barH = Resources.shopSelectorHeight;
		// When a row is shrunk below the selector height, or the selector height is 0, the text is
		// centred in the row instead. Example: barH 22 and lineHeight 14 give textY = y + 4.
		if (barH > h || barH <= 0)
			barH = h;
		int textY = y + ((barH - TextRenderer.lineHeight) >> 1);
		int pad = 6;
		if (left != null)
			TextRenderer.drawText(left, x + pad, textY, 0, g);
		if (right != null)
			TextRenderer.drawText(right, x + w - pad - TextRenderer.measureText(right, 0), textY, 0, g);
	}

	private String slotDetail(int slot)
	{
		if (!slotSaved[slot])
			return textEmpty;
		StringBuffer sb = new StringBuffer();
		if (slotHeroes[slot] >= 0)
			sb.append(textHero).append(' ').append(slotHeroes[slot] + 1);
		if (slotLevels[slot] > 0)
		{
			if (sb.length() > 0)
				sb.append("  ");
			sb.append(textLevel).append(' ').append(slotLevels[slot]);
		}
		// A saved slot with no known level or kind still shows that it is saved.
		if (sb.length() == 0)
			sb.append("SAVED");
		// shorten to fit the row
		String s = sb.toString();
		// The 40 pixels leave room for the slot number on the left. The short form, e.g. "H2  LV
		// 7", is used only when a level is known.
		if (TextRenderer.measureText(s, 0) > innerWidth() - 40 && slotLevels[slot] > 0)
		{
			sb.setLength(0);
			if (slotHeroes[slot] >= 0)
				sb.append('H').append(slotHeroes[slot] + 1).append("  ");
			sb.append("LV ").append(slotLevels[slot]);
			s = sb.toString();
		}
		return s;
	}

	private void paintSlots(Graphics g)
	{
		paintHeader(textTitle, g);
		int h = rowHeight();
		int y = contentTop();
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			paintRow(y, h, i == selectedSlot, Integer.toString(i + 1), slotDetail(i), g);
			y += h;
		}
	}

	private void paintOptions(Graphics g)
	{
		paintHeader("SLOT " + (selectedSlot + 1), g);
		int y = contentTop();
		int hero = slotHeroes[selectedSlot];
		if (optionsShowHero())
		{
			// The sprite is drawn only for a known kind, but its space is always kept, so the
			// option rows stay at optionRowsTop.
			Sprite s = (hero >= 0 && hero < HERO_COUNT) ? Resources.getHeroSprite(hero) : null;
			if (s != null)
			{
				s.setFrame(idleFrame());
				s.setPosition((ScreenLayout.width - s.getWidth()) >> 1, y);
				s.paint(g);
			}
			y += heroHeight() + 4;
		}
		paintCentered(slotDetail(selectedSlot), y, g);

		int h = rowHeight();
		y = optionRowsTop();
		paintRow(y, h, selectedOption == OPTION_CONTINUE, textContinue, null, g);
		paintRow(y + h, h, selectedOption == OPTION_NEW_GAME, textNewGame, null, g);
	}

	private void paintHeroChoice(Graphics g)
	{
		paintHeader(textChooseHero, g);
		int y = heroY();
		int w = heroWidth();
		int h = heroHeight();
		for (int i = 0; i < HERO_COUNT; i++)
		{
			int x = heroX(i);
			if (i == selectedHero)
			{
				g.setColor(0xFF7F01);
				// Two nested rectangles make a 2-pixel frame 2 to 3 pixels outside the sprite. The
				// tap area in pointerPressed uses the same 3-pixel margin.
				g.drawRect(x - 3, y - 3, w + 5, h + 5);
				g.drawRect(x - 2, y - 2, w + 3, h + 3);
			}
			Sprite s = Resources.getHeroSprite(i);
			if (s != null)
			{
				s.setFrame(i == selectedHero ? idleFrame() : 0);
				s.setPosition(x, y);
				s.paint(g);
			}
		}
		y += h + 8;
		paintCentered(textHero + " " + (selectedHero + 1), y, g);
		y += TextRenderer.lineHeight + 4;
		// The warning that saved progress is lost appears only when a saved slot is being
		// overwritten and the line fits above contentBottom.
		if (slotSaved[selectedSlot] && y + TextRenderer.lineHeight <= contentBottom())
			paintCentered(textLost, y, g);
	}

	// ------------------------------------------------------------------ touch

	/**
	 * Pointer press: soft buttons become soft keys; a tap on a row or a hero selects it, and a
	 * tap on the one already selected picks it.
	 */
	public void pointerPressed(int x, int y)
	{
		// Clears flags left over from key input so they do not combine with this tap.
		MenuScreen.clearKeys();
		// The layout depends on sprites that are not loaded yet.
		if (state == STATE_LOAD)
			return;

		if (Resources.isInBottomLeftButton(x, y))
		{
			KeyState.softLeftDown = true;
			keyReleased();
			// Cleared again so the soft key flag does not outlive this tap.
			MenuScreen.clearKeys();
			return;
		}
		if (Resources.isInBottomRightButton(x, y))
		{
			KeyState.softRightDown = true;
			keyReleased();
			MenuScreen.clearKeys();
			return;
		}

		switch (state)
		{
			case STATE_SLOTS:
			{
				int row = rowAt(x, y, contentTop(), SLOT_COUNT);
				if (row >= 0)
					selectedSlot = selectOrPick(row, selectedSlot);
			}
			break;

			case STATE_OPTIONS:
			{
				int row = rowAt(x, y, optionRowsTop(), 2);
				if (row >= 0)
					selectedOption = selectOrPick(row, selectedOption);
			}
			break;

			case STATE_HERO:
			{
				int top = heroY();
				if (y >= top - 3 && y < top + heroHeight() + 3)
				{
					for (int i = 0; i < HERO_COUNT; i++)
					{
						int hx = heroX(i);
						if (x >= hx - 3 && x < hx + heroWidth() + 3)
						{
							selectedHero = selectOrPick(i, selectedHero);
							break;
						}
					}
				}
			}
			break;

			default:
				break;
		}
		// Cleared after any pick, so a fireDown set by selectOrPick does not stay set.
		MenuScreen.clearKeys();
		canvas.repaint();
	}

	/** A tap on the item already selected picks it, as fire does; a tap on another selects it. */
	private int selectOrPick(int item, int selected)
	{
		if (item == selected)
		{
			// keyReleased may change the state or open another screen. The returned index equals
			// the current one, so the assignment after this call changes nothing.
			KeyState.fireDown = true;
			keyReleased();
		}
		return item;
	}

	private static int rowAt(int x, int y, int top, int count)
	{
		if (x < innerX() || x >= innerX() + innerWidth() || y < top)
			return -1;
		// Example: with top 100 and rows of 20, y = 145 falls in row 2. A row at or past count
		// gives -1.
		int row = (y - top) / rowHeight();
		return row < count ? row : -1;
	}

	public void pointerReleased(int posX, int posY)
	{
	}

	public void pointerDragged(int y)
	{
	}

	/** Hidden (hideNotify): nothing to pause here. */
	public void pause()
	{
	}
}
