package GameApplication.NinjaMission;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import IxneFen.GameAppMIDlet;

/* Starts the MIDlet once in MicroEmulator's headless device (memory record stores) and drives its
   canvas: keys as the phone sends them, frames painted on an offscreen image */
class Phone
{
	/**
	 * One canvas per JVM, shared by every test class; each test sets the state it needs before
	 * using it.
	 */
	static NinjaGameCanvas game;
	static Graphics g;

	static synchronized NinjaGameCanvas start() throws Exception
	{
		if (game == null)
		{
			// The system class loader makes the cast to GameAppMIDlet work; the 128x128 screen is
			// what the tests' positions assume.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "IxneFen.GameAppMIDlet"});
			// The MIDlet starts in the background; poll every 10 ms until its canvas has a sound
			// manager.
			while (MIDletBridge.getCurrentMIDlet() == null || ((GameAppMIDlet) MIDletBridge.getCurrentMIDlet()).game.soundManager == null)
				Thread.sleep(10);
			game = ((GameAppMIDlet) MIDletBridge.getCurrentMIDlet()).game;
			// the tests paint the frames themselves
			game.running = false;
			g = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
		}
		return game;
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
			game.paint(g);
	}

	static void press(int key)
	{
		// Press and release before one frame, so the frame sees a tap; hold() keeps the key down
		// across frames.
		game.keyPressed(key);
		game.keyReleased(key);
		frames(1);
	}

	/* Holds a key down for n frames */
	static void hold(int key, int n)
	{
		game.keyPressed(key);
		frames(n);
		game.keyReleased(key);
	}

	/* A private field of the canvas */
	static Object field(String name) throws Exception
	{
		java.lang.reflect.Field f = NinjaGameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	static NinjaStage world() throws Exception
	{
		return (NinjaStage) field("world");
	}

	/* Puts the ninja with his left edge at x and his feet at bottom, falling, with the view on him */
	static NinjaPlayer put(int x, int bottom) throws Exception
	{
		NinjaPlayer p = world().player;
		// moveX and shift take offsets, not positions.
		p.moveX((short) (x - p.left));
		p.shift((short) (bottom - p.bottom));
		p.ground = null;
		// The view starts 60 pixels left of the ninja, never below 0; for x = 470 that is 410.
		world().viewX = (short) Math.max(0, x - 60);
		frames(2);
		return p;
	}

	/* From any screen to a fresh stage 1 in play */
	static NinjaStage newGame() throws Exception
	{
		// Select New game, four frames to show the intro, then select again to skip it into play.
		start().setState((byte) 15);
		frames(1);
		press(-5);
		frames(4);
		press(-5);
		frames(1);
		return world();
	}
}
