import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived particles: each one falls from its start point toward endY, drifting sideways, and
 * is dropped when it gets there.
 */
final class Effects
{

	// x in quarter pixels, y, endY, sideways step in quarter pixels, speed, size, colour
	private static Vector particles = new Vector();

	static synchronized void addEffect(int startX, int startY, int endY, int spreadX, int spreadY, int sign, int speed, int size, int color)
	{
		// x is kept in quarter pixels, so a spreadX of 6 moves 1.5 pixels per update. The particle
		// starts spreadY above startY.
		particles.addElement(new int[] { startX << 2, startY - spreadY, endY, sign * spreadX, speed, size, color });
	}

	static synchronized void update()
	{
		// Walks backwards so removing an element does not skip the next one.
		for(int i = particles.size() - 1; i >= 0; i--)
		{
			int[] p = (int[]) particles.elementAt(i);
			p[0] += p[3];
			p[1] += p[4];
			if(p[1] >= p[2])
				particles.removeElementAt(i);
		}
	}

	static synchronized void paint(Graphics g)
	{
		for(int i = 0; i < particles.size(); i++)
		{
			int[] p = (int[]) particles.elementAt(i);
			g.setColor(p[6]);
			g.fillRect(p[0] >> 2, p[1], p[5], p[5]);
		}
	}

	static synchronized void clearEffects()
	{
		particles.removeAllElements();
	}
}
