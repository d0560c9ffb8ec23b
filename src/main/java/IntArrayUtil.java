/**
 * Helpers for int arrays that mark unused slots with -1979.
 */
final class IntArrayUtil 
{
	// -1979 marks an empty slot
	static final void fillEmpty(int[] arrayToFill)
	{
		for (int i = arrayToFill.length; i > 0; )
			arrayToFill[--i] = -1979;
	}
	
	/**
	 * Writes value into the first empty slot unless it is already in the array; when the array
	 * is full the value is dropped without notice.
	 */
	static final void addUnique(int[] array, int value)
	{
		boolean found = false;
		for (int i = array.length; --i >= 0; )
			if (array[i] != -1979 && array[i] == value)
			{
				found = true;
				break;
			}
		
		if (!found)
		{
			for (int i = 0, max = array.length; i < max; i++)
				if (array[i] == -1979)
				{
					array[i] = value;
					break;
				}
		}
	}
}
