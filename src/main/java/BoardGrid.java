public final class BoardGrid 
{
	/**
	 * A grid of 8 rows by 9 columns; 0 is an empty cell and 1 a marked one.
	 */
	private int[][] rawData = new int[8][9];
	/**
	 * Static, so it counts marks across every BoardGrid and is reset whenever a new grid is
	 * created.
	 */
	private static int markCount = 0;
	
	BoardGrid()
	{
		markCount = 0;
		
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 9; j++)
				rawData[i][j] = 0;
	}
	
	final void mark(int pr, int pc)
	{
		rawData[pr][pc] = 1;
		markCount++;
	}
	
	/**
	 * Writes the row and column of each marked cell into dest, in row-major order; dest must have
	 * a row for every marked cell.
	 */
	final int[][] collectMarked(int[][] dest)
	{
		int count = 0;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 9; j++)
				if (rawData[i][j] == 1)
				{
					dest[count][0] = i;
					dest[count][1] = j;
					count++;
				}
		
		return dest;
	}
	
	/**
	 * c must be at most 7, because column c+1 is written.
	 */
	final void moveDown(int r, int c)
	{
		boolean b = false;
		if (rawData[r][c] != 0)
			b = true;
		
		if (b)
		{
			rawData[r][c+1] = rawData[r][c];
			rawData[r][c] = 0;
		}
	}
	
	
	
}
