import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	private static MainMidlet instance;
	private static AppState canvas = null;
	public static TextResources textResources = null;
	public static TextLayout textLayout = null;
	private static final String[] soundPaths = { 
		"/menu.mid",
                "/game.mid", 
                "/win.mid",
                "/completed.wav",
                "/failed.wav",
                "/explo.wav",
                "/bonus.wav", 
                "/coins.wav" 
		};
	/**
	 * The mime type per path: 0 for the three MIDI files, 1 for the five WAV files. The flags
	 * table is shorter than the path list.
	 */
	private static final byte[] soundTypes = 
            { 0, 0, 0, 1, 1, 1, 1, 1 };
        private static final byte[] soundFlags = 
            { 4, 0,0,0,0,0 };
        public static int gameMusic = 1, winMusic = 2, completedSound = 3;
	public static SoundManager sound = null;
	
	/**
	 * Order matters: text and settings come before the text layout, and sounds are loaded last.
	 */
	public MainMidlet() {
		instance = this;
                textResources =  new TextResources();
		Settings.load();
		textLayout = new TextLayout();
		
		sound = new SoundManager(1);
                sound.load(soundPaths, soundTypes, soundFlags);
                System.out.println("--------------------");
                // (8 & 4) is 0, so n1 is always 0. These lines only print to the console.
                int n1 = 8 & 4;
                int n2 = 6;
                System.out.println("n1 AND n3: " + n1);
                System.out.println("n1 OR n2: " + n2);
	}
	
	public void startApp() {
		if(canvas == null)
                {
                    canvas = new AppState();
                }
        Display.getDisplay(instance).setCurrent(canvas);
	}
	
    /**
     * A failing or missing current state is swallowed, so pausing never throws out of the MIDlet.
     */
    public void pauseApp() {
    	try{
            AppState.currentScreen.pause();
    	} catch(Exception e) {
    	}
	}

	public void destroyApp(boolean unconditional) {
		sound.stopAll();
        sound.setEnabled(false);
	}
	
	/**
	 * Runs cleanup first, because notifyDestroyed does not call destroyApp itself.
	 */
	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

}
