/*
 * Runs the world-map screen of a MIDP game. It places node markers for the detected screen size,
 * tracks which nodes are hidden, visible or cleared, moves a cursor between linked nodes, and from
 * the chosen node starts a battle, opens the shop or shows a bonus description. Map progress is
 * kept in static arrays shared by every instance, so a new GameCanvas or applyBattleResult
 * continues from what earlier code left. Each save slot is a record store that saveGame rewrites
 * whole and loadGame reads back in the same field order. tick, paint and keyPressed switch on one
 * state number: 0 loads resources, 1 is map navigation, 2 is the end-of-game fade, 3 and 4 show a
 * scrolling text panel, and 5 is name entry for the high-score table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas implements Scene
{
	/**
	 * Subtracted from the current node's position when the selector sprite is placed, so it sits
	 * over the marker. configureLayout sets it to 3, 4 or 6 depending on the screen size.
	 */
	private static int iCurX;
	private static int iCurY;
	/**
	 * Reused buffer that holds the GAME_DONE text; tick clears and refills it each time state 0
	 * runs.
	 */
	private static StringBuffer gameDoneText;
	/**
	 * Marker coordinates indexed by node, pointing at one of the per-resolution tables below once
	 * configureLayout finds a match.
	 */
	private static int nodePositions[][];
	private static int a176x220[][] = {
		{20, 174}, {13, 162}, {24, 157}, {32, 183}, {44, 191}, {55, 193}, {81, 195},
		{109, 193}, {67, 188}, {82, 184}, {97, 187}, {124, 189}, {135, 179}, {144, 169}, {149, 162}, {136, 159},
		{125, 163}, {111, 156}, {92, 149}, {66, 137}, {53, 142}, {43, 147}, {20, 144}, {29, 133}, {36, 147},
		{50, 139}, {43, 123}, {25, 118}, {29, 100}, {48, 105}, {41, 91}, {15, 82}, {1, 72}, {16, 66}, {39, 75},
		{47, 66}, {61, 57}, {76, 71}, {98, 80}, {116, 84}, {135, 94}, {145, 99}, {145, 114}, {128, 119}, {128, 132},
		{152, 131}, {136, 141}, {117, 144}, {96, 142}, {83, 137}, {159, 92}, {161, 81}, {162, 65}, {139, 75},
		{76, 56}, {96, 56}, {118, 57}, {138, 47}, {148, 39}, {159, 24}, {61, 42}, {63, 26}, {79, 26}, {104, 31},
		{129, 32}, {143, 31}, {95, 20}, {106, 9}, {117, 22}
	};
	private static int a320x240[][] = {
		{92, 174}, {85, 162}, {96, 157}, {104, 183}, {116, 191}, {127, 193}, {153, 196},
		{181, 192}, {139, 188}, {154, 184}, {169, 187}, {196, 189}, {207, 179}, {216, 169}, {221, 162}, {208, 159},
		{197, 163}, {183, 156}, {164, 149}, {138, 137}, {125, 142}, {115, 147}, {92, 144}, {101, 133}, {108, 139},
		{122, 131}, {115, 115}, {97, 110}, {101, 93}, {120, 97}, {113, 83}, {87, 74}, {73, 64}, {88, 58}, {111, 67},
		{119, 58}, {133, 57}, {148, 71}, {170, 80}, {188, 83}, {207, 94}, {217, 99}, {217, 114}, {200, 119},
		{200, 132}, {224, 131}, {208, 141}, {189, 144}, {168, 142}, {155, 137}, {231, 93}, {233, 81}, {234, 65},
		{211, 75}, {148, 56}, {168, 56}, {190, 57}, {210, 47}, {220, 39}, {231, 24}, {133, 42}, {135, 26},
		{151, 26}, {176, 31}, {201, 32}, {215, 31}, {167, 20}, {178, 9}, {189, 22}
	};
	private static int a240x320[][] = {
		{24, 243}, {20, 229}, {35, 212}, {41, 247}, {56, 256}, {78, 262}, {115, 266},
		{150, 258}, {95, 253}, {113, 248}, {131, 253}, {177, 255}, {184, 240}, {195, 230}, {209, 224}, {189, 216},
		{172, 220}, {143, 209}, {117, 200}, {92, 186}, {77, 189}, {59, 199}, {29, 193}, {40, 174}, {52, 189},
		{68, 174}, {59, 155}, {40, 148}, {36, 129}, {66, 129}, {53, 112}, {21, 100}, {8, 89}, {23, 82}, {53, 94},
		{65, 78}, {81, 78}, {103, 96}, {131, 107}, {161, 113}, {178, 123}, {197, 132}, {196, 158}, {183, 164},
		{173, 174}, {204, 178}, {183, 191}, {157, 195}, {132, 194}, {110, 186}, {218, 125}, {219, 107}, {226, 91},
		{190, 105}, {103, 76}, {134, 75}, {163, 76}, {186, 64}, {202, 52}, {213, 33}, {86, 54}, {90, 34}, {116, 35},
		{143, 42}, {173, 42}, {193, 42}, {130, 25}, {148, 18}, {162, 30}
	};
	private static int a240x348[][] = {
		{24, 275}, {20, 261}, {35, 244}, {41, 279}, {56, 288}, {78, 294}, {115, 298},
		{150, 290}, {95, 285}, {113, 280}, {131, 285}, {177, 287}, {184, 272}, {195, 262}, {209, 256}, {189, 248},
		{172, 252}, {143, 241}, {117, 232}, {92, 218}, {77, 221}, {59, 231}, {29, 225}, {40, 206}, {52, 221},
		{68, 206}, {59, 187}, {40, 180}, {36, 161}, {66, 161}, {53, 144}, {21, 132}, {8, 121}, {23, 114}, {53, 126},
		{65, 110}, {81, 110}, {103, 128}, {131, 139}, {161, 145}, {178, 155}, {197, 164}, {196, 190}, {183, 196},
		{173, 206}, {204, 210}, {183, 223}, {157, 227}, {132, 226}, {110, 218}, {218, 157}, {219, 139}, {226, 123},
		{190, 137}, {103, 108}, {134, 107}, {163, 108}, {186, 96}, {202, 84}, {213, 65}, {86, 86}, {90, 66},
		{116, 67}, {143, 74}, {173, 74}, {193, 74}, {130, 57}, {148, 50}, {162, 62}
	};
	private static int a240x400[][] = {
		{24, 275}, {20, 261}, {35, 244}, {41, 279}, {56, 288}, {78, 294}, {115, 298},
		{150, 290}, {95, 285}, {113, 280}, {131, 285}, {177, 287}, {184, 272}, {195, 262}, {209, 256}, {189, 248},
		{172, 252}, {143, 241}, {117, 232}, {92, 218}, {77, 221}, {59, 231}, {29, 225}, {40, 206}, {52, 221},
		{68, 206}, {59, 187}, {40, 180}, {36, 161}, {66, 161}, {53, 144}, {21, 132}, {8, 121}, {23, 114}, {53, 126},
		{65, 110}, {81, 110}, {103, 128}, {131, 139}, {161, 145}, {178, 155}, {197, 164}, {196, 190}, {183, 196},
		{173, 206}, {204, 210}, {183, 223}, {157, 227}, {132, 226}, {110, 218}, {218, 157}, {219, 139}, {226, 123},
		{190, 137}, {103, 108}, {134, 107}, {163, 108}, {186, 96}, {202, 84}, {213, 65}, {86, 86}, {90, 66},
		{116, 67}, {143, 74}, {173, 74}, {193, 74}, {130, 57}, {148, 50}, {162, 62}
	};
	private static int a320x480[][] = {
		{37, 356}, {24, 340}, {44, 327}, {59, 375}, {78, 387}, {100, 392}, {147, 400},
		{198, 392}, {125, 383}, {154, 378}, {176, 383}, {231, 384}, {245, 362}, {259, 348}, {275, 338}, {252, 328},
		{229, 338}, {192, 321}, {158, 308}, {118, 290}, {92, 300}, {69, 307}, {35, 303}, {46, 276}, {66, 284},
		{93, 275}, {79, 248}, {54, 238}, {45, 208}, {87, 212}, {74, 187}, {28, 171}, {6, 149}, {31, 139}, {71, 158},
		{87, 140}, {110, 138}, {138, 163}, {174, 181}, {211, 186}, {243, 205}, {266, 215}, {264, 243}, {236, 252},
		{227, 276}, {273, 273}, {248, 293}, {215, 300}, {175, 296}, {145, 289}, {295, 204}, {286, 179}, {296, 148},
		{254, 171}, {148, 136}, {178, 135}, {214, 134}, {242, 123}, {269, 102}, {287, 77}, {109, 112}, {117, 80},
		{157, 80}, {193, 88}, {232, 89}, {256, 88}, {178, 66}, {195, 55}, {212, 71}
	};
	private static int a480x800[][] = {
		{53, 538}, {34, 512}, {62, 491}, {83, 558}, {112, 580}, {150, 590}, {221, 602},
		{300, 586}, {186, 576}, {229, 566}, {267, 575}, {345, 579}, {367, 547}, {395, 525}, {414, 509}, {379, 494},
		{343, 507}, {294, 487}, {238, 462}, {180, 436}, {137, 449}, {107, 462}, {52, 456}, {72, 420}, {93, 435},
		{133, 418}, {118, 371}, {82, 358}, {72, 315}, {132, 323}, {108, 278}, {37, 258}, {4, 226}, {44, 210},
		{103, 237}, {127, 211}, {163, 207}, {200, 245}, {257, 268}, {323, 282}, {362, 307}, {397, 323}, {395, 362},
		{362, 377}, {332, 395}, {403, 424}, {370, 441}, {328, 452}, {277, 452}, {229, 436}, {431, 309}, {432, 271},
		{442, 230}, {377, 260}, {216, 206}, {270, 202}, {336, 202}, {375, 181}, {407, 154}, {436, 118}, {163, 164},
		{167, 124}, {232, 123}, {285, 137}, {340, 133}, {381, 134}, {265, 101}, {291, 77}, {313, 102}
	};
	private static int a480x640[][] = {
		{48, 496}, {37, 460}, {65, 441}, {81, 507}, {110, 530}, {148, 540}, {219, 552},
		{300, 536}, {187, 524}, {225, 514}, {258, 526}, {350, 528}, {368, 497}, {390, 475}, {410, 460}, {377, 444},
		{345, 457}, {291, 435}, {236, 413}, {181, 385}, {152, 393}, {115, 410}, {50, 411}, {83, 370}, {103, 388},
		{134, 365}, {118, 322}, {81, 307}, {72, 262}, {131, 274}, {110, 232}, {41, 208}, {8, 176}, {39, 162},
		{104, 186}, {130, 160}, {164, 159}, {205, 197}, {268, 226}, {319, 234}, {361, 258}, {395, 271}, {393, 319},
		{356, 329}, {343, 366}, {406, 369}, {370, 391}, {314, 403}, {261, 397}, {222, 385}, {433, 263}, {419, 220},
		{444, 177}, {376, 212}, {213, 153}, {269, 154}, {327, 153}, {377, 129}, {406, 103}, {438, 54}, {163, 116},
		{168, 72}, {229, 71}, {285, 86}, {341, 84}, {380, 84}, {259, 49}, {293, 32}, {320, 59}
	};
	private static int a360x640[][] = {
		{40, 443}, {25, 420}, {47, 406}, {63, 458}, {83, 476}, {111, 483}, {161, 491},
		{224, 480}, {139, 472}, {166, 463}, {193, 471}, {263, 471}, {276, 446}, {293, 434}, {312, 422}, {285, 409},
		{256, 421}, {217, 402}, {172, 384}, {133, 367}, {103, 377}, {83, 386}, {41, 383}, {58, 353}, {75, 367},
		{101, 350}, {88, 319}, {53, 308}, {50, 276}, {98, 280}, {81, 249}, {30, 230}, {6, 209}, {34, 197},
		{77, 220}, {99, 197}, {124, 195}, {157, 226}, {202, 244}, {242, 252}, {272, 271}, {298, 281}, {296, 316},
		{263, 326}, {266, 354}, {306, 351}, {280, 368}, {237, 380}, {196, 374}, {166, 366}, {327, 271}, {332, 243},
		{333, 210}, {281, 240}, {165, 191}, {209, 191}, {260, 187}, {287, 170}, {306, 153}, {323, 125}, {123, 162},
		{128, 131}, {175, 131}, {213, 140}, {253, 140}, {283, 140}, {198, 113}, {219, 89}, {235, 119}
	};
	private static int a480x854[][] = {
		{51, 555}, {33, 526}, {68, 508}, {86, 581}, {115, 601}, {151, 610}, {217, 620},
		{300, 609}, {189, 592}, {223, 583}, {259, 595}, {352, 597}, {368, 562}, {388, 543}, {411, 529}, {376, 513},
		{344, 527}, {292, 505}, {246, 486}, {178, 455}, {140, 468}, {107, 484}, {51, 481}, {83, 431}, {106, 449},
		{140, 433}, {118, 391}, {76, 376}, {66, 335}, {132, 341}, {108, 298}, {40, 275}, {10, 243}, {44, 229},
		{103, 257}, {129, 230}, {164, 226}, {208, 267}, {264, 291}, {327, 304}, {363, 327}, {397, 341}, {394, 380},
		{356, 402}, {356, 439}, {408, 436}, {372, 459}, {321, 472}, {270, 471}, {224, 455}, {439, 328}, {442, 292},
		{442, 244}, {384, 286}, {220, 224}, {279, 223}, {339, 222}, {379, 196}, {405, 174}, {432, 129}, {164, 187},
		{172, 140}, {232, 140}, {286, 156}, {346, 154}, {381, 153}, {264, 119}, {294, 95}, {314, 123}
	};
	// Node reached from each node per direction, -1 where there is none
	private static int nodeNeighbors[][] = {
		{1, 1, 3, 3}, {2, 2, 0, 0}, {22, 22, 21, 1}, {0, 0, 4, 4}, {3, 3, 5, 5}, {4, 8, 8, 6},
		{5, -1, 7, -1}, {10, 10, 11, 6}, {5, -1, 9, -1}, {8, -1, 10, -1}, {9, -1, 7, -1}, {7, 12, 12, -1},
		{16, 13, 13, 11}, {16, 16, 14, 12}, {13, 15, 15, 13}, {16, -1, 14, 14}, {17, 15, 13, 12}, {18, 18, 16, 16},
		{19, 19, 17, 17}, {20, 25, 49, 18}, {21, -1, 19, -1}, {2, 24, 20, 2}, {-1, 23, 2, 2}, {-1, -1, -1, 22},
		{-1, -1, -1, 21}, {26, 26, 19, 19}, {27, 29, 25, 25}, {28, 28, 26, 26}, {-1, 30, -1, 27}, {30, 30, -1, 26},
		{31, 31, 29, 28}, {32, -1, -1, 30}, {-1, 33, -1, 31}, {32, -1, 34, -1}, {33, 35, 35, 36}, {34, -1, 36, 36},
		{35, 60, 54, 37}, {36, 36, 38, 38}, {37, 37, 39, 39}, {38, 38, 53, 40}, {39, 39, 41, 41}, {40, 40, 50, 42},
		{43, 41, 45, 45}, {44, 42, 42, 44}, {-1, 43, -1, 46}, {46, 42, -1, 46}, {47, 44, 45, 47}, {48, -1, 46, -1},
		{49, -1, 47, -1}, {19, -1, 48, -1}, {41, 51, -1, 41}, {53, 52, -1, 51}, {53, -1, 51, 51}, {39, -1, 52, 39},
		{36, -1, 55, -1}, {54, -1, 56, -1}, {55, -1, 57, -1}, {56, 58, 58, -1}, {65, 59, -1, 57}, {65, -1, -1, 58},
		{-1, 61, -1, 36}, {-1, 62, 62, 60}, {61, 66, 63, 63}, {62, -1, 64, -1}, {63, 68, 65, -1}, {64, -1, 59, 58},
		{62, 67, 67, 62}, {66, -1, 68, -1}, {67, 67, 64, 64}
	};
	/**
	 * Battle level per node, compared with the hero level when markers are drawn. The constructor
	 * resets every entry to 1, setVisibility fills an entry from nodeData column 7 the first time
	 * the node is revealed, and saveGame and loadGame store it next to the node's status.
	 */
	private static int nodeLevels[] = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1
	};
	/**
	 * Indexed by nodeData column 4 to title the map's info box. Some resource keys appear twice,
	 * so different enemy indices can show the same name.
	 */
	private static String enemyNames[] = {
		MainMidlet.textResources.getString("ENEMY_1"), MainMidlet.textResources.getString("ENEMY_11"), MainMidlet.textResources.getString("ENEMY_7"), MainMidlet.textResources.getString("ENEMY_10"),
		MainMidlet.textResources.getString("ENEMY_6"), MainMidlet.textResources.getString("ENEMY_2"), MainMidlet.textResources.getString("ENEMY_12"), MainMidlet.textResources.getString("ENEMY_9"), MainMidlet.textResources.getString("ENEMY_8"),
		MainMidlet.textResources.getString("ENEMY_4"), MainMidlet.textResources.getString("ENEMY_17"), MainMidlet.textResources.getString("ENEMY_13"), MainMidlet.textResources.getString("ENEMY_16"), MainMidlet.textResources.getString("ENEMY_15"),
		MainMidlet.textResources.getString("ENEMY_18"), MainMidlet.textResources.getString("ENEMY_5"), MainMidlet.textResources.getString("ENEMY_3"), MainMidlet.textResources.getString("ENEMY_7"), MainMidlet.textResources.getString("ENEMY_9"),
		MainMidlet.textResources.getString("ENEMY_14"), MainMidlet.textResources.getString("ENEMY_19"), MainMidlet.textResources.getString("ENEMY_20")
	};
	// Per node: neighbours revealed when it is cleared (0-3), enemy (4), background (5), level (7) and battle settings (6, 9)
	private static int nodeData[][] = {
		{3, 1, -1, -1, 0, 8, 6, 1, 3, 1}, {0, 2, -1, -1, 5, 8, 6, 18, -1, 1},
		{1, 22, 21, -1, 16, 6, 6, 19, -1, 1}, {4, 0, -1, -1, 5, 8, 6, 2, -1, 1}, {5, 3, -1, -1, 9, 8, 6, 3, -1, 0},
		{8, 6, 4, -1, 9, 0, 6, 4, -1, 0}, {5, 7, -1, -1, 15, 6, 6, 9, -1, 0}, {11, 6, 10, -1, 4, 1, 6, 8, -1, 0},
		{9, 5, -1, -1, 2, 1, 6, 5, -1, 0}, {10, 8, -1, -1, 17, 1, 6, 6, -1, 0}, {7, 9, -1, -1, 5, 1, 6, 7, -1, 1},
		{12, 7, -1, -1, 13, 0, 6, 10, -1, 0}, {13, 16, 11, -1, 8, 0, 6, 11, -1, 1},
		{14, 16, 12, -1, 7, 0, 6, 15, -1, 0}, {15, 13, -1, -1, 8, 8, 6, 16, -1, 1},
		{16, 14, -1, -1, 7, 6, 6, 17, -1, 0}, {17, 15, 13, 12, 18, 1, 6, 12, -1, 0},
		{18, 16, -1, -1, 15, 1, 6, 13, -1, 0}, {19, 17, -1, -1, 3, 1, 6, 14, -1, 0},
		{20, 25, 49, 18, 8, 1, 6, 22, -1, 1}, {21, 19, -1, -1, 17, 1, 6, 21, -1, 0},
		{2, 24, 20, -1, 3, 7, 6, 20, -1, 0}, {23, 24, -1, -1, 1, 6, 6, 23, -1, 0},
		{22, -1, -1, -1, 1, 6, 6, 23, -1, 0}, {22, 21, -1, -1, 1, 7, 6, 24, -1, 0},
		{19, 26, -1, -1, 13, 6, 6, 30, -1, 0}, {25, 27, 29, -1, 16, 6, 6, 31, -1, 1},
		{26, 28, -1, -1, 5, 6, 6, 32, -1, 1}, {27, 30, -1, -1, 15, 6, 6, 33, -1, 0},
		{26, 30, -1, -1, 5, 6, 6, 34, -1, 1}, {28, 29, -1, 31, 6, 6, 6, 33, -1, 0},
		{32, 33, 30, 34, 11, 2, 6, 39, -1, 0}, {31, 33, -1, -1, 14, 3, 6, 40, -1, 0},
		{31, 32, -1, -1, 11, 3, 6, 41, -1, 0}, {30, 31, -1, 35, 13, 9, 6, 42, -1, 0},
		{34, 36, -1, -1, 16, 9, 6, 42, -1, 1}, {35, 60, 54, 37, 19, 9, 6, 43, -1, 0},
		{36, 38, -1, -1, 21, 9, 6, 39, -1, 0}, {37, 39, -1, -1, 3, 9, 6, 38, -1, 0},
		{38, 40, 53, -1, 19, 9, 6, 37, -1, 0}, {39, 41, -1, -1, 21, 6, 6, 36, -1, 0},
		{40, 50, 42, -1, 6, 8, 6, 36, -1, 0}, {41, 42, 45, -1, 3, 8, 6, 29, -1, 0},
		{42, 44, -1, -1, 11, 7, 6, 29, -1, 0}, {43, 46, -1, -1, 14, 6, 6, 28, -1, 0},
		{42, 46, -1, -1, 1, 6, 6, 35, -1, 0}, {45, 44, 47, -1, 4, 6, 6, 27, -1, 0},
		{46, 48, -1, -1, 6, 6, 6, 26, -1, 0}, {47, 49, -1, -1, 3, 6, 6, 26, -1, 0},
		{48, 19, -1, -1, 7, 6, 6, 25, -1, 0}, {41, 51, -1, -1, 14, 8, 6, 44, -1, 0},
		{50, 52, -1, -1, 16, 6, 6, 44, -1, 1}, {51, 53, -1, -1, 11, 6, 6, 45, -1, 0},
		{52, 39, -1, -1, 13, 6, 6, 46, -1, 0}, {36, 55, -1, -1, 16, 9, 6, 46, -1, 1},
		{54, 56, -1, -1, 5, 9, 6, 47, -1, 1}, {55, 57, -1, -1, 13, 9, 6, 48, -1, 0},
		{56, 58, -1, -1, 19, 9, 6, 48, -1, 0}, {57, 59, 65, -1, 1, 9, 6, 49, -1, 0},
		{58, 65, -1, -1, 20, 4, 6, 54, -1, 0}, {61, 36, -1, -1, 14, 8, 6, 50, -1, 0},
		{62, 60, -1, -1, 7, 8, 6, 50, -1, 0}, {63, 61, 66, -1, 6, 8, 6, 51, -1, 0},
		{64, 62, -1, -1, 8, 8, 6, 52, -1, 1}, {65, 63, 68, -1, 18, 6, 6, 52, -1, 0},
		{59, 58, 64, -1, 1, 6, 6, 51, -1, 0}, {62, 67, -1, -1, 12, 7, 6, 53, -1, 1},
		{66, 68, -1, -1, 10, 5, 6, 55, -1, 0}, {67, 64, -1, -1, 12, 7, 6, 53, -1, 1}
	};
	private Canvas canvas;
	/**
	 * Screen mode that tick, paint, keyPressed and pointerPressed switch on; the constructor
	 * starts it at 0 so the first tick loads the map resources.
	 */
	private int state;
	/**
	 * Slot 0 holds the node whose neighbours were last revealed, and slots 1 to 4 hold those
	 * neighbours, with -1 for an empty slot.
	 */
	private static int visibleNodes[];
	/**
	 * Per-node status: -1 hidden, 99 visible and not cleared, 100 cleared. nextNode and
	 * pointerPressed let the cursor stop only on nodes that are not -1.
	 */
	private static int nodeStatus[];
	private static int currentNode;
	private static int lastNeighbourIndex;
	private static int animFrame;
	/**
	 * Node of the most recent battle; it is set on entering a node and read when a won battle
	 * reveals that node's neighbours.
	 */
	private static int lastNode;
	private static int pulse;
	private static int pulseStep;
	/**
	 * Highest node index cleared so far. It only grows, is saved with the map, and is the input to
	 * updateDifficulty.
	 */
	private static int maxNodeReached;
	static int difficulty;
	private static int blinkFrame;
	private static RecordStore recordStore;
	/**
	 * Set when the last boss node is won with both bosses down. tick reads it once in state 0 to
	 * choose the end sequence and then resets it.
	 */
	private static boolean gameCompleted;
	/**
	 * Countdown for the end-of-game fade; state 2 lowers it by one per tick and paint uses
	 * fadeTimer / 5 as the sprite frame.
	 */
	private static int fadeTimer;
	private static int fadeFrame;
	/**
	 * Left edge that centres the map image horizontally; badgeX right-aligns the hole sprite with
	 * the map's right edge.
	 */
	private static int mapX;
	private static int badgeX;
	private int panelWidth;
	private int panelHeight;
	private int panelX;
	private int panelY;
	private int chainY;
	/**
	 * Name typed on the letter wheel for the high-score entry, capped at 10 characters by
	 * appendChar.
	 */
	private StringBuffer inputBuffer;
	private int inputBoxWidth;
	private int inputLineHeight;
	private boolean scrollingUp;
	private boolean scrollingDown;
	/**
	 * Score offered to the high-score table. openTextInput replaces the constructor's starting
	 * value with the battle reward.
	 */
	private int finalScore;
	
	/**
	 * Chooses the selector offset and coordinate table for an exact width and height match. Sizes
	 * are tested independently and at most one can match. Any other size leaves nodePositions as
	 * it was, which on first use is the zero-filled 70 by 2 table from the static initialiser.
	 * Must run before drawMap or pointerPressed reads positions.
	 */
	public static void configureLayout(int width, int height)
	{	
		if(width == 176 && height == 220)
		{
			iCurX = 3;
			iCurY = 3;
			nodePositions = a176x220;
		}
		
		if(width == 240 && height == 320)
		{
			iCurX = 3;
			iCurY = 3;
			nodePositions = a240x320;
		}
		
		if(width == 240 && height == 348)
		{
			iCurX = 3;
			iCurY = 3;
			nodePositions = a240x348;
		}
		
		if(width == 240 && height == 400)
		{
			iCurX = 3;
			iCurY = 3;
			nodePositions = a240x400;
		}
		
		if(width == 320 && height == 240)
		{
			iCurX = 3;
			iCurY = 3;
			nodePositions = a320x240;
		}
		
		if (width == 320 && height == 480)
		{
			iCurX = 4;
			iCurY = 4;
			nodePositions = a320x480;
		}
		
		if (width == 360 && height == 640)
		{
			iCurX = 4;
			iCurY = 4;
			nodePositions = a360x640;
		}
		
		if(width == 480 && height == 640)
		{
			iCurX = 6;
			iCurY = 6;
			nodePositions = a480x640;
		}
		
		if (width == 480 && height == 800)
		{
			iCurX = 6; 
			iCurY = 6;
			nodePositions = a480x800;
		}
		
		if (width == 480 && height == 854)
		{
			iCurX = 6; 
			iCurY = 6;
			nodePositions = a480x854;
		}
	}

	/**
	 * Allocates the shared map state once per class load. Instances created later reuse these
	 * arrays, and the constructor or loadGame overwrites their contents.
	 */
	static 
	{
		gameDoneText = new StringBuffer();
		nodePositions = new int[70][2];
		nodeStatus = new int[70];
		visibleNodes = new int[5];
		currentNode = 0;
		lastNeighbourIndex = 0;
		animFrame = 0;
		pulseStep = 1;
		fadeTimer = 20;
		fadeFrame = 4;
		recordStore = null;
	}

	/**
	 * Loads the selected slot if it exists, otherwise starts fresh with every node hidden and only
	 * node 0 visible. When battleWon is set, the current node is marked cleared and its neighbours
	 * from nodeData are revealed.
	 */
	GameCanvas(Canvas canvas, boolean battleWon)
	{
		// Creates a LetterWheel before anything else runs; the name-entry code uses only its
		// static methods.
		new LetterWheel();
		finalScore = 300;
		this.canvas = canvas;
		state = 0;
		// Clears levels left over from an earlier game in this session. A loaded slot overwrites
		// them, and a fresh map refills them node by node as nodes are revealed.
		for(int i = 0; i < 70;i++) nodeLevels[i]=1;
		System.out.println("pred nacitanim: " + BattleStats.getHeroType());
		// A slot counts as existing only when its store opens and holds at least one record;
		// otherwise the map starts over with node 0 visible and no neighbours revealed.
		if(slotExists(BattleStats.getSaveSlot()))
		{
			loadGame(BattleStats.getSaveSlot());
		}
		
		else
		{
			currentNode = 0;
			lastNode = 0;
			maxNodeReached = 0;
			clearNodes();
			setVisibility(0, -1, -1, -1, -1);
		}
		
		System.out.println("po nacitani: " + BattleStats.getHeroType());
		
		if(battleWon) 
		{
			// After a win, the node that was fought becomes lastNode, its nodeData neighbours are
			// revealed, and it is then marked cleared. The order matters because setVisibility
			// first sets the current node to 99.
			setVisibility(lastNode = currentNode, nodeData[lastNode][0], nodeData[lastNode][1], nodeData[lastNode][2], nodeData[lastNode][3]);
			nodeStatus[lastNode] = 100;
		}
		
		difficulty = 0;
		// Called after maxNodeReached has been loaded or reset, so the difficulty reflects the
		// saved progress plus the node just cleared.
		updateDifficulty(lastNode);
		
		// Clearing node 59 or 67 with both bosses defeated arms the end sequence that tick
		// shows in state 2.
		if(lastNode == 59 || lastNode == 67)
		{
			if(BattleStats.getBossDefeatOrder(0) != 0 && BattleStats.getBossDefeatOrder(1) != 0)
			{
				if(battleWon)
					gameCompleted = true;
			}
		}
	}

	public static int getCurrentNode() {
		return currentNode;
	}

	/**
	 * Same win handling as the constructor, for an existing map screen, followed by an immediate
	 * save. A lost battle changes nothing and saves nothing.
	 */
	public static void applyBattleResult(boolean battleWon)
	{
		if(battleWon) 
		{
			setVisibility(lastNode = currentNode, nodeData[lastNode][0], nodeData[lastNode][1], nodeData[lastNode][2], nodeData[lastNode][3]);
			nodeStatus[lastNode] = 100;
			difficulty = 0;
			updateDifficulty(lastNode);
			if(lastNode == 59 || lastNode == 67)
			{
				if(BattleStats.getBossDefeatOrder(0) != 0 && BattleStats.getBossDefeatOrder(1) != 0)
				{
					// Always true here, because the enclosing branch already requires battleWon.
					if(battleWon)
						gameCompleted = true;
				}
			}
			saveGame(BattleStats.getSaveSlot());
		}
	}

	/**
	 * Maps the highest node reached to a difficulty from 0 to 3, raising maxNodeReached first. For
	 * example, clearing node 45 when the previous maximum was 33 gives maxNodeReached 45 and
	 * difficulty 2. Above 50 gives 3, and 20 or below stays 0. drawMap shows the hole-sprite badge
	 * frame only for 0 to 2.
	 */
	private static void updateDifficulty(int iNode)
	{
		difficulty = 0;
		if(iNode > maxNodeReached) maxNodeReached = iNode;
		if(maxNodeReached > 50)
		{
			difficulty = 3;
			return;
		}
		
		if(maxNodeReached > 40)
		{
			difficulty = 2;
			return;
		}
		
		if(maxNodeReached > 30)
		{
			difficulty = 1;
			return;
		}
		
		if(maxNodeReached > 20) difficulty = 0;
	}

	/**
	 * Starts the battle at the current node. It frees map graphics, loads the enemy (column 4) and
	 * background (column 5), sets up the battle with the node level and columns 9 and 6, switches
	 * the current screen to a GameScreen, optionally forces the board's opening colour queue, and
	 * saves both the player slot and the map.
	 */
	private void enterNode()
	{
		lastNode = currentNode;		Resources.releaseMapResources();
		Resources.setupEnemy(nodeData[lastNode][4]);
		Resources.loadBackground(nodeData[lastNode][5]);
		int iLvl = nodeLevels[lastNode];
		// Node 14 ignores the table level and fights one level above the hero, so that encounter
		// scales with the player.
		if(currentNode == 14) iLvl = BattleStats.getLevel() + 1;
		Battle.setupBattle(iLvl, nodeData[lastNode][9], nodeData[lastNode][6]);
		AppState.currentScreen = AppState.battleScreen = new GameScreen(canvas, lastNode);
		AppState.menuScreen = null;
		// Clears any forced colour sequence from a previous battle before a bonus node installs
		// its own.
		GameBoard.disableColorQueue();
		// Each bonus node gets a fixed colour list and a count of how many entries are used (4 or
		// 5); trailing zeros beyond the count are padding.
		if(isBonusNode(currentNode))
		{
			if(currentNode == 6)
			{
				int colors[] = {
					1, 2, 4, 5, 0, 0
				};
				GameBoard.setNextColors(colors, 4);
			} else
			if(currentNode == 14)
			{
				int colors[] = {
					0, 3, 4, 5, 0, 0
				};
				GameBoard.setNextColors(colors, 4);
			} else
			if(currentNode == 23)
			{
				int colors[] = {
					1, 2, 4, 5, 0, 0
				};
				GameBoard.setNextColors(colors, 4);
			} else
			if(currentNode == 52)
			{
				int colors[] = {
					0, 1, 3, 4, 5, 0
				};
				GameBoard.setNextColors(colors, 5);
			} else
			if(currentNode == 29)
			{
				int colors[] = {
					0, 1, 3, 4, 5, 0
				};
				GameBoard.setNextColors(colors, 5);
			} else
			if(currentNode == 45)
			{
				int colors[] = {
					1, 2, 4, 5, 0, 0
				};
				GameBoard.setNextColors(colors, 4);
			}
		}
		// Board setup runs after the colour queue is set, so a bonus node's colours are in place
		// when the board is filled.
		GameBoard.initBoard();
		GameBoard.resetLowestEmptyRows();
		BattleStats.setNodeStatus(nodeStatus[currentNode]);
		System.out.println("tukli sme: " + BattleStats.getHeroType());
		BattleStats.restoreMaxStats();
		saveGame(BattleStats.getSaveSlot());
		SaveData.savePlayerSlot(BattleStats.getSaveSlot());
	}

	/**
	 * The six bonus nodes show "BONUS" in the info box and go through a text panel (state 3)
	 * before their battle starts.
	 */
	private static boolean isBonusNode(int iNode) {
		
		if(iNode == 14) return true;
		
		if(iNode == 23) return true;
		
		if(iNode == 52) return true;
		
		if(iNode == 29) return true;
		
		if(iNode == 45) return true;
		
		if(iNode == 6) return true;
		
		return false;
	}

	/**
	 * Nodes 29 and 52 open only when an equipped spell is of kind 8 or 18; the other bonus
	 * nodes always open. An empty spell slot just fails its check.
	 */
	private static boolean hasBonusCondition(int iNode) {
		if(iNode == 6) return true;
		if(iNode == 14) return true;
		if(iNode == 23) return true;
		if(iNode == 45) return true;
		if(BattleStats.getFirstSpell() != null && (BattleStats.getFirstSpell().getKind() == 8 || BattleStats.getFirstSpell().getKind() == 18)) return true;
		if(BattleStats.getSecondSpell() != null && (BattleStats.getSecondSpell().getKind() == 8 || BattleStats.getSecondSpell().getKind() == 18)) return true;

		return false;
	}
	
	/**
	 * Handles input by state: map navigation in 1, opening name entry in 2, wheel control in 5,
	 * and soft-key confirmation in 3 and 4. State 0 ignores keys until tick has loaded the map.
	 */
	public final void keyPressed()
	{
		switch(state)
		{
		default:
			return;

		case 0:
			return;

		case 1:
			// Only one direction is taken per press, with down checked first. Movement happens
			// before the soft keys are checked, so a soft key acts on the node the cursor has just
			// moved to.
			if(KeyState.downDown)
				currentNode = nextNode(2);
			else
			if(KeyState.upDown)
				currentNode = nextNode(0);
			else
			if(KeyState.leftDown)
				currentNode = nextNode(1);
			else
			if(KeyState.rightDown)
				currentNode = nextNode(3);
			if(KeyState.softRightDown)
			{
				// A bonus node shows a description panel instead of starting at once. Nodes 6, 23
				// and 45 share the BONUS_2 text, and 29 and 52 show BONUS_CONDITION when the spell
				// requirement is not met.
				if(isBonusNode(currentNode))
				{
					if(currentNode == 6) Resources.setScrollText(MainMidlet.textResources.getString("BONUS_2"));
					else
						if(currentNode == 14) Resources.setScrollText(MainMidlet.textResources.getString("BONUS_3"));
						else
							if(currentNode == 23) Resources.setScrollText(MainMidlet.textResources.getString("BONUS_2"));
							else
								if(currentNode == 29)
								{
									if(!hasBonusCondition(currentNode))
										Resources.setScrollText(MainMidlet.textResources.getString("BONUS_CONDITION"));
									else
										Resources.setScrollText(MainMidlet.textResources.getString("BONUS_1"));
								} else if(currentNode == 45) Resources.setScrollText(MainMidlet.textResources.getString("BONUS_2"));
								else if(currentNode == 52)
								{
									if(!hasBonusCondition(currentNode))
										Resources.setScrollText(MainMidlet.textResources.getString("BONUS_CONDITION"));
									else
										Resources.setScrollText(MainMidlet.textResources.getString("BONUS_1"));
								}
					state = 3;
					return;
				} else
				{		
					// An ordinary node saves the player slot and then enters the battle. enterNode
					// already saves the map, so the following saveGame writes it a second time.
					Resources.releaseMapResources();
					SaveData.savePlayerSlot(BattleStats.getSaveSlot());
					enterNode();					
					saveGame(BattleStats.getSaveSlot());
				}
			} else
			if(KeyState.softLeftDown)
			{
				// Left soft key leaves the map for the shop, saving player and map state first
				// because the map screen is dropped.
				Resources.releaseMapResources();
				SaveData.savePlayerSlot(BattleStats.getSaveSlot());
				AppState.currentScreen = new ShopScreen(canvas);
				AppState.menuScreen = null;
				saveGame(BattleStats.getSaveSlot());
			}
			// Forces an immediate repaint so the cursor move or new screen shows without waiting
			// for the next tick.
			canvas.repaint();
			canvas.serviceRepaints();
			return;

		case 2:
			// Any key on the end screen moves on to name entry, or straight back to the menu when
			// the score does not qualify.
			openTextInput();
			return;

		case 5:
			if(KeyState.upDown)
				startScrollUp();
			if(KeyState.downDown)
				startScrollDown();
			if(KeyState.fireDown)
				appendChar();
			if(KeyState.softLeftDown)
				deleteChar();
			if(KeyState.softRightDown)
			{
				finishInput();
				return;
			}
			break;

		case 3:
			// Confirming the bonus panel enters the node only when hasBonusCondition holds;
			// otherwise the map returns to navigation.
			if(KeyState.softRightDown)
				if(hasBonusCondition(currentNode))
				{
					enterNode();
					return;
				} else
				{
					state = 1;
					return;
				}
			break;

		case 4:
			if(KeyState.softRightDown)
			{
				Resources.releaseMapResources();
				SaveData.savePlayerSlot(BattleStats.getSaveSlot());
				enterNode();
				saveGame(BattleStats.getSaveSlot());
			}
			break;
		}
	}

	/**
	 * Returns the neighbour in direction iDir, or stays on the current node when there is no link
	 * (-1) or the linked node is still hidden. For example, node 6 has neighbours (5, -1, 7, -1):
	 * left stays on 6, while up goes to 5 if 5 is visible.
	 */
	private static int nextNode(int iDir)
	{
		// Direction index: 0 up, 1 left, 2 down, 3 right, as mapped from the keys in keyPressed.
		int iNext = nodeNeighbors[currentNode][iDir];
		if(iNext == -1) 
		{
			return currentNode;
		}
		
		if (nodeStatus[iNext] != -1)
		{
			return iNext;
		}
		
		return currentNode;
	}

	/**
	 * Stops any letter-wheel step in progress when the screen is paused.
	 */
	public final void pause()
	{
		LetterWheel.finishStep();
	}

	/**
	 * Advances the current state by one frame. State 0 runs once to set up and then hands over to
	 * 1 or 2. Every state except 0 and unknown values ends with a repaint, and only map navigation
	 * also advances the hero animation.
	 */
	public final void tick(long elapsedMillis)
	{
		switch(state)
		{
		case 0:
		{
			Resources.loadMapResources();
			gameDoneText.setLength(0);
			gameDoneText.append(MainMidlet.textResources.getString("GAME_DONE"));
			Resources.setText(gameDoneText.toString());
			// gameCompleted is read once and reset below, so the end sequence plays only for the
			// screen built right after the final win.
			if(gameCompleted)
			{
				fadeTimer = 24;
				fadeFrame = 4;
				state = 2;
			}									
			if(!gameCompleted)
			{
				state = 1;
			}
			gameCompleted = false;
			// Centres the map image. For example, a 240-wide screen with a 200-wide map gives mapX
			// 20, and badgeX is 220 minus the hole sprite's width.
			mapX = (ScreenLayout.width - Resources.mapImage.getWidth()) >> 1;
			badgeX = (mapX + Resources.mapImage.getWidth()) - Resources.mapHoleSprite.getWidth();
			MainMidlet.sound.stopAll();
			canvas.repaint();
			return;
		}	
		
		default:
		{
			return;
		}	
		
		case 1:
		{			
			// animFrame cycles 0 to 7 and drawMap halves it, so each of the four selector frames
			// lasts two ticks.
			if(++animFrame > 7) animFrame = 0;
			// pulse bounces between 0 and 15: after reaching 15 the step turns to -1, and on
			// returning to 0 it turns back to +1.
			if((pulse += pulseStep) > 14) pulseStep = -pulseStep;
			if(pulse == 0) pulseStep = -pulseStep;
			if(++blinkFrame > 11) blinkFrame = 0;
			break;
		}
		case 2:
		{
			// Counts down to 0 and stays there. fadeFrame is 4 for timer values 20 to 24, 3 for 15
			// to 19, and so on down to 0 for 0 to 4, and paint shows the badge only once the frame
			// drops below 3.
			if(--fadeTimer <= 0) fadeTimer = 0;
			fadeFrame = fadeTimer / 5;
			break;
		}
		case 3:
		{
			Resources.updateScroll();
			break;
		}	
		case 4:
		{
			Resources.updateScroll();
			break;
		}
		case 5:
		{
			LetterWheel.scroll(scrollingUp, scrollingDown);
			break;
		}
		
		}
		canvas.repaint();
		if(state == 1)
			BattleStats.updateAnimation();
	}

	/**
	 * Draws the screen for the current state. State 0 draws nothing because the map resources are
	 * not loaded yet, and state 2 draws only the map and the fading badge, without node markers.
	 */
	public final void paint(Graphics g)
	{
		switch(state)
		{
		case 0:
		{
			return;
		}
		
		case 1:
		{
			drawMap(g);
			return;
		}

		
		case 3:
		{
			drawMap(g);
			Resources.drawScrollPanel(g);
	
			Resources.drawBottomRightButton(1, g);
			
			return;
		}

		
		case 2:
		{
			g.drawImage(Resources.mapImage, mapX, 0, 0);
			if(fadeFrame < 3)
			{
				Resources.mapHoleSprite.setFrame(fadeFrame);
				Resources.mapHoleSprite.setPosition(badgeX, 0);
				Resources.mapHoleSprite.paint(g);
			}					
			return;
		}		
		
		case 4:
		{
			drawMap(g);				
			Resources.drawScrollPanel(g);				
			Resources.drawBottomLeftButton(1, g);				
			Resources.drawBottomRightButton(11, g);				
			break;
		}	

		case 5:
		{
			Resources.drawBoardFrame(panelX, panelY, panelWidth, panelHeight, g);
			g.drawImage(Resources.chainLongImage, Resources.chainOffsetX, chainY, 0);
			g.drawImage(Resources.chainLongImage, (ScreenLayout.width - Resources.chainWidth) - Resources.chainOffsetX, chainY, 0);
			g.setColor(0xffffff);
			// The input box is centred horizontally and starts two lines below the panel top. The
			// typed name is centred on the screen width rather than in the box, two pixels below
			// the box's top edge.
			int boxX = (ScreenLayout.width - inputBoxWidth) / 2;
			int boxY = panelY + 2 * inputLineHeight;
			g.drawRect(boxX, boxY , inputBoxWidth, inputLineHeight);
			int textY = boxY + 2;
			int textX = (ScreenLayout.width - TextRenderer.measureText(inputBuffer.toString(), 0))/2;
			TextRenderer.drawText(inputBuffer.toString(), textX, textY, 0, g);
	
			LetterWheel.paint(g);
			Resources.drawBottomLeftButton(9, g);
			
			Resources.drawBottomRightButton(1, g);
			break;
		}

		
		}
	}

	/**
	 * Draws the full map view: a black background, the centred map, the difficulty badge, the
	 * animated selector on the current node, every non-hidden node marker, the soft-key buttons,
	 * and an info box with the current node's name and level.
	 */
	private static void drawMap(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, ScreenLayout.width, ScreenLayout.height);
		g.drawImage(Resources.mapImage, mapX, 0, 0);
		if(difficulty < 3 && difficulty >= 0)
		{
			Resources.mapHoleSprite.setFrame(difficulty);
			Resources.mapHoleSprite.setPosition(badgeX, 0);
			Resources.mapHoleSprite.paint(g);
		}		
		
		Resources.mapSelectorSprite.setFrame(animFrame >> 1);
		Resources.mapSelectorSprite.setPosition(nodePositions[currentNode][0] - iCurX, nodePositions[currentNode][1] - iCurY);
		Resources.mapSelectorSprite.paint(g);
		for(int i = 0; i < 69; i++)
		{
			// Marker frame by status: a visible node shows 6 when the hero is below the node
			// level, 5 when equal, and 4 when above (the 0 chosen by the ternary for equal is
			// overwritten). A cleared node shows 8.
			if(nodeStatus[i] == -1)
				continue;
			if(nodeStatus[i] == 99)
			{
				Resources.mapPointsSprite.setFrame(BattleStats.getLevel() <= nodeLevels[i] ? BattleStats.getLevel() < nodeLevels[i] ? 6 : 0 : 4);
				if(BattleStats.getLevel() == nodeLevels[i])
					Resources.mapPointsSprite.setFrame(5);
			}
			if(nodeStatus[i] == 100)
				Resources.mapPointsSprite.setFrame(8);
			Resources.mapPointsSprite.setPosition(nodePositions[i][0], nodePositions[i][1]);
			Resources.mapPointsSprite.paint(g);
		}

		Resources.drawBottomLeftButton(8, g);		
		Resources.drawBottomRightButton(6, g);
		int titleY = ((Resources.boardTileHeight << 1) - (TextRenderer.lineHeight << 1)) >> 1;
		StringBuffer label;
		if (!isBonusNode(currentNode))
		{			
			label = new StringBuffer();
			label.append(enemyNames[nodeData[currentNode][4]]);				
			String szTitle = label.toString();
			// The clip set here is not reset, so the level line drawn below is also limited to
			// this box at the top left.
			g.setClip(2, 2, ScreenLayout.width/3, ScreenLayout.width/4);
			int iX = (ScreenLayout.width/3 - TextRenderer.measureText(szTitle, 0)) >> 1;
			Resources.drawBoardFrame(2, 2, ScreenLayout.width/3, Resources.boardTileHeight << 1, g);
			TextRenderer.drawText(szTitle, iX+2, titleY+2, 0, g);
		} else
		{
			label = new StringBuffer();
			label.append("BONUS");
			String szTitle = label.toString();
			g.setClip(2, 2, ScreenLayout.width/3, ScreenLayout.width/4);
			int iX = (ScreenLayout.width/3 - TextRenderer.measureText(szTitle, 0)) >> 1;
			Resources.drawBoardFrame(2, 2, ScreenLayout.width/3, Resources.boardTileHeight << 1, g);
			TextRenderer.drawText(szTitle, iX+2, titleY+2, 0, g);
		}
		
		label = new StringBuffer();
		label.append("LEVEL: ");
		// Shows the node's table level (nodeData column 7), not the live nodeLevels entry used for
		// the marker colours.
		label.append(nodeData[currentNode][7]);
		String szLvl = label.toString();
		TextRenderer.drawText(szLvl, ((ScreenLayout.width/3 - TextRenderer.measureText(szLvl, 0)) >> 1) + 2, titleY + 2 + TextRenderer.lineHeight, 0, g);
	}

	public final void keyReleased()
	{
	}

	/**
	 * Pointer input: in name entry it drives the wheel and softkeys; otherwise a softkey hit sets
	 * the key flags and goes to keyPressed(), as the soft keys do, and a tap within 3 px around a
	 * visible node's sprite moves the cursor there.
	 */
	public final void pointerPressed(int iX, int iY)
	{
		if(state == 5)
		{
			// In name entry each target is tested separately, so a tap that lies on more than one
			// target triggers each of them.
			if(Resources.isInBottomLeftButton(iX, iY))
				deleteChar();
			if(Resources.isInBottomRightButton(iX, iY))
				finishInput();
			if(LetterWheel.isUpHit(iX, iY))
				startScrollUp();
			if (LetterWheel.isDownHit(iX, iY))
				startScrollDown();
			if(LetterWheel.isSelectHit(iX, iY))
				appendChar();
		} else
		{
			if(state == 2)
			{
				openTextInput();
				return;
			}
			if(Resources.isInBottomLeftButton(iX, iY))
			{
				// Softkey taps clear the opposite flag before calling keyPressed, so its if/else
				// chain acts on the button that was actually touched.
				KeyState.softRightDown = false;
				KeyState.softLeftDown = true;
				LetterWheel.finishStep();
				keyPressed();
			} else
			if(Resources.isInBottomRightButton(iX, iY))
			{
				KeyState.softLeftDown = false;
				KeyState.softRightDown = true;
				LetterWheel.finishStep();
				keyPressed();
			} else
			{
				// Tests every node's marker box, widened by 3 px on each side, against the tap.
				// The first visible node hit becomes current, which only moves the cursor;
				// entering still needs the right soft key.
				int iCount = nodePositions.length;				
				int iW = Resources.mapPointsSprite.getWidth() + 6;
				int iH = Resources.mapPointsSprite.getHeight() + 6;
				for(int i = 0; i < iCount; i++)
				{
					int iX0 = nodePositions[i][0] - 3;
					int iY0 = nodePositions[i][1] - 3;					
					if(iX < iX0 || iX > iX0 + iW || iY < iY0 || iY > iY0 + iH)
						continue;
					if(nodeStatus[i] == -1)
						continue;
					currentNode = i;
					return;
				}

				// A tap below the screen height sets the fire flag and runs the key handler for
				// the current state.
				if(iY > ScreenLayout.height)
				{
					KeyState.fireDown = true;
					keyPressed();
				}
			}
		}
	}

	public final void pointerDragged(int y)
	{
	}
	
	public final void pointerReleased(int iX, int iY) {
		LetterWheel.finishStep();
	}
	
	/**
	 * Hides every node, including index 69, which has no marker; used only when a fresh map
	 * starts.
	 */
	private static void clearNodes()
	{
		for(int i = 0; i < nodeStatus.length; i++)
			nodeStatus[i] = -1;
	}

	/**
	 * Marks iActual visible and reveals up to four neighbours, recording them in visibleNodes. A
	 * neighbour that is already cleared keeps status 100 but is still listed. A node's level is
	 * taken from the table only while it still holds 1, so a level loaded from a save is kept.
	 */
	private static void setVisibility(int iActual, int iN1, int iN2, int iN3, int iN4)
	{		
		
		System.out.println("menime viditelnost");
		System.out.println("iActual: " + iActual);
		System.out.println("iN1: " + iN1);
		System.out.println("iN2: " + iN2);
		System.out.println("iN3: " + iN3);
		System.out.println("iN4: " + iN4);
		visibleNodes[0] = -1;
		visibleNodes[1] = -1;
		visibleNodes[2] = -1;
		visibleNodes[3] = -1;
		visibleNodes[4] = -1;
		// lastNeighbourIndex ends as the index of the last non -1 neighbour, not the number of
		// them: neighbours (5, -1, 7, -1) give 3.
		lastNeighbourIndex = 0;
		nodeStatus[iActual] = 99;
		visibleNodes[0] = iActual;
		if(iN1 != -1)
		{
			if(nodeStatus[iN1] != 100)
			{
				nodeStatus[iN1] = 99;
				if(nodeLevels[iN1] == 1)
					nodeLevels[iN1] = levelOf(iN1);
			}
			lastNeighbourIndex = 1;
			visibleNodes[1] = iN1;
		}
		if(iN2 != -1)
		{
			if(nodeStatus[iN2] != 100)
			{
				nodeStatus[iN2] = 99;
				if(nodeLevels[iN2] == 1)
					nodeLevels[iN2] = levelOf(iN2);
			}
			lastNeighbourIndex = 2;
			visibleNodes[2] = iN2;
		}
		if(iN3 != -1)
		{
			if(nodeStatus[iN3] != 100)
			{
				nodeStatus[iN3] = 99;
				if(nodeLevels[iN3] == 1)
					nodeLevels[iN3] = levelOf(iN3);
			}
			lastNeighbourIndex = 3;
			visibleNodes[3] = iN3;
		}
		if(iN4 != -1)
		{
			if(nodeStatus[iN4] != 100)
			{
				nodeStatus[iN4] = 99;
				if(nodeLevels[iN4] == 1)
					nodeLevels[iN4] = levelOf(iN4);
			}
			lastNeighbourIndex = 4;
			visibleNodes[4] = iN4;
		}
		
		// Nodes 59 and 67 get level 54 on every call, whatever their table entries or saved levels
		// are.
		nodeLevels[59] = 54;				
		nodeLevels[67] = 54;
	}

	/**
	 * Column 7 of nodeData is the node's battle level; setVisibility copies it into nodeLevels
	 * when the node is revealed.
	 */
	private static int levelOf(int iNode)
	{
		return nodeData[iNode][7];
	}

	/**
	 * Checks slots 0 to 4, which map to stores SLOT1 to SLOT5, by opening without create and
	 * counting records. A missing store, an empty store or any other exception gives false, and
	 * the finally block closes any store still referenced.
	 */
	private static boolean slotExists(int iIndex)
	{
		boolean bExists = false;
		try
		{
			if(iIndex == 0)
				recordStore = RecordStore.openRecordStore("SLOT1", false);
			if(iIndex == 1)
				recordStore = RecordStore.openRecordStore("SLOT2", false);
			if(iIndex == 2)
				recordStore = RecordStore.openRecordStore("SLOT3", false);
			if(iIndex == 3)
				recordStore = RecordStore.openRecordStore("SLOT4", false);
			if(iIndex == 4)
				recordStore = RecordStore.openRecordStore("SLOT5", false);
			RecordEnumeration r = recordStore.enumerateRecords(null, null, false);
			bExists = r.numRecords() > 0;
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		}
		catch(Exception ex)
		{
			bExists = false;
		}
		finally
		{
			if(recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch(Exception ex) { }
			}
			recordStore = null;
			System.gc();
		}
		return bExists;
	}

	/**
	 * Removes a slot's record store. Exceptions are swallowed, including the one for a store that
	 * does not exist, so saveGame can call it before a slot's first save.
	 */
	public static void deleteSlot(int iSlot)
	{
		String szPoleSloty = "";	    	    
		if(iSlot == 0)
			szPoleSloty = "SLOT1";
		if(iSlot == 1)
			szPoleSloty = "SLOT2";
		if(iSlot == 2)
			szPoleSloty = "SLOT3";
		if(iSlot == 3)
			szPoleSloty = "SLOT4";
		if(iSlot == 4)
			szPoleSloty = "SLOT5";
		try
		{   
			RecordStore.deleteRecordStore(szPoleSloty);  
		} catch(Exception ex) { }
	}

	/**
	 * Writes the whole map state as one record. Deleting the store first leaves exactly one
	 * record, which is the record loadGame reads through the enumeration. If writing fails, the
	 * slot is deleted again, so slotExists reports false and the next map starts fresh instead of
	 * reading a partial record.
	 */
	private static void saveGame(int iSlot)
	{
		deleteSlot(iSlot);
		try
		{			
			if(iSlot == 0)
				recordStore = RecordStore.openRecordStore("SLOT1", true);
			if(iSlot == 1)
				recordStore = RecordStore.openRecordStore("SLOT2", true);
			if(iSlot == 2)
				recordStore = RecordStore.openRecordStore("SLOT3", true);
			if(iSlot == 3)
				recordStore = RecordStore.openRecordStore("SLOT4", true);
			if(iSlot == 4)
				recordStore = RecordStore.openRecordStore("SLOT5", true);
			ByteArrayOutputStream bof = new ByteArrayOutputStream();			
			DataOutputStream dos = new DataOutputStream(bof);
			int i = 0;
			while(i < nodeStatus.length) 
			{
				dos.writeInt(nodeStatus[i]);
				dos.writeInt(nodeLevels[i]);
				i++;
			}			
			
			int i2 = 0;
			while(i2 < 5) 
			{
				dos.writeInt(visibleNodes[i2]);
				i2++;
			}
			dos.writeInt(currentNode);
			dos.writeInt(lastNeighbourIndex);
			dos.writeInt(lastNode);
			dos.writeInt(maxNodeReached);
			// Record layout: 70 pairs of (status, level) ints, then 5 visible-node ints, then
			// current node, last neighbour index, last node and highest node reached:
			// 70*8 + 5*4 + 4*4 = 560 + 20 + 16 = 596 bytes.
			// loadGame must read the fields in this same order.
			recordStore.addRecord(bof.toByteArray(), 0, bof.toByteArray().length);
			recordStore.closeRecordStore();
		}
		catch(Exception ex)
		{
			deleteSlot(iSlot);
		}
		finally
		{
			if(recordStore != null)
				try
				{
					recordStore.closeRecordStore();
				} catch(Exception ex) { }
		}
	}

	/**
	 * Reads the single record in the order saveGame wrote it: 70 status/level pairs, five visible
	 * nodes, then currentNode, lastNeighbourIndex, lastNode and maxNodeReached. Any exception is
	 * swallowed after closing the store, and values already read stay in place.
	 */
	private static void loadGame(int iSlot)
	{
		try
		{
			if(iSlot == 0)							
				recordStore = RecordStore.openRecordStore("SLOT1", false);
			if(iSlot == 1)							
				recordStore = RecordStore.openRecordStore("SLOT2", false);
			if(iSlot == 2) 							
				recordStore = RecordStore.openRecordStore("SLOT3", false);
			if(iSlot == 3) 							
				recordStore = RecordStore.openRecordStore("SLOT4", false);
			if(iSlot == 4)							
				recordStore = RecordStore.openRecordStore("SLOT5", false);					
			
			RecordEnumeration r = recordStore.enumerateRecords(null, null, false);
			byte b[] = null;
			int i = r.nextRecordId();
			b = recordStore.getRecord(i);			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			int i2 = 0;
			while(i2 < 70)
			{
				nodeStatus[i2] = dis.readInt();
				nodeLevels[i2] = dis.readInt();
				i2++;
			}
			
			int i1 = 0;			
			while(i1 < 5) {
				visibleNodes[i1] = dis.readInt();
				i1++;
			}
			
			currentNode = dis.readInt();
			lastNeighbourIndex = dis.readInt();
			lastNode = dis.readInt();
			maxNodeReached = dis.readInt();
			recordStore.closeRecordStore();
		}		
		catch(Exception ex)
		{
			if(recordStore != null)
				try
				{
					recordStore.closeRecordStore();
				} catch(Exception ex1) { }
			return;
		}
		finally
		{
			if(recordStore != null)
				try
				{
					recordStore.closeRecordStore();
				} catch(Exception ex) { }
		}
	}

	/**
	 * Entered from the end screen. It takes the battle reward as the final score and clears it. A
	 * score that does not qualify goes straight to finishInput; otherwise the name panel is laid
	 * out and state 5 begins.
	 */
	private void openTextInput()
	{	
		finalScore = BattleStats.getReward();
		BattleStats.clearRewards();
		if(!AppState.isHighScore(finalScore)) 		{
			finishInput();
			return;
		}
				
		scrollingUp = false;
		scrollingDown = false;
		// The panel is three quarters of the screen wide and half its height, centred. For
		// example, on 240x320 it is 180x160 at (30, 80).
		panelWidth = (ScreenLayout.width * 3) / 4;
		panelHeight = ScreenLayout.height/2;
		panelX = (ScreenLayout.width - panelWidth) >> 1;
		panelY = (ScreenLayout.height - panelHeight) >> 1;
		chainY = (panelY - Resources.chainLongHeight) + Resources.chainHeight / 3;

		// Clamps so the chains never start below the top of the screen, moving the panel up
		// instead.
		if(chainY > 0)
		{
			chainY = 0;
			panelY = Resources.chainLongHeight - Resources.chainHeight / 3;
		}
		// Name entry starts from a preset name rather than an empty buffer, so the player must
		// delete it to type a different one.
		inputBuffer = new StringBuffer();		
		inputBuffer.append("ORBITSOFT");		
		inputLineHeight = TextRenderer.lineHeight + 4;
		// The box width is derived from the panel height, not its width; 160 gives an 80 px box.
		inputBoxWidth = panelHeight / 2;		
		LetterWheel.initWheel((3 * panelWidth) / 4);
		LetterWheel.setWheelY();
		state = 5;
	}

	private void startScrollDown()
	{
		if(state != 5)
			return;
		scrollingUp = false;
		scrollingDown = true;
		LetterWheel.startStep();
	}

	private void startScrollUp() {
		if(state != 5)
			return;
		scrollingUp = true;
		scrollingDown = false;
		LetterWheel.startStep();
	}

	/**
	 * Adds the wheel's selected letter up to 10 characters. Once full, the last character is
	 * replaced: "ABCDEFGHIJ" plus K becomes "ABCDEFGHIK".
	 */
	private void appendChar()
	{
		if(state != 5)
			return;
		if(inputBuffer.length() < 10)
		{
			inputBuffer.append(LetterWheel.getSelectedLetter());
			return;
		}
		inputBuffer.deleteCharAt(9);
		inputBuffer.append(LetterWheel.getSelectedLetter());
		return;
	}

	/**
	 * Removes the last character; an empty name is left as it is.
	 */
	private void deleteChar()
	{
		if(state != 5)
			return;
		if(inputBuffer.length() > 0)
			inputBuffer.deleteCharAt(inputBuffer.length() - 1);
	}

	/**
	 * Saves both the player slot and map progress before storing the name, then returns to the
	 * menu.
	 */
	private void finishInput()
	{
		Resources.releaseMapResources();
		SaveData.savePlayerSlot(BattleStats.getSaveSlot());				
		saveGame(BattleStats.getSaveSlot());
		// The score is checked again here, so the path from openTextInput for a score that does
		// not qualify adds nothing and only saves and returns to the menu.
		if(AppState.isHighScore(finalScore))
			AppState.addScore(inputBuffer.toString(), finalScore);
		
		MainMidlet.sound.stopAll();
        AppState.currentScreen = AppState.menuScreen = new MenuScreen(canvas, true, true);
        AppState.slotScreen = null;
	}

}
