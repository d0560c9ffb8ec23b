import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen. Handles the menu selection and shows the top scores,
 * the help text and the credits.
 */
public final class MenuScreen implements Scene
{
	// menu states
    static final int    STATE_LOAD_ASSETS = 0;      // first state to load assets while showing a load screen
    /**
     * State 2 has no constant; keyPressed() still handles it as a screen that returns to the main
     * menu on the left soft key.
     */
    static final int    STATE_MAIN_MENU = 1; 		// main menu
    static final int    STATE_SHOW_TOP_SCORE = 3;   // show top scores
    static final int    STATE_SHOW_HELP = 4;
    static final int    STATE_SHOW_CREDITS = 5;
  
    // menu items, in the order of the selection
	static final int MENU_ITEM_PLAY = 0;
	static final int MENU_ITEM_SCORE = 1;
	static final int MENU_ITEM_HELP = 2;
	static final int MENU_ITEM_CREDITS = 3;
	/**
	 * Number of selectable items on the main menu; selectedItem is clamped to 0..menuSize-1.
	 */
	private int menuSize = 0;
	private int selectedItem = 0;
   
    /**
     * Current music volume step, from 25 up to 100 in steps of 25; starts at 100 so the first left
     * soft key press on the menu wraps to 25 and mutes.
     */
    private int		musicVolume = 100;
    private int 	state;
    private Canvas 	canvas;  
    private boolean showHintFirst = false; // wait on the hint box before the menu
	/**
	 * Static, so the last constructed MenuScreen decides whether the top scores come first.
	 */
	private static boolean showTopScoresFirst = false;

    /**
     * Creates the menu screen.
     * @param c the canvas to repaint
     * @param hintFirst whether to wait on the hint box before the menu
     * @param topScoresFirst whether to show the top scores first
     */
    MenuScreen(Canvas c,boolean hintFirst,boolean topScoresFirst) 
    {
    	this.canvas = c;
        this.state = STATE_LOAD_ASSETS;
        this.menuSize = 4;                           // the selectable menu items
    	showHintFirst = hintFirst;    // wait on the "press key to play" screen?
    	Resources.setHint(false, ScreenLayout.width - 40);
    	showTopScoresFirst = topScoresFirst;
    }
    
    public void pause()
    {
    	
    }

    /**
     * Loads the menu resources and starts the music once; when showHintFirst is set the
     * state stays at STATE_LOAD_ASSETS until keyReleased() moves it on.
     */
    public final void tick(long elapsed)
    {
        switch(state)
        {
            case STATE_LOAD_ASSETS:
                // init this game, once: the constructor's setHint cleared resourcesLoaded, the loader sets it
                if (Resources.resourcesLoaded)
                    break;
        		Resources.loadMenuResources();         // load screen related things
            	// Starts sound 0 looping without end; loop count -1 repeats until stopped.
            	MainMidlet.sound.play(0, -1); // start Menu music
            	
            	if(!showHintFirst)
            	 	this.state = STATE_MAIN_MENU;                   // go to main menu now
            	
            	canvas.repaint();
                break;
            default:
        }// switch
        // Runs a collection on every tick, not only after loading.
        Runtime.getRuntime().gc();
        canvas.repaint();
    }


	/**
	 * Handles the soft keys for each state; on the main menu the left soft key cycles the volume
	 * and the right one quits.
	 */
	public void keyPressed() 
	{
		switch (state) 
        { 
            case STATE_LOAD_ASSETS:
                break;
            case STATE_MAIN_MENU:
            {
                if (KeyState.softRightDown) 
                {
                	MainMidlet.quit();
                }
                if (KeyState.softLeftDown)
                {
            		// Each press raises the volume by 25 (25, 50, 75); reaching 100 wraps to 25
            		// and mutes, so a press while muted turns sound back on at 25.
            		if (MainMidlet.sound.isEnabled())
                	{
                		musicVolume += 25;
                		if (musicVolume >= 100) {
                			musicVolume = 25;
                			MainMidlet.sound.setEnabled(false);
                    		Settings.soundOn = false;
                		}
                		MainMidlet.sound.setVolume(0, musicVolume);
                	}
                    else
                	{
                		MainMidlet.sound.setEnabled(true);
                    	MainMidlet.sound.play(0, -1);
                    	musicVolume = 25;
                		MainMidlet.sound.setVolume(0, musicVolume);
                		Settings.soundOn = true;
                	}
                	// Returns so that nothing else runs for this key press.
                	return;  
                }
            }
            break;
			case 2:
            {
            	if (KeyState.softLeftDown)
            	{
            		state = STATE_MAIN_MENU;
                	return;
               	}
            }
            break;
			case STATE_SHOW_TOP_SCORE:
            {    	
            	if (KeyState.softLeftDown)
            	{
            		state = STATE_MAIN_MENU;
                	return;
               	}
            }
            break;
			
			case STATE_SHOW_HELP:
			{
            	if (KeyState.softLeftDown) 
            	{
            		state = STATE_MAIN_MENU;
               	}
            	// Repaints even when the state did not change, so the help text scrolls smoothly.
            	canvas.repaint();
			}
			break;
			
			case STATE_SHOW_CREDITS:
			{
            	if (KeyState.softLeftDown) 
            	{
            		state = STATE_MAIN_MENU;
            		return;
               	}
			}
			break;
        }// switch state
	}
	



	/**
	 * Handles the navigation keys for each state; up and left move the menu selection back, down
	 * and right move it forward, and fire opens the selected item.
	 */
	public void keyReleased() 
	{
		switch (state) 
        { 
            case STATE_LOAD_ASSETS:
            	// Without showHintFirst, tick() has already moved on to the main menu; with it,
            	// this state waits on the hint box until a key is released.
            	if (showHintFirst) 
	            {
	            	if(showTopScoresFirst)
	            		state = STATE_SHOW_TOP_SCORE;
	            	else
	            		state = STATE_MAIN_MENU;
                }
                break;
            case STATE_MAIN_MENU:
            {	
            	if (KeyState.upDown || KeyState.leftDown)
                {
                    selectedItem--;
                    // The selection is clamped at both ends rather than wrapping around.
                    if (selectedItem < 0)
                        selectedItem = 0;
                }
                if (KeyState.downDown || KeyState.rightDown)
                {
                    selectedItem++;
                    if (selectedItem > (menuSize - 1))
                        selectedItem = menuSize - 1;
                }

                if (KeyState.fireDown)
                {
                    switch (selectedItem)
                    {
                        case MENU_ITEM_PLAY:
                        	// Sets both the current and the pending scene to the game; dropping
                        	// menuScreen lets the menu be collected.
                        	AppState.currentScreen = AppState.slotScreen = new BonusMode(canvas);
                        	AppState.menuScreen = null;		// no pointer to menu anymore (freed in GC later on)
                            break; // play
                            
                        case MENU_ITEM_SCORE:
                            state = STATE_SHOW_TOP_SCORE;
                            break; // show top scores
                            
                        case MENU_ITEM_HELP:
                        	// Breaks the instructions into lines that fit inside the panel,
                        	// leaving 10 pixels of margin.
                        	Resources.setTextLines(MainMidlet.textResources.getString("INSTRUCTIONS_TEXT"), (Resources.panelWidth - 10));
                        	state = STATE_SHOW_HELP;
                            break; // help
                            
                        case MENU_ITEM_CREDITS:
                        	Resources.setText(MainMidlet.textResources.getString("ABOUT"));
                        	state = STATE_SHOW_CREDITS;
                        	break;// credits
                    } // switch selected
                } // if fired
        	}
            break;
            
            case STATE_SHOW_TOP_SCORE:
            {
                if (KeyState.softLeftDown) 
                {
                	state = STATE_MAIN_MENU;
               	}
            	// scroll up
                if (KeyState.upDown)
                {
                    // The top score list scrolls one line per key press, from 0 up to
                    // AppState.maxScoreScroll, which is recomputed while painting.
                    if (AppState.scoreScroll > 0) AppState.scoreScroll--;
                }
                // scroll down
                if (KeyState.downDown)
                {
                    if (AppState.scoreScroll < AppState.maxScoreScroll)
                    {
                    	AppState.scoreScroll++;
                    }
                }              
            }
            break;
            
            case STATE_SHOW_HELP:
            {
                if (KeyState.softLeftDown) 
                {
                	state = STATE_MAIN_MENU;
               	}
            	// scroll up
                if (KeyState.upDown)
                {
                	Resources.scrollUp();
                }
                // scroll down
                if (KeyState.downDown)
                {
                	Resources.scrollDown();
                }
            	canvas.repaint();
            }
            break;

			case STATE_SHOW_CREDITS:
			{
            	if (KeyState.softLeftDown) 
            	{
            		state = STATE_MAIN_MENU;
            		return;
               	}
			}
			break;
        } // switch state
	}
	

	/**
	 * Draws the current state; STATE_LOAD_ASSETS draws only the hint box, and only when
	 * showHintFirst is set.
	 */
	public void paint(Graphics g) 
	{
		switch(state)
        {
            case STATE_LOAD_ASSETS:
            	if (showHintFirst) 
                {
            		Resources.drawHintBox(g);
                }
                break;
            case STATE_MAIN_MENU:
            {
                Resources.clearScreen(g);

                // draw main menu panel
                int panelHeight = (Resources.boardTileHeight * 3);
                int panelStartY = Resources.menuY;
                int panelStartX = (((ScreenLayout.width - Resources.panelWidth) >> 1));
                int chainStartY;
                // Places the iron bars so they are centred on the top edge of the panel, shifted
                // down by 10 pixels.
                int ironBarOffset = (Resources.menuY - (Resources.ironLeftHeight >> 1) + 10);

                // draw menu background panel
                Resources.drawBoardFrame(panelStartX, panelStartY, Resources.panelWidth, panelHeight, g);

                // draw small panel
                panelStartY += panelHeight + (Resources.chainHeight / 3);
                // Moves the chain up by two thirds of its height so it spans the gap of one third
                // between the two panels.
                chainStartY = panelStartY - Resources.chainHeight + (Resources.chainHeight / 3);
                Resources.drawBoardFrame(panelStartX, panelStartY, Resources.panelWidth, panelHeight, g);

                // draw chains
                g.drawImage(Resources.chainImage, Resources.chainOffsetX, chainStartY, 0);
                g.drawImage(Resources.chainImage, ScreenLayout.width - Resources.chainOffsetX - Resources.chainWidth, chainStartY, 0);

                // draw iron bars
                Resources.drawIronBars(ironBarOffset, g);

                // draw sprites
                int spriteStartX, spriteStartY;
                int sidePadding;

                // draw "play" sprite
                spriteStartX = (ScreenLayout.width - Resources.playIconWidth) >> 1;
                int ySpacing = 4;
                spriteStartY = Resources.menuY + ySpacing;
                // selectedFrameOffset returns 1 for the selected item, so frame 0 is the normal
                // icon and frame 1 the highlighted one.
                Resources.playIconSprite.setFrame(selectedFrameOffset(MENU_ITEM_PLAY));
                Resources.playIconSprite.setPosition(spriteStartX, spriteStartY);
                Resources.playIconSprite.paint(g);

                // draw other small sprites
                spriteStartY += panelHeight + (Resources.chainHeight / 3) + (((panelHeight - Resources.menuIconsHeight)) >> 1);
                // Centres the three icons and the two 5-pixel gaps between them; 10 is the total
                // of the two gaps.
                spriteStartX = ((ScreenLayout.width - (Resources.menuIconsWidth * 3)) - 10) >> 1;
                sidePadding = 5;

                // draw "top score" sprite
                Resources.menuIconsSprite.setFrame(selectedFrameOffset(MENU_ITEM_SCORE));
                Resources.menuIconsSprite.setPosition(spriteStartX, spriteStartY);
                Resources.menuIconsSprite.paint(g);

                // draw "help" sprite
                Resources.menuIconsSprite.setFrame(2 + selectedFrameOffset(MENU_ITEM_HELP));
                Resources.menuIconsSprite.setPosition(spriteStartX + Resources.menuIconsWidth + sidePadding, spriteStartY);
                Resources.menuIconsSprite.paint(g);

                // draw "credits" sprite
                Resources.menuIconsSprite.setFrame(4 + selectedFrameOffset(MENU_ITEM_CREDITS));
                Resources.menuIconsSprite.setPosition(spriteStartX + Resources.menuIconsWidth + Resources.menuIconsWidth + (sidePadding << 1), spriteStartY);
                Resources.menuIconsSprite.paint(g);

                // draw brand
                Resources.drawGameName(g);

                // draw soft keys & info
            	Resources.drawBottomRightButton(5,  g);
                // The left button shows which sound state is active: image 2 when sound is on, 3
                // when it is off.
                Resources.drawBottomLeftButton(Settings.soundOn ? 2: 3, g);
            }
            break;

			case STATE_SHOW_CREDITS :
			{
				int panelHeight = (ScreenLayout.height - Resources.menuY - 20);
				int ironBarOffset = (Resources.menuY - (Resources.ironLeftHeight >> 1) + 10);
				int panelStartX = (((ScreenLayout.width - Resources.panelWidth) >> 1));

				Resources.clearScreen(g);
				
				// draw panel
                Resources.drawBoardFrame(panelStartX, Resources.menuY, Resources.panelWidth, panelHeight, g);
                
                // draw iron bars
                Resources.drawIronBars(ironBarOffset, g);
                
                // draw brand
                Resources.drawGameName(g);
                
                // draw soft keys
                Resources.drawBottomLeftButton(4, g);
			
				// center the text lines vertically in the panel
				int textOffsetY = (panelHeight - (Resources.textLines.size() - 2) * TextRenderer.lineHeight) >> 1;
				int textPanelHeight = panelHeight - ((TextRenderer.lineHeight) << 1);
				int panelStartY = Resources.menuY + textOffsetY;
				Resources.drawTextView(g, ScreenLayout.width >> 1, panelStartY, textPanelHeight);
			}
			break;
			
			case STATE_SHOW_HELP:
			{
				int panelHeight = (ScreenLayout.height - Resources.menuY - 20);
				int ironBarOffset = (Resources.menuY - (Resources.ironLeftHeight >> 1) + 10);
				int panelStartX = (((ScreenLayout.width - Resources.panelWidth) >> 1));

				Resources.clearScreen(g);
				
				// draw panel
                Resources.drawBoardFrame(panelStartX, Resources.menuY, Resources.panelWidth, panelHeight, g);
                
                // draw iron bars
                Resources.drawIronBars(ironBarOffset, g);
                
                // draw brand
                Resources.drawGameName(g);
                
                // draw soft keys
                Resources.drawBottomLeftButton(4, g);
	            	
				// Resets the clip to the whole screen so that clipping left from earlier drawing
				// does not cut the text.
				g.setClip(0,0, ScreenLayout.width, ScreenLayout.height);
				
				Resources.drawTextLines(g, (Resources.menuY + TextRenderer.lineHeight), panelHeight - (TextRenderer.lineHeight << 1));
			}
			break;
			
			case STATE_SHOW_TOP_SCORE:
            {
				int panelHeight = (ScreenLayout.height - Resources.menuY - 30);
				int ironBarOffset = (Resources.menuY - (Resources.ironLeftHeight >> 1) + 10);
				int panelStartX = (((ScreenLayout.width - Resources.panelWidth) >> 1));

				Resources.clearScreen(g);
				
				// draw panel
                Resources.drawBoardFrame(panelStartX, Resources.menuY, Resources.panelWidth, panelHeight, g);
                
                // draw iron bars
                Resources.drawIronBars(ironBarOffset, g);
                
                // draw brand
                Resources.drawGameName(g);
                
                // draw soft keys
                Resources.drawBottomLeftButton(4, g);
	            	
				g.setClip(0,0, ScreenLayout.width, ScreenLayout.height);
				
                {
					int index;
	                int textPanelWidth;
	              	int nameClipWidth, numberWidth;
					boolean allowUpScroll;
					boolean allowDownScroll;
					int indentRank = 20;
					int panelStartY;
					
					textPanelWidth = Resources.panelWidth - 20;
					// The header is drawn one tile height below the top of the panel.
					panelStartY = Resources.menuY + Resources.boardTileHeight;

					g.setColor(0xFF4400);
					g.fillRect(panelStartX + 10
							, panelStartY
							, textPanelWidth
							, TextRenderer.lineHeight);
					{
						String text = MainMidlet.textResources.getString("TOP_SCORE");
						// Centres the header inside the 10-pixel inset box of width
						// textPanelWidth.
						int titleX = panelStartX + 10 + ((textPanelWidth - TextRenderer.measureText(text, 0)) >> 1);
						TextRenderer.drawText(text								// text string
								, (titleX )							//  x
								, (panelStartY)									//  y
								, 0												//  align
								, g);											//  graphics
					}
					panelStartY += TextRenderer.lineHeight << 1;
					
					int ranks = 0;
					if(AppState.scoreRanks != null)
						ranks = AppState.scoreRanks.length;

					int visibleRows;

					int messageCount = 0;
	                if(AppState.messages != null)
	                {
						messageCount = AppState.messages.size();
						if(messageCount > 0)
						{
							g.setColor(0x984FD1);
							g.fillRect(panelStartX + 10, panelStartY, textPanelWidth, TextRenderer.lineHeight + 2);

							g.setColor(0xffffff);
							for (int i = 0; i < messageCount; i++)
							{
			                	String message = (String) AppState.messages.elementAt(i);
								message = message.toUpperCase();
				
								int messageX = (ScreenLayout.width - TextRenderer.measureText(message, 0)) >> 1;
					            TextRenderer.drawText(message					// text string
					            					, (messageX)		//  x
					            					, panelStartY				//  y
					            					, 0							//  align
					            					, g);						//  graphics
			
								panelStartY += TextRenderer.lineHeight;
							}
							panelStartY += 4;
						}
	                }

					// Counts the rank rows that fit below the current y within the panel. Each row
					// takes lineHeight + 1 pixels, and one line height is kept back. For example,
					// with 200 free pixels and a line height of 15: (200 - 15) / 16 = 11 rows.
					visibleRows = ((panelHeight - panelStartY + Resources.menuY - TextRenderer.lineHeight) / (TextRenderer.lineHeight + 1));	// how many names of the top score fit into the panel
					// When every rank fits, AppState.maxScoreScroll is zero or negative, so
					// scrolling down is not allowed.
					AppState.maxScoreScroll = ranks - visibleRows;									// the maximum scroll factor (up is 0, positive values go down)
					allowUpScroll = (AppState.scoreScroll > 0);
					allowDownScroll = (AppState.scoreScroll < AppState.maxScoreScroll);

					// check all ranks
					for(index = 0; (index < ranks && index < visibleRows); index++)
		            {
						// draw scores name
						int rankX = panelStartX + indentRank;
						String scoreText = Integer.toString(AppState.scoreValues[index + AppState.scoreScroll]);
						numberWidth = TextRenderer.measureText(scoreText, 0);
						nameClipWidth = textPanelWidth - numberWidth - 5;
						
						// highlight brand
						if(GameConfig.brand != null && GameConfig.brand.compareTo(AppState.scoreNames[index + AppState.scoreScroll]) == 0)
						{
							g.setColor(0xFF7F01);
							g.fillRect(panelStartX + 10, panelStartY, textPanelWidth, TextRenderer.lineHeight + 2);
							g.setColor(0xffffff);
						}

						// set clip for the name
						g.setClip(panelStartX, 0, nameClipWidth, ScreenLayout.height);
					
						String text = AppState.scoreRanks[index + AppState.scoreScroll] + ". " + AppState.scoreNames[index + AppState.scoreScroll].toUpperCase();
			            TextRenderer.drawText(text								// text string
			            					, (rankX)							//  x
			            					, panelStartY						//  y
			            					, 0									//  align
			            					, g);								//  graphics

						// restore
						g.setClip(0, 0, ScreenLayout.width, ScreenLayout.height);
						
						// draw score right aligned
			            TextRenderer.drawText(scoreText							// text string
			            					, (ScreenLayout.width - rankX - numberWidth)	//  x
			            					, panelStartY							//  y
			            					, 0										//  align
			            					, g);									//  graphics
			            
		                panelStartY += TextRenderer.lineHeight + 1;
		            }
					panelStartX = (ScreenLayout.width >> 1);
					panelStartY += 4;
					
					// When both scroll directions are possible, the two arrows are drawn 10 pixels
					// either side of the centre; otherwise the single arrow is drawn in the
					// centre.
					if(allowUpScroll && allowDownScroll)
					{
						panelStartX -= 10;
						// upwards arrow
						g.fillTriangle(panelStartX, (panelStartY - 5)
								, (panelStartX + 5), (panelStartY)
								, (panelStartX - 5), panelStartY);
						
						panelStartX += 20;
						// downwards arrow
						g.fillTriangle(panelStartX, (panelStartY)
										, (panelStartX - 4), ((panelStartY - 4))
										, (panelStartX + 4), (panelStartY - 4));
					}
					else
					{
						if(allowUpScroll)
						{
							g.fillTriangle(panelStartX, (panelStartY - 5)
									, (panelStartX + 5), (panelStartY)
									, (panelStartX - 5), panelStartY);
						}
						
						if(allowDownScroll)
						{
							g.fillTriangle(panelStartX, (panelStartY)
									, (panelStartX - 4), ((panelStartY - 4))
									, (panelStartX + 4), (panelStartY - 4));
						}
					}
				}
            }
            break;
        }
	}


	/**
	 * Returns 1 or 0 rather than a boolean so the value can be added directly to a frame index.
	 */
	private int selectedFrameOffset(int item) 
	{
		if(selectedItem == item)
			return 1;
		else
			return 0;
	}

	///// NOT USED (- WRAPPER)
	public void pointerReleased(int x, int y) 			{ }
	/**
	 * A drag's y is sent on only while the help text is showing.
	 */
	public void pointerDragged(int y) 
	{
		// drag events
		switch(state)
		{
			case STATE_SHOW_HELP:
			{
				Resources.handleDrag(y);
			}
			break;
			
			default:
		}
	}

	/**
	 * Handles a tap at the given position; the soft key buttons are checked first and go to
	 * keyPressed(), as the soft keys do, before the tap is handled for the current state.
	 */
	public void pointerPressed(int relativeX, int relativeY) 
	{
		// Clears every key first so that only the simulated key reaches keyReleased().
		clearKeys();
		if (Resources.isInBottomLeftButton(relativeX, relativeY)) 					// clicked on left button
		{
			KeyState.softLeftDown = true; 	// simulate left soft key down 
			KeyState.softRightDown = false; 
			keyPressed();
			return;
		}
		
		if (Resources.isInBottomRightButton(relativeX, relativeY)) 					// clicked on right button
		{
			KeyState.softLeftDown = false; 
			KeyState.softRightDown = true;	// simulate right soft key 
			keyPressed();
			return;
		}
		
		switch (state) 
        { 
        	case STATE_LOAD_ASSETS:
	            KeyState.fireDown = true;
	            keyReleased();
        	break;
	            
			case STATE_MAIN_MENU:	
				// find out which item is hit
				selectedItem = Resources.getMenuItemAt(relativeX, relativeY);
				if (selectedItem != -1)			// -1 if no item was hit
				{
					KeyState.fireDown = true;
					keyReleased();
				}
				
			// STATE_MAIN_MENU has no break and falls through to this case, which does nothing
			// more.
			case STATE_SHOW_TOP_SCORE:	
				break;

			case STATE_SHOW_HELP:
				// Records where a drag starts so that later pointerDragged calls can scroll the
				// help text.
				Resources.setDragAnchor(relativeY);
			break;
			
			case STATE_SHOW_CREDITS:
				break;
        	
        }
	}
	

	static void clearKeys() 
	{
		KeyState.softLeftDown = false; 
		KeyState.softRightDown = false; 
		KeyState.upDown = false;
		KeyState.downDown = false;
		KeyState.leftDown = false;
		KeyState.fireDown = false;
		KeyState.rightDown = false;
	}
}
