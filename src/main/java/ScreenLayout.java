/**
 * Holds the screen size and two layout values. The static block parses width and height from a
 * string of the form WIDTHxHEIGHT; if parsing throws, the exception is swallowed and both stay 0.
 * setLayoutForSize sets margin and hudHeight for nine fixed resolutions; for example, 240x320
 * gives 16 and 89. Any other size keeps the previous values, which start at 0.
 */
public final class ScreenLayout {

	public static int width, height;
	public static int margin = 0, hudHeight = 0;
	
        static
	{           
            String s = "%display%";
            System.out.println("fullCanvasSize: " + s );
            try
            {
		width = Integer.valueOf(s.substring(0, s.indexOf("x")));
		height = Integer.valueOf(s.substring(s.indexOf("x")+1));
            }
            catch(Exception e) {}
            
	}

	public static void setLayoutForSize(int width, int height) {
		if ( width == 176 && height == 220 ){
			margin = 16;
			hudHeight = 60;
			
		}
		
                if ( width == 240 && height == 320 ){
			margin = 16;
			hudHeight = 89;
			
		}
		if ( width == 240 && height == 400 ){
			margin = 12;
			hudHeight = 138;
		}
                
                if ( width == 320 && height == 240 ){
			margin = 85;
			hudHeight = 65;
			
		}
		if ( width == 320 && height == 480 ){
			margin = 16;
			hudHeight = 148;
		}
                if ( width == 360 && height == 640 ){
			margin = 24;
			hudHeight = 218;
			
		}
		if ( width == 480 && height == 640 ){
			margin = 24;
			hudHeight = 184;
		}
		if ( width == 480 && height == 800 ){
			margin = 32;
			hudHeight = 250;
		}
		if ( width == 480 && height == 854 ){
			margin = 24;
			hudHeight = 250;
		}
	}
	
}
