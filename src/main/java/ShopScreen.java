/*
 * Runs the shop scene shown between battles, where gold buys skill upgrades, staffs from a
 * rotating strip and spells or potions from a second strip. The int screenState drives a small
 * state machine. In state 0, tick loads resources and computes the layout. State 1 animates the
 * strips and applies level-ups, state 2 is the inventory and spell-slot dialog, and state 3 is a
 * scrolling confirmation dialog whose meaning is held in dialogKind. Key and pointer handlers
 * change the shared static selection fields and call refreshDescriptions to rebuild the static
 * text buffers, which paint then reads back. applyScreenSize, initSpells and initStaffs must run
 * before the constructor, which copies the layout statics and indexes the staff catalog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Most of the state is static, so it carries over between instances. The constructor resets only
 * battleWon, the selected row and the staff window, while the spell window, the blink-free statics
 * and the scroll flags keep their values. Every tick ends by forcing a paint.
 */
public final class ShopScreen implements Scene {
    /**
     * Sets the strip and panel sizes for five exact resolutions only. Any other width and height
     * pair leaves every value as it was, which is 0 before the first matching call. The checks are
     * separate ifs, but at most one can match a given pair. A ShopScreen copies these statics into
     * its instance fields when it is constructed, so this must run first, and a later call does
     * not resize an existing instance. For example, 240 by 320 gives a 200 by 130 top panel, a
     * 70-pixel list and a 70-pixel footer.
     */
    public static void applyScreenSize(int width, int height) {
        System.out.println(new StringBuffer().append("w: ").append(width).toString());
        System.out.println(new StringBuffer().append("h: ").append(height).toString());
        if(width == 176 && height == 220) {
            slotWidth = 150;
            slotHeight = 100;
            listHeight = 48;
            shopFooterHeight = 53;
            tileSize = 40;
            iconPad = 26;
            stripWidth = 100;
        }
        if(width == 240 && height == 320) {
            slotWidth = 200;
            slotHeight = 130;
            listHeight = 70;
            shopFooterHeight = 70;
            tileSize = 40;
            iconPad = 26;
            stripWidth = 100;
        }
        if(width == 360 && height == 640) {
            slotWidth = 300;
            slotHeight = 200;
            listHeight = 140;
            // On the tall layouts the footer height scales with the font line height rather than a
            // fixed pixel value, so BitmapFont must already be initialised.
            shopFooterHeight = 10 * TextRenderer.lineHeight;
            tileSize = 60;
            iconPad = 30;
            stripWidth = 125;
        }
        if(width == 480 && height == 640) {
            slotWidth = 400;
            slotHeight = 280;
            listHeight = 150;
            // At 480 by 640 the footer is six text lines tall. 480 by 800 has the same panel and
            // tile sizes but a ten-line footer.
            shopFooterHeight = 6 * TextRenderer.lineHeight;
            tileSize = 80;
            iconPad = 50;
            stripWidth = 165;
        }
        if(width == 480 && height == 800) {
            slotWidth = 400;
            slotHeight = 280;
            listHeight = 150;
            shopFooterHeight = 10 * TextRenderer.lineHeight;
            tileSize = 80;
            iconPad = 50;
            stripWidth = 165;
        }
    }

    /**
     * Icon codes for the two bottom soft buttons. tick rewrites them on each call to match the
     * state and dialog. paint hands them to Resources after drawing every state, including state
     * 0, where they still hold the last values set (-9999 at first).
     */
    private static int leftButtonIcon = -9999;
    private static int rightButtonIcon = -9999;
    /**
     * Layout sizes filled by applyScreenSize. slotWidth is the only one visible outside the class,
     * and all of them stay 0 for unmatched resolutions.
     */
    static int slotWidth = 0;
    private static int slotHeight = 0, listHeight = 0,
               shopFooterHeight = 0, tileSize = 0, iconPad = 0,
               stripWidth = 0;

    /**
     * nextLevelXp is the XP threshold for the next level and is rebuilt by computeNextLevelXp.
     * currentXp is recomputed from the score on every state-1 tick. xpMultiplier is only scratch
     * for computeNextLevelXp and keeps the last band it used.
     */
    private int nextLevelXp = 0, currentXp = 0, xpMultiplier = 1;
    /**
     * xpBase is both the per-level step in costForLevel and the divisor that turns gold or score
     * into XP, so changing it shifts prices and XP together.
     */
    private static int xpBase = 30;
    /**
     * These initializers copy the static layout at construction time: the top panel, the two-strip
     * list and the text footer. The remaining positions are filled in by tick state 0 and by
     * drawPanels, which also reuses panelX and panelY as running cursors on every paint.
     */
    private int panelWidth = slotWidth, panelHeight = slotHeight,
                bottomHeight = listHeight, footerHeight = shopFooterHeight,
                footerGap = 0, panelX = 0, panelY = 0, portraitX = 0,
                portraitY = 0, nameX = 0, rowGap = 0, rowTextWidth = 0,
                rowX = 0, stripSelectorWidth = tileSize, panelTop = 0;

    /**
     * Stat index of life, used with getBaseSkill and getTypeStat. The stat indices 0 to 3 follow
     * the order of statNames.
     */
    private static final int HP = 0;

    private Canvas canvas;
    /**
     * 0 loads and lays out, 1 is the main shop, 2 the inventory dialog and 3 the confirmation
     * dialog. For any other value, tick only repaints and paint only draws the buttons.
     */
    private int screenState;

    /**
     * Looked up when the class is initialised, so MainMidlet.textResources must already be loaded
     * by then. Indexed by stat 0 to 3, alongside getStatBonus.
     */
    private static String[] statNames = new String[] {
        MainMidlet.textResources.getString("LIFE"), MainMidlet.textResources.getString("MANA"),
        MainMidlet.textResources.getString("ATTACK"), MainMidlet.textResources.getString("DEFENSE")
    };

    /**
     * Static text buffers that refreshDescriptions clears and refills, and that drawPanels
     * measures and draws centred in the footer.
     */
    private static StringBuffer costText = new StringBuffer();
    private static StringBuffer titleText = new StringBuffer();
    private static StringBuffer descText = new StringBuffer();
    private static StringBuffer reqText = new StringBuffer();
    private static StringBuffer consText = new StringBuffer();
    /**
     * Per-instance scratch buffer for the level and XP labels, cleared before each use in
     * drawPanels.
     */
    private StringBuffer statBuffer = new StringBuffer();
    /**
     * Scratch buffer for one skill row's number and staff bonus, cleared for each row.
     */
    private static StringBuffer skillText = new StringBuffer();

    /**
     * Cleared by the constructor and set by setBattleResult. Leaving with the right soft key
     * passes it to the new GameCanvas.
     */
    private static boolean battleWon = false;

    /**
     * Price of the current selection. refreshDescriptions and tick state 0 set it, keyPressed
     * compares gold against it for skill rows, and equipping a spell in state 2 subtracts that
     * spell's price from it.
     */
    private static int cost;
    /**
     * -1 is the more-coins button, 0 to 3 the skill rows, 4 the staff strip and 5 the spell strip.
     * Keys clamp it to 0..5, and only a pointer tap on the top row sets -1.
     */
    private static int selectedIndex = 0;

    /**
     * Scratch reference to the entry drawSlotRow is currently drawing.
     */
    private static AnimationInfo currentItem;
    /**
     * After initStaffs, staffs holds 24 entries: real staffs at 0 to 21, whose id equals their
     * index, and null at 22 and 23. startItems holds two bonus staves kept outside the strip.
     */
    static AnimationInfo[] staffs;
    private static int staffCount = 0;
    static AnimationInfo[] startItems;
    /**
     * The five staffs visible in the strip, in order. Slot 2 is the centred entry that fire, the
     * descriptions and the skill-row bonuses act on. staffOffset is the staffs index shown in slot
     * 0, so slot j always shows staffs[(staffOffset + j) mod staffCount].
     */
    private static AnimationInfo[] staffSlots = new AnimationInfo[5];
    private static int staffOffset = 0;
    /**
     * Spell window that works like the staff window over the 23 spells. Every entry is non-null
     * after initSpells, which drawSlotRow and refreshDescriptions depend on.
     */
    static AnimationInfo[] spells;
    private static int spellCount = 0;
    private static AnimationInfo[] spellSlots = new AnimationInfo[5];
    private static int spellOffset = 0;

    /**
     * At most one of the two scroll flags is ever set, because keys and taps start a scroll only
     * when neither is. scrollOffset is the pixel shift of the selected strip. It moves 5 per tick
     * up to one icon width plus scrollMargin.
     */
    private static boolean scrollingNext = false;
    private static boolean scrollingPrev = false;
    private static int scrollOffset = 0;

    /**
     * selectedSlot is the inventory row, 0 to 4, in the dialog. actionMode 0 targets the
     * inventory, and 1 or 2 targets the first or second spell slot. pendingItem is the spell or
     * potion waiting to be placed, or null when the dialog only shows the inventory.
     */
    private static int selectedSlot = 0;
    private static int actionMode = 0;
    private static AnimationInfo pendingItem;

    /**
     * Blink state for two labels in the top panel: index 0 is the XP value and index 1 the level
     * line. tick advances the timer of each active index, and drawPanels asks isLabelShown.
     */
    private boolean[] blinkVisible = new boolean[2];
    private boolean[] blinkActive = new boolean[2];
    private int[] blinkTimer = new int[2];
    private int[] blinkCycles = new int[2];

    /**
     * dialogKind records which showDialog text is open: 0 swap or replace, 1 not enough gold, 2
     * and 3 confirm a purchase, 4 unlock notice, 5 back to menu. itemIconFrame is 1 when the
     * centred spell is consumable and 0 otherwise. moreCoinsFlag is the coin button frame and is 1
     * only while selectedIndex is -1.
     */
    private static int dialogKind = 0;
    private static int itemIconFrame = 0;
    private static int moreCoinsFlag = 0;

    /**
     * One entry per level, 0 to 59. When a level-up reaches a level whose entry is 1, tick opens
     * the unlock dialog and lists the items needing that level. Levels above 59 read the last
     * entry.
     */
    private static byte[] unlockFlags = new byte[] {
        0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0,
        0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1,
        0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0,
        0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * spellCosts, spellLevels and effectNames are indexed in parallel by spell index 0..22. All
     * three must keep 23 entries to match spellCount in initSpells.
     */
    private static int[] spellCosts = new int[] {
        100, 1000, 300, 2000, 200, 1500, 400,
        2500, 1750, 1750, 3500, 3500, 7000,
        7000, 14000, 14000, 28000, 28000,
        56000, 56000, 112000, 112000, 224000
    };

    /**
     * Level needed to buy each spell. 0 means no level text is added to the cost line.
     */
    private static int[] spellLevels = new int[] {
        0, 25, 10, 35, 5, 30, 15, 40, 10, 10,
        15, 15, 20, 20, 25, 25, 30, 30, 35,
        35, 40, 40, 45
    };

    /**
     * Effect descriptions by spell id. Entries 0 and 1, 2 and 3, and 4 and 5 share a resource key,
     * so each of those pairs shows the same text.
     */
    private static String[] effectNames = new String[] {
        MainMidlet.textResources.getString("EFF_1"), MainMidlet.textResources.getString("EFF_1"), MainMidlet.textResources.getString("EFF_2"), MainMidlet.textResources.getString("EFF_2"), MainMidlet.textResources.getString("EFF_3"),
        MainMidlet.textResources.getString("EFF_3"), MainMidlet.textResources.getString("EFF_4"), MainMidlet.textResources.getString("EFF_5"), MainMidlet.textResources.getString("EFF_6"), MainMidlet.textResources.getString("EFF_7"),
        MainMidlet.textResources.getString("EFF_8"), MainMidlet.textResources.getString("EFF_9"), MainMidlet.textResources.getString("EFF_10"), MainMidlet.textResources.getString("EFF_11"), MainMidlet.textResources.getString("EFF_12"),
        MainMidlet.textResources.getString("EFF_13"), MainMidlet.textResources.getString("EFF_14"), MainMidlet.textResources.getString("EFF_15"), MainMidlet.textResources.getString("EFF_16"), MainMidlet.textResources.getString("EFF_17"),
        MainMidlet.textResources.getString("EFF_18"), MainMidlet.textResources.getString("EFF_19"), MainMidlet.textResources.getString("EFF_20")
    };

    /**
     * Indices 0..7 become consumable potions with no energy cost, all sharing the potion label.
     * Indices 8..22 get a per-entry kind and an energy cost percent. Every entry takes from
     * spellLevels the level it requires, which is compared against BattleStats.getLevel.
     */
    public static void initSpells() {
        // Fixed at 23 to match the three parallel tables.
        spellCount = 23;
        spells = new AnimationInfo[spellCount];
        for(int i = 0; i < spellCount; i++) {
            AnimationInfo info;
            // For potions the kind passed first equals the index. For spells from 8 on the kind
            // differs from the index, so drawing code uses getKind for sprite frames and
            // refreshDescriptions uses getId for table lookups.
            if(i < 8) {
                info = new AnimationInfo();
                info.setAll(i, spellCosts[i], spellLevels[i], true, i, 0, MainMidlet.textResources.getString("POTION"));
            } else {
                info = new AnimationInfo();
                // Exactly one of these fifteen ifs matches each i from 8 to 22. The sixth argument
                // is the energy cost percent that refreshDescriptions later passes to
                // BattleStats.calcSpellEnergyCost.
                if(i == 8) info.setAll(8, spellCosts[i], spellLevels[i], false, i, 90, "STRIKE");
                if(i == 9) info.setAll(19, spellCosts[i], spellLevels[i], false, i, 33, "DEBILITATE");
                if(i == 10) info.setAll(17, spellCosts[i], spellLevels[i], false, i, 50, "JUDGEMENT");
                if(i == 11) info.setAll(18, spellCosts[i], spellLevels[i], false, i, 66, "DISPELL");
                if(i == 12) info.setAll(10, spellCosts[i], spellLevels[i], false, i, 40, "BLOCK FREEZE");
                if(i == 13) info.setAll(16, spellCosts[i], spellLevels[i], false, i, 70, "INTERCEPT");
                if(i == 14) info.setAll(12, spellCosts[i], spellLevels[i], false, i, 50, "EARTHSHOCK");
                if(i == 15) info.setAll(15, spellCosts[i], spellLevels[i], false, i, 66, "EVOCATION");
                if(i == 16) info.setAll(11, spellCosts[i], spellLevels[i], false, i, 66, "BLOCK FREEZE II");
                if(i == 17) info.setAll(22, spellCosts[i], spellLevels[i], false, i, 66, "WHIRLWIND");
                if(i == 18) info.setAll(9, spellCosts[i], spellLevels[i], false, i, 180, "SHADOW STRIKE");
                if(i == 19) info.setAll(13, spellCosts[i], spellLevels[i], false, i, 100, "EARTHQUAKE");
                if(i == 20) info.setAll(14, spellCosts[i], spellLevels[i], false, i, 115, "CORRUPTION");
                if(i == 21) info.setAll(20, spellCosts[i], spellLevels[i], false, i, 140, "MINDFREEZE");
                if(i == 22) info.setAll(21, spellCosts[i], spellLevels[i], false, i, 180, "ARMAGEDDON");
            }
            spells[i] = info;
        }
        // The window starts with spells[0] in the centre. The slots hold indices 21, 22, 0, 1, 2,
        // and spellOffset 21 is the index in slot 0. A next scroll raises it to 22 and shows 22,
        // 0, 1, 2, 3.
        spellSlots[0] = spells[21];
        spellSlots[1] = spells[22];
        spellSlots[2] = spells[0];
        spellSlots[3] = spells[1];
        spellSlots[4] = spells[2];
        spellOffset = 21;
    }

    /**
     * Builds two bonus staves and a 24-entry staff list holding 22 real staffs. The first argument
     * runs through kinds 0 to 5 in turn (index mod 6), and these select the club sprite frame. The
     * fifth argument is the id, equal to the array index, which getStaffIndex, isUnlocked and
     * setUnlocked work with. After the starting staff at index 0, prices and required levels rise
     * in tiers of three: levels 1, 2, 22, 23, 24, 43 and 44, at prices from 2000 up to 300000.
     */
    public static void initStaffs() {
        startItems = new AnimationInfo[2];
        AnimationInfo bonusStaff = new AnimationInfo();
        bonusStaff.setAll(0, 0, 0, false, 16, 0, "STAFF");
        bonusStaff.setStatBonuses(5, 5, 5, 5);
        startItems[0] = bonusStaff;
        bonusStaff = new AnimationInfo();
        bonusStaff.setAll(1, 0, 0, false, 17, 0, "STAFF");
        bonusStaff.setStatBonuses(20, 20, 20, 20);
        startItems[1] = bonusStaff;
        staffCount = 24;
        staffs = new AnimationInfo[staffCount];
        AnimationInfo staff = new AnimationInfo();
        staff.setAll(0, 0, 0, false, 0, 0, "NOOB STAFF");
        staff.setStatBonuses(0, 0, 0, 0);
        staffs[0] = staff;
        staff = new AnimationInfo();
        staff.setAll(1, 2000, 1, false, 1, 0, "STAFF OF WAR");
        staff.setStatBonuses(5, 0, 5, 0);
        staffs[1] = staff;
        staff = new AnimationInfo();
        staff.setAll(2, 2000, 1, false, 2, 0, "STAFF OF MAGIC");
        staff.setStatBonuses(0, 5, 0, 5);
        staffs[2] = staff;
        staff = new AnimationInfo();
        staff.setAll(3, 2000, 1, false, 3, 0, "STAFF OF HEAL");
        staff.setStatBonuses(5, 5, 0, 0);
        staffs[3] = staff;
        staff = new AnimationInfo();
        staff.setAll(4, 10000, 2, false, 4, 0, "GREAT STAFF OF WAR");
        staff.setStatBonuses(10, 0, 10, 0);
        staffs[4] = staff;
        staff = new AnimationInfo();
        staff.setAll(5, 10000, 2, false, 5, 0, "GREAT STAFF OF MAGIC");
        staff.setStatBonuses(0, 10, 0, 10);
        staffs[5] = staff;
        staff = new AnimationInfo();
        staff.setAll(0, 10000, 2, false, 6, 0, "GREAT STAFF OF HEAL");
        staff.setStatBonuses(10, 10, 0, 0);
        staffs[6] = staff;
        staff = new AnimationInfo();
        staff.setAll(1, 25000, 22, false, 7, 0, "GREATER STAFF OF WAR");
        staff.setStatBonuses(20, 0, 20, 0);
        staffs[7] = staff;
        staff = new AnimationInfo();
        staff.setAll(2, 25000, 22, false, 8, 0, "GREATER STAFF OF MAGIC");
        staff.setStatBonuses(0, 20, 0, 20);
        staffs[8] = staff;
        staff = new AnimationInfo();
        staff.setAll(3, 25000, 22, false, 9, 0, "GREATER STAFF OF HEAL");
        staff.setStatBonuses(20, 20, 0, 0);
        staffs[9] = staff;
        staff = new AnimationInfo();
        staff.setAll(4, 40000, 23, false, 10, 0, "GREATEST STAFF OF WAR");
        staff.setStatBonuses(25, 0, 25, 0);
        staffs[10] = staff;
        staff = new AnimationInfo();
        staff.setAll(5, 40000, 23, false, 11, 0, "GREATEST STAFF OF MAGIC");
        staff.setStatBonuses(0, 25, 0, 25);
        staffs[11] = staff;
        staff = new AnimationInfo();
        staff.setAll(0, 40000, 23, false, 12, 0, "GREATEST STAFF OF HEAL");
        staff.setStatBonuses(25, 25, 0, 0);
        staffs[12] = staff;
        staff = new AnimationInfo();
        staff.setAll(1, 80000, 24, false, 13, 0, "EPIC STAFF OF WAR");
        staff.setStatBonuses(30, 0, 30, 0);
        staffs[13] = staff;
        staff = new AnimationInfo();
        staff.setAll(2, 80000, 24, false, 14, 0, "EPIC STAFF OF MAGIC");
        staff.setStatBonuses(0, 30, 0, 30);
        staffs[14] = staff;
        staff = new AnimationInfo();
        staff.setAll(3, 80000, 24, false, 15, 0, "EPIC STAFF OF HEAL");
        staff.setStatBonuses(30, 30, 0, 0);
        staffs[15] = staff;
        staff = new AnimationInfo();
        staff.setAll(4, 160000, 43, false, 16, 0, "NIBELUNG");
        staff.setStatBonuses(40, 0, 40, 0);
        staffs[16] = staff;
        staff = new AnimationInfo();
        staff.setAll(5, 160000, 43, false, 17, 0, "SHADOWSTAFF");
        staff.setStatBonuses(0, 40, 0, 40);
        staffs[17] = staff;
        staff = new AnimationInfo();
        staff.setAll(0, 160000, 43, false, 18, 0, "PEACEKEEPER");
        staff.setStatBonuses(40, 40, 0, 0);
        staffs[18] = staff;
        staff = new AnimationInfo();
        staff.setAll(1, 300000, 44, false, 19, 0, "DRAGONWRATH");
        staff.setStatBonuses(50, 0, 50, 0);
        staffs[19] = staff;
        staff = new AnimationInfo();
        staff.setAll(2, 300000, 44, false, 20, 0, "ABRACADAVER");
        staff.setStatBonuses(0, 50, 0, 50);
        staffs[20] = staff;
        staff = new AnimationInfo();
        staff.setAll(3, 300000, 44, false, 21, 0, "LIFEBINDER");
        staff.setStatBonuses(50, 50, 0, 0);
        staffs[21] = staff;
        // Entries 22 and 23 stay null. The strip draws them as locks, the description reads
        // BONUS_ITM with ??? as the cost, and fire on them does nothing.
        staffs[22] = null;
        staffs[23] = null;
        // The initial window is 22, 23, 0, 1, 2, with staffs[0] centred. The constructor replaces
        // it with a window around the player's staff.
        staffSlots[0] = staffs[22];
        staffSlots[1] = staffs[23];
        staffSlots[2] = staffs[0];
        staffSlots[3] = staffs[1];
        staffSlots[4] = staffs[2];
        staffOffset = 22;
    }

    /**
     * Returns the catalog entry directly. The index must be 0 to 23, and entries 22 and 23 are
     * null.
     */
    public static AnimationInfo getStaff(int index) {
        return staffs[index];
    }

    /**
     * Needs initStaffs for staffs and staffCount, and applyScreenSize for the copied layout. It
     * recalculates the hero's maximum health and energy, derives the XP threshold, selects the
     * life row and centres the staff strip on the staff the player holds.
     */
    ShopScreen(Canvas canvas) {
        int lastStaff;
        battleWon = false;
        // The first call clears the shared text buffers before BattleStats recalculates. The second
        // call rebuilds them with the freshly loaded stats and selectedIndex 0.
        refreshDescriptions();
        BattleStats.recalcMaxHealth();
        BattleStats.recalcMaxEnergy();
        computeNextLevelXp();
        selectedIndex = 0;
        refreshDescriptions();
        BattleStats.hidePopup();
        lastStaff = staffCount - 1;
        // Each neighbour index wraps by adding or subtracting staffCount once, which is enough for
        // a staff index from 0 to 23. For index 0 the window is 22, 23, 0, 1, 2, and for index 21
        // it is 19, 20, 21, 22, 23. staffOffset gets the same value as slot 0's index.
        staffSlots[0] = staffs[BattleStats.getStaffIndex() - 2 < 0 ? BattleStats.getStaffIndex() - 2 + staffCount : BattleStats.getStaffIndex() - 2];
        staffSlots[1] = staffs[BattleStats.getStaffIndex() - 1 < 0 ? BattleStats.getStaffIndex() - 1 + staffCount : BattleStats.getStaffIndex() - 1];
        staffSlots[2] = staffs[BattleStats.getStaffIndex()];
        staffSlots[3] = staffs[BattleStats.getStaffIndex() + 1 > lastStaff ? BattleStats.getStaffIndex() + 1 - staffCount : BattleStats.getStaffIndex() + 1];
        staffSlots[4] = staffs[BattleStats.getStaffIndex() + 2 > lastStaff ? BattleStats.getStaffIndex() + 2 - staffCount : BattleStats.getStaffIndex() + 2];
        staffOffset = BattleStats.getStaffIndex() - 2 < 0 ? BattleStats.getStaffIndex() - 2 + staffCount : BattleStats.getStaffIndex() - 2;
        // This text is drawn only while the spell strip is selected, and the next
        // refreshDescriptions empties it first.
        consText.append(MainMidlet.textResources.getString("MN_CONS"));
        this.canvas = canvas;
        // State 0 makes the first tick load resources and lay out the screen.
        screenState = 0;
    }

    /**
     * For each level i from 1 to the current level, adds costForLevel(i - 1) times a band
     * multiplier, divided by xpBase and multiplied by 10. The multiplier is 2 up to level 20, then
     * 3, 4, 5, 6 and 7 for each further ten levels. Level 1 gives 60 * 2 / 30 * 10 = 40, and level
     * 2 adds 90 * 2 / 30 * 10 = 60, so the threshold becomes 100. A level of 0 or less leaves it
     * at 0.
     */
    private void computeNextLevelXp() {
        nextLevelXp = 0;
        for(int i = 1; i <= BattleStats.getLevel(); i++) {
            if (i <= 20)      { xpMultiplier = 2; }
            else if (i <= 30) { xpMultiplier = 3; }
            else if (i <= 40) { xpMultiplier = 4; }
            else if (i <= 50) { xpMultiplier = 5; }
            else if (i <= 60) { xpMultiplier = 6; }
            else              { xpMultiplier = 7; }
            nextLevelXp += (costForLevel(i - 1) * xpMultiplier / xpBase) * 10;
        }
    }

    /**
     * Records the result and forwards it to GameCanvas. The constructor clears battleWon, so only
     * a call made after construction is still held when the player leaves for the next battle.
     */
    public static void setBattleResult(boolean won) {
        battleWon = won;
        GameCanvas.applyBattleResult(won);
    }

    /**
     * Advances the current state once and then forces a paint. Calling serviceRepaints after
     * repaint makes paint run before tick returns.
     */
    public final void tick(long deltaTime) {
        int iconWidth;
        switch(screenState) {
        case 0:
            Resources.loadShopResources();
            Resources.loadHeroAndClubSprites(BattleStats.getHeroType(), BattleStats.getStaffKind());
            // Price of the life upgrade, since selectedIndex starts at 0. It depends on how many
            // life points were bought above the hero type's base value.
            cost = costForLevel(BattleStats.getBaseSkill(HP) - BattleStats.getTypeStat(HP));
            // footerGap is a third of the chain image height. drawPanels hangs each chain from one
            // gap above the list's lower edge, so a chain overlaps the list and the footer by one
            // gap each.
            footerGap = Resources.chainHeight / 3;
            panelX = 0;
            // Centres the stack of top panel, list, gap and footer vertically. At 240 by 320 with
            // a gap of 10: (320 - 130 - 70 - 70 - 10) >> 1 = 20.
            panelTop = ((ScreenLayout.height - panelHeight) - bottomHeight - footerHeight - footerGap) >> 1;
            // Centres the portrait background in the left half of the top panel. nameX and rowX do
            // the same for the right half, and nameX is shifted 8 pixels further.
            portraitX = ((ScreenLayout.width - panelWidth) >> 1) + (((panelWidth >> 1) - Resources.shopBackWidth) >> 1);
            portraitY = panelY + ((panelHeight - Resources.shopBackHeight) >> 1);
            nameX = (ScreenLayout.width >> 1) + (((panelWidth >> 1) - Resources.shopBackWidth) >> 1) + 8;
            // rowGap spreads four skill icons evenly over the part of the panel below the
            // portrait. It uses portraitY as set two lines up, before that value is replaced at
            // the end of this case.
            rowGap = (panelHeight - (portraitY - panelY) - (Resources.shopIconsHeight << 2)) / 5;
            rowTextWidth = Resources.shopBackWidth + 6;
            rowX = (ScreenLayout.width >> 1) + (((panelWidth >> 1) - rowTextWidth) >> 1);
            if(ScreenLayout.width >= 480) {
                nameX += 10;
            } else if(ScreenLayout.width >= 360) {
                nameX += 7;
            }
            // The final portraitY puts the portrait one text line below the panel top plus 5,
            // which leaves room for the level line drawn one line above it.
            portraitY = (panelTop + 5) + TextRenderer.lineHeight;
            screenState = 1;
            break;
        case 1:
            // Scroll animation. The strip slides by scrollOffset until one whole icon step has
            // passed. The window then rotates by one entry and the offset snaps back to 0, so the
            // icons appear to keep moving smoothly.
            if(scrollingNext || scrollingPrev) {
                iconWidth = Resources.shopIconsSprite.getWidth();
                if(scrollingPrev) {
                    scrollOffset += 5;
                    // A scroll ends once the shift reaches one icon width plus scrollMargin. With
                    // 5-pixel steps and a 40-pixel icon, that takes 11 ticks to reach 55. Only the
                    // strip matching selectedIndex rotates, so if the selection has left the
                    // strips meanwhile, the offset just resets.
                    if(scrollOffset >= iconWidth + scrollMargin) {
                        if(selectedIndex == 4) {
                            // A previous scroll lowers the window start by one, wrapping 0 round
                            // to the last index, so the entry that was in slot 1 lands in the
                            // centre.
                            if(--staffOffset < 0) staffOffset = staffCount - 1;
                            // One subtraction is enough for the wrap, because staffOffset + j is
                            // at most staffCount + 3.
                            for(int j = 0; j < 5; j++)
                                staffSlots[j] = staffs[staffOffset + j > staffCount - 1 ? staffOffset + j - staffCount : staffOffset + j];
                        }
                        if(selectedIndex == 5) {
                            if(--spellOffset < 0) spellOffset = spellCount - 1;
                            for(int j = 0; j < 5; j++)
                                spellSlots[j] = spells[spellOffset + j > spellCount - 1 ? spellOffset + j - spellCount : spellOffset + j];
                        }
                        scrollingPrev = false;
                        scrollOffset = 0;
                        // Rebuilds the texts so they describe the new centre entry.
                        refreshDescriptions();
                    }
                }
                if(scrollingNext) {
                    // A next scroll moves the icons left until the negative limit, then advances
                    // the window start, wrapping the last index round to 0.
                    scrollOffset -= 5;
                    if(scrollOffset <= -(iconWidth + scrollMargin)) {
                        if(selectedIndex == 4) {
                            if(++staffOffset > staffCount - 1) staffOffset = 0;
                            for(int j = 0; j < 5; j++)
                                staffSlots[j] = staffs[staffOffset + j > staffCount - 1 ? staffOffset + j - staffCount : staffOffset + j];
                        }
                        if(selectedIndex == 5) {
                            if(++spellOffset > spellCount - 1) spellOffset = 0;
                            for(int j = 0; j < 5; j++)
                                spellSlots[j] = spells[spellOffset + j > spellCount - 1 ? spellOffset + j - spellCount : spellOffset + j];
                        }
                        scrollingNext = false;
                        scrollOffset = 0;
                        refreshDescriptions();
                    }
                }
            }
            // The score is converted to XP with the same truncating /xpBase*10 step as nextLevelXp,
            // so the two values stay comparable.
            currentXp = (BattleStats.getScore() / xpBase) * 10;
            // At most one level is gained per tick. computeNextLevelXp then raises the threshold,
            // and any further level follows on later ticks.
            if(currentXp >= nextLevelXp) {
                BattleStats.levelUp();
                startBlink(1);
                // The level is clamped to 59 because unlockFlags has 60 entries.
                if(unlockFlags[BattleStats.getLevel() > 59 ? 59 : BattleStats.getLevel()] == 1) {
                    showDialog(4);
                    int lvl = BattleStats.getLevel();
                    // Collects every spell and staff whose required level equals the new level
                    // exactly. Staff kinds are passed with 50 added, which puts them at 50 to 55,
                    // apart from the spell kinds. The loop runs only to spellCount, so staff entry
                    // 23 is never visited, and the null check skips entry 22.
                    for(int j = 0; j < spellCount; j++) {
                        if(lvl == spells[j].getRequiredLevel()) {
                            Resources.addSelectedItem(spells[j].getKind());
                        }
                        if(j < staffCount && staffs[j] != null && lvl == staffs[j].getRequiredLevel()) {
                            Resources.addSelectedItem(staffs[j].getKind() + 50);
                        }
                    }
                    Resources.layoutSelectedItems();
                }
                // Raises the threshold for the level just reached.
                computeNextLevelXp();
            }
            // In the main shop the two button icons are fixed at 0 and 6.
            BattleStats.updateAnimation();
            leftButtonIcon = 0;
            rightButtonIcon = 6;
            // A started label blinks: it is visible for ticks 0..5 of each 13-tick cycle, and it
            // stops after 3 cycles.
            if(blinkActive[1]) {
                blinkTimer[1]++;
                if(blinkTimer[1] < 6) blinkVisible[1] = true;
                else blinkVisible[1] = false;
                if(blinkTimer[1] > 12) {
                    blinkTimer[1] = 0;
                    blinkCycles[1]++;
                    if(blinkCycles[1] >= 3) blinkActive[1] = false;
                }
            }
            // Same 13-tick pattern as the level line, applied to the XP value.
            if(blinkActive[0]) {
                blinkTimer[0]++;
                blinkVisible[0] = false;
                if(blinkTimer[0] < 6) blinkVisible[0] = true;
                if(blinkTimer[0] > 12) {
                    blinkTimer[0] = 0;
                    blinkCycles[0]++;
                    if(blinkCycles[0] >= 3) blinkActive[0] = false;
                }
            }
            RandomSource.advance();
            break;
        case 2:
            // The inventory dialog shows only the left icon. keyReleased reads no right soft key.
            leftButtonIcon = 4;
            rightButtonIcon = -9999;
            break;
        case 3:
            // Moves the dialog's scrolling text. The not-enough-gold dialog, kind 1, gets no left
            // icon, and its left key changes nothing. The unlock notice, kind 4, likewise shows
            // only a right button, with icon 1, which closes it.
            Resources.updateScroll();
            if(dialogKind != 1) leftButtonIcon = 1;
            else leftButtonIcon = -9999;
            rightButtonIcon = 11;
            if(dialogKind == 4) {
                leftButtonIcon = -9999;
                rightButtonIcon = 1;
            }
            break;
        default:
            break;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private int costForLevel(int level) {
        return (level == 0 ? 60 : costForLevel(level - 1)) + xpBase * level;
    }

    /**
     * Draws the current state's scene and then both soft buttons. State 0 draws only the buttons,
     * since the layout is not computed until that tick runs.
     */
    public final void paint(Graphics g) {
        int frameHeight;
        int slotSize;
        int magicOffsetX;
        int magicOffsetY;
        switch(screenState) {
        case 0:
        default:
            break;
        case 1:
            drawPanels(g);
            break;
        case 2:
            drawPanels(g);
            // The inventory dialog has a header frame two board tiles tall and a body six selector
            // rows tall, 80 pixels narrower than the screen. dialogY centres header and body
            // together. On a 320-pixel screen with 20-pixel rows and a 40-pixel header, (320 - 120
            // + 40) >> 1 = 120, so the header spans 80 to 120 and the body 120 to 240.
            frameHeight = Resources.boardTileHeight << 1;
            int slotsHeight = 6 * Resources.shopSelectorHeight;
            int dialogWidth = ScreenLayout.width - 80;
            int dialogX = (ScreenLayout.width - dialogWidth) >> 1;
            int dialogY = (((ScreenLayout.height - slotsHeight) + frameHeight) >> 1);
            // Each slot is two selector heights wide, and the magic icon and the item background
            // icon are centred in it.
            slotSize = Resources.shopSelectorHeight << 1;
            magicOffsetX = (slotSize - Resources.shopMagicWidth) >> 1;
            magicOffsetY = (Resources.shopSelectorHeight - Resources.shopMagicHeight) >> 1;
            int rowY = dialogY + (Resources.shopSelectorHeight >> 1);
            int startX = dialogX + 2;
            // equipX starts the two equip slots one slot width in from the left column, moved
            // right by half of the width left over after three slots.
            int equipX = startX + slotSize + ((dialogWidth - slotSize * 3) >> 1);
            int heroBoxY = dialogY + (Resources.shopSelectorHeight >> 1);
            // The hero preview box is centred in the space to the right of the slot column.
            int heroBoxX = startX + slotSize + ((dialogWidth - slotSize - Resources.shopBackWidth) >> 1);
            Resources.drawTiledBackground(g);
            Resources.drawBoardFrame(dialogX, dialogY - frameHeight, dialogWidth, frameHeight, g);
            Resources.iconsMenuSprite.setFrame(12);
            Resources.iconsMenuSprite.setPosition((ScreenLayout.width - Resources.iconsMenuWidth) >> 1, dialogY - frameHeight + ((frameHeight - Resources.iconsMenuHeight) >> 1));
            Resources.iconsMenuSprite.paint(g);
            Resources.drawBoardFrame(dialogX, dialogY, dialogWidth, slotsHeight, g);
            int iconOffsetX = (slotSize - Resources.itemIconsWidth) >> 1;
            int iconOffsetY = (Resources.shopSelectorHeight - Resources.itemIconsHeight) >> 1;
            // Five inventory rows run down the left column. Each row draws a background icon (item
            // frame 1), then the highlight if actionMode 0 targets that row, then the stored
            // item's magic icon if there is one.
            for(int j = 0; j < 5; j++) {
                Resources.drawShopSelectorOff(startX, rowY, slotSize, g);
                Resources.itemIconsSprite.setFrame(1);
                Resources.itemIconsSprite.setPosition(startX + iconOffsetX, rowY + iconOffsetY);
                Resources.itemIconsSprite.paint(g);
                if(actionMode == 0 && j == selectedSlot) {
                    Resources.drawShopSelectorOn(startX, rowY, slotSize, g);
                }
                if(BattleStats.getInventoryItem(j) != null) {
                    Resources.shopMagicSprite.setFrame(BattleStats.getInventoryItem(j).getKind());
                    Resources.shopMagicSprite.setPosition(startX + magicOffsetX, rowY + magicOffsetY);
                    Resources.shopMagicSprite.paint(g);
                }
                rowY += Resources.shopSelectorHeight;
            }
            // The two equip slots share the y of the fifth inventory row, to the right of it.
            int equipRowY = rowY - Resources.shopSelectorHeight;
            for(int j = 0; j < 2; j++) {
                Resources.drawShopSelectorOff(equipX + j * slotSize, equipRowY, slotSize, g);
                Resources.itemIconsSprite.setFrame(0);
                Resources.itemIconsSprite.setPosition(equipX + j * slotSize + iconOffsetX, equipRowY + iconOffsetY);
                Resources.itemIconsSprite.paint(g);
                // actionMode 1 highlights the first equip slot and 2 the second.
                if(actionMode != 0 && j == actionMode - 1) {
                    Resources.drawShopSelectorOn(equipX + j * slotSize, equipRowY, slotSize, g);
                }
                // The two equipped spells' icons are drawn inside the two-pass loop, so each one is
                // painted twice at the same place.
                if(BattleStats.getFirstSpell() != null) {
                    Resources.shopMagicSprite.setFrame(BattleStats.getFirstSpell().getKind());
                    Resources.shopMagicSprite.setPosition(equipX + magicOffsetX, equipRowY + magicOffsetY);
                    Resources.shopMagicSprite.paint(g);
                }
                if(BattleStats.getSecondSpell() != null) {
                    Resources.shopMagicSprite.setFrame(BattleStats.getSecondSpell().getKind());
                    Resources.shopMagicSprite.setPosition(equipX + magicOffsetX + slotSize, equipRowY + magicOffsetY);
                    Resources.shopMagicSprite.paint(g);
                }
            }
            // drawPanels has just placed the hero on the portrait, so this moves it into the
            // preview box. The next drawPanels call places it on the portrait again.
            g.drawImage(Resources.shopBackImage, heroBoxX, heroBoxY, 0);
            BattleStats.setHeroPosition(heroBoxX + 5, (heroBoxY + Resources.shopBackHeight) - Resources.heroSprite.getHeight() - 2);
            BattleStats.paint(g, false, true);
            break;
        case 3:
            drawPanels(g);
            Resources.drawScrollPanel(g);
            break;
        }
        // The buttons use the icons chosen by the last tick.
        Resources.drawBottomLeftButton(leftButtonIcon, g);
        Resources.drawBottomRightButton(rightButtonIcon, g);
    }

    /**
     * Draws the main shop from top to bottom, with panelY as a cursor. First comes the top panel,
     * split into a portrait half and a skill-row half with the coin button. Then comes the list
     * frame with the staff and spell strips, and finally the footer with its chains and
     * description lines. States 2 and 3 also call it to draw the shop under their dialogs.
     */
    private void drawPanels(Graphics g) {
        Resources.clearScreen(g);
        panelY = panelTop;
        panelX = (ScreenLayout.width - panelWidth) >> 1;
        Resources.drawBoardFrame(panelX, panelY, panelWidth >> 1, panelHeight, g);
        Resources.drawBoardFrame(panelX + (panelWidth >> 1), panelY, panelWidth >> 1, panelHeight, g);
        g.drawImage(Resources.shopBackImage, portraitX, portraitY, 0);
        BattleStats.setHeroPosition(portraitX + 5, (portraitY + Resources.shopBackHeight) - Resources.heroSprite.getHeight() - 2);
        BattleStats.paint(g, false, true);
        panelY += panelHeight;
        Resources.drawBoardFrame(panelX, panelY, panelWidth, bottomHeight, g);
        int textOffsetY = (Resources.shopSelectorHeight - TextRenderer.lineHeight) >> 1;
        int textIndent = Resources.shopIconsWidth + 2;
        // Each of the four skill rows shows icon frame i and the base skill. When the staff
        // centred in the strip gives a nonzero bonus for that stat, " +bonus" follows it, so the
        // rows change as the strip is browsed. Row i's top is portraitY + 5 + rowGap + i * (icon
        // height + rowGap).
        for(int i = 0; i < 4; i++) {
            if(i == selectedIndex) {
                Resources.drawShopSelectorOn(rowX, (portraitY + 5 + rowGap + i * (Resources.shopIconsHeight + rowGap)) - 2, rowTextWidth, g);
            } else {
                Resources.drawShopSelectorOff(rowX, (portraitY + 5 + rowGap + i * (Resources.shopIconsHeight + rowGap)) - 2, rowTextWidth, g);
            }
            Resources.shopIconsSprite.setFrame(i);
            Resources.shopIconsSprite.setPosition(nameX, portraitY + 5 + rowGap + i * (Resources.shopIconsHeight + rowGap) + 1);
            Resources.shopIconsSprite.paint(g);
            skillText.setLength(0);
            skillText.append(BattleStats.getBaseSkill(i));
            if(staffSlots[2] != null && staffSlots[2].getStatBonus(i) != 0) {
                skillText.append(" +").append(staffSlots[2].getStatBonus(i));
            }
            TextRenderer.drawText(skillText.toString(), nameX + textIndent, (portraitY + 5 + rowGap + i * (Resources.shopIconsHeight + rowGap) - 2) + textOffsetY, 0, g);
        }
        // gapY splits the list height into three equal gaps around two selector rows. A 70-pixel
        // list with 20-pixel rows leaves 30, so 10-pixel gaps put the staff strip at +10 and the
        // spell strip at +40.
        int gapY = (bottomHeight - (Resources.shopSelectorHeight << 1)) / 3;
        if(selectedIndex == 4) {
            Resources.drawShopSelectorOn((ScreenLayout.width - stripSelectorWidth) >> 1, panelY + gapY, stripSelectorWidth, g);
        } else {
            Resources.drawShopSelectorOff((ScreenLayout.width - stripSelectorWidth) >> 1, panelY + gapY, stripSelectorWidth, g);
        }
        if(selectedIndex == 5) {
            Resources.drawShopSelectorOn((ScreenLayout.width - stripSelectorWidth) >> 1, panelY + Resources.shopSelectorHeight + (gapY << 1), stripSelectorWidth, g);
        } else {
            Resources.drawShopSelectorOff((ScreenLayout.width - stripSelectorWidth) >> 1, panelY + Resources.shopSelectorHeight + (gapY << 1), stripSelectorWidth, g);
        }
        // Arrows are drawn before clipping, so they sit outside the strip. Each strip is then
        // drawn under a clip of its own rectangle, so icons sliding past its ends are cut off. The
        // clip is reset to the full screen afterwards.
        int slotX = (ScreenLayout.width - stripWidth) >> 1;
        drawSlotArrows(slotX, panelY + gapY, stripWidth, Resources.shopSelectorHeight, g);
        drawSlotArrows(slotX, panelY + Resources.shopSelectorHeight + (gapY << 1), stripWidth, Resources.shopSelectorHeight, g);
        g.setClip(slotX, panelY + gapY, stripWidth, Resources.shopSelectorHeight);
        drawSlotRow(0, g);
        g.setClip(slotX, panelY + Resources.shopSelectorHeight + (gapY << 1), stripWidth, Resources.shopSelectorHeight);
        drawSlotRow(1, g);
        g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
        // The coin button is centred at the top of the right half and uses the frame in
        // moreCoinsFlag. The gold amount is written plusWidth pixels in from the button's left
        // edge.
        int infoX = panelX + (panelWidth >> 1);
        int infoY = panelTop + 5;
        int infoWidth = panelWidth >> 1;
        int coinsOffsetY = (Resources.shopButtonHeight - TextRenderer.lineHeight) >> 1;
        Resources.shopButtonSprite.setFrame(moreCoinsFlag);
        Resources.shopButtonSprite.setPosition(infoX + ((infoWidth - Resources.shopButtonWidth) >> 1), infoY);
        Resources.shopButtonSprite.paint(g);
        TextRenderer.drawText(Integer.toString(GameConfig.gold),
                   (infoX + ((infoWidth - Resources.shopButtonWidth) >> 1)) + Resources.plusWidth,
                   infoY + coinsOffsetY, 0, g);
        // Moves the cursor past the list and the gap to the footer. Each chain image is drawn from
        // one gap above the list's lower edge, chainOffsetX from its side of the screen.
        panelY += bottomHeight + footerGap;
        Resources.drawBoardFrame(panelX, panelY, panelWidth, footerHeight, g);
        g.drawImage(Resources.chainImage, Resources.chainOffsetX, panelY - footerGap - footerGap, 0);
        g.drawImage(Resources.chainImage, (ScreenLayout.width - Resources.chainOffsetX) - Resources.chainWidth, panelY - footerGap - footerGap, 0);
        // Only for the spell strip: the item icon frame, 1 for potions, is shown near both footer
        // corners.
        if(selectedIndex == 5) {
            Resources.itemIconsSprite.setFrame(itemIconFrame);
            Resources.itemIconsSprite.setPosition((panelX + (Resources.boardTileWidth << 1)) - 10, (panelY + (Resources.boardTileHeight >> 1)) - 5);
            Resources.itemIconsSprite.paint(g);
            Resources.itemIconsSprite.setPosition(((panelX + panelWidth) - (Resources.boardTileWidth << 1)) - Resources.itemIconsWidth + 10, (panelY + (Resources.boardTileHeight >> 1)) - 5);
            Resources.itemIconsSprite.paint(g);
        }
        // Shift binds more loosely than subtraction, so this is (width - text width) >> 1, which
        // centres the text. Title, cost and description follow each other one text line apart,
        // starting one line below the footer top.
        int titleX = ScreenLayout.width - TextRenderer.measureText(titleText.toString(), 0) >> 1;
        TextRenderer.drawText(titleText.toString(), titleX, panelY + TextRenderer.lineHeight, 0, g);
        int costY = TextRenderer.lineHeight + TextRenderer.lineHeight;
        int costX = ScreenLayout.width - TextRenderer.measureText(costText.toString(), 0) >> 1;
        TextRenderer.drawText(costText.toString(), costX, panelY + costY, 0, g);
        int descY = costY + TextRenderer.lineHeight;
        int descX = ScreenLayout.width - TextRenderer.measureText(descText.toString(), 0) >> 1;
        TextRenderer.drawText(descText.toString(), descX, panelY + descY, 0, g);
        int reqY = descY + TextRenderer.lineHeight;
        // The mana-cost line appears only for the spell strip, and it pushes the requirement line
        // down one line.
        if(selectedIndex == 5) {
            int consX = ScreenLayout.width - TextRenderer.measureText(consText.toString(), 0) >> 1;
            TextRenderer.drawText(consText.toString(), consX, panelY + reqY, 0, g);
            reqY += TextRenderer.lineHeight;
        }
        int reqX = ScreenLayout.width - TextRenderer.measureText(reqText.toString(), 0) >> 1;
        TextRenderer.drawText(reqText.toString(), reqX, panelY + reqY, 0, g);
        // The level line sits one text line above the portrait and the XP labels just below it.
        // Each is centred in the left half of the top panel.
        int infoYAbove = portraitY - TextRenderer.lineHeight;
        int halfWidth = panelWidth >> 1;
        // While a label is blinking, it is hidden during off-phases. Otherwise it is always
        // drawn.
        if(isLabelShown(1)) {
            statBuffer.setLength(0);
            statBuffer.append(MainMidlet.textResources.getString("LEVEL")).append(": ").append(BattleStats.getLevel());
            int levelLabelX = halfWidth - TextRenderer.measureText(statBuffer.toString(), 0) >> 1;
            TextRenderer.drawText(statBuffer.toString(), panelX + levelLabelX, infoYAbove, 0, g);
        }
        int infoYBelow = portraitY + Resources.shopBackHeight;
        statBuffer.setLength(0);
        statBuffer.append(MainMidlet.textResources.getString("XP"));
        int xpLabelX = halfWidth - TextRenderer.measureText(statBuffer.toString(), 0) >> 1;
        TextRenderer.drawText(statBuffer.toString(), panelX + xpLabelX, infoYBelow, 0, g);
        if(isLabelShown(0)) {
            statBuffer.setLength(0);
            // Shown as the current XP and the threshold, such as "60 | 100".
            statBuffer.append(currentXp).append(" | ").append(nextLevelXp);
            int xpValueX = halfWidth - TextRenderer.measureText(statBuffer.toString(), 0) >> 1;
            TextRenderer.drawText(statBuffer.toString(), panelX + xpValueX, infoYBelow + TextRenderer.lineHeight, 0, g);
        }
    }

    /**
     * Restarts a blink from tick 0 and cycle 0, so another purchase during a running blink starts
     * it over.
     */
    private void startBlink(int idx) {
        // Starting the level blink cancels the XP blink so that both do not blink at once.
        if(idx == 1) blinkActive[0] = false;
        blinkActive[idx] = true;
        blinkTimer[idx] = 0;
        blinkCycles[idx] = 0;
    }

    private boolean isLabelShown(int idx) {
        if(!blinkActive[idx]) return true;
        return blinkVisible[idx];
    }

    /**
     * Puts arrow frame 0 just left of the strip and frame 1 just right of it, both centred in the
     * row height h.
     */
    private static void drawSlotArrows(int x, int y, int w, int h, Graphics g) {
        int centerY = (h - Resources.shopArrowsHeight) >> 1;
        Resources.shopArrowsSprite.setFrame(1);
        Resources.shopArrowsSprite.setPosition(x + w, y + centerY);
        Resources.shopArrowsSprite.paint(g);
        Resources.shopArrowsSprite.setFrame(0);
        Resources.shopArrowsSprite.setPosition(x - Resources.shopArrowsWidth, y + centerY);
        Resources.shopArrowsSprite.paint(g);
    }

    /**
     * Lays out five icons for one strip inside the current clip rectangle, which the caller has
     * set to that strip. Slot i's x is startX - 2 * (itemW + scrollMargin) + i * (itemW +
     * scrollMargin), so slot 2 lands centred at startX. With 40-pixel icons and a margin of 15,
     * the slots fall at -110, -55, 0, 55 and 110 from it. scrollOffset is added only to the strip
     * that selectedIndex points at.
     */
    private static void drawSlotRow(int row, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int itemW = Resources.shopIconsSprite.getWidth();
        int itemH = Resources.shopIconsSprite.getHeight();
        int startX = (clipX + (clipW >> 1)) - (itemW >> 1);
        // startY centres an icon in the clip height and is then added to clipY. Both strips take
        // their spacing from the shop icon sprite size.
        int startY = (clipH - itemH) >> 1;
        if(row == 0) {
            for(int i = 0; i < 5; i++) {
                if(staffSlots[i] != null) {
                    currentItem = staffSlots[i];
                    // The staff whose id matches the player's staff index gets the selector image
                    // drawn 4 pixels above the icon's lower edge, under the icon painted next.
                    if(BattleStats.getStaffIndex() == currentItem.getId()) {
                        if(selectedIndex == 4) {
                            g.drawImage(Resources.clubSelectorImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) + scrollOffset - itemW - scrollMargin, clipY + startY + itemH - 4, 0);
                        } else {
                            g.drawImage(Resources.clubSelectorImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin, clipY + startY + itemH - 4, 0);
                        }
                    }
                    Resources.shopClubsSprite.setFrame(currentItem.getKind());
                    if(selectedIndex == 4) {
                        Resources.shopClubsSprite.setPosition((startX - itemW - scrollMargin) + i * (itemW + scrollMargin) + scrollOffset - itemW - scrollMargin, clipY + startY);
                    } else {
                        Resources.shopClubsSprite.setPosition((startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin, clipY + startY);
                    }
                    Resources.shopClubsSprite.paint(g);
                    // An entry is locked when its required level exceeds the player's level. The
                    // lock is drawn over the icon, one pixel higher.
                    if(currentItem.getRequiredLevel() > BattleStats.getLevel()) {
                        if(selectedIndex == 4) {
                            g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) + scrollOffset - itemW - scrollMargin, (clipY + startY) - 1, 0);
                        } else {
                            g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin, (clipY + startY) - 1, 0);
                        }
                    }
                } else {
                    // Empty staff entries show only a lock.
                    if(selectedIndex == 4) {
                        g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) + scrollOffset - itemW - scrollMargin, (clipY + startY) - 1, 0);
                    } else {
                        g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin, (clipY + startY) - 1, 0);
                    }
                }
            }
        }
        // Spell row: every slot is read without a null check, so initSpells must already have
        // filled spellSlots. Icons are moved 1 pixel right and locks 1 pixel left.
        if(row == 1) {
            for(int i = 0; i < 5; i++) {
                currentItem = spellSlots[i];
                Resources.shopMagicSprite.setFrame(currentItem.getKind());
                if(selectedIndex == 5) {
                    Resources.shopMagicSprite.setPosition((startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin + scrollOffset + 1, clipY + startY);
                } else {
                    Resources.shopMagicSprite.setPosition((startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin + 1, clipY + startY);
                }
                Resources.shopMagicSprite.paint(g);
                if(currentItem.getRequiredLevel() > BattleStats.getLevel()) {
                    if(selectedIndex == 5) {
                        g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin + scrollOffset - 1, (clipY + startY) - 1, 0);
                    } else {
                        g.drawImage(Resources.lockImage, (startX - itemW - scrollMargin) + i * (itemW + scrollMargin) - itemW - scrollMargin - 1, (clipY + startY) - 1, 0);
                    }
                }
            }
        }
    }

    /**
     * Sets the scroll text for the kind, records the kind and switches to state 3, where tick and
     * handleDialogResult read dialogKind. A kind outside 0 to 5 still switches state but sets no
     * text.
     */
    private void showDialog(int type) {
        if(type == 0) Resources.setScrollText("SWITCH ITEMS");
        if(type == 1) Resources.setScrollText(MainMidlet.textResources.getString("MONEY_CONF"));
        if(type == 2) Resources.setScrollText(MainMidlet.textResources.getString("CONF_ITEM"));
        if(type == 3) Resources.setScrollText(MainMidlet.textResources.getString("CONF_ITEM"));
        if(type == 4) Resources.setScrollText(MainMidlet.textResources.getString("CONF_UNLOCK"));
        if(type == 5) Resources.setScrollText(MainMidlet.textResources.getString("CONF_MENU"));
        dialogKind = type;
        screenState = 3;
    }

    /**
     * Opens the inventory dialog. With an item, the cursor starts at BattleStats.findFreeSlot.
     * With null, as from key 0, selectedSlot keeps its last value and fire places nothing. The
     * repaint is forced so the dialog appears at once.
     */
    private void openItemDialog(AnimationInfo item) {
        pendingItem = item;
        if(item != null) {
            selectedSlot = BattleStats.findFreeSlot();
        }
        actionMode = 0;
        if(item != null) {
            // Consumable items go into the inventory slots, with action mode 0. Others default to
            // equip mode 1, the first spell slot.
            if(item.isConsumable()) actionMode = 0;
            else actionMode = 1;
        }
        screenState = 2;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Rebuilds all footer texts, and cost, from selectedIndex. Every buffer is emptied first, so a
     * branch that writes nothing leaves its line blank.
     */
    private void refreshDescriptions() {
        titleText.setLength(0);
        costText.setLength(0);
        descText.setLength(0);
        reqText.setLength(0);
        consText.setLength(0);
        if(selectedIndex == -1) {
            titleText.append(MainMidlet.textResources.getString("MORE_COINS"));
            moreCoinsFlag = 1;
            return;
        }
        moreCoinsFlag = 0;
        if(selectedIndex < 4) {
            // The skill price depends on how many points were bought above the hero type's base. A
            // skill of 7 over a type value of 5 gives costForLevel(2) = 60 + 30 + 60 = 150.
            cost = costForLevel(BattleStats.getBaseSkill(selectedIndex) - BattleStats.getTypeStat(selectedIndex));
            if(selectedIndex == 0) {
                titleText.append(MainMidlet.textResources.getString("WORD_LIFE")).append(" (").append(BattleStats.getHealthText()).append(" ").append(MainMidlet.textResources.getString("HP")).append(")");
                descText.append("+20 ").append(MainMidlet.textResources.getString("PER_SKILL"));
            } else if(selectedIndex == 1) {
                titleText.append(MainMidlet.textResources.getString("WORD_MANA")).append(" (").append(BattleStats.getEnergyText()).append(" ").append(MainMidlet.textResources.getString("MP")).append(")");
                descText.append("+20 ").append(MainMidlet.textResources.getString("PER_SKILL"));
            } else if(selectedIndex == 2) {
                titleText.append(MainMidlet.textResources.getString("WORD_ATTACK")).append(" (").append(BattleStats.getTotalAttack()).append(" ").append(MainMidlet.textResources.getString("DMG")).append(")");
                descText.append("+").append(BattleStats.getAttackPerSkill()).append(" ").append(MainMidlet.textResources.getString("PER_SKILL"));
            } else if(selectedIndex == 3) {
                titleText.append(MainMidlet.textResources.getString("WORD_SHIELD")).append(" (").append(BattleStats.getAbsorbPercent()).append(" ").append(MainMidlet.textResources.getString("ABS")).append(")");
                descText.append("+0.5% ").append(MainMidlet.textResources.getString("PER_SKILL"));
            }
            // The cost line also shows the XP the purchase adds. For 150 that is 150 / 30 * 10 =
            // 50, matching how the score converts to XP.
            costText.append(MainMidlet.textResources.getString("COST")).append(" ").append(cost).append(" ").append("+").append(cost / xpBase * 10).append(" ").append(MainMidlet.textResources.getString("XP"));
            return;
        }
        if(selectedIndex == 4) {
            // When the centre entry is null, cost keeps its previous value, but keyPressed does
            // nothing on fire for a null staff.
            if(staffSlots[2] != null) {
                cost = staffSlots[2].getPrice();
                for(int i = 0; i < 4; i++) {
                    int bonus;
                    if((bonus = staffSlots[2].getStatBonus(i)) != 0) {
                        descText.append(" ").append(statNames[i]).append(": ").append(bonus);
                    }
                }
                titleText.append(staffSlots[2].getLabel());
                // An unlocked staff shows OWNED instead of its price. The required-level line
                // appears whenever that level is nonzero, owned or not.
                if(BattleStats.isUnlocked(staffSlots[2].getId())) {
                    costText.append(MainMidlet.textResources.getString("OWNED"));
                } else {
                    costText.append(MainMidlet.textResources.getString("COST")).append(" ").append(cost);
                }
                if(staffSlots[2].getRequiredLevel() != 0) {
                    reqText.append(MainMidlet.textResources.getString("REQ_LVL")).append(" ").append(staffSlots[2].getRequiredLevel());
                }
            } else {
                titleText.append(MainMidlet.textResources.getString("BONUS_ITM"));
                costText.append("???");
            }
        }
        if(selectedIndex == 5) {
            cost = spellSlots[2].getPrice();
            itemIconFrame = spellSlots[2].isConsumable() ? 1 : 0;
            // effectNames is indexed by the spell's id, which initSpells sets to the array
            // index 0..22.
            descText.append(effectNames[spellSlots[2].getId()]);
            titleText.append(spellSlots[2].getLabel());
            // Unlike staffs, a spell's level is added to the cost line only while it is not owned.
            // The mana-cost line appears only for entries with a nonzero energy percent, which
            // initSpells gives to indices 8 to 22 only.
            if(BattleStats.hasItem(spellSlots[2].getId())) {
                costText.append(MainMidlet.textResources.getString("OWNED"));
            } else {
                costText.append(MainMidlet.textResources.getString("COST")).append(" ").append(cost);
                if(spellSlots[2].getRequiredLevel() != 0) {
                    costText.append(" ").append(MainMidlet.textResources.getString("LEVEL")).append(": ").append(spellSlots[2].getRequiredLevel());
                }
            }
            if(spellSlots[2].getEnergyCostPercent() != 0) {
                consText.append(MainMidlet.textResources.getString("MN_CONS")).append(" ").append(BattleStats.calcSpellEnergyCost(spellSlots[2].getEnergyCostPercent()));
            }
        }
    }

    /**
     * Applies the soft key pressed in state 3 and clears its flag, so the press is handled only
     * once. The right key closes kinds 0, 1, 3, 4 and 5 and returns to state 1. The left key acts
     * for kinds 5, 0 and 3, and for any other kind leaves the dialog open.
     */
    private void handleDialogResult() {
        if(KeyState.softLeftDown) {
            if(dialogKind == 5) {
                // Menu exit: records the bonus-mode result, saves the player slot and the globals,
                // installs a new MenuScreen as both the current and the menu screen, and releases
                // the shop resources.
                BonusMode.recordResult(BattleStats.getLevel(), BattleStats.getSaveSlot(), BattleStats.getHeroType());
                SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                SaveData.saveGlobals();
                AppState.currentScreen = AppState.menuScreen = new MenuScreen(canvas, true, false);
                AppState.slotScreen = null;
                Resources.releaseShopResources();
                System.gc();
            } else if(dialogKind == 0) {
                // Swap: on the staff strip, equips an already unlocked staff at no charge.
                if(selectedIndex == 4) {
                    BattleStats.setStaffKind(staffSlots[2].getKind());
                    BattleStats.setStaffIndex(staffSlots[2].getId());
                    BattleStats.setUnlocked(staffSlots[2].getId());
                    Resources.loadClubAndSphere(staffSlots[2].getKind());
                } else {
                    // Replace: sells the item in the chosen row for 60 percent of its price,
                    // truncated (300 returns 180, 1750 returns 1050). It then removes the item and
                    // buys the pending item into that row.
                    int refund = (BattleStats.getInventoryItem(selectedSlot).getPrice() * 6) / 10;
                    GameConfig.gold += refund;
                    BattleStats.removeInventoryItem(selectedSlot);
                    buyPendingItem();
                }
                screenState = 1;
            }
            if(dialogKind == 3) {
                // Purchase: charges and equips only when the centre staff is not already the one
                // held. Its id also becomes unlocked, so a later fire on it opens the swap dialog
                // instead.
                if(staffSlots[2].getId() != BattleStats.getStaffIndex()) {
                    GameConfig.gold -= staffSlots[2].getPrice();
                    BattleStats.setStaffKind(staffSlots[2].getKind());
                    BattleStats.setStaffIndex(staffSlots[2].getId());
                    BattleStats.setUnlocked(staffSlots[2].getId());
                    Resources.loadClubAndSphere(staffSlots[2].getKind());
                }
                screenState = 1;
            }
            KeyState.softLeftDown = false;
        }
        if(KeyState.softRightDown) {
            if(dialogKind == 0)  screenState = 1;
            if(dialogKind == 3)  screenState = 1;
            if(dialogKind == 1)  screenState = 1;
            if(dialogKind == 4)  screenState = 1;
            if(dialogKind == 5)  screenState = 1;
            KeyState.softRightDown = false;
        }
    }

    /**
     * Charges the pending item's price, stores the item in selectedSlot and clears pendingItem, so
     * pendingItem must be non-null. The balance is not compared with the price here.
     */
    private static void buyPendingItem() {
        GameConfig.gold -= pendingItem.getPrice();
        BattleStats.setInventoryItem(selectedSlot, pendingItem);
        pendingItem = null;
    }

    /**
     * State 1 applies every key flag currently set in a single call. Up and down move the
     * selection within 0 to 5, left and right start a strip scroll, and fire buys or opens a
     * dialog. Key 0 opens the inventory, and the soft keys ask to go to the menu or start the next
     * battle. State 3 goes to handleDialogResult.
     */
    public final void keyPressed() {
        switch(screenState) {
        case 1:
            // From -1, up clamps back to 0, and down also moves to 0.
            if(KeyState.upDown && --selectedIndex < 0) {
                selectedIndex = 0;
            }
            if(KeyState.downDown && ++selectedIndex > 5) {
                selectedIndex = 5;
            }
            // A scroll starts whatever the selection is, but tick rotates a strip only while
            // selectedIndex is 4 or 5.
            if(KeyState.leftDown && !scrollingNext && !scrollingPrev) {
                scrollingPrev = true;
            }
            if(KeyState.rightDown && !scrollingNext && !scrollingPrev) {
                scrollingNext = true;
            }
            if(KeyState.fireDown) {
                if(selectedIndex != -1) {
                    if(selectedIndex < 4) {
                        // cost comes from the last refreshDescriptions for this row. upgradeSkill
                        // may refuse, and then no gold is taken. A paid upgrade adds the same
                        // amount to the score, which feeds currentXp, and blinks the XP value.
                        boolean canAfford = GameConfig.gold >= cost;
                        if(canAfford) {
                            if(BattleStats.upgradeSkill(selectedIndex)) {
                                GameConfig.gold -= cost;
                                BattleStats.addScore(cost);
                                startBlink(0);
                            }
                        } else {
                            showDialog(1);
                        }
                    } else {
                        if(selectedIndex == 4 && staffSlots[2] != null) {
                            // Staff fire: an owned staff opens the swap dialog. An affordable one
                            // at the required level opens the purchase dialog, and one at that
                            // level but too dear opens the gold dialog. Below the required level,
                            // nothing happens.
                            if(BattleStats.isUnlocked(staffSlots[2].getId())) {
                                showDialog(0);
                            } else if(staffSlots[2].getPrice() <= GameConfig.gold && BattleStats.getLevel() >= staffSlots[2].getRequiredLevel()) {
                                showDialog(3);
                            } else if(BattleStats.getLevel() >= staffSlots[2].getRequiredLevel()) {
                                showDialog(1);
                            }
                        }
                        if(selectedIndex == 5) {
                            // Spell fire: owned spells open the inventory dialog, and so do
                            // unowned spells that are affordable and allowed at the current level.
                            // Otherwise a price above the gold opens the gold dialog, and an
                            // affordable spell above the player's level does nothing.
                            if(BattleStats.hasItem(spellSlots[2].getId())) {
                                openItemDialog(spellSlots[2]);
                            } else if(spellSlots[2].getRequiredLevel() <= BattleStats.getLevel() && spellSlots[2].getPrice() <= GameConfig.gold) {
                                openItemDialog(spellSlots[2]);
                            } else if(spellSlots[2].getPrice() > GameConfig.gold) {
                                showDialog(1);
                            }
                        }
                    }
                }
            }
            if(KeyState.key0Down) {
                openItemDialog(null);
            }
            if(KeyState.softLeftDown) {
                showDialog(5);
            }
            if(KeyState.softRightDown) {
                // Next battle: saves as the menu exit does, then makes a new GameCanvas the
                // current screen, passing the stored battle result.
                BonusMode.recordResult(BattleStats.getLevel(), BattleStats.getSaveSlot(), BattleStats.getHeroType());
                SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                SaveData.saveGlobals();
                AppState.currentScreen = new GameCanvas(canvas, battleWon);
                Resources.releaseShopResources();
                System.gc();
            }
            // Runs even after the exits and dialogs above, so texts always match the final
            // selectedIndex.
            refreshDescriptions();
            break;
        case 2:
            // state 2: handled in keyReleased()
            return;
        case 3:
            handleDialogResult();
            return;
        default:
            break;
        }
    }

    /**
     * Handles the inventory dialog in state 2. Up and down move the row within 0 to 4. Left and
     * right pick equip slot 1 or 2, but only for a non-consumable pending item. Fire places the
     * item, and the left soft key returns to state 1.
     */
    public final void keyReleased() {
        switch(screenState) {
        case 2:
            if(KeyState.downDown && ++selectedSlot > 4) {
                selectedSlot = 4;
            }
            if(KeyState.upDown && --selectedSlot < 0) {
                selectedSlot = 0;
            }
            if(pendingItem != null && !pendingItem.isConsumable()) {
                if(pendingItem != null) {
                    if(KeyState.leftDown && --actionMode < 1) {
                        actionMode = 1;
                    }
                    if(KeyState.rightDown && ++actionMode > 2) {
                        actionMode = 2;
                    }
                }
            }
            if(KeyState.fireDown) {
                // Mode 0 puts the item straight into an empty row, or opens dialog 0 to sell what
                // is there first.
                if(actionMode == 0) {
                    if(pendingItem != null) {
                        if(pendingItem != null) {
                            if(BattleStats.getInventoryItem(selectedSlot) == null) {
                                buyPendingItem();
                            } else {
                                showDialog(0);
                            }
                        }
                    }
                } else if(actionMode != 0 && pendingItem != null) {
                    // Equipping charges only for a spell not yet owned, fills the chosen spell
                    // slot, lowers cost by the price and clears pendingItem. Further fire presses
                    // then do nothing, and the dialog stays open until the left soft key.
                    if(!BattleStats.hasItem(pendingItem.getId())) {
                        GameConfig.gold -= pendingItem.getPrice();
                    }
                    if(actionMode == 1) BattleStats.equipFirstSpell(pendingItem);
                    if(actionMode == 2) BattleStats.equipSecondSpell(pendingItem);
                    cost -= pendingItem.getPrice();
                    pendingItem = null;
                }
            }
            if(KeyState.softLeftDown) {
                KeyState.softLeftDown = false;
                screenState = 1;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drags, releases and pauses have no effect on this screen.
     */
    public final void pointerDragged(int y) {
    }

    /**
     * Turns taps into the same key flags and handlers, chosen by state. In state 3 only the two
     * buttons count. State 2 also takes taps on the left slot column. In other states, taps on the
     * right half of the top panel and on the strip list count too.
     */
    public final void pointerPressed(int x, int y) {
        if(screenState == 3) {
            if(Resources.isInBottomLeftButton(x, y)) {
                KeyState.softLeftDown = true;
                KeyState.softRightDown = false;
                handleDialogResult();
                return;
            }
            if(Resources.isInBottomRightButton(x, y)) {
                KeyState.softLeftDown = false;
                KeyState.softRightDown = true;
                handleDialogResult();
                return;
            }
        } else if(screenState == 2) {
            if(Resources.isInBottomLeftButton(x, y)) {
                KeyState.softLeftDown = true;
                KeyState.softRightDown = false;
                keyReleased();
                return;
            }
            if(Resources.isInBottomRightButton(x, y)) {
                KeyState.softRightDown = true;
                keyReleased();
                return;
            }
            int frameHeight = Resources.boardTileHeight << 1;
            int slotsHeight = 6 * Resources.shopSelectorHeight;
            int dialogWidth = ScreenLayout.width - 80;
            int dialogX = (ScreenLayout.width - dialogWidth) >> 1;
            int dialogY = (((ScreenLayout.height - slotsHeight) + frameHeight) >> 1);
            int slotSize = Resources.shopSelectorHeight << 1;
            // Rows here are a fifth of six selector heights, 24 pixels for 20-pixel selectors, so
            // a tap 50 pixels below dialogY picks row 2. The hit area reaches one header height
            // beyond the body, and deeper taps clamp to row 4.
            int rowHeight = slotsHeight / 5;
            if(y > dialogY && y < dialogY + frameHeight + slotsHeight && x < dialogX + slotSize) {
                selectedSlot = (y - dialogY) / rowHeight < 5 ? (y - dialogY) / rowHeight : 4;
                KeyState.softLeftDown = false;
                KeyState.softRightDown = false;
                KeyState.fireDown = true;
                keyReleased();
            }
        } else {
            if(Resources.isInBottomLeftButton(x, y)) {
                KeyState.softLeftDown = true;
                KeyState.softRightDown = false;
                keyPressed();
                return;
            }
            if(Resources.isInBottomRightButton(x, y)) {
                KeyState.softRightDown = true;
                keyPressed();
                return;
            }
            // Only taps on the right half of the top panel count, split into five rows. The first
            // row selects the coin button (-1), and the rest map to skills 0 to 3. With
            // panelHeight 130, rows are 26 pixels, so a tap 60 below panelTop gives (60 - 26) / 26
            // = 1, mana. The tap then fires; on -1 nothing is bought, but the footer shows
            // MORE_COINS.
            int rowHeight = panelHeight / 5;
            if(y > panelTop && y < panelTop + panelHeight) {
                if(x > ScreenLayout.width >> 1) {
                    if(y < panelTop + rowHeight) {
                        selectedIndex = -1;
                    } else {
                        selectedIndex = (y - panelTop - rowHeight) / rowHeight;
                    }
                    KeyState.softLeftDown = false;
                    KeyState.softRightDown = false;
                    KeyState.fireDown = true;
                    keyPressed();
                }
                canvas.repaint();
            } else if(y > panelTop + panelHeight && y < panelTop + panelHeight + bottomHeight) {
                // List taps pick the staff strip in the upper half and the spell strip in the
                // lower half. A tap in the left or right third of the screen scrolls that strip,
                // and a tap in the middle fires on its centre entry.
                if(y < panelTop + panelHeight + (bottomHeight >> 1)) {
                    selectedIndex = 4;
                } else {
                    selectedIndex = 5;
                }
                if(x < ScreenLayout.width / 3) {
                    if(!scrollingNext && !scrollingPrev) {
                        scrollingPrev = true;
                    }
                } else if(x > ScreenLayout.width - ScreenLayout.width / 3) {
                    if(!scrollingNext && !scrollingPrev) {
                        scrollingNext = true;
                    }
                } else {
                    KeyState.softLeftDown = false;
                    KeyState.softRightDown = false;
                    KeyState.fireDown = true;
                    keyPressed();
                }
            }
            // Runs for taps outside every area too.
            refreshDescriptions();
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pause() {
    }

    /**
     * Pixel gap between strip icons, used by the scroll limit in tick and the slot spacing in
     * drawSlotRow. It is read only inside methods, so declaring it last does not change the value
     * they see.
     */
    private static int scrollMargin = 15;
}
