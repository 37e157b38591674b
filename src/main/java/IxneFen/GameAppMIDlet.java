/*
 * Adapts the MIDlet lifecycle to one game canvas, built as a field with this MIDlet passed in. The
 * constructor sets the shared frame delay and creates the sound manager. The first startApp shows
 * the canvas, sets state 5, attaches the sound manager and starts it. Later calls only raise the
 * running flag and call start() again, which reloads fonts, starts a fresh loop thread and reruns
 * init(). Pausing or destroying clears the flag so the loop thread ends.
 */
package IxneFen;

import GameApplication.NinjaMission.NinjaGameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppMIDlet extends MIDlet
{
	// Game/application screen
	private boolean firstStart = true;
	public NinjaGameCanvas game = new NinjaGameCanvas(this);
	
	// Sound manager
	public SoundManager soundManager;
	
	/* Public constructor */
	public GameAppMIDlet()
	{
		// Set frame delay
		GameScreen.frameDelay = 120;
		
		// Initialize sound manager
		soundManager = new SoundManager();
	}
	
	/* Start or resume application */
	public void startApp() throws MIDletStateChangeException
	{
		if(game != null)
		{
			if(firstStart)
			{
				firstStart = false;
				Display.getDisplay(this).setCurrent(game);
				game.setState((byte) 5);
				game.running = true;
				game.setSoundManager(soundManager);
				game.start();
			}
			else
			{
				game.running = true;
				game.start();
			}
		}
	}
	
	/* Pause application */
	public void pauseApp()
	{
		if(game != null)
			game.running = false;
		notifyPaused();
	}
	
	/* Destroy application */
	public void destroyApp(boolean unconditional)
	{
		if(game != null)
			game.running = false;
		notifyDestroyed();
	}
}
