import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads images and sprite strips from the jar, wraps text in font 0 and hands out the game's
 * random numbers. A missing image gives null, never an exception.
 */
final class RandomSource
{

	private static Random random = new Random();

	static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception ex)
		{
			System.out.println("missing image " + path);
			return null;
		}
	}

	/**
	 * Cuts the image into cols x rows equal frames.
	 */
	static Sprite loadSprite(String path, int cols, int rows)
	{
		Image image = loadImage(path);
		if(image == null)
			return null;
		// The Sprite constructor throws when the image size is not a whole multiple of the frame
		// size. That exception is not caught here.
		return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
	}

	/**
	 * A new Vector of lines no wider than width in font 0, broken at spaces and at '\n'. A word
	 * longer than the width stands on a line of its own.
	 */
	static Vector wrapText(String text, int width)
	{
		Vector lines = new Vector();
		if(text == null)
			return lines;
		int start = 0;
		// The <= runs once more after a final '\n', so an empty text, or one ending in '\n', also
		// adds an empty line.
		while(start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			String line = "";
			int pos = start;
			while(pos < end)
			{
				int space = text.indexOf(' ', pos);
				if(space < 0 || space > end)
					space = end;
				String word = text.substring(pos, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if(line.length() > 0 && TextRenderer.measureText(joined, 0) > width)
				{
					lines.addElement(line);
					line = word;
				}
				else
					line = joined;
				pos = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	/**
	 * 0 to n - 1; 0 when n is not positive.
	 */
	static int nextInt(int n)
	{
		if(n <= 0)
			return 0;
		// The unsigned shift clears the sign bit, so the remainder is never negative.
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * -n to n.
	 */
	static int nextOffset(int n)
	{
		// Example: n = 3 gives nextInt(7) - 3, so -3 to 3.
		return nextInt(2 * n + 1) - n;
	}

	static void advance()
	{
		random.nextInt();
	}
}
