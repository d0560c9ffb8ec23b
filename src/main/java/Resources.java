/*
 * Holds every screen-size layout value, image and sprite that the game's screens draw with, and
 * the small state machines for its scrolling text, its dropping scroll panel and its hint box.
 * applyScreenLayout picks a per-size set of offsets and an enemy x table, and must run before
 * setupEnemy and before the scroll panel is drawn, since both read what it sets. The load/release
 * pairs fill or null groups of static fields for the menu, shop, game and map screens. The draw
 * methods read those fields, so each group must be loaded before the matching draw runs. textLines
 * and scrollViewOffset are shared by all text setters and drawers, and resourcesLoaded serves both
 * as the menu-load guard and as the hint box's loading/continue switch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All members are static, so the class works as one shared store for the running program.
 */
public final class Resources
{
    /**
     * Top edge of the tappable menu area in getMenuItemAt. applyScreenLayout sets it per screen
     * size.
     */
    public static int		menuY						= 0;
    /**
     * Width of the framed panel. It is used to center the panel (panelX), to find the wrap width
     * in setText and setScrollText, and to split menu columns in getMenuItemAt.
     */
    public static int		panelWidth					= 160;
    /**
     * Height of the scroll panel. It stays 120 unless a 480-wide layout sets 200, and
     * setScrollText starts the panel at -panelHeight so it begins fully above the screen.
     */
    private static int		panelHeight					= 120;
    public static int		enemyBaseY						= 0;
    /**
     * Horizontal inset of both iron bars from their screen edges in drawIronBars.
     */
    private static int		ironMargin					= 10;
    /**
     * x of the left long chain in drawScrollPanel. The right chain is placed the same distance in
     * from the right edge.
     */
    public static int		chainOffsetX				= 57;
    public static int		heroX					= 0;
    public static int		heroY					= 0;
    /**
     * Set to -5 only by the 176-wide layout with height up to 205. Every other branch leaves it as
     * it was.
     */
    public static int		yAdjust						= 0;
    
    /**
     * Enemy x position by enemy type, read as enemyValues[type] in setupEnemy. It starts as 22
     * zeros and is replaced by one of the per-size tables below.
     */
    private static int[]	enemyValues					= new int[22];
    
    /**
     * 22 entries, so types 0 to 21 each have a value.
     */
    private static int[]	enemyValues176				= { 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80                                                                         };
    /**
     * Holds 27 values. setupEnemy reads one value by type index.
     */
    private static int[]	enemyValues240x320			= { 140, 100, 100, 140, 100, 140, 140, 110, 120, 100, 140, 140,
            140, 130, 140, 120, 140, 100, 100, 100, 140, 140, 140, 140, 140, 140, 140                                                       };
    
    private static int[]	enemyValues320x240			= { 170, 170, 170, 170, 170, 170, 170, 170, 170, 170, 170, 170,
            170, 170, 170, 170, 170, 170, 170, 170, 170, 170                                                       };
    private static int[]	enemyValues240x400			= { 145, 140, 135, 140, 135, 135, 135, 145, 145, 130, 140, 135,
            140, 140, 135, 140, 135, 135, 137, 137, 140, 135                                                       };
    
    private static int[]	enemyValues320x480			= { 176, 182, 159, 171, 172, 183, 160, 170, 178, 155, 179, 160,
            175, 182, 160, 162, 183, 159, 170, 173, 179, 160                                                       };
    
    private static int[]	enemyValues360x640			= { 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150,
            150, 150, 150, 150, 150, 150, 150, 150, 150, 150                                                       };
    
    private static int[]	enemyValues480x640			= { 272, 272, 245, 256, 261, 268, 244, 261, 267, 222, 272, 244,
            264, 264, 244, 248, 269, 245, 264, 247, 272, 244                                                       };
    
    /**
     * Holds 23 values, one more than most of the other tables.
     */
    private static int[]	enemyValues480x800			= { 245, 245, 245, 245, 245, 245, 245, 245, 245, 245, 245, 245,
            245, 245, 245, 245, 245, 245, 245, 245, 245, 245, 245                                                       };
    
    /**
     * Left x of the centered panel, computed at the end of applyScreenLayout from
     * ScreenLayout.width and panelWidth.
     */
    private static int		panelX;
    /**
     * Wrapped lines that the text view, the scroll panel and the hint box all draw. Each setter
     * replaces the whole vector, so only the most recent text is kept.
     */
    public static Vector	textLines					= null;
    /**
     * Index of the first wrapped line drawn. scrollUp, scrollDown and handleDrag move it, and
     * every text setter resets it to 0.
     */
    private static int		scrollViewOffset			= 0;
    /**
     * Second block of wrapped lines. setHint fills it only for hint kinds 2 to 4, and drawHintBox
     * switches to the two-block layout when it is non-null.
     */
    private static Vector	secondTextLines				= null;
    public static Image		splashImage;
    private static Sprite	menuArrowsSprite;
    public static Image		backgroundImage;
    public static Sprite	selectorSprite;
    
    public static Sprite	explosionSprite;
    
    public static Sprite	tileSprite;
    public static Sprite	liveSprite;
    public static Sprite	shieldSprite;
    public static Sprite	attackSprite;
    public static Sprite	manaSprite;
    public static Sprite	moneySprite;
    public static Sprite	bustSprite;
    
    public static int		liveSpriteWidth;
    private static int		liveSpriteHeight;
    
    public static Image		hitPointLeftImage;
    public static Image		hitPointRightImage;
    public static int		hitPointWidth				= 0;
    public static int		hitPointHeight				= 0;
    
    public static Sprite	statusShieldSprite;
    public static int		statusShieldWidth;
    public static int		statusShieldHeight;
    
    public static Sprite	statusLevelSprite;
    public static int		statusLevelWidth;
    public static int		statusLevelHeight;
    
    public static Image		statusMoneyImage;
    public static int		statusMoneyWidth;
    public static int		statusMoneyHeight;
    
    public static Image		gameBoardImage;
    public static int		gameBoardWidth;
    public static int		gameBoardHeight;
    
    public static Sprite	statusTimeSprite;
    public static int		statusTimeWidth;
    
    public static Image		lockItemImage;
    
    public static Image		ornamentLeftImage;
    public static Image		ornamentRightImage;
    public static int		ornamentRightWidth;
    public static int		ornamentRightHeight			= 30;
    
    public static Sprite	enemyAttackSprite;
    public static Sprite	enemySphereSprite;
    public static Sprite	enemyShieldSprite;
    
    public static int		enemyX					= 0;
    public static int		enemyY					= 0;
    public static int		enemyKind					= 0;
    
    public static Sprite	shieldEffectSprite;
    
    public static Sprite	clubSprite;
    public static Sprite	sphereSprite;
    public static Sprite	heroSprite;
    
    public static Image		mapImage;
    public static Sprite	mapHoleSprite;
    public static Sprite	mapPointsSprite;
    public static Sprite	mapSelectorSprite;
    
    public static Image		lockImage;
    public static int		lockWidth;
    public static int		lockHeight;
    
    public static Sprite	hero1Sprite;
    public static Sprite	hero2Sprite;
    public static Sprite	hero3Sprite;
    
    public static Image		clubSelectorImage;
    
    public static Image		lifeManaImage;
    public static int		lifeManaWidth;
    public static int		lifeManaHeight;
    
    public static Image		shopBackImage;
    public static int		shopBackWidth;
    public static int		shopBackHeight;
    
    public static Sprite	shopIconsSprite;
    public static int		shopIconsWidth;
    public static int		shopIconsHeight;
    
    public static Sprite	shopArrowsSprite;
    public static int		shopArrowsWidth;
    public static int		shopArrowsHeight;
    
    private static Sprite	shopSelectorOnSprite;
    private static Sprite	shopSelectorOffSprite;
    public static int		shopSelectorWidth;
    public static int		shopSelectorHeight;
    
    public static Sprite	shopMagicSprite;
    public static int		shopMagicWidth;
    public static int		shopMagicHeight;
    
    public static Sprite	shopClubsSprite;
    private static int		shopClubsWidth;
    
    public static Sprite	itemIconsSprite;
    public static int		itemIconsWidth;
    public static int		itemIconsHeight;
    
    public static Sprite	shopButtonSprite;
    public static int		shopButtonWidth;
    public static int		shopButtonHeight;
    
    private static Sprite	plusSprite;
    public static int		plusWidth;
    
    private static Image	gameNameImage;
    private static int		gameNameWidth;
    
    private static Image	ironRightImage;
    private static Image	ironLeftImage;
    private static int		ironLeftWidth;
    public static int		ironLeftHeight;
    
    private static Sprite	boardSprite;
    public static int		boardTileWidth;
    public static int		boardTileHeight;
    
    public static Image		chainImage;
    public static int		chainWidth;
    public static int		chainHeight;
    private static int		chainSegmentHeight;
    
    public static Sprite	playIconSprite;
    public static int		playIconWidth;
    
    public static Sprite	menuIconsSprite;
    public static int		menuIconsWidth;
    public static int		menuIconsHeight;
    
    public static Sprite	iconsMenuSprite;
    public static int		iconsMenuWidth;
    public static int		iconsMenuHeight;
    
    private static Sprite	buttonBgSprite;
    private static int		buttonBgWidth;
    private static int		buttonBgHeight;
    
    public static Image		chainLongImage;
    private static int		chainLongWidth;
    public static int		chainLongHeight;
    
    public static Image		shieldBarImage;
    public static Image		boostBarImage;
    public static int		shieldBarHeight;
    
    public static Image		shopCoinsImage;
    public static int		shopCoinsWidth;
    public static int		shopCoinsHeight;
    
    private static Image	rasterImage;
    private static int		rasterWidth;
    private static int		rasterHeight;
    
    public static Sprite	enemySprite;
    public static int		enemyWidth;
    
    private static Image	traderImage;
    
    public static Sprite	flagYellowSprite;
    public static Sprite	flagRedSprite;
    public static int		flagRedWidth;
    public static int		flagRedHeight;
    
    /**
     * Loading animation shown in the hint box. It stays null until loadMenuResources runs, and
     * drawHintBox skips it while null.
     */
    private static Sprite	loadingSprite				= null;
    private static int		loadingWidth				= 0;
    private static int		loadingHeight				= 0;
    /**
     * Extra x offset for the enemy shield. setupEnemy resets it to 0 on every call.
     */
    public static int		enemyShieldOffsetX					= 0;
    static Image	bgTopImage					= null;
    static Image	bgDownImage					= null;
    static Image	ornamentTopLeftImage		= null;
    static Image	ornamentTopRightImage		= null;
    
    /**
     * Tile counts for drawTiledBackground, derived from the raster size in loadMenuResources.
     */
    private static int		bgTilesX					= 0;
    private static int		bgTilesY					= 0;
    /**
     * Precomputed left x of each centered line, filled by setTextLines, so at most 150 wrapped
     * lines fit.
     */
    private static int[]	lineCenterX					= new int[150];
    /**
     * Lines that fit in the view, recomputed on each drawTextLines call.
     */
    private static int		visibleLineCount			= 0;
    private static int		lineCount					= 0;
    /**
     * Lines actually drawn by the last drawTextLines call, the smaller of lineCount and
     * visibleLineCount.
     */
    private static int		drawnLineCount;
    /**
     * y of the last touch position that handleDrag treated as a step point.
     */
    private static int		dragAnchorY					= 0;
    /**
     * Last view height given to drawTextLines or drawTextView. scrollDown uses it to limit the
     * offset.
     */
    private static int		viewportHeight				= 0;
    /**
     * When false, updateScroll and drawScrollPanel return at once.
     */
    private static boolean	scrollActive				= false;
    /**
     * Current top y of the dropping panel, moved by scrollVelocity on each updateScroll call.
     */
    private static int		scrollY						= 0;
    /**
     * Pixels the panel moves per update. Positive moves it down; the sign flips and the size
     * halves as it bounces.
     */
    private static int		scrollVelocity				= 30;
    /**
     * Vertical offset of the text inside the panel, set once in setScrollText so the text block
     * sits in the middle.
     */
    private static int		textOffsetY					= 0;
    /**
     * y where the panel last turned upward. The upward swing is measured from here.
     */
    private static int		bounceY						= 0;
    /**
     * Distance below the text start where the item row is drawn, set by layoutSelectedItems.
     */
    private static int		itemsOffsetY				= 0;
    /**
     * Left x of the centered item row, set by layoutSelectedItems.
     */
    private static int		itemsStartX					= 0;
    /**
     * Up to eight item codes for the scroll panel row. -9999 marks an empty slot, and codes above
     * 49 are clubs.
     */
    private static int[]	selectedItems				= new int[8];
    private static int		selectedCount				= 0;
    /**
     * The trader starts at the right screen edge, using ScreenLayout.width as it is when this
     * class initializes. The reset methods set it again.
     */
    private static int		traderX						= ScreenLayout.width;
    /**
     * Set once the panel first bounces. From then on updateScroll slides the trader left.
     */
    private static boolean	traderReleased				= false;
    /**
     * Wrap width from the last setHint call, also used to center the single-block hint text.
     */
    private static int		textWidth					= 0;
    /**
     * Set true by loadMenuResources and loadGameResources and set false by setHint. While false,
     * loadMenuResources reloads, the hint loading frame advances and the continue prompt stays
     * hidden.
     */
    static boolean			resourcesLoaded				= false;
    /**
     * Whether setHint was asked to show hint text. When false, drawHintBox shows only the loading
     * sprite and, once loaded, the prompt.
     */
    private static boolean	hintVisible					= false;
    /**
     * Current frame of the loading animation, cycled 0, 1, 2 while resources are not yet loaded.
     */
    private static int		loadingFrame				= 0;
    /**
     * Total height of the hint frame, computed in setHint from line counts and sprite heights.
     */
    private static int		hintBoxHeight				= 0;
    /**
     * Which hint was picked: 0 for the first-node hint, otherwise the number in the HINT_ key.
     * Kinds 2 to 4 get icon rows.
     */
    private static int		hintKind					= 0;
    /**
     * x for the hint icon rows. drawHintBox sets it only at its end, so each draw uses the value
     * from the previous draw, and 0 on the first.
     */
    private static int		hintIconX;
    /**
     * The two icon sprites for the current hint, rebuilt on every drawHintBox call from hintKind.
     */
    private static Sprite[]	hintIcons					= new Sprite[2];
    
    /**
     * Sets the layout fields by exact screen size. A size not listed here changes nothing except
     * panelX, so it keeps the field defaults, which match the 240x320 panel values.
     */
    public static void applyScreenLayout(int w, int h)
    {
        // The 176-wide branches differ only in yAdjust: heights up to 205 set it to -5, while 220
        // leaves it unchanged.
        if (w == 176 && h <= 205)
        {
            enemyValues = enemyValues176;
            panelWidth = 120;
            ironMargin = 5;
            chainOffsetX = 37;
            menuY = 65;
            heroX = 40;
            heroY = 10;
            enemyBaseY = 10;
            yAdjust = -5;
        }
        else if (w == 176 && h == 220)
        {
            enemyValues = enemyValues176;
            panelWidth = 120;
            ironMargin = 5;
            chainOffsetX = 37;
            menuY = 65;
            heroX = 40;
            heroY = 10;
            enemyBaseY = 10;
        }
        if (w == 240 && h == 320)
        {
            enemyValues = enemyValues240x320;
            panelWidth = 160;
            ironMargin = 10;
            chainOffsetX = 57;
            menuY = 85;
            heroX = 45;
            heroY = 12;
            enemyBaseY = 12;
        }
        if (w == 240 && h == 400)
        {
            enemyValues = enemyValues240x400;
            panelWidth = 160;
            ironMargin = 10;
            chainOffsetX = 57;
            menuY = 85;
            heroX = 45;
            heroY = 75;
            enemyBaseY = 75;
        }
        if (w == 320 && h == 240)
        {
            enemyValues = enemyValues320x240;
            panelWidth = 160;
            ironMargin = 55;
            chainOffsetX = 100;
            menuY = 65;
            heroX = 120;
            heroY = 10;
            enemyBaseY = 10;
        }
        if (w == 320 && h == 480)
        {
            // The 320x480 size only changes the enemy table and enemyBaseY, and keeps whatever
            // panel and menu values were set before.
            enemyValues = enemyValues320x480;
            enemyBaseY = 50;
        }
        if (w == 360 && h == 640)
        {
            enemyValues = enemyValues360x640;
            panelWidth = 280;
            ironMargin = 5;
            chainOffsetX = 77;
            menuY = 160;
            heroX = 50;
            heroY = 100;
            enemyBaseY = 100;
        }
        // Only the two 480-wide sizes raise panelHeight to 200. Every other size keeps 120 or
        // whatever was set before.
        if (w == 480 && h == 640)
        {
            enemyValues = enemyValues480x640;
            panelWidth = 320;
            ironMargin = 10;
            chainOffsetX = 120;
            menuY = 200;
            heroX = 100;
            heroY = 50;
            enemyBaseY = 50;
            panelHeight = 200;
        }
        if (w == 480 && h == 800)
        {
            enemyValues = enemyValues480x800;
            panelWidth = 320;
            ironMargin = 10;
            chainOffsetX = 120;
            menuY = 200;
            heroX = 100;
            heroY = 120;
            enemyBaseY = 120;
            panelHeight = 200;
        }
        // This uses ScreenLayout.width, not w. For a 240 width with panelWidth 160, panelX is (240
        // - 160) >> 1 = 40.
        panelX = (ScreenLayout.width - panelWidth) >> 1;
    }
    
    /**
     * hero selects one of three hero sprites, and any value other than 0, 1 or 2 leaves heroSprite
     * unchanged. club is zero-based while file names are one-based, so club 0 loads "/club_1.png"
     * and "/sphere_1.png".
     */
    public static void loadHeroAndClubSprites(int hero, int club)
    {
        if (hero == 0)
        {
            heroSprite = RandomSource.loadSprite("/hero_1.png", 6, 1);
        }
        if (hero == 1)
        {
            heroSprite = RandomSource.loadSprite("/hero_2.png", 6, 1);
        }
        if (hero == 2)
        {
            heroSprite = RandomSource.loadSprite("/hero_3.png", 6, 1);
        }
        clubSprite = RandomSource.loadSprite("/club_" + (club + 1) + ".png", 4, 1);
        sphereSprite = RandomSource.loadSprite("/sphere_" + (club + 1) + ".png", 7, 1);
    }
    
    /**
     * Reloads only the club and sphere sprites for a zero-based club index, and prints the index
     * to standard output first.
     */
    public static void loadClubAndSphere(int club)
    {
        System.out.println("ahaaa " + club);
        clubSprite = RandomSource.loadSprite("/club_" + (club + 1) + ".png", 4, 1);
        sphereSprite = RandomSource.loadSprite("/sphere_" + (club + 1) + ".png", 7, 1);
    }
    
    /**
     * Loads all three hero sprites, makes the second one current, and loads the first club, its
     * sphere and the lock image with its size. Call it before getHeroSprite, which only returns
     * these fields.
     */
    public static void loadInitialSprites()
    {
        hero1Sprite = RandomSource.loadSprite("/hero_1.png", 6, 1);
        hero2Sprite = RandomSource.loadSprite("/hero_2.png", 6, 1);
        hero3Sprite = RandomSource.loadSprite("/hero_3.png", 6, 1);
        heroSprite = hero2Sprite;
        clubSprite = RandomSource.loadSprite("/club_1.png", 4, 1);
        sphereSprite = RandomSource.loadSprite("/sphere_1.png", 7, 1);
        hero1Sprite.getWidth();
        hero1Sprite.getHeight();
        lockImage = RandomSource.loadImage("/lock.png");
        lockWidth = lockImage.getWidth();
        lockHeight = lockImage.getHeight();
    }
    
    /**
     * Maps 0, 1 and 2 to the loaded hero sprites and any other value to null. It returns null for
     * a valid index after releaseShopResources has cleared the sprites.
     */
    public static Sprite getHeroSprite(int hero)
    {
        if (hero == 0)
        {
            return hero1Sprite;
        }
        else if (hero == 1)
        {
            return hero2Sprite;
        }
        else if (hero == 2)
        {
            return hero3Sprite;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Sets enemyKind and the enemy's attack and sphere sprites by type, then places and loads the
     * enemy image. It returns true on every path. A type outside 0 to 21 runs no branch and keeps
     * the previous kind and sprites, but it is still used as an index into enemyValues. For
     * example, type 8 on a 240x320 screen loads "/mud_attack.png", sets enemyX to 120 and loads
     * "/enemy_9.png".
     */
    public static boolean setupEnemy(int type)
    {
        enemyShieldOffsetX = 0;
        
        if (type == 0)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 1)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 2)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 3)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 4)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 5)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 6)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 7)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 8)
        {
            // Kind 0 types (8, 10 and 20) each load their own attack sprite and clear the sphere
            // sprite.
            enemyKind = 0;
            enemyAttackSprite = RandomSource.loadSprite("/mud_attack.png", 2, 1);
            enemySphereSprite = null;
        }
        else if (type == 9)
        {
            // Only type 9 sets a shield offset. Every other type leaves the reset to 0 from above
            // in place.
            enemyShieldOffsetX = 3 * 5;
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 10)
        {
            enemyKind = 0;
            enemyAttackSprite = RandomSource.loadSprite("/n_boss_utok_ohniva_gula.png", 2, 1);
            enemySphereSprite = null;
        }
        else if (type == 11)
        {
            // Types 11 and 14 set kind 2 and clear the attack sprite but leave enemySphereSprite
            // as it was from the previous enemy.
            enemyKind = 2;
            enemyAttackSprite = null;
        }
        else if (type == 12)
        {
            // Type 12 is the only kind 3 and the only type that loads an enemy sphere sprite.
            enemyKind = 3;
            enemyAttackSprite = null;
            enemySphereSprite = RandomSource.loadSprite("/sphere_4_enemy.png", 7, 1);
        }
        else if (type == 13)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 14)
        {
            enemyKind = 2;
            enemyAttackSprite = null;
        }
        else if (type == 15)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 16)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 17)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 18)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 19)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        else if (type == 20)
        {
            enemyKind = 0;
            enemyAttackSprite = RandomSource.loadSprite("/n_boss_utok_ohniva_gula2.png", 2, 1);
            enemySphereSprite = null;
        }
        else if (type == 21)
        {
            enemyKind = 1;
            enemyAttackSprite = null;
            enemySphereSprite = null;
        }
        
        // The x comes from the table chosen by applyScreenLayout, so the layout must be applied
        // first, and type must be below that table's length.
        enemyX = enemyValues[type];
        enemyY = enemyBaseY;
        
        // File names are one-based, so type 0 loads "/enemy_1.png". Sprite.getWidth gives the
        // width of one frame.
        enemySprite = RandomSource.loadSprite("/enemy_" + (type + 1) + ".png", 6, 1);
        enemyWidth = enemySprite.getWidth();
        enemySprite.getHeight();
        
        return true;
    }
    
    /**
     * Loads what the shop screen draws: hero portraits, the plus sprite, life/mana art, the shop
     * back image, club icons, the shop button and the club selector. Entry and exit are logged
     * with matching indent and unindent calls.
     */
    public static void loadShopResources()
    {
        IndentLog.printAndIndent("> Resources.loadShopResources()");
        
        hero1Sprite = RandomSource.loadSprite("/hero_1.png", 6, 1);
        hero2Sprite = RandomSource.loadSprite("/hero_2.png", 6, 1);
        hero3Sprite = RandomSource.loadSprite("/hero_3.png", 6, 1);
        plusSprite = RandomSource.loadSprite("/plus.png", 5, 1);
        plusWidth = plusSprite.getWidth();
        plusSprite.getHeight();
        
        lifeManaImage = RandomSource.loadImage("/life_mana.png");
        lifeManaWidth = lifeManaImage.getWidth();
        lifeManaHeight = lifeManaImage.getHeight();
        
        shopBackImage = RandomSource.loadImage("/shp_back.png");
        shopBackWidth = shopBackImage.getWidth();
        shopBackHeight = shopBackImage.getHeight();
        
        shopClubsSprite = RandomSource.loadSprite("/shop_clubs.png", 6, 1);
        shopClubsWidth = shopClubsSprite.getWidth();
        shopClubsSprite.getHeight();
        
        shopButtonSprite = RandomSource.loadSprite("/buton_shop.png", 2, 1);
        shopButtonWidth = shopButtonSprite.getWidth();
        shopButtonHeight = shopButtonSprite.getHeight();
        
        clubSelectorImage = RandomSource.loadImage("/club_selector.png");
        clubSelectorImage.getWidth();
        clubSelectorImage.getHeight();
        
        IndentLog.unindentAndPrint("< Resources.loadShopResources()");
    }
    
    /**
     * Nulls only the three hero sprites and the plus sprite. The other shop images stay
     * referenced, and System.gc is then asked to reclaim what is no longer reachable.
     */
    public static void releaseShopResources()
    {
        IndentLog.printAndIndent("> Resources.releaseShopResources()");
        
        hero1Sprite = null;
        hero2Sprite = null;
        hero3Sprite = null;
        plusSprite = null;
        
        System.gc();
        
        IndentLog.unindentAndPrint("< Resources.releaseShopResources()");
    }
    
    /**
     * Loads the in-game effect sprites, status icons, board, bars and flags, then sets
     * resourcesLoaded, which also lets drawHintBox show its continue prompt.
     */
    public static void loadGameResources()
    {
        IndentLog.printAndIndent("> Resources.loadGameResources()");
        
        explosionSprite = RandomSource.loadSprite("/anim_explosion.png", 4, 1);
        explosionSprite.getWidth();
        explosionSprite.getHeight();
        
        lockItemImage = RandomSource.loadImage("/lock_item.png");
        
        liveSprite = RandomSource.loadSprite("/anim_live.png", 4, 1);
        shieldSprite = RandomSource.loadSprite("/anim_shield.png", 4, 1);
        attackSprite = RandomSource.loadSprite("/anim_attack.png", 4, 1);
        manaSprite = RandomSource.loadSprite("/anim_mana.png", 4, 1);
        moneySprite = RandomSource.loadSprite("/anim_money.png", 4, 1);
        bustSprite = RandomSource.loadSprite("/anim_bust.png", 4, 1);
        
        // The live sprite's frame size is also used by the hint box for its icon rows and spacing.
        liveSpriteWidth = liveSprite.getWidth();
        liveSpriteHeight = liveSprite.getHeight();
        
        shieldEffectSprite = RandomSource.loadSprite("/shield.png", 6, 1);
        enemyShieldSprite = RandomSource.loadSprite("/enemy_shield.png", 6, 1);
        
        RandomSource.loadSprite("/hracia_selektor.png", 4, 1);
        
        RandomSource.loadImage("/bar.png");
        
        statusShieldSprite = RandomSource.loadSprite("/status_shield.png", 2, 1);
        statusShieldWidth = statusShieldSprite.getWidth();
        statusShieldHeight = statusShieldSprite.getHeight();
        
        statusLevelSprite = RandomSource.loadSprite("/status_level.png", 2, 1);
        statusLevelWidth = statusLevelSprite.getWidth();
        statusLevelHeight = statusLevelSprite.getHeight();
        
        statusMoneyImage = RandomSource.loadImage("/status_money.png");
        statusMoneyWidth = statusMoneyImage.getWidth();
        statusMoneyHeight = statusMoneyImage.getHeight();
        
        gameBoardImage = RandomSource.loadImage("/game_board.png");
        gameBoardWidth = gameBoardImage.getWidth();
        gameBoardHeight = gameBoardImage.getHeight();
        
        lifeManaImage = RandomSource.loadImage("/life_mana.png");
        lifeManaWidth = lifeManaImage.getWidth();
        lifeManaHeight = lifeManaImage.getHeight();
        
        statusTimeSprite = RandomSource.loadSprite("/status_time.png", 3, 1);
        statusTimeWidth = statusTimeSprite.getWidth();
        statusTimeSprite.getWidth();
        
        ornamentLeftImage = RandomSource.loadImage("/ornament_left.png");
        ornamentRightImage = RandomSource.loadImage("/ornament_right.png");
        
        // If the right ornament does not load, ornamentRightWidth stays 0 and ornamentRightHeight
        // keeps its default of 30.
        if (ornamentRightImage != null)
        {
            ornamentRightWidth = ornamentRightImage.getWidth();
            ornamentRightHeight = ornamentRightImage.getHeight();
        }
        
        shieldBarImage = RandomSource.loadImage("/shield_bar.png");
        boostBarImage = RandomSource.loadImage("/boost_bar.png");
        shieldBarHeight = shieldBarImage.getHeight();
        
        flagYellowSprite = RandomSource.loadSprite("/vlajkaY.png", 2, 1);
        flagRedSprite = RandomSource.loadSprite("/vlajkaR.png", 2, 1);
        
        RandomSource.loadImage("/vlajkaY.png");
        RandomSource.loadImage("/vlajkaR.png");
        
        flagRedWidth = flagRedSprite.getWidth();
        flagRedHeight = flagRedSprite.getHeight();
        
        // Set only after every load above has returned, so the hint box prompt appears only once
        // loading has finished.
        resourcesLoaded = true;
        
        IndentLog.unindentAndPrint("< Resources.loadGameResources()");
    }
    
    /**
     * Drops the effect and shield sprites and the lock item image. The status, board, bar and flag
     * images stay loaded.
     */
    public static void releaseGameResources()
    {
        IndentLog.printAndIndent("> Resources.releaseGameResources()");
        
        lockItemImage = null;
        explosionSprite = null;
        
        liveSprite = null;
        shieldSprite = null;
        attackSprite = null;
        manaSprite = null;
        moneySprite = null;
        bustSprite = null;
        
        shieldEffectSprite = null;
        enemyShieldSprite = null;
        
        System.gc();
        
        IndentLog.unindentAndPrint("< Resources.releaseGameResources()");
    }
    
    /**
     * node 0 to 9 maps to "/bg_1.png" to "/bg_10.png". Any other node keeps the current
     * backgroundImage.
     */
    public static void loadBackground(int node)
    {
        if (node == 0)
        {
            backgroundImage = RandomSource.loadImage("/bg_1.png");
        }
        if (node == 1)
        {
            backgroundImage = RandomSource.loadImage("/bg_2.png");
        }
        if (node == 2)
        {
            backgroundImage = RandomSource.loadImage("/bg_3.png");
        }
        if (node == 3)
        {
            backgroundImage = RandomSource.loadImage("/bg_4.png");
        }
        if (node == 4)
        {
            backgroundImage = RandomSource.loadImage("/bg_5.png");
        }
        if (node == 5)
        {
            backgroundImage = RandomSource.loadImage("/bg_6.png");
        }
        if (node == 6)
        {
            backgroundImage = RandomSource.loadImage("/bg_7.png");
        }
        if (node == 7)
        {
            backgroundImage = RandomSource.loadImage("/bg_8.png");
        }
        if (node == 8)
        {
            backgroundImage = RandomSource.loadImage("/bg_9.png");
        }
        if (node == 9)
        {
            backgroundImage = RandomSource.loadImage("/bg_10.png");
        }
    }
    
    /**
     * Loads the map picture and its hole, point and selector sprites. releaseMapResources undoes
     * exactly these four.
     */
    public static void loadMapResources()
    {
        mapImage = RandomSource.loadImage("/map.png");
        mapHoleSprite = RandomSource.loadSprite("/map_hole.png", 3, 1);
        mapPointsSprite = RandomSource.loadSprite("/map_points.png", 9, 1);
        mapSelectorSprite = RandomSource.loadSprite("/map_selector.png", 4, 1);
        
    }
    
    /**
     * Nulls the four map fields and asks System.gc to run.
     */
    public static void releaseMapResources()
    {
        mapImage = null;
        mapHoleSprite = null;
        mapPointsSprite = null;
        mapSelectorSprite = null;
        
        System.gc();
    }
    
    /**
     * Resets the clip to the whole screen before the black fill, so the splash is never cut off by
     * an earlier clip. With no splash image only the fill is drawn.
     */
    public static void drawSplash(Graphics g)
    {
        g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenLayout.width, ScreenLayout.height);
        
        if (splashImage == null)
        {
            return;
        }
        // Centers the image. For a 240x320 screen and a 200x100 image it draws at (20, 110).
        int x = (ScreenLayout.width - splashImage.getWidth()) >> 1;
        int y = (ScreenLayout.height - splashImage.getHeight()) >> 1;
        g.drawImage(splashImage, x, y, (Graphics.LEFT | Graphics.TOP));
    }
    
    /**
     * Unlike drawSplash this does not reset the clip, so the fill covers only the current clip
     * area.
     */
    public static void clearScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, ScreenLayout.width, ScreenLayout.height);
    }
    
    /**
     * Does nothing until both iron images are loaded by loadMenuResources. The right bar's x uses
     * the left bar's width: for a 240 width, a 20 px bar and a margin of 10, it sits at 210.
     */
    public static void drawIronBars(int y, Graphics g)
    {
        if (ironLeftImage == null || ironRightImage == null)
        {
            return;
        }
        g.drawImage(ironLeftImage, ironMargin, y, (0));
        g.drawImage(ironRightImage, ScreenLayout.width - ironLeftWidth - ironMargin, y, (0));
    }
    
    /**
     * Draws the title centered 5 px from the top. gameNameImage must already be loaded by
     * loadMenuResources.
     */
    public static void drawGameName(Graphics g)
    {
        g.drawImage(gameNameImage, (ScreenLayout.width - gameNameWidth) >> 1, 5, (0));
    }
    
    /**
     * Loads all menu, shop-frame, chain, trader, loading and background-tile art in one pass,
     * skipped while resourcesLoaded is true. Because setHint clears that flag, calling this after
     * a hint loads everything again.
     */
    public static void loadMenuResources()
    {
        if (!resourcesLoaded)
        {
            selectorSprite = RandomSource.loadSprite("/selector.png", 4, 1);
            selectorSprite.getWidth();
            selectorSprite.getHeight();
            
            menuArrowsSprite = RandomSource.loadSprite("/menu_arrows_UD.png", 2, 1);
            if (menuArrowsSprite != null)
            {
                menuArrowsSprite.getWidth();
                menuArrowsSprite.getHeight();
            }
            
            RandomSource.loadImage("/menu_selection.png");
            
            hitPointLeftImage = RandomSource.loadImage("/hit_point_left.png");
            hitPointRightImage = RandomSource.loadImage("/hit_point_right.png");
            
            hitPointWidth = hitPointLeftImage.getWidth();
            hitPointHeight = hitPointLeftImage.getHeight();
            
            gameNameImage = RandomSource.loadImage("/gameName.png");
            gameNameWidth = gameNameImage.getWidth();
            
            ironRightImage = RandomSource.loadImage("/iron_right.png");
            ironLeftImage = RandomSource.loadImage("/iron_left.png");
            if (ironLeftImage != null)
            {
                ironLeftWidth = ironLeftImage.getWidth();
                ironLeftHeight = ironLeftImage.getHeight();
            }
            
            boardSprite = RandomSource.loadSprite("/board.png", 11, 1);
            boardTileWidth = boardSprite.getWidth();
            boardTileHeight = boardSprite.getHeight();
            
            playIconSprite = RandomSource.loadSprite("/play_icon.png", 2, 1);
            playIconWidth = playIconSprite.getWidth();
            playIconSprite.getHeight();
            
            menuIconsSprite = RandomSource.loadSprite("/menu_icons.png", 6, 1);
            menuIconsWidth = menuIconsSprite.getWidth();
            menuIconsHeight = menuIconsSprite.getHeight();
            
            iconsMenuSprite = RandomSource.loadSprite("/icons_menu.png", 13, 1);
            iconsMenuWidth = iconsMenuSprite.getWidth();
            iconsMenuHeight = iconsMenuSprite.getHeight();
            
            shopIconsSprite = RandomSource.loadSprite("/shop_icons.png", 4, 1);
            shopIconsWidth = shopIconsSprite.getWidth();
            shopIconsHeight = shopIconsSprite.getHeight();
            
            shopBackImage = RandomSource.loadImage("/shp_back.png");
            shopBackWidth = shopBackImage.getWidth();
            shopBackHeight = shopBackImage.getHeight();
            
            shopSelectorOnSprite = RandomSource.loadSprite("/shop_selector_on.png", 3, 1);
            shopSelectorOffSprite = RandomSource.loadSprite("/shop_selector_off.png", 3, 1);
            
            shopSelectorWidth = shopSelectorOnSprite.getWidth();
            shopSelectorHeight = shopSelectorOnSprite.getHeight();
            
            shopCoinsImage = RandomSource.loadImage("/shop_coints.png");
            shopCoinsWidth = shopCoinsImage.getWidth();
            shopCoinsHeight = shopCoinsImage.getHeight();
            
            shopArrowsSprite = RandomSource.loadSprite("/shop_arows.png", 2, 1);
            shopArrowsWidth = shopArrowsSprite.getWidth();
            shopArrowsHeight = shopArrowsSprite.getHeight();
            
            rasterImage = RandomSource.loadImage("/raster.png");
            rasterWidth = rasterImage.getWidth();
            rasterHeight = rasterImage.getHeight();
            
            shopMagicSprite = RandomSource.loadSprite("/shop_magic.png", 23, 1);
            shopMagicWidth = shopMagicSprite.getWidth();
            shopMagicHeight = shopMagicSprite.getHeight();
            
            buttonBgSprite = RandomSource.loadSprite("/buton_bg.png", 2, 1);
            buttonBgWidth = buttonBgSprite.getWidth();
            buttonBgHeight = buttonBgSprite.getHeight();
            
            chainLongImage = RandomSource.loadImage("/chain_long.png");
            chainLongWidth = chainLongImage.getWidth();
            chainLongHeight = chainLongImage.getHeight();
            
            chainImage = RandomSource.loadImage("/chain.png");
            chainWidth = chainImage.getWidth();
            chainHeight = chainImage.getHeight();
            // One third of the chain image. updateScroll, drawScrollPanel and the menu item height
            // all use this segment.
            chainSegmentHeight = chainHeight / 3;
            
            traderImage = RandomSource.loadImage("/trader.png");
            
            loadingSprite = RandomSource.loadSprite("/loading.png", 3, 1);
            loadingWidth = loadingSprite.getWidth();
            loadingHeight = loadingSprite.getHeight();
            
            // One extra tile in each direction covers the remainder. For a 240 width and a 32 px
            // raster, 240 / 32 + 1 = 8 tiles span 256 px.
            bgTilesX = ((ScreenLayout.width / rasterWidth) + 1);
            bgTilesY = ((ScreenLayout.height / rasterHeight) + 1);
            
            bgTopImage = RandomSource.loadImage("/bg_top.png");
            bgDownImage = RandomSource.loadImage("/bg_down.png");
            ornamentTopLeftImage = RandomSource.loadImage("/ornament_top_left.png");
            ornamentTopRightImage = RandomSource.loadImage("/ornament_top_right.png");
            
            itemIconsSprite = RandomSource.loadSprite("/icon_items.png", 2, 1);
            itemIconsWidth = itemIconsSprite.getWidth();
            itemIconsHeight = itemIconsSprite.getHeight();
            
            // The live sprite is loaded here as well, so the hint box has its sizes before the
            // game resources are loaded.
            liveSprite = RandomSource.loadSprite("/anim_live.png", 4, 1);
            liveSpriteWidth = liveSprite.getWidth();
            liveSpriteHeight = liveSprite.getHeight();
        }
        
        // Set even when the loads were skipped, so the flag stays true after this call in both
        // cases.
        resourcesLoaded = true;
    }
    
    /**
     * Resets the clip, then repeats the raster image over a grid of bgTilesX by bgTilesY from the
     * top-left corner, overshooting the right and bottom edges.
     */
    public static void drawTiledBackground(Graphics g)
    {
        g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
        if (rasterImage == null)
        {
            return;
        }
        for (int i = 0; i < bgTilesX; i++)
        {
            for (int j = 0; j < bgTilesY; j++)
            {
                g.drawImage(rasterImage, i * rasterWidth, j * rasterHeight, (0));
            }
        }
    }
    
    /**
     * Builds a box from board sprite frames: frame 0 at top-left, 1 top-right, 9 bottom-left and
     * 10 bottom-right as corners, 2 and 3 along the top and bottom, 5 and 7 down the sides, and 4
     * as fill. It draws nothing until loadMenuResources has loaded the sprite.
     */
    public static void drawBoardFrame(int x, int y, int w, int h, Graphics g)
    {
        if (boardSprite == null)
        {
            return;
        }
        
        // The inner size is the box minus two tiles, held at 0 for boxes narrower or shorter than
        // two tiles.
        int innerWidth = (w < (boardTileWidth << 1) ? 0 : w - (boardTileWidth << 1));
        int innerHeight = (h < (boardTileHeight << 1) ? 0 : h - (boardTileHeight << 1));
        // The count is rounded up by one, so the middle tiles may run past the inner area. For w
        // 100 and 16 px tiles, inner is 68 and countX is 5, filling x+16 to x+96, while the right
        // column starts at x+84 and covers the overshoot.
        int countX = (innerWidth / boardTileWidth) + 1;
        int countY = (innerHeight / boardTileHeight) + 1;
        
        boardSprite.setFrame(0);
        boardSprite.setPosition(x, y);
        boardSprite.paint(g);
        
        for (int i = 0; i < countX; i++)
        {
            boardSprite.setFrame(2);
            boardSprite.setPosition(x + (i + 1) * boardTileWidth, y);
            boardSprite.paint(g);
            
            for (int j = 0; j < countY; j++)
            {
                // The left edge column is drawn only during the first column pass, once per row.
                if (i == 0)
                {
                    boardSprite.setFrame(5);
                    boardSprite.setPosition(x, y + (j + 1) * boardTileHeight);
                    boardSprite.paint(g);
                }
                
                boardSprite.setFrame(4);
                boardSprite.setPosition(x + (i + 1) * boardTileWidth, y + (j + 1) * boardTileHeight);
                boardSprite.paint(g);
                
                // The right edge is pinned to x + tile + innerWidth, not to the tile grid, so the
                // frame's outer width matches w when w is at least two tiles.
                if (i == countX - 1)
                {
                    boardSprite.setFrame(7);
                    boardSprite.setPosition(x + boardTileWidth + innerWidth, y + (j + 1) * boardTileHeight);
                    boardSprite.paint(g);
                }
            }
            
            boardSprite.setFrame(3);
            boardSprite.setPosition(x + (i + 1) * boardTileWidth, y + boardTileHeight + innerHeight);
            boardSprite.paint(g);
        }
        
        // The three remaining corners are drawn last so they sit on top of any edge tiles that
        // overran.
        boardSprite.setFrame(9);
        boardSprite.setPosition(x, y + boardTileHeight + innerHeight);
        boardSprite.paint(g);
        
        boardSprite.setFrame(1);
        boardSprite.setPosition(x + boardTileWidth + innerWidth, y);
        boardSprite.paint(g);
        
        boardSprite.setFrame(10);
        boardSprite.setPosition(x + boardTileWidth + innerWidth, y + boardTileHeight + innerHeight);
        boardSprite.paint(g);
    }
    
    /**
     * Draws a one-row bar from the off-state sprite: left cap frame 0, middle frames 1 and right
     * cap frame 2 placed flush at x + w. For w 100 and 10 px pieces, countX is 80 / 10 + 1 = 9
     * middles spanning x+10 to x+100, and the right cap at x+90 covers the last one. The shop
     * selector sprites must be loaded by loadMenuResources first.
     */
    public static void drawShopSelectorOff(int x, int y, int w, Graphics g)
    {
        int countX = (w - (shopSelectorWidth << 1)) / shopSelectorWidth + 1;
        
        shopSelectorOffSprite.setFrame(0);
        shopSelectorOffSprite.setPosition(x, y);
        shopSelectorOffSprite.paint(g);
        
        for (int i = 0; i < countX; i++)
        {
            shopSelectorOffSprite.setFrame(1);
            shopSelectorOffSprite.setPosition(x + (i + 1) * shopSelectorWidth, y);
            shopSelectorOffSprite.paint(g);
        }
        
        shopSelectorOffSprite.setFrame(2);
        shopSelectorOffSprite.setPosition(x + w - shopSelectorWidth, y);
        shopSelectorOffSprite.paint(g);
    }
    
    /**
     * Same layout and arithmetic as drawShopSelectorOff, using the on-state sprite.
     */
    public static void drawShopSelectorOn(int x, int y, int w, Graphics g)
    {
        int countX = (w - (shopSelectorWidth << 1)) / shopSelectorWidth + 1;
        
        shopSelectorOnSprite.setFrame(0);
        shopSelectorOnSprite.setPosition(x, y);
        shopSelectorOnSprite.paint(g);
        
        for (int i = 0; i < countX; i++)
        {
            shopSelectorOnSprite.setFrame(1);
            shopSelectorOnSprite.setPosition(x + (i + 1) * shopSelectorWidth, y);
            shopSelectorOnSprite.paint(g);
        }
        
        shopSelectorOnSprite.setFrame(2);
        shopSelectorOnSprite.setPosition(x + w - shopSelectorWidth, y);
        shopSelectorOnSprite.paint(g);
    }
    
    /**
     * -9999 means no button and draws nothing. Otherwise it clips to a region two background
     * heights tall in the bottom-right corner, draws background frame 1 flush with the corner,
     * then the icon frame aligned to the same corner. The clip is left set on return, so later
     * drawing must reset it.
     */
    public static void drawBottomRightButton(int iconFrame, Graphics g)
    {
        if (iconFrame == -9999)
        {
            return;
        }
        
        int x = ScreenLayout.width - iconsMenuWidth;
        int y = ScreenLayout.height - iconsMenuHeight;
        
        g.setClip(ScreenLayout.width - buttonBgWidth, ScreenLayout.height - (buttonBgHeight << 1), buttonBgWidth,
                buttonBgHeight << 1);
        
        buttonBgSprite.setFrame(1);
        buttonBgSprite.setPosition(ScreenLayout.width - buttonBgWidth, ScreenLayout.height - buttonBgHeight);
        buttonBgSprite.paint(g);
        
        iconsMenuSprite.setFrame(iconFrame);
        iconsMenuSprite.setPosition(x, y);
        iconsMenuSprite.paint(g);
    }
    
    /**
     * The mirror of drawBottomRightButton for the bottom-left corner, using background frame 0 and
     * the same -9999 skip. The clip is also left set on return.
     */
    public static void drawBottomLeftButton(int iconFrame, Graphics g)
    {
        if (iconFrame == -9999)
        {
            return;
        }
        
        int y = ScreenLayout.height - iconsMenuHeight;
        
        g.setClip(0, ScreenLayout.height - (buttonBgHeight << 1), buttonBgWidth, buttonBgHeight << 1);
        
        buttonBgSprite.setFrame(0);
        buttonBgSprite.setPosition(0, ScreenLayout.height - buttonBgHeight);
        buttonBgSprite.paint(g);
        
        iconsMenuSprite.setFrame(iconFrame);
        iconsMenuSprite.setPosition(0, y);
        iconsMenuSprite.paint(g);
    }
    
    public static void setTextLines(String text, int w)
    {
        scrollViewOffset = 0;
        textLines.setSize(0);
        textLines = RandomSource.wrapText(text, w);
        lineCount = textLines.size();
        
        for (int i = 0; i < lineCount; i++)
        {
            String line = textLines.elementAt(i).toString();
            lineCenterX[i] = (ScreenLayout.width - TextRenderer.measureText(line, 0)) >> 1;
        }
    }
    
    /**
     * Draws with the primary font from scrollViewOffset onward, at the x values cached by
     * setTextLines, so setTextLines must have run for the current text.
     */
    public static void drawTextLines(Graphics g, int y, int h)
    {
        viewportHeight = h;
        // viewportHeight holds the view height in pixels, and scrollDown later reads it. With
        // h = 100 and lineHeight = 20, five lines fit.
        visibleLineCount = h / TextRenderer.lineHeight;
        // drawnLineCount is capped at lineCount. If scrollViewOffset is positive, however, i +
        // scrollViewOffset can run past the last wrapped line.
        drawnLineCount = (lineCount <= visibleLineCount ? lineCount : visibleLineCount);
        
        for (int i = 0; i < drawnLineCount; i++)
        {
            TextRenderer.primaryFont.drawString(g, lineCenterX[i + scrollViewOffset], y + i * TextRenderer.lineHeight,
                    textLines.elementAt(i + scrollViewOffset).toString());
        }
    }
    
    /**
     * Wraps through the shared text layout at panelWidth - 10, so 150 px for a 160 px panel, and
     * scrolls back to the top.
     */
    public static void setText(String text)
    {
        MainMidlet.textLayout.clear();
        textLines = null;
        scrollViewOffset = 0;
        int w = panelWidth - 10;
        textLines = MainMidlet.textLayout.wrapText(text, w);
    }
    
    /**
     * The wrapped line count minus two. It is negative for fewer than two lines, which scrollDown
     * clamps to 0.
     */
    public static int getMaxScroll()
    {
        return textLines.size() - 2;
    }
    
    public static void scrollUp()
    {
        scrollViewOffset--;
        
        if (scrollViewOffset < 0)
        {
            scrollViewOffset = 0;
        }//if scrollViewOffset < 0
    }
    
    public static void scrollDown()
    {
        // Two line heights are kept back from the visible count. With viewportHeight 100 and
        // lineHeight 20, visibleCount is (100 - 40) / 20 = 3.
        int visibleCount = (viewportHeight - (TextRenderer.lineHeight << 1)) / TextRenderer.lineHeight;
        // For example, with 12 wrapped lines, getMaxScroll is 10, and with visibleCount 3 the
        // offset stops at 7.
        int maxScroll = getMaxScroll() - visibleCount;
        
        if (maxScroll < 0)
        {
            maxScroll = 0;
        }//if maxScroll < 0
        
        scrollViewOffset++;
        
        if (scrollViewOffset > maxScroll)
        {
            scrollViewOffset = maxScroll;
        }//if offset > maxScroll
    }
    
    /**
     * Call on touch-down so handleDrag measures movement from this y.
     */
    public static void setDragAnchor(int y)
    {
        dragAnchorY = y;
    }
    
    /**
     * Steps at most one line per call once the finger has moved a full line height, then
     * re-anchors at the new y, so one long move gives one step per event. For anchor 200, y 170
     * and lineHeight 20, distance 30 calls scrollDown and the anchor becomes 170, returning true.
     */
    public static boolean handleDrag(int y)
    {
        int distance = dragAnchorY - y;
        
        if (Math.abs(distance) >= TextRenderer.lineHeight)
        {
            if (distance < 0)
            {
                scrollUp();
            }
            
            if (distance > 0)
            {
                scrollDown();
            }
            
            dragAnchorY = y;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Draws from scrollViewOffset through the shared text layout with centering on only for this
     * call. It records viewHeight so scrollDown limits scrolling to this view, and returns early
     * when there are no lines.
     */
    public static void drawTextView(Graphics g, int x, int y, int viewHeight)
    {
        if (textLines.size() < 1)
        {
            return;
        }
        
        viewportHeight = viewHeight;
        
        MainMidlet.textLayout.centerLines = true;
        MainMidlet.textLayout.drawLines(textLines, scrollViewOffset, x, y, 0, viewHeight, g);
        MainMidlet.textLayout.centerLines = false;
    }
    
    /**
     * The hit test covers only the lowest background height, although drawing clips to two. The
     * bounds are strict, so x = 0 and the exact top row miss.
     */
    public static boolean isInBottomLeftButton(int x, int y)
    {
        if (y > ScreenLayout.height - buttonBgHeight && x > 0 && x < buttonBgWidth)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * The right-corner match for isInBottomLeftButton, with strict bounds and the same
     * single-height hit area.
     */
    public static boolean isInBottomRightButton(int x, int y)
    {
        if (y > ScreenLayout.height - buttonBgHeight && x > ScreenLayout.width - buttonBgWidth && x < ScreenLayout.width)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Row 0 is the first band of menuItemHeight below menuY, and row 1 is split into thirds of
     * panelWidth across the centered panel, returning the third's index plus one. For tiles 16
     * high, chainHeight 30, menuY 85, a 240 screen and panelWidth 160, y 160 and x 100 give 1 + 60
     * / 53 = 2. Points on a band boundary or outside the panel return -1.
     */
    public static int getMenuItemAt(int x, int y)
    {
        // One menu item is three board tiles plus one chain segment tall.
        int menuItemHeight = (boardTileHeight * 3) + (chainHeight / 3);
        
        if (y <= menuY)
        {
            return -1;
        }
        
        if (y > menuY && y < menuY + menuItemHeight)
        {
            return 0;
        }
        
        if (y > menuY + menuItemHeight && y < menuY + menuItemHeight + menuItemHeight)
        {
            int marginX = (ScreenLayout.width - panelWidth) >> 1;
            
            if (x > marginX && x < ScreenLayout.width - marginX)
            {
                return 1 + ((x - marginX) / (panelWidth / 3));
            }
        }
        
        return -1;
    }
    
    /**
     * Marks all eight slots empty with -9999 and restarts filling at slot 0.
     */
    public static void clearSelectedItems()
    {
        for (int i = 0; i < 8; i++)
        {
            selectedItems[i] = -9999;
        }//for
        
        selectedCount = 0;
    }
    
    /**
     * Fills slots in order, but the count is capped at 7, so the eighth add and every later one
     * all write slot 7, each replacing the one before.
     */
    public static void addSelectedItem(int itemCode)
    {
        selectedItems[selectedCount] = itemCode;
        
        selectedCount++;
        
        if (selectedCount > 7)
        {
            selectedCount = 7;
        }//if
    }
    
    /**
     * Sums the widths of the filled slots and centers the row on screen. Two clubs 30 wide and one
     * magic item 20 wide give 80 px, so on 240 px the row starts at x 80. The vertical offset
     * places the row (lines - 2) line heights below the text start.
     */
    public static void layoutSelectedItems()
    {
        int totalW = 0;
        itemsOffsetY = (textLines.size() - 2) * TextRenderer.lineHeight;
        
        for (int i = 0; i < 8; i++)
        {
            if (selectedItems[i] != -9999)
            {
                // Codes from 50 upward are clubs, as in drawScrollPanel.
                if (selectedItems[i] > 49)
                {
                    totalW += shopClubsWidth;
                }
                else
                {
                    totalW += shopMagicWidth;
                } //else
            }
        }//for
        
        itemsStartX = (ScreenLayout.width - totalW) >> 1;
    }
    
    /**
     * Clears the text and selected items, puts the panel back above the screen with its starting
     * velocity, and stops the animation by clearing scrollActive.
     */
    public static void resetScroll()
    {
        MainMidlet.textLayout.clear();
        textLines = null;
        scrollViewOffset = 0;
        scrollY = -panelHeight;
        bounceY = 0;
        scrollVelocity = 30;
        clearSelectedItems();
        scrollActive = false;
        traderReleased = false;
        traderX = ScreenLayout.width;
    }
    
    /**
     * Wraps text for the panel interior and starts the drop animation from -panelHeight. The wrap
     * width is panelWidth minus two board tiles plus 10, so 138 px for a 160 px panel with 16 px
     * tiles.
     */
    public static void setScrollText(String text)
    {
        MainMidlet.textLayout.clear();
        textLines = null;
        scrollViewOffset = 0;
        
        int textW = panelWidth - (boardTileWidth << 1) + 10;
        textLines = MainMidlet.textLayout.wrapText(text, textW);
        
        scrollY = -panelHeight;
        bounceY = 0;
        scrollVelocity = 30;
        // Centers the block by the getMaxScroll line count: for panelHeight 120, 6 lines of 20 px
        // give (120 - 80) >> 1 = 20.
        textOffsetY = (panelHeight - (getMaxScroll() * TextRenderer.lineHeight)) >> 1;
        
        // Any items added before this call are cleared, so items must be added after it and then
        // laid out with layoutSelectedItems.
        clearSelectedItems();
        scrollActive = true;
        traderReleased = false;
        traderX = ScreenLayout.width;
    }
    
    /**
     * Advances the drop by one step per call. The panel falls until it passes the chain limit,
     * then turns upward. Once it has risen four steps above the turn point it turns down at half
     * speed, so 30 becomes 15, then 7, 3, 1 and finally 0, where it stops.
     */
    public static void updateScroll()
    {
        if (!scrollActive)
        {
            return;
        }
        
        scrollY += scrollVelocity;
        
        // Turns the rising panel back down at half speed. With bounceY 180 and velocity -30, the
        // turn comes once scrollY drops below 60.
        if (scrollVelocity < 0 && scrollY < bounceY + (scrollVelocity << 2))
        {
            scrollVelocity = -scrollVelocity;
            scrollVelocity = scrollVelocity >> 1;
        }//if
        
        // The limit is the long chain height minus one segment, less the current velocity. With
        // chainLongHeight 200 and segment 10, a panel falling at 30 turns at the first y above
        // 160.
        if (scrollY > (chainLongHeight - chainSegmentHeight) - scrollVelocity)
        {
            bounceY = scrollY;
            scrollVelocity = -scrollVelocity;
            traderReleased = true;
        }
        
        // Slides the trader 20 px per call until it reaches the middle of the screen. On a 240 px
        // screen it stops at x 120.
        if (traderReleased && traderX > ScreenLayout.width >> 1)
        {
            traderX -= 20;
        }//if
    }
    
    /**
     * Draws one frame of the scroll panel: the tiled background, the board frame at scrollY, two
     * long chains ending one segment below the panel top, the wrapped text, the item row and the
     * trader. It does nothing until setScrollText has made it active.
     */
    public static void drawScrollPanel(Graphics g)
    {
        if (!scrollActive)
        {
            return;
        }
        
        drawTiledBackground(g);
        
        int panelTop = scrollY;
        int x, y;
        
        drawBoardFrame(panelX, panelTop, panelWidth, panelHeight, g);
        
        if (chainLongImage != null)
        {
            // Each chain's bottom sits at panelTop + chainSegmentHeight, so the chain overlaps the
            // panel's top edge by one segment and moves with it.
            g.drawImage(chainLongImage, chainOffsetX, panelTop + chainSegmentHeight - chainLongHeight, (0));
            g.drawImage(chainLongImage, (ScreenLayout.width - chainOffsetX) - chainLongWidth,
                    panelTop + chainSegmentHeight - chainLongHeight, (0));
        }
        
        x = panelX;
        y = panelTop + textOffsetY;
        // The text is inset by the width of one space from the panel's left edge.
        int textInsetX = TextRenderer.measureText(" ", 0);
        
        MainMidlet.textLayout.centerLines = true;
        MainMidlet.textLayout.drawLines(textLines, scrollViewOffset, x + textInsetX, y, panelWidth, ScreenLayout.height, g);
        MainMidlet.textLayout.centerLines = false;
        // The clip is reset after wrapped drawing because drawLines may leave a narrower clip
        // behind, which would cut off the items and the trader.
        g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
        
        x = itemsStartX;
        
        for (int i = 0; i < 8; i++)
        {
            if (selectedItems[i] != -9999)
            {
                // Club codes start at 50, so code 50 draws club frame 0. Magic codes are used
                // directly as frames.
                if (selectedItems[i] > 49)
                {
                    shopClubsSprite.setFrame(selectedItems[i] - 50);
                    shopClubsSprite.setPosition(x, panelTop + textOffsetY + itemsOffsetY);
                    shopClubsSprite.paint(g);
                    x += shopClubsWidth;
                }//if selected
                else if (selectedItems[i] < 49)
                {
                    shopMagicSprite.setFrame(selectedItems[i]);
                    shopMagicSprite.setPosition(x, panelTop + textOffsetY + itemsOffsetY);
                    shopMagicSprite.paint(g);
                    
                    x += shopMagicWidth;
                }//else
            }//if
        }//for
        
        g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
        
        if (traderImage != null)
        {
            // Half of the trader image hangs below the bottom edge, raised by 20: with a 320 px
            // screen and a 100 px image, it is drawn at y 250.
            g.drawImage(traderImage, traderX,
                    (ScreenLayout.height - traderImage.getHeight()) + (traderImage.getHeight() >> 1) - 20, (0));
        }//if
        
    }
    
    /**
     * Picks a hint by battle level and node, wraps its text, and sizes the hint box. Below level
     * 5, node 0 always gets HINT_1 with hintKind 0, and other nodes draw the number from
     * RandomSource. From level 5 up, the number is 4 plus a RandomSource value. It also clears
     * resourcesLoaded, so the box shows the loading animation until a loader sets the flag again.
     */
    public static void setHint(boolean showHint, int textW)
    {
        String hintString = null;
        
        hintKind = 0;
        textLines = null;
        secondTextLines = null;
        
        if (BattleStats.getLevel() < 5)
        {
            if (GameCanvas.getCurrentNode() == 0)
            {
                hintString = MainMidlet.textResources.getString("HINT_1");
            }
            else
            {
                hintKind = 2 + RandomSource.nextInt(BattleStats.getLevel());
                hintString = MainMidlet.textResources.getString("HINT_" + hintKind);
            }
        }
        else
        {
            hintKind = 4 + RandomSource.nextInt(10);
            hintString = MainMidlet.textResources.getString("HINT_" + hintKind);
        } //else
        
        // Kinds 2 to 4 show two illustrated sections. textLines ends up holding the HINT_k_1 text
        // and secondTextLines the HINT_k_2 text, both wrapped with RandomSource.wrapText.
        if (hintKind > 1 && hintKind < 5)
        {
            MainMidlet.textLayout.clear();
            textLines = null;
            secondTextLines = null;
            scrollViewOffset = 0;
            
            textWidth = textW;
            resourcesLoaded = false;
            
            textLines = MainMidlet.textLayout.wrapText(hintString, textW);
            
            String s = MainMidlet.textResources.getString("HINT_" + hintKind + "_1");
            textLines = RandomSource.wrapText(s, textW);
            
            s = MainMidlet.textResources.getString("HINT_" + hintKind + "_2");
            secondTextLines = RandomSource.wrapText(s, textW);
        } //if
        else
        {
            MainMidlet.textLayout.clear();
            textLines = null;
            scrollViewOffset = 0;
            
            textWidth = textW;
            resourcesLoaded = false;
            
            textLines = MainMidlet.textLayout.wrapText(hintString, textW);
        } //else
        
        if (showHint)
        {
            hintVisible = true;
            // A single-block hint reserves four extra line heights plus the loading sprite: 3
            // lines of 20 px with a 30 px loading sprite give 7 * 20 + 30 = 170.
            hintBoxHeight = ((textLines.size() + 4) * TextRenderer.lineHeight) + loadingHeight;
            
            if (hintKind > 1 && hintKind < 5)
            {
                // The two-block layout reserves two live-sprite rows and five spare lines: 24 px
                // sprites with 2 and 3 lines of 20 px give 48 + 10 * 20 = 248.
                hintBoxHeight = ((liveSpriteHeight << 1) + ((textLines.size() + secondTextLines.size() + 5) * TextRenderer.lineHeight));
            }
        }
        
        if (!showHint)
        {
            hintVisible = false;
            // A hidden hint needs room only for the loading sprite and the prompt: 5 * lineHeight
            // + loadingHeight.
            hintBoxHeight = (5 * TextRenderer.lineHeight) + loadingHeight;
        }
    }
    
    /**
     * Draws the full-screen hint box from what setHint prepared: a dark fill, a board frame inset
     * 10 px on each side, an optional loading animation, the hint text with optional icon rows,
     * and the continue prompt once resources are loaded.
     */
    public static void drawHintBox(Graphics g)
    {
        String s = null;
        // Subtraction binds tighter than >>, so the box is centered: (320 - 170) >> 1 = 75.
        int x, y = ScreenLayout.height - hintBoxHeight >> 1;
        
        g.setColor(0x051A2E);
        g.fillRect(0, 0, ScreenLayout.width, ScreenLayout.height);
        drawBoardFrame(10, y, ScreenLayout.width - 20, hintBoxHeight, g);
        
        y += TextRenderer.lineHeight;
        hintIcons[0] = null;
        hintIcons[1] = null;
        
        if (hintVisible)
        {
            if (hintKind == 2)
            {
                hintIcons[0] = attackSprite;
                hintIcons[1] = shieldSprite;
            } //if
            else if (hintKind == 3)
            {
                hintIcons[0] = liveSprite;
                hintIcons[1] = manaSprite;
            } //else
            else if (hintKind == 4)
            {
                hintIcons[0] = moneySprite;
                hintIcons[1] = bustSprite;
            } //else
            else
            {
                hintIcons[0] = null;
                hintIcons[1] = null;
            }
        }
        
        // The loading sprite takes the place of the icons whenever no icon pair was chosen, that
        // is for hidden hints and for kinds other than 2 to 4.
        if (hintIcons[0] == null || hintIcons[1] == null)
        {
            if (loadingSprite != null)
            {
                if (!resourcesLoaded)
                {
                    // The loading strip has 3 frames.
                    if (++loadingFrame > 2)
                        loadingFrame = 0;
                } //if
                
                // Once resourcesLoaded is true the frame stops advancing, and the last frame stays
                // on screen.
                loadingSprite.setFrame(loadingFrame);
                loadingSprite.setPosition((ScreenLayout.width - loadingWidth) >> 1, y);
                loadingSprite.paint(g);
                y += loadingHeight + TextRenderer.lineHeight;
            } //if
        } //if
        
        if (textLines != null && hintVisible)
        {
            // The single block is centered within textWidth. The two-block form puts a row of
            // three icons above each block and draws each line centered on screen.
            if (secondTextLines == null)
            {
                x = ((ScreenLayout.width - textWidth) >> 1);
                MainMidlet.textLayout.centerLines = true;
                MainMidlet.textLayout.drawLines(textLines, scrollViewOffset, x, y, textWidth, ScreenLayout.height, g);
                MainMidlet.textLayout.centerLines = false;
                y += (textLines.size() - 1) * TextRenderer.lineHeight;
            } //if
            else
            {
                x = hintIconX;
                drawSpriteRow(hintIcons[0], x, y, g);
                y += liveSpriteHeight;
                drawLines(g, y, textLines);
                y += (textLines.size() + 1) * TextRenderer.lineHeight;
                drawSpriteRow(hintIcons[1], x, y, g);
                y += liveSpriteHeight;
                drawLines(g, y, secondTextLines);
                y += (secondTextLines.size() + 1) * TextRenderer.lineHeight;
            } //else
        } //if
        
        // The prompt appears only after a loader has set resourcesLoaded again since setHint
        // cleared it.
        if (resourcesLoaded)
        {
            s = "PRESS TO CONTINUE";
            TextRenderer.drawText(s, (ScreenLayout.width - TextRenderer.measureText(s, 0)) >> 1, y, 0, g);
        }//if
        
        // Three live-sprite widths centered on screen: on 240 px with 24 px sprites, the rows
        // start at 84. The next draw reads this value.
        hintIconX = (ScreenLayout.width - (liveSpriteWidth * 3)) >> 1;
    }
    
    /**
     * Draws each line centered on its own measured primary-font width, one line height apart,
     * starting at y.
     */
    private static void drawLines(Graphics g, int y, Vector lines)
    {
        int x;
        String s;
        for (int i = 0; i < lines.size(); i++)
        {
            s = lines.elementAt(i).toString();
            x = (ScreenLayout.width - TextRenderer.primaryFont.measureString(s)) >> 1;
            TextRenderer.drawText(s, x, y, 0, g);
            y += TextRenderer.lineHeight;
        } //for
    }
    
    /**
     * Paints frame 0 of s three times in a row. The spacing comes from liveSpriteWidth, not from
     * s, so wider or narrower icons overlap or leave gaps. A null sprite draws nothing.
     */
    private static void drawSpriteRow(Sprite s, int x, int y, Graphics g)
    {
        if (s == null)
        {
            return;
        }
        
        for (int i = 0; i < 3; i++)
        {
            s.setFrame(0);
            s.setPosition(x, y);
            s.paint(g);
            
            x += liveSpriteWidth;
        } //for
    }//drawSpriteRow
}
