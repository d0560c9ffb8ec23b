/*
 * Looks up UI strings by key in a binary resource made of an int count followed by that many pairs
 * of UTF key and value. loadText reopens the resource and scans it from the start on every call.
 * getString stores found values in a Hashtable, so a key that exists is read from the file only
 * once.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

final class  TextResources
{
    public static String textPath = "/lang/en/text.txt";
    private Hashtable cache;

    TextResources()
    {
        new StringBuffer();
        cache = new Hashtable();
    }
    
    private String loadText(String key)
    {
        InputStream inputstream =null;
        DataInputStream datainputstream = null;
        try
        {
            inputstream = getClass().getResourceAsStream(textPath);
            datainputstream = new DataInputStream(inputstream);
            // The count bounds the scan; a count of zero or less leads to the null return.
            int entriesLeft = datainputstream.readInt();
            if(entriesLeft > 0)
            {
                do
                {
                    if(entriesLeft <= 0)
                        break;
                    String entryKey = datainputstream.readUTF();
                    String entryValue = datainputstream.readUTF();
                    // The first matching key wins, and its value is trimmed before it is returned.
                    if(entryKey.equals(key))
                        return entryValue.trim();
                    entriesLeft--;
                } while(true);
            }
            
        } catch(Throwable throwable)
        {
            // Any error, including a missing resource or a truncated file, is printed and then
            // ends in the null return below.
            System.out.println((new StringBuffer()).append("ERROR executing getString: ").append(throwable.toString()).toString());
        } finally
        {
            try
            {
                // Closing the underlying stream is enough, because the DataInputStream only wraps
                // it.
                if(inputstream != null)
                    inputstream.close();
            } catch(Throwable ignored){}
            
        }
        System.out.println((new StringBuffer()).append("WARNING getString(").append(key).append(") returns null!").toString());
        return null;
    }

    /**
     * Misses are not cached, as a Hashtable holds no null, so a missing key rereads the file.
     */
    final String getString(String key)
    {
        if(cache.containsKey(key))
            return (String)cache.get(key);
        String text = loadText(key);
        if(text != null)
            cache.put(key, text);
        return text;
    }

}
