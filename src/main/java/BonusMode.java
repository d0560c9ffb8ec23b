import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BonusMode implements Scene
{
	BonusMode(Canvas canvas) {}
	static void recordResult(int level, int slotIndex, int heroType) {}
	public void tick(long deltaTime) {}
	public void paint(Graphics graphics) {}
	public void start() {}
	public void stop() {}
	public void setSize(int width, int height) {}
	public void setPosition3(int posX, int posY) {}
	public void setState(int state) {}
	public void reset() {}
}
