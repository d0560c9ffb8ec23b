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
		
		int min_index, i, j;
            
		for (i = 0; i < v.length-1; i++)
		{
			min_index = i;

                        for (j = i+1; j < v.length; j++){
				if (v[j] < v[min_index]){
					min_index = j;
                                }
			}

			int tmp1 = v[min_index];
			v[min_index] = v[i];
			v[i] = (short) tmp1;
			
			int tmp2 = index[min_index];
			index[min_index] = index[i];
			index[i] = (short) tmp2;
		}
        
		return index;
	}
	
	/**
	 * Sorts charCodes in the caller's array, and reorders charX and charWidths in place to match.
	 * This sorting is required for the binary search in indexOfChar. Line height is the height of
	 * the sheet image.
	 */
	public BitmapFont(
		Image sheet,
		short[] charCodes, short[] charX, byte[] charWidths,
		int spacing, boolean monospace
	) {
		this.sheet = sheet;
		lineHeight = sheet.getHeight();
		this.spacing = spacing;

		this.charCodes = charCodes;
		this.charX = charX;
		this.charWidths = charWidths;

		int i;

		maxOtherWidth = 0;
		maxDigitWidth = 0;
		
		// sort the codes and reorder positions and widths to match
		short[] si_list = sortWithIndex(charCodes, true);
		
		short[] charX_sort = new short[si_list.length];
		byte[] charWidths_sort = new byte[si_list.length];
		
		// Copies are needed because the reordering below writes into the same arrays it reads
		// from.
		System.arraycopy(charX, 0, charX_sort, 0, charX_sort.length);
		System.arraycopy(charWidths, 0, charWidths_sort, 0, charWidths_sort.length);
		
		i = si_list.length;
		while(i-- != 0) {
			this.charX[i] = charX_sort[si_list[i]];
			this.charWidths[i] = charWidths_sort[si_list[i]];
		}

		// widest digit and widest other glyph
		for (i = this.charCodes.length; i-- != 0;)
		 {
		 final byte cw = this.charWidths[i];
		 final short code = this.charCodes[i];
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

	
	/**
	 * Binary search over sorted codes. A miss returns ~insertionPoint, which is always negative.
	 */
	private static int indexOfChar(short[] a, short C)
	{
		int lo = 0;
		int hi = a.length - 1;

		while (lo <= hi)
		{
			final int mid	 = (lo + hi) >>> 1;
			final short midVal = a[mid];

			if (midVal < C)
				lo = mid + 1;
			else if (midVal > C)
				hi = mid - 1;
			else
				return mid;
		}
		return ~lo;
	}
	

	/**
	 * The width starts at -spacing so that no trailing gap is counted. Example: widths 5 and 6
	 * with spacing 1 give -1+6+7=12. A backslash and the character after it are skipped.
	 * Characters not in the font add nothing. An empty string returns -spacing.
	 */
	public final int measureString(final String str) {
		int w = -spacing;
		int in = str.length();
		int ip = 0;
		final String s = str;
		while (in-- > 0) {
			final short ch = (short) s.charAt(ip++);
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
	

	/**
	 * Each glyph is clipped out of the sheet by shifting the sheet left by charX. The caller's
	 * clip is restored at the end. Returns the x position after the last glyph, including its
	 * trailing spacing.
	 */
	public final int drawString(final Graphics g, final int x, final int y, final String str)
	 {

		int prevClipY = g.getClipY();
		int prevClipH = g.getClipHeight();
		final int prevClipX = g.getClipX();
		final int prevClipW = g.getClipWidth();

		int bx = x;
		int by = y;
		int in = str.length();
		int ip = 0;
		final String s = str;
		int ci;

		while (in-- > 0) {
			final short ch = (short) s.charAt(ip++);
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
             
			// A space advances the position but is never drawn.
			if (ch != ' ') {
				g.setClip(bx, by, cw, lineHeight);
				g.drawImage(sheet, bx - charX[ci], by, Graphics.LEFT | Graphics.TOP);
			}

			bx += cw + spacing;
		}

		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

		return bx;
	}
        
        /**
         * Same rules as measureString, but over a slice of a char array.
         */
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
