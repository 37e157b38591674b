import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: paints the widgets, turns keys into widget events, sends timer ticks
 * (event 516) to registered widgets and shows the loading progress.
 */
public class BasketballCanvas extends Canvas implements Runnable
{
	/**
	 * due is a one-element array so a tick can move it in place inside the shared entry.
	 */
	private	static	Vector		timers = new Vector();	// {Widget, Integer period, long[] due}
	public			int			progressTotal;
	public			int			progressDone;

	BasketballCanvas()
	{
		setFullScreenMode( true );
		// The repaint thread starts with the canvas and never ends.
		new Thread( this ).start();
	}

	public static void register(Widget w, int periodMs)
	{
		timers.addElement( new Object[] { w, new Integer( periodMs ), new long[] { System.currentTimeMillis() + periodMs } } );
	}

	public static void unregister(Widget w)
	{
		// Walks backwards so removing an element skips nothing; every registration of w goes.
		for (int i = timers.size() - 1; i >= 0; i --) {
			if (((Object[])timers.elementAt( i ))[0] == w) {
				timers.removeElementAt( i );
		}	}
	}

	public void advanceProgress()
	{
		progressDone ++;
		repaint();
		serviceRepaints();
	}

	// Repaints while a match exists or a timer waits; the timers run in paint, on the event thread.
	public void run()
	{
		for (;;) {
			if ((null != Basketball.game) || (!timers.isEmpty())) {
				repaint();
			}
			try {
				Thread.sleep( 30 );
			} catch (InterruptedException e) {
			}
		}
	}

	private void runTimers()
	{
		long now = System.currentTimeMillis();
		// A handler may register or unregister widgets, so the pass runs over a copy; contains
		// skips entries removed earlier in the same pass.
		Object[] list = new Object[timers.size()];
		timers.copyInto( list );
		for (int i = 0; i < list.length; i ++) {
			Object[] t = (Object[])list[i];
			long[] due = (long[])t[2];
			if ((now >= due[0]) && timers.contains( t )) {
				// The next tick is due one period from now, not from the missed due time, so late
				// ticks are not caught up.
				due[0] = now + ((Integer)t[1]).intValue();
				Widget.dispatchEvent( (Widget)t[0], 516, 0, 0 );
		}	}
	}

	protected void paint(Graphics g)
	{
		runTimers();
		int w = getWidth();
		int h = getHeight();
		g.setClip( 0, 0, w, h );
		g.setColor( 0 );
		// the match keeps what it drew before (it redraws its scoreboard only when it changes)
		if (null == Basketball.game) {
			g.fillRect( 0, 0, w, h );
		} else {
			g.fillRect( 0, 182, w, h - 182 );
		}
		Widget.paintAll( g );
		g.setClip( 0, 0, w, h );
		if (null != Basketball.overlay) {
			Basketball.overlay.paint( g, w, h );
		}
		if ((progressDone > 0) && (progressTotal > 0)) {
			g.setColor( 0xffffff );
			g.drawRect( 8, h - 12, w - 17, 6 );
			// The fill is capped at full width; on a 176 px screen, 8 of 16 steps fill 156 * 8 /
			// 16 = 78 px.
			g.fillRect( 10, h - 10, (w - 20) * Math.min( progressDone, progressTotal ) / progressTotal, 3 );
		}
	}

	protected void keyPressed(int keyCode)
	{
		key( 513, keyCode );
	}

	protected void keyReleased(int keyCode)
	{
		key( 514, keyCode );
	}

	// The left soft key pauses a running match (the overlay shows it) or selects, the right one
	// goes back; other keys go to the current screen with their game action.
	private void key(int evt, int keyCode)
	{
		if (-6 == keyCode) {
			if ((513 == evt) && Overlay.isActive() && (null != Basketball.game) && Basketball.game.isRunning()) {
				Basketball.game.setResumeRequested( true );
				Basketball.game.togglePause();
			} else if (513 == evt) {
				Widget.dispatchEvent( null, 518, 0, 0 );
			}
		} else if (-7 == keyCode) {
			if (513 == evt) {
				Widget.dispatchEvent( null, 517, 0, 0 );
			}
		} else {
			// n1 carries the game action and n2 the raw key code.
			Widget.dispatchEvent( null, evt, getGameAction( keyCode ), keyCode );
		}
		repaint();
	}
}
