/*
 * Runs the game as a numbered state machine that paint drives. On each frame paint either calls
 * enterState once for a newly entered state or calls updateState, and then draws the screen for
 * the current stateCode. keyPressed and keyReleased set and clear bits in keyState, which
 * updateState hands to the NinjaStage world during play; the same handlers move menu selections
 * and request state changes. The world, its player and the cached images are shared across states,
 * and they are dropped and reloaded as the game moves between title, menus and play. Progress is
 * kept as a serialized NinjaPlayer in record 1 of the "Ninja" record store.
 */
package GameApplication.NinjaMission;

import IxneFen.GameAppMIDlet;
import IxneFen.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class NinjaGameCanvas extends GameScreen
{

	private GameAppMIDlet midlet;
	/**
	 * Stage init creates the world when it is null, and it is set to null again on entering the
	 * title or when stage init starts a new game or a continue. The HUD, the map and the ending
	 * all read the player, rows and images through it.
	 */
	private NinjaStage world = null;

	/**
	 * Bit set of held game keys: 1 jump, 2 crouch, 4 left, 8 right, 0x10 attack, 0x20 change
	 * weapon, 0x40 for '*', 0x100 for key 7 and 0x200 for key 9. Keys 1 and 3 set two bits at
	 * once, 5 (jump plus left) and 9 (jump plus right).
	 */
	public short keyState = 0;
	/**
	 * Key code from the previous keyPressed call. When '*' is pressed during play, this value
	 * decides which effect applies.
	 */
	private int lastKey;

	/**
	 * 0 means no stage has been loaded yet, 1 to 3 are normal stages, 4 is the boss stage, and 5
	 * sends stage init to the ending. The title's Continue entry only resumes when this is above
	 * 0.
	 */
	public byte stage = 0;

	/**
	 * Copied from world.getStartX and getStartY after each successful loadStage in stage init.
	 */
	public short startPositionX = 0;
	public short startPositionY = 0;

	/**
	 * Slot 0 holds the splash logo, slot 1 the title cover and slot 2 a logo drawn below the
	 * cover. Slots 1 and 2 are nulled before play so that only one set of large images is held.
	 */
	private Image[] imageCache = new Image[3];
	/**
	 * Slot 0 is the top bar of the HUD and slot 1 the icon shown for weapon 0. Play only draws the
	 * world and HUD while slot 0 is loaded.
	 */
	private Image[] barImages = new Image[2];
	/**
	 * Image that paintPanel draws at both side edges of the menu panel.
	 */
	private Image coverImageCache;

	/**
	 * Map page shown on the map screen. The up and down keys keep it within 1 to 3.
	 */
	private byte mapStage = 1;
	/**
	 * Half the width of the menu panel. paintMenu grows it by 6 per frame from 0 (0, 6 … 54, 60)
	 * and clamps it to 55 on the frame after it passes 55. Items are drawn only from that frame
	 * on.
	 */
	private byte panelHalfWidth = 0;

	/**
	 * Distance the death wipe lines have moved toward the middle. It grows by one per paint once
	 * the horizontal sweep has crossed the screen.
	 */
	private byte wipeOffset = 0;
	/**
	 * Time the death state was entered. paintWipe derives its sweep length from it.
	 */
	private long wipeStart = 0;

	/**
	 * Set on press and cleared on release while instructions or about is shown. updateState only
	 * scrolls on them in the instructions state, by 10 per frame while held.
	 */
	private boolean downKeyHeld = false;
	private boolean upKeyHeld = false;

	/**
	 * Seven star positions for the ending screen, paired by index with starY.
	 */
	private short[] starX = {
			79, 90, 98, 93, 101, 105, 118
	};
	private short[] starY = {
			60, 64, 53, 43, 31, 17, 15
	};

	/**
	 * Sound data for soundManager.load. The title plays it with play(0), marked as looping.
	 */
	public byte[] trackBackground = { 2, 74, 58, 64, 4, 0, 37, 30, -125, 77, 56, -44, -107, 105, 22, 22, 105, 54, 32,
			-31, 18, 77, -91, 88, 96, -123, 90, 89, -123, 72, 0 };

	/**
	 * Loaded and played with play(0) on entering the map screen.
	 */
	public byte[] trackMap = { 2, 74, 58, 64, 4, 0, 33, 30, -125, 85, 73, 26, -112, -126, 13, 84, -27, 72, 65, 36,
			106, 66, 4, -22, 66, 5, 106, 0 };

	public byte[] trackBeep = { 2, 74, 58, 64, 4, 0, 13, 20, -126, 52, 45, 66, 116, 49, 0, 0 };

	public byte[] trackClick = { 2, 74, 58, 64, 4, 0, 7, 40, -126, 49, 0 };

	/**
	 * Loaded on entering the death state and played with play(1).
	 */
	public byte[] trackFail = { 2, 74, 58, 64, 4, 0, 21, 40, 101, -122, -104, 85, -123, -104, 81, -123, 88, 69,
			-120, 52, -64, 0 };

	public byte[] trackJingle = { 2, 74, 58, 64, 4, 0, 7, 40, -125, 21, 0 };

	/**
	 * The midlet is kept so that the quit state can call destroyApp on it.
	 */
	public NinjaGameCanvas(GameAppMIDlet	midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Resets the boss map fields and then takes stage from any save. This lets the title's
	 * Continue entry tell whether a game can be resumed.
	 */
	public synchronized void init()
	{
		// With no save, or when the save is not on stage 4, both fields stay 3. Because they are
		// equal, the boss init then also loads stage 4.
		bossMapStage = 3;
		previousMapStage = 3;
		NinjaPlayer np = loadProgress();
		if (null != np)
		{
			stage = np.stageNumber; // current stage
			// On stage 4 the saved mapStage field holds the map stage to use, and it is copied into
			// both bossMapStage and previousMapStage.
			if (stage == 4) // boss stage
			{
				bossMapStage = np.mapStage;
				previousMapStage = np.mapStage;
			}
		}
		setListFont((byte) 1, (byte) 0);
		setListFont((byte) 2, (byte) 1);
	}

	/**
	 * On the boss stage, bossMapStage is the map stage loaded first. When it equals
	 * previousMapStage, stage 4 is loaded over it, and play entry shows the objective.
	 */
	public byte bossMapStage = 3;
	public byte previousMapStage = 3;

	/**
	 * Runs once when a state is entered: it clears the change flag and stamps stateStartTime, which
	 * later states use as their start time.
	 */
	private void enterState()
	{
		stateChanged = false;
		stateStartTime = System.currentTimeMillis();
		switch (stateCode)
		{
			case 5: // splash logo
			{
				imageCache[0] = loadImage("/logo/funmobile.png");
				break;
			}
			case 10: // STATE_INIT_TITLE
			case 15: // STATE_TITLE
			{
				// Entering the title drops every cached image and the world, then runs gc before
				// loading the title images, so the play images can be collected first.
				imageCache[0] = null;
				imageCache[1] = null;
				imageCache[2] = null;
				coverImageCache = null;
				if (world != null)
				{
					world = null;
				}
				System.gc();
				imageCache[1] = loadImage("/logo/n40_cover.png");
				imageCache[2] = loadImage("/logo/funmobile_logo.png");
				coverImageCache = loadImage("/other/cover_item.png");
				setItems(new String[] {
						"New game", "Continue game", "Settings", "Instructions",
						"About", "Exit game"
								});
				panelHalfWidth = 0;
				// The title music is restarted only when coming from states other than init title,
				// instructions and about. For example, splash (5) to init title (10) starts the
				// track, and init title to title (15) keeps it playing.
				switch (previousState)
				{
					case 10: // STATE_INIT_TITLE
					case 115: // STATE_INSTRUCTIONS
					case 120: // STATE_ABOUT
						break;

					default: // any other state
						soundManager.stop();
						soundManager.reset();
						soundManager.load(trackBackground);
						soundManager.play(0);// loop
						break;
				}
				break;
			}
			case 20: // STATE_INIT_NEW_GAME
			{
				// Stage 0 marks a fresh game. Stage init loads stage 0 first and then moves on to
				// stage 1.
				stage = 0;
				clearItems();
				break;
			}
			case 25: // STATE_END_GAME
			{
				setWrappedItems(
						new String[] { "", "", "", "", "",
							"Congratulations! You have successfully toppled Bronze Dragon and smashed their evil plan. During the mission you also discovered ninja rolls with the word 'Dragon' on them. The link between Bronze Dragon and you is further confirmed. It is possible that you are the abandoned child from Bronze Dragon! ",
							"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" }
								, 18, false);
				// Setting stage to 0 makes the title's Continue entry start a new game until a
				// save is loaded again.
				stage = 0;
				bossMapStage = 3;
				previousMapStage = 3;
				break;
			}
			case 40: // STATE_CONFIRM_QUIT
			{
				// Confirming a quit shows no prompt and moves straight on to the quit state.
				changeState((byte) 45);
				break;
			}
			case 45: // STATE_QUIT
			{
				// destroyApp(true) ends the midlet from inside paint.
				midlet.destroyApp(true);
				break;
			}
			case 50: // STATE_INTRO
			{
				// Stage init has just nulled the cover image, so the intro reloads it for its
				// panel.
				if (coverImageCache == null)
				{
					coverImageCache = loadImage("/other/cover_item.png");
				}
				setWrappedItems(
						new String[] { "", "", "", "", "",
							"This is not a fairy tale but a real episode told by the ancient ninjas. A baby boy was discovered outside the gate of the Ninja Castle and was brought up to become an elite and courageous ninja. Now he has been set in a dangerous spy mission to step into the headquarter of the Evil Bronze Dragon. Only by using his specialized ninja moves and the use of weapons to navigate through the challenging situations could he retrieve all requested items back. During his mission, his true identity may also be revealed...",
							"", "", "", "", "", "", "", "", "", "" }
								, 16, false);
				// The intro panel is set to its full half width at once, because paintMenuPanel,
				// unlike paintMenu, does not grow it.
				panelHalfWidth = 62;
				break;
			}
			case 55: // STATE_INIT_STAGE
			{
				// Stops the sound and frees the menu and bar images, then runs gc before the stage
				// images are built.
				soundManager.stop();
				soundManager.reset();
				imageCache[1] = null;
				imageCache[2] = null;
				coverImageCache = null;
				barImages[0] = null;
				barImages[1] = null;

				System.gc();
				if (barImages[0] == null)
				{
					barImages[0] = loadImage("/other/top_bar.png");
				}
				if (barImages[1] == null)
				{
					barImages[1] = loadImage("/other/tool01.png");
				}
				// New game and Continue from the in-game menu start a new world, as from the
				// title, so nothing of the old one (such as a running countdown) is kept.
				if ((previousState == 20) || (previousState == 30))
				{
					world = null;
				}
				// The world covers the area below the 32-pixel HUD: x 0, y 32, full width, and
				// height minus 32.
				if (world == null)
				{
					world = new NinjaStage(
							(short) 0,
							(short) 32,
							(short) getWidth(),
							(short) (getHeight() - 32),
							this);
				}
				// For a new game, stage 0 is loaded here, and the switch below then loads stage 1.
				if (stage == 0)
				{
					if (world != null)
					{
						world.loadStage(stage);
					}
					stage = 1;
				}

				// when continuing, restore the saved player
				NinjaPlayer np = null;
				// Set only when a continue found a save. The checkpoint is restored after
				// loadStage and after the start position has been read, so the saved player state
				// replaces the stage defaults.
				boolean needsCheckpoint = false;
				if (previousState == 30) // continue
				{
					np = loadProgress();
					if (np != null)
					{
						stage = np.stageNumber; // current stage from save
						if (stage == 4) // boss stage
						{
							bossMapStage = np.mapStage;
							previousMapStage = np.mapStage;
						}
						needsCheckpoint = true;
					}
				}
				// If loadStage returns false, no changeState is made and the canvas stays in state
				// 55, which draws nothing.
				switch (stage)
				{
					case 1:
					case 2:
					case 3:
					{
						if (world != null)
						{
							if (world.loadStage(stage))
							{
								startPositionX = world.getStartX();
								startPositionY = world.getStartY();
								if (needsCheckpoint)
								{
									world.restoreCheckpoint(np);
									// A resumed game skips the intro and goes straight to play.
									changeState((byte) 75);
								}
								else if (stage == 1)
								{
									// start: intro
									changeState((byte) 50);
								}
								else
								{
									// start: play
									changeState((byte) 75);
								}
							}
						}
						break;
					}
					case 4: // boss
					{
						if (world != null)
						{
							// The boss stage first loads the map stage stored in bossMapStage, taking
							// its start position. Stage 4 itself is then loaded only when bossMapStage
							// equals previousMapStage.
							if (world.loadStage(bossMapStage))
							{
								startPositionX = world.getStartX();
								startPositionY = world.getStartY();
								if (bossMapStage == previousMapStage)
								{
									world.loadStage((byte) 4);
								}
								if (needsCheckpoint)
								{
									world.restoreCheckpoint(np);
								}
								// Unlike stages 1 to 3, the boss stage goes to play whether or not
								// it was resumed.
								changeState((byte) 75);
							}
						}
						break;
					}
					case 5: // end
					{
						// Stage 5 is reached only by the next-stage step from stage 4, and it
						// shows the ending.
						changeState((byte) 25);
						break;
					}
				}
				break;
			}
			case 65: // STATE_MAP
			{
				soundManager.stop();
				soundManager.reset();
				soundManager.load(trackMap);
				soundManager.play(0); // loop
				break;
			}
			case 70: // STATE_PAUSE
			{
				// Pause frees the world's images. Play entry reloads them when world.ninjaImages
				// is null.
				if (world != null)
				{
					world.releaseImages();
				}
				if (coverImageCache == null)
				{
					coverImageCache = loadImage("/other/cover_item.png");
				}
				setItems(new String[] {
						"Resume game", "Settings", "Back to title"
				});
				// 55 is the fully open width, so the pause panel skips the growing animation in
				// paintMenu.
				panelHalfWidth = 20 + 35;
				if (world != null)
				{
					world.messageMode = 0;
				}
				break;
			}
			case 71: // STATE_PAUSE_QUIT_MENU
			{
				if (world != null)
				{
					world.releaseImages();
				}
				// The quit menu reloads the title images because paint draws the title behind its
				// panel.
				imageCache[1] = null;
				imageCache[2] = null;
				coverImageCache = null;
				barImages[0] = null;
				barImages[1] = null;
				System.gc();
				imageCache[1] = loadImage("/logo/n40_cover.png");
				imageCache[2] = loadImage("/logo/funmobile_logo.png");

				if (coverImageCache == null)
				{
					coverImageCache = loadImage("/other/cover_item.png");
				}
				// Seven entries, indexed 0 to 6 by the quit menu branch of keyPressed.
				setItems(new String[] {
						"Resume game",
						"New game", "Continue game", "Settings", "Instructions",
						"About", "Exit game"
								});
				panelHalfWidth = 20 + 35;
				if (world != null)
				{
					world.messageMode = 0;
				}
				break;
			}
			case 75: // STATE_PLAY
			{
				// reset shared key values
				keyState = 0;

				// keyState is cleared so that keys held before leaving play do not stay set after
				// resuming.
				wipeOffset = 0;
				soundManager.stop();
				soundManager.reset();

				imageCache[1] = null;
				imageCache[2] = null;
				coverImageCache = null;
				System.gc();
				if (world != null)
				{
					// Images are rebuilt only when they were released, for example by pause.
					// releaseImages runs first so that no partial set is left behind.
					if (world.ninjaImages == null)
					{
						world.releaseImages();
						world.loadImages();
					}
				}

				if (barImages[0] == null)
				{
					barImages[0] = loadImage("/other/top_bar.png");
				}
				if (barImages[1] == null)
				{
					barImages[1] = loadImage("/other/tool01.png");
				}
				// Saving happens on every entry to play from stage 2 onward while no countdown
				// runs. Resuming from the map or pause on stage 2 therefore saves again, and stage
				// 1 is never saved here.
				if (stage > 1)
				{
					if (world.countdownActive == false)
					{
						saveProgress(world.player);
					}
				}

				// The objective is shown only on arrival from the intro or stage init, and on the
				// boss stage only when stage 4 itself was loaded.
				if (bossMapStage == previousMapStage)
				{
					if ((previousState == 50) // intro
							|| (previousState == 55)) // from stage init
					{
						world.showObjective();
					}
				}
				break;
			}
			case 85: // STATE_NEXT_STAGE
			{
				// Moving from stage 3 gives 4, the boss stage, and from 4 gives 5, the ending.
				stage += 1;
				changeState((byte) 55); // stage init
				break;
			}
			case 95: // STATE_DEAD
			{
				// Starts the sweep clock that paintWipe reads.
				wipeStart = System.currentTimeMillis();
				wipeOffset = 0;
				soundManager.stop();
				soundManager.reset();
				soundManager.load(trackFail);
				// play(1), unlike the looping play(0) calls, is the mode used for this single
				// failure track.
				soundManager.play(1);
				break;
			}
			case 105: // STATE_SETTINGS
			{
				// The labels are rewritten from the current soundManager flags, so they match the
				// saved settings.
				setItems(new String[] {
					"Sound ON", "Vibration ON"
				});
				if (soundManager.isSoundOn())
				{
					setItem(0, "Sound ON");
				}
				else
				{
					setItem(0, "Sound OFF");
				}
				if (soundManager.isVibrationOn())
				{
					setItem(1, "Vibration ON");
				}
				else
				{
					setItem(1, "Vibration OFF");
				}
				break;
			}
			case 115: // STATE_INSTRUCTIONS
			{
				setWrappedItems(new String[] {
						"Game rules:",
						"Your aim is to take all necessary items including keys and codes to proceed in different levels in the mansion. Avoid being discovered and caught by your enemies. You can use weapons to clear them once being discovered.",
						"View radar to locate enemies who are indicated in red lights.  Red lights blink when enemies see you.",
						"",
						"Weapons:",
						"Sword can slay enemies quickly.  Shurikens are used to shoot enemies.  You may also discover other special weapons and abilities.",
						"",
						"Controls:",
						"1:",
						"Jump Left",
						"2,up:",
						"Jump",
						"3:",
						"Jump Right",
						"4,left:",
						"Walk Left",
						"5,fire:",
						"Attack with weapon",
						"6,right:",
						"Walk Right",
						"8,down:",
						"Crouch",
						"0:",
						"Change weapon",
						"#:",
						"Show map",
						"Left soft key:",
						"Main Menu",
						"Right soft key:",
						"Pause"
				}
						, 16, true);
				break;
			}
			case 120: // STATE_ABOUT
			{
				setWrappedItems(
						new String[] {
							"Nimbus Studio",
							"Ninja Mission",
							"v.1.0.2",
							"",
							"Program by Nimbus Studio",
							"Copyright", "Nimbus Studio 2004", "All rights reserved."
						}
								, 16, false);
				break;
			}
		}
	}

	/**
	 * Advances the current state by one frame. The timed states (splash, intro, ending and death)
	 * and the play checks live here, while the screen-specific key handling lives in keyPressed.
	 */
	private void updateState()
	{
		// frameTime is stamped once per update and compared with stateStartTime from enterState.
		frameTime = System.currentTimeMillis();
		switch (stateCode)
		{
			case 5: // splash logo
			{
				// The splash stays for 2000 ms after its entry time.
				if (frameTime > stateStartTime + 2000L)
				{
					changeState((byte) 10);
				}
				break;
			}
			case 20: // STATE_INIT_NEW_GAME
			{
				changeState((byte) 55);
				break;
			}
			case 25: // STATE_END_GAME
			{
				// Scrolls 2 per frame until the list reaches its limit, then returns to the title.
				// The intro below ends the same way but goes to play.
				scroll((byte) -2);
				if (getScrollLimit() == getScrollOffset())
				{
					changeState((byte) 15); // title menu
				}
				break;
			}
			case 30: // continue
			{
				changeState((byte) 55); // stage init
				break;
			}
			case 50: // STATE_INTRO
			{
				scroll((byte) -2);
				if (getScrollLimit() == getScrollOffset())
				{
					changeState((byte) 75); // play
				}
				break;
			}
			case 75: // STATE_PLAY
			{
				// Being caught sets the failure items and requests the death state. The world is
				// still updated once in this frame.
				if (world.player.caught)
				{
					setItems(new String[] {
							"Alarm activated", "Infiltration failed"
					});
					changeState((byte) 95);
					if (soundManager.isVibrationOn())
					{
						soundManager.vibrate(500);
					}
				}
				// no energy left, or the countdown ran out
				if ((world.player.health <= 0)
						|| ((world.countdownActive)
								&& (IxneFen.GameEnvironment.GameWorld.frameCount - world.countdownStart > 750)))
				{
					// The countdown test counts frames of GameWorld.frameCount since
					// countdownStart, so more than 750 frames fails the mission. If both this test
					// and the caught test hold in one frame, these items replace the caught ones.
					setItems(new String[] {
							"You are killed", "Infiltration failed"
					});
					changeState((byte) 95);
					if (soundManager.isVibrationOn())
					{
						soundManager.vibrate(500);
					}
				}

				if (world != null)
				{
					world.updatePlayer(keyState);
				}
				// The change-weapon bit is cleared after one update, so holding 0 switches weapon
				// once per press.
				keyState &= ~0x20;
				break;
			}
			case 95: // STATE_DEAD
			{
				// The death screen returns to the title by itself once wipeOffset exceeds height
				// minus 50. keyPressed allows an earlier exit after (height − 100) / 2. For a
				// 128-pixel screen those limits are 78 and 14.
				if (wipeOffset > getHeight() - 50)
				{
					changeState((byte) 15); // title menu
				}
				break;
			}
			case 115: // STATE_INSTRUCTIONS
			{
				if (downKeyHeld)
				{
					scroll((byte) -10);
				}
				if (upKeyHeld)
				{
					scroll((byte) 10);
				}
				break;
			}
		}
	}

	/**
	 * Handles each key in two steps. A state-independent switch sets keyState bits, and then a
	 * switch on stateCode moves menus or requests changes. lastKey is recorded last.
	 */
	protected void keyPressed(int key)
	{
		switch (key)
		{
			case keyFire:
			case 53:
			{
				// The numeric key codes follow MIDP: 48 to 57 are keys 0 to 9, 35 is '#' and 42 is
				// '*'.
				keyState |= 0x10; // attack
				break;
			}
			case keyRight:
			case 54:
			{
				keyState |= 8; // walk right
				break;
			}
			case keyLeft:
			case 52:
			{
				keyState |= 4; // walk left
				break;
			}
			case keyDown:
			case 56:
			{
				keyState |= 2; // crouch
				break;
			}
			case keyUp:
			case 50:
			{
				keyState |= 1; // jump
				break;
			}
			case 42:
			{
				keyState |= 0x40;
				break;
			}
			case 48:
			{
				keyState |= 0x20; // change weapon
				break;
			}
			case 49:
			{
				// Key 1 sets jump and left together, which gives the jump-left move listed in the
				// instructions.
				keyState |= 5; // jump left
				break;
			}
			case 51:
			{
				keyState |= 9; // jump right
				break;
			}
			case 55:
			{
				keyState |= 0x100;
				break;
			}
			case 57:
			{
				keyState |= 0x200;
				break;
			}
			default:
			{
				break;
			}
		}
		// This branch runs for every key, so any key on the init title, intro or ending advances
		// those screens.
		switch (stateCode)
		{
			case 10: // STATE_INIT_TITLE
			{
				changeState((byte) 15);
				break;
			}
			case 15: // STATE_TITLE
			case 71: // STATE_PAUSE_QUIT_MENU
			{
				switch (key)
				{
					case -10:
					case keySoftLeft:
					case keyFire:
					case 53:
					{
						if (stateCode == 15) // STATE_TITLE
						{
							switch (getScrollPosition())
							{
								case 0:
								{
									changeState((byte) 20);
									break;
								}
								case 1:
								{
									// continue only if a saved stage exists
									if (stage > 0)
									{
										changeState((byte) 30);
									}
									else
									{
										changeState((byte) 20);
									}
									break;
								}
								case 2:
								{
									changeState((byte) 105); // settings
									break;
								}
								case 3:
								{
									changeState((byte) 115); // instructions
									break;
								}
								case 4:
								{
									changeState((byte) 120); // about
									break;
								}
								case 5:
								{
									changeState((byte) 40); // quit
									break;
								}
							}
						}
						else if (stateCode == 71) // STATE_PAUSE_QUIT_MENU
						{
							switch (getScrollPosition())
							{
								case 0:
								{
									changeState((byte) 75);
									break;
								}
								case 1:
								{
									changeState((byte) 20);
									break;
								}
								case 2:
								{
									// continue only if a saved stage exists
									if (stage > 0)
									{
										changeState((byte) 30);
									}
									else
									{
										changeState((byte) 20);
									}
									break;
								}
								case 3:
								{
									changeState((byte) 105); // settings
									break;
								}
								case 4:
								{
									changeState((byte) 115); // instructions
									break;
								}
								case 5:
								{
									changeState((byte) 120); // about
									break;
								}
								case 6:
								{
									changeState((byte) 40); // quit
									break;
								}
							}
						}
						break;
					}
					// The right soft key on the title or the quit menu goes straight to quit.
					case keySoftRight:
					{
						changeState((byte) 40); // quit
						break;
					}
					case keyDown:
					case 56:
					{
						moveSelection(1);
						break;
					}
					case keyUp:
					case 50:
					{
						moveSelection(-1);
						break;
					}
				}
				break;
			}
			case 25: // STATE_END_GAME
			{
				changeState((byte) 15);
				break;
			}
			case 50: // STATE_INTRO
			{
				changeState((byte) 75); // play
				break;
			}
			case 65: // STATE_MAP
			{
				switch (key)
				{
					case keySoftRight:
					case 35:
					{
						changeState((byte) 75); // play
						break;
					}
					case keyDown:
					case 56:
					{
						// The down key steps to a lower map page and stops at 1, and the up key
						// below stops at 3. This matches the arrows drawn in paintMap.
						if (--mapStage == 0)
						{
							mapStage = 1;
						}
						break;
					}
					case keyUp:
					case 50:
					{
						if (++mapStage == 4)
						{
							mapStage = 3;
						}
						break;
					}
				}
				break;
			}
			case 70: // STATE_PAUSE
			{
				switch (key)
				{
					case -10:
					case keySoftRight:
					case keySoftLeft:
					case keyFire:
					case 53:
					{
						switch (getScrollPosition())
						{
							case 0:
							{
								changeState((byte) 75);
								break;
							}
							case 1:
							{
								changeState((byte) 105); // settings
								break;
							}
							case 2:
							{
								changeState((byte) 71);
								break;
							}
						}
						break;
					}
					case keyDown:
					case 56:
					{
						moveSelection(1);
						break;
					}
					case keyUp:
					case 50:
					{
						moveSelection(-1);
						break;
					}
				}
				break;

			}
			case 75: // STATE_PLAY
			{

				switch (key)
				{
					case keySoftRight:
					{
						changeState((byte) 70); // pause
						break;
					}
					case keySoftLeft:
					{
						changeState((byte) 71); // pause with menu
						break;
					}
					case 35:
					{
						// The boss stage opens on the map stored in bossMapStage, since stage 4 has no
						// map of its own.
						mapStage = stage == 4 ? bossMapStage : stage;
						changeState((byte) 65); // view map
						break;
					}
					case 42:
					{
						// cheat codes: the key pressed before '*'
						switch (lastKey)
						{
							// Each case runs only when that key was pressed just before '*'. For
							// example, key 1 then '*' skips to the next stage.
							case 49:
							{
								changeState((byte) 85); // next stage
								break;
							}
							case 50:
							{
								// Sets every entry of the player's items array, including index 7,
								// which paintMap checks before showing the current map.
								for (byte i = 0; i < world.player.items.length; i++)
								{
									world.player.items[i] = true;
								}
								world.player.maxJumps = 2;
								break;
							}
							case 51:
							{
								world.player.shuriken = 30;
								world.player.grenades = 15;
								world.player.health = 5;
								break;
							}
							case 56:
							{
								// Sets caught, which the next updateState turns into the death
								// state.
								world.player.caught = true;
								break;
							}
							case 57:
							{
								// Sets the first four player flags and passes the stage to
								// world.applyUnlocks.
								world.player.flags[0] = true;
								world.player.flags[1] = true;
								world.player.flags[2] = true;
								world.player.flags[3] = true;
								world.applyUnlocks(stage);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 95: // STATE_DEAD
			{
				// A key ends the death screen only after the wipe has passed (height − 100) / 2,
				// which is the same point at which paintWipe starts drawing the messages.
				if (wipeOffset > (getHeight() - 100) / 2)
				{
					changeState((byte) 15); // title menu
				}
				break;
			}
			case 105: // STATE_SETTINGS
			{
				switch (key)
				{
					case -10:
					case keySoftLeft:
					case keyFire:
					{
						switch (getScrollPosition())
						{
							case 0:
								// Toggles the setting and rewrites the selected label to match.
								soundManager.setSoundOn(!soundManager.isSoundOn());
								if (soundManager.isSoundOn())
								{
									setItem(getScrollPosition(), "Sound ON");
								}
								else
								{
									setItem(getScrollPosition(), "Sound OFF");
								}
								break;
							case 1:
								soundManager.setVibrationOn(!soundManager.isVibrationOn());
								if (soundManager.isVibrationOn())
								{
									setItem(getScrollPosition(), "Vibration ON");
								}
								else
								{
									setItem(getScrollPosition(), "Vibration OFF");
								}
								// Vibrating only when the setting is now on gives feedback for
								// switching it on.
								if (soundManager.isVibrationOn())
								{
									soundManager.vibrate(500);
								}
								break;
						}
						break;
					}
					// The right soft key returns to the state settings was entered from, for
					// example pause (70) or title (15).
					case keySoftRight:
						// return to previous screen
						changeState(previousState);
						break;
					case keyDown:
					case 56:
					{
						moveSelection(1);
						break;
					}
					case keyUp:
					case 50:
					{
						moveSelection(-1);
						break;
					}
				}
				break;
			}
			case 115: // STATE_INSTRUCTIONS
			case 120: // STATE_ABOUT
			{
				switch (key)
				{
					case keySoftRight:
						// The items are cleared before leaving. The title and quit menu set their
						// own items again on entry.
						clearItems();
						changeState(previousState);
						break;
					case keyDown:
					case 56:
					{
						downKeyHeld = true;
						break;
					}
					case keyUp:
					case 50:
					{
						upKeyHeld = true;
						break;
					}
				}
				break;
			}
		}
		// Stored after handling, so a later '*' in play sees this key.
		lastKey = key;
	}

	/**
	 * Clears the keyState bits of a released key and stops scrolling in instructions and about.
	 */
	protected void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
			case keyFire:
			case 53:
			{
				keyState &= ~0x10;
				break;
			}
			case keyRight:
			case 54:
			{
				keyState &= ~8;
				break;
			}
			case keyLeft:
			case 52:
			{
				keyState &= ~4;
				break;
			}
			case keyDown:
			case 56:
			{
				keyState &= ~2;
				break;
			}
			case keyUp:
			case 50:
			{
				keyState &= ~1;
				break;
			}
			// Releasing '#' clears bit 0x80, although no press in keyPressed sets it.
			case 35:
			{
				keyState &= ~0x80;
				break;
			}
			case 42:
			{
				keyState &= ~0x40;
				break;
			}
			case 48:
			{
				keyState &= ~0x20;
				break;
			}
			case 49:
			{
				// Releasing key 1 clears both the jump bit and the left bit. If key 4 is still
				// held at that moment, walking left stops until key 4 is pressed again.
				keyState &= ~5;
				break;
			}
			case 51:
			{
				keyState &= ~9;
				break;
			}
			case 55:
			{
				keyState &= ~0x100;
				break;
			}
			case 57:
			{
				keyState &= ~0x200;
				break;
			}
			default:
			{
				break;
			}
		}
		// The down and up flags are cleared only on instructions and about, the states that set
		// them.
		switch (stateCode)
		{
			case 115: // STATE_INSTRUCTIONS
			case 120: // STATE_ABOUT
			{
				switch (keyCode)
				{
					case keyDown:
					case 56:
					{
						downKeyHeld = false;
						return;
					}
					case keyUp:
					case 50:
					{
						upKeyHeld = false;
						return;
					}
					default:
						return;
				}
			}
		}
	}

	/**
	 * Repeats are ignored. Held movement comes from keyState bits that stay set until release.
	 */
	protected void keyRepeated(int keyCode)
	{

	}

	/**
	 * Drives each frame, synchronized with init. The state logic runs before any drawing, so a
	 * change requested during the step is entered on the next paint.
	 */
	public synchronized void paint(Graphics g)
	{
		if (stateChanged)
		{
			enterState();
		}
		else
		{
			updateState();
		}
		// stateChanged is raised again when the step has requested another state. That frame is
		// then left undrawn so the next paint enters the new state first.
		if (stateChanged)
		{
			return;
		}

		setGraphics(g);
		// The clip is reset to the whole screen because world.render may narrow it.
		setClipRect(0, 0, getWidth(), getHeight());
		switch (stateCode)
		{
			case 5: // splash logo
			{
				setColor(0xFFFFFF);
				fillRect(0, 0, getWidth(), getHeight());
				if (imageCache[0] != null)
				{
					drawImage(imageCache[0], (getWidth() - imageCache[0].getWidth()) / 2,
							(getHeight() - imageCache[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 10: // STATE_INIT_TITLE
			case 15: // STATE_TITLE
			case 71: // STATE_PAUSE_QUIT_MENU
			{
				setColor(0xFFFFFF);
				fillRect(0, 0, getWidth(), getHeight());
				if (imageCache[1] != null)
				{
					drawImage(imageCache[1], (getWidth() - imageCache[1].getWidth()) / 2,
							(getHeight() - imageCache[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
				if (imageCache[2] != null)
				{
					drawImage(imageCache[2], getLayoutOffset() + getWidth() / 2,
							getPanelY() + imageCache[1].getHeight() - 20, Graphics.TOP | Graphics.HCENTER);
				}
				// The prompt blinks: it is drawn in the second 300 ms of every 600 ms.
				if (stateCode == 10 && (System.currentTimeMillis() % 600L) > 300L)
				{
					drawText("Press any key", getWidth() / 2,
							getPanelY() + imageCache[1].getHeight() - 40, -1,
							(byte) 0, Graphics.HCENTER);
				}
				// The init title stops here, while the title and quit menu fall through so that
				// paintMenu draws their panel over the cover.
				if (stateCode == 10)
				{
					break;
				}
				// the menus fall through to the panel
			}
			case 70: // STATE_PAUSE
			{
				paintMenu();
				break;
			}
			case 20: // STATE_INIT_NEW_GAME
			case 30: // continue
			{
				setColor(0xFFFFFF);
				fillRect(0, 0, getWidth(), getHeight());
				drawText("loading...", getWidth() / 2, getHeight() / 2, -1, (byte) 0,
						Graphics.HCENTER);
				break;
			}
			case 25: // STATE_END_GAME
			{
				paintEnding();
				break;
			}
			case 50: // STATE_INTRO
			{
				paintMenuPanel();
				break;
			}
			case 65: // STATE_MAP
			{
				paintMap();
				break;
			}
			case 75: // STATE_PLAY
			{
				// Nothing is drawn in play until the top bar image is loaded. This also keeps
				// paintHud from running without it.
				if (barImages[0] != null)
				{
					if (world != null)
					{
						world.render();
					}
					// overlay the top bar: energy, radar, equipped weapon
					setClipRect(0, 0, getWidth(), getHeight());
					paintHud();
				}
				break;
			}
			case 95: // STATE_DEAD
			{
				paintWipe();
				break;
			}
			case 105: // STATE_SETTINGS
			{
				paintSettings();
				break;
			}
			case 115: // STATE_INSTRUCTIONS
			{
				if (!isScrollbarDrawn())
				{
					paintInstructions();
				}
				break;
			}
			case 120: // STATE_ABOUT
			{
				paintAbout();
				break;
			}
		}
	}

	/**
	 * Draws one of three map pages. A page is shown only when the player holds item 7 on that
	 * page's stage or has moved past that stage; otherwise "No Map" appears. The player marker is
	 * added when the player's floor block matches the page.
	 */
	private void paintMap()
	{
		boolean drawn = false;
		setColorRgb(90, 28, 26);
		fillRect(0, 0, getWidth(), getHeight()); // map background

		setColorRgb(51, 0, 0);
		fillRect(0, getHeight() - 11, getWidth(), getHeight());
		fillRect(0, getHeight() - 15, 32, getHeight());
		fillRect(getWidth() - 32, getHeight() - 15, getWidth(), getHeight());
		drawText("BACK", getWidth(), getHeight() - 7 - 2, -1, (byte) 0, Graphics.RIGHT);
		setColorRgb(0, 0, 102);
		fillRect(8, 15, 113, 85);

		// scroll arrows
		if (mapStage > 1)
		{
			// A downward arrow near the bottom is shown when a lower page exists, matching the
			// down key that decrements mapStage.
			drawLine(61, 107, 68, 107);
			drawLine(62, 108, 67, 108);
			drawLine(63, 109, 66, 109);
			drawLine(64, 110, 65, 110);
		}
		if (mapStage < 3)
		{
			// An upward arrow at the top is shown when a higher page exists.
			drawLine(61, 7, 68, 7);
			drawLine(62, 6, 67, 6);
			drawLine(63, 5, 66, 5);
			drawLine(64, 4, 65, 4);
		}
		setColorRgb(254, 254, 254);
		drawRect(8, 15, 113, 85); // frame

		if (mapStage > 1)
		{
			drawLine(60, 106, 69, 106);
			drawLine(60, 107, 64, 111);
			drawLine(69, 107, 65, 111);
		}
		if (mapStage < 3)
		{
			drawLine(60, 8, 69, 8);
			drawLine(60, 7, 64, 3);
			drawLine(69, 7, 65, 3);
		}

		drawText("MAP", 8, 5, -1, (byte) 0, Graphics.LEFT);
		switch (mapStage)
		{
			case 1:
			{
				// && binds before ||, so the test reads (stage 1 and item 7) or stage 2 and above.
				// On stage 2, page 1 is therefore shown without item 7.
				if ((stage == 1) && (world.player.items[7]) || (stage >= 2))
				{
					setColorRgb(90, 185, 53);
					fillRect(65, 85, 14, 15);
					// walls
					setColorRgb(254, 254, 254);
					drawLine(8, 43, 120, 43);
					drawLine(8, 57, 23, 57);
					drawLine(50, 57, 55, 57);
					drawLine(60, 57, 83, 57);
					drawLine(88, 57, 120, 57);
					drawLine(8, 71, 110, 71);
					drawLine(116, 71, 120, 71);
					drawLine(8, 85, 26, 85);
					drawLine(32, 85, 97, 85);
					drawLine(102, 85, 120, 85);
					drawLine(64, 43, 64, 71);
					drawLine(64, 85, 64, 100);
					drawLine(78, 85, 78, 100);

					// doors
					setColorRgb(28, 238, 0);
					drawLine(64, 94, 64, 98);

					// items
					setColorRgb(229, 178, 0);
					if ((stage == 1) || (stage == 4))
					{
						fillRect(73, 94, 4, 4);
					}
					if (stage == 4)
					{
						fillRect(10, 94, 4, 4);
					}
					if (stage == 1)
					{
						fillRect(10, 51, 4, 4);
						fillRect(10, 79, 4, 4);
						fillRect(67, 51, 4, 4);
						// When player flag 3 is set, an arrow is drawn here that moves up one
						// pixel and gains a bar in the second half of each 600 ms.
						if (world.player.flags[3])
						{
							int bob = 0;
							if ((System.currentTimeMillis() % 600L) > 300L)
							{
								drawLine(111, 43, 115, 43);
								bob = -1;
							}
							drawLine(113, 49 + bob, 113, 45 + bob);
							drawLine(111, 47 + bob, 113, 45 + bob);
							drawLine(115, 47 + bob, 113, 45 + bob);
						}
					}

					setColorRgb(229, 81, 0);
					if (stage == 1)
					{
						fillRect(11, 52, 2, 2);
						fillRect(11, 80, 2, 2);
						fillRect(68, 52, 2, 2);
					}
					if ((stage == 1) || (stage == 4))
					{
						fillRect(74, 95, 2, 2);
					}
					if (stage == 4)
					{
						fillRect(11, 95, 2, 2);
					}
					// On the boss stage, small rectangles in the map's background blue are painted
					// over wall and frame lines, at y 42 and 14, leaving gaps in them.
					if (stage == 4)
					{
						setColorRgb(0, 0, 102);
						fillRect(110, 42, 6, 3);
						fillRect(110, 14, 6, 3);
					}

					drawn = true;
				}

				break;
			}
			case 2:
			{
				if ((stage == 2) && (world.player.items[7]) || (stage >= 3))
				{
					setColorRgb(39, 151, 217);
					fillRect(51, 57, 14, 15);
					// walls
					setColorRgb(254, 254, 254);
					drawLine(8, 43, 120, 43);
					drawLine(8, 57, 79, 57);
					drawLine(106, 57, 111, 57);
					drawLine(116, 57, 120, 57);
					drawLine(8, 71, 12, 71);
					drawLine(17, 71, 22, 71);
					drawLine(36, 71, 111, 71);
					drawLine(116, 71, 120, 71);
					drawLine(8, 85, 26, 85);
					drawLine(32, 85, 68, 85);
					drawLine(74, 85, 97, 85);
					drawLine(102, 85, 120, 85);
					drawLine(50, 57, 50, 71);
					drawLine(64, 57, 64, 71);
					drawLine(78, 71, 78, 85);

					// doors
					setColorRgb(0, 128, 238);
					drawLine(50, 66, 50, 70);

					// items
					setColorRgb(229, 178, 0);
					if (stage == 2)
					{
						fillRect(67, 65, 4, 4);
						fillRect(80, 74, 4, 4);
						fillRect(10, 93, 4, 4);
						if (world.player.flags[3])
						{
							int bob = 0;
							if ((System.currentTimeMillis() % 600L) > 300L)
							{
								drawLine(13, 43, 16, 43);
								bob = -1;
							}
							drawLine(14, 49 + bob, 14, 45 + bob);
							drawLine(12, 47 + bob, 14, 45 + bob);
							drawLine(16, 47 + bob, 14, 45 + bob);
						}
					}
					if ((stage == 2) || (stage == 4))
					{
						fillRect(58, 65, 4, 4);
					}

					setColorRgb(229, 81, 0);
					if ((stage == 2) || (stage == 4))
					{
						fillRect(59, 66, 2, 2);
					}
					if (stage == 2)
					{
						fillRect(68, 66, 2, 2);
						fillRect(81, 75, 2, 2);
						fillRect(11, 94, 2, 2);
					}
					if (stage == 4)
					{
						setColorRgb(0, 0, 102);
						fillRect(110, 99, 6, 3);
						fillRect(12, 42, 6, 3);
						fillRect(12, 14, 6, 3);
					}
					drawn = true;
				}
				break;
			}
			case 3:
			{
				if ((stage == 3) && (world.player.items[7]) || (stage >= 4))
				{
					setColorRgb(185, 53, 88);
					fillRect(106, 43, 15, 15);
					// walls
					setColorRgb(254, 254, 254);
					drawLine(8, 43, 120, 43);
					drawLine(8, 57, 40, 57);
					drawLine(45, 57, 120, 57);
					drawLine(8, 71, 12, 71);
					drawLine(17, 71, 111, 71);
					drawLine(116, 71, 120, 71);
					drawLine(8, 85, 26, 85);
					drawLine(32, 85, 78, 85);
					drawLine(106, 85, 111, 85);
					drawLine(116, 85, 120, 85);
					drawLine(106, 43, 106, 57);
					drawLine(64, 71, 64, 85);
					drawLine(36, 85, 36, 100);

					// doors
					setColorRgb(238, 0, 0);
					drawLine(106, 52, 106, 56);

					// items
					setColorRgb(229, 178, 0);
					if ((stage == 3) || (stage == 4))
					{
						fillRect(115, 51, 4, 4);
					}
					if (stage == 3)
					{
						fillRect(67, 79, 4, 4);
						fillRect(67, 51, 4, 4);
						fillRect(10, 79, 4, 4);
						fillRect(38, 93, 4, 4);
					}

					setColorRgb(229, 81, 0);
					if ((stage == 3) || (stage == 4))
					{
						fillRect(116, 52, 2, 2);
					}
					if (stage == 3)
					{
						fillRect(68, 80, 2, 2);
						fillRect(68, 52, 2, 2);
						fillRect(11, 80, 2, 2);
						fillRect(39, 94, 2, 2);
					}
					if (stage == 4)
					{
						setColorRgb(0, 0, 102);
						fillRect(12, 99, 6, 3);
					}
					drawn = true;
				}
				break;
			}
			default:
			{
				break;
			}
		}
		// drawn stays false when the page's condition failed or mapStage was outside 1 to 3.
		if (!drawn)
		{
			drawText("No Map", getWidth() / 2, 54, -1, (byte) 0, Graphics.HCENTER);
		}
		// floor block the player is on
		int playerMapStage = 0;
		// On the boss stage the floor block to show comes from mapStage rather than stageNumber,
		// matching how init stores the boss map in mapStage.
		if (stage == 4)
		{
			playerMapStage = world.player.mapStage; // boss
		}
		else
		{
			playerMapStage = world.player.stageNumber; // current stage
		}
		// if on current map, draw player position
		if (playerMapStage == mapStage)
		{
			// World position is scaled by 14 map pixels per 150 horizontal units and per 100
			// vertical units. For example, left 300 gives x 8 + 28 = 36, and top 200 gives y 43 +
			// 28 = 71.
			short markerX = (short) (8 + world.player.left * 14 / 150);
			short markerY = (short) (43 + world.player.top * 14 / 100);

			// The marker blinks on the same 600 ms cycle as the other map highlights.
			if ((System.currentTimeMillis() % 600L) > 300L)
			{
				setColorRgb(254, 254, 254);
				fillRect(markerX, markerY, 4, 4);
				setColorRgb(254, 0, 0);
				fillRect(markerX + 1, markerY + 1, 2, 2);
			}

		}
		// Labels the floors on each page: page 1 shows 1..4F, page 2 5..8F and page 3 9..12F.
		switch (mapStage)
		{
			case 1:
			{
				drawText("1..4F", getWidth() - 10, 5, -1, (byte) 0, Graphics.RIGHT);
				break;
			}
			case 2:
			{
				drawText("5..8F", getWidth() - 10, 5, -1, (byte) 0, Graphics.RIGHT);
				break;
			}
			case 3:
			{
				drawText("9..12F", getWidth() - 10, 5, -1, (byte) 0, Graphics.RIGHT);
				break;
			}
		}
	}

	/**
	 * Draws the top bar over the 32 pixels above the world. It shows health cells, a radar of
	 * enemies from the player's map cell and both neighbours, and the equipped weapon. It reads
	 * world.player, world.rows and world.tileImages, so the world must be loaded.
	 */
	private void paintHud()
	{
		setColorRgb(140, 6, 0);
		fillRect(0, 0, getWidth(), 32);
		setColorRgb(102, 0, 0);
		fillRect(33, 4, 52, 9);
		fillRect(88, 3, 36, 11);
		fillRect(38, 18, 90, 13);

		// border color
		setColorRgb(255, 223, 168);
		// bottom edge
		drawLine(0, 32, getWidth(), 32);
		// radar frame
		drawRect(38, 18, 90, 13);

		// energy bar background
		fillRect(34, 5, 50, 7);
		setColorRgb(102, 0, 0);
		fillRect(36, 6, 46, 5);
		// energy bar cells
		setColorRgb(140, 6, 0);
		fillRect(73, 7, 8, 3);
		fillRect(64, 7, 8, 3);
		fillRect(55, 7, 8, 3);
		fillRect(46, 7, 8, 3);
		fillRect(37, 7, 8, 3);

		setColor(0xFEFEFE);
		fillRect(89, 4, 34, 9);
		drawImage(barImages[0], 2, 2, Graphics.TOP | Graphics.LEFT);

		// radar axes
		setColorRgb(167, 6, 0);
		int baroffset = 20;
		drawLine(40, 24, 167, 24);
		drawLine(82, 19, 82, 29);
		drawLine(81 - baroffset + 3, 21, 81 - baroffset, 24);
		drawLine(81 - baroffset + 3, 27, 81 - baroffset, 24);
		drawLine(81 + baroffset - 3, 21, 81 + baroffset, 24);
		drawLine(81 + baroffset - 3, 27, 81 + baroffset, 24);
		drawLine(48, 20, 44, 24);
		drawLine(48, 28, 44, 24);
		drawLine(116, 20, 120, 24);
		drawLine(116, 28, 120, 24);

		// filled energy cells
		setColorRgb(255, 224, 158);
		// The cases fall through, so health 3 fills the cells at x 55, 46 and 37. Health below 1
		// or above 5 fills none.
		switch (world.player.health)
		{
			case 5:
				fillRect(73, 7, 8, 3);
			case 4:
				fillRect(64, 7, 8, 3);
			case 3:
				fillRect(55, 7, 8, 3);
			case 2:
				fillRect(46, 7, 8, 3);
			case 1:
				fillRect(37, 7, 8, 3);
				break;
			default:
				break;
		}
		setColorRgb(171, 11, 3);
		switch (world.player.health)
		{
			case 5:
				fillRect(73, 8, 7, 2);
			case 4:
				fillRect(64, 8, 7, 2);
			case 3:
				fillRect(55, 8, 7, 2);
			case 2:
				fillRect(46, 8, 7, 2);
			case 1:
				fillRect(37, 8, 7, 2);
				break;
			default:
				break;
		}

		// radar: enemies in the current map cell and its neighbours (cells are 150 wide, 100 high)
		final IxneFen.GameEnvironment.Layer row = world.rows[world.player.top / 100];
		// Map cells are 150 units wide and rows 100 high, so a player at left 320, top 250 reads
		// row 2, cell 2. The cast to Stage assumes every cell in the row is a Stage.
		final Stage current = (Stage) row.cells[world.player.left / 150];
		// Blips use a red that differs from the player's orange dot at the centre x 81.
		setColorRgb(228, 0, 0);
		if (current.enemies != null)
		{
			for (byte n = 0; n < current.enemies.length; n++)
			{
				// kind 1 blips blink when close; poses 24 and 25 hide them
				if (current.enemies[n].kind != 1
						|| current.enemies[n].pose != 24 && current.enemies[n].pose != 25
								&& (Math.abs(current.enemies[n].left - world.player.left) >= 80
										|| System.currentTimeMillis() % 600L <= 300L))
				{
					// Radar scale is 4 world units per pixel, so a monster 100 units to the right
					// gives blipOffset 25 and draws at x 106. The byte cast wraps for offsets
					// beyond about 508 units, which the range test below then filters or misplaces.
					byte blipOffset = (byte) ((current.enemies[n].left - world.player.left) / 4);
					if ((blipOffset <= 40) && (blipOffset >= -40))
					{
						fillRect(blipOffset + 81, 23, 3, 3);
					}
				}
			}
		}
		// next Stage
		if (world.player.left / 150 + 1 < row.cells.length)
		{
			// The next cell is read only when it exists in the row. The previous cell below is
			// guarded the same way against index −1.
			final Stage nextStage = (Stage) row.cells[world.player.left / 150 + 1];
			if (nextStage.enemies != null)
			{
				for (byte n = 0; n < nextStage.enemies.length; n++)
				{
					if (nextStage.enemies[n].kind != 1
							|| nextStage.enemies[n].pose != 24 && nextStage.enemies[n].pose != 25
									&& (Math.abs(nextStage.enemies[n].left - world.player.left) >= 80
											|| System.currentTimeMillis() % 600L <= 300L))
					{
						byte blipOffset = (byte) ((nextStage.enemies[n].left - world.player.left) / 4);
						if ((blipOffset <= 40) && (blipOffset >= -40))
						{
							fillRect(blipOffset + 81, 23, 3, 3);
						}
					}
				}
			}
		}
		// previous Stage
		if (world.player.left / 150 - 1 >= 0)
		{
			// Same blip rules as the current cell, applied to the cell to the player's left.
			final Stage prevStage = (Stage) row.cells[world.player.left / 150 - 1];
			if (prevStage.enemies != null)
			{
				for (byte n = 0; n < prevStage.enemies.length; n++)
				{
					if (prevStage.enemies[n].kind != 1
							|| prevStage.enemies[n].pose != 24 && prevStage.enemies[n].pose != 25
									&& (Math.abs(prevStage.enemies[n].left - world.player.left) >= 80
											|| System.currentTimeMillis() % 600L <= 300L))
					{
						byte blipOffset = (byte) ((prevStage.enemies[n].left - world.player.left) / 4);
						if ((blipOffset <= 40) && (blipOffset >= -40))
						{
							fillRect(blipOffset + 81, 23, 3, 3);
						}
					}
				}
			}
		}

		// player blip
		setColorRgb(228, 156, 0);
		// Drawn after the enemies so it stays on top at the radar centre.
		fillRect(81, 23, 3, 3);

		// Weapon 0 shows the barImages icon. Weapons 1 and 2 show a tile from world.tileImages[8],
		// a small cross and the shuriken or grenade count.
		switch (world.player.weapon)
		{
			case 0: // sword
				if (barImages[1] != null)
				{
					drawImage(barImages[1], 90, 5, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				if (world.tileImages[8] != null)
				{
					drawTiledImage(world.tileImages[8], 3, 4, 90, 1);
					// -16777216 is 0xFF000000, opaque black, used for the cross and the count.
					setColor(-16777216);
					drawLine(103, 7, 106, 10);
					drawLine(103, 10, 106, 7);
					drawText("" + world.player.shuriken, 109, 5, -1, (byte) 0, Graphics.LEFT);
				}
				break;
			case 2:
				if (world.tileImages[8] != null)
				{
					drawTiledImage(world.tileImages[8], 2, 4, 90, 1);
					setColor(-16777216);
					drawLine(103, 7, 106, 10);
					drawLine(103, 10, 106, 7);
					drawText("" + world.player.grenades, 109, 5, -1, (byte) 0, Graphics.LEFT);
				}
				break;
			default:
				break;
		}
	}

	public void paintWipe()
	{
		// The sweep length is the elapsed milliseconds divided by 10, so 500 ms gives 50 pixels.
		// The top line grows in from the right and the bottom line from the left.
		short w = (short) ((System.currentTimeMillis() - wipeStart) / 10L);
		drawLine(getWidth() - w, 50 + wipeOffset, getWidth(), 50 + wipeOffset);
		drawLine(0, getHeight() - 50 - wipeOffset, w, getHeight() - 50 - wipeOffset);
		// Once the sweep is wider than the screen, each paint moves both lines one pixel toward
		// the middle.
		if (w > getWidth())
		{
			wipeOffset++;
		}
		// For a 128-pixel screen the messages appear once wipeOffset passes 14.
		if (wipeOffset > (getHeight() - 100) / 2)
		{
			drawItems(getWidth() / 2, (getHeight() / 2 - 7), 10, 1);
		}
	}

	/**
	 * Draws the about screen: a titled box with the wrapped credit list inside and a BACK label.
	 */
	public void paintAbout()
	{
		setColorRgb(136, 102, 85);// BACKGROUND COLOR
		fillRect(0, 0, getWidth(), getHeight());

		setColorRgb(96, 64, 48);// BOX COLOR
		fillRect(8, 14, getWidth() - 16, getHeight() - 28);

		drawText("About", getWidth() / 2, 2, -1, (byte) 0, Graphics.HCENTER);

		drawMenu(15, getWidth() - 16, 20, getHeight() - 28, 8, 4);
		drawText("BACK", getWidth(), getHeight() - 7 - 2, -1, (byte) 0, Graphics.RIGHT);
	}

	/**
	 * Draws the ending scene behind the scrolling story text: a dark upper half, red bands below,
	 * the ninja image and twinkling stars.
	 */
	public void paintEnding()
	{
		// dark sky above, red bands below
		setColorRgb(20, 0, 0);
		fillRect(0, 0, getWidth(), getHeight() / 2);
		// The lower half is split into four bands whose red rises from 50 to 95 in steps of 15.
		// For a 128-pixel screen each band is 16 pixels high.
		for (byte i = 0; i < 4; i++)
		{
			setColorRgb(50 + 15 * i, 0, 0);
			fillRect(0, getHeight() / 2 + getHeight() / 2 / 4 * i, getWidth(), getHeight()
					/ 2 / 4);
		}
		setColorRgb(51, 51, 51);
		fillRect(getWidth() - 49, getHeight() - 10, 49, 10);
		setColorRgb(78, 78, 78);
		drawRect(getWidth() - 49, getHeight() - 10, 49, 10);
		if (world != null)
		{
			if (world.ninjaImages != null)
			{
				// Frame drawing of the ninja uses world.ninjaImages[9] and is skipped while those
				// images are released.
				drawTiledImage(world.ninjaImages[9], 1, 3, getLayoutOffset() + 100, getHeight() - 23 - 10);
			}
			setColor(0xFEFEFE);
			for (byte i = 0; i < 7; i++)
			{
				// Each of the seven stars is drawn when the random value's remainder exceeds 10,
				// which makes them twinkle from frame to frame.
				if (Math.abs(world.random.nextInt() % 100) > 10) // %chance
				{
					fillRect(starX[i], starY[i] + 1, 3, 1);
					fillRect(starX[i] + 1, starY[i], 1, 3);
				}
			}
		}
		// The story list is drawn last so that it sits over the scene.
		drawMenu(0, getWidth(), 8, getHeight(), 10, 4);
	}

	/**
	 * Draws the instructions box. paint calls it only while isScrollbarDrawn returns false.
	 */
	public void paintInstructions()
	{

		setColorRgb(136, 102, 85);// BACKGROUND COLOR
		fillRect(0, 0, getWidth(), getHeight());

		setColorRgb(96, 64, 48);// BOX COLOR
		fillRect(6, 14, getWidth() - 12, getHeight() - 28);

		drawText("Instructions", getWidth() / 2, 2, -1, (byte) 0, Graphics.HCENTER);
		setColor(0);
		drawMenu(10, getWidth() - 12, 20, getHeight() - 28, 8, 4);
		drawText("BACK", getWidth(), getHeight() - 7 - 2, -1, (byte) 0, Graphics.RIGHT);
	}

	/**
	 * Draws the settings screen with its two toggle lines and the SELECT and CONFIRM labels.
	 */
	public void paintSettings()
	{
		setColorRgb(136, 102, 85);// BACKGROUND COLOR
		fillRect(0, 0, getWidth(), getHeight());

		setColorRgb(96, 64, 48);// BOX COLOR
		fillRect(6, 14, getWidth() - 12, getHeight() - 28);

		drawText("Settings", getWidth() / 2, 2, -1, (byte) 0, Graphics.HCENTER);

		drawItems(getWidth() / 2, (getPanelY() + 20 + 40), 10, 1);

		drawText("SELECT", 0, getHeight() - 7, -1, (byte) 0, Graphics.LEFT);
		drawText("CONFIRM", getWidth(), getHeight() - 7, -1, (byte) 0, Graphics.RIGHT);

	}

	/**
	 * Draws the intro: the game and HUD behind a shade, then the panel with the story list inside
	 * it.
	 */
	public void paintMenuPanel()
	{
		if (barImages[0] != null)
		{

			if (world != null)
			{
				world.render();
			}
			setClipRect(0, 0, getWidth(), getHeight());
			paintHud();
		}

		// translucent shade over the game
		setColor(0x55000000);
		// 0x55000000 carries an alpha byte, so the shade is meant to darken the game behind the
		// panel.
		fillRect(0, 0, getWidth(), getHeight());
		paintPanel();
		// The text area follows panelHalfWidth, so the intro's 62 gives a panel width of
		// 62 * 2 - 16 = 108.
		drawMenu((getWidth() + 16) / 2 - panelHalfWidth + 8, panelHalfWidth * 2 - 16,
				(getHeight() - 101) / 2 + 17, (getHeight() - 101) / 2 + 17
						+ 101 - 42, 10, 4);
	}

	public void paintPanel()
	{
		// For a 128-pixel width, centerX is 56. With panelHalfWidth 55 the covers are drawn at x 1
		// and 111, and the box starts at x 17 with width 94.
		short centerX = (short) ((getWidth() - 16) / 2);
		// The panel is centred: the cover image is drawn at both edges, panelHalfWidth either side
		// of the middle.
		short alignX = (short) (centerX - panelHalfWidth + 16);
		// The panel is 101 pixels tall and centred vertically, so a 128-pixel screen gives y 13.
		short alignY = (short) ((getHeight() - 101) / 2);

		if (coverImageCache != null)
		{
			drawImage(coverImageCache, centerX - panelHalfWidth, alignY,
					Graphics.TOP | Graphics.LEFT);
		}
		setColorRgb(153, 0, 0);// BOX COLOR
		// All widths come from panelHalfWidth, so the panel opens as paintMenu grows it.
		fillRect(alignX, alignY + 6, panelHalfWidth * 2 - 16, 87);
		setColorRgb(228, 212, 168);
		fillRect(alignX, alignY + 6 + 3, panelHalfWidth * 2 - 16, 5);
		fillRect(alignX, alignY + 101 - 6 - 3 - 5, panelHalfWidth * 2 - 16, 5);
		setColorRgb(246, 241, 219); // NOTEBOOK COLOR
		// BOX COLOR BORDER
		drawRect(alignX, alignY + 6, panelHalfWidth * 2 - 16, 87);
		fillRect(alignX + 3, alignY + 17, panelHalfWidth * 2 - 16 - 5, 68);
		if (coverImageCache != null)
		{
			drawImage(coverImageCache, centerX + panelHalfWidth, alignY,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the title, quit menu and pause panels. Pause first draws the game and HUD behind it.
	 * The panel grows each frame until it is open, and only then are the items or the pause
	 * heading drawn.
	 */
	public void paintMenu()
	{
		short alignY = (short) ((getHeight() - 101) / 2);
		switch (stateCode)
		{
			case 70: // STATE_PAUSE
			{
				if (world != null)
				{
					world.render();
				}
				setClipRect(0, 0, getWidth(), getHeight());
				if (barImages[0] != null)
				{
					paintHud();
				}
				break;
			}
		}
		paintPanel();
		// open the panel step by step
		if (panelHalfWidth < 55)
		{
			// Growing by 6 from 0 overshoots to 60 for one frame before being clamped to 55.
			panelHalfWidth += 6;
		}
		else
		{
			panelHalfWidth = 55;
			switch (stateCode)
			{
				case 15: // STATE_TITLE
				case 71: // STATE_PAUSE_QUIT_MENU
				{
					// The item list starts 20 pixels below the panel top.
					drawItems(getWidth() / 2, (alignY + 20), 7 + ((stateCode == 15) ? 3 : 2), 1);
					break;
				}
				case 70: // STATE_PAUSE
				{
					drawText("Pause", getWidth() / 2, alignY + 20, -1, (byte) 0,
							Graphics.HCENTER);

					drawItems(getWidth() / 2, (getPanelY() + 20 + 40), 10, 1);
					break;
				}
			}

		}
		drawText("SELECT", 0, getHeight() - 7, -1, (byte) 0, Graphics.LEFT);
		// EXIT is shown only where the right soft key quits, on the title and the quit menu.
		if ((stateCode == 15) || (stateCode == 71))
		{
			drawText("EXIT", getWidth(), getHeight() - 7, -1, (byte) 0, Graphics.RIGHT);
		}
	}

	// record store operations

	public NinjaPlayer loadProgress()
	{

		// Returns the saved player from record 1, or null when there is no record 1. The store is
		// created if it does not exist yet.
		RecordStore rs = null;
		NinjaPlayer data = null;
		try
		{

			rs = RecordStore.openRecordStore("Ninja", true);
			// Record IDs in a RecordStore start at 1, so record 1 is the first record saveProgress
			// added.
			byte[] rec = rs.getRecord(1);
			data = new NinjaPlayer((short) 0, (short) 0, (byte) 0,
					null, null);
			data.deserialize(rec);
			rs.closeRecordStore();
		}
		catch (InvalidRecordIDException nope)
		{
			// no saved game exists
			return null;
		}
		catch (Exception ignore)
		{
		}
		// Any other exception is ignored. data is returned as it stands at that point, which is
		// null when the failure came before the NinjaPlayer was built.
		rs = null;
		return data;
	}

	/**
	 * Writes the player to record 1, overwriting it when it exists and adding it otherwise. Any
	 * exception is ignored, so a failed save leaves the previous record unchanged.
	 */
	public void saveProgress(NinjaPlayer data)
	{
		RecordStore rs = null;

		try
		{

			rs = RecordStore.openRecordStore("Ninja", true);

			byte[] rec = data.serialize();
			// getNextRecordID above 1 means a record was added before, so record 1 exists and is
			// overwritten. Otherwise addRecord creates it with ID 1.
			if (rs.getNextRecordID() > 1)
			{
				rs.setRecord(1, rec, 0, rec.length);
			}
			else
			{
				rs.addRecord(rec, 0, rec.length);
			}
			rs.closeRecordStore();

		}
		catch (Exception ignore)
		{
		}
		rs = null;
	}
}
