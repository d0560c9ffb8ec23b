import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Looks up strings by key in a binary file: an int count, then that many UTF key/value pairs.
 */
final class  TextResources
{
    public static String textPath = "/lang/en/text.txt";
    private Hashtable cache;

    TextResources()
    {
        new StringBuffer();
        cache = new Hashtable();
    }
    
    /**
     * Rereads the file from the start on every lookup and returns the trimmed value of the first
     * matching key. Returns null if the key is absent, the file is missing, or the file is cut
     * short.
     */
    private String loadText(String s)
    {
        InputStream inputstream =null;
        DataInputStream datainputstream = null;
        try
        {
            inputstream = getClass().getResourceAsStream(textPath);
            datainputstream = new DataInputStream(inputstream);
            int i = datainputstream.readInt();
            if(i > 0)
            {
                do
                {
                    if(i <= 0)
                        break;
                    String s1 = datainputstream.readUTF();
                    String s2 = datainputstream.readUTF();
                    if(s1.equals(s))
                        return s2.trim();
                    i--;
                } while(true);
            }
            
        } catch(Throwable throwable)
        {
            System.out.println((new StringBuffer()).append("ERROR executing getString: ").append(throwable.toString()).toString());
        } finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            } catch(Throwable throwable1){}
            
        }
        System.out.println((new StringBuffer()).append("WARNING getString(").append(s).append(") returns null!").toString());
        return null;
    }

    /**
     * Misses are not cached, as a Hashtable holds no null, so a missing key rereads the file.
     */
    final String getString(String s)
    {
        if(cache.containsKey(s))
            return (String)cache.get(s);
        String s1 = loadText(s);
        if(s1 != null)
            cache.put(s, s1);
        return s1;
    }

}
