import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle for one screen: tick advances by the elapsed time and paint draws it.
 */
public abstract interface Scene {
    
    abstract void tick(long deltaTime);
    
    abstract void paint(Graphics graphics);
    
    abstract void start();
    
    abstract void stop();
    
    abstract void setSize(int width, int height);
    
    abstract void setPosition3(int posX, int posY);
    
    abstract void setState(int state);
    
    abstract void reset();
    
}
