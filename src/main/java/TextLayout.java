/*
 * Wraps text into lines that fit a pixel width and draws them with inline tags, each a tilde and a
 * letter. c sets a colour, d restores the default colour and font, b sets a bold system font, u
 * underlines and l draws a line through the middle; p tags are stripped while wrapping. wrapText
 * appends to the lines vector and returns it with two trailing entries, space-separated lists of
 * per-line space counts and tag widths. drawLines expects that shape: it skips the last two
 * entries and reads the tag widths to centre lines. drawTaggedLine caches one colour per absolute
 * line index so a colour set by a c tag carries on to later lines. clear empties the line, colour
 * and buffer state, so without it wrapText adds to the previous result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout
{

	private Font currentFont;
	/**
	 * Returned by wrapText itself, so the caller holds the same Vector that clear later empties.
	 */
	private Vector lines;
	/**
	 * In wrapText it is the last buffer contents that fit the width; in drawTaggedLine it is the
	 * line being drawn.
	 */
	private String currentLine;
	private StringBuffer lineBuffer = new StringBuffer();
	/**
	 * Gets a space and a number for each emitted line, and becomes the second-to-last element of
	 * the result.
	 */
	private StringBuffer spaceCounts = new StringBuffer();
	/**
	 * Built the same way as spaceCounts, and becomes the last element, which drawLines parses for
	 * centring.
	 */
	private StringBuffer tagWidths = new StringBuffer();
	private StringBuffer tagBuffer = new StringBuffer();
	private static StringBuffer scratchBuffer;
	private Vector lineStarts;
	private int visibleRows;
	/**
	 * Colour in effect at the end of the last drawn line; it seeds the next line's slot in
	 * lineColors.
	 */
	private int lastColor;
	/**
	 * Colour ints stored as decimal strings, indexed by absolute line number.
	 */
	private Vector lineColors;
	private boolean drawTags = true;
	public boolean centerLines;
	private Vector lineUnderlines;
	private Vector lineBolds;
	private boolean tagPending = false;

	public TextLayout()
	{
		drawTags = true;
		lines = new Vector();
		lineStarts = new Vector();
		lineColors = new Vector();
		lineUnderlines = new Vector();
		lineBolds = new Vector();
		scratchBuffer = new StringBuffer();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public final void clear()
	{
		scratchBuffer.setLength(0);
		lineColors.setSize(0);
		lines.setSize(0);
		lineStarts.setSize(0);

		lineBuffer.setLength(0);
		spaceCounts.setLength(0);
		tagWidths.setLength(0);
		tagBuffer.setLength(0);
	}

	// Vrati int z n-teho space-delimited tokenu vo vstupnom stringu
	private static int parseFieldAt(String text, int targetField) {
		int fieldStart = 0;
		int searchFrom = 0;
		int fieldEnd = 0;
		int counter = 0;

		// Fields are zero-based and the text must start with a space, as wrapText builds it.
		// Example: " 3 0 2" with field 1 stops with fieldStart 2 and fieldEnd 4 and parses "0".
		// For the last field, fieldEnd is -1, so the parse runs to the end of the text.
		while(counter <= targetField) 
		{
			fieldStart = text.indexOf(" ", searchFrom);
			fieldEnd   = text.indexOf(" ", fieldStart + 1);
			++counter;
			searchFrom = fieldEnd;
		}

		int value;
		if(fieldEnd != -1) {
			value = Integer.parseInt(text.substring(fieldStart + 1, fieldEnd));
		}
		else {
			value = Integer.parseInt(text.substring(fieldStart + 1, text.length()));
		}

		return value;
	}

	private void drawUnderlined(String s, int x, int y, int divisor, Graphics graphics)
	{
		drawPlain(s, x, y, graphics);
		// The divisor sets the line height: 1 puts it one line height below y, and 2 puts it
		// halfway.
		graphics.drawLine(x, y + TextRenderer.primaryFont.lineHeight / divisor, x + TextRenderer.primaryFont.measureString(s), y + TextRenderer.primaryFont.lineHeight / divisor);
	}

	private static void drawPlain(String text, int x, int y, Graphics graphics)
	{
		// Always uses font index 0, the primary bitmap font.
		TextRenderer.drawText(text, x, y, 0, graphics);
	}

	/**
	 * Consumes the text one segment at a time, each segment ending just after the next space or
	 * newline, and appends it to lineBuffer. While the buffer, less its tag widths, fits width, it
	 * is kept as currentLine. Once it overflows, currentLine is emitted and scanning resumes after
	 * the last fitting break.
	 */
	public final Vector wrapText(String text, int width)
	{

		int position = 0;
		int segEnd = 0;
		int spaceCount = 0;
		int lastBreak = 0;
		int savedSpaces = 0;
		int savedTagWidth = 0;
		int tagWidth = 0;
		int newlineFlag = 0;
		int length = text.length();

		// Tag glyphs are measured once here so their width can be subtracted from the buffer width
		// below.
		int boldWidth = TextRenderer.primaryFont.measureString("~b");
		int underlineWidth = TextRenderer.primaryFont.measureString("~u");
		int defaultWidth = TextRenderer.primaryFont.measureString("~d");
		int strikeWidth = TextRenderer.primaryFont.measureString("~l");
		int colorWidth = TextRenderer.primaryFont.measureString("~c");
		TextRenderer.primaryFont.measureString("~p");
		lineBuffer.setLength(0);
		if(length != 0)
		{
			while(position < length)
			{
				// 10 and 32 are the character codes of newline and space.
				int newlinePos = text.indexOf(10, position);
				int spacePos = text.indexOf(32, position);
				// The nearer delimiter ends the segment; newlineFlag marks a newline break and
				// spaceCount counts space breaks in the buffer. With neither delimiter left, the
				// rest of the text is one segment.
				if(newlinePos == -1 && spacePos == -1)
				{
					segEnd = length;
				} else
				if(newlinePos != -1 && spacePos != -1)
				{
					if(newlinePos < spacePos)
					{
						segEnd = newlinePos;
						newlineFlag = 1;
					}
					if(newlinePos > spacePos)
					{
						segEnd = spacePos;
						spaceCount++;
					}
				}
				if(newlinePos != -1 && spacePos == -1)
				{
					segEnd = newlinePos;
					newlineFlag = 1;
				}
				if(newlinePos == -1 && spacePos != -1)
				{
					segEnd = spacePos;
					spaceCount++;
				}
				// A segment keeps its delimiter, except the final one, which has none.
				if(newlinePos == -1 && spacePos == -1)
					lineBuffer.append(text.substring(position, segEnd));
				else
					lineBuffer.append(text.substring(position, segEnd + 1));

				tagWidth = 0;
				int searchPos = 0;

				// tags take up no width on screen, so their measured width is subtracted
				while(lineBuffer.toString().indexOf("~", searchPos) != -1) 
				{
					int tagPos = lineBuffer.toString().indexOf("~", searchPos);
					char tagChar = lineBuffer.toString().charAt(tagPos + 1);
					if(tagPos != -1)
					{
						switch(tagChar)
						{
						case 98: // 'b'
							tagWidth += boldWidth;
							searchPos = tagPos + 1;
							break;

						case 99: // 'c'
							// A c tag counts its own two characters plus the eight that follow it.
							String colorCode = lineBuffer.toString().substring(tagPos + 2, tagPos + 10);
							tagWidth += colorWidth + TextRenderer.primaryFont.measureString(colorCode);
							searchPos = tagPos + 1;
							break;

						case 100: // 'd'
							tagWidth += defaultWidth;
							searchPos = tagPos + 1;
							break;

						case 108: // 'l'
							tagWidth += strikeWidth;
							searchPos = tagPos + 1;
							break;

						case 112: // 'p'
							// Clears newlineFlag, so a newline at the end of this segment does not
							// end the line here. The three characters at tagPos+3 to +5 must parse
							// as an integer or the exception leaves wrapText.
							newlineFlag = 0;
							tagPending = false;
							String paramText = lineBuffer.toString().substring(tagPos + 3, tagPos + 6);
							Integer.parseInt(paramText);
							String taggedText = lineBuffer.toString();
							int scanPos = 0;
							int copyPos = 0;
							char innerTagChar;
							tagBuffer.setLength(0);
							// strip every 7-character ~p tag from the buffer
							while(taggedText.indexOf(126, scanPos) != -1) {
								int innerTagPos = taggedText.indexOf(126, scanPos);
								innerTagChar    = taggedText.charAt(innerTagPos + 1);
								scanPos = innerTagPos + 1;

								switch(innerTagChar)
								{
								case 112: // 'p'
									tagBuffer.append(taggedText.substring(copyPos, innerTagPos));
									copyPos = innerTagPos + 7;
									break;

								}
							}

							if(copyPos < taggedText.length())
								tagBuffer.append(taggedText.substring(copyPos, taggedText.length()));

							lineBuffer.setLength(0);
							lineBuffer.append(tagBuffer.toString());
							// The scan resumes on the rewritten buffer at tagPos+1.
							searchPos = tagPos + 1;
							break;

						case 117: // 'u'
							tagWidth += underlineWidth;
							searchPos = tagPos + 1;
							break;

						default:
							searchPos = tagPos + 1;
							break;
						}
					}
				}

				// An overflow with at most one space break means a single word is too wide. If its
				// only space is the trailing one, the count drops to 0 and the whole buffer
				// becomes its own line, so an over-long word is emitted unbroken.
				if(TextRenderer.primaryFont.measureString(lineBuffer.toString()) - tagWidth > width && (spaceCount == 0 || spaceCount == 1))
				{
					if(lineBuffer.toString().charAt(lineBuffer.toString().length() - 1) == ' ')
						spaceCount--;
					if(spaceCount == 0)
					{
						lines.addElement(lineBuffer.toString());
						spaceCounts.append(" ").append(Integer.toString(savedSpaces));
						tagWidths.append(" ").append(Integer.toString(savedTagWidth));
						lineBolds.addElement(Integer.toString(0));
						lineUnderlines.addElement(Integer.toString(0));
						tagPending = false;
						lineBuffer.setLength(0);
						spaceCount = 0;
					}
				}
				if(TextRenderer.primaryFont.measureString(lineBuffer.toString()) - tagWidth <= width)
				{
					currentLine = lineBuffer.toString();
					savedSpaces = spaceCount;
					savedTagWidth = tagWidth;
					// A leading space left by a rescan is dropped; neither leading nor trailing
					// spaces count in savedSpaces.
					if(currentLine.length() > 1 && currentLine.charAt(0) == ' ')
					{
						currentLine = currentLine.substring(1, currentLine.length());
						savedSpaces--;
					}
					if(currentLine.length() != 0 && currentLine.charAt(currentLine.length() - 1) == ' ')
						savedSpaces--;
					// A newline break emits the line at once, minus the newline character. A
					// buffer holding just the newline becomes " " and then "", so an empty line is
					// added.
					if(newlineFlag != 0)
					{
						if(currentLine.length() - 1 == 0)
							currentLine = " ";
						currentLine = currentLine.substring(0, currentLine.length() - 1);
						lines.addElement(currentLine);
						lineBolds.addElement(Integer.toString(0));
						lineUnderlines.addElement(Integer.toString(0));
						tagPending = false;
						spaceCounts.append(" ").append(Integer.toString(0));
						tagWidths.append(" ").append(Integer.toString(0));
						newlineFlag = 0;
						lineBuffer.setLength(0);
						spaceCount = 0;
					}
					lastBreak = segEnd;
					position = segEnd + 1;
					continue;
				}
				// An overflow across several words emits the last fitting text and rewinds to
				// lastBreak + 1. Example: if "ab cd " fits and "ab cd ef " does not, "ab cd " is
				// emitted and "ef" is scanned again to start the next line.
				lines.addElement(currentLine);
				spaceCounts.append(" ").append(Integer.toString(savedSpaces));
				tagWidths.append(" ").append(Integer.toString(savedTagWidth));
				lineBolds.addElement(Integer.toString(0));
				lineUnderlines.addElement(Integer.toString(0));
				tagPending = false;
				lineBuffer.setLength(0);
				spaceCount = 0;
				position = lastBreak + 1;
			}

			// An empty buffer means the last line was already added, by the newline branch.
			if(lineBuffer.length() > 0)
			{
				lines.addElement(currentLine);
				lineBolds.addElement(Integer.toString(0));
				lineUnderlines.addElement(Integer.toString(0));
				tagPending = false;
				if(currentLine.length() != 0 && currentLine.charAt(currentLine.length() - 1) == ' ')
					spaceCount--;
				spaceCounts.append(" ").append(Integer.toString(spaceCount));
				tagWidths.append(" ").append(Integer.toString(tagWidth));
				lineBuffer.setLength(0);
			}
		}
		// The two metadata entries are appended even for empty text, leaving a result of two
		// entries and no lines.
		lines.addElement(spaceCounts.toString());
		lines.addElement(tagWidths.toString());
		return lines;
	}

	/**
	 * Draws one line, switching colour at ~c tags and restoring the caller's colour afterwards.
	 * lineColors keeps one colour per absolute line index row + firstLine, so a ~c colour carries
	 * over to the following line.
	 */
	private void drawTaggedLine(String line, int x, int y, int extra, int row, int firstLine, Graphics graphics)
	{
		// Advances by each drawn piece's width so the pieces sit side by side.
		int offsetX = 0;
		char tagChar = ' ';
		int savedColor = graphics.getColor();
		graphics.getFont();
		currentLine = line;
		if(line.length() != 0)
		{
			int tagStart = currentLine.indexOf("~");
			int tagEnd = currentLine.indexOf("~", tagStart + 1);
			int colorIndex = row + firstLine;
			// The first draw seeds slot 0 with the caller's colour.
			if(lineColors.size() == 0)
			{
				lineColors.addElement(Integer.toString(savedColor));
				lastColor = savedColor;
			}
			// When this line is the next unused slot, it inherits lastColor, the colour at the end
			// of the previous drawn line.
			if(lineColors.size() == colorIndex)
				lineColors.addElement(Integer.toString(lastColor));
			// If earlier lines were never drawn, so the list is shorter than colorIndex, no cached
			// colour is applied.
			if(lineColors.size() >= colorIndex)
				graphics.setColor(Integer.parseInt(lineColors.elementAt(colorIndex).toString()));
			if(tagStart == -1)
			{
				// With tagChar still ' ', the loop makes one pass that matches no case, finds no
				// further tilde and ends.
				tagStart = 0;
				drawPlain(line, x, y, graphics);
			} else
			{
				if(tagEnd == -1)
					tagEnd = currentLine.length();
				String leading = currentLine.substring(0, tagStart);
				tagChar = currentLine.charAt(tagStart + 1);
				offsetX = TextRenderer.primaryFont.measureString(leading);
				drawPlain(leading, x, y, graphics);
			}
			while(tagStart != -1) 
			{
				switch(tagChar)
				{
				case 99: // 'c'
					// The eight characters after the c tag hold six hex digits at positions 1 to
					// 6, so FF0000 gives 0xFF0000. The visible text starts at tagStart+10.
					String tagValue = currentLine.substring(tagStart + 2, tagEnd);
					int colorValue = Integer.parseInt(tagValue.substring(1, 7), 16);
					String segment = currentLine.substring(tagStart + 10, tagEnd);
					graphics.setColor(colorValue);
					drawPlain(segment, x + offsetX, y, graphics);
					offsetX += TextRenderer.primaryFont.measureString(segment);
					lastColor = colorValue;
					break;

				case 98: // 'b'
					tagValue = currentLine.substring(tagStart + 2, tagEnd);
					currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
					graphics.setFont(currentFont);
					drawPlain(tagValue, x + offsetX, y, graphics);
					offsetX += TextRenderer.primaryFont.measureString(tagValue);
					break;

				case 100: // 'd'
					tagValue = currentLine.substring(tagStart + 2, tagEnd);
					// Also resets lastColor, so the following line starts in the caller's colour.
					graphics.setColor(savedColor);
					graphics.setFont(null);
					drawPlain(tagValue, x + offsetX, y, graphics);
					offsetX += TextRenderer.primaryFont.measureString(tagValue);
					lastColor = savedColor;
					break;

				case 108: // 'l'
					tagValue = currentLine.substring(tagStart + 2, tagEnd);
					drawUnderlined(tagValue, x + offsetX, y, 2, graphics);
					offsetX += TextRenderer.primaryFont.measureString(tagValue);
					break;

				case 117: // 'u'
					tagValue = currentLine.substring(tagStart + 2, tagEnd);
					drawUnderlined(tagValue, x + offsetX, y, 1, graphics);
					offsetX += TextRenderer.primaryFont.measureString(tagValue);
					break;

				case 112: // 'p'
					// Nothing is drawn for this case, so text between a p tag and the next tilde
					// is not shown.
					Integer.parseInt(currentLine.substring(tagStart + 3, tagStart + 6));
					break;
				}
				// After the last tag, tagStart is -1 and charAt(0) is read, which is within a
				// non-empty line, and the loop ends.
				tagStart = currentLine.indexOf("~", tagStart + 1);
				tagChar = currentLine.charAt(tagStart + 1);
				if((tagEnd = currentLine.indexOf("~", tagStart + 1)) == -1)
				{
					tagEnd = currentLine.length();
				}
			}
			graphics.setColor(savedColor);
		}
		// Empty lines still get a colour slot, so later indices stay aligned.
		if(lineColors.size() == row + firstLine)
			lineColors.addElement(Integer.toString(lastColor));
	}

	public final void drawLines(Vector lineList, int firstLine, int x, int y, int width, int height, Graphics graphics)
	{
		int lineHeight = TextRenderer.primaryFont.lineHeight;
		visibleRows = height / lineHeight;
		// Subtracts the two metadata entries that wrapText appends.
		int textLineCount = lineList.size() - 2;
		String widths = lineList.elementAt(lineList.size() - 1).toString();
		// Scrolling by firstLine applies only when the lines fill the view; shorter lists are
		// drawn from the top and firstLine is ignored.
		if(textLineCount >= visibleRows)
		{
			for(int i = 0; i < visibleRows && i + firstLine < textLineCount; i++)
			{
				int offset;
				if(centerLines)
				{
					String lineText = lineList.elementAt(firstLine + i).toString();
					// The result is halved when drawing. Example: width 100 and a 60 px line with
					// 10 px of tags give (100 - 60 + 10) / 2 = 25 px of indent, centring its 50
					// visible pixels.
					offset = width - TextRenderer.primaryFont.measureString(lineText) + parseFieldAt(widths, firstLine + i);
				} else
				{
					offset = 0;
				}
				if(drawTags)
					drawTaggedLine(lineList.elementAt(firstLine + i).toString(), x + offset / 2, y, i - firstLine, i, firstLine, graphics);
				else if(!drawTags)
					drawPlain(lineList.elementAt(firstLine + i).toString(), x + offset / 2, y, graphics);
				y += lineHeight;
			}

			return;
		}
		for(int i = 0; i < textLineCount; i++)
		{
			int offset;
			if(centerLines)
			{
				String lineText = lineList.elementAt(i).toString();
				offset = width - TextRenderer.primaryFont.measureString(lineText) + parseFieldAt(widths, i);
			} else
			{
				offset = 0;
			}
			if(drawTags)
				drawTaggedLine(lineList.elementAt(i).toString(), x + offset / 2, y, i, i, 0, graphics);
			else if(!drawTags)
				drawPlain(lineList.elementAt(i).toString(), x + offset / 2, y, graphics);
			y += lineHeight;
		}

	}

}
