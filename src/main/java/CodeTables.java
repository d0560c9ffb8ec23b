/**
 * Glyph tables for the two bitmap fonts, read by TextRenderer.setupFonts. Codes are ascending,
 * as BitmapFont needs them for its binary search. Glyph i of a font is cut out of its strip at
 * x[i], w[i] wide; the glyphs are packed in code order, so x[i] is the sum of the widths before
 * it. Only the 240x320 tables match the shipped fnt.png (DejaVu Sans 10 px, 13 px high, white
 * with a 1 px shadow) and fnt2.png (DejaVu Sans Condensed Bold 13 px, 19 px high, pale yellow
 * with a 2 px outline); the tables of the other screen sizes refer to the same arrays.
 */
final class CodeTables
{

	// font 0 (fnt.png): space, ASCII 33..126 except the backslash escape, Latin-1 letters and
	// marks, OE ligatures, Y diaeresis, right single quote, ellipsis and euro sign
	static final short[] unicodeChars = {
		32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,
		58,59,60,61,62,63,64,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,
		84,85,86,87,88,89,90,91,93,94,95,96,97,98,99,100,101,102,103,104,105,106,107,
		108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,123,124,125,126,161,
		169,170,171,176,186,187,191,192,193,194,195,196,197,198,199,200,201,202,203,204,
		205,206,207,208,209,210,211,212,213,214,216,217,218,219,220,221,222,223,224,225,
		226,227,228,229,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244,245,
		246,248,249,250,251,252,253,254,255,338,339,376,8217,8230,8364
	};
	static final short[] codeStarts = {
		0,3,5,9,17,23,32,40,42,45,48,54,62,64,68,70,74,80,86,92,98,104,110,116,122,128,
		134,136,138,145,152,159,164,174,182,188,195,202,208,213,220,227,229,233,239,245,
		253,260,267,273,280,287,293,299,306,314,324,331,339,346,349,352,359,365,368,374,
		380,385,391,397,402,408,414,416,419,424,426,436,442,448,454,460,464,469,474,480,
		486,494,500,506,511,516,518,523,530,532,540,545,550,554,559,564,569,577,585,593,
		601,609,617,627,634,640,646,652,658,661,664,668,672,680,687,694,701,708,715,722,
		729,736,743,750,757,765,771,777,783,789,795,801,807,813,823,828,834,840,846,852,
		855,858,862,866,872,878,884,890,896,902,908,914,920,926,932,938,944,950,956,967,
		977,985,987,995
	};
	static final byte[] lengthsAlt = {
		3,2,4,8,6,9,8,2,3,3,6,8,2,4,2,4,6,6,6,6,6,6,6,6,6,6,2,2,7,7,7,5,10,8,6,7,7,6,5,
		7,7,2,4,6,6,8,7,7,6,7,7,6,6,7,8,10,7,8,7,3,3,7,6,3,6,6,5,6,6,5,6,6,2,3,5,2,10,6,
		6,6,6,4,5,5,6,6,8,6,6,5,5,2,5,7,2,8,5,5,4,5,5,5,8,8,8,8,8,8,10,7,6,6,6,6,3,3,4,
		4,8,7,7,7,7,7,7,7,7,7,7,7,8,6,6,6,6,6,6,6,6,10,5,6,6,6,6,3,3,4,4,6,6,6,6,6,6,6,
		6,6,6,6,6,6,6,6,11,10,8,2,8,7
	};

	// font 1 (fnt2.png, battle pop-ups): space, ! ' , - . digits ? A-Z, inverted ! and ?,
	// accented capitals
	static final short[] basicChars = {
		32,33,39,44,45,46,48,49,50,51,52,53,54,55,56,57,63,65,66,67,68,69,70,71,72,73,
		74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,161,191,192,193,194,195,196,
		197,198,199,200,201,202,203,204,205,206,207,208,209,210,211,212,213,214,216,217,
		218,219,220,221
	};
	static final short[] tableStarts = {
		0,7,14,20,28,37,44,56,67,78,90,102,114,126,138,150,162,172,185,196,208,221,232,
		242,255,267,274,283,296,307,321,333,347,358,372,384,396,408,420,433,450,463,476,
		488,495,505,518,531,544,557,570,583,599,611,622,633,644,655,663,670,678,686,700,
		712,726,740,754,768,782,796,808,820,832,844
	};
	static final byte[] bitWidths = {
		7,7,6,8,9,7,12,11,11,12,12,12,12,12,12,12,10,13,11,12,13,11,10,13,12,7,9,13,11,
		14,12,14,11,14,12,12,12,12,13,17,13,13,12,7,10,13,13,13,13,13,13,16,12,11,11,11,
		11,8,7,8,8,14,12,14,14,14,14,14,14,12,12,12,12,13
	};

	// other screen sizes: same glyph strips
	static final short[] charStarts = codeStarts;
	static final byte[] codeLengths = lengthsAlt;
	static final short[] rangeStarts = codeStarts;
	static final byte[] bitSizes = lengthsAlt;
	static final short[] offsetsAlt = codeStarts;
	static final byte[] bitCounts = lengthsAlt;
	static final short[] rangeOffsets = tableStarts;
	static final byte[] flagBytes = bitWidths;

	private CodeTables()
	{
	}
}
