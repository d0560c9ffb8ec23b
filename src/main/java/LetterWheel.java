import javax.microedition.lcdui.Graphics;

/**
 * The name-entry wheel: a column of letters with the selected one in the middle, an up arrow
 * above and a down arrow below. Each scroll step turns it by one letter and then stops.
 */
final class LetterWheel
{

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static int selected;
	private static int wheelWidth;
	private static int wheelX;
	private static int wheelY;
	private static int rowHeight;
	private static int offset;
	private static boolean moving;
	private static boolean movingUp;

	/**
	 * The fields are static, so creating a wheel resets the selection shared by every user.
	 */
	LetterWheel()
	{
		selected = 0;
		offset = 0;
		moving = false;
	}

	static void initWheel(int width)
	{
		wheelWidth = width;
		wheelX = (ScreenLayout.width - width) >> 1;
		rowHeight = TextRenderer.lineHeight + 4;
		offset = 0;
		moving = false;
	}

	/**
	 * The wheel's top: the up arrow row starts just below the middle of the screen, under the
	 * input box.
	 */
	static void setWheelY()
	{
		// initWheel must run first, since this reads rowHeight.
		wheelY = (ScreenLayout.height >> 1) - (rowHeight >> 1);
	}

	static void startStep()
	{
		offset = 0;
		moving = true;
	}

	/**
	 * Moves the letters a quarter of a row per tick; on a whole row the next letter is selected
	 * and the wheel stops.
	 */
	static void scroll(boolean up, boolean down)
	{
		// Nothing moves until startStep, and nothing moves while both or neither direction is
		// held.
		if(!moving || (up == down))
			return;
		movingUp = up;
		// The wheel moves a quarter row per tick, at least one pixel. A rowHeight of 20 takes four
		// ticks.
		offset += rowHeight >> 2 > 0 ? rowHeight >> 2 : 1;
		if(offset >= rowHeight)
			step(up);
	}

	private static void step(boolean up)
	{
		int count = LETTERS.length();
		// Up adds count - 1, one step back modulo 36. From A (index 0), up selects 9 (index 35).
		selected = (selected + (up ? count - 1 : 1)) % count;
		offset = 0;
		moving = false;
	}

	/**
	 * Ends a step that has begun to turn at once on its next letter; one that has not begun yet
	 * runs on by itself.
	 */
	static void finishStep()
	{
		if(moving && offset > 0)
			step(movingUp);
	}

	static char getSelectedLetter()
	{
		return LETTERS.charAt(selected);
	}

	private static char letterAt(int shift)
	{
		int count = LETTERS.length();
		// The second modulo keeps a negative shift in range: shift -2 at index 0 gives 34.
		return LETTERS.charAt(((selected + shift) % count + count) % count);
	}

	static void paint(Graphics g)
	{
		int centreX = ScreenLayout.width >> 1;
		// The wheel has five rows. Row 0 holds the up arrow, rows 1 to 3 the letters, and row 4
		// the down arrow. The selected letter sits in row 2.
		int middleY = wheelY + rowHeight * 2;
		g.setColor(0xffffff);
		g.fillTriangle(centreX, wheelY + 2, centreX - 6, wheelY + rowHeight - 4, centreX + 6, wheelY + rowHeight - 4);
		int bottom = wheelY + rowHeight * 4;
		g.fillTriangle(centreX, bottom + rowHeight - 2, centreX - 6, bottom + 4, centreX + 6, bottom + 4);
		g.drawRect(wheelX, middleY, wheelWidth, rowHeight);
		// Letters slide down while turning up and up while turning down.
		int shift = movingUp ? offset : -offset;
		for(int i = -2; i <= 2; i++)
		{
			// The font sets its own clip for each glyph, so letters outside the three letter rows
			// are skipped rather than clipped.
			int y = middleY + 2 + i * rowHeight + shift;
			if(y < wheelY + rowHeight || y + TextRenderer.lineHeight > wheelY + rowHeight * 4)
				continue;
			String s = String.valueOf(letterAt(i));
			TextRenderer.drawText(s, centreX - (TextRenderer.measureText(s, 0) >> 1), y, 0, g);
		}
	}

	private static boolean inWheel(int x, int y, int row)
	{
		return x >= wheelX && x <= wheelX + wheelWidth && y >= wheelY + row * rowHeight && y < wheelY + (row + 1) * rowHeight;
	}

	static boolean isUpHit(int x, int y)
	{
		return inWheel(x, y, 0);
	}

	static boolean isDownHit(int x, int y)
	{
		return inWheel(x, y, 4);
	}

	static boolean isSelectHit(int x, int y)
	{
		return inWheel(x, y, 2);
	}
}
