import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle for one screen: tick advances by the elapsed time and paint draws it; the canvas
 * hands on its keys, taps and drags, and pause runs when it is hidden or the MIDlet is paused.
 */
public interface Scene {
    
    void tick(long deltaTime);
    
    void paint(Graphics graphics);
    
    void keyPressed();
    
    void keyReleased();
    
    void pointerPressed(int x, int y);
    
    void pointerReleased(int x, int y);
    
    void pointerDragged(int y);
    
    void pause();
    
}
