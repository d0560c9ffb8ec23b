import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The right soft key on the main menu ends the MIDlet (a class of its own: it ends the MIDlet
 * for the rest of its JVM).
 */
public class QuitTest
{
	@Test
	public void rightSoftKeyQuits() throws Exception
	{
		Emu.toMenu();
		// After this the MIDlet is gone and Emu's hooks run nothing, so this test cannot share a
		// JVM with the others.
		Emu.press(Emu.SOFT_RIGHT);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
	}
}
