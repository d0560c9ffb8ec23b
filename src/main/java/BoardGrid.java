public final class BoardGrid 
{
	/**
	 * A grid of 8 columns by 9 rows, indexed [x][y] like GameBoard.board; 0 is an empty cell and 1
	 * a marked one.
	 */
	private int[][] marks = new int[8][9];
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
				marks[i][j] = 0;
	}
	
	final void mark(int x, int y)
	{
		marks[x][y] = 1;
		markCount++;
	}
	
	/**
	 * Writes the x and y of each marked cell into dest, ordered by x and then y; dest must have an
	 * entry for every marked cell.
	 */
	final int[][] collectMarked(int[][] dest)
	{
		int count = 0;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 9; j++)
				if (marks[i][j] == 1)
				{
					dest[count][0] = i;
					dest[count][1] = j;
					count++;
				}
		
		return dest;
	}
	
	/**
	 * y must be at most 7, because row y+1 is written.
	 */
	final void moveDown(int x, int y)
	{
		if (marks[x][y] != 0)
		{
			marks[x][y+1] = marks[x][y];
			marks[x][y] = 0;
		}
	}
	
	
	
}
