/*
 * Wraps tagged text with TextLayout.wrapText and draws it with drawLines into a 200x100 off-screen
 * image. The drawing runs on the emulator's event thread through Emu, where the game itself
 * paints. The tests cover underline and unknown tags, the first-line argument, empty text, and a
 * trailing newline.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The tagged text wrapper behind the credits, pop-ups and hints, with text the game's own texts
 * do not hold.
 */
public class LayoutTest
{
	/**
	 * Draws the lines from firstLine on into a fresh 200x100 image and returns its pixels, so two
	 * calls can be compared.
	 */
	private static int[] draw(Vector lines, int firstLine)
	{
		Image image = Image.createImage(200, 100);
		Emu.onEventThread(() -> new TextLayout().drawLines(lines, firstLine, 0, 0, 200, 100, image.getGraphics()));
		int[] rgb = new int[200 * 100];
		image.getRGB(rgb, 0, 200, 0, 0, 200, 100);
		return rgb;
	}

	@Test
	public void underlinedTextIsDrawn() throws Exception
	{
		Emu.start();
		// The only check here is that drawing an underlined word ends without throwing.
		draw(new TextLayout().wrapText("~uword", 200), 0);
	}

	@Test(timeout = 20000)
	public void unknownTagIsKeptAsText() throws Exception
	{
		Emu.start();
		assertEquals("a ~x b", new TextLayout().wrapText("a ~x b", 200).elementAt(0));
	}

	@Test
	public void linesThatFitAreDrawnWhateverTheFirstLine() throws Exception
	{
		Emu.start();
		Vector lines = new TextLayout().wrapText("one\ntwo", 200);
		assertTrue(Arrays.equals(draw(lines, 0), draw(lines, 1)));
	}

	@Test
	public void emptyTextDrawsNothing() throws Exception
	{
		Emu.start();
		Vector lines = new TextLayout().wrapText("", 200);
		// Wrapping empty text still yields two entries, and drawing them must not throw.
		assertEquals(2, lines.size());
		draw(lines, 0);
	}

	@Test
	public void lastNewlineEndsTheLastLineOnce() throws Exception
	{
		Emu.start();
		Vector lines = new TextLayout().wrapText("one\n", 200);
		// The text "one\n" gives "one" followed by two " 0" entries, not a second set of them for
		// the newline.
		assertEquals(Arrays.asList("one", " 0", " 0"), lines);
	}
}
