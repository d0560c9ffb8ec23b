/*
 * Tracks keypad and soft-key input for a Canvas in two forms. keyMask is a bit set of directions,
 * fire and soft keys that can hold several keys at once. The boolean flags describe only the most
 * recent key. keyPressed and keyReleased map each code through getGameAction (except the two
 * soft-key codes), update keyMask, and refresh the flags through updateKeyFlags. All input state
 * is static, so constructing an instance resets it.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {

	private Canvas canvas;
	/**
	 * Reset to 9999 before each key so that a soft key, which skips getGameAction, does not keep
	 * the previous key's action.
	 */
	private static int gameAction = 9999;
	private static int keyMask = 0;
	private static boolean keyHeld = false;
	private static int lastKey = 0;
	
	static boolean softLeftDown = false;
	static boolean softRightDown = false;
	static boolean fireDown = false;
	static boolean leftDown = false;
	static boolean rightDown = false;
	static boolean upDown = false;
	static boolean downDown = false;
	static boolean key0Down = false;
	static boolean key1Down = false;
	static boolean key7Down = false;
	
	private static int softLeftKey;
	private static int softRightKey;
	
	KeyState(Canvas canvas) {
		this.canvas = canvas;

		gameAction = 9999;
		keyMask = 0;
		keyHeld = false;
		lastKey = 0;

                softLeftKey =-6;
                softRightKey =-7;
	}
	
	private static void updateKeyFlags(int keyCode) {
		
		// Each flag is true only while keyHeld is set and the key matches. Callers must set
		// keyHeld before calling, because with keyHeld false every flag clears.
		softLeftDown = (keyHeld && softLeftKey == keyCode);
		softRightDown = (keyHeld && softRightKey == keyCode);
		
		fireDown = (keyHeld && (keyCode == Canvas.KEY_NUM5 || gameAction ==  Canvas.FIRE));
		leftDown = (keyHeld && (keyCode == Canvas.KEY_NUM4 || gameAction ==  Canvas.LEFT));
		rightDown = (keyHeld && (keyCode == Canvas.KEY_NUM6 || gameAction ==  Canvas.RIGHT));
		upDown = (keyHeld && (keyCode == Canvas.KEY_NUM2 || gameAction ==  Canvas.UP));
		downDown = (keyHeld && (keyCode == Canvas.KEY_NUM8 || gameAction ==  Canvas.DOWN));
		key0Down = (keyHeld && keyCode == Canvas.KEY_NUM0);
		key1Down = (keyHeld && keyCode == Canvas.KEY_NUM1);
		key7Down = (keyHeld && keyCode == Canvas.KEY_NUM7);
	}
        
	// keyMask bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down, 0x100 fire,
	// 0x200 left soft key, 0x400 right soft key
	public final void keyPressed(int keyCode) {
		keyHeld = true;
		lastKey = keyCode;
		gameAction = 9999;
			if(lastKey != softLeftKey && lastKey != softRightKey)
				gameAction = canvas.getGameAction(lastKey);
		updateKeyFlags(keyCode);

		// Keys 9, 3, 7 and 1 act as diagonals: each sets two direction bits and clears the
		// opposite pair. For example, 9 sets down and right and clears up and left. They are
		// tested before the game-action branches, so they win even if the device maps them to an
		// action.
		if(keyCode == Canvas.KEY_NUM9){
			keyMask |= 0x40
					| 0x20;

			keyMask &= ~(0x02 |
					0x04);
		} else
		if(keyCode == Canvas.KEY_NUM3){
			keyMask |= 0x02 
					| 0x20;

			keyMask &= ~(0x40 |
					0x04);
		} else
		if(keyCode == Canvas.KEY_NUM7){
			keyMask |= 0x40
					| 0x04;

			keyMask &= ~(0x02 |
					0x20);
		}
		else
		if(keyCode == Canvas.KEY_NUM1){
			keyMask |= 0x02 
					| 0x04;

			keyMask &= ~(0x40 |
					0x20);
		}
		else
		if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyMask |= 0x40;
		}
		else
		if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyMask |= 0x02;
		}
		else
		if(keyCode == (Canvas.KEY_NUM4) || gameAction == (Canvas.LEFT)) {
	    	// Left and right clear each other's bit, so a left or right press replaces the other
	    	// direction; up and down do not clear each other.
	    	keyMask |= 0x04;
	    	keyMask &= ~(0x20);
  	    }
		else	
		if (keyCode == (Canvas.KEY_NUM6) || gameAction == (Canvas.RIGHT)) {
	    	keyMask |= 0x20;
	    	keyMask &= ~(0x04);
		}
		else
		if(keyCode == (Canvas.KEY_NUM5) || gameAction == (Canvas.FIRE)) {
		  	keyMask |= (0x100);
		}
		else
		if(keyCode == softLeftKey)
			keyMask |= 0x200;
		else if(keyCode == softRightKey)
			keyMask |= 0x400;
	}

	public final void keyReleased(int keyCode) {
			// The action is recomputed from the released code, because the release branches test
			// it just as the press branches do.
			gameAction = 9999;
			if(softLeftKey != keyCode && softRightKey != keyCode)
				gameAction = canvas.getGameAction(keyCode);
		
		// A diagonal release clears both of its bits; a plain direction clears only its own bit.
		if(keyCode == Canvas.KEY_NUM9) {
			keyMask &= ~(0x40 | 0x20);
		} else
		if(keyCode == Canvas.KEY_NUM3) {
			keyMask &= ~(0x02 | 0x20);
		} else
		if(keyCode == Canvas.KEY_NUM7) {
			keyMask &= ~(0x40 | 0x04);
		} else
		if(keyCode == Canvas.KEY_NUM1) {
			keyMask &= ~(0x02 | 0x04);
		} else
		if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyMask &= ~(0x40);
		}
		else
		if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyMask &= ~(0x02);
		}
		else
		if(keyCode == (Canvas.KEY_NUM4) || gameAction == (Canvas.LEFT)) {
	    	keyMask &= ~(0x04);
  	    }
		else	
		if (keyCode == (Canvas.KEY_NUM6) || gameAction == (Canvas.RIGHT)) {
	    	keyMask &= ~(0x20);
		}
		else
		if((keyCode == (Canvas.KEY_NUM5)) || gameAction == (Canvas.FIRE)) {
		  	keyMask &= ~(0x100);
		}

		// keyHeld is cleared before updateKeyFlags so every flag reads false after a release.
		keyHeld = false;
		updateKeyFlags(keyCode);
		
	}	
}
