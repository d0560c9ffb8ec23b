/*
 * Checks each font's glyph tables against its strip image, after Emu.start has brought up the
 * emulator that loads the images. For each strip, the code, x and width tables line up entry by
 * entry, and the widths fill the strip exactly. Text measuring and line height follow the primary
 * strip.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The glyph tables of the 240x320 fonts match their strips, so text measures as it draws.
 */
public class FontTest
{
	/**
	 * Codes must rise strictly, and each x must be the running sum of the widths before it. For
	 * example, widths 5 and 6 need x values 0 and 5, and a strip 11 pixels wide.
	 */
	private static void assertStrip(String path, short[] codes, short[] x, byte[] w) throws Exception
	{
		assertEquals(codes.length, x.length);
		assertEquals(codes.length, w.length);
		int sum = 0;
		for(int i = 0; i < codes.length; i++)
		{
			assertTrue(i == 0 || codes[i] > codes[i - 1]);
			assertEquals(sum, x[i]);
			sum += w[i];
		}
		assertEquals(Image.createImage(path).getWidth(), sum);
	}

	@Test
	public void tablesMatchTheStrips() throws Exception
	{
		Emu.start();
		assertStrip("/fnt.png", CodeTables.primaryCodes, CodeTables.primaryCharX, CodeTables.primaryCharWidths);
		assertStrip("/fnt2.png", CodeTables.secondaryCodes, CodeTables.secondaryCharX, CodeTables.secondaryCharWidths);
		// Measuring "AB" gives one pixel more than measuring "A" and "B" apart, so font 0 puts a
		// one-pixel gap between glyphs.
		assertEquals(TextRenderer.measureText("AB", 0), TextRenderer.measureText("A", 0) + TextRenderer.measureText("B", 0) + 1);
		assertEquals(Image.createImage("/fnt.png").getHeight(), TextRenderer.lineHeight);
	}
}
