/*
 * Runs one basketball match: ball physics, ten players, the game, shot, ten-second and inbound
 * clocks, scoring, the camera and all drawing on a 176-pixel-wide display, plus saving and loading
 * a match in chunks. Each repaint in paintContent passes the elapsed milliseconds to tick, which
 * moves the players, then the ball, then the camera, checks the clocks and rules, and finally
 * applies the key state that handleEvent recorded. The ball's integer state, offenseSlot,
 * direction and each team's plan in teamPlan are shared by nearly every rule method, and inbounds,
 * violations and baskets all restart play through resetPlayerSlots. attachImages needs the players
 * from loadPlayers and the sheets from loadMedia, and its dirty bits are what let paintContent
 * start. A save is beginSave, then saveNextChunk until every chunk is written, then writeSaveFlag;
 * a load steps through loadNextChunk and ends with restoreGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// 
// Dirty Rectangle Flags
// Bit 0 - dirty scoreboard
// Bit 2 - dirty time

public class GameScreen extends Widget
{
	/**
	 * Frame index into flashRects for each of the 18 steps of the rim flash; animateRimFlash reads
	 * the entry at animStep, which runs 0 to 17, so the table must keep 18 entries.
	 */
	private static final int[] flashFrames = {
		0, 1, 1, 1, 2, 2, 3, 3, 3, 4,
		4, 4, 3, 3, 3, 4, 4, 4
	};
	/**
	 * Five sets of six setSprite arguments for the rim flash sprites 13 and 14, picked through
	 * flashFrames; entry 0 is also the resting frame that loadPlayers sets.
	 */
	private static final int[][] flashRects = {
		{ 36, 46, 13, 14, 4, 11 }, { 49, 46, 13, 12, 4, 11 }, { 36, 60, 13, 17, 4, 11 }, { 51, 32, 13, 14, 4, 11 }, { 36, 32, 15, 13, 4, 11 }
	};
	/**
	 * Source rectangles (x, y, width, height) in courtSheet for the off-screen marker, indexed by
	 * the direction from computeIconRect: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5
	 * bottom-left, 6 left, 7 top-left.
	 */
	private static final int[][] iconRects = {
		{ 0, 0, 8, 12 }, { 8, 0, 10, 10 }, { 18, 0, 12, 9 }, { 30, 0, 10, 10 }, { 0, 12, 8, 12 }, { 8, 12, 10, 11 },
		{ 18, 12, 12, 8 }, { 30, 12, 10, 10 }
	};
	
	/**
	 * Set when a score message must wait for the current one; drawMessageBar shows pendingMessage
	 * once messageTimer has run out.
	 */
	private boolean messagePending;
	private String pendingMessage;
	private boolean messageCentered;
	private boolean running;
	private boolean userHome;
	private boolean iconVisible;
	private boolean saveFlag;
	private boolean paused;
	private boolean exiting;
	private boolean outOfBounds;
	private boolean notBroughtUp;
	private boolean afterBasket;
	private boolean labelsOn;
	private boolean resumeRequested;
	private long lastFrameTime;
	private int restartMode; // 0 after a made basket, 1 after other restarts
	private int labelTimer;
	private int frameDelay;
	private int iconX;
	private int iconY;
	private int iconFrame;
	private int animStep;
	private int animState;
	/**
	 * Milliseconds the status bar stays up, 2000 after each showMessage; drawCourt and
	 * drawPlayerMarker shrink their clip by 14 rows while it is positive.
	 */
	public int messageTimer;
	/**
	 * Each direction press holds two bits: value 2 while the key is down, cleared on release, and
	 * value 1 until handleInput consumes it. A press sets 3, so a key released before the next
	 * tick still turns the player once.
	 */
	private int leftPress;
	private int upLeftPress;
	private int upPress;
	private int upRightPress;
	private int rightPress;
	private int downRightPress;
	private int downPress;
	private int downLeftPress;
	/**
	 * Double-tap tracker: 1 after a direction press, 2 after that same key is released in time, 3
	 * after it is pressed again in time; handleInput turns 3 into a spin.
	 */
	private int comboState;
	private int comboKey;
	/**
	 * Milliseconds left for the double tap: 500 at the first press, reduced by updateClocks every
	 * tick.
	 */
	private int comboTimer;
	/**
	 * Tip-off countdown in milliseconds; resetBall sets 5000 and tick runs only tipOffCountdown
	 * while it is positive.
	 */
	private int tipOffMs;
	private int keyLatch; // ticks left to keep the player moving after a key press
	public int quarter;
	/**
	 * Period time left in milliseconds; clockSeconds caches its seconds so the clock is redrawn
	 * only when that value changes.
	 */
	public int gameClock;
	public int clockSeconds;
	public int shotClock;
	public int tenSecondTimer;
	public int inboundTimer;
	public int ticker;
	/**
	 * Besides bits 0 and 2 listed above, attachImages and scoreBasket set bit 1, which nothing
	 * here clears; paintContent skips all ticking and drawing while the mask is 0, so that bit
	 * keeps play going between scoreboard redraws.
	 */
	private int dirtyMask;
	private int direction; // attack direction of the team with the ball, 1 or -1
	private int extraStateA;
	private int extraStateB;
	private int teamColor;
	private int jumpWinnerStart;
	public String statusText;
	private SpriteLabel[] sprites; // 0-9:players, 10:ball, 11-12:hoops, 13-14:rim flashes, 15-16:shot clocks
	private Player2 currentPlayer;
	private Player2[] players;
	private int homeSlot;
	private int awaySlot;
	/**
	 * Compared with -99 in many places, which those checks treat as no team in possession.
	 */
	private int offenseSlot; // slot currently on offense
	private int controlledSlot; // team slot of the user's team
	private BitmapFont font2;
	private Image homeSheet;
	private Image awaySheet;
	private Image courtSheet; // court objects(hoops), flashes, shot displays
	private Image messageImage;
	Player hornSound;
	Player squeakSound;
	private boolean shotGoesIn;
	private boolean inBounds;
	private boolean ballFree;
	private boolean hitRim;
	private int shotPoints; // points the last shot is worth, 2 or 3
	private int ballState; // 0 on the floor, 1 off the rim, 3 held, 4 scored, 5 dead ball, 7 jump ball
	private int[] outPos; // 0 = x, 1 = y where the ball left the court
	private int[] targetPos; // 0 = x, 1 = y predicted target
	public Player brickSound;
	private Player swishSound;
	private SpriteLabel ballSprite;
	private Player2 lastTouch;
	private Player2 ballCarrier;
	private int ballOwnerIndex; // team slot of ball carrier
	long timeAccum = 0L;
	int frameCount = 0;
	int idleTicks = 0;
	private int cameraDx;
	private int cameraDy;
	private int cameraSide;
	/**
	 * 0 follows the target directly, 2 eases towards it; setCameraDir and followBall switch to 2
	 * and updateCamera drops back to 0 once close.
	 */
	private int cameraMode = 0;
	private int cameraX;
	private int cameraY;
	private boolean courtArtLoaded = false;
	private SpriteLabel cameraSprite;
	private Image courtBg;
	private Image announcerImage;
	private Image benchLeft;
	private Image benchRight;
	private int[] teamStarts;
	private boolean[] useFixedPlan;
	private boolean[] stolenFrom;
	private int[] defenseMode;
	private int[] offenseMode;
	private int[] teamTurnovers;
	private int[] teamPlan;
	private int[] planStep;
	private int[] planLength;
	private int[][] periodPoints; // per period: 4 quarters + 12 OT
	private String[] teamNames; // full Name
	private String[] teamShortNames; // short Name
	private String[] teamAbbrevs; // abbreviation
	private Player2[][] teamPlayers;
	private int quarterIndex; // current quarter 0-15
	private int[] position; // x, y, z ball position
	private int[] velocity; // x, y, z current velocity
	
	/**
	 * Number of steps in each plan 0 to 17, copied to planLength by setPlan; advancePlan picks a
	 * new plan after the last step. chooseNextPlan draws from plans 0 to 9, isInbounding treats 11
	 * and 15 to 17 as inbound plans, and changePossession uses 13 and 14.
	 */
	private static final int[] planSizes = {
		5, 5, 4, 4, 5, 5, 4, 3, 6, 4,
		1, 4, 1, 2, 2, 3, 3, 3
	};
	/**
	 * Sprite indices in painting order, re-sorted every frame by sortDrawOrder starting from the
	 * previous frame's order.
	 */
	private int[] drawOrder;
	
	/**
	 * Creates the ball sprite and its vectors; the ball starts at the origin on the floor, in
	 * bounds and not free. loadPlayers calls it before storing ballSprite as sprite 10.
	 */
	public void initFields() {
		ballSprite = new SpriteLabel();
		ballSprite.setSprite(54, 0, 7, 7, 3, 3, 0);
		outPos = new int[2];
		targetPos = new int[2];
		position = new int[3];
		velocity = new int[3];
		position[0] = 0;
		position[1] = 0;
		position[2] = 0;
		ballState = 0;
		inBounds = true;
		ballFree = false;
		hitRim = false;
	}
	
	private void setBallSprites(Image left, Image right) {
		ballSprite.setImages(left, right);
	}
	
	int getBallState() {
		return ballState;
	}
	
	void setLastTouch(Player2 player) {
		lastTouch = player;
	}
	
	void setVelocity(int x, int y, int z) {
		velocity[0] = x;
		velocity[1] = y;
		velocity[2] = z;
	}
	
	void setPosition(int x, int y, int z) {
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}
	
	/**
	 * A non-null carrier puts the ball in state 3, gives possession to that player's team, records
	 * the last touch and clears hitRim so updateShotClock stops resetting the shot clock. Null
	 * only clears the carrier, so callers such as setupPossession and startInbound set the ball
	 * state themselves.
	 */
	void setBallCarrier(Player2 player) {
		if (player != null) {
			ballState = 3;
			ballOwnerIndex = player.getCourtIndex();
		}
		ballCarrier = player;
		if (ballCarrier != null) {
			setLastTouch(player);
			hitRim = false;
		}
	}
	
	void setTargetPos(int x, int y) {
		targetPos[0] = x;
		targetPos[1] = y;
	}
	
	int getOutPos(int dim) {
		return outPos[dim];
	}
	
	void setBallState(int s) {
		ballState = s;
	}
	
	private void setBallOwnerIndex(int index) {
		ballOwnerIndex = index;
	}
	
	private SpriteLabel getBallSprite() {
		return ballSprite;
	}
	
	int getBallX() {
		return position[0];
	}
	
	int getBallY() {
		return position[1];
	}
	
	int getBallZ() {
		return position[2];
	}
	
	int getVelocityZ() {
		return velocity[2];
	}
	
	int getVelocityX() {
		return velocity[0];
	}
	
	int getVelocityY() {
		return velocity[1];
	}
	
	int getTargetX() {
		return targetPos[0];
	}
	
	int getTargetY() {
		return targetPos[1];
	}
	
	private int getBallOwnerIndex() {
		return ballOwnerIndex;
	}
	
	void setShotPoints(int points) {
		shotPoints = points;
	}
	
	private int getShotPoints() {
		return shotPoints;
	}
	
	Player2 getBallCarrier() {
		return ballCarrier;
	}
	
	private void creditShot() {
		if (lastTouch != null) {
			lastTouch.countShot(shotPoints);
		}
	}
	
	private boolean isBallFree() {
		return ballFree;
	}
	
	void setBallFree(boolean free) {
		ballFree = free;
	}
	
	/**
	 * Pins the ball to the carrier each frame, one unit further along y, and draws it at the
	 * carrier's hand offset and ball height.
	 */
	private void captureBall(int n) {
		position[0] = ballCarrier.getCurX();
		position[1] = ballCarrier.getCurY() + 1;
		position[2] = ballCarrier.getCurZ();
		ballSprite.setSprite(54, 0, 7, 7, ballCarrier.getBallOffsetX(), ballCarrier.getBallHeight(), 0);
	}
	
	void setShotGoesIn(boolean goesIn) {
		shotGoesIn = goesIn;
	}
	
	/**
	 * Displacement per axis is velocity * ms >> 10, so velocity is in units per 1024 ms: at 10240
	 * and a 100 ms step the ball moves 1000 units. State 6 skips gravity, and the frame is reset
	 * to offsets 3, 3 because captureBall replaces them while the ball is held.
	 */
	private void moveBall(int timingRescaler) {
		for (int d = 0; d < 3; d++) {
			position[d] += velocity[d] * timingRescaler >> 10;
		}
		
		if (ballState != 6) {
			applyGravity(timingRescaler);
		}
		checkShotEvents();
		ballSprite.setSprite(54, 0, 7, 7, 3, 3, 0);
	}
	
	/**
	 * Called once per tick from updateBallMotion. Bounds are tested first on the position from the
	 * previous frame; then a held ball (3) follows its carrier with sprite state -99, a scored
	 * ball (4) stays where checkShotEvents parked it, and every other state flies under moveBall.
	 */
	void update(int timingRescaler) {
		updateBounds();
		switch (ballState) {
			case 3:
				captureBall(timingRescaler);
				ballSprite.setState(-99);
				break;
			
			case 4:
				ballSprite.setState(2);
				break;
			
			default:
				moveBall(timingRescaler);
				ballSprite.setState(2);
				break;
		}
		ballSprite.setPosition(position[0], position[1], position[2]);
	}
	
	// remembers where the ball left the court
	private boolean updateBounds() {
		// The sideline test adds 512 to |x|, so the ball is out once |x| exceeds 25088; the end
		// line limit is |y| above 48128.
		if (Basketball.abs(position[0]) + 512 > 25600) {
			// outPos records only the first out-of-bounds frame, so later frames outside do not
			// overwrite the spot where the ball crossed.
			if (inBounds) {
				outPos[0] = position[0];
				outPos[1] = position[1];
			}
			inBounds = false;
		} else if (Basketball.abs(position[1]) > 48128) {
			if (inBounds) {
				outPos[0] = position[0];
				outPos[1] = position[1];
			}
			inBounds = false;
		} else {
			inBounds = true;
		}
		
		return inBounds;
	}
	
	private void checkShotEvents() {
		// Both tests take absolute coordinates, so one window serves the hoops at both ends of the
		// court.
		int x = Basketball.abs(position[0]);
		int y = Basketball.abs(position[1]);
		int z = Basketball.abs(position[2]);
		
		if (isHoopWindow(x, y, z)) {
			// shotGoesIn is set before the shot; here it selects a made basket (text 112 to 114,
			// swish) or a miss off the rim (text 115 to 119, brick). Text 112 has two of the four
			// cases, so it shows half the time.
			if (shotGoesIn) {
				switch (Basketball.random() % 4) {
					case 0:
						Basketball.game.showMessage(Basketball.texts.getString(112));
						break;
					case 1:
						Basketball.game.showMessage(Basketball.texts.getString(113));
						break;
					case 2:
						Basketball.game.showMessage(Basketball.texts.getString(112));
						break;
					default:
						Basketball.game.showMessage(Basketball.texts.getString(114));
						break;
				}
				// A made shot is parked far below the floor in state 4, where update no longer
				// moves it, so it cannot enter the hoop window again; animateRimFlash then scores
				// it.
				ballState = 4;
				position[2] = -101376;
				Basketball.playSound(swishSound, 1);
			} else {
				switch (Basketball.random() % 5) {
					case 0:
						Basketball.game.showMessage(Basketball.texts.getString(115));
						break;
					case 1:
						Basketball.game.showMessage(Basketball.texts.getString(116));
						break;
					case 2:
						Basketball.game.showMessage(Basketball.texts.getString(117));
						break;
					case 3:
						Basketball.game.showMessage(Basketball.texts.getString(118));
						break;
					default:
						Basketball.game.showMessage(Basketball.texts.getString(119));
						break;
				}
				// A miss bounces up with 3/5 of its vertical speed, e.g. -20000 becomes 12000, and
				// turns into a loose ball off the rim (state 1), which updateBallMotion offers to
				// rebounders.
				velocity[2] = -(3 * velocity[2] / 5);
				ballState = 1;
				predictTarget();
				Basketball.playSound(brickSound, 1);
			}
			// hitRim makes updateShotClock reset the shot clock every tick until a player takes
			// the ball.
			hitRim = true;
		}
		
		if (isBackboardZone(x, y, z)) {
			int side = 1;
			if (position[1] < 0) {
				side = -1;
			}
			// Off the backboard the y speed is reversed at 3/5 and the ball is put back at |y|
			// 43520, the zone's inner edge, so the zone test fails on the next frame.
			velocity[1] = -(3 * velocity[1] / 5);
			position[1] = side * 43520;
			predictTarget();
		}
	}
	
	/**
	 * With absolute inputs this accepts |x| under 36864, |y| above 43520 and a height strictly
	 * between 29696 and 76800.
	 */
	private boolean isBackboardZone(int x, int y, int z) {
		if ((x <= -36864) || (x >= 36864)) {
			return false;
		}
		
		if ((y <= 43520) || (z <= 29696) || (z >= 76800)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts |x| under 1024, |y| strictly between 41984 and 44032 and a height that isHighBall
	 * allows.
	 */
	private boolean isHoopWindow(int x, int y, int z) {
		if ((x <= -1024) || (x >= 1024)) {
			return false;
		}
		if ((y <= 41984) || (y >= 44032)) {
			return false;
		}
		if (!isHighBall(z)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The upper height limit grows with horizontal speed: at |vx| + |vy| of 4000 a height must lie
	 * strictly between 25720 and 34720.
	 */
	private boolean isHighBall(int u) {
		if ((u >= 30720 + (Basketball.abs(velocity[0]) + Basketball.abs(velocity[1]))) || (u <= 25720)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Projects a target ahead of the ball: position plus three quarters of velocity times a factor
	 * from Basketball.randomInt(3); factor 2 with vx 4000 adds 6000 to x.
	 */
	private void predictTarget() {
		int a = Basketball.randomInt(3);
		targetPos[0] = (position[0] + 3 * velocity[0] * a / 4);
		targetPos[1] = (position[1] + 3 * velocity[1] * a / 4);
	}
	
	/**
	 * While above the floor, vertical speed drops by 72000 * ms >> 10, about 7031 per 100 ms step.
	 */
	private void applyGravity(int timingRescaler) {
		int f = 72000;
		if (position[2] > 0) {
			velocity[2] -= f * timingRescaler >> 10;
		}
		// Below the floor the ball bounces with 3/5 of its speed on every axis, e.g. -50000
		// becomes 30000 upward, or stops dead when it lands slower than 36000. Landing makes it a
		// floor ball (0) unless it is a dead ball (5), and height is reset to 0.
		if (position[2] < 0) {
			if (velocity[2] >= -(f / 2)) {
				velocity[2] = 0;
				velocity[0] = 0;
				velocity[1] = 0;
			} else {
				velocity[2] = -(3 * velocity[2] / 5);
				velocity[0] = velocity[0] * 3 / 5;
				velocity[1] = velocity[1] * 3 / 5;
			}
			if (ballState != 5) {
				ballState = 0;
			}
			position[2] = 0;
		}
	}
	
	/**
	 * Writes the ball as 2 booleans and 12 ints, 2 + 48 = 50 bytes, in the order loadState reads;
	 * both methods and SIZE must change together. A short write or an exception returns false,
	 * which keeps saveNextChunk on this step.
	 */
	boolean saveState() {
		int SIZE = 50;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(SIZE);
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(shotGoesIn);
			out.writeBoolean(inBounds);
			out.writeInt(shotPoints);
			out.writeInt(ballState);
			out.writeInt(outPos[0]);
			out.writeInt(outPos[1]);
			out.writeInt(targetPos[0]);
			out.writeInt(targetPos[1]);
			out.writeInt(position[0]);
			out.writeInt(position[1]);
			out.writeInt(position[2]);
			out.writeInt(velocity[0]);
			out.writeInt(velocity[1]);
			out.writeInt(velocity[2]);
			if (Widget.writeBytes(buffer.toByteArray(), SIZE) < SIZE) {
				return false;
			}
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads the 50 bytes of saveState back in the same order.
	 */
	boolean loadState() {
		int SIZE = 50;
		try {
			byte[] buffer = new byte[SIZE];
			Widget.readBytes(buffer, SIZE);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(bais);
			shotGoesIn = in.readBoolean();
			inBounds = in.readBoolean();
			shotPoints = in.readInt();
			ballState = in.readInt();
			outPos[0] = in.readInt();
			outPos[1] = in.readInt();
			targetPos[0] = in.readInt();
			targetPos[1] = in.readInt();
			position[0] = in.readInt();
			position[1] = in.readInt();
			position[2] = in.readInt();
			velocity[0] = in.readInt();
			velocity[1] = in.readInt();
			velocity[2] = in.readInt();
			in.close();
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Allocates 17 sprite slots and 10 player slots, which loadPlayers fills, and registers the
	 * screen in Widget.rootWidgets.
	 */
	GameScreen(boolean playerHome) {
		running = false;
		dirtyMask = 0;
		quarter = 1;
		animStep = 0;
		animState = 0;
		userHome = playerHome;
		saveFlag = false;
		sprites = new SpriteLabel[17];
		drawOrder = new int[17];
		players = new Player2[10];
		active = true;
		Widget.rootWidgets.addElement(this);
	}
	
	public static void init() {}
	
	/**
	 * Players 0 to 4 are home and 5 to 9 away. Each gets its four teammates and all five
	 * opponents, home attacks side 1 and away -1. Sprites 11 to 16 are the fixed hoops, rim
	 * flashes and shot clock displays at the two ends, and the user's team labels show for 6000
	 * ms.
	 */
	public boolean loadPlayers(int homeId, int awayId) {
		Assets.loadTeam(homeId, 0);
		Assets.loadTeam(awayId, 1);
		for (int i = 0; i < 10; i++) {
			if (i < 5) {
				players[i] = new Player2(homeSheet, courtSheet, true, userHome);
			} else {
				players[i] = new Player2(awaySheet, courtSheet, false, !userHome);
			}
			if (players[i] == null) {
				return false;
			}
			sprites[i] = players[i].getAnimator();
		}
		
		// homeSlot is 0 and awaySlot 1; setupTeam maps them to player starts 0 and 5.
		homeSlot = 0;
		awaySlot = 1;
		initTeamArrays();
		setupTeam(homeSlot, 0, 0, players);
		setupTeam(awaySlot, 5, 1, players);
		
		if (userHome) {
			controlledSlot = homeSlot;
		} else {
			controlledSlot = awaySlot;
		}
		initFields();
		sprites[10] = ballSprite;
		sprites[11] = new SpriteLabel();
		sprites[11].setSprite(0, 24, 36, 46, 18, 46, 0);
		sprites[11].setPosition(0, -44032, 29696);
		sprites[12] = new SpriteLabel();
		sprites[12].setSprite(0, 24, 36, 46, 18, 46, 0);
		sprites[12].setPosition(0, 44032, 29696);
		sprites[13] = new SpriteLabel();
		sprites[13].setSprite(flashRects[0][0], flashRects[0][1], flashRects[0][2], flashRects[0][3], flashRects[0][4], flashRects[0][5], 0);
		sprites[13].setPosition(0, -43008, 30720);
		sprites[14] = new SpriteLabel();
		sprites[14].setSprite(flashRects[0][0], flashRects[0][1], flashRects[0][2], flashRects[0][3], flashRects[0][4], flashRects[0][5], 0);
		sprites[14].setPosition(0, 43008, 30720);
		sprites[15] = new SpriteLabel();
		sprites[15].setSprite(49, 60, 11, 14, 7, 0, 0);
		sprites[15].setPosition(0, -43008, 70440);
		sprites[16] = new SpriteLabel();
		sprites[16].setSprite(49, 60, 11, 14, 0, 0, 0);
		sprites[16].setPosition(0, 43008, 71440);
		
		for (int i = 0; i < 5; i++) {
			int n = 0;
			int enm = 0;
			for (int j = 0; j < 5; j++) {
				if (j != i) {
					players[i + 0].setTeammate(n, players[j + 0]);
					players[i + 5].setTeammate(n, players[j + 5]);
					n++;
				}
			}
			for (int j = 0; j < 5; j++) {
				players[i + 0].setOpponent(enm, players[j + 5]);
				players[i + 5].setOpponent(enm, players[j + 0]);
				enm++;
			}
			players[i + 0].setSide(1);
			players[i + 5].setSide(-1);
		}
		for (int i = 0; i < 17; i++) {
			drawOrder[i] = i;
		}
		
		labelsOn = false;
		labelTimer = 6000;
		showTeamLabels(controlledSlot, true);
		
		return true;
	}
	
	/**
	 * teamColor packs bytes 1 to 3 of home palette entry 2 into 0xRRGGBB. Each team sheet is the
	 * same image recoloured with that team's seven 4-byte palette entries flattened into 28 bytes.
	 */
	boolean loadSprites() {
		try {
			if (Basketball.teamNames[0] == "Nuggets") {
				teamColor = 4210943;
			} else {
				teamColor = ((Basketball.teamColors[0][2][1] << 16 & 0xFF0000) + (Basketball.teamColors[0][2][2] << 8 & 0xFF00) + (Basketball.teamColors[0][2][3] & 0xFF));
			}
			byte[] b0 = new byte[28];
			byte[] b1 = new byte[28];
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 4; x++) {
					b0[y * 4 + x] = Basketball.teamColors[0][y][x];
					b1[y * 4 + x] = Basketball.teamColors[1][y][x];
				}
			}
			
			homeSheet = new PngImageLoader("/bigbasketx24.png", b0, 7).getImage();
			if (homeSheet == null) {
				return false;
			}
			awaySheet = new PngImageLoader("/bigbasketx24.png", b1, 7).getImage();
			if (awaySheet == null) {
				return false;
			}
			return true;
		} catch (Exception e) {}
		
		return true;
	}
	
	boolean loadCourtArt() {
		Widget.clearFonts();
		
		if (!loadCourtImages()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Lowering the thread priority and collecting twice around a short sleep gives the collector a
	 * chance to free memory before the large loads. The overlay steps drive the loading progress,
	 * and stepOffset returns to 0 at the end.
	 */
	boolean loadMedia() {
		Widget.clearFonts();
		try {
			Thread t = Thread.currentThread();
			t.setPriority(1);
			System.gc();
			Thread.sleep(50L);
			System.gc();
			t.setPriority(10);
		} catch (Exception e) {}
		
		loadSprites();
		loadAnnouncer();
		
		Basketball.overlay.totalSteps = 16;
		Basketball.overlay.stepOffset = 10;
		Basketball.overlay.advance();
		Basketball.overlay.advance();
		font2 = Widget.getFont(16777215, false);
		Basketball.overlay.advance();
		hornSound = Basketball.loadSound("/horn.amr", "audio/amr");
		Basketball.overlay.advance();
		squeakSound = Basketball.loadSound("/squeaks.amr", "audio/amr");
		swishSound = Basketball.loadSound("/swish.amr", "audio/amr");
		brickSound = Basketball.loadSound("/brick.amr", "audio/amr");
		Basketball.overlay.advance();
		
		byte[] b = new byte[8];
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 4; x++) {
				b[y * 4 + x] = Basketball.teamColors[0][2][x];
			}
		}
		for (int i = 0; i < 3; i++) {
			int ix = b[4 + i] & 0xFF;
			ix += 25;
			if (ix > 255) {
				ix = 255;
			}
			b[4 + i] = ((byte) ix);
		}
		for (int i = 0; i < 3; i++) {
			int ix = b[0 + i] & 0xFF;
			ix -= 25;
			if (ix < 0) {
				ix = 0;
			}
			b[0 + i] = ((byte) ix);
		}
		b[0] = 5;
		b[4] = 6;
		
		Basketball.overlay.advance();
		
		courtSheet = Basketball.loadImage("/courtstuff2.png");
		
		Basketball.overlay.advance();
		
		// The image is twice the 176-pixel screen width, so showMessage can render long texts from
		// x 0 instead of centring them.
		messageImage = Image.createImage(352, 10);
		
		Basketball.overlay.stepOffset = 0;
		
		return true;
	}
	
	/**
	 * Hands the current sheets to every player, the ball and sprites 11 to 16, then sets dirty
	 * bits 0 to 2 so paintContent starts ticking and redraws the scoreboard and clock.
	 */
	void attachImages() {
		for (int i = 0; i < 5; i++) {
			players[i + 0].setImages(homeSheet, courtSheet);
			players[i + 5].setImages(awaySheet, courtSheet);
		}
		setBallSprites(courtSheet, courtSheet);
		for (int i = 11; i < 17; i++) {
			sprites[i].setImages(courtSheet, courtSheet);
		}
		dirtyMask |= 7;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Stops ticking, frees sounds, images and the fixed sprites, and drops all players, so
	 * loadPlayers must run again before another match.
	 */
	void releaseResources() {
		running = false;
		Overlay.setActive(false);
		releaseMedia();
		clearCache();
		for (int i = 11; i < 17; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < 10; i++) {
			players[i] = null;
		}
		dirtyMask = 0;
		System.gc();
	}
	
	void releaseImages() {
		awaySheet = null;
		homeSheet = null;
	}
	
	void clearCache() {
		dirtyMask = 0;
		releaseCourtImages();
		System.gc();
	}
	
	void releaseMedia() {
		messageImage = null;
		courtSheet = null;
		Basketball.releaseSound(brickSound);
		Basketball.releaseSound(swishSound);
		Basketball.releaseSound(squeakSound);
		Basketball.releaseSound(hornSound);
		Widget.clearFonts();
		
		releaseBench();
		
		releaseImages();
		dirtyMask = 0;
		System.gc();
	}
	
	boolean isQuit() {
		return exiting;
	}
	
	public int getHomeSlot() {
		return homeSlot;
	}
	
	public int getAwaySlot() {
		return awaySlot;
	}
	
	/**
	 * resetPlayers runs with the previous quarter; quarter is then forced to 1 and the clock reset
	 * for it.
	 */
	public void startGame() {
		resetPlayers();
		quarter = 1;
		direction = 1;
		switchScreen(36);
		resumeRequested = false;
		updateClock();
	}
	
	/**
	 * The user controls the last player of their team (index 4 or 9). The ball starts as a jump
	 * ball from resetBall, with the away slot stored as owner.
	 */
	void resetPlayers() {
		resetBall();
		if (userHome) {
			currentPlayer = players[4];
		} else {
			currentPlayer = players[9];
		}
		currentPlayer.setControlled(true);
		for (int i = 0; i < 5; i++) {
			players[i + 0].setSide(1);
			players[i + 5].setSide(-1);
		}
		for (int i = 0; i < 10; i++) {
			players[i].reset();
			players[i].setOnOffense(false);
			players[i].resetTarget();
			players[i].setFrame(i % 4);
		}
		setQuarter(quarter);
		setBallOwnerIndex(awaySlot);
		setShotClock();
		updateClock();
	}
	
	/**
	 * jumpWinnerStart holds the team start index (0 or 5) of the last jump-ball winner.
	 */
	void setupPossession() {
		restartMode = 1;
		// n 0 means the home team (start 0) won the jump, and then the away team gets this
		// possession.
		int n = jumpWinnerStart;
		
		// the side with the ball swaps on odd periods from the third on
		if ((quarter == 3) || (quarter == 5) || (quarter == 7) || (quarter == 9) || (quarter == 11) || (quarter == 13) || (quarter == 15)) {
			n = n == 5 ? 0 : 5;
		}
		
		if (n == 0) {
			offenseSlot = awaySlot;
		} else {
			offenseSlot = homeSlot;
		}
		
		for (int i = 0; i < 10; i++) {
			players[i].reset();
			players[i].setOnOffense(false);
			players[i].announceBall(false);
			players[i].resetTarget();
		}
		int start = getTeamStart(offenseSlot);
		for (int i = start; i < start + 5; i++) {
			players[i].setOnOffense(true);
		}
		direction = getTeamDirection(offenseSlot);
		setVelocity(0, 0, 0);
		// -direction * 50 << 10 is -direction * 51200, beyond the end line limit of 48128 in
		// updateBounds, so the ball starts behind the team's own end line while the inbound plan
		// runs.
		setPosition(8192, -direction * 50 << 10, 0);
		setBallCarrier(null);
		setBallState(5);
		notBroughtUp = true;
		setBallOwnerIndex(offenseSlot);
		// Inbound plans: 15 when the user's team has the ball and 11 for the CPU. isInbounding
		// treats both as not-yet-live possessions.
		if (offenseSlot == controlledSlot) {
			setPlan(offenseSlot, 15);
		} else {
			setPlan(offenseSlot, 11);
		}
		setPlanStep(offenseSlot, 1);
		setQuarter(quarter);
		setTenSecondTimer();
		setInboundTimer();
		setShotClock();
		updateClock();
	}
	
	/**
	 * Overtime lasts 300000 ms only when quarters are longer than 180000 ms; with 120000 ms
	 * quarters overtime also lasts 120000.
	 */
	void updateClock() {
		if (Basketball.quarterLength > 180000) {
			if (quarter > 4) {
				gameClock = 300000; // 5 min
			} else {
				gameClock = Basketball.quarterLength;
			}
		} else {
			gameClock = Basketball.quarterLength;
		}
	}
	
	/**
	 * Without a resume request it pushes this screen under the pause overlay and keeps it running;
	 * with one it stops ticking, switches to screen 37 and clears the request.
	 */
	void togglePause() {
		if (!resumeRequested) {
			Basketball.selectedCommand = -99;
			Basketball.overlay.setTitle("Pause");
			Basketball.overlay.setMessage("");
			Overlay.setActive(true);
			Widget.pushScreen(this);
			running = true;
			paused = false;
		} else {
			running = false;
			paused = true;
			switchScreen(37);
			resumeRequested = false;
		}
	}
	
	/**
	 * Releases everything, hides the screen and clears Basketball.game.
	 */
	public void close() {
		dirtyMask = 0;
		releaseResources();
		hide();
		Basketball.game = null;
	}
	
	public void endGame() {
		dirtyMask = 0;
		running = false;
		paused = true;
		Overlay.setActive(false);
		releaseMedia();
		switchScreen(8);
		clearInputs();
	}
	
	void setResumeRequested(boolean b) {
		resumeRequested = b;
	}
	
	/**
	 * Each handled event returns 1; 517 behaves as key 87 of event 265 and 518 as a press of key
	 * 8. Presses and releases are matched on both key and code, and pressKey tries code only when
	 * key was no direction.
	 */
	public int handleEvent(int event, int key, int code) {
		switch (event) {
			case 265:
				switch (key) {
					case 87:
						Basketball.stopMatch();
						endGame();
						return 1;
				}
				return 1;
			case 513:
				switch (key) {
					case 1:
						upPress = 3;
						keyLatch = 2;
						break;
					case 2:
						leftPress = 3;
						keyLatch = 2;
						break;
					case 5:
						rightPress = 3;
						keyLatch = 2;
						break;
					case 6:
						downPress = 3;
						keyLatch = 2;
						break;
					case 8:
						currentPlayer.reactToCarrier();
						break;
				}
				switch (code) {
					case 35:
						clearInputs();
						// The menu opens only outside an inbound play, and which screen depends on
						// whether the controlled player holds the ball.
						if (!isInbounding(controlledSlot)) {
							labelTimer = 6000;
							showTeamLabels(controlledSlot, true);
							if (currentPlayer.hasBall()) {
								switchScreen(43);
							} else {
								switchScreen(44);
							}
						}
						return 1;
					case 42:
						// While the 6000 ms label display is still running, the first press hides
						// the labels; later presses toggle them.
						if (labelTimer > 0) {
							labelsOn = false;
							labelTimer = 0;
						} else {
							labelsOn = !labelsOn;
						}
						showTeamLabels(controlledSlot, labelsOn);
						return 1;
					case 48:
						if (currentPlayer.hasBall()) {
							currentPlayer.passToOpenOrAhead();
						} else {
							switchPlayer();
						}
						break;
					case 49:
						upLeftPress = 3;
						keyLatch = 2;
						break;
					case 50:
						upPress = 3;
						keyLatch = 2;
						break;
					case 51:
						upRightPress = 3;
						keyLatch = 2;
						break;
					case 52:
						leftPress = 3;
						keyLatch = 2;
						break;
					case 53:
						currentPlayer.reactToCarrier();
						break;
					case 54:
						rightPress = 3;
						keyLatch = 2;
						break;
					case 55:
						downLeftPress = 3;
						keyLatch = 2;
						break;
					case 56:
						downPress = 3;
						keyLatch = 2;
						break;
					case 57:
						downRightPress = 3;
						keyLatch = 2;
						break;
				}
				if (!pressKey(key)) {
					pressKey(code);
				}
				return 1;
			case 514:
				switch (key) {
					case 1:
						// Release clears only the held bit (value 2), so a press not yet consumed
						// still acts once.
						upPress &= -3;
						break;
					case 2:
						leftPress &= -3;
						break;
					case 5:
						rightPress &= -3;
						break;
					case 6:
						downPress &= -3;
						break;
				}
				switch (code) {
					case 49:
						upLeftPress &= -3;
						break;
					case 50:
						upPress &= -3;
						break;
					case 51:
						upRightPress &= -3;
						break;
					case 52:
						leftPress &= -3;
						break;
					case 54:
						rightPress &= -3;
						break;
					case 55:
						downLeftPress &= -3;
						break;
					case 56:
						downPress &= -3;
						break;
					case 57:
						downRightPress &= -3;
						break;
				}
				releaseKey(key, code);
				return 1;
			case 517:
				return handleEvent(265, 87, 0);
			case 518:
				return handleEvent(513, 8, 0);
		}
		
		return super.handleEvent(event, key, code);
	}
	
	// a second press of the same direction soon after the release triggers a special move
	boolean pressKey(int code) {
		// A repeat counts only with time left, the same code and state 2; otherwise any direction
		// starts a new 500 ms attempt and other codes return false.
		if ((comboTimer <= 0) || (comboKey != code) || (comboState != 2)) {
			switch (code) {
				case 1:
				case 2:
				case 5:
				case 6:
				case 49:
				case 50:
				case 51:
				case 52:
				case 54:
				case 55:
				case 56:
				case 57:
					comboState = 1;
					comboTimer = 500;
					comboKey = code;
					break;
				default:
					return false;
			}
		} else {
			comboState = 3;
		}
		return true;
	}
	
	/**
	 * Releasing the pending key in time arms the double tap; any other release cancels it, so a
	 * double tap cannot be interleaved with other keys.
	 */
	void releaseKey(int key, int code) {
		if ((comboTimer > 0) && (comboState == 1) && ((comboKey == key) || (comboKey == code))) {
			comboState = 2;
		} else {
			comboState = 0;
			comboTimer = (comboKey = 0);
		}
	}
	
	/**
	 * Runs last in tick. While the controlled player is busy nothing happens and pending presses
	 * wait.
	 */
	private void handleInput() {
		if (currentPlayer.isBusy()) {
			return;
		}
		if ((comboState == 3) && (currentPlayer.hasBall()) && (!currentPlayer.isSpecialState())) {
			Basketball.playSound(squeakSound, 1);
			currentPlayer.setFacing(mapKeyToSlot(comboKey), true);
			currentPlayer.trySpin();
			comboState = 0;
			comboTimer = 0;
			comboKey = 0;
			return;
		}
		int pressed = 0;
		if (leftPress > 0) {
			currentPlayer.setFacing(0, true);
			leftPress &= -2;
			pressed = 1;
		}
		if (upLeftPress > 0) {
			currentPlayer.setFacing(1, true);
			upLeftPress &= -2;
			pressed = 1;
		}
		if (upPress > 0) {
			currentPlayer.setFacing(2, true);
			upPress &= -2;
			pressed = 1;
		}
		if (upRightPress > 0) {
			currentPlayer.setFacing(3, true);
			upRightPress &= -2;
			pressed = 1;
		}
		if (rightPress > 0) {
			currentPlayer.setFacing(4, true);
			rightPress &= -2;
			pressed = 1;
		}
		if (downRightPress > 0) {
			currentPlayer.setFacing(5, true);
			downRightPress &= -2;
			pressed = 1;
		}
		if (downPress > 0) {
			currentPlayer.setFacing(6, true);
			downPress &= -2;
			pressed = 1;
		}
		if (downLeftPress > 0) {
			currentPlayer.setFacing(7, true);
			downLeftPress &= -2;
			pressed = 1;
		}
		// keyLatch keeps the player moving for two more ticks after a press, unless in a special
		// state.
		if (((keyLatch > 0) || (pressed == 1)) && (!currentPlayer.isSpecialState())) {
			currentPlayer.setAction(1);
		}
		keyLatch = (keyLatch > 0 ? keyLatch - 1 : 0);
	}
	
	/**
	 * Hands control to the teammate picked by findClosestPlayer, whatever the ball state.
	 */
	private void switchPlayer() {
		switch (getBallState()) {
			default:
				currentPlayer.setControlled(false);
				currentPlayer = findClosestPlayer(getTeamStart(controlledSlot), currentPlayer);
				currentPlayer.setControlled(true);
				return;
		}
	}
	
	/**
	 * Candidates are the other four players of the team at start who stand further along the
	 * attack direction than the ball. The nearest by squared distance in 1024-unit steps wins,
	 * e.g. 3 and 4 steps score 25; without candidates the result comes from current.findNearest.
	 */
	Player2 findClosestPlayer(int start, Player2 current) {
		int n = 0;
		Player2[] temp = new Player2[4];
		int ballX = getBallX();
		int ballY = getBallY();
		
		for (int i = 0; i < 5; i++) {
			if ((players[start + i] != current) && (players[start + i].getCurY() * direction > ballY * direction)) {
				temp[n] = players[start + i];
				n++;
			}
		}
		Player2 player = current.findNearest(false, 0, ballX, ballY);
		int nearest = 100000;
		for (int i = 0; i < n; i++) {
			int relX = temp[i].getCurX() - ballX >> 10;
			int relY = temp[i].getCurY() - ballY >> 10;
			int check = relX * relX + relY * relY;
			if (check < nearest) {
				player = temp[i];
				nearest = check;
			}
		}
		return player;
	}
	
	/**
	 * Returns the team attacking toward side, with away returned whenever home does not match.
	 */
	private int getPlayerSlotFor(int side) {
		if (getTeamDirection(homeSlot) == side) {
			return homeSlot;
		}
		return awaySlot;
	}
	
	/**
	 * Insertion sort on getWorldY(), in descending order, so draw order follows that value. At most
	 * 17 elements are sorted each frame.
	 */
	private void sortDrawOrder() {
		for (int i = 1; i < 17; i++) {
			int item = drawOrder[i];
			int j;
			for (j = i; (j > 0) && (sprites[drawOrder[j - 1]].getWorldY() < sprites[item].getWorldY()); j--) {
				if (sprites[drawOrder[j - 1]].getWorldY() == sprites[item].getWorldY()) {
					swapDrawOrder(j - 1, item);
				}
				drawOrder[j] = drawOrder[j - 1];
			}
			drawOrder[j] = item;
		}
	}
	
	private void swapDrawOrder(int x, int y) {
		sprites[drawOrder[x]].getSlot();
		sprites[drawOrder[y]].getSlot();
	}
	
	/**
	 * null only clears the timer. Otherwise the text is drawn once into messageImage over black
	 * for drawMessageBar to copy; text wider than 176 pixels starts at x 0, shorter text is drawn
	 * at 88 with alignment 2 and messageCentered set.
	 */
	public void showMessage(String s) {
		if (s == null) {
			messageTimer = 0;
			return;
		}
		statusText = s;
		messageTimer = 2000;
		Graphics g = messageImage.getGraphics();
		int w = 352;
		int h = 10;
		int x = 0;
		int y = 0;
		g.setClip(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		if (font2.measure(statusText, -1) > 176) {
			font2.drawString(g, 0, y + 1, statusText, -1, 0);
			messageCentered = false;
		} else {
			font2.drawString(g, 88, y + 1, statusText, -1, 2);
			messageCentered = true;
		}
	}
	
	/**
	 * timingRescaler is the elapsed milliseconds from paintContent, capped at 150 per step so one
	 * long stall cannot move the ball or clocks too far. After tip-off the order is players,
	 * stolen check, ball, camera, rim flash, clocks; when updateClocks reports the match finished
	 * the tick stops before control switching and input.
	 */
	void tick(int timingRescaler, int actionRunScaler) {
		if ((!running) || (paused)) {
			return;
		}
		Basketball.menuActive = false;
		int step = timingRescaler;
		if (step > 150) {
			step = 150;
		}
		
		// While the tip-off counts down, the simulation stops, players are held in place and input
		// is discarded.
		if (tipOffMs > 0) {
			tipOffCountdown(step);
		} else {
			updatePlayers(step);
			switchIfStolen();
			updateBallMotion(step);
			followBall(step);
			animateRimFlash(step);
			
			if (updateClocks(step)) {
				return;
			}
			
			checkSwitch();
			tickMessage(step);
		}
		handleInput();
	}
	
	/**
	 * Shows the whole seconds left through text 121 (3400 ms shows 3), keeps camera and message
	 * moving, ticks players in place facing centre court and drops any input.
	 */
	void tipOffCountdown(int n) {
		tipOffMs -= n;
		int[] fmt = new int[1];
		fmt[0] = tipOffMs / 1000;
		updateClock();
		showMessage(Widget.formatString(Basketball.texts.getString(121), 0, null, 1, fmt));
		followBall(n);
		tickMessage(n);
		for (int i = 0; i < 10; i++) {
			players[i].tick();
			players[i].faceTowards(0, 0, true);
			players[i].setRebounding(false);
		}
		clearInputs();
	}
	
	void checkSwitch() {
		// While the user's team holds the ball, control follows the carrier every tick; the
		// off-screen marker is then recomputed.
		if ((getBallOwnerIndex() == controlledSlot) && (getBallState() == 3)) {
			currentPlayer.setControlled(false);
			currentPlayer = getBallCarrier();
			currentPlayer.setControlled(true);
		}
		computeIconRect();
	}
	
	/**
	 * A held ball makes the camera follow the carrier; otherwise it follows the ball, with mode 2
	 * set again each tick so it keeps easing while the ball is loose.
	 */
	void followBall(int n) {
		switch (getBallState()) {
			case 3:
				setCameraSprite(getBallCarrier().getAnimator());
				break;
			
			default:
				setCameraSprite(getBallSprite());
				setCameraMode(2);
		}
		updateCamera(n);
	}
	
	void updateBallMotion(int n) {
		update(n);
		
		outOfBounds = false;
		
		// Ball behind the half line of the team in possession: if it had already crossed
		// (notBroughtUp cleared), this is a backcourt violation and starts a turnover.
		if (getBallY() * direction < 0) {
			if (!notBroughtUp) {
				startBackcourtViolation();
			}
		} else if ((getBallState() == 3) && (offenseSlot != -99) && (!isInbounding(offenseSlot))) {
			notBroughtUp = false;
		}
		// Going out resets the shot clock; an inbound starts only when none is under way, so a
		// ball placed behind the line for an inbound does not start another.
		if (!inBounds) {
			setShotClock();
			outOfBounds = true;
			if ((offenseSlot == -99) || (!isInbounding(offenseSlot))) {
				startInbound();
				return;
			}
		}
		checkSteal();
		
		// A loose ball off the rim (1) or a jump ball (7) refreshes the rebound group and may go
		// to a nearby player.
		if ((getBallState() == 1) || (getBallState() == 7)) {
			notBroughtUp = true;
			selectNearestPlayers();
			assignBall();
		}
		// Possession and attack direction are re-read from the ball owner every tick, and the
		// camera turns when the direction changes.
		offenseSlot = getBallOwnerIndex();
		direction = (offenseSlot != -99 ? getTeamDirection(offenseSlot) : 0);
		setCameraDir(direction);
	}
	
	/**
	 * afterBasket survives only while the dead ball after a basket belongs to the away team and
	 * the ball is free or n is at most 3, n being the score margin plus 15 with over 120000 ms
	 * left. A 2-point margin at 90 s keeps it; at 3 minutes n is 17 and it is cleared.
	 */
	boolean checkSteal() {
		if ((getBallState() == 5) && (offenseSlot == awaySlot) && (afterBasket)) {
			int n = Basketball.abs(getTeamPoints(homeSlot) - getTeamPoints(awaySlot));
			if (gameClock > 120000) {
				n += 15;
			}
			if ((isBallFree()) || (n <= 3)) {
				return true;
			}
		}
		
		afterBasket = false;
		return false;
	}
	
	boolean isInboundClockRunning() {
		// outOfBounds is recomputed each tick from the ball position, so this count runs while a
		// player holds the ball outside the court.
		if ((outOfBounds) && (getBallState() == 3)) {
			return true;
		}
		return false;
	}
	
	boolean isTenSecondClockRunning() {
		// Runs while the ball is held inside the court, not yet brought past half court and not in
		// an inbound plan.
		if ((notBroughtUp) && (!outOfBounds) && (getBallState() == 3) && (!isInbounding(offenseSlot))) {
			return true;
		}
		return false;
	}
	
	boolean isShotClockRunning() {
		// Runs whenever a team has the ball outside an inbound plan, loose balls included.
		if ((offenseSlot != -99) && (!isInbounding(offenseSlot))) {
			return true;
		}
		return false;
	}
	
	boolean isGameClockRunning() {
		// The game clock stops during an inbound plan after a non-scoring stop (restartMode 1), and
		// after any basket in the last two minutes.
		if ((offenseSlot != -99) && (isInbounding(offenseSlot)) && ((restartMode == 1) || (gameClock < 120000))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Times are in milliseconds. The game clock and the team label timer stop when
	 * isGameClockRunning says so; the combo and ticker timers always run, the shot, ten-second and
	 * inbound timers only while their own test holds.
	 */
	boolean updateClocks(int n) {
		int prev = gameClock > 0 ? 1 : 0;
		
		if (isGameClockRunning()) {
			gameClock -= n;
			labelTimer -= (labelTimer > 0 ? n : 0);
			if (labelTimer < 0) {
				if (!labelsOn) {
					showTeamLabels(controlledSlot, false);
				}
				labelTimer = 0;
			}
			if ((prev == 1) && (gameClock < 750)) {}
		}
		
		comboTimer -= n;
		// Seconds within the current minute: at 125400 ms this is 5 and the clock reads 2:05; a
		// change sets dirty bit 2 for a redraw.
		int secs = gameClock % 60000 / 1000;
		if (clockSeconds != secs) {
			clockSeconds = secs;
			dirtyMask |= 4;
		}
		shotClock -= (isShotClockRunning() ? n : 0);
		tenSecondTimer -= (isTenSecondClockRunning() ? n : 0);
		inboundTimer -= (isInboundClockRunning() ? n : 0);
		ticker -= n;
		
		// 24200 ms shows 24 and 9400 shows 09, anything below 0 shows 00; when the shot clock
		// would outlast the game clock both displays are blank.
		int sc = shotClock / 1000;
		if (sc < 0) {
			sc = 0;
		}
		
		String s;
		if (shotClock < gameClock) {
			s = "" + sc / 10 + sc % 10;
		} else {
			s = "  ";
		}
		sprites[16].setText(s, false);
		sprites[15].setText(s, false);
		checkInboundTime();
		checkTenSeconds();
		updateShotClock();
		
		if (checkGameEnd()) {
			return true;
		}
		return false;
	}
	
	void checkInboundTime() {
		if ((!outOfBounds) || (offenseSlot == -99) || (!isInbounding(offenseSlot))) {
			return;
		}
		if (inboundTimer <= 0) {
			startInboundViolation();
		}
	}
	
	void checkTenSeconds() {
		if (!notBroughtUp) {
			return;
		}
		
		if (tenSecondTimer <= 0) {
			startTenSecondViolation();
		}
	}
	
	/**
	 * A period ends only once time is up, the ball is not in states 2, 4, 7 or 8 and its height is
	 * at most 2048, so a ball in the air is played out. quarter is raised after the start call, so
	 * startNextPeriod and startOvertime see the period just ended. Returns true only after
	 * finishMatch.
	 */
	boolean checkGameEnd() {
		if (gameClock <= 0) {
			switch (getBallState()) {
				case 2:
				case 4:
				case 7:
				case 8:
					break;
				default:
					if (getBallZ() <= 2048) {
						if (quarter < 4) {
							startNextPeriod();
						} else {
							// After regulation, the game ends on any lead or at quarter 15. A tie
							// at the end of the fourth goes to startOvertime. Later ties run
							// startNextPeriod.
							if ((getTeamPoints(homeSlot) != getTeamPoints(awaySlot)) || (quarter >= 15)) {
								finishMatch();
								return true;
							}
							if (quarter == 4) {
								startOvertime();
							} else {
								startNextPeriod();
							}
						}
						quarter += 1;
					}
					break;
			}
		}
		return false;
	}
	
	void updateShotClock() {
		// Horn and violation come at 750 ms, when the display already shows 00; in states 2, 4 and
		// 8 the clock is only refilled.
		if (shotClock <= 750) {
			Basketball.playSound(hornSound, 1);
			setShotClock();
			switch (getBallState()) {
				case 2:
				case 4:
				case 8:
					break;
				default:
					startShotClockViolation();
					break;
			}
		} else if (hitRim) {
			setShotClock();
		}
	}
	
	void tickMessage(int n) {
		messageTimer -= n;
		frameDelay -= 1;
	}
	
	/**
	 * The attacking team's play advances before anyone moves. Each player then tries tryTrap on
	 * the other nine, stopping at the first success, and tryBlock; a tryBlock success by a
	 * defender outside inbound play changes possession, one by a receiving player cancels the
	 * reception.
	 */
	void updatePlayers(int n) {
		if (offenseSlot != -99) {
			advancePlan(offenseSlot);
		}
		for (int i = 0; i < 10; i++) {
			players[i].update(n);
		}
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 10; j++) {
				if (j == i) {
					continue;
				}
				if (players[i].tryTrap(players[j])) {
					break;
				}
			}
			if (players[i].tryBlock()) {
				if (!players[i].isReceiving()) {
					if ((offenseSlot != -99) && (!isInbounding(offenseSlot)) && (players[i].getCourtIndex() != offenseSlot)) {
						changePossession();
					}
				} else {
					players[i].setReceiving(false, null);
				}
			}
			players[i].tick();
		}
	}
	
	/**
	 * State 4 starts an 18-step flash on the hoop at the scoring end (sprite 13 for y below 0,
	 * else 14). At step 5 the scorer message, text 120 with name and points, is queued and
	 * scoreBasket sets state 5 so the flash is not restarted; after step 17 it shows frame 0 and
	 * stops. Steps advance per tick, not by time.
	 */
	void animateRimFlash(int n) {
		if (getBallState() == 4) {
			animState = 1;
		}
		if (animState == 1) {
			int target = 14;
			if (getBallY() < 0) {
				target = 13;
			}
			if (animStep < 17) {
				if (animStep == 5) {
					Player2 p = lastTouch;
					
					if (p != null) {
						String[] args = new String[1];
						int[] fmt = new int[1];
						args[0] = p.getDisplayName();
						fmt[0] = getShotPoints();
						pendingMessage = Widget.formatString(Basketball.texts.getString(120), 1, args, 1, fmt);
						messagePending = true;
					}
					scoreBasket();
				}
				animStep += 1;
			} else {
				animStep = 0;
				animState = 0;
			}
			int stepIndex = flashFrames[animStep];
			sprites[target].setSprite(flashRects[stepIndex][0], flashRects[stepIndex][1], flashRects[stepIndex][2], flashRects[stepIndex][3], flashRects[stepIndex][4], flashRects[stepIndex][5], 0);
		}
	}
	
	// places the off-screen marker pointing at the controlled player
	void computeIconRect() {
		if (currentPlayer == null) {
			return;
		}
		SpriteLabel sprite = currentPlayer.getAnimator();
		int x = sprite.getScreenX();
		int y = sprite.getScreenY();
		int w = sprite.getWidth();
		int h = sprite.getHeight();
		int tx = x;
		int ty = y;
		int dir = 0;
		boolean offScreen = false;
		// The screen is 176 wide and the court shows from row 12 below the scoreboard down to row
		// 182. A side exit and a top or bottom exit combine into the eight marker directions, e.g.
		// off right and below gives 3.
		if (x > 176) {
			tx = 176;
			ty += h;
			offScreen = true;
			dir = 2;
		} else if (x + w < 0) {
			tx = 0;
			ty += h;
			offScreen = true;
			dir = 6;
		}
		
		if (y > 182) {
			ty = 182;
			offScreen = true;
			if (dir == 2) {
				dir = 3;
			} else if (dir == 6) {
				dir = 5;
			} else {
				dir = 4;
			}
		} else if (y + h < 12) {
			ty = 12;
			offScreen = true;
			if (dir == 2) {
				dir = 1;
			} else if (dir == 6) {
				dir = 7;
			} else {
				dir = 0;
			}
		}
		
		iconVisible = offScreen;
		iconX = tx;
		iconY = ty;
		iconFrame = dir;
	}
	
	/**
	 * Distances are squared in 1024-unit steps, with 99999 as an empty slot. Each player
	 * overwrites the first of three slots whose stored distance is larger than its own and num
	 * counts those writes; after all ten are cleared, the players in the first min(num, 3) slots
	 * are marked as rebounders.
	 */
	void selectNearestPlayers() {
		int[][] data = new int[3][2];
		for (int i = 0; i < 3; i++) {
			data[i][0] = 0;
			data[i][1] = 99999;
		}
		int num = 0;
		int ballX = getBallX();
		int ballY = getBallY();
		for (int i = 0; i < 10; i++) {
			int px = players[i].getCurX();
			int py = players[i].getCurY();
			int relX = ballX - px >> 10;
			int relY = ballY - py >> 10;
			int nearest = relX * relX + relY * relY;
			for (int j = 0; j < 3; j++) {
				if (nearest < data[j][1]) {
					data[j][0] = i;
					data[j][1] = nearest;
					num++;
					break;
				}
			}
		}
		for (int i = 0; i < 10; i++) {
			players[i].setRebounding(false);
		}
		for (int i = 0; i < num; i++) {
			if (i >= 3) {
				break;
			}
			players[data[i][0]].setRebounding(true);
		}
	}
	
	/**
	 * Only players in action 6 whose squared distance is under 16, fewer than 4 steps of 1024,
	 * compete, at most three, scanned from player 0.
	 */
	void assignBall() {
		Player2[] temp = new Player2[3];
		int count = 0;
		int ballX = getBallX();
		int ballY = getBallY();
		
		for (int i = 0; (i < 10) && (count < 3); i++) {
			if (players[i].getAction() == 6) {
				int px = players[i].getCurX();
				int py = players[i].getCurY();
				int relX = ballX - px >> 10;
				int relY = ballY - py >> 10;
				if (relX * relX + relY * relY < 16) {
					temp[count] = players[i];
					count++;
				}
			}
		}
		if (count > 0) {
			int jumpBall = 0;
			if (getBallState() == 7) {
				jumpBall = 1;
			}
			int total = 0;
			// Cumulative weights by speed. A candidate is picked when the random value falls from
			// the previous running total up to below its own.
			int[] chance = new int[3];
			for (int i = 0; i < count; i++) {
				chance[i] = (chance[i] + (i > 0 ? chance[(i - 1)] : 0));
				chance[i] += temp[i].getSpeed();
				total = chance[i];
			}
			// Speeds 5, 3 and 2 give running totals 5, 8 and 10; a draw of 6 lies from 5 up to
			// below 8 and picks the second candidate.
			int n = Basketball.random() % total;
			int prev = 0;
			int winner = 0;
			for (int i = 0; i < count; i++) {
				if ((n < chance[i]) && (n >= prev)) {
					winner = i;
				}
				prev = chance[i];
			}
			// A jump ball is tapped, not caught: it stays loose in state 0 moving against the
			// winner's side, and the winner's team start is kept for setupPossession. A rebound
			// gives the catcher the ball and changes possession when the catcher's team was
			// defending.
			if (jumpBall == 1) {
				setBallState(0);
				setLastTouch(temp[winner]);
				setVelocity(temp[winner].getSide() * -3000, temp[winner].getSide() * -18000, 3000);
			} else {
				temp[winner].announceBall(true);
				temp[winner].addRebound();
				setBallCarrier(temp[winner]);
				if (temp[winner].getCourtIndex() != offenseSlot) {
					changePossession();
				}
			}
			if (jumpBall == 1) {
				jumpWinnerStart = getTeamStart(temp[winner].getCourtIndex());
			}
		}
	}
	
	void switchIfStolen() {
		if ((offenseSlot == -99) || (!isStolenFrom(offenseSlot))) {
			return;
		}
		changePossession();
	}
	
	/**
	 * Home attacks 1 in quarters 1 and 2 and -1 from quarter 3, away the opposite; unlike
	 * getTeamDirection it does not read the players' sides.
	 */
	int getDirectionFor(int team) {
		if (team == homeSlot) {
			if (quarter < 3) {
				return 1;
			}
			return -1;
		}
		if (quarter < 3) {
			return -1;
		}
		return 1;
	}
	
	/**
	 * The team that touched the ball last is charged a turnover, and resetPlayerSlots then flips
	 * the direction and gives the ball to the other team. Over an end line the ball goes under the
	 * basket at y ±43008 with plan 15 or 11, otherwise to the spot where it crossed with plan 17
	 * or 16; the user's team gets the first of each pair.
	 */
	void startInbound() {
		setVelocity(0, 0, 0);
		setBallCarrier(null);
		setBallState(5);
		offenseSlot = lastTouch.getCourtIndex();
		addTurnover(offenseSlot, 1);
		direction = getDirectionFor(offenseSlot);
		resetPlayerSlots();
		setBallOwnerIndex(offenseSlot);
		
		int sx = getOutPos(0);
		int sy = getOutPos(1);
		
		if (Basketball.abs(sy) >= 48128) {
			int side = 1;
			if (sy < 0) {
				side = -1;
			}
			setVelocity(0, 0, 0);
			setPosition(0, side * 43008, 0);
			setBallCarrier(null);
			setBallState(5);
			if (offenseSlot == controlledSlot) {
				setPlan(offenseSlot, 15);
			} else {
				setPlan(offenseSlot, 11);
			}
		} else {
			setPosition(sx, sy, 0);
			if (offenseSlot == controlledSlot) {
				setPlan(offenseSlot, 17);
			} else {
				setPlan(offenseSlot, 16);
			}
		}
		notBroughtUp = true;
		setTenSecondTimer();
		setInboundTimer();
		setShotClock();
		restartMode = 1;
		clearInputs();
		
		switchScreen(39);
	}
	
	void startInboundViolation() {
		clearInputs();
		startInbound();
		switchScreen(40);
	}
	
	void startBackcourtViolation() {
		clearInputs();
		// Only the target is set. The position comes from outPos inside startInbound.
		setTargetPos(25600, -direction * 5 << 10);
		startInbound();
		switchScreen(41);
	}
	
	void startTenSecondViolation() {
		clearInputs();
		setTargetPos(25600, -direction * 5 << 10);
		startInbound();
		switchScreen(42);
	}
	
	void startShotClockViolation() {
		clearInputs();
		startShotClockInbound();
		switchScreen(38);
	}
	
	/**
	 * Picks the first two players of the team not credited in scoreBasket (0 and 1 when away
	 * scored, else 5 and 6) and moves each one that stands on the far side of half court, against
	 * direction, to the centre spot.
	 */
	void recallGuards() {
		int player = 5;
		if (awaySlot == offenseSlot) {
			player = 0;
		}
		if (players[player].getCurY() * -direction > 0) {
			players[player].setPos(0, 0, 0);
		}
		if (players[(player + 1)].getCurY() * -direction > 0) {
			players[(player + 1)].setPos(0, 0, 0);
		}
	}
	
	/**
	 * Credits the team attacking in the current direction and the last toucher, then puts the ball
	 * under the scored-on basket at height 25720 as a dead ball. resetPlayerSlots gives the other
	 * team the ball with an inbound plan; restartMode 0 keeps the game clock running during that
	 * inbound unless under 120000 ms remain.
	 */
	void scoreBasket() {
		dirtyMask |= 7;
		offenseSlot = getPlayerSlotFor(direction);
		creditShot();
		recallGuards();
		addPoints(offenseSlot, getShotPoints());
		setVelocity(0, 0, 0);
		setPosition(0, direction * 43008, 25720);
		setBallCarrier(null);
		setBallState(5);
		resetPlayerSlots();
		setBallOwnerIndex(offenseSlot);
		if (offenseSlot == controlledSlot) {
			setPlan(offenseSlot, 15);
		} else {
			setPlan(offenseSlot, 11);
		}
		setTenSecondTimer();
		setInboundTimer();
		setShotClock();
		afterBasket = true;
		restartMode = 0;
	}
	
	void setInboundTimer() {
		inboundTimer = 7000;
	}
	
	void setTenSecondTimer() {
		tenSecondTimer = 10000;
	}
	
	void setShotClock() {
		shotClock = 24200;
	}
	
	/**
	 * The ball goes under the attacked basket at height 12860; the offense is charged a turnover
	 * and resetPlayerSlots gives the other team the ball.
	 */
	void startShotClockInbound() {
		setVelocity(0, 0, 0);
		setPosition(0, direction * 43008, 12860);
		setBallCarrier(null);
		setBallState(5);
		addTurnover(offenseSlot, 1);
		resetPlayerSlots();
		if (offenseSlot == controlledSlot) {
			setPlan(offenseSlot, 15);
		} else {
			setPlan(offenseSlot, 11);
		}
		setTenSecondTimer();
		setInboundTimer();
		setShotClock();
		restartMode = 1;
		clearInputs();
	}
	
	/**
	 * Codes below 10 are the user's offense mode, 10 and up the defense mode plus 10. setPlanCode
	 * takes only the kind matching current possession: 12 sets defense mode 2 while defending and
	 * is ignored on offense.
	 */
	int getPlanCode() {
		if (controlledSlot == offenseSlot) {
			return getOffenseMode(controlledSlot);
		}
		return getDefenseMode(controlledSlot) + 10;
	}
	
	void setPlanCode(int mode) {
		if ((controlledSlot == offenseSlot) && (mode < 10)) {
			setPlan(controlledSlot, mode);
			setOffenseMode(controlledSlot, mode);
		} else if ((controlledSlot != offenseSlot) && (mode >= 10)) {
			setDefenseMode(controlledSlot, mode - 10);
		}
	}
	
	/**
	 * resetPlayerSlots flips sides and owner first, so offenseSlot below is already the new team.
	 * Plan 13 starts when the ball's y times direction is above -5, plan 14 otherwise, and a ball
	 * behind half court re-arms the ten-second rule.
	 */
	void changePossession() {
		clearInputs();
		resetPlayerSlots();
		offenseSlot = getBallOwnerIndex();
		direction = getTeamDirection(offenseSlot);
		setCameraDir(direction);
		setStolenFrom(homeSlot, false);
		setStolenFrom(awaySlot, false);
		
		if (getBallY() * direction > -5) {
			setPlan(offenseSlot, 13);
		} else {
			setPlan(offenseSlot, 14);
		}
		if (getBallY() * direction < 0) {
			notBroughtUp = true;
		}
		setShotClock();
		setTenSecondTimer();
	}
	
	/**
	 * Called before checkGameEnd raises quarter, so quarter 2 here is half time, when the teams
	 * swap ends.
	 */
	void startNextPeriod() {
		running = false;
		Overlay.setActive(false);
		
		if (quarter == 2) {
			for (int i = 0; i < 5; i++) {
				players[i + 0].setSide(-1);
				players[i + 5].setSide(1);
			}
		}
		clearInputs();
		setupPossession();
		switchScreen(37);
	}
	
	/**
	 * Starts a fresh tip-off and keeps the teams on the ends they took at half time.
	 */
	void startOvertime() {
		running = false;
		Overlay.setActive(false);
		
		resetPlayers();
		for (int i = 0; i < 5; i++) {
			players[i + 0].setSide(-1);
			players[i + 5].setSide(1);
		}
		switchScreen(37);
		clearInputs();
	}
	
	void finishMatch() {
		Overlay.open(this);
		
		exiting = true;
		
		releaseMedia();
		switchScreen(11);
	}
	
	/**
	 * Jump ball at centre court: height 25600, rising at 55000, state 7, with a 5000 ms countdown
	 * during which tick does not move it.
	 */
	void resetBall() {
		ballSprite.setPosition(0, 0, 0);
		setVelocity(0, 0, 55000);
		setPosition(0, 0, 25600);
		setBallCarrier(null);
		setBallState(7);
		setTenSecondTimer();
		setInboundTimer();
		setShotClock();
		notBroughtUp = true;
		tipOffMs = 5000;
	}
	
	/**
	 * With a team on offense, that team is reset and the ball goes to the team attacking the
	 * opposite direction. With none (-99) the ball owner's team attacks in its own direction, and
	 * if the owner is also -99 nothing more changes. Receptions are cancelled unless the ball is
	 * in state 6.
	 */
	void resetPlayerSlots() {
		if (getBallState() != 6) {
			for (int i = 0; i < 10; i++) {
				players[i].setReceiving(false, null);
			}
		}
		
		if (offenseSlot != -99) {
			int start = getTeamStart(offenseSlot);
			for (int i = start; i < start + 5; i++) {
				players[i].reset();
				players[i].setOnOffense(false);
				players[i].announceBall(false);
			}
			direction = (-direction);
			setCameraDir(direction);
			offenseSlot = getPlayerSlotFor(direction);
		} else {
			offenseSlot = getBallOwnerIndex();
			if (offenseSlot == -99) {
				return;
			}
			direction = getTeamDirection(offenseSlot);
		}
		
		setBallOwnerIndex(offenseSlot);
		
		if (getBallY() * direction < 0) {
			notBroughtUp = true;
		}
		int start = getTeamStart(offenseSlot);
		for (int i = start; i < start + 5; i++) {
			players[i].reset();
			players[i].setOnOffense(true);
		}
	}
	
	/**
	 * Clears every press bit, the double tap and keyLatch; every restart calls it so held keys do
	 * not carry into the next play.
	 */
	void clearInputs() {
		leftPress = (upLeftPress = upPress = upRightPress = rightPress = downRightPress = downPress = downLeftPress = 0);
		comboKey = 0;
		comboState = (comboTimer = keyLatch = 0);
	}
	
	int mapKeyToSlot(int key) {
		switch (key) {
			case 1:
			case 50:
				return 2;
			case 2:
			case 52:
				return 0;
			case 5:
			case 54:
				return 4;
			case 6:
			case 56:
				return 6;
			case 49:
				return 1;
			case 51:
				return 3;
			case 55:
				return 7;
		}
		// Any unmapped key maps to slot 5, which is down-right (key 9).
		return 5;
	}
	
	/**
	 * Hides the current screen and creates a new Assets for id, passing the id on unchanged.
	 */
	void switchScreen(int id) {
		if (Basketball.currentScreen != null) {
			Basketball.currentScreen.hide();
		}
		Basketball.currentScreen = null;
		Basketball.currentScreen = new Assets(id);
	}
	
	/**
	 * Each repaint measures wall time since the last one and feeds it to tick, so game speed
	 * follows real time up to the 150 ms cap. lastFrameTime is updated even when nothing is drawn,
	 * so time spent with an empty dirtyMask is not replayed later.
	 */
	public void paintContent(Graphics g) {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		if (dirtyMask == 0) {
			return;
		}
		tick((int) delta, 125);
		
		try {
			drawCourt(g);
			drawSprites(g);
			// A one-pixel line at row 11 separates the scoreboard from the court.
			g.setClip(0, 11, 176, 1);
			g.setColor(12135953);
			g.fillRect(0, 11, 176, 1);
			
			// Scoreboard and clock are redrawn only when their bits are set, and the bits are then
			// cleared.
			if ((dirtyMask & 1) > 0) {
				drawScoreboard(g);
				dirtyMask &= -2;
			}
			
			if ((dirtyMask & 0x4) > 0) {
				drawGameClock(g);
				dirtyMask &= -5;
			}
			drawTimerOverlay(g);
			drawPlayerMarker(g);
			drawQuarterBar(g);
			drawMessageBar(g);
		} catch (Exception e) {}
	}
	
	/**
	 * Four 3x4 pips, 5 pixels apart from x 79: periods up to quarter are white, later ones team
	 * colour. Past the fourth an overtime count is added, e.g. quarter 6 shows 2 OT.
	 */
	void drawQuarterBar(Graphics g) {
		int x = 72;
		int y = 11;
		int w = 32;
		int h = 2;
		
		g.setClip(x, y, w, h);
		g.drawImage(courtSheet, x - 0, y - 70 - 11, 0);
		
		x = 78;
		y = 13;
		w = 2 + 5 * 4;
		h = 6;
		
		g.setColor(0);
		g.setClip(x, y, w, h);
		g.fillRect(x, y, w, h);
		
		for (int i = 0; i < quarter; i++) {
			g.setColor(16777215);
			g.fillRect(x + 1 + i * 5, y + 1, 3, 4);
		}
		for (int i = quarter; i < 4; i++) {
			g.setColor(teamColor);
			g.fillRect(x + 1 + i * 5, y + 1, 3, 4);
		}
		
		if (quarter > 4) {
			g.setColor(teamColor);
			g.setClip(x + 5 * 4, y - 2, 25, 8);
			g.fillRect(x + 5 * 4, y - 2, 25, 8);
			
			String s = "" + (quarter - 4) + " OT";
			font2.drawString(g, x + 5 * 4, y - 2, s, -1, 0);
		}
	}
	
	/**
	 * Shows one countdown only, tested in this order: shot clock under 11 s while shorter than the
	 * game clock, inbound under 3 s, ten-second count under 4 s, game clock under 10 s.
	 */
	void drawTimerOverlay(Graphics g) {
		if ((isShotClockRunning()) && (shotClock < 11000) && (gameClock > shotClock)) {
			drawCountdown(g, shotClock / 1000);
		} else if ((isInboundClockRunning()) && (inboundTimer < 3000)) {
			drawCountdown(g, inboundTimer / 1000);
		} else if ((isTenSecondClockRunning()) && (tenSecondTimer < 4000)) {
			drawCountdown(g, tenSecondTimer / 1000);
		} else if ((isGameClockRunning()) && (gameClock < 10000)) {
			int s = gameClock / 1000;
			drawCountdown(g, s > 0 ? s : 0);
		}
	}
	
	/**
	 * Minutes come from gameClock and seconds from the cached clockSeconds, split into tens and
	 * units so 5 seconds prints as :05.
	 */
	void drawGameClock(Graphics g) {
		int x = 72;
		int y = 0;
		int w = 32;
		int h = 13;
		
		g.setClip(x, y, w, h);
		g.drawImage(courtSheet, x - 0, y - 70, 0);
		
		int mins = gameClock / 60000;
		int secs = clockSeconds / 10;
		int subSecs = clockSeconds % 10;
		if (secs < 0) {
			secs = 0;
		}
		if (subSecs < 0) {
			subSecs = 0;
		}
		
		g.setClip(0, 0, 176, 182);
		String s = "" + mins;
		font2.drawString(g, 83 + 3, 3, s, -1, 4);
		s = ":" + secs + subSecs;
		font2.drawString(g, 83 + 3, 3, s, -1, 0);
	}
	
	void drawCountdown(Graphics g, int seconds) {
		g.setColor(16711680);
		g.setClip(84, 19, 8, 7);
		g.fillRect(84, 19, 8, 7);
		
		String label = "" + seconds;
		g.setClip(0, 0, 176, 182);
		font2.drawString(g, 84 + 3, 19, label, -1, 2);
	}
	
	/**
	 * Away abbreviation and score on the left, home on the right, over a team-colour bar.
	 */
	void drawScoreboard(Graphics g) {
		g.setClip(0, 0, 176, 11);
		g.setColor(teamColor);
		g.fillRect(0, 0, 176, 11);
		font2.drawString(g, 102 + 3, 2, getTeamAbbrev(homeSlot), -1, 0);
		String s = "" + getTeamPoints(homeSlot);
		font2.drawString(g, 172 + 3, 2, s, -1, 4);
		
		font2.drawString(g, 0, 2, getTeamAbbrev(awaySlot), -1, 0);
		s = "" + getTeamPoints(awaySlot);
		font2.drawString(g, 67 + 3, 2, s, -1, 4);
	}
	
	/**
	 * A marker on the right or lower edge is moved back by its width or height to stay on screen;
	 * the clip leaves out the scoreboard and, while a message shows, the message bar.
	 */
	void drawPlayerMarker(Graphics g) {
		if (!iconVisible) {
			return;
		}
		int x = iconX;
		int y = iconY;
		int srcx = iconRects[iconFrame][0];
		int srcy = iconRects[iconFrame][1];
		int srcw = iconRects[iconFrame][2];
		int srch = iconRects[iconFrame][3];
		
		x -= (x > 0 ? srcw : 0);
		y -= (y > 12 ? srch : 0);
		
		g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
		g.clipRect(x, y, srcw, srch);
		g.drawImage(courtSheet, x - srcx, y - srcy, 0);
	}
	
	/**
	 * A queued score message appears only after the current one expires. The bar is a line at row
	 * 168, black rows, the text image from row 170 and a line at row 181; frameDelay is set to 6
	 * during the first 250 ms of a message.
	 */
	void drawMessageBar(Graphics g) {
		if (messageTimer <= 0) {
			if (messagePending) {
				showMessage(pendingMessage);
				messagePending = false;
			}
			return;
		}
		if (messageTimer + 250 >= 2000) {
			frameDelay = 6;
		}
		
		int x = 0;
		int y = 168;
		int h = 1;
		int w = 176;
		g.setClip(x, y, w, 14);
		g.setColor(12135953);
		g.fillRect(x, y, w, h);
		
		y++;
		h = 12;
		g.setColor(0);
		g.fillRect(x, y, w, h);
		
		y++;
		g.drawImage(messageImage, x, y, 0);
		
		x = 0;
		y = 181;
		h = 1;
		w = 176;
		g.setClip(x, y, w, h);
		g.setColor(12135953);
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * Every drawIcon pass runs before any sprite is drawn, so all icons lie under all sprites and
	 * labels.
	 */
	void drawSprites(Graphics g) {
		sortDrawOrder();
		int x = getCameraX();
		int y = getCameraY();
		
		for (int i = 0; i < 17; i++) {
			sprites[drawOrder[i]].drawIcon(g, x, y);
		}
		for (int i = 0; i < 17; i++) {
			sprites[drawOrder[i]].drawSprite(g, x, y);
			sprites[drawOrder[i]].drawLabel(g, font2, x, y);
		}
	}
	
	boolean beginSave() {
		// The store is opened without creating it first, then created if needed. The complete flag
		// at offset 2042 is cleared before any chunk is written, so a save that is interrupted
		// reads as incomplete.
		if ((!Widget.openStore("savegame.dat", false)) && (!Widget.openStore("savegame.dat", true))) {
			return false;
		}
		
		Basketball.saveComplete = false;
		Widget.seekRecord(0, 2042);
		try {
			Basketball.saveComplete = false;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1);
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(Basketball.saveComplete);
			Widget.writeBytes(buffer.toByteArray(), 1);
			out.close();
		} catch (Exception e) {
			Widget.closeStore();
			return false;
		}
		
		Widget.seekRecord(0, 0);
		
		// saveNextChunk counts its chunks from step 0.
		Basketball.saveStep = 0;
		return true;
	}
	
	/**
	 * Chunks are written one step per call in the order match, ball state, home team, away team,
	 * players 0-9. A failed chunk returns false and the step does not advance.
	 */
	boolean saveNextChunk() {
		if (Basketball.saveStep == 0) {
			if (!saveMatch()) { return false; }
		} else if (Basketball.saveStep == 1) {
			if (!saveState()) { return false; }
		} else if (Basketball.saveStep == 2) {
			if (!saveTeam(homeSlot)) { return false; }
		} else if (Basketball.saveStep == 3) {
			if (!saveTeam(awaySlot)) { return false; }
		} else if (!players[(Basketball.saveStep - 4)].save()) { return false; }
		
		Basketball.saveStep += 1;
		return true;
	}
	
	/**
	 * Marks the save complete and closes the store, ending the sequence begun by beginSave.
	 */
	void writeSaveFlag() {
		try {
			Basketball.saveComplete = true;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(1);
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeBoolean(Basketball.saveComplete);
			Widget.writeBytes(buffer.toByteArray(), 1);
			out.close();
		} catch (Exception e) {}
		
		Widget.closeStore();
	}
	
	/**
	 * Size 154 is 21 ints (84 bytes), 6 booleans and 64 bytes of status text, in the order
	 * loadMatch reads.
	 */
	boolean saveMatch() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(154);
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(Basketball.matchMode);
			out.writeInt(Basketball.difficulty);
			out.writeBoolean(userHome);
			out.writeBoolean(iconVisible);
			out.writeBoolean(saveFlag);
			out.writeBoolean(paused);
			out.writeBoolean(outOfBounds);
			out.writeBoolean(notBroughtUp);
			out.writeInt(tipOffMs);
			out.writeInt(jumpWinnerStart);
			out.writeInt(iconX);
			out.writeInt(iconY);
			out.writeInt(iconFrame);
			out.writeInt(animStep);
			out.writeInt(animState);
			out.writeInt(messageTimer);
			out.writeInt(quarter);
			out.writeInt(gameClock);
			out.writeInt(clockSeconds);
			out.writeInt(shotClock);
			out.writeInt(tenSecondTimer);
			out.writeInt(inboundTimer);
			out.writeInt(ticker);
			out.writeInt(dirtyMask);
			out.writeInt(direction);
			out.writeInt(extraStateA);
			out.writeInt(extraStateB);
			// Each character is cut to its low byte and unused bytes stay 0; a text longer than 64
			// characters throws inside the try, so the chunk returns false.
			char[] ch = statusText.toCharArray();
			byte[] data = new byte[64];
			for (int i = 0; i < statusText.length(); i++) {
				data[i] = ((byte) ch[i]);
			}
			out.write(data, 0, 64);
			
			if (Widget.writeBytes(buffer.toByteArray(), 154) < 154) {
				return false;
			}
			out.close();
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	// A save exists once writeSaveFlag has set its complete flag, at offset 2042 after the chunks.
	boolean hasSave() {
		// writeBoolean stores true as 1, so any non-zero byte counts as a complete save; the store
		// stays open at offset 0 for reading.
		byte[] flag = new byte[1];
		if (!Widget.openStore("savegame.dat", false)) {
			return false;
		}
		Widget.seekRecord(0, 2042);
		Widget.readBytes(flag, 1);
		Widget.seekRecord(0, 0);
		return flag[0] != 0;
	}
	
	/**
	 * Steps are one higher than in saveNextChunk, so step 0 must be used by the caller before the
	 * first chunk. A failed chunk returns false and the step does not advance.
	 */
	boolean loadNextChunk() {
		if (Basketball.saveStep == 1) {
			if (!loadMatch()) { return false; }
		} else if (Basketball.saveStep == 2) {
			if (!loadState()) { return false; }
		} else if (Basketball.saveStep == 3) {
			if (!loadTeam(homeSlot)) { return false; }
		} else if (Basketball.saveStep == 4) {
			if (!loadTeam(awaySlot)) { return false; }
		} else if (!players[(Basketball.saveStep - 5)].load()) { return false; }
		
		Basketball.saveStep += 1;
		return true;
	}
	
	/**
	 * Closes the store after the last chunk and rebuilds the links between objects.
	 */
	void restoreGame() {
		Widget.closeStore();
		rebuildAfterLoad();
	}
	
	/**
	 * Object links are not saved, so they are rebuilt: each player in action 8 gets a receiving
	 * player as its receiver, and the player holding the ball becomes the carrier and sets the
	 * offense. Without a carrier home is on offense; control goes to the first player of the
	 * user's team and the ten-second rule is re-armed.
	 */
	void rebuildAfterLoad() {
		offenseSlot = homeSlot;
		setLastTouch(getPlayer(homeSlot, 0));
		currentPlayer = players[getTeamStart(controlledSlot)];
		for (int i = 0; i < 10; i++) {
			if (players[i].getAction() == 8) {
				for (int j = 0; j < 10; j++) {
					if (players[j].isReceiving()) {
						players[i].setReceiver(players[j]);
					}
				}
			}
			if (players[i].hasBall()) {
				setBallCarrier(players[i]);
				offenseSlot = players[i].getCourtIndex();
			}
		}
		setQuarter(quarter);
		setShotGoesIn(false);
		notBroughtUp = true;
	}
	
	/**
	 * Reads the 154 bytes of saveMatch in the same order, rebuilding the status text with
	 * Assets.bytesToString.
	 */
	boolean loadMatch() {
		try {
			byte[] buffer = new byte[154];
			Widget.readBytes(buffer, 154);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(bais);
			Basketball.matchMode = in.readInt();
			Basketball.difficulty = in.readInt();
			userHome = in.readBoolean();
			iconVisible = in.readBoolean();
			saveFlag = in.readBoolean();
			paused = in.readBoolean();
			outOfBounds = in.readBoolean();
			notBroughtUp = in.readBoolean();
			tipOffMs = in.readInt();
			jumpWinnerStart = in.readInt();
			iconX = in.readInt();
			iconY = in.readInt();
			iconFrame = in.readInt();
			animStep = in.readInt();
			animState = in.readInt();
			messageTimer = in.readInt();
			quarter = in.readInt();
			gameClock = in.readInt();
			clockSeconds = in.readInt();
			shotClock = in.readInt();
			tenSecondTimer = in.readInt();
			inboundTimer = in.readInt();
			ticker = in.readInt();
			dirtyMask = in.readInt();
			direction = in.readInt();
			extraStateA = in.readInt();
			extraStateB = in.readInt();
			byte[] data = new byte[64];
			in.read(data, 0, 64);
			statusText = Assets.bytesToString(data, 64);
			in.close();
			
			return true;
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Builds two palette entries from home colour entries 2 and 5: bytes 0 to 2 of the first rise
	 * by 25 up to 255 (240 gives 255), bytes 4 to 6 of the second drop by 25 down to 0, and bytes
	 * 0 and 4 are then set to 2 and 3 before the court image is recoloured.
	 */
	private boolean loadCourtImages() {
		byte[] palette = new byte[8];
		for (int i = 0; i < 4; i++) {
			palette[(0 + i)] = Basketball.teamColors[0][2][i];
			palette[(4 + i)] = Basketball.teamColors[0][5][i];
		}
		for (int i = 0; i < 3; i++) {
			int n = palette[(0 + i)] & 0xFF;
			n += 25;
			if (n > 255) {
				n = 255;
			}
			palette[(0 + i)] = ((byte) n);
		}
		for (int i = 0; i < 3; i++) {
			int n = palette[(4 + i)] & 0xFF;
			n -= 25;
			if (n < 0) {
				n = 0;
			}
			palette[(4 + i)] = ((byte) n);
		}
		palette[0] = 2;
		palette[4] = 3;
		courtBg = new PngImageLoader("/fullcourtl.png", palette, 2).getImage();
		return true;
	}
	
	/**
	 * Both bench positions share one image; courtArtLoaded lets drawCourt draw.
	 */
	boolean loadAnnouncer() {
		announcerImage = Basketball.loadImage("/announcer.png");
		benchLeft = Basketball.loadImage("/benchl.png");
		benchRight = benchLeft;
		courtArtLoaded = true;
		return true;
	}
	
	void releaseBench() {
		benchLeft = null;
		benchRight = null;
		announcerImage = null;
		courtArtLoaded = false;
	}
	
	private void releaseCourtImages() {
		courtBg = null;
		benchLeft = null;
		benchRight = null;
		announcerImage = null;
		courtArtLoaded = false;
	}
	
	/**
	 * Three bands are tiled four times at 151-pixel steps, then the court, its rotated copy, the
	 * benches and the announcer, all offset by the camera. Each draw resets the clip to the play
	 * area, rows 12 to 182 minus 14 while a message shows, before narrowing it.
	 */
	private void drawCourt(Graphics g) {
		if (!courtArtLoaded) {
			return;
		}
		int courtX = -cameraX;
		int courtY = 13 - cameraY;
		int courtWidth = 126 + 25;
		
		int x = courtX;
		for (int i = 0; i < 4; i++) {
			g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
			g.clipRect(x, courtY - 100 + 32, courtWidth, 50);
			g.drawImage(courtBg, x, courtY - 100 + 32, 0);
			g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
			g.clipRect(x, courtY - 50 + 32, courtWidth, 50);
			g.drawImage(courtBg, x, courtY - 50 + 32, 0);
			g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
			g.clipRect(x, courtY + 284 - 32, courtWidth, 50);
			g.drawImage(courtBg, x, courtY + 284 - 32, 0);
			x += courtWidth;
		}
		x = -cameraX;
		g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
		g.drawImage(courtBg, x, courtY + 32, 0);
		// the right half of the court is the left half rotated by 180 degrees
		g.drawRegion(courtBg, 0, 0, 270 + 32, 252, 3, x + 270 + 32, courtY, 0);
		g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
		g.clipRect(x + 40, courtY + 95, 94, 53);
		g.drawImage(benchLeft, x + 40, courtY + 95, 0);
		g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
		g.clipRect(x + 152, courtY + 68, 95, 45);
		g.drawImage(announcerImage, x + 152, courtY + 68, 0);
		g.setClip(0, 12, 176, 170 - (Basketball.game.messageTimer > 0 ? 14 : 0));
		g.clipRect(x + 265, courtY + 22, 94, 53);
		g.drawImage(benchRight, x + 265, courtY + 22, 0);
	}
	
	// follows the camera sprite, easing in after a change of side
	private void updateCamera(int n) {
		int ux = cameraSprite.getXOffset();
		int uy = cameraSprite.getGroundOffsetY();
		// The target leads the followed sprite toward cameraSide by up to 40 horizontally and 60
		// vertically: side 1 and sprite x offset 20 give tx 70, clamped to 40, so dx is 60 and
		// cameraX 274 in direct mode.
		int tx = cameraSide * 90 - ux;
		int ty = cameraSide * 25 - uy;
		int dx = ux + (Basketball.abs(tx) < 40 ? tx : tx > 0 ? 40 : -40);
		int dy = uy - (Basketball.abs(ty) < 60 ? ty : ty > 0 ? 60 : -60);
		if (cameraMode == 0) {
			cameraDx = dx;
			// In direct mode the vertical offset also moves by a fifth of the horizontal one
			// against the side, e.g. dx 60 on side 1 subtracts 12.
			cameraDy = (dy - cameraDx / 5 * cameraSide);
		} else if (cameraMode == 2) {
			// In mode 2 the camera eases in by a quarter of the remaining distance each frame. It
			// switches back to direct follow once within a squared distance of 500 of its target.
			if ((dx - cameraDx) * (dx - cameraDx) + (dy - cameraDy) * (dy - cameraDy) < 500) {
				cameraMode = 0;
			}
			// Easing from 0 towards 100 gives 25, then 43, then 57.
			cameraDx = (3 * cameraDx + dx) / 4;
			cameraDy = (3 * cameraDy + dy) / 4;
		}
		cameraX = (214 + cameraDx);
		cameraY = (57 + cameraDy);
		// The view is clamped to x 0 to 428 and y -36 to 113.
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > 428) {
			cameraX = 428;
		}
		if (cameraY > 113) {
			cameraY = 113;
		}
		if (cameraY < -36) {
			cameraY = -36;
		}
	}
	
	private void setCameraSprite(SpriteLabel sprite) {
		cameraSprite = sprite;
	}
	
	private void setCameraMode(int m) {
		cameraMode = m;
	}
	
	/**
	 * Only a real change of side starts easing, so the call made every tick does not restart it.
	 */
	private void setCameraDir(int m) {
		if (cameraSide != m) {
			cameraSide = m;
			cameraMode = 2;
		}
	}
	
	private int getCameraX() {
		return cameraX;
	}
	
	private int getCameraY() {
		return cameraY;
	}
	
	private void initTeamArrays() {
		teamStarts = new int[2];
		useFixedPlan = new boolean[2];
		stolenFrom = new boolean[2];
		defenseMode = new int[2];
		offenseMode = new int[2];
		teamTurnovers = new int[2];
		teamPlan = new int[2];
		planStep = new int[2];
		planLength = new int[2];
		
		periodPoints = new int[2][16];
		
		teamNames = new String[2];
		teamShortNames = new String[2];
		teamAbbrevs = new String[2];
		
		teamPlayers = new Player2[2][5];
	}
	
	/**
	 * Copies names and the ratings of five roster entries into players start to start + 4, gives
	 * each its slot 0 to 4 and its team, and sets as guarded player the one in the same slot of
	 * the other team. Period scores, the stolen flag, turnovers and the fixed-plan flag are
	 * cleared.
	 */
	private void setupTeam(int team, int start, int offset, Player2[] players) {
		teamStarts[team] = start;
		
		int opponentStart = 0;
		if (start == 0) {
			opponentStart = 5;
		}
		teamNames[team] = Basketball.teamNames[team];
		teamShortNames[team] = Basketball.teamShortNames[team];
		teamAbbrevs[team] = Basketball.teamAbbrevs[team];
		for (int i = 0; i < 5; i++) {
			teamPlayers[team][i] = players[(i + start)];
			teamPlayers[team][i].configure(Basketball.rosterRatings[team][i], Basketball.rosterCloseShooting[team][i], Basketball.rosterLongShooting[team][i], Basketball.rosterAggression[team][i], Basketball.rosterSpeed[team][i], Basketball.rosterJumping[team][i], Basketball.rosterPassing[team][i], (byte) 0, Basketball.rosterFirstNames[team][i], Basketball.rosterLastNames[team][i]);
			teamPlayers[team][i].setSlot(i);
			teamPlayers[team][i].setGuarded(players[(i + opponentStart)]);
			teamPlayers[team][i].setPlay(0);
			teamPlayers[team][i].setMode(0);
			teamPlayers[team][i].setCourtIndex(team);
		}
		for (int i = 0; i < 16; i++) {
			periodPoints[team][i] = 0;
		}
		stolenFrom[team] = false;
		teamTurnovers[team] = 0;
		useFixedPlan[team] = false;
	}
	
	void showTeamLabels(int team, boolean show) {
		for (int i = 0; i < 5; i++) {
			teamPlayers[team][i].showSlotLabel(show);
		}
	}
	
	int getPeriodPoints(int team, int period) {
		return periodPoints[team][period];
	}
	
	/**
	 * Sums all 16 periods, so overtime points count.
	 */
	int getTeamPoints(int team) {
		int s = 0;
		for (int i = 0; i < 16; i++) {
			s += periodPoints[team][i];
		}
		return s;
	}
	
	int getPlayerPct(int team, int player) {
		// Shots made as a percentage of shots tried (two- and three-pointers). A zero denominator
		// gives 0.
		int mr = teamPlayers[team][player].getTwoPointAttempts() + teamPlayers[team][player].getThreePointAttempts();
		int ms = teamPlayers[team][player].getTwoPointersMade() + teamPlayers[team][player].getThreePointersMade();
		if (mr == 0) {
			return 0;
		}
		// 7 of 10 gives 70; 2 of 3 gives 66 by integer division.
		return ms * 100 / mr;
	}
	
	int getTeamPct(int team) {
		int mr = 0;
		int ms = 0;
		for (int i = 0; i < 5; i++) {
			mr += teamPlayers[team][i].getTwoPointAttempts() + teamPlayers[team][i].getThreePointAttempts();
			ms += teamPlayers[team][i].getTwoPointersMade() + teamPlayers[team][i].getThreePointersMade();
		}
		if (mr == 0) {
			return 0;
		}
		return ms * 100 / mr;
	}
	
	int getTeamTurnovers(int team) {
		return teamTurnovers[team];
	}
	
	int getPlayerPoints(int team, int player) {
		return teamPlayers[team][player].getTwoPointersMade() * 2 + teamPlayers[team][player].getThreePointersMade() * 3;
	}
	
	int getTeamStart(int team) {
		return teamStarts[team];
	}
	
	/**
	 * A team's direction is its first player's side; the callers shown here set the same side on
	 * all five.
	 */
	int getTeamDirection(int team) {
		return teamPlayers[team][0].getSide();
	}
	
	String getTeamName(int team) {
		return teamNames[team];
	}
	
	String getTeamShortName(int team) {
		return teamShortNames[team];
	}
	
	String getTeamAbbrev(int team) {
		return teamAbbrevs[team];
	}
	
	Player2 getPlayer(int team, int player) {
		return teamPlayers[team][player];
	}
	
	/**
	 * Ties keep the earlier player, and with no points at all player 0 is returned.
	 */
	Player2 getBestPlayer(int team) {
		int n = 0;
		Player2 best = teamPlayers[team][0];
		for (int i = 0; i < 5; i++) {
			int s = teamPlayers[team][i].getTwoPointersMade() * 2 + teamPlayers[team][i].getThreePointersMade() * 3;
			if (s > n) {
				n = s;
				best = teamPlayers[team][i];
			}
		}
		return best;
	}
	
	/**
	 * Steals plus blocks; ties keep the earlier player, and with none player 0 is returned.
	 */
	Player2 getTopDefender(int team) {
		int temp = 0;
		Player2 top = teamPlayers[team][0];
		for (int i = 0; i < 5; i++) {
			int v = teamPlayers[team][i].getSteals() + teamPlayers[team][i].getBlocks();
			if (v > temp) {
				temp = v;
				top = teamPlayers[team][i];
			}
		}
		return top;
	}
	
	boolean isStolenFrom(int team) {
		return stolenFrom[team];
	}
	
	void setStolenFrom(int team, boolean stolen) {
		stolenFrom[team] = stolen;
	}
	
	boolean isInbounding(int team) {
		switch (teamPlan[team]) {
			case 11:
			case 15:
			case 16:
			case 17:
				return true;
		}
		return false;
	}
	
	void setQuarter(int q) {
		quarterIndex = q;
	}
	
	/**
	 * Points go to the period last passed to setQuarter, so that call must follow every period
	 * change.
	 */
	void addPoints(int team, int points) {
		periodPoints[team][quarterIndex] += points;
	}
	
	void addTurnover(int team, int delta) {
		teamTurnovers[team] += delta;
	}
	
	void setPlanStep(int team, int step) {
		planStep[team] = step;
		for (int i = 0; i < 5; i++) {
			teamPlayers[team][i].setStep(planStep[team]);
		}
	}
	
	// moves to the next step of the play once every player of the team is done
	void advancePlan(int slot) {
		boolean idle = true;
		for (int i = 0; i < 5; i++) {
			if (!teamPlayers[slot][i].shouldIdle()) {
				idle = false;
				break;
			}
		}
		if (idle) {
			// A five-step plan runs steps 0 to 4; after step 4 a new plan is chosen, which resets
			// the step to 0, and all five players get the step and are set busy again.
			if (planStep[slot] < planLength[slot] - 1) {
				planStep[slot] += 1;
			} else {
				chooseNextPlan(slot);
			}
			for (int i = 0; i < 5; i++) {
				teamPlayers[slot][i].setStep(planStep[slot]);
				teamPlayers[slot][i].setIdle(false);
			}
		}
	}
	
	/**
	 * A fixed plan repeats the team's offense mode; otherwise the plan is Basketball.random() %
	 * 10.
	 */
	void chooseNextPlan(int slot) {
		if (useFixedPlan[slot]) {
			setPlan(slot, offenseMode[slot]);
		} else {
			setPlan(slot, Basketball.random() % 10);
		}
	}
	
	void setOffenseMode(int team, int mode) {
		offenseMode[team] = mode;
	}
	
	/**
	 * Resets every player and restarts at step 0; plan must lie in 0 to 17 to index planSizes.
	 */
	void setPlan(int team, int plan) {
		teamPlan[team] = plan;
		planLength[team] = planSizes[plan];
		planStep[team] = 0;
		for (int i = 0; i < 5; i++) {
			teamPlayers[team][i].reset();
			teamPlayers[team][i].setPlay(plan);
			teamPlayers[team][i].setIdle(false);
		}
	}
	
	void setDefenseMode(int team, int mode) {
		defenseMode[team] = mode;
		for (int i = 0; i < 5; i++) {
			teamPlayers[team][i].setMode(mode);
		}
	}
	
	int getOffenseMode(int team) {
		return offenseMode[team];
	}
	
	int getDefenseMode(int team) {
		return defenseMode[team];
	}
	
	boolean saveTeam(int team) {
		try {
			// Five ints plus sixteen ints is 84 bytes. loadTeam reads the same 84 bytes.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(84);
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(teamStarts[team]);
			out.writeInt(teamTurnovers[team]);
			out.writeInt(teamPlan[team]);
			out.writeInt(planStep[team]);
			out.writeInt(planLength[team]);
			for (int i = 0; i < 16; i++) {
				out.writeInt(periodPoints[team][i]);
			}
			if (Widget.writeBytes(buffer.toByteArray(), 84) < 84) {
				return false;
			}
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads back the 84 bytes of saveTeam in the same order.
	 */
	boolean loadTeam(int team) {
		try {
			byte[] buffer = new byte[84];
			Widget.readBytes(buffer, 84);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream in = new DataInputStream(bais);
			teamStarts[team] = in.readInt();
			teamTurnovers[team] = in.readInt();
			teamPlan[team] = in.readInt();
			planStep[team] = in.readInt();
			planLength[team] = in.readInt();
			for (int i = 0; i < 16; i++) {
				periodPoints[team][i] = in.readInt();
			}
			in.close();
			return true;
		} catch (Exception e) {}
		return false;
	}
}
