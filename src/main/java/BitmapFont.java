/*
 * Draws and measures text with glyphs cut from one horizontal strip image, whose height is the
 * line height. The constructor sorts the code table in ascending order and rearranges the position
 * and width tables to match. That lets every later lookup binary-search the codes through
 * indexOfChar. measureString and drawString walk a string the same way: they skip a backslash and
 * the character after it, and add each found glyph's width plus spacing. measureChars does the
 * same over a char range, through widthsCopy and codesCopy, which refer to the same sorted arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image sheet;
	
	private short[] charX;
	private byte[] charWidths;
	private short[] charCodes;
        private byte[] widthsCopy;
        private short[] codesCopy;

	public int lineHeight;
	private int spacing, spacingCopy;
	private int maxOtherWidth, maxDigitWidth;
	
	// sorts v ascending in place and returns the original index of each sorted entry
	private static short[] sortWithIndex(short[] v, boolean ascending) {
		
		int tmp;
		short[] index;
		index = new short[tmp = v.length];
		while(tmp-- != 0) {
			index[tmp] = (short) tmp;
		}
		
		int minIndex, i, j;
            
		// Selection sort: each pass finds the smallest remaining code and swaps it into position
		// i, swapping the index array in step. Example: {67,65,66} first becomes {65,67,66} with
		// index {1,0,2}, then {65,66,67} with index {1,2,0}.
		for (i = 0; i < v.length-1; i++)
		{
			minIndex = i;

                        for (j = i+1; j < v.length; j++){
				if (v[j] < v[minIndex]){
					minIndex = j;
                                }
			}

			int swapValue = v[minIndex];
			v[minIndex] = v[i];
			v[i] = (short) swapValue;
			
			int swapIndex = index[minIndex];
			index[minIndex] = index[i];
			index[i] = (short) swapIndex;
		}
        
		return index;
	}
	
	/**
	 * The passed arrays are kept rather than copied. charCodes is sorted in place, and charX and
	 * charWidths are overwritten in the new order, so the caller's arrays change as well.
	 */
	public BitmapFont(
		Image sheet,
		short[] charCodes, short[] charX, byte[] charWidths,
		int spacing, boolean monospace
	) {
		this.sheet = sheet;
		// Every glyph spans the full image height, so the sheet height serves as the line height.
		lineHeight = sheet.getHeight();
		this.spacing = spacing;

		this.charCodes = charCodes;
		this.charX = charX;
		this.charWidths = charWidths;

		int i;

		maxOtherWidth = 0;
		maxDigitWidth = 0;
		
		// sort the codes and reorder positions and widths to match
		short[] sortedOrder = sortWithIndex(charCodes, true);
		
		// Snapshots of the unsorted positions and widths are needed because the loop below writes
		// into the same arrays it reads from.
		short[] originalCharX = new short[sortedOrder.length];
		byte[] originalWidths = new byte[sortedOrder.length];
		
		System.arraycopy(charX, 0, originalCharX, 0, originalCharX.length);
		System.arraycopy(charWidths, 0, originalWidths, 0, originalWidths.length);
		
		i = sortedOrder.length;
		while(i-- != 0) {
			// Slot i takes the data of the code now at position i, which sat at sortedOrder[i]
			// before sorting. With index {1,2,0}, slot 0 gets old entry 1.
			this.charX[i] = originalCharX[sortedOrder[i]];
			this.charWidths[i] = originalWidths[sortedOrder[i]];
		}

		// widest digit and widest other glyph
		for (i = this.charCodes.length; i-- != 0;)
		 {
		 final byte cw = this.charWidths[i];
		 final short code = this.charCodes[i];
		   // Codes '0' to '9' feed maxDigitWidth; every other code feeds maxOtherWidth.
		   if (code >= '0' && code <= '9')
		   {
		   if (cw > maxDigitWidth)
		    {
		    maxDigitWidth = cw;
		    }
		   }
		   else
		    {
		    if (cw > maxOtherWidth)
		    {
		    maxOtherWidth = cw;
		    }
		   }
		  }
                 
                spacingCopy = spacing;
                widthsCopy = charWidths;
                codesCopy = charCodes;
	}

	
	private static int indexOfChar(short[] codes, short code)
	{
		int lo = 0;
		int hi = codes.length - 1;

		while (lo <= hi)
		{
			// The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
			final int mid	 = (lo + hi) >>> 1;
			final short midVal = codes[mid];

			if (midVal < code)
				lo = mid + 1;
			else if (midVal > code)
				hi = mid - 1;
			else
				return mid;
		}
		// A miss returns ~lo, which equals -1 minus the insertion point and is always negative, so
		// callers test ci >= 0.
		return ~lo;
	}
	

	public final int measureString(final String str) {
		// Starting at -spacing cancels the spacing after the last glyph. Widths 5 and 6 with
		// spacing 1 give -1 + 6 + 7 = 12. An empty string returns -spacing.
		int w = -spacing;
		int in = str.length();
		int ip = 0;
		while (in-- > 0) {
			final short ch = (short) str.charAt(ip++);
			// A backslash and the character after it are both skipped and add no width.
			if (ch == '\\') {
				ip++;
				in--;
				continue;
			}
			final int ci = indexOfChar(charCodes, ch);
			if (ci >= 0) {
				w += charWidths[ci] + spacing;
			}
		}
		return w;
	}	
	

	public final int drawString(final Graphics g, final int x, final int y, final String str)
	 {

		// The clip is saved because each glyph narrows it to its own cell; the saved clip is
		// restored after the loop.
		int prevClipY = g.getClipY();
		int prevClipH = g.getClipHeight();
		final int prevClipX = g.getClipX();
		final int prevClipW = g.getClipWidth();

		int bx = x;
		int in = str.length();
		int ip = 0;
		int ci;

		while (in-- > 0) {
			final short ch = (short) str.charAt(ip++);
			int cw;
			if (ch == '\\') {
				ip++;
				in--;
				continue;
			}
			
			ci = indexOfChar(charCodes, ch);
				if (ci < 0)
					continue;
			cw = charWidths[ci];
             
			// A space advances the pen but draws nothing.
			if (ch != ' ') {
				// Clipping to the glyph cell and drawing the whole sheet shifted left by charX
				// shows just that glyph at bx.
				g.setClip(bx, y, cw, lineHeight);
				g.drawImage(sheet, bx - charX[ci], y, Graphics.LEFT | Graphics.TOP);
			}

			bx += cw + spacing;
		}

		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

		// The returned x includes the spacing after the last glyph, unlike the width from
		// measureString.
		return bx;
	}
        
        public final int measureChars(final char[] text, int start, int length) {
		int width = -spacingCopy;
		int ip = start;
		int in = length;
		while (in-- > 0)
		{
		final short ch = (short) text[ip++];
                if (ch == '\\') {
				ip++;
				in--;
				continue;
			}
                
                        final int ci = indexOfChar(codesCopy, ch);
                        
                        if (ci >=0)
                            width += widthsCopy[ci] + spacingCopy;
		}
		return width;
		}

}
