/*
 * Checks TextResources.getString against the text file at the static textPath. English is the
 * default, another path gives that language, and an absent key gives null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextResourcesTest
{
    @Test
    public void readsEnglishByDefault()
    {
        assertEquals("VICTORY!", new TextResources().getString("LEVEL_DONE"));
    }

    @Test
    public void readsAnotherLanguageFromTextPath()
    {
        // textPath is static and shared with the other tests, so the finally block sets it back
        // even when the assertion fails.
        String saved = TextResources.textPath;
        try
        {
            TextResources.textPath = "/lang/de/text.txt";
            assertEquals("SIEG!", new TextResources().getString("LEVEL_DONE"));
        }
        finally
        {
            TextResources.textPath = saved;
        }
    }

    @Test
    public void absentKeyGivesNull()
    {
        assertNull(new TextResources().getString("NO_SUCH_KEY"));
    }
}
