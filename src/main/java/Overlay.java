import javax.microedition.lcdui.Graphics;

/**
 * The strip below the court: while a match runs it shows the soft key title ("Pause", on the
 * left soft key) and a message; while a match loads it shows the loading steps.
 */
public class Overlay
{
	/**
	 * Static, so every Overlay shares one pause state.
	 */
	private	static	boolean		active;
	public			int			totalSteps;
	public			int			stepOffset;	// steps already done by earlier loading stages
	int							done;
	private			String		title = "";
	private			String		message = "";

	public static void setActive(boolean b)
	{
		active = b;
		Basketball.canvas.repaint();
	}

	public static boolean isActive()
	{
		return active;
	}

	// Opens the overlay for a match that has ended: the pause key is off and w takes the keys.
	public static void open(Widget w)
	{
		setActive( false );
		Widget.pushScreen( w );
	}

	public void advance()
	{
		// A stage's steps start after those of earlier stages: with stepOffset 10 and done 3, one
		// advance gives 11.
		if (done < stepOffset) {
			done = stepOffset;
		}
		done ++;
		Basketball.canvas.repaint();
		// serviceRepaints paints the bar at once, while a load still blocks the calling thread.
		Basketball.canvas.serviceRepaints();
	}

	public void setTitle(String s)
	{
		title = s;
	}

	public void setMessage(String s)
	{
		message = s;
	}

	void paint(Graphics g, int w, int h)
	{
		BitmapFont f = Widget.getFont( 0xffffff, false );
		// While loading, the bar replaces the title and message.
		if (totalSteps > 0) {
			g.setColor( 0xffffff );
			g.drawRect( 8, h - 24, w - 17, 6 );
			g.fillRect( 10, h - 22, (w - 20) * Math.min( done, totalSteps ) / totalSteps, 3 );
		} else if (active) {
			f.drawString( g, 2, h - 9, title, -1, 0 );
			f.drawString( g, w - 2, h - 9, message, -1, 4 );
		}
	}
}
