/*
 * Tests RandomSource's font-0 text wrapping, sprite and image loading, and random number ranges.
 * Wrapping and loading need Emu.start first; the number test does not.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/**
 * The loader and text wrapper that every screen goes through.
 */
public class RandomSourceTest
{
	@Test
	public void wrapsInFontZeroAtSpacesAndNewlines() throws Exception
	{
		Emu.start();
		// The wrap width is the measured width of "THREE FOUR", so that line just fits and the
		// newline starts "FIVE" on its own line.
		Vector lines = RandomSource.wrapText("ONE TWO THREE FOUR\nFIVE", TextRenderer.measureText("THREE FOUR", 0));
		assertEquals(3, lines.size());
		assertEquals("ONE TWO", lines.elementAt(0));
		assertEquals("THREE FOUR", lines.elementAt(1));
		assertEquals("FIVE", lines.elementAt(2));
		// Each call gives a Vector of its own, so a caller that keeps one result is not affected
		// by the next call.
		assertNotSame(lines, RandomSource.wrapText("ONE", 100));
	}

	@Test
	public void spritesAreCutIntoTheirFramesAndMissingImagesAreNull() throws Exception
	{
		Emu.start();
		// The board strip is cut into 11 frames in one row, so a frame's width is the image width
		// divided by 11.
		Sprite board = RandomSource.loadSprite("/board.png", 11, 1);
		assertEquals(11, board.getRawFrameCount());
		assertEquals(RandomSource.loadImage("/board.png").getWidth() / 11, board.getWidth());
		// A missing resource gives null rather than an exception, for sprites and images alike.
		assertNull(RandomSource.loadSprite("/no_such.png", 2, 1));
		assertNull(RandomSource.loadImage("/no_such.png"));
	}

	@Test
	public void numbersStayInRange()
	{
		for(int i = 0; i < 200; i++)
		{
			int n = RandomSource.nextInt(6);
			assertTrue(n >= 0 && n < 6);
			// nextOffset(2) may give anything from -2 to 2, both ends included.
			int o = RandomSource.nextOffset(2);
			assertTrue(o >= -2 && o <= 2);
		}
		// A bound of 0 gives 0.
		assertEquals(0, RandomSource.nextInt(0));
	}
}
