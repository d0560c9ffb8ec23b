/*
 * Runs one match-three battle screen as a state machine kept in the public state field. State 0
 * shows a hint box while resources load, 1 is live play, 2 is the animated result summary, 3 is
 * the pause menu, 4 is a text panel shown before the summary, and 6 to 9 are scrolling message
 * panels with soft-key buttons. The host calls tick once per frame to advance timers, board, enemy
 * AI and item effects, and paint to draw the current state. The key and pointer handlers feed
 * input; the pointer handlers mostly set KeyState flags and replay keyPressed or keyReleased.
 * Nearly all data is static and shared with GameBoard, Battle and BattleStats, and configureLayout
 * must fill the pixel offsets before drawing or touch mapping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Scene
{
    /**
     * Vertical shift for the background image and top ornaments in drawScene. Like every layout
     * field up to summaryMarginX, it is set per screen size by configureLayout and stays 0 for
     * sizes it does not list.
     */
    private static int layoutTopOffset=0;
    /**
     * Subtracted from the status shield height to place the level panels. The negative value used
     * on tall screens pushes those panels further down.
     */
    private static int layoutGapSmall=0;
    /**
     * Top edge of both life/mana images, and of the hit-point bar clips drawn over them.
     */
    private static int lifeManaY=0;
    /**
     * Added to hudY in drawScene to place the board. A negative value (480x640) lifts the board
     * above the level panels.
     */
    private static int boardOffsetY=0;
    private static int timeBarY=0;
    /**
     * Pixel size of one board cell. The cursor, selection and touch mapping all multiply or divide
     * by tileWidth and tileHeight, so configureLayout must set them before a touch is mapped.
     */
    private static int tileWidth=0;
    private static int tileHeight=0;
    /**
     * Cell-sized step for the finishing slide. The slide's cap is 3*slideUnit-3.
     */
    private static int slideUnit=0;
    private static int slideTargetY=0;
    private static int leftPanelX=0;
    private static int rightPanelX=0;
    private static int panelTextY=0;
    /**
     * Width of the box in which the level or coin labels are centred over leftPanelX and
     * rightPanelX.
     */
    private static int labelWidth=47;
    private static int goldTextX=0;
    /**
     * Raises the bottom ornaments and the turn flags on tall screens.
     */
    private static int layoutExtraY=0;
    private static int statusOffsetY=0;
    private static int statusTopY=0;
    /**
     * Geometry of the two shield bars. The player bar is anchored at barLeftX and the enemy bar at
     * rightBarX; both share barY and the full length shieldBarWidth.
     */
    private static int rightBarX=0;
    private static int barLeftX=0;
    private static int barY=0;
    /**
     * Full pixel length of a shield bar. Special and spirit values are scaled to it as
     * value*shieldBarWidth/100.
     */
    private static int shieldBarWidth=0;
    /**
     * Geometry of the bonus (left) and rage (right) meters. Each is filled in tenths of
     * meterWidth.
     */
    private static int meterRightX=0;
    private static int meterLeftX=0;
    private static int meterY=0;
    private static int meterWidth=0;
    private static int summaryMarginX=0;
    /**
     * Seconds a turn restarts with when the countdown runs out. It also sets how many turns pass
     * between each shrink of turnTimeLimit. The constructor picks it from the difficulty.
     */
    private static int turnTimeSeconds=20;
    /**
     * Move-progress flag. 1 means a move or match is underway, 2 means the board has settled so
     * tick should start the next turn, and 0 means the move was consumed. It starts at -1.
     */
    private static int pendingActionFlag=-1;
    /**
     * 0 shows the board, 1 shows the sliding inventory menu, and 2 means a spell is being applied
     * or waits for target cells.
     */
    private static int menuState=0;
    /**
     * Number of board cells a targeting spell still needs. openItemDialog sets it, and each
     * confirmed target lowers it.
     */
    private static int targetsLeft=0;
    /**
     * Counts ticks while the enemy waits. The enemy acts when it reaches 15, then it restarts at
     * 0.
     */
    private static int cooldownCounter=0;
    private static int shakeTicks=0;
    private static int shakeOffsetX=0;
    private static int shakeOffsetY=0;
    /**
     * Number of turns started in this battle. Used with turnTimeSeconds to decide when the turn
     * time shrinks.
     */
    private static int turnCount=0;
    /**
     * Seconds given to each new turn. It starts at 30 and loses 5 every turnTimeSeconds turns,
     * down to a floor of 10.
     */
    private static int turnTimeLimit=30;
    /**
     * Animation counter for the selector sprite. It cycles 0..6, and the sprite frame is
     * cursorFrame>>1, giving frames 0..3.
     */
    private static int cursorFrame=0;
    /**
     * Keyboard/touch cursor. Columns run 0..7 and rows are one-based 1..8, so drawing subtracts
     * one tileHeight from the row position.
     */
    static int cursorCol=0;
    static int cursorRow=1;
    /**
     * Cell highlighted during the enemy turn; -1 means none. startNextTurn resets both to -1.
     */
    static int selectedCol=-1;
    static int selectedRow=-1;
    private static boolean enemyTurn=false;
    private static boolean playerTurn=true;
    private static boolean timeUp=false;
    /**
     * Seconds left in the current turn. It drops by one whenever the wall-clock second changes
     * during live play.
     */
    private static int turnTimeLeft=turnTimeLimit;
    /**
     * Player health and energy bar values taken from BattleStats.getBarLength. drawScene subtracts
     * them from the hit-point image height to size the clip.
     */
    private static int playerHealthFill=0;
    private static int playerEnergyFill=0;
    /**
     * Pixel fill of the player and enemy shield bars, scaled to shieldBarWidth.
     */
    private static int playerShieldFill=0;
    private static int enemyShieldFill=0;
    /**
     * Enemy HP/MP values from Battle used directly as clip heights for the enemy bars.
     */
    private static int enemyHpEmpty=0;
    private static int enemyMpEmpty=0;
    /**
     * Last tapped cell while targeting. A second tap on the same cell confirms it.
     */
    private static int prevCursorCol=0;
    private static int prevCursorRow=0;
    /**
     * Whether the battle ended with the enemy beaten. It chooses the summary text and is passed on
     * to ShopScreen or GameCanvas.
     */
    private static boolean enemyDefeated=false;
    private static Canvas canvas;
    public int state;
    /**
     * Swap selection. Row 0 is the first picked cell and row 1 the second; each row holds column,
     * row and tile value, and -9999 marks an empty entry.
     */
    private static int[][] selection= new int[2][3];
    /**
     * Pause menu entries. Index 0 resumes and index 1 leaves to the main menu, matching menuIndex.
     */
    private String[] menuLabels={MainMidlet.textResources.getString("CONTINUE"),MainMidlet.textResources.getString("MAIN_MENU")};
    /**
     * Free-running counters, each cycling 0..7 in refreshStats.
     */
    private static int frameTick=0;
    private static int cycleTick=0;
    /**
     * Wall-clock seconds. A change between ticks triggers the per-second countdown.
     */
    private static long nowSeconds=0L;
    private static long lastSeconds=0L;
    /**
     * Pulse value that climbs to 15, reverses, falls to 0 and reverses again, moving one step per
     * play tick.
     */
    private static int pulse;
    private static int pulseDir=1;
    private static boolean endPending=false;
    private static boolean finishing=false;
    private static int finishOffset=0;
    private static int slideSpeed=10;
    private static int slideSpeedB=10;
    /**
     * Score shown in the status box, zero-padded to seven digits by updateScoreText.
     */
    private static String scoreText="0000000";
    /**
     * Reused buffers that avoid building a new StringBuffer for each text drawn each frame.
     */
    private static StringBuffer scoreBuffer = new StringBuffer();
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * True from construction until the player acts. While true, startNextTurn keeps the turn with
     * the player even when the timer expires.
     */
    private static boolean firstTurn=false;
    /**
     * Selected pause-menu row: 0 continue, 1 main menu.
     */
    private static int menuIndex=0;
    /**
     * Map node this battle was started for. It picks the keeper messages (19, 36), matches against
     * the boss nodes, and forces the early bonus at node 0.
     */
    private static int nodeIndex=0;
    /**
     * How many times the shrinking turn time has hit its floor. From the second time on, each
     * shrink step doubles both sides' multipliers.
     */
    private static int timeFloorCount=0;
    private static int backgroundX=0;
    /**
     * Inventory menu focus. spellSlot 0 is the item column, with spellIndex choosing row 0..4;
     * spellSlot 1 and 2 are the two equipped spells.
     */
    private static int spellIndex=0;
    private static int spellSlot=0;
    /**
     * Full width in pixels of the yellow time bar fill, and timeDisplay's current width. tick
     * shrinks timeDisplay one pixel at a time.
     */
    private static int timeMax=76;
    private static int timeDisplay=76;
    private static String[] summaryLabels={MainMidlet.textResources.getString("LEVEL_DONE")," ",MainMidlet.textResources.getString("PER_LVL"),MainMidlet.textResources.getString("PER_BLCK"),MainMidlet.textResources.getString("TOTAL")};
    /**
     * Values shown beside summaryLabels, index for index. -9999 hides a value; 2 is the level
     * reward, 3 is the per-block gold, and 4 is the running gold total that the others are counted
     * into.
     */
    private static int[] summaryValues=new int[5];
    /**
     * Set when a side gained anything from matches this turn. startNextTurn then clears that
     * side's bonus or rage meter before adding the new pending amount.
     */
    private static boolean hasPendingPlayerGain=false;
    private static boolean hasPendingEnemyGain=false;
    /**
     * Color-5 match totals held back until the next turn starts, then added to the player bonus
     * and enemy rage meters.
     */
    private static int pendingPlayerBonus=0;
    private static int pendingEnemyRage=0;
    /**
     * Spell being applied while menuState is 2. closeItemDialog sets it back to null.
     */
    private static AnimationInfo pendingItem=null;
    /**
     * Target handshake. The tick sets waitingInput when a spell needs a cell, and a fire press
     * sets inputReady so the next tick applies the spell to the cursor cell.
     */
    private static boolean waitingInput=false;
    private static boolean inputReady=false;
    /**
     * Inventory menu geometry computed in the constructor from the screen size and selector
     * height.
     */
    private static int inventoryX=0;
    private static int menuTopY=0;
    private static int inventoryWidth=0;
    private static int inventoryHeight=0;
    private static int rowCount=0;
    private static int inventoryCellWidth=0;
    private static int equipCellsX=0;
    private static int spellX=0;
    /**
     * Resting top y of the inventory menu. menuTopY slides toward it by menuSlideStep each tick.
     */
    private static int menuTargetY=0;
    private static int menuSlideStep=0;
    private static int inventoryHeaderHeight=0;
    /**
     * Per-color tallies of what the player's matches produced in this battle.
     */
    private static int matchedCoins=0;
    private static int matchedDamage=0;
    private static int matchedSpecial=0;
    private static int matchedEnergy=0;
    private static int matchedHealth=0;
    private static int matchedBonus=0;
    /**
     * Energy cost of the focused spell, shown under the hero in the menu; 0 hides the text.
     */
    private static int selectedEnergyCost=0;
    private static int[] buttonX=new int[2];
    /**
     * Summary screen row focus, clamped to 0..1.
     */
    private static int summaryCursor=0;
    /**
     * Per-block gold shown at a loss. It is taken from gold when the player accepts the loss in
     * state 8.
     */
    private static int lastLoss=0;
    /**
     * Horizontal inset of the side HUD elements. configureLayout sets it only for 320x240 (75), so
     * wider-than-tall screens centre the portrait layout.
     */
    private static int sideInsetX=0;
    /**
     * Turns remaining in the coin race played when isBossNode holds. It counts down on player
     * turns, and at 0 the race ends.
     */
    private static int turnsLeft=20;
    /**
     * Time-bar pacing. fps is estimated from the first two frame times, and ticksPerTimePixel is
     * how many ticks pass before the bar loses one pixel.
     */
    private int timeBarTicks=0;
    private int fpsSampleCount=0;
    private int frameMs;
    private int fps;
    private int ticksPerTimePixel;
    private String bonusText="";
    /**
     * Post-battle reward: -1 none, 0 gold (bonusAmount coins), 1 the first shop spell put into a
     * free inventory slot.
     */
    private static int bonusType=-1;
    private static int bonusAmount=0;
    /**
     * Height of the result frame, 11 text lines or 16 when a bonus is shown.
     */
    private int resultFrameHeight=0;
    /**
     * Gold needed to revive after a loss, set to player level times 100.
     */
    static int reviveCost=200;
    /**
     * Extra reward per level added by levelReward.
     */
    private static int levelRewardStep=80;
    /**
     * Seconds the time bar spans. It follows turnTimeLimit after each turn starts.
     */
    private static int turnLimitShort=30;
    /**
     * Clip rectangle that grows from the screen centre to reveal the result frame in state 2.
     */
    private static int clipX=ScreenLayout.width>>1;
    private static int clipY=ScreenLayout.width>>1;
    private static int clipW=0;
    private static int clipH=0;
    /**
     * Becomes true once the reveal rectangle is fully open; the summary text is drawn only then.
     */
    private static boolean showSummary=false;
    /**
     * Hint blinking. blinkTimer runs 0..15, and a blinking button is drawn only when the timer is
     * above 7. Each counter stops its blink after 3 cycles.
     */
    private int blinkTimer=0;
    private boolean inventoryButtonBlinking=false;
    private boolean pauseButtonBlinking=false;
    /**
     * Set when the enemy attacks. Once the item hint applies, it triggers one new round of
     * inventory-button blinking.
     */
    private boolean awaitingNudge=false;
    private int inventoryBlinkCount=0;
    private int pauseBlinkCount=0;
    /**
     * Blink clock for the first inventory slot until the item hint is seen. The slot shows while
     * the timer is below 10 of its 21-tick cycle.
     */
    private static int slotBlinkTimer=0;
    private static boolean slotBlinkActive=false;
    private static int moneyPanelY=0;
    private static int panelTopY=0;
    /**
     * Pause panel placement computed in paint state 3. pauseMenuTopY is reused by pointerPressed
     * to hit-test the two rows.
     */
    private static int panelOffset=0;
    private static int pauseMenuTopY=0;
    /**
     * Coins collected by each side in the coin race shown when isBossNode holds. They decide gain
     * or loss in state 7.
     */
    private static int totalCoinsEnemy=0;
    private static int totalCoinsPlayer=0;
    /**
     * Set when a press lands inside the board. pointerReleased acts only if it is still set, so a
     * release without a matching board press is ignored.
     */
    private boolean touchHeld=false;

    /**
     * Picks the layout offsets by exact width and height. Sizes not listed here keep the values
     * from before the call (0 at first). A listed size that omits a field also keeps its earlier
     * value; for example, 480x640 sets no slideUnit or slideTargetY.
     */
    public static void configureLayout(int screenWidth, int screenHeight)
    {
        System.out.println(new StringBuffer().append("W ---> ").append(screenWidth).append("H ---> ").append(screenHeight).toString());

        // 176-wide screens: exactly 220 tall, or any height up to 205. The two differ only in
        // boardOffsetY.
        if (screenWidth == 176 && screenHeight == 220)
        {
            layoutTopOffset = 0; layoutGapSmall = 8; lifeManaY = 10; boardOffsetY = 3; timeBarY = 50; goldTextX = 78; rightBarX = 148; barLeftX = 14; barY = 1; shieldBarWidth = 14; meterRightX = 122; meterLeftX = 40; meterY = 1; meterWidth = 14; slideUnit = 18; slideTargetY = 50; tileWidth = 18; tileHeight = 18; leftPanelX = 0; rightPanelX = 127; panelTextY = 45; summaryMarginX = 35;
        } else if (screenWidth == 176 && screenHeight <= 205)
        {
            layoutTopOffset = 0; layoutGapSmall = 8; lifeManaY = 10; boardOffsetY = 1; timeBarY = 50; goldTextX = 78; rightBarX = 148; barLeftX = 14; barY = 1; shieldBarWidth = 14; meterRightX = 122; meterLeftX = 40; meterY = 1; meterWidth = 14; slideUnit = 18; slideTargetY = 50; tileWidth = 18; tileHeight = 18; leftPanelX = 0; rightPanelX = 127; panelTextY = 45; summaryMarginX = 35;
        }
        if (screenWidth == 240 && screenHeight == 320)
        {
            layoutTopOffset = 0; layoutGapSmall = 8; lifeManaY = 18; boardOffsetY = 0; timeBarY = 75; goldTextX = 106; tileWidth = 26; tileHeight = 26; slideUnit = 24; slideTargetY = 63; leftPanelX = 11; rightPanelX = 184; panelTextY = 68; rightBarX = 202; barLeftX = 20; barY = 2; shieldBarWidth = 18; summaryMarginX = 70; meterRightX = 167; meterLeftX = 56; meterY = 2; meterWidth = 17;
        }
        if (screenWidth == 240 && screenHeight == 348)
        {
            layoutTopOffset = 14; layoutGapSmall = 8; lifeManaY = 32; boardOffsetY = 14; timeBarY = 89; goldTextX = 106; tileWidth = 26; tileHeight = 26; statusOffsetY = 14; slideUnit = 24; slideTargetY = 63; leftPanelX = 11; rightPanelX = 184; panelTextY = 82; rightBarX = 202; barLeftX = 20; barY = 16; shieldBarWidth = 18; summaryMarginX = 70; meterRightX = 167; meterLeftX = 56; meterY = 16; meterWidth = 17;
        }
        // Tall 240-wide screen. Large statusTopY and layoutTopOffset push the HUD down, and the
        // negative layoutGapSmall spreads the panels apart.
        if (screenWidth == 240 && screenHeight == 400)
        {
            statusTopY = 50; layoutTopOffset = 65; layoutGapSmall = -8; lifeManaY = 85; boardOffsetY = 55; timeBarY = 143; layoutExtraY = 10; statusOffsetY = 55; goldTextX = 106; tileWidth = 26; tileHeight = 26; slideUnit = 24; slideTargetY = 63; leftPanelX = 11; rightPanelX = 184; panelTextY = 139; rightBarX = 203; barLeftX = 20; barY = 51; shieldBarWidth = 20; summaryMarginX = 70; meterRightX = 167; meterLeftX = 56; meterY = 51; meterWidth = 17;
        }
        // Landscape screen. The 18 px tiles from the small layout are reused, and everything is
        // shifted right by sideInsetX 75 so it stays centred.
        if (screenWidth == 320 && screenHeight == 240)
        {
            sideInsetX = 75; layoutTopOffset = 0; layoutGapSmall = 8; lifeManaY = 10; boardOffsetY = 3; timeBarY = 50; goldTextX = 150; rightBarX = 217; barLeftX = 89; barY = 1; shieldBarWidth = 14; meterRightX = 191; meterLeftX = 116; meterY = 1; meterWidth = 14; slideUnit = 18; slideTargetY = 50; tileWidth = 18; tileHeight = 18; leftPanelX = 75; rightPanelX = 195; panelTextY = 45; summaryMarginX = 100;
        }
        if (screenWidth == 360 && screenHeight == 640)
        {
            statusTopY = 50; layoutTopOffset = 50; layoutGapSmall = -8; lifeManaY = 105; boardOffsetY = 50; timeBarY = 190; layoutExtraY = 85; statusOffsetY = 55; tileWidth = 39; tileHeight = 39; goldTextX = 160; slideUnit = 40; slideTargetY = 68; leftPanelX = 24; rightPanelX = 283; panelTextY = 178; barLeftX = 29; barY = 52; rightBarX = 303; shieldBarWidth = 28; summaryMarginX = 55; meterRightX = 249; meterLeftX = 83; meterY = 52; meterWidth = 28;
        }
        if (screenWidth == 480 && screenHeight == 640)
        {
            statusTopY = 0; layoutTopOffset = 10; layoutGapSmall = -8; lifeManaY = 50; boardOffsetY = -15; timeBarY = 170; tileWidth = 52; tileHeight = 52; layoutExtraY = 0; statusOffsetY = 0; leftPanelX = 40; rightPanelX = 388; panelTextY = 162; barLeftX = 39; barY = 2; rightBarX = 403; shieldBarWidth = 38; meterRightX = 332; meterLeftX = 110; meterY = 2; meterWidth = 38; goldTextX = 220; summaryMarginX = 80;
        }
        if (screenWidth == 480 && screenHeight == 800)
        {
            statusTopY = 65; layoutTopOffset = 65; layoutGapSmall = -8; lifeManaY = 115; boardOffsetY = 50; timeBarY = 240; tileWidth = 52; tileHeight = 52; layoutExtraY = 65; statusOffsetY = 60; leftPanelX = 36; rightPanelX = 384; panelTextY = 222; barLeftX = 39; barY = 67; rightBarX = 403; shieldBarWidth = 38; meterRightX = 332; meterLeftX = 110; meterY = 67; meterWidth = 38; goldTextX = 220; summaryMarginX = 80;
        }
        // Only some fields are set for 480x854. The rest keep whatever a previous call or the
        // defaults left.
        if (screenWidth == 480 && screenHeight == 854)
        {
            layoutTopOffset = 34; tileWidth = 54; tileHeight = 54; slideUnit = 54; slideTargetY = 91; leftPanelX = 10; rightPanelX = 390; panelTextY = 192; barLeftX = 41; barY = 11; rightBarX = 387; shieldBarWidth = 52; summaryMarginX = 70;
        }
    }

    /**
     * Builds a fresh battle for map node node. Because the fields are static, it resets the shared
     * turn, selection, timer and summary state and the GameBoard, Battle and BattleStats battle
     * state before play; it then computes the inventory menu geometry and enters state 0.
     */
    GameScreen(Canvas gameCanvas, int node)
    {
        IndentLog.printAndIndent("> ScreenGame.ScreenGame()");
        canvas=gameCanvas;
        cursorFrame=0;
        nodeIndex=node;
        enemyDefeated=false;
        timeFloorCount=0;
        // Both selection rows start empty (-9999), so the first fire press selects rather than
        // swaps.
        for(int i=0;i<2;i++)
        {
            selection[i][0]=-9999;
            selection[i][1]=-9999;
            selection[i][2]=-9999;
        }
        GameBoard.resetState();
        BattleStats.resetMultiplier();
        BattleStats.resetSpecial();
        BattleStats.clearBonus();
        BattleStats.clearSpellCast();
        Battle.resetMultiplier();
        enemyTurn=false;
        playerTurn=true;
        // Board phase 0 means idle. Play input and the turn change wait for it.
        GameBoard.resetPhase(0);
        Battle.setMode(2);
        BattleStats.clearStage(0);
        firstTurn=true;
        refreshStats();
        turnCount=0;
        turnTimeLimit=30;
        turnTimeLeft=30;
        timeDisplay=timeMax;
        int difficulty;
        // Difficulty 0..3 maps to 20, 25, 30 or 35 seconds. Any other value keeps the previous
        // turnTimeSeconds, since the field is static.
        if((difficulty=BattleStats.getGameDifficulty())==0)
        {
            turnTimeSeconds=20;
        }
        if(difficulty==1)
        {
            turnTimeSeconds=25;
        }
        if(difficulty==2)
        {
            turnTimeSeconds=30;
        }
        if(difficulty==3)
        {
            turnTimeSeconds=35;
        }
        matchedCoins=0;
        matchedDamage=0;
        matchedSpecial=0;
        matchedEnergy=0;
        matchedHealth=0;
        matchedBonus=0;
        // Rows 0 and 1 of the summary are label-only (title and blank), so -9999 hides their
        // value. Rows 2 and 3 count up from 0 once the battle ends.
        summaryValues[0]=-9999;
        summaryValues[1]=-9999;
        summaryValues[2]=0;
        summaryValues[3]=0;
        // Index 4 starts from the saved gold, so the summary can count rewards up into it.
        summaryValues[4]=GameConfig.gold;
        BattleStats.configureForScreen(ScreenLayout.width,ScreenLayout.height);
        rowCount=5;
        // The menu is the screen width less 80 px. It is centred as (width-inventoryWidth)>>1,
        // since >> binds looser than the minus; for example, width 240 gives width 160 at x 40.
        inventoryWidth=ScreenLayout.width-80;
        // Five item rows plus one for the equipment row, each one selector height tall.
        inventoryHeight=(rowCount+1)*Resources.shopSelectorHeight;
        inventoryX=ScreenLayout.width-inventoryWidth>>1;
        menuTopY=ScreenLayout.height-inventoryHeight>>1;
        inventoryCellWidth=Resources.shopSelectorHeight<<1;
        // Equipment cells: inside the frame, past the item column, then centred in the room left
        // for three cells. For example, with selector height 20 (cells 40) and width 160, this
        // gives 40+2+40+((160-120)>>1) = 102.
        equipCellsX=inventoryX+2+inventoryCellWidth+(inventoryWidth-inventoryCellWidth*3>>1);
        // Spell/hero preview x, centred in the space right of the item column for an image
        // shopBackWidth wide.
        spellX=inventoryX+2+inventoryCellWidth+(inventoryWidth-inventoryCellWidth-Resources.shopBackWidth>>1);
        menuTargetY=menuTopY;
        // Header bar above the menu, two board tiles tall. drawInventoryPanel draws it just above
        // menuTopY.
        inventoryHeaderHeight=Resources.boardTileHeight<<1;
        IndentLog.unindentAndPrint("< ScreenGame.ScreenGame()");
        updateScoreText();
        // Centred x of the two summary button labels, as (screen width - text width)>>1.
        buttonX[0]=ScreenLayout.width-TextRenderer.measureText(MainMidlet.textResources.getString("CONTINUE"),0)>>1;
        buttonX[1]=ScreenLayout.width-TextRenderer.measureText(MainMidlet.textResources.getString("SEND_SCORE"),0)>>1;
        turnLimitShort=30;
        fpsSampleCount=0;
        Resources.setHint(true,ScreenLayout.width-40);
        totalCoinsEnemy=0;
        totalCoinsPlayer=0;
        turnsLeft=20;
        inventoryButtonBlinking=false;
        pauseButtonBlinking=false;
        // The pause button blinks for new players until the hint has cycled three times.
        if(!GameConfig.pauseHintSeen)
        {
            pauseButtonBlinking=true;
        }
        state=0;
        gameCanvas.repaint();
    }

    /**
     * Advances one frame of the current state. In live play the order is: slide the menu (which
     * pauses everything else), count time, update board and battle, start the next turn once the
     * board is idle, detect the end of battle, run the enemy AI, and apply any spell in progress.
     * Each branch ends with a repaint request.
     */
    public final void tick(long deltaTime)
    {
        switch(state)
        {
            case 0:
                // Resources load once, on the first tick. The first key press (keyPressed, state 0)
                // then enters play.
                if(!Resources.resourcesLoaded)
                {
                    // The item menu draws shop images (club_selector.png): a first battle comes
                    // before any shop visit.
                    Resources.loadShopResources();
                    Resources.releaseShopResources();
                    Resources.loadHeroAndClubSprites(BattleStats.getHeroType(),BattleStats.getStaffKind());
                    Resources.loadGameResources();
                    // Bars are primed here because resources and stats become ready only on this
                    // first tick.
                    playerHealthFill=BattleStats.getBarLength(0);
                    playerEnergyFill=BattleStats.getBarLength(1);
                    // Special charge mapped onto shieldBarWidth pixels. A value of 50 on a 14 px
                    // bar shows 7 px.
                    playerShieldFill=BattleStats.getSpecial()*shieldBarWidth/100;
                    enemyHpEmpty=Battle.getHpBarEmpty();
                    enemyMpEmpty=Battle.getMpBarEmpty();
                    // Centres the battle background horizontally; the shake offsets are added to
                    // this x when drawing.
                    backgroundX=ScreenLayout.width-Resources.backgroundImage.getWidth()>>1;
                    // Starts the battle music; the -1 argument is passed for its repeat count.
                    MainMidlet.sound.play(MainMidlet.gameMusic,-1);
                    Resources.resourcesLoaded=true;
                }
                canvas.repaint();
                return;
            case 1:
            {
                // While the menu is open it slides down by menuSlideStep per tick and snaps to
                // menuTargetY, and the early return below freezes timers, AI and board.
                if(menuState==1)
                {
                    if((menuTopY+=menuSlideStep)<menuTargetY)
                    {
                        canvas.repaint();
                    } else
                    {
                        menuTopY=menuTargetY;
                        canvas.repaint();
                    }
                }

                if(menuState==1)
                {
                    return;
                }

                // Integer seconds since epoch. The countdown moves only when this changes, so it
                // follows wall-clock time, not the frame rate.
                if((nowSeconds=System.currentTimeMillis()/1000L)!=lastSeconds)
                {
                    lastSeconds=nowSeconds;
                    // Running out resets the countdown at once but only flags timeUp. The turn
                    // actually changes later, when the board is idle.
                    if(--turnTimeLeft<0)
                    {
                        turnTimeLeft=turnTimeSeconds;
                        timeDisplay=timeMax;
                        timeUp=true;
                    }
                }

                // sample the frame time to pace the shrinking time bar
                if(fpsSampleCount<2)
                {
                    // For example, a 50 ms frame gives fps 20, and with turnLimitShort 30 and
                    // timeMax 76 the pace is 20*30/76 = 7. The bar then loses a pixel every 8
                    // ticks, so 76 px last about the 30 seconds.
                    frameMs=(int)(System.currentTimeMillis()-AppState.lastFrameTime);
                    fps=1000/frameMs;
                    ticksPerTimePixel=fps*turnLimitShort/timeMax;
                    fpsSampleCount++;
                }

                // The pace is recomputed each time, so a new turnLimitShort set by startNextTurn
                // takes effect on the next pixel.
                if(++timeBarTicks>ticksPerTimePixel)
                {
                    timeDisplay--;
                    timeBarTicks=0;
                    ticksPerTimePixel=fps*turnLimitShort/timeMax;
                }

                // Battle animation, enemy state, board physics and the floating message advance
                // before any turn decision reads their phases.
                BattleStats.updateAnimation();
                Battle.update();
                GameBoard.updateBoard();
                GameBoard.updateMessage();
                // Cycles 0..6 for the selector animation frames.
                if(++cursorFrame>6)
                {
                    cursorFrame=0;
                }

                if(finishing)
                {
                    if((finishOffset+=slideSpeedB)>3*slideUnit-3)
                    {
                        finishOffset=3*slideUnit-3;
                        menuState=2;
                    }

                    if(finishOffset<=0)
                    {
                        slideSpeedB=10;
                        finishing=false;
                        endPending=true;
                    }
                }

                if(endPending)
                {
                    if((equipCellsX-=slideSpeed)<=slideTargetY)
                    {
                        endPending=false;
                        equipCellsX=slideTargetY;
                        finishing=true;
                    }

                    if(equipCellsX>=slideTargetY-5*slideUnit)
                    {
                        equipCellsX=slideTargetY-5*slideUnit;
                        endPending=false;
                        slideSpeed=10;
                    }
                }

                // Bar fills are refreshed from the stats on every tick, so changes made by
                // GameBoard or Battle show even without a match here.
                refreshStats();
                // A move marked as underway is marked finished once the board has gone back to
                // idle.
                if(pendingActionFlag==1&&GameBoard.getPhase()==0)
                {
                    pendingActionFlag=2;
                }

                // Reverses direction above 14 and at 0, so the pulse runs 0..15 and back.
                if((pulse+=pulseDir)>14)
                {
                    pulseDir=-pulseDir;
                }

                if(pulse==0)
                {
                    pulseDir=-pulseDir;
                }

                int phase=GameBoard.getPhase();
                int pendingHit=Battle.getPendingHit();
                int stage=BattleStats.getStage();
                // A new turn begins only when the board is idle, no hit animation is pending and
                // the stats stage is 0. A timeout takes priority over a finished move; either one
                // consumes its flag.
                if(phase==0&&pendingHit==0&&stage==0)
                {
                    if(timeUp)
                    {
                        timeUp=false;
                        startNextTurn();
                    } else if(pendingActionFlag==2)
                    {
                        pendingActionFlag=0;
                        startNextTurn();
                    }
                }

                // Read again because startNextTurn may have started an enemy plan that changes the
                // board phase.
                phase=GameBoard.getPhase();
                pendingHit=Battle.getPendingHit();
                stage=BattleStats.getStage();
                // The end of battle is handled once the board and animations are quiet. If both
                // sides are dead, the player-death path is taken.
                if(phase==0&&pendingHit==0&&stage==0&&(BattleStats.isDead()||Battle.isDefeated()))
                {
                    enemyDefeated=Battle.isDefeated();
                    boolean playerDied=BattleStats.isDead();
                    MainMidlet.sound.stopAll();
                    Resources.releaseMapResources();
                    // A loss resets the win streak and clears the BattleStats counter; a win
                    // extends the streak.
                    if(playerDied)
                    {
                        GameBoard.showMessage("YOU_LOSE");
                        BattleStats.clearCounter();
                        GameConfig.winStreak=0;
                        MainMidlet.sound.play(MainMidlet.completedSound,1);
                    } else
                    {
                        GameConfig.winStreak++;
                        MainMidlet.sound.play(MainMidlet.winMusic,1);
                    }

                    // The level bonus is paid only when BattleStats reports the node as not yet
                    // cleared. A loss zeroes it below.
                    int levelBonus=!BattleStats.isNodeUncleared()?0:levelReward(BattleStats.getLevel());
                    // Positive when the enemy outranks the player. The gap scales the bonus below,
                    // and a negative gap reduces it.
                    int levelGap=Battle.getLevel()-BattleStats.getLevel();
                    if(playerDied)
                    {
                        levelBonus=0;
                    }

                    // Each level of gap adds 40% of the level bonus, because (bonus*20<<1)/100 is
                    // bonus*40/100. For example, bonus 320 with gap 2 gives 2*128 = 256, for a
                    // reward of 576. Gap -3 gives -384+320 = -64, and the next line turns that
                    // into 0.
                    int gapBonus=levelGap*((levelBonus*20<<1)/100);
                    int reward=gapBonus+levelBonus<0?0:gapBonus+levelBonus;
                    BattleStats.commitReward();
                    updateScoreText();
                    System.out.println(new StringBuffer().append("actualne score: ").append(BattleStats.getReward()).toString());
                    GameConfig.gold+=reward;
                    // The reward is saved to the global data before the result screens show.
                    SaveData.saveGlobals();
                    summaryValues[0]=-9999;
                    summaryValues[1]=-9999;
                    summaryValues[2]=reward;
                    // Any change in the gold beyond this level's reward and the starting
                    // total is shown as the per-block row.
                    summaryValues[3]=GameConfig.gold-reward-summaryValues[4];
                    if(playerDied)
                    {
                        // Revival costs 100 gold per player level, so level 3 costs 300. With
                        // enough gold the revive panel (state 6) is shown; otherwise the loss text
                        // (state 8) is shown.
                        lastLoss=summaryValues[3];
                        reviveCost=BattleStats.getLevel()*100;
                        if(GameConfig.gold>=reviveCost)
                        {
                            Resources.resetScroll();
                            Resources.setScrollText(new StringBuffer().append(MainMidlet.textResources.getString("REVIVE")).append(" ").append(reviveCost).append(" GOLD").toString());
                            state=6;
                        } else
                        {
                            Resources.resetScroll();
                            textBuffer.setLength(0);
                            // The loss text lists the coins about to be lost and the score from
                            // BattleStats.getReward, then waits for the soft key in state 8.
                            textBuffer.append(MainMidlet.textResources.getString("YOU_LOST")).append(": ").append(lastLoss).append(" ").append(MainMidlet.textResources.getString("COINS")).append(" \n").append(MainMidlet.textResources.getString("YOU_LOST")).append(": ").append(BattleStats.getReward()).append(" ").append("SCORE");
                            Resources.setScrollText(textBuffer.toString());
                            state=8;
                        }
                    } else
                    {
                        // A roll of 99 is forced on early levels at the first node. The roll is
                        // then compared with 100 below.
                        int bonusRoll=RandomSource.nextInt(100);
                        if(BattleStats.getLevel()<=2&&nodeIndex<1)
                        {
                            bonusRoll=99;
                        }

                        resultFrameHeight=11*TextRenderer.lineHeight;
                        bonusType=-1;
                        if(BattleStats.isNodeUncleared())
                        {
                            if(bonusRoll<100)
                            {
                                bonusText=MainMidlet.textResources.getString("GAIN_BONUS");
                                // 50/50 between an item (type 1, only if an inventory slot is
                                // free) and gold (type 0). Early levels at the first node always
                                // get the item.
                                bonusType=RandomSource.nextInt(100)<50&&BattleStats.hasFreeSlot()?1:0;
                                if(BattleStats.getLevel()<=2&&nodeIndex<1)
                                {
                                    bonusType=1;
                                }

                                if(bonusType==0)
                                {
                                    // Gold bonus is the player level times 8; for example, level 5
                                    // gives 40 coins.
                                    bonusAmount=BattleStats.getLevel()<<3;
                                }

                                resultFrameHeight=16*TextRenderer.lineHeight;
                            }
                        }

                        // The reveal rectangle restarts as an empty box at the screen centre for
                        // state 2 to grow.
                        clipX=ScreenLayout.width>>1;
                        clipY=ScreenLayout.width>>1;
                        clipW=0;
                        clipH=0;
                        showSummary=false;
                        if(enemyDefeated)
                        {
                            // Nodes 19 and 36 show a keeper text panel and activate a BattleStats
                            // option before the summary. An ordinary node goes straight to the
                            // summary (state 2).
                            if(nodeIndex==19)
                            {
                                Resources.setText(MainMidlet.textResources.getString("KEEPER_1"));
                                state=4;
                                BattleStats.activateOption(0);
                                canvas.repaint();
                            } else if(nodeIndex==36)
                            {
                                Resources.setText(MainMidlet.textResources.getString("KEEPER_2"));
                                state=4;
                                BattleStats.activateOption(1);
                                canvas.repaint();
                            } else if(nodeIndex!=BattleStats.getBossNode(0)&&nodeIndex!=BattleStats.getBossNode(1))
                            {
                                state=2;
                            } else
                            {
                                // A node that matches a boss node is a boss fight. The
                                // first such kill records the kill count, and the message depends
                                // on whether that count is 1.
                                if(BattleStats.getBossNode(0)==nodeIndex)
                                {
                                    BattleStats.incrementBossKills();
                                    if(BattleStats.getBossDefeatOrder(0)==0)
                                    {
                                        // Only the first kill of this boss stores its order.
                                        // BattleStats.getBossKills gives 1 for the first boss
                                        // beaten and 2 for the second.
                                        BattleStats.setBossDefeatOrder(0,BattleStats.getBossKills());
                                    }

                                    if(BattleStats.getBossDefeatOrder(0)==1)
                                    {
                                        Resources.setText(MainMidlet.textResources.getString("BOSS1_DEFEATED"));
                                    }

                                    if(BattleStats.getBossDefeatOrder(0)!=1)
                                    {
                                        Resources.setText(MainMidlet.textResources.getString("BOSS2_DEFEATED"));
                                    }
                                }

                                if(BattleStats.getBossNode(1)==nodeIndex)
                                {
                                    BattleStats.incrementBossKills();
                                    if(BattleStats.getBossDefeatOrder(1)==0)
                                    {
                                        BattleStats.setBossDefeatOrder(1,BattleStats.getBossKills());
                                    }

                                    if(BattleStats.getBossDefeatOrder(1)==1)
                                    {
                                        Resources.setText(MainMidlet.textResources.getString("BOSS1_DEFEATED"));
                                    }

                                    if(BattleStats.getBossDefeatOrder(1)!=1)
                                    {
                                        Resources.setText(MainMidlet.textResources.getString("BOSS2_DEFEATED"));
                                    }
                                }

                                state=4;
                                canvas.repaint();
                            }
                        }
                    }
                }

                // From map node 5 on, the hint buttons no longer blink.
                if(GameCanvas.getCurrentNode()>=5)
                {
                    inventoryButtonBlinking=false;
                    pauseButtonBlinking=false;
                }

                // blink the hint buttons a few times
                if((inventoryButtonBlinking||pauseButtonBlinking)&&++blinkTimer>15)
                {
                    if(inventoryButtonBlinking)
                    {
                        inventoryBlinkCount++;
                    }

                    if(pauseButtonBlinking)
                    {
                        pauseBlinkCount++;
                    }

                    // After three blinks each hint stops. The pause hint is remembered in
                    // GameConfig so it is not shown again.
                    if(inventoryBlinkCount>=3)
                    {
                        inventoryButtonBlinking=false;
                    }

                    if(pauseBlinkCount>=3)
                    {
                        GameConfig.pauseHintSeen=true;
                        pauseButtonBlinking=false;
                    }

                    blinkTimer=0;
                }

                // applyPlayerMatches returns at once unless the board is in phase 2, so this runs
                // only when matches are ready to score.
                if(playerTurn)
                {
                    applyPlayerMatches();
                }

                // Labeled block so the enemy branch can break out early when its board move has
                // not finished yet.
                enemyMove:
                {
                    if(enemyTurn)
                    {
                        // Mode 2 is set at the start of each enemy wait, and mode 1 when it acts.
                        // Not while an animation runs: resetting it every tick would hold
                        // pendingHit at 1 for ever.
                        if(cooldownCounter==0&&Battle.getPendingHit()!=1)
                        {
                            Battle.setMode(2);
                        }

                        if(Battle.getPendingHit()!=1)
                        {
                            boolean ready;
                            // The enemy acts once every 15 ticks after its wait starts, giving the
                            // player time to see each step.
                            if(++cooldownCounter>=15)
                            {
                                cooldownCounter=0;
                                ready=true;
                            } else
                            {
                                ready=false;
                            }

                            if(ready)
                            {
                                Battle.setMode(1);
                                GameBoard.planAiMove();
                                // A defending enemy only makes board moves. Its matches are scored
                                // once the board reaches phase 2, and then the board is set back
                                // to idle.
                                if(GameBoard.isDefending())
                                {
                                    if(GameBoard.aiTimedOut())
                                    {
                                        GameBoard.executeAiMove();
                                    }

                                    if(GameBoard.getPhase()==2)
                                    {
                                        applyEnemyMatches();
                                        GameBoard.resetPhase(0);
                                    }
                                } else if(GameBoard.isAttacking())
                                {
                                    // The enemy's attack points rise with its level: 3 up to level
                                    // 15, 4 from 16 to 30, and 5 above 30.
                                    int attackPoints=3;
                                    if(Battle.getLevel()>15&&Battle.getLevel()<31)
                                    {
                                        attackPoints=4;
                                    } else if(Battle.getLevel()>30)
                                    {
                                        attackPoints=5;
                                    }

                                    // Battle type 0: with enough MP the enemy casts a direct
                                    // attack; otherwise it makes a board move and scores its
                                    // matches once the move reaches phase 2.
                                    if(Battle.getBattleType()==0)
                                    {
                                        if(Battle.hasEnoughMp())
                                        {
                                            Battle.spendMp();
                                            Battle.setAttackPoints(attackPoints);
                                            Battle.setMode(0);
                                            GameBoard.resetPhase(0);
                                        } else
                                        {
                                            if(GameBoard.aiTimedOut())
                                            {
                                                GameBoard.executeAiMove();
                                            }

                                            if(GameBoard.getPhase()!=2)
                                            {
                                                break enemyMove;
                                            }

                                            applyEnemyMatches();
                                        }
                                    }

                                    // Battle type 1 is like type 0, but the attack also clears the
                                    // attack tiles from the board.
                                    if(Battle.getBattleType()==1)
                                    {
                                        if(Battle.hasEnoughMp())
                                        {
                                            Battle.spendMp();
                                            GameBoard.clearAttackTiles();
                                            Battle.setAttackPoints(attackPoints);
                                            Battle.setMode(0);
                                            GameBoard.resetPhase(0);
                                            Battle.setMode(0);
                                            GameBoard.resetPhase(0);
                                        } else
                                        {
                                            if(GameBoard.aiTimedOut())
                                            {
                                                GameBoard.executeAiMove();
                                            }

                                            if(GameBoard.getPhase()==2)
                                            {
                                                applyEnemyMatches();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // shake the background for a short while
                if(Battle.isScreenShaking())
                {
                    if(++shakeTicks<15)
                    {
                        shakeOffsetX=RandomSource.nextOffset(2);
                        shakeOffsetY=RandomSource.nextOffset(2);
                    } else
                    {
                        Battle.clearScreenShake();
                        shakeTicks=0;
                    }
                }

                // Labeled block so a targeting spell can stop until the player confirms a cell.
                // Instant spells run once, because closeItemDialog sets menuState back to 0.
                itemUse:
                {
                    if(menuState==2)
                    {
                        firstTurn=false;
                        int kind;
                        // Kinds 8 and 9 strike for 3*enemy max HP divided by the reduced damage,
                        // then quartered (8) or halved (9). For example, max HP 100 and reduced
                        // damage 5 give 60, so 15 or 30.
                        if((kind=pendingItem.getKind())==8)
                        {
                            BattleStats.setAttackPoints(3*Battle.getMaxHp()/BattleStats.getReducedDamage(3)>>2);
                            BattleStats.setAnimState(1);
                            closeItemDialog();
                        }

                        if(kind==9)
                        {
                            BattleStats.setAttackPoints(3*Battle.getMaxHp()/BattleStats.getReducedDamage(3)>>1);
                            BattleStats.setAnimState(1);
                            closeItemDialog();
                        }

                        // Targeting kinds 10 and 11 toggle the lock on the cursor cell. Each
                        // confirmation uses one of targetsLeft (1 for kind 10, 3 for kind 11), and
                        // the dialog closes at 0.
                        if(kind==10)
                        {
                            waitingInput=true;
                            if(!inputReady)
                            {
                                break itemUse;
                            }
                            inputReady=false;
                            GameBoard.toggleLock(cursorCol,cursorRow);
                            if(--targetsLeft<=0)
                            {
                                closeItemDialog();
                            }
                        }

                        if(kind==11)
                        {
                            waitingInput=true;
                            if(!inputReady)
                            {
                                break itemUse;
                            }
                            inputReady=false;
                            GameBoard.toggleLock(cursorCol,cursorRow);
                            if(--targetsLeft<=0)
                            {
                                closeItemDialog();
                            }
                        }

                        // Kinds 12 and 13 clear the confirmed cell, three cells in all.
                        if(kind==12)
                        {
                            waitingInput=true;
                            if(!inputReady)
                            {
                                break itemUse;
                            }
                            inputReady=false;
                            GameBoard.clearCell(cursorCol,cursorRow);
                            if(--targetsLeft<=0)
                            {
                                closeItemDialog();
                            }
                        }

                        if(kind==13)
                        {
                            waitingInput=true;
                            if(!inputReady)
                            {
                                break itemUse;
                            }
                            inputReady=false;
                            GameBoard.clearCell(cursorCol,cursorRow);
                            if(--targetsLeft<=0)
                            {
                                closeItemDialog();
                            }
                        }

                        if(kind==14)
                        {
                            // Drains spells move an amount from the enemy to the player: kind 14
                            // moves 50 HP, 15 moves 50 MP, and 1003 moves 25 HP.
                            BattleStats.addHealth(Battle.drainHp(50));
                            closeItemDialog();
                        }

                        if(kind==15)
                        {
                            BattleStats.addEnergy(Battle.drainMp(50));
                            closeItemDialog();
                        }

                        // Kinds 16 and 17 take the enemy's spirit or rage for the player. Kinds 18
                        // and 19 only wipe it, and kind 20 has no effect.
                        if(kind==16)
                        {
                            BattleStats.addSpecial(Battle.getSpirit());
                            Battle.resetCharge();
                            closeItemDialog();
                        }

                        if(kind==17)
                        {
                            BattleStats.addBonus(Battle.getRage());
                            Battle.clearRage();
                            closeItemDialog();
                        }

                        if(kind==18)
                        {
                            Battle.resetCharge();
                            closeItemDialog();
                        }

                        if(kind==19)
                        {
                            Battle.clearRage();
                            closeItemDialog();
                        }

                        if(kind==20)
                        {
                            closeItemDialog();
                        }

                        if(kind==21)
                        {
                            // Kind 21 clears the whole column and row through the confirmed cell.
                            waitingInput=true;
                            if(!inputReady)
                            {
                                break itemUse;
                            }
                            inputReady=false;
                            GameBoard.clearColumn(cursorCol);
                            GameBoard.clearRow(cursorRow);
                            closeItemDialog();
                        }

                        if(kind==22)
                        {
                            GameBoard.initBoard();
                            closeItemDialog();
                        }

                        if(kind==1003)
                        {
                            BattleStats.addHealth(Battle.drainHp(25));
                            closeItemDialog();
                        }
                    }
                }

                // Until the player has used an item, losing health arms the first-slot blink.
                // After an enemy hit it also restarts the inventory-button blink when an item is
                // held.
                if(!GameConfig.itemHintSeen&&BattleStats.getHealthPercent()<100)
                {
                    if(BattleStats.hasAnyItem()&&awaitingNudge)
                    {
                        inventoryBlinkCount=0;
                        inventoryButtonBlinking=true;
                        awaitingNudge=false;
                    }

                    slotBlinkActive=true;
                }

                canvas.repaint();
                return;
            }
            case 2:
            {
                // Counts one coin per tick from the level reward, then from the per-block value,
                // into the running total. A negative per-block value is not counted. A fire press
                // folds in what is left.
                if(summaryValues[2]>0)
                {
                    summaryValues[4]++;
                    summaryValues[2]--;
                } else if(summaryValues[3]>0)
                {
                    summaryValues[4]++;
                    summaryValues[3]--;
                }

                // The reveal grows 24 px per tick in both directions, centred. It stops when the
                // height reaches the frame height (for frames taller than slotWidth) or the width
                // reaches slotWidth, and then the text shows.
                if(resultFrameHeight>ShopScreen.slotWidth)
                {
                    if(clipH>=resultFrameHeight)
                    {
                        showSummary=true;
                        canvas.repaint();
                        return;
                    }
                } else if(clipW>=ShopScreen.slotWidth)
                {
                    showSummary=true;
                    canvas.repaint();
                    return;
                }

                clipW+=24;
                clipH+=24;
                clipX=(ScreenLayout.width>>1)-(clipW>>1);
                clipY=(ScreenLayout.height>>1)-(clipH>>1);
                canvas.repaint();
                return;
            }
            case 3:
                return;
            // Message states only scroll text and move the floating message until a soft key is
            // pressed.
            case 6:
                Resources.updateScroll();
                GameBoard.updateMessage();
                canvas.repaint();
                return;
            case 7:
                Resources.updateScroll();
                GameBoard.updateMessage();
                canvas.repaint();
                return;
            case 8:
                Resources.updateScroll();
                GameBoard.updateMessage();
                canvas.repaint();
                return;
            case 9:
                Resources.updateScroll();
                canvas.repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Node 14 is the turn-limited coin race. There the status box shows turns instead of the
     * score, and the side panels show coins instead of levels.
     */
    private static boolean isBossNode()
    {
        if(GameCanvas.getCurrentNode()==14)
        {
            return true;
        }
        return false;
    }

    /**
     * Scores the enemy's settled matches color by color, then zeroes the board's per-color arrays
     * so they are not counted twice.
     */
    private void applyEnemyMatches()
    {
        pendingActionFlag=1;
        for(int color=0;color<6;color++)
        {
            // A color's value is its score plus one per extra batch; for example, score 3 over 2
            // batches gives 4. A color with no batches gives 0.
            GameBoard.colorCounts[color]=GameBoard.colorBatches[color]>0?GameBoard.colorScore[color]+(GameBoard.colorBatches[color]-1):0;
            if(color==0&&GameBoard.colorCounts[color]!=0)
            {
                // Color 0 heals the enemy, 1 charges its shield, 2 starts an attack, 3 restores
                // MP, 4 adds to its coin-race total, and 5 stores rage for the next turn.
                Battle.applyHeal(GameBoard.colorCounts[color]);
                enemyHpEmpty=Battle.getHpBarEmpty();
                hasPendingEnemyGain=true;
            }

            if(color==2&&GameBoard.colorCounts[color]!=0)
            {
                Battle.setAttackPoints(GameBoard.colorCounts[color]);
                Battle.setMode(0);
                // An enemy attack arms the inventory-button nudge used by the item hint in tick.
                awaitingNudge=true;
                hasPendingEnemyGain=true;
            }

            if(color==1&&GameBoard.colorCounts[color]!=0)
            {
                Battle.chargeShield(GameBoard.colorCounts[color]);
                enemyShieldFill=Battle.getSpirit()*shieldBarWidth/100;
                hasPendingEnemyGain=true;
            }

            if(color==3&&GameBoard.colorCounts[color]!=0)
            {
                Battle.restoreMp(GameBoard.colorCounts[color]);
                enemyMpEmpty=Battle.getMpBarEmpty();
                hasPendingEnemyGain=true;
            }

            if(color==4)
            {
                totalCoinsEnemy+=GameBoard.colorCounts[color];
            }

            if(color==5&&GameBoard.colorCounts[color]!=0)
            {
                pendingEnemyRage+=GameBoard.colorCounts[color];
            }

            GameBoard.colorCounts[color]=0;
            GameBoard.colorBatches[color]=0;
            GameBoard.colorScore[color]=0;
        }
    }

    /**
     * Scores the player's matches once the board reaches phase 2. It updates the bars and tallies,
     * commits the score, and sets the board back to idle so the same matches are not applied on
     * the next tick.
     */
    private void applyPlayerMatches()
    {
        if(GameBoard.getPhase()!=2)
        {
            return;
        }

        pendingActionFlag=1;
        for(int color=0;color<6;color++)
        {
            // Same per-color value formula as applyEnemyMatches, applied to the player's side.
            GameBoard.colorCounts[color]=GameBoard.colorBatches[color]>0?GameBoard.colorScore[color]+(GameBoard.colorBatches[color]-1):0;
            if(color==0&&GameBoard.colorCounts[color]!=0)
            {
                BattleStats.applyHit(GameBoard.colorCounts[color]);
                playerHealthFill=BattleStats.getBarLength(0);
                matchedHealth+=GameBoard.colorCounts[color];
                hasPendingPlayerGain=true;
            }

            if(color==1&&GameBoard.colorCounts[color]!=0)
            {
                // Special matches count double; for example, a value of 4 adds 8 special charge.
                BattleStats.gainSpecial(GameBoard.colorCounts[color]<<1);
                playerShieldFill=BattleStats.getSpecial()*shieldBarWidth/100;
                matchedSpecial+=GameBoard.colorCounts[color];
                hasPendingPlayerGain=true;
            }

            if(color==2&&GameBoard.colorCounts[color]!=0)
            {
                BattleStats.setAttackPoints(GameBoard.colorCounts[color]);
                BattleStats.setAnimState(1);
                matchedDamage+=GameBoard.colorCounts[color];
                hasPendingPlayerGain=true;
            }

            if(color==3&&GameBoard.colorCounts[color]!=0)
            {
                BattleStats.gainEnergy(GameBoard.colorCounts[color]);
                playerEnergyFill=BattleStats.getBarLength(1);
                matchedEnergy+=GameBoard.colorCounts[color];
                hasPendingPlayerGain=true;
            }

            if(color==4&&GameBoard.colorCounts[color]!=0)
            {
                // Gold is twice level*5 plus level per tile over 3, adjusted by level times the
                // enemy's level lead. For example, level 4, 3 coins and enemy level 6 give base
                // 20, then 40+8 = 48. A non-positive result falls back to the raw count.
                int base=BattleStats.getLevel()*5+(GameBoard.colorCounts[color]-3)*BattleStats.getLevel();
                int gold;
                if((gold=(base<<1)+(Battle.getLevel()-BattleStats.getLevel())*BattleStats.getLevel())<=0)
                {
                    gold=GameBoard.colorCounts[color];
                }

                totalCoinsPlayer+=GameBoard.colorCounts[color];
                BattleStats.awardGold(gold);
                matchedCoins+=GameBoard.colorCounts[color];
                hasPendingPlayerGain=true;
            }

            if(color==5&&GameBoard.colorCounts[color]!=0)
            {
                pendingPlayerBonus+=GameBoard.colorCounts[color];
                matchedBonus+=GameBoard.colorCounts[color];
            }

            GameBoard.colorCounts[color]=0;
            GameBoard.colorBatches[color]=0;
            GameBoard.colorScore[color]=0;
        }

        BattleStats.commitReward();
        updateScoreText();
        GameBoard.resetPhase(0);
    }

    private void toggleMenu()
    {
        // menuState: 0 for the board, 1 for the inventory menu, 2 for an item awaiting targets.
        // Opening the menu starts it a full panel height above the top of the screen.
        if((menuState=menuState==1?0:1)==1)
        {
            menuTopY=-inventoryHeight;
        }

        // Five steps bring the menu from above the screen to its resting place; for example,
        // target 70 and height 120 give a step of 38: -82, -44, -6, 32, 70.
        menuSlideStep=(menuTargetY+inventoryHeight)/5;
        inventoryButtonBlinking=false;
        canvas.repaint();
    }

    /**
     * Handles a key press for the current state. In play it moves the cursor with wrap-around,
     * runs the two-step swap selection, and forwards targeting confirmations; in the summary it
     * folds the count-up and leaves the battle. The pointer handlers reuse it by setting KeyState
     * first.
     */
    public final void keyPressed()
    {
        switch(state)
        {
            case 0:
                state=1;
                return;
            case 1:
                if(KeyState.softLeftDown&&playerTurn)
                {
                    toggleMenu();
                }

                if(KeyState.softRightDown)
                {
                    if(menuState==1)
                    {
                        return;
                    }

                    pauseButtonBlinking=false;
                    state=3;
                    canvas.repaint();
                }

                if(menuState==0)
                {
                    // Post-increment wrap: moving right from column 7 makes 8, which resets to 0;
                    // left from 0 goes to 7, and rows wrap between 1 and 8. Column moves need the
                    // player's turn, row moves do not.
                    if(KeyState.rightDown&&playerTurn&&cursorCol++>=7)
                    {
                        cursorCol=0;
                    }

                    if(KeyState.leftDown&&playerTurn&&cursorCol--<=0)
                    {
                        cursorCol=7;
                    }

                    if(KeyState.downDown&&cursorRow++>=8)
                    {
                        cursorRow=1;
                    }

                    if(KeyState.upDown&&cursorRow--<=1)
                    {
                        cursorRow=8;
                    }

                    int phase=GameBoard.getPhase();
                    int pendingHit=Battle.getPendingHit();
                    int stage=BattleStats.getStage();
                    // A selection is accepted only while the board is idle, nothing is animating
                    // and it is the player's turn.
                    if(KeyState.fireDown&&playerTurn&&phase==0&&stage==0&&pendingHit==0)
                    {
                        firstTurn=false;
                        // Pressing the selected cell again drops the selection.
                        if(selection[0][0]==cursorCol&&selection[0][1]==cursorRow)
                        {
                            selection[0][0]=-9999;
                            selection[0][1]=-9999;
                            GameBoard.setCursor(-1,-1);
                        } else if(selection[0][0]==-9999&&selection[0][1]==-9999)
                        {
                            selection[0][0]=cursorCol;
                            selection[0][1]=cursorRow;
                            selection[0][2]=GameBoard.board[cursorCol][cursorRow];
                            GameBoard.setCursor(cursorCol,cursorRow);
                        } else
                        {
                            GameBoard.setCursor(-1,-1);
                            // A non-adjacent cell, or one with the same tile, becomes the new
                            // first selection.
                            if(!isAdjacentSwap(selection,cursorCol,cursorRow))
                            {
                                selection[0][0]=cursorCol;
                                selection[0][1]=cursorRow;
                                selection[0][2]=GameBoard.board[cursorCol][cursorRow];
                                GameBoard.setCursor(cursorCol,cursorRow);
                            }

                            // After that reselection, selection row 0 is the cursor cell itself.
                            // Its tile equals itself, so this check fails and a single press never
                            // both reselects and swaps.
                            if(isAdjacentSwap(selection,cursorCol,cursorRow))
                            {
                                selection[1][0]=cursorCol;
                                selection[1][1]=cursorRow;
                                selection[1][2]=GameBoard.board[cursorCol][cursorRow];
                                pendingActionFlag=1;
                                // The swap hands both cells to GameBoard, marks the move as
                                // underway for tick, and empties the selection for the next move.
                                GameBoard.startSwap(selection,true);
                                selection[0][0]=-9999;
                                selection[0][1]=-9999;
                                selection[0][2]=-9999;
                                selection[1][0]=-9999;
                                selection[1][1]=-9999;
                                selection[1][2]=-9999;
                            }
                        }
                    }
                }

                // During spell targeting the cursor wraps the same way, and fire only flags the
                // choice; tick applies it on its next run.
                if(menuState==2&&waitingInput)
                {
                    if(KeyState.rightDown&&cursorCol++>=7)
                    {
                        cursorCol=0;
                    }

                    if(KeyState.leftDown&&cursorCol--<=0)
                    {
                        cursorCol=7;
                    }

                    if(KeyState.downDown&&cursorRow++>=8)
                    {
                        cursorRow=1;
                    }

                    if(KeyState.upDown&&cursorRow--<=1)
                    {
                        cursorRow=8;
                    }

                    if(KeyState.fireDown)
                    {
                        inputReady=true;
                    }
                }
                return;
            case 2:
                if(KeyState.upDown&&--summaryCursor<0)
                {
                    summaryCursor=0;
                }

                if(KeyState.downDown&&++summaryCursor>1)
                {
                    summaryCursor=1;
                }

                // Fire leaves the summary only after the count-up has finished; an earlier press
                // just folds the rest in below. For example, with 300 coins left, the first press
                // adds 300 to the total and a second press continues.
                if(KeyState.fireDown&&summaryValues[2]==0&&summaryValues[3]==0)
                {
                    // When both bosses are defeated, play continues on a new GameCanvas instead of
                    // returning to the shop.
                    if(BattleStats.getBossDefeatOrder(1)!=0&&BattleStats.getBossDefeatOrder(0)!=0)
                    {
                        AppState.currentScreen=new GameCanvas(canvas,enemyDefeated);
                        AppState.slotScreen=null;
                    } else
                    {
                        // The won bonus is paid on leaving: gold is added at once, or the first
                        // shop spell goes into the free slot found now.
                        if(bonusType!=-1)
                        {
                            if(bonusType==0)
                            {
                                GameConfig.gold+=bonusAmount;
                            } else
                            {
                                BattleStats.setInventoryItem(BattleStats.findFreeSlot(),ShopScreen.spells[0]);
                            }
                        }

                        BattleStats.resetTurn();
                        AppState.currentScreen=new ShopScreen(canvas);
                        AppState.slotScreen=null;
                        ShopScreen.setBattleResult(enemyDefeated);
                        Resources.releaseGameResources();
                        SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                    }
                }

                // Runs on every key press in this state, moving whatever is left of the reward and
                // per-block gold into the total at once.
                summaryValues[4]+=summaryValues[2]+summaryValues[3];
                summaryValues[3]=0;
                summaryValues[2]=0;
                break;
            case 4:
                state=2;
                return;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Recursive level reward: 240 plus levelRewardStep times each level from 1 up to the given
     * one. With levelRewardStep 80, level 1 gives 320, level 2 gives 480 and level 3 gives 720.
     * Callers must pass level 1 or higher, because the recursion only stops at level 1.
     */
    private int levelReward(int level)
    {
        return (level==1?240:levelReward(level-1))+levelRewardStep*level;
    }

    /**
     * Simulates a soft-right press, which in play opens the pause menu unless the inventory menu
     * is open.
     */
    public final void pause()
    {
        KeyState.fireDown=false;
        KeyState.softLeftDown=false;
        KeyState.softRightDown=true;
        keyPressed();
    }

    /**
     * Handles key releases. It drives the inventory menu and item use in play, the pause menu, and
     * the result panels' soft keys for revive, loss, coin race and reward.
     */
    public final void keyReleased()
    {
        switch(state)
        {
            case 0:
                return;
            case 1:
                if(menuState==1)
                {
                    // spellIndex is clamped to 0..4 and spellSlot to 0..2; unlike board movement,
                    // they do not wrap.
                    if(KeyState.downDown&&++spellIndex>4)
                    {
                        spellIndex=4;
                    }

                    if(KeyState.upDown&&--spellIndex<0)
                    {
                        spellIndex=0;
                    }

                    if(KeyState.rightDown&&++spellSlot>2)
                    {
                        spellSlot=2;
                    }

                    if(KeyState.leftDown&&--spellSlot<0)
                    {
                        spellSlot=0;
                    }

                    // The shown energy cost follows the focused spell slot; the item column shows
                    // none.
                    selectedEnergyCost=0;
                    if(spellSlot==1&&BattleStats.getFirstSpell()!=null)
                    {
                        selectedEnergyCost=BattleStats.calcSpellEnergyCost(BattleStats.getFirstSpell().getEnergyCostPercent());
                    }

                    if(spellSlot==2&&BattleStats.getSecondSpell()!=null)
                    {
                        selectedEnergyCost=BattleStats.calcSpellEnergyCost(BattleStats.getSecondSpell().getEnergyCostPercent());
                    }

                    canvas.repaint();
                    if(KeyState.fireDown)
                    {
                        // Using an item closes the menu in every case. Only the kinds handled here
                        // (0..7) are removed from the inventory and count as using the item hint.
                        if(spellSlot==0)
                        {
                            if(BattleStats.getInventoryItem(spellIndex)==null)
                            {
                                menuState=0;
                            }

                            if(BattleStats.getInventoryItem(spellIndex)!=null)
                            {
                                int kind=BattleStats.getInventoryItem(spellIndex).getKind();
                                boolean used=false;
                                // Kinds 0 and 1 pass 3 or 5 to applyHit, 2 and 3 add 3 or 5
                                // energy, 4 and 5 add 5 or 10 bonus, and 6 and 7 add 1000 special
                                // with special timer 1 or 2.
                                if(kind==0)
                                {
                                    BattleStats.applyHit(3);
                                    playerHealthFill=BattleStats.getBarLength(0);
                                    used=true;
                                }

                                if(kind==1)
                                {
                                    BattleStats.applyHit(5);
                                    playerHealthFill=BattleStats.getBarLength(0);
                                    used=true;
                                }

                                if(kind==2)
                                {
                                    BattleStats.gainEnergy(3);
                                    playerEnergyFill=BattleStats.getBarLength(1);
                                    used=true;
                                }

                                if(kind==3)
                                {
                                    BattleStats.gainEnergy(5);
                                    playerEnergyFill=BattleStats.getBarLength(1);
                                    used=true;
                                }

                                if(kind==4)
                                {
                                    BattleStats.addBonus(5);
                                    playerEnergyFill=BattleStats.getBarLength(1);
                                    used=true;
                                }

                                if(kind==5)
                                {
                                    BattleStats.addBonus(10);
                                    playerEnergyFill=BattleStats.getBarLength(1);
                                    used=true;
                                }

                                if(kind==6)
                                {
                                    BattleStats.gainSpecial(1000);
                                    BattleStats.setSpecialTimer(1);
                                    playerShieldFill=BattleStats.getSpecial()*shieldBarWidth/100;
                                    used=true;
                                }

                                if(kind==7)
                                {
                                    BattleStats.gainSpecial(1000);
                                    BattleStats.setSpecialTimer(2);
                                    playerShieldFill=BattleStats.getSpecial()*shieldBarWidth/100;
                                    used=true;
                                }

                                if(used)
                                {
                                    BattleStats.removeInventoryItem(spellIndex);
                                }

                                if(used)
                                {
                                    GameConfig.itemHintSeen=true;
                                }

                                menuState=0;
                            }
                        } else if(spellSlot!=0)
                        {
                            if(spellSlot==1)
                            {
                                if(BattleStats.getFirstSpell()==null)
                                {
                                    menuState=0;
                                } else
                                {
                                    // Equipped spells go through openItemDialog, which checks the
                                    // energy and the once-per-turn cast before menuState 2 applies
                                    // them.
                                    openItemDialog(BattleStats.getFirstSpell());
                                }
                            }

                            if(spellSlot==2)
                            {
                                if(BattleStats.getSecondSpell()==null)
                                {
                                    menuState=0;
                                } else
                                {
                                    openItemDialog(BattleStats.getSecondSpell());
                                }
                            }
                        }
                    }

                    canvas.repaint();
                    return;
                }
                break;
            case 2:
                if(KeyState.key1Down)
                {
                    return;
                }
                break;
            case 3:
                // Pause menu rows wrap; fire on row 0 resumes play and row 1 stops the sound and
                // opens the main menu.
                if(KeyState.upDown&&--menuIndex<0)
                {
                    menuIndex=1;
                }

                if(KeyState.downDown&&++menuIndex>1)
                {
                    menuIndex=0;
                }

                if(KeyState.fireDown&&menuIndex==0)
                {
                    state=1;
                }

                if(KeyState.fireDown&&menuIndex==1)
                {
                    MainMidlet.sound.stopAll();
                    AppState.currentScreen=AppState.menuScreen=new MenuScreen(canvas,true,false);
                    AppState.battleScreen=null;
                }

                canvas.repaint();
                return;
            case 6:
                if(KeyState.softLeftDown)
                {
                    // Soft left accepts the revive offer through AppState. Soft right declines it
                    // and shows the loss text of state 8.
                    AppState.revive();
                }

                if(KeyState.softRightDown)
                {
                    Resources.resetScroll();
                    textBuffer.setLength(0);
                    textBuffer.append(MainMidlet.textResources.getString("YOU_LOST")).append(": ").append(lastLoss).append(" ").append(MainMidlet.textResources.getString("COINS")).append(" \n").append(MainMidlet.textResources.getString("YOU_LOST")).append(": ").append(BattleStats.getReward()).append(" ").append("SCORE");
                    Resources.setScrollText(textBuffer.toString());
                    state=8;
                }
                break;
            case 7:
                if(KeyState.softRightDown)
                {
                    BattleStats.resetTurn();
                    Resources.releaseGameResources();
                    AppState.currentScreen=new ShopScreen(canvas);
                    AppState.slotScreen=null;
                    // Coin race result: if the enemy gathered more coins, the player loses that
                    // many gold; otherwise the player gains coins*level*5. For example, 12 coins
                    // at level 3 gives 180.
                    if(totalCoinsPlayer<totalCoinsEnemy)
                    {
                        GameConfig.gold-=totalCoinsEnemy;
                        ShopScreen.setBattleResult(false);
                    } else
                    {
                        GameConfig.gold+=totalCoinsPlayer*BattleStats.getLevel()*5;
                        ShopScreen.setBattleResult(true);
                    }

                    SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                    return;
                }
                break;
            case 8:
                if(KeyState.softRightDown)
                {
                    BattleStats.resetRewardTotal();
                    BattleStats.resetTurn();
                    AppState.currentScreen=new ShopScreen(canvas);
                    AppState.slotScreen=null;
                    ShopScreen.setBattleResult(enemyDefeated);
                    // Accepting a loss takes away the per-block gold recorded in lastLoss and
                    // returns to the shop.
                    GameConfig.gold-=lastLoss;
                    Resources.releaseGameResources();
                    SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                    return;
                }
                break;
            case 9:
                if(KeyState.softLeftDown)
                {
                    // Accepting the reward here follows the same routes as fire on the summary in
                    // keyPressed.
                    if(BattleStats.getBossDefeatOrder(1)!=0&&BattleStats.getBossDefeatOrder(0)!=0)
                    {
                        AppState.currentScreen=new GameCanvas(canvas,enemyDefeated);
                        AppState.slotScreen=null;
                        return;
                    }

                    if(bonusType!=-1)
                    {
                        if(bonusType==0)
                        {
                            GameConfig.gold+=bonusAmount;
                        } else
                        {
                            BattleStats.setInventoryItem(BattleStats.findFreeSlot(),ShopScreen.spells[0]);
                        }
                    }

                    BattleStats.resetTurn();
                    AppState.currentScreen=new ShopScreen(canvas);
                    AppState.slotScreen=null;
                    ShopScreen.setBattleResult(enemyDefeated);
                    Resources.releaseGameResources();
                    SaveData.savePlayerSlot(BattleStats.getSaveSlot());
                }

                if(KeyState.softRightDown)
                {
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pulls every bar value from BattleStats and Battle, so drawing always shows the current stats
     * whatever changed them.
     */
    private static void refreshStats()
    {
        playerHealthFill=BattleStats.getBarLength(0);
        playerEnergyFill=BattleStats.getBarLength(1);
        enemyHpEmpty=Battle.getHpBarEmpty();
        enemyMpEmpty=Battle.getMpBarEmpty();
        playerShieldFill=BattleStats.getSpecial()*shieldBarWidth/100;
        enemyShieldFill=Battle.getSpirit()*shieldBarWidth/100;
        if(BattleStats.getLevel()<40)
        {
            BattleStats.getExpForLevel();
        }

        if(++frameTick>7)
        {
            frameTick=0;
        }

        // Post-increment: the value 7 becomes 8 and is reset, so it also cycles 0..7.
        if(cycleTick++>=7)
        {
            cycleTick=0;
        }
    }

    /**
     * Draws the current state. Most states paint the full battle scene first and then draw their
     * own panel over it: hint box, result summary, pause menu, text view, or scrolling message
     * with soft-key buttons.
     */
    public final void paint(Graphics g)
    {
        switch(state)
        {
            case 0:
                Resources.drawHintBox(g);
                return;
            case 1:
                drawScene(g);
                return;
            case 2:
            {
                int frameWidth=ShopScreen.slotWidth;
                drawScene(g);
                Resources.drawTiledBackground(g);
                // The summary frame and text are clipped to the growing reveal rectangle that tick
                // enlarges.
                g.setClip(clipX,clipY,clipW,clipH);
                Resources.drawBoardFrame(ScreenLayout.width-frameWidth>>1,ScreenLayout.height-resultFrameHeight>>1,frameWidth,resultFrameHeight,g);
                if(showSummary&&enemyDefeated)
                {
                    int top=(ScreenLayout.height-resultFrameHeight>>1)+TextRenderer.lineHeight;
                    String title=summaryLabels[0];
                    TextRenderer.drawText(title,ScreenLayout.width-TextRenderer.measureText(title,0)>>1,top,0,g);
                    String coins=MainMidlet.textResources.getString("COINS");
                    TextRenderer.drawText(coins,ScreenLayout.width-TextRenderer.measureText(coins,0)>>1,top+(TextRenderer.lineHeight<<1),0,g);
                    // Rows 1..4 sit one line apart from the third line down. Labels are aligned at
                    // summaryMarginX and values right-aligned to the same margin; -9999 hides a
                    // value.
                    for(int row=1;row<5;row++)
                    {
                        String label=summaryLabels[row];
                        int labelX;
                        if(row==0)
                        {
                            labelX=ScreenLayout.width-TextRenderer.measureText(label,0)>>1;
                        } else
                        {
                            labelX=summaryMarginX;
                        }

                        TextRenderer.drawText(label,labelX,top+(row+1)*TextRenderer.lineHeight,0,g);
                        if(summaryValues[row]!=-9999)
                        {
                            String value=Integer.toString(summaryValues[row]);
                            TextRenderer.drawText(value,ScreenLayout.width-summaryMarginX-TextRenderer.measureText(value,0),top+(row+1)*TextRenderer.lineHeight,0,g);
                        }
                    }

                    String total=MainMidlet.textResources.getString("TOTAL_SC");
                    TextRenderer.drawText(total,ScreenLayout.width-TextRenderer.measureText(total,0)>>1,top+7*TextRenderer.lineHeight,0,g);
                    int scoreTextX=ScreenLayout.width-TextRenderer.measureText(scoreText,0)>>1;
                    TextRenderer.drawText(scoreText,scoreTextX,top+8*TextRenderer.lineHeight,0,g);
                    if(bonusType!=-1)
                    {
                        int bonusTextX=ScreenLayout.width-TextRenderer.measureText(bonusText,0)>>1;
                        TextRenderer.drawText(bonusText,bonusTextX,top+10*TextRenderer.lineHeight,0,g);
                        // The bonus icon is drawn with the full-screen clip, outside the reveal
                        // rectangle.
                        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
                        if(bonusType==0)
                        {
                            int iconX=ScreenLayout.width-Resources.shopCoinsWidth>>1;
                            g.drawImage(Resources.shopCoinsImage,iconX,top+11*TextRenderer.lineHeight,0);
                            int amountX=ScreenLayout.width-TextRenderer.measureText(Integer.toString(bonusAmount),0)>>1;
                            TextRenderer.drawText(Integer.toString(bonusAmount),amountX,top+11*TextRenderer.lineHeight+Resources.shopCoinsHeight,0,g);
                            return;
                        }

                        if(bonusType==1)
                        {
                            int spriteX=ScreenLayout.width-Resources.liveSpriteWidth>>1;
                            Resources.liveSprite.setFrame(0);
                            Resources.liveSprite.setPosition(spriteX,top+11*TextRenderer.lineHeight);
                            Resources.liveSprite.paint(g);
                        }
                    }
                }
                return;
            }
            case 3:
            {
                drawScene(g);
                Resources.drawTiledBackground(g);
                int panelWidth=ScreenLayout.width-40;
                int panelHeight=ScreenLayout.height/3;
                int itemWidth=panelWidth-40;
                int itemX=ScreenLayout.width-itemWidth>>1;
                // Two menu rows are centred vertically. textOffset centres a text line inside one
                // selector row.
                int itemY=ScreenLayout.height-(Resources.shopSelectorHeight<<1)>>1;
                int textOffset=Resources.shopSelectorHeight-TextRenderer.lineHeight>>1;
                panelOffset=(ScreenLayout.height-panelHeight>>1)-Resources.chainLongHeight+Resources.chainHeight/3;
                panelTopY=ScreenLayout.height-panelHeight>>1;
                // keep the hanging chains on screen
                if(panelOffset>0)
                {
                    itemY-=panelOffset;
                    panelOffset=0;
                    panelTopY=Resources.chainLongHeight-Resources.chainHeight/3;
                }

                pauseMenuTopY=itemY;
                Resources.drawBoardFrame(ScreenLayout.width-panelWidth>>1,panelTopY,panelWidth,panelHeight,g);
                g.drawImage(Resources.chainLongImage,Resources.chainOffsetX,panelOffset,0);
                g.drawImage(Resources.chainLongImage,ScreenLayout.width-Resources.chainWidth-Resources.chainOffsetX,panelOffset,0);
                for(int item=0;item<2;item++)
                {
                    if(item==menuIndex)
                    {
                        Resources.drawShopSelectorOn(itemX,itemY+item*Resources.shopSelectorHeight,itemWidth,g);
                    } else
                    {
                        Resources.drawShopSelectorOff(itemX,pauseMenuTopY+item*Resources.shopSelectorHeight,itemWidth,g);
                    }

                    TextRenderer.drawText(menuLabels[item],ScreenLayout.width-TextRenderer.measureText(menuLabels[item],0)>>1,pauseMenuTopY+textOffset+item*Resources.shopSelectorHeight,0,g);
                }
                return;
            }
            case 4:
                drawScene(g);
                g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
                Resources.drawTiledBackground(g);
                // Fixed 200 px frame for the keeper or boss text, centred on screen.
                Resources.drawBoardFrame(ScreenLayout.width-200>>1,ScreenLayout.height-resultFrameHeight>>1,200,resultFrameHeight,g);
                Resources.drawTextView(g,ScreenLayout.width>>1,ScreenLayout.height-Resources.getMaxScroll()*TextRenderer.lineHeight>>1,resultFrameHeight);
                return;
            case 6:
                drawScene(g);
                GameBoard.drawMessage(g);
                g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
                Resources.drawScrollPanel(g);
                // Revive panel: left button style 1 to accept and right style 11 to decline.
                // States 7 and 8 show only the right button.
                Resources.drawBottomLeftButton(1,g);
                Resources.drawBottomRightButton(11,g);
                return;
            case 7:
                drawScene(g);
                GameBoard.drawMessage(g);
                g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
                Resources.drawScrollPanel(g);
                Resources.drawBottomRightButton(1,g);
                return;
            case 8:
                drawScene(g);
                GameBoard.drawMessage(g);
                g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
                Resources.drawScrollPanel(g);
                Resources.drawBottomRightButton(1,g);
                return;
            case 9:
                drawScene(g);
                Resources.drawScrollPanel(g);
                Resources.drawBottomRightButton(1,g);
                Resources.drawBottomLeftButton(11,g);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the battle HUD in back-to-front order: background layers, both fighters, status
     * panels, bars, turn flags, board frame, time bar, score, cursor highlights, board, gold,
     * shield and meter bars, buttons, then the inventory menu. It also stores the board top in
     * ScreenLayout.hudHeight, which touch mapping reads.
     */
    private void drawScene(Graphics g)
    {
        g.setColor(334382);
        g.fillRect(0,0,ScreenLayout.width,ScreenLayout.height);
        if(Resources.bgTopImage!=null)
        {
            g.drawImage(Resources.bgTopImage,0,0,0);
        }

        if(Resources.bgDownImage!=null)
        {
            g.drawImage(Resources.bgDownImage,0,ScreenLayout.height-Resources.bgDownImage.getHeight(),0);
        }

        if(Resources.ornamentTopLeftImage!=null&&Resources.ornamentTopRightImage!=null)
        {
            // The top ornaments hang above layoutTopOffset, so where that offset is 0 they end at
            // the top edge.
            g.drawImage(Resources.ornamentTopLeftImage,0,layoutTopOffset-Resources.ornamentTopRightImage.getHeight(),0);
            g.drawImage(Resources.ornamentTopRightImage,ScreenLayout.width-Resources.ornamentTopRightImage.getWidth(),layoutTopOffset-Resources.ornamentTopRightImage.getHeight(),0);
        }

        g.drawImage(Resources.backgroundImage,backgroundX+shakeOffsetX,shakeOffsetY+layoutTopOffset,0);
        BattleStats.setHeroPosition(Resources.heroX,Resources.heroY);
        BattleStats.paint(g,playerTurn,false);
        Battle.paint(g,enemyTurn);

        Resources.statusShieldSprite.setFrame(0);
        Resources.statusShieldSprite.setPosition(sideInsetX,statusTopY);
        Resources.statusShieldSprite.paint(g);
        Resources.statusShieldSprite.setFrame(1);
        Resources.statusShieldSprite.setPosition(ScreenLayout.width-Resources.statusShieldWidth-sideInsetX,statusTopY);
        Resources.statusShieldSprite.paint(g);

        // The level panels sit one shield height down, less layoutGapSmall, and are shifted by
        // statusOffsetY on tall layouts.
        int panelY=Resources.statusShieldHeight-layoutGapSmall;
        Resources.statusLevelSprite.setFrame(0);
        Resources.statusLevelSprite.setPosition(sideInsetX,panelY+statusOffsetY);
        Resources.statusLevelSprite.paint(g);
        Resources.statusLevelSprite.setFrame(1);
        Resources.statusLevelSprite.setPosition(ScreenLayout.width-Resources.statusLevelWidth-sideInsetX,panelY+statusOffsetY);
        Resources.statusLevelSprite.paint(g);
        g.drawImage(Resources.lifeManaImage,sideInsetX,lifeManaY,0);
        g.drawImage(Resources.lifeManaImage,ScreenLayout.width-Resources.lifeManaWidth-sideInsetX,lifeManaY,0);

        if(Resources.ornamentLeftImage!=null)
        {
            g.drawImage(Resources.ornamentLeftImage,sideInsetX,ScreenLayout.height-Resources.ornamentRightHeight+4-layoutExtraY,0);
        }

        if(Resources.ornamentRightImage!=null)
        {
            g.drawImage(Resources.ornamentRightImage,ScreenLayout.width-Resources.ornamentRightWidth-sideInsetX,ScreenLayout.height-Resources.ornamentRightHeight+4-layoutExtraY,0);
        }

        // turn flags sit halfway between the status panel and the bottom ornaments
        int flagY=panelY+(ScreenLayout.height-Resources.ornamentRightHeight+4-layoutExtraY-panelY+Resources.statusLevelHeight+statusOffsetY-Resources.flagRedHeight>>1);
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        // The flag of the side whose turn it is shows frame 1.
        if(playerTurn)
        {
            Resources.flagYellowSprite.setFrame(1);
        } else
        {
            Resources.flagYellowSprite.setFrame(0);
        }
        Resources.flagYellowSprite.setPosition(sideInsetX,flagY);
        Resources.flagYellowSprite.paint(g);
        if(enemyTurn)
        {
            Resources.flagRedSprite.setFrame(1);
        } else
        {
            Resources.flagRedSprite.setFrame(0);
        }
        Resources.flagRedSprite.setPosition(ScreenLayout.width-Resources.flagRedWidth-sideInsetX,flagY);
        Resources.flagRedSprite.paint(g);

        int hudY;
        // Board top is the level panels plus their height less 13, plus boardOffsetY. Saving it to
        // ScreenLayout.hudHeight lets input map touches against the board as last drawn.
        ScreenLayout.hudHeight=hudY=panelY+(Resources.statusLevelHeight-13+boardOffsetY);
        g.drawImage(Resources.gameBoardImage,ScreenLayout.width-Resources.gameBoardWidth>>1,hudY,0);

        // The time bar is 80 px of sprite pieces, made of two end caps plus as many middle pieces
        // as fit; for example, 8 px pieces give (80-16)/8 = 8 middles. Its fill is timeDisplay px
        // wide and 1 px tall, 2 px in from the corner.
        int totalSegments=(80-(Resources.statusTimeWidth<<1))/Resources.statusTimeWidth;
        int timeBarX=ScreenLayout.width-(totalSegments+2)*Resources.statusTimeWidth>>1;
        Resources.statusTimeSprite.setFrame(0);
        Resources.statusTimeSprite.setPosition(timeBarX,timeBarY);
        Resources.statusTimeSprite.paint(g);
        for(int i=0;i<totalSegments;i++)
        {
            Resources.statusTimeSprite.setFrame(1);
            Resources.statusTimeSprite.setPosition(timeBarX+(i+1)*Resources.statusTimeWidth,timeBarY);
            Resources.statusTimeSprite.paint(g);
        }
        Resources.statusTimeSprite.setFrame(2);
        Resources.statusTimeSprite.setPosition(timeBarX+(totalSegments+1)*Resources.statusTimeWidth,timeBarY);
        Resources.statusTimeSprite.paint(g);
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        g.setColor(16776960);
        g.fillRect(timeBarX+2,timeBarY+2,timeDisplay,1);

        int moneyY=hudY+(Resources.gameBoardHeight+Resources.yAdjust);
        int scoreBoxX=ScreenLayout.width-Resources.statusMoneyWidth>>1;
        g.drawImage(Resources.statusMoneyImage,scoreBoxX,statusTopY,0);
        g.setColor(0);
        g.fillRect(scoreBoxX+9,statusTopY+2,10,10);
        // At the coin race node the score box shows the remaining turns instead of the score.
        if(!isBossNode())
        {
            int textX=ScreenLayout.width-TextRenderer.measureText(scoreText,0)>>1;
            TextRenderer.drawText(scoreText,textX,statusTopY,0,g);
        } else
        {
            String turns=new StringBuffer().append(MainMidlet.textResources.getString("TURN")).append(" ").append(turnsLeft).toString();
            TextRenderer.drawText(turns,ScreenLayout.width-TextRenderer.measureText(turns,0)>>1,statusTopY,0,g);
        }

        // Keeps the gold panel on screen. If it would run past the bottom, it is pinned to the
        // last statusMoneyHeight pixels.
        moneyPanelY=moneyY+Resources.statusMoneyHeight-2>ScreenLayout.height?ScreenLayout.height-Resources.statusMoneyHeight:moneyY;

        int textY=lifeManaY+(Resources.lifeManaHeight-TextRenderer.lineHeight>>1);
        // The clip height is hitPointHeight minus the stored bar value, so a larger value leaves
        // less of the fill image visible.
        g.setClip(sideInsetX,lifeManaY,Resources.hitPointWidth,Resources.hitPointHeight-playerEnergyFill);
        g.drawImage(Resources.hitPointLeftImage,sideInsetX,lifeManaY,Graphics.TOP|Graphics.LEFT);
        g.setClip(Resources.hitPointWidth+sideInsetX,lifeManaY,Resources.hitPointWidth,Resources.hitPointHeight-playerHealthFill);
        g.drawImage(Resources.hitPointRightImage,Resources.hitPointWidth+sideInsetX,lifeManaY,Graphics.TOP|Graphics.LEFT);
        // Enemy bars are clipped directly to enemyHpEmpty and enemyMpEmpty, unlike the player
        // bars, which subtract their value from the image height.
        g.setClip(ScreenLayout.width-Resources.hitPointWidth-sideInsetX,lifeManaY,Resources.hitPointWidth,enemyHpEmpty);
        g.drawImage(Resources.hitPointRightImage,ScreenLayout.width-Resources.hitPointWidth-sideInsetX,lifeManaY,Graphics.TOP|Graphics.LEFT);
        g.setClip(ScreenLayout.width-(Resources.hitPointWidth<<1)-sideInsetX,lifeManaY,Resources.hitPointWidth,enemyMpEmpty);
        g.drawImage(Resources.hitPointLeftImage,ScreenLayout.width-(Resources.hitPointWidth<<1)-sideInsetX,lifeManaY,Graphics.TOP|Graphics.LEFT);

        textBuffer.setLength(0);
        textBuffer.append(BattleStats.getEnergyText());
        // Each number is centred inside its half of the life/mana image. The player's energy is on
        // the left half and health on the right half; the enemy's MP and HP mirror this on the
        // right side.
        int energyX=sideInsetX+((Resources.lifeManaWidth>>1)-TextRenderer.measureText(textBuffer.toString(),0)>>1);
        TextRenderer.drawText(textBuffer.toString(),energyX,textY,0,g);
        textBuffer.setLength(0);
        textBuffer.append(BattleStats.getHealthText());
        int healthX=sideInsetX+((Resources.lifeManaWidth>>1)-TextRenderer.measureText(textBuffer.toString(),0)>>1);
        TextRenderer.drawText(textBuffer.toString(),(Resources.lifeManaWidth>>1)+healthX,textY,0,g);
        textBuffer.setLength(0);
        textBuffer.append(Battle.getMpText());
        int enemyMpOffset=(Resources.lifeManaWidth>>1)-TextRenderer.measureText(textBuffer.toString(),0)>>1;
        TextRenderer.drawText(textBuffer.toString(),ScreenLayout.width-Resources.lifeManaWidth+enemyMpOffset-sideInsetX,textY,0,g);
        textBuffer.setLength(0);
        textBuffer.append(Battle.getHpText());
        int enemyHpOffset=(Resources.lifeManaWidth>>1)-TextRenderer.measureText(textBuffer.toString(),0)>>1;
        TextRenderer.drawText(textBuffer.toString(),ScreenLayout.width-Resources.lifeManaWidth+(Resources.lifeManaWidth>>1)+enemyHpOffset-sideInsetX,textY,0,g);

        if(!isBossNode())
        {
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("LEVEL")).append(" ").append(BattleStats.getLevel());
            int leftOffset=labelWidth-TextRenderer.measureText(textBuffer.toString(),0)>>1;
            TextRenderer.drawText(textBuffer.toString(),leftPanelX+leftOffset,panelTextY,0,g);
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("LEVEL")).append(" ").append(Battle.getLevel());
            int rightOffset=labelWidth-TextRenderer.measureText(textBuffer.toString(),0)>>1;
            TextRenderer.drawText(textBuffer.toString(),rightPanelX+rightOffset,panelTextY,0,g);
        } else
        {
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("COINS")).append(" ").append(totalCoinsPlayer);
            int leftOffset=labelWidth-TextRenderer.measureText(textBuffer.toString(),0)>>1;
            TextRenderer.drawText(textBuffer.toString(),leftPanelX+leftOffset,panelTextY,0,g);
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("COINS")).append(" ").append(totalCoinsEnemy);
            int rightOffset=labelWidth-TextRenderer.measureText(textBuffer.toString(),0)>>1;
            TextRenderer.drawText(textBuffer.toString(),rightPanelX+rightOffset,panelTextY,0,g);
        }

        if(playerTurn&&menuState!=1)
        {
            g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
            g.setColor(255);
            Resources.selectorSprite.setFrame(cursorFrame>>1);
            // Rows are one-based, so row 1 draws at hudHeight. The first selected cell gets a
            // filled square and its own animated selector.
            Resources.selectorSprite.setPosition(ScreenLayout.margin+cursorCol*tileWidth,ScreenLayout.hudHeight+cursorRow*tileHeight-tileHeight);
            Resources.selectorSprite.paint(g);
            if(selection[0][0]!=-9999)
            {
                g.setColor(6393528);
                g.fillRect(ScreenLayout.margin+selection[0][0]*tileWidth,ScreenLayout.hudHeight+selection[0][1]*tileHeight-tileHeight,tileWidth,tileHeight);
                Resources.selectorSprite.setFrame(cursorFrame>>1);
                Resources.selectorSprite.setPosition(ScreenLayout.margin+selection[0][0]*tileWidth,ScreenLayout.hudHeight+selection[0][1]*tileHeight-tileHeight);
                Resources.selectorSprite.paint(g);
            }
        }

        // During the enemy turn, the enemy's chosen cell is highlighted once both selectedCol and
        // selectedRow are set.
        if(enemyTurn&&(selectedCol!=-1&&selectedRow!=-1))
        {
            g.setClip(ScreenLayout.margin+selectedCol*tileWidth,ScreenLayout.hudHeight+selectedRow*tileHeight-tileHeight,tileWidth,tileHeight);
            g.setColor(16711680);
            g.fillRect(ScreenLayout.margin+selectedCol*tileWidth,ScreenLayout.hudHeight+selectedRow*tileHeight-tileHeight,tileWidth,tileHeight);
            Resources.selectorSprite.setFrame(cursorFrame>>1);
            Resources.selectorSprite.setPosition(ScreenLayout.margin+selectedCol*tileWidth,ScreenLayout.hudHeight+selectedRow*tileHeight-tileHeight);
            Resources.selectorSprite.paint(g);
        }

        GameBoard.drawBoard(g);

        int moneyX=ScreenLayout.width-Resources.statusMoneyWidth>>1;
        g.setClip(moneyX,moneyPanelY,Resources.statusMoneyWidth,Resources.statusMoneyHeight);
        g.drawImage(Resources.statusMoneyImage,moneyX,moneyPanelY,0);
        int moneyTextOffset=Resources.statusMoneyHeight-TextRenderer.lineHeight>>1;
        TextRenderer.drawText(Integer.toString(GameConfig.gold),goldTextX,moneyPanelY+moneyTextOffset-1,0,g);

        g.setClip(barLeftX,barY,playerShieldFill,Resources.shieldBarHeight);
        g.drawImage(Resources.shieldBarImage,barLeftX,barY,0);
        // The enemy shield grows from the right end: with width 14 and fill 7, the clip starts 7
        // px into the bar.
        g.setClip(rightBarX+shieldBarWidth-enemyShieldFill,barY,enemyShieldFill,Resources.shieldBarHeight);
        g.drawImage(Resources.shieldBarImage,rightBarX,barY,0);
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);

        // Bonus and rage fill in tenths of the meter; for example, width 14 with bonus 5 gives 7
        // px.
        int bonusFill=meterWidth*BattleStats.getBonus()/10;
        g.setClip(meterLeftX,meterY,bonusFill,Resources.shieldBarHeight);
        g.drawImage(Resources.boostBarImage,meterLeftX,meterY,0);
        int rageFill=meterWidth*Battle.getRage()/10;
        g.setClip(meterRightX+meterWidth-rageFill,meterY,rageFill,Resources.shieldBarHeight);
        g.drawImage(Resources.boostBarImage,meterRightX,meterY,0);
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        enemyShieldFill=Battle.getSpirit()*shieldBarWidth/100;
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        GameBoard.drawMessage(g);

        // A blinking button is drawn only in the second half of its 16-tick cycle; a button that
        // is not blinking is always drawn.
        if(!inventoryButtonBlinking||(blinkTimer>7&&inventoryButtonBlinking))
        {
            Resources.drawBottomLeftButton(12,g);
        }

        if(!pauseButtonBlinking||(blinkTimer>7&&pauseButtonBlinking))
        {
            Resources.drawBottomRightButton(7,g);
        }

        // The inventory menu is drawn over a tiled backdrop that covers the scene.
        if(menuState==1)
        {
            Resources.drawTiledBackground(g);
        }

        drawInventoryPanel(g,menuTopY);
    }

    /**
     * Draws the inventory menu with its top at top, only while menuState is 1. It shows five item
     * slots, the two equipped spells with locks when they cannot be cast, the energy cost and the
     * hero preview.
     */
    private static void drawInventoryPanel(Graphics g, int top)
    {
        if(menuState!=1)
        {
            return;
        }

        int iconOffsetX=inventoryCellWidth-Resources.itemIconsWidth>>1;
        int iconOffsetY=Resources.shopSelectorHeight-Resources.itemIconsHeight>>1;
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        int magicOffsetX=inventoryCellWidth-Resources.shopMagicWidth>>1;
        int magicOffsetY=Resources.shopSelectorHeight-Resources.shopMagicHeight>>1;
        int rowY=top+(Resources.shopSelectorHeight>>1);
        int rowX=inventoryX+2;
        // The header frame sits directly above top, and the chains reach above the header so they
        // appear to hold the panel.
        Resources.drawBoardFrame(inventoryX,top-inventoryHeaderHeight,inventoryWidth,inventoryHeaderHeight,g);
        Resources.drawBoardFrame(inventoryX,top,inventoryWidth,inventoryHeight,g);
        g.drawImage(Resources.chainLongImage,Resources.chainOffsetX,top-Resources.chainLongHeight+Resources.chainHeight/3-inventoryHeaderHeight,0);
        g.drawImage(Resources.chainLongImage,ScreenLayout.width-Resources.chainWidth-Resources.chainOffsetX,top-Resources.chainLongHeight+Resources.chainHeight/3-inventoryHeaderHeight,0);
        Resources.iconsMenuSprite.setFrame(12);
        Resources.iconsMenuSprite.setPosition(ScreenLayout.width-Resources.iconsMenuWidth>>1,top-inventoryHeaderHeight+(inventoryHeaderHeight-Resources.iconsMenuHeight>>1));
        Resources.iconsMenuSprite.paint(g);

        for(int slot=0;slot<rowCount;slot++)
        {
            Resources.drawShopSelectorOff(rowX,rowY,inventoryCellWidth,g);
            Resources.itemIconsSprite.setFrame(1);
            Resources.itemIconsSprite.setPosition(rowX+iconOffsetX,rowY+iconOffsetY);
            Resources.itemIconsSprite.paint(g);
            if(spellSlot==0&&slot==spellIndex)
            {
                Resources.drawShopSelectorOn(rowX,rowY,inventoryCellWidth,g);
            }

            if(BattleStats.getInventoryItem(slot)!=null)
            {
                Resources.shopMagicSprite.setFrame(BattleStats.getInventoryItem(slot).getKind());
                Resources.shopMagicSprite.setPosition(rowX+magicOffsetX,rowY+magicOffsetY);
                // the first slot blinks until the item hint has been seen
                boolean visible;
                if(!slotBlinkActive)
                {
                    visible=true;
                } else if(GameConfig.itemHintSeen)
                {
                    visible=true;
                } else if(slot!=0)
                {
                    visible=true;
                } else
                {
                    if(++slotBlinkTimer>20)
                    {
                        slotBlinkTimer=0;
                    }
                    visible=slotBlinkTimer<10;
                }

                if(visible)
                {
                    Resources.shopMagicSprite.paint(g);
                }
            }
            rowY+=Resources.shopSelectorHeight;
        }

        // The equipment cells share the row of the last item slot, to the right of the item
        // column.
        int equipY=rowY-Resources.shopSelectorHeight;
        for(int column=0;column<2;column++)
        {
            // The two equipment cells sit side by side from equipCellsX.
            Resources.drawShopSelectorOff(equipCellsX+column*inventoryCellWidth,equipY,inventoryCellWidth,g);
            if(spellSlot!=0&&column==spellSlot-1)
            {
                Resources.drawShopSelectorOn(equipCellsX+column*inventoryCellWidth,equipY,inventoryCellWidth,g);
            }

            if(BattleStats.getFirstSpell()!=null)
            {
                Resources.shopMagicSprite.setFrame(BattleStats.getFirstSpell().getKind());
                Resources.shopMagicSprite.setPosition(equipCellsX+magicOffsetX,equipY+magicOffsetY);
                Resources.shopMagicSprite.paint(g);
                // A spell is shown locked once a spell was cast this turn or the player lacks its
                // energy cost.
                if(BattleStats.hasCastSpell()||!BattleStats.hasEnergy(BattleStats.calcSpellEnergyCost(BattleStats.getFirstSpell().getEnergyCostPercent())))
                {
                    g.drawImage(Resources.lockImage,equipCellsX+magicOffsetX,equipY+magicOffsetY,0);
                }
            }

            if(BattleStats.getSecondSpell()!=null)
            {
                Resources.shopMagicSprite.setFrame(BattleStats.getSecondSpell().getKind());
                Resources.shopMagicSprite.setPosition(equipCellsX+magicOffsetX+inventoryCellWidth,equipY+magicOffsetY);
                Resources.shopMagicSprite.paint(g);
                if(BattleStats.hasCastSpell()||!BattleStats.hasEnergy(BattleStats.calcSpellEnergyCost(BattleStats.getSecondSpell().getEnergyCostPercent())))
                {
                    g.drawImage(Resources.lockImage,equipCellsX+magicOffsetX+inventoryCellWidth,equipY+magicOffsetY,0);
                }
            }
        }

        g.drawImage(Resources.clubSelectorImage,spellX,top+(Resources.shopSelectorHeight>>1),0);
        if(selectedEnergyCost!=0)
        {
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("MN_CONS")).append(" ").append(selectedEnergyCost);
            int textOffset=Resources.shopBackWidth-TextRenderer.measureText(textBuffer.toString(),0)>>1;
            TextRenderer.drawText(textBuffer.toString(),spellX+textOffset,top+(Resources.shopSelectorHeight>>1)+Resources.shopBackHeight,0,g);
        }

        Resources.drawBottomLeftButton(4,g);
        g.setClip(0,0,ScreenLayout.width,ScreenLayout.height);
        // The hero is repositioned over the club selector and painted in its menu pose. drawScene
        // sets the battle position back on the next frame.
        BattleStats.setHeroPosition(spellX+5,top+(Resources.shopSelectorHeight>>1)+Resources.shopBackHeight-Resources.heroSprite.getHeight()-2);
        BattleStats.paint(g,false,true);
    }

    /**
     * Tells whether pair[0] and the given cell can be swapped. Cells with the same tile never
     * qualify, which also rejects the cell itself; otherwise the cell must be an orthogonal
     * neighbour. pair[0] must hold a real board cell, since it indexes GameBoard.board.
     */
    private static boolean isAdjacentSwap(int[][] pair, int col, int row)
    {
        if(GameBoard.board[pair[0][0]][pair[0][1]]==GameBoard.board[col][row])
        {
            return false;
        }

        if(pair[0][0]==col&&(pair[0][1]-1==row||pair[0][1]+1==row))
        {
            return true;
        }

        if(pair[0][1]==row&&(pair[0][0]-1==col||pair[0][0]+1==col))
        {
            return true;
        }

        return false;
    }

    /**
     * Ends the current turn. It commits the score, shrinks the turn time on schedule, settles
     * pending meter gains, and either grants an extra turn or switches sides; at the coin race
     * node it can end the battle.
     */
    private void startNextTurn()
    {
        BattleStats.commitReward();
        updateScoreText();
        if(enemyTurn)
        {
            GameBoard.forbidAiAttack();
            BattleStats.clearSpellCast();
            // frozen tiles thaw when the enemy's turn ends
            GameBoard.unlockMarkedCells();
        }

        // every few turns the turn time shrinks, down to a minimum
        if(++turnCount%turnTimeSeconds==0)
        {
            turnTimeLimit-=5;
            System.out.println("TOTAL_TURN_TIME_MIN: 10");
            if(turnTimeLimit<=10)
            {
                turnTimeLimit=10;
                if(timeFloorCount>=1)
                {
                    BattleStats.doubleMultiplier();
                    Battle.doubleMultiplier();
                    GameBoard.showMessage("BERSERK");
                }

                timeFloorCount++;
            }
        }

        // The new turn restarts the countdown and the time bar, and the bar's pace follows the new
        // limit.
        turnTimeLeft=turnTimeLimit;
        timeDisplay=timeMax;
        turnLimitShort=turnTimeLimit;
        GameBoard.allowAiAttack();
        GameBoard.extraTurnsGranted=0;
        // A side that gained anything from matches this turn has its bonus or rage meter emptied.
        // The color-5 amount held from this turn is then added.
        if(hasPendingPlayerGain)
        {
            BattleStats.clearBonus();
            hasPendingPlayerGain=false;
        }

        if(hasPendingEnemyGain)
        {
            Battle.clearRage();
            hasPendingEnemyGain=false;
        }

        Battle.addRage(pendingEnemyRage);
        pendingEnemyRage=0;
        BattleStats.addBonus(pendingPlayerBonus);
        pendingPlayerBonus=0;
        // An extra turn keeps the same side. The counter is set, the AI is asked to plan again,
        // and the method returns before the sides switch.
        if(GameBoard.extraTurnEarned)
        {
            GameBoard.extraTurnEarned=false;
            GameBoard.extraTurnsGranted=1;
            GameBoard.requestAiPlan();
            GameBoard.disableColorQueue();
            GameBoard.showMessage("EXTRA_TURN");
            return;
        }

        GameBoard.requestAiPlan();
        enemyTurn=!enemyTurn;
        playerTurn=!playerTurn;
        // Until the player's first action, a turn change (such as a timeout) gives the turn back
        // to the player.
        if(firstTurn)
        {
            firstTurn=false;
            enemyTurn=false;
            playerTurn=true;
        } else if(playerTurn&&isBossNode()&&--turnsLeft<0)
        {
            turnsLeft=0;
        }

        cooldownCounter=0;
        selectedCol=-1;
        selectedRow=-1;
        if(enemyTurn)
        {
            pendingActionFlag=1;
            // The AI plans at once (board phase 1), so the flag waits for the enemy's move.
            GameBoard.planAiMove();
        }

        // When the coin race runs out of turns, the result text is built from both coin totals and
        // state 7 waits for the soft key to settle gold.
        if(playerTurn&&isBossNode()&&turnsLeft<=0)
        {
            Resources.resetScroll();
            textBuffer.setLength(0);
            textBuffer.append(MainMidlet.textResources.getString("COINS_OVER")).append("\n");
            textBuffer.append("\n");
            textBuffer.append(MainMidlet.textResources.getString("YOU_GAIN")).append(" ").append(totalCoinsPlayer).append(" ").append(MainMidlet.textResources.getString("COINS")).append("\n");
            textBuffer.append(MainMidlet.textResources.getString("ENEMY_GAIN")).append(" ").append(totalCoinsEnemy).append(" ").append(MainMidlet.textResources.getString("COINS")).append("\n \n");
            if(totalCoinsPlayer<totalCoinsEnemy)
            {
                textBuffer.append(MainMidlet.textResources.getString("MONEY_LOST1")).append(" ").append(totalCoinsEnemy).append(MainMidlet.textResources.getString("MONEY_LOST2"));
            } else
            {
                textBuffer.append(MainMidlet.textResources.getString("MONEY_WIN1")).append(" ").append(totalCoinsPlayer).append(MainMidlet.textResources.getString("MONEY_WIN2"));
            }

            Resources.setScrollText(textBuffer.toString());
            GameBoard.hideMessage();
            state=7;
            return;
        }

        System.gc();
    }

    /**
     * Strict bounds test for the 8x8 board, using the board top recorded by the last drawScene.
     */
    private static boolean isInsideBoard(int x, int y)
    {
        if(x>ScreenLayout.margin&&x<ScreenLayout.margin+8*tileWidth&&y>ScreenLayout.hudHeight&&y<ScreenLayout.hudHeight+8*tileHeight)
        {
            return true;
        }
        return false;
    }

    public final void pointerDragged(int y)
    {
    }

    /**
     * A release only acts on the player's turn, on an idle board and after a press that started on
     * the board. It moves the cursor one cell toward the release and then fires, so press-and-drag
     * swaps two neighbours.
     */
    public final void pointerReleased(int x, int y)
    {
        if(!playerTurn)
        {
            return;
        }

        switch(state)
        {
            case 1:
                if(menuState==0&&GameBoard.getPhase()==0)
                {
                    if(!touchHeld)
                    {
                        return;
                    }

                    touchHeld=false;
                    if(isInsideBoard(x,y))
                    {
                        // Maps a touch to a cell. Columns run 0..7 from the margin. Rows are
                        // one-based (1..8), which matches the "-tileHeight" used when drawing
                        // the selector.
                        int col=(x-ScreenLayout.margin)/tileWidth;
                        int row=1+(y-ScreenLayout.hudHeight)/tileHeight;
                        // a drag moves the cursor one cell along the dominant axis
                        if(cursorCol!=col||cursorRow!=row)
                        {
                            int dx=col-cursorCol;
                            int dy=row-cursorRow;
                            // The larger of the horizontal and vertical distances wins, and equal
                            // distances move nothing. For example, a press on column 3 released
                            // over column 5 of the same row moves the cursor to column 4.
                            if(Math.abs(dx)>Math.abs(dy))
                            {
                                if(dx>0)
                                {
                                    cursorCol++;
                                }

                                if(dx<0)
                                {
                                    cursorCol--;
                                }

                                if(cursorCol<0)
                                {
                                    cursorCol=0;
                                }

                                if(cursorCol>7)
                                {
                                    cursorCol=7;
                                }
                            }

                            if(Math.abs(dx)<Math.abs(dy))
                            {
                                if(dy>0)
                                {
                                    cursorRow++;
                                }

                                if(dy<0)
                                {
                                    cursorRow--;
                                }

                                if(cursorRow<1)
                                {
                                    cursorRow=1;
                                }

                                if(cursorRow>8)
                                {
                                    cursorRow=8;
                                }
                            }
                        }

                        // With a first cell chosen by the press, the simulated fire either swaps
                        // with the new cursor cell or reselects.
                        if(selection[0][0]!=-9999&&selection[0][1]!=-9999)
                        {
                            KeyState.softLeftDown=false;
                            KeyState.softRightDown=false;
                            KeyState.fireDown=true;
                            keyPressed();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a touch to the current state's action and replays it through keyPressed or keyReleased
     * with KeyState set as a key would. On the board, a press selects the touched cell.
     */
    public final void pointerPressed(int x, int y)
    {
        switch(state)
        {
            case 0:
                // The hint screen is left on a key press, in keyPressed().
                KeyState.fireDown=true;
                keyPressed();
                return;
            case 1:
                touchHeld=false;
                if(menuState==1)
                {
                    // Hit test for the open menu. The first selectorHeight*2 px are the item
                    // column, divided into five rows of menuHeight/5. For example, selector height
                    // 20 gives rows of 24 px, so an offset of 100 is slot 4; anything beyond is
                    // clamped to 4.
                    int menuHeight=6*Resources.shopSelectorHeight;
                    int menuWidth=ScreenLayout.width-80;
                    int menuX=ScreenLayout.width-menuWidth>>1;
                    int menuY=menuTopY;
                    int columnWidth=Resources.shopSelectorHeight<<1;
                    int rowHeight=menuHeight/5;
                    if(y>menuY&&y<menuY+menuHeight&&x>menuX&&x<menuX+menuWidth)
                    {
                        if(x<menuX+columnWidth)
                        {
                            spellSlot=0;
                            spellIndex=(y-menuY)/rowHeight<5?(y-menuY)/rowHeight:4;
                        } else
                        {
                            // Right of the item column, each further column width selects the next
                            // spell slot, starting at 1.
                            spellSlot=(x-menuX-columnWidth)/columnWidth+1;
                        }

                        KeyState.softLeftDown=false;
                        KeyState.softRightDown=false;
                        KeyState.fireDown=true;
                        keyReleased();
                        return;
                    }

                    // A tap outside the open menu closes it.
                    menuState=0;
                    return;
                }

                if(menuState==0)
                {
                    if(Resources.isInBottomLeftButton(x,y))
                    {
                        if(playerTurn)
                        {
                            toggleMenu();
                            return;
                        }
                        break;
                    }

                    if(Resources.isInBottomRightButton(x,y))
                    {
                        pauseButtonBlinking=false;
                        state=3;
                        canvas.repaint();
                        return;
                    }

                    if(isInsideBoard(x,y))
                    {
                        touchHeld=true;
                        if(GameBoard.getPhase()==0)
                        {
                            cursorCol=(x-ScreenLayout.margin)/tileWidth;
                            cursorRow=1+(y-ScreenLayout.hudHeight)/tileHeight;
                            if(!playerTurn)
                            {
                                return;
                            }

                            prevCursorCol=cursorCol;
                            prevCursorRow=cursorRow;
                            // The old selection is cleared first, so the fire below makes the
                            // touched cell the new first selection; the swap itself comes from the
                            // drag release.
                            selection[0][0]=-9999;
                            selection[0][1]=-9999;
                            KeyState.softLeftDown=false;
                            KeyState.softRightDown=false;
                            KeyState.fireDown=true;
                            keyPressed();
                            return;
                        }
                    }
                    break;
                }

                if(menuState==2)
                {
                    // Taps below the board are ignored while targeting. The first tap moves the
                    // cursor, and a second tap on the same cell confirms it.
                    if(y>ScreenLayout.hudHeight+8*tileHeight)
                    {
                        return;
                    }

                    cursorCol=(x-ScreenLayout.margin)/tileWidth;
                    cursorRow=1+(y-ScreenLayout.hudHeight)/tileHeight;
                    // a second tap on the same cell confirms the target
                    if(prevCursorCol==cursorCol&&prevCursorRow==cursorRow)
                    {
                        KeyState.softLeftDown=false;
                        KeyState.softRightDown=false;
                        KeyState.fireDown=true;
                        keyPressed();
                        return;
                    }

                    prevCursorCol=cursorCol;
                    prevCursorRow=cursorRow;
                    return;
                }
                break;
            case 2:
                KeyState.fireDown=true;
                keyPressed();
                return;
            case 3:
            {
                if(y>pauseMenuTopY&&y<pauseMenuTopY+(Resources.shopSelectorHeight<<1))
                {
                    // Pause rows are one selector height each, so the tap offset divided by that
                    // height gives row 0 or 1.
                    menuIndex=(y-pauseMenuTopY)/Resources.shopSelectorHeight;
                    canvas.repaint();
                    KeyState.softLeftDown=false;
                    KeyState.softRightDown=false;
                    KeyState.fireDown=true;
                    keyReleased();
                    return;
                }
                break;
            }
            case 4:
                KeyState.fireDown=true;
                keyPressed();
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                // On the message panels the bottom buttons stand for the soft keys, replayed
                // through keyReleased.
                if(Resources.isInBottomLeftButton(x,y))
                {
                    KeyState.softLeftDown=true;
                    KeyState.softRightDown=false;
                    keyReleased();
                    return;
                }

                if(Resources.isInBottomRightButton(x,y))
                {
                    KeyState.softRightDown=true;
                    keyReleased();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts using an equipped spell. The dialog closes at once if a spell was already cast this
     * turn or energy is short; otherwise the cast is recorded, the energy spent, and targetsLeft
     * set for the targeting kinds.
     */
    private static void openItemDialog(AnimationInfo item)
    {
        inputReady=false;
        pendingItem=item;
        menuState=2;
        int cost=BattleStats.calcSpellEnergyCost(pendingItem.getEnergyCostPercent());
        if(BattleStats.hasCastSpell())
        {
            closeItemDialog();
            return;
        }

        if(!BattleStats.hasEnergy(cost))
        {
            closeItemDialog();
            return;
        }

        BattleStats.markSpellCast();
        BattleStats.spendEnergy(cost);
        if(pendingItem.getKind()==10)
        {
            targetsLeft=1;
        }

        if(pendingItem.getKind()==11)
        {
            targetsLeft=3;
        }

        if(pendingItem.getKind()==12)
        {
            targetsLeft=3;
        }

        if(pendingItem.getKind()==13)
        {
            targetsLeft=3;
        }
    }

    /**
     * Returns to the board view and drops the pending spell. Both slide speeds are set to -10.
     */
    private static void closeItemDialog()
    {
        menuState=0;
        pendingItem=null;
        slideSpeedB=-10;
        slideSpeed=-10;
    }

    /**
     * Formats the current reward as a seven-digit, zero-padded string. Each smaller threshold
     * overrides the padding picked before it; for example, 4321 is below 10000, so it gets "000"
     * and becomes "0004321". Values of 1000000 and above get no padding.
     */
    private static void updateScoreText()
    {
        int score=BattleStats.getReward();
        String padding="";
        scoreBuffer.setLength(0);
        if(score<10000000)
        {
            padding="";
        }
        if(score<1000000)
        {
            padding="0";
        }
        if(score<100000)
        {
            padding="00";
        }
        if(score<10000)
        {
            padding="000";
        }
        if(score<1000)
        {
            padding="0000";
        }
        if(score<100)
        {
            padding="00000";
        }
        if(score<10)
        {
            padding="000000";
        }
        scoreBuffer.append(padding);
        scoreBuffer.append(score);
        scoreText=scoreBuffer.toString();
    }
}
