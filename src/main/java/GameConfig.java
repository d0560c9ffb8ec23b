/**
 * Static fields shared as global game state: language names, gold, win streak, sound switches and
 * hint flags. SaveData reads and writes gold.
 */
public final class GameConfig {

        public static String[] languageNames = {"English", "Deutsch", "Español", "Français", "Italiano", "Português"};
	static int[] languageFlags = {0,1,0};
	static int winStreak = 0;
        
        public static String brand = "examplebrand";
	public static int gold = 0;
        public static boolean musicEnabled;
        public static boolean sfxEnabled;
        // Tutorial hints already shown this session (not saved).
        static boolean pauseHintSeen = false;
        static boolean itemHintSeen = false;
}
