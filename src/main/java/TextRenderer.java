/*
 * Holds two bitmap fonts and a small system font as static state, and routes measuring and drawing
 * by index: 0 for the primary font, 1 for the secondary. setupFonts builds both bitmap fonts from
 * /fnt.png and /fnt2.png with the glyph tables in CodeTables. refreshMetrics then copies their
 * line heights into the static fields. The bitmap fonts start as null, so setupFonts has to run
 * before any measuring or drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer
{

	/**
	 * measureText falls back to this system font for any index other than 0 or 1.
	 */
	private static Font defaultFont = null;
	private static Font smallFont = null;

	static BitmapFont primaryFont = null;
	private static BitmapFont secondaryFont = null;

	/**
	 * setupFonts sets it from the system font height; refreshMetrics then replaces it with the
	 * primary bitmap font's line height.
	 */
	static int lineHeight;
	static int secondaryLineHeight;

	private static boolean fontsReady = true;
	private static short[] primaryCharX;
	private static short[] secondaryCharX;
	private static byte[] primaryCharWidths;
	private static byte[] secondaryCharWidths;
	private static int secondarySpacing = 0;

	static final void setupFonts(int width, int height)
	{
		System.out.println("ideme sem");
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// choose glyph tables based on screen size
		if (width == 176 && height == 220)
		{
			// Only exact sizes match one of these blocks. Any other size leaves the glyph positions
			// and widths as they were before the call (null on the first call) and leaves
			// secondarySpacing at its current value.
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			// secondarySpacing is passed only to the secondary font. The primary font always gets a
			// spacing of 1.
			secondarySpacing = -2;
		}

		if (width == 240 && height == 320)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -2;
		}

		if (width == 240 && height == 400)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -2;
		}

		// Every block assigns the same CodeTables arrays. Only the secondary spacing changes: -2
		// at the three smallest sizes, -3 here and -5 above.
		if (width == 320 && height == 480)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -3;
		}

		if (width == 360 && height == 640)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -5;
		}

		if (width == 480 && height == 800)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -5;
		}

		if (width == 480 && height == 854)
		{
			primaryCharX = CodeTables.primaryCharX;
			primaryCharWidths = CodeTables.primaryCharWidths;
			secondaryCharX = CodeTables.secondaryCharX;
			secondaryCharWidths = CodeTables.secondaryCharWidths;
			secondarySpacing = -5;
		}

		// bitmap font images
		Image primaryImage = RandomSource.loadImage("/fnt.png");
		Image secondaryImage = RandomSource.loadImage("/fnt2.png");

		// construct bitmap fonts
		primaryFont = new BitmapFont(primaryImage, CodeTables.primaryCodes, primaryCharX, primaryCharWidths, 1, false);
		secondaryFont = new BitmapFont(secondaryImage, CodeTables.secondaryCodes, secondaryCharX, secondaryCharWidths, secondarySpacing, false);

		fontsReady = true;
		defaultFont = smallFont;
		// Until refreshMetrics runs, lineHeight is the system font's height.
		lineHeight = defaultFont.getHeight();

	}

	static final void refreshMetrics()
	{
		fontsReady = true;
		lineHeight = primaryFont.lineHeight;
		secondaryLineHeight = secondaryFont.lineHeight;
	}

	static final int measureText(String text, int fontIndex)
	{
		// Example: index 2 is measured with the system small font, whereas drawText draws nothing
		// for it.
		if (fontsReady)
		{
			if (fontIndex == 0)
				return primaryFont.measureString(text);
			if (fontIndex == 1)
				return secondaryFont.measureString(text);
		}
		return defaultFont.stringWidth(text);
	}

	static final void drawText(String text, int x, int y, int fontIndex, Graphics graphics)
	{
		if (fontsReady)
		{
			if (fontIndex == 0)
				primaryFont.drawString(graphics, x, y, text);

			if (fontIndex == 1)
				secondaryFont.drawString(graphics, x, y, text);
		}
	}
}
