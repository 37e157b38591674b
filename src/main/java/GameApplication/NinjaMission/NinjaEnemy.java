package GameApplication.NinjaMission;

import IxneFen.GameScreen;
import IxneFen.GameEnvironment.GameWorld;
import IxneFen.GameEnvironment.GameObject2D.GameObject;

/**
 * Enemy driven by kind: 0x01 patrols and shoots, 0x10 swings a blade, 0x20 is a turret. One object
 * also owns at most one bullet, tracked by moveState and bulletX/bulletY.
 */
public class NinjaEnemy extends GameObject {
	private NinjaStage stage = null;

	public byte state = 0;

	public byte kind = 0;

	public byte defaultPose = 0;
	public byte baseState = 0;

	private short leftLimit = 0;
	private short rightLimit = 0;
	private short chargeX = 0;

	public byte variant = 0;

	public short bulletX = 0;
	public short bulletY = 0;

	// 2: bullet flying right, 1: flying left, 0: no bullet
	private byte moveState = -10;

	public NinjaEnemy(byte kind, short left, short top, short right, short bottom, byte defaultPose, byte state,
			short leftLimit, short rightLimit, short chargeX, NinjaStage stage) {
		super(left, top, right, bottom, defaultPose);

		this.kind = kind;
		this.defaultPose = defaultPose;
		this.state = state;
		this.baseState = state;
		this.leftLimit = leftLimit;
		this.rightLimit = rightLimit;
		this.chargeX = chargeX;
		this.health = 100;
		this.stage = stage;

		// Only kind 16 (0x10) starts at -10, so its first pose-34 sweep goes the pose-33 way.
		// Every other kind starts at 0, meaning no bullet in flight.
		if (this.kind == 16) {
			this.moveState = -10;
		} else {
			this.moveState = 0;
		}
	}

	/**
	 * Tests whether the player is inside the sight zone in front of the enemy. On a hit it sets
	 * the facing aim animation (20 right, 21 left), except for kind 0x20, which keeps its own
	 * poses. Poses 50 and 55 of the player are never detected. Kinds other than 0x01 and 0x20
	 * get width 0, so they can only hit along the front edge.
	 */
	public boolean checkFrontHit(NinjaPlayer player) {
		int width = 0;
		switch (kind) {
		case 0x01:
			width = 50;
			break;
		case 0x20:
			width = 50;
			break;
		default:
			break;
		}
		// Even poses face right and odd poses face left. Variant 2 sees a band 16 high.
		// Variant 1 sees only a band 3 high and also ignores player poses 40 and 45.
		if (player.pose != 50 && player.pose != 55) {
			if ((this.pose & 1) == 0) {
				if (variant == 2) {
					if (GameWorld.overlaps(player, right,
							this.top, (short) (right + width), (short) (top + 16))) {
						if (this.kind != 0x20) {
							this.setPose((byte) 20);
						}
						return true;
					}
				} else if (variant == 1) {
					if (player.pose == 40 || player.pose == 45) {
					} else if (GameWorld.overlaps(player, right, top, (short) (right + width), (short) (top + 3))) {
						if (this.kind != 0x20) {
							this.setPose((byte) 20);
						}
						return true;
					}
				}
			} else {
				if (variant == 2) {
					if (GameWorld.overlaps(player, (short) (left - width), top, left,
							(short) (top + 16))) {
						if (this.kind != 0x20) {
							this.setPose((byte) 21);
						}
						return true;
					}
				} else if (variant == 1) {
					if (player.pose == 40 || player.pose == 45) {
					} else if (GameWorld.overlaps(player, (short) (left - width), top, left, (short) (top + 3))) {
						if (this.kind != 0x20) {
							this.setPose((byte) 21);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The blade reach depends on time in the pose. With t frames since actionStart, length =
	 * (225 - (t-15)^2) / 6, clamped to 0. For example t=0 gives 0, t=15 gives the peak 37, and
	 * t=30 gives 0 again. State 36 holds it at a fixed 37.
	 */
	public boolean checkSlashHit(NinjaPlayer player) {
		int swordTop = 0;
		int swordHeight = 0;
		int swordLength = 0;

		if (player.pose != 50 && player.pose != 55 && !player.visible) {
			// This aligns the blade to 94 within the 100-pixel band that holds top. For example,
			// top 230 gives 294. render computes the same value, so the drawn blade and the hit
			// box stay matched.
			swordTop = top + (94 - (top % 100));

			if (state == 36) {
				swordLength = 37;
			} else {
				swordLength = (((15 * 15) - ((GameWorld.frameCount - actionStart) - 15)
						* ((GameWorld.frameCount - actionStart) - 15)) / 6);
				if (swordLength < 0) {
					swordLength = 0;
				}
			}

			swordHeight = 15;

			switch (pose) {
			case 32:
				if (GameWorld.overlaps(player, (short) (right + 10), (short) (swordTop - swordHeight),
						(short) (right + 10 + swordLength), (short) swordTop)) {
					return true;
				}
				break;
			case 33:
				if (GameWorld.overlaps(player, (short) (left - 3 - 10 - swordLength), (short) (swordTop - swordHeight),
						(short) (left - 3 - 10), (short) swordTop)) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Bullet movement runs before the kind logic, so a bullet fired later in this call first moves
	 * on the next frame. A hit clears moveState, which lets the owner fire again. Kind 0x20
	 * bullets pass 2 to advance and the others pass 1.
	 */
	public void update(NinjaPlayer player) {
		// move the bullet and test it against the player
		if (moveState == 2) {
			bulletX += 15;
			// An empty branch is deliberate. While the player is in pose 50 or 55, or blinking,
			// the bullet keeps flying and passes through.
			if (player.pose == 50 || player.pose == 55 || player.blinking) {
			}
			else if (GameWorld.overlaps(player, (short) (bulletX - 10), bulletY,
					(short) (bulletX + 3), (short) (bulletY + 1))) {
				if (kind == 0x20) {
					player.setAction((byte) 2);
				} else {
					player.setAction((byte) 1);
				}
				moveState = 0;
			}
		} else if (moveState == 1) {
			bulletX -= 15;
			if (player.pose == 50 || player.pose == 55 || player.blinking) {
			} else if (GameWorld.overlaps(player, bulletX, bulletY, (short) (bulletX + 3 + 10), (short) (bulletY + 1))) {
				if (kind == 0x20) {
					player.setAction((byte) 2);
				} else {
					player.setAction((byte) 1);
				}
				moveState = 0;
			}
		}

		switch (kind) {
		case 0x01:
			// At health <= 0 the death animation is set and the state logic is skipped, which holds
			// kind 0x01 in poses 24 and 25 for good.
			if (health <= 0) {
				if ((pose & 1) == 0) {
					this.setPose((byte) 24);
				} else {
					this.setPose((byte) 25);
				}
				return;
			}

			switch (state) {
			case 16:
			{
				switch (pose) {
				case 20:
				case 21:
					// For the first 5 frames of an aim the enemy does nothing, which gives the
					// player a moment to leave the sight zone. After that it fires (state 20), or
					// charges (state 24) when chargeX is nonzero. Otherwise it goes back to
					// its idle or walk pose.
					if (GameWorld.frameCount - actionStart <= 5) {
						break;
					} else if (checkFrontHit(player)) {
						{
							if (chargeX == 0) {
								state = 20;
							}
							else {
								state = 24;
							}
						}

					} else {
						this.setPose(defaultPose);
					}
					break;

				}
				// This runs every frame, so the enemy can spot the player again and restart its
				// aim animation.
				checkFrontHit(player);
			}
				break;
			case 18:
			{
				switch (pose) {
				case 16:
					if (GameWorld.frameCount - actionStart > 3) {
						this.setPose((byte) 19);
					}
					break;
				case 17:
					if (GameWorld.frameCount - actionStart > 3) {
						this.setPose((byte) 18);
					}
					break;
				case 18:
					this.moveX((short) 1);
					// The patrol turns when it hits leftLimit or rightLimit, then pauses in pose
					// 16 or 17 for 3 frames before walking the other way.
					if (right >= rightLimit) {
						this.setPose((byte) 16);
					}
					break;
				case 19:
					this.moveX((short) -1);
					if (left <= leftLimit) {
						this.setPose((byte) 17);
					}
					break;
				case 20:
				case 21:
					if (GameWorld.frameCount - actionStart <= 5) {
						break;
					} else if (checkFrontHit(player)) {
						{
							if (chargeX == 0) {
								state = 20;
							}
							else {
								state = 24;
							}
						}

					} else {
						this.setPose((byte) 18);
					}
					break;

				}
				checkFrontHit(player);
			}
				break;
			case 20:
			{
				switch (pose) {
				case 20:
					// Only one bullet can be in flight at a time, and none is fired while the
					// player is blinking. If the player crosses behind, the enemy turns, so the
					// next shot goes the other way.
					if (moveState == 0 && !player.blinking) {
						bulletX = right;
						bulletY = (short) (top + 8);
						moveState = 2;
					}
					if (player.right <= left) {
						this.setPose((byte) 21);
					}
					break;
				case 21:
					if (moveState == 0 && !player.blinking) {
						bulletX = (short) (left - 3);
						bulletY = (short) (top + 8);
						moveState = 1;
					}
					if (player.left >= right) {
						this.setPose((byte) 20);
					}
					break;
				}
				// After 30 frames (5 * 6) the enemy stops firing and goes back to the state and
				// pose it was built with.
				if (GameWorld.frameCount - actionStart > (5 * 6)) {
					this.setPose(defaultPose);
					state = baseState;
				}
			}
				break;
			case 24:
			{
				switch (pose) {
				case 20:
				case 21:
					// The charge moves 4 per frame toward the point chargeX within each
					// 150-wide cell. For example, chargeX 75 with left 140 and right 160 gives
					// right%150 = 10, which is less than 75, so it moves right.
					if ((right % 150) < chargeX) {
						this.setPose((byte) 22);
					} else if ((left % 150) > chargeX) {
						this.setPose((byte) 23);
					}
					break;
				case 22:
					this.moveX((short) 4);
					break;
				case 23:
					this.moveX((short) -4);
					break;
				}
				// This stops once the body covers the chargeX point, allowing a 4-pixel margin
				// for the step size. Here it sets player.caught and returns to pose 16 while
				// the state stays 24.
				if (((right - 4) % 150) >= chargeX
						&& (((left + 4) % 150) <= chargeX)) {
					player.caught = true;
					this.setPose((byte) 16);
				}
			}
				break;
			}
			break;
		case 0x10:
			// The blade is checked before the state 36 return, so a fixed-length blade still hits.
			if (checkSlashHit(player)) {
				player.caught = true;
			}

			// In state 36 the blade never cycles. It stays in its current pose with the full 37
			// reach.
			if (state == 36) {
				return;
			}

			switch (pose) {
			case 32:
				if (GameWorld.frameCount - actionStart > (5 * 6)) {
					this.setPose((byte) 34);
				}
				moveState = -10;
				break;
			case 33:
				if (GameWorld.frameCount - actionStart > (5 * 6)) {
					this.setPose((byte) 34);
				}
				moveState = 10;
				break;
			case 34:
				if (GameWorld.frameCount - actionStart > (5 * 6)) {
					// A positive facing value, left by pose 33, sweeps into pose 32, and a
					// negative one sweeps into 33. This makes the blade alternate sides.
					if (moveState >= 0) {
						this.setPose((byte) 32);
					} else {
						this.setPose((byte) 33);
					}
				}
				break;
			}

			break;
		case 0x20:
			switch (state) {
			case 48:
				if (checkFrontHit(player)) {
					// actionStart is reset by hand because the state changes without setPose.
					// The 30-frame firing window below counts from this point.
					this.actionStart = GameWorld.frameCount;
					state = 50;
				}
				break;
			case 50:
				if (pose % 2 == 0) {
					if (moveState == 0 && !player.blinking) {
						bulletX = right;
						bulletY = (short) (top + 2);
						moveState = 2;
					}
				} else {
					if (moveState == 0 && !player.blinking) {
						bulletX = (short) (left - 3);
						bulletY = (short) (top + 2);
						moveState = 1;
					}
				}

				if (GameWorld.frameCount - actionStart > (5 * 6)) {
					state = 48;
				}
				break;
			}
			break;
		}
	}

	public void render(short x, short y) {
		int clipOffsetX = GameScreen.getClipX();
		int clipOffsetY = GameScreen.getClipY();
		int posL = left - x + clipOffsetX;
		int posT = top - y + clipOffsetY;
		int posR = right - x + clipOffsetX;
		int posB = bottom - y + clipOffsetY;
		int posX = bulletX - x + clipOffsetX;
		int posY = bulletY - y + clipOffsetY;

		switch (kind) {
		case 0x01:
			switch (pose) {
			case 16:
				// Blinking is consumed in rendering. A blinking frame skips drawing once and
				// clears the flag, so the sprite flickers.
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen.drawTiledImage(stage.enemyImages[3], 0, 6, posL,
						posT + 14);
				GameScreen.drawTiledImage(stage.enemyImages[4], 0, 2, posL,
						posT);
				break;
			case 17:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen.drawTiledImage(stage.enemyImages[3], 5, 6, posL,
						posT + 14);
				GameScreen.drawTiledImage(stage.enemyImages[4], 1, 2, posL,
						posT);
				break;
			case 18:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				// The walk cycle steps one of 6 tiles every 4 frames through tiles 0 to 2. The
				// left-facing cycle mirrors this as 5 to 3.
				GameScreen.drawTiledImage(stage.enemyImages[3],
						((GameWorld.frameCount - this.actionStart) % 12) / 4, 6,
						posL, posT + 14);
				GameScreen.drawTiledImage(stage.enemyImages[4], 0, 2, posL,
						posT);
				break;
			case 19:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen
						.drawTiledImage(
								stage.enemyImages[3],
								(5 - ((GameWorld.frameCount - this.actionStart) % 12)
										/ 4), 6, posL,
								posT + 14);
				GameScreen.drawTiledImage(stage.enemyImages[4], 1, 2, posL,
						posT);
				break;
			case 20:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen.setColorRgb(0x00, 0x00, 0x80);
				GameScreen.fillRect(posR - 2, posT - 13, 3, 5);
				GameScreen.fillRect(posR - 2, posT - 6, 3, 3);
				GameScreen.setColorRgb(0x00, 0x80, 0xFF);
				GameScreen.drawRect(posR - 2, posT - 13, 3, 5);
				GameScreen.drawRect(posR - 2, posT - 6, 3, 3);

				GameScreen
						.drawTiledImage(stage.enemyImages[1], 0,
								8, posL - 3,
								posT + 12);
				GameScreen.drawTiledImage(stage.enemyImages[2], 0, 2, posL,
						posT);
				break;
			case 21:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen.setColorRgb(0x00, 0x00, 0x80);
				GameScreen.fillRect(posL, posT - 13, 3, 5);
				GameScreen.fillRect(posL, posT - 6, 3, 3);
				GameScreen.setColorRgb(0x00, 0x80, 0xFF);
				GameScreen.drawRect(posL, posT - 13, 3, 5);
				GameScreen.drawRect(posL, posT - 6, 3, 3);

				GameScreen
						.drawTiledImage(stage.enemyImages[1],
								7,
								8, posL,
								posT + 12);
				GameScreen.drawTiledImage(stage.enemyImages[2], 1, 2, posL,
						posT);
				break;
			case 22:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen
						.drawTiledImage(
								stage.enemyImages[1],
								1 + ((GameWorld.frameCount - this.actionStart) % 9)
										/ 3, 8, posL - 3,
								posT + 12);
				GameScreen.drawTiledImage(stage.enemyImages[2], 0, 2,
						posL, posT + 1);
				break;
			case 23:
				if (this.blinking) {
					this.blinking = false;
					break;
				}

				GameScreen
						.drawTiledImage(
								stage.enemyImages[1],
								(7 - (1 + (GameWorld.frameCount - this.actionStart)
										% 9 / 3)),
								8, posL - 1,
								posT + 12);
				GameScreen.drawTiledImage(stage.enemyImages[2], 1, 2,
						posL, posT + 1);
				break;
			case 24:
				if (GameWorld.frameCount - actionStart < 2) {
					GameScreen.drawTiledImage(stage.enemyImages[0], 0, 6,
							posL, posT);
				} else if (GameWorld.frameCount - actionStart < 4) {
					GameScreen.drawTiledImage(stage.enemyImages[0], 1, 6,
							posL, posT);
				} else {
					GameScreen.drawTiledImage(stage.enemyImages[0], 2, 6,
							posL, posT);
				}
				break;
			case 25:
				if (GameWorld.frameCount - actionStart < 2) {
					GameScreen.drawTiledImage(stage.enemyImages[0], 5, 6,
							posL, posT);
				} else if (GameWorld.frameCount - actionStart < 4) {
					GameScreen.drawTiledImage(stage.enemyImages[0], 4, 6,
							posL, posT);
				} else {
					GameScreen.drawTiledImage(stage.enemyImages[0], 3, 6,
							posL, posT);
				}
				break;
			}
			break;
		case 0x10:
			int swordTop = 0;
			int swordHeight = 0;
			int swordLength = 0;

			// This is the same blade top as checkSlashHit, moved into screen space.
			swordTop = top + (94 - (top % 100)) - y + clipOffsetY;
			if (state == 36) {
				swordLength = 37;
			} else {
				swordLength = (((15 * 15) - ((GameWorld.frameCount - actionStart) - 15)
						* ((GameWorld.frameCount - actionStart) - 15)) / 6);
				if (swordLength < 0) {
					swordLength = 0;
				}
			}

			switch (pose) {
			case 32:
				GameScreen.drawTiledImage(stage.camImage, 2, 3, posL,
						posT);
				GameScreen.setColorRgb(0xC0, 0xC0, 0x00);
				GameScreen.drawLine(posR, posB, posR + 10, swordTop);
				GameScreen.drawLine(posR, posB, posR + 10 + swordLength,
						swordTop);
				GameScreen.drawLine(posR + 10 + swordLength, swordTop,
						posR + 10, swordTop);
				break;
			case 33:
				GameScreen.drawTiledImage(stage.camImage, 0, 3, posL,
						posT);
				GameScreen.setColorRgb(0xC0, 0xC0, 0x00);
				GameScreen.drawLine(posL - 3, posB, posL - 3 - 10,
						swordTop);
				GameScreen.drawLine(posL - 3, posB, posL - 3 - 10
						- swordLength, swordTop);
				GameScreen.drawLine(posL - 3 - 10 - swordLength, swordTop,
						posL - 3 - 10, swordTop);
				break;
			case 34:
				GameScreen.drawTiledImage(stage.camImage, 1, 3, posL,
						posT);
				GameScreen.setColorRgb(0x00, 0x00, 0xFF);
				// sweep the blade across to the other side
				if (GameWorld.frameCount - actionStart <= 30) {
					if (moveState >= 0) {
						GameScreen
								.drawLine(
										posL
												- 3
												+ ((((GameWorld.frameCount - actionStart)) * ((posR) - (posL - 3))) / (5 * 6)),
										posB, (posL - 3 - 10)
												+ (((GameWorld.frameCount - actionStart) * ((posR + 10) - (posL - 3))) / (5 * 6 - 1)),
										swordTop);
					} else {
						GameScreen.drawLine(posR
								- (((GameWorld.frameCount - actionStart) * (posR - (posL - 3))) / (5 * 6)),
								posB, (posR + 10)
										- (((GameWorld.frameCount - actionStart) * ((posR + 10) - (posL - 3))) / (5 * 6 - 1)),
								swordTop);
					}
				}
				break;
			}
			break;
		case 0x20:
			switch (pose) {
			case 48:
				GameScreen.drawTiledImage(stage.gunImage, 0, 2, posL, posT);
				// The red level steps through 0, 100, 200 every 5 frames, so the sight marks
				// pulse.
				GameScreen.setColorRgb(
						(((GameWorld.frameCount % 15) / 5) * 100) % 255,
						0x00, 0x00);

				if (variant != 0) {
					GameScreen.drawLine((posR + 50),
							(posT), (posR + 50)
									+ 2, (posT + (4)));
					GameScreen.drawLine((posR + 50),
							(posT), (posR + 50)
									- 2, (posT + (4)));
					GameScreen.drawLine((posR + 50)
							+ 2, (posT + (4)),
							(posR + 50)
									- 2, (posT + (4)));

					GameScreen
							.drawLine((posR + 25), (posT),
									(posR + 25)
											+ 2,
									(posT + (4)));
					GameScreen
							.drawLine((posR + 25), (posT),
									(posR + 25)
											- 2,
									(posT + (4)));
					GameScreen
							.drawLine((posR + 25)
									+ 2, (posT + (4)),
									(posR + 25)
											- 2,
									(posT + (4)));
				}
				break;
			case 49:
				GameScreen.drawTiledImage(stage.gunImage, 1, 2, posL, posT);
				GameScreen.setColorRgb(
						(((GameWorld.frameCount % 15) / 5) * 100) % 255,
						0x00, 0x00);

				if (variant != 0) {
					GameScreen.drawLine((posL - 50), (posT),
							(posL - 50)
									+ 2, (posT + (4)));
					GameScreen.drawLine((posL - 50), (posT),
							(posL - 50)
									- 2, (posT + (4)));
					GameScreen.drawLine((posL - 50)
							+ 2, (posT + (4)),
							(posL - 50)
									- 2, (posT + (4)));

					GameScreen
							.drawLine((posL - 25),
									(posT),
									(posL - 25)
											+ 2,
									(posT + (4)));
					GameScreen
							.drawLine((posL - 25),
									(posT),
									(posL - 25)
											- 2,
									(posT + (4)));
					GameScreen
							.drawLine((posL - 25)
									+ 2, (posT + (4)),
									(posL - 25)
											- 2,
									(posT + (4)));
				}
				break;
			}
			break;
		}

		// A bullet is dropped once it leaves the visible clip on the side it flies toward. This
		// makes rendering part of the bullet's life: if render is not called, the bullet keeps
		// flying.
		if (moveState == 2) {
			if (posX > GameScreen.getClipX() + GameScreen.getClipWidth()) {
				moveState = 0;
			}
			GameScreen.setColor(0x00FFFFFF);
			GameScreen.fillRect(posX, posY, 3, 1);
		} else if (moveState == 1) {
			if (posX < GameScreen.getClipX()) {
				moveState = 0;
			}
			GameScreen.setColor(0x00FFFFFF);
			GameScreen.fillRect(posX, posY, 3, 1);
		}
	}
}
