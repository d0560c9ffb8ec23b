import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Language selection screen, followed by a splash image.
 */
public final class LanguageScreen implements Scene
{
	static final int						STATE_LANGUAGE_MENU = 0;
	static final int						STATE_SPLASH = 1;
	static final int						STATE_SPLASH_DE = 2;
    static final int						STATE_END = 3;
    
    
    private Canvas							canvas;
    private long							splashTimeLeft;
    
    
    private int								state;

	private int selected = 0;
	private int itemCount = 0;
	private int lineHeight = 0;
	private int topY = 0;
	private Font font = null;

	/**
	 * Static, so the selected language is kept for as long as the class is loaded.
	 */
	private static String languageCode = "en";

    /**
     * Creates the language screen.
     * @param parentCanvas the canvas to repaint
     */
    LanguageScreen(Canvas parentCanvas) 
    {
    	Resources.splashImage = RandomSource.loadImage("/inl.png");
    	itemCount = GameConfig.languageNames.length; 
        this.canvas = parentCanvas;        
        this.state = STATE_LANGUAGE_MENU;
    }
    
    public void pause()
    {
    	
    }

    /**
     * Counts down the splash time and moves on when it has run out
     * @param elapsed the elapsed time since the last call (in milliseconds)
     */
    public final void tick(long elapsed)
    {
    	switch (state)
        {
    		case STATE_LANGUAGE_MENU :
        	break;
    		
    		case STATE_SPLASH:
        	case STATE_SPLASH_DE:
        	{
        		// The splash stays up while splashTimeLeft is positive; the tick on which it runs
        		// out does not repaint.
        		if (splashTimeLeft > 0)
        		{
        			splashTimeLeft -= elapsed;
        			return;
        		}
        		advance();
        	}
        	break;
        }
    	    	
    	canvas.repaint();		
    }

    
	/**
     * Switches to the main menu
     */
    private void advance() 
    {
    	switch (state)
        {
    		case STATE_SPLASH :
    		case STATE_SPLASH_DE :
    			// Leaving the splash always turns sound off and saves that, before the menu is
    			// created.
    			Settings.soundOn = false;
    			Settings.save();
    			MainMidlet.sound.setEnabled(false);
    			AppState.currentScreen = AppState.menuScreen = new MenuScreen(canvas, false, false);
				canvas.repaint();
				canvas.serviceRepaints();
    			return;
    	}
    	

	}

	/**
     * Paints this screen on the given LCDUI Graphics
     * @param g the LCDUI graphics to be used during painting
     */
	public final void paint(Graphics g) 
	{
        switch (state)
        {
        	case STATE_LANGUAGE_MENU :
        	{
        		g.setColor(0x000000);
                g.fillRect(0, 0, ScreenLayout.width, ScreenLayout.height);
                
                font = g.getFont();
                lineHeight = font.getHeight();
                
                // Centres the block of language names vertically; lineHeight and topY are stored
                // here so that pointerReleased can hit-test taps.
                topY = (ScreenLayout.height - (lineHeight * itemCount)) >> 1;
            		for (int i = 0; i < itemCount; i++)
            		{		
            			if (i == selected)
                   		 	g.setColor(0xff0000);
            			else
                   		 	g.setColor(0xffffff);
            		
            			int x = (ScreenLayout.width - font.stringWidth(GameConfig.languageNames[i])) >> 1;
            			g.drawString(GameConfig.languageNames[i], x, topY + (i * lineHeight), 0);
            		}
        	}
        	break;
        	
        	case STATE_SPLASH:
        	case STATE_SPLASH_DE:
        	{
        		Resources.drawSplash(g);
        	}
        	break;
        }
	}
	
	public final void keyPressed() 
	{
		canvas.repaint();
	}
	
	public final void keyReleased()
	{
		switch (state)
    	{
			case STATE_LANGUAGE_MENU:
			{
				if (KeyState.upDown)
			    {
			        selected--;
			        // Moving up or down wraps around at either end of the list.
			        if (selected < 0)
			            selected = itemCount - 1;
			    }

			    if (KeyState.downDown)
			    {
			        selected++;
			        if (selected > (itemCount-1))
			            selected = 0;
			    }
			    
			    if (KeyState.fireDown)
			    {
			    	// Indexes 0 to 5 map to language codes; any higher index keeps the code that
			    	// was last chosen.
			    	if (selected == 0)
			    		languageCode = "en";
			        else if (selected == 1)
			        	languageCode = "de";
			        else if (selected == 2)
			        	languageCode = "es";
			        else if (selected == 3)
			        	languageCode = "fr";
			        else if (selected == 4)
			        	languageCode = "it";
			        else if (selected == 5)
			        	languageCode = "pt";
			        
			        // The text path is made from the language code, for example
			        // "/lang/de/text.txt".
			        TextResources.textPath = "/lang/" + languageCode + "/text.txt";
			        // The splash is shown for 3000 ms, or until fire is pressed.
			        splashTimeLeft = 3000;
			        state = STATE_SPLASH;			        
			    }
			}
			break;
				
			case STATE_SPLASH:
			case STATE_SPLASH_DE:
			case STATE_END:
			{
				if (KeyState.fireDown)
				{
					advance();
				}
			}
			break;
    	}
		
		canvas.repaint();
	}
	


	public final void pointerDragged(int y){}
	public final void pointerPressed(int x, int y){}
	
	public final void pointerReleased(int relativeX, int relativeY)
	{
		switch (state)
    	{
			case STATE_LANGUAGE_MENU :
			{
				if ((relativeY > topY) && (relativeY < (topY + (lineHeight * itemCount))))
				{
			   		 // Turns the tap's y position into a row index and selects that row.
			   		 selected = (relativeY - topY) / (lineHeight);
			   		 
					 KeyState.fireDown = true; 	// simulate fire key down
					 keyReleased();
					 KeyState.fireDown = false;
				}
			}
			break;
    		
			case STATE_SPLASH:
        	case STATE_SPLASH_DE:
        	case STATE_END:
        	{
	            KeyState.fireDown = true;
	            keyReleased();

	            // Clears the simulated fire key so it does not carry over to the next scene.
	            KeyState.fireDown = false;	
        	}
			break;
    	}
	}
}
