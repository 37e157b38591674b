package GameApplication.NinjaMission;

public class NinjaPlayer extends IxneFen.GameEnvironment.GameObject2D.GameObject {

	private NinjaStage stage = null;

	// saved in 5 bits
	public byte shuriken = 5;

	// saved in 4 bits
	public byte grenades = 3;

	// the first four are saved as bits
	public boolean[] flags = new boolean[] {false, false, false, false, false};

	// saved in 4 bits
	public byte stageNumber = 1;

	// saved in 3 and 5 bits
	public byte mapStage = 1;
	public byte terminal = 0;

	public byte weapon = 0;

	// indices 4 to 7 are saved as bits
	public boolean[] items = new boolean[] {false, false, false, false, false, false, false, false};

	public boolean caught = false;
	public boolean frozen = false;
	public byte maxJumps = 1;

	public byte shurikenDirection = 0;
	public short shurikenX = 0;
	public short shurikenY = 0;

	public int timer = 0;
	public boolean visible = false;

	public byte mode = 0;

	// the block the player stands on, or the ladder he holds
	public IxneFen.GameEnvironment.GameObject2D.Block ground;

	public short zoneX = 0;
	public byte jumps = 0;

	public short hitX = 0;
	public short hitY = 0;

	public boolean attacking = false;


	public NinjaPlayer (short x, short y, byte pose, IxneFen.GameEnvironment.GameObject2D.Block ground, NinjaStage stage) {
		// The box is 9 wide and 23 tall from the given point.
		super (x,y, (short)(x+18-9),(short)(y+23), pose);
		this.ground = ground;
		// zoneX is the start x rounded down to a multiple of 150. For example x 320 gives 300.
		zoneX = (short) (x / 150 * 150);
		jumps = 0;
		health = 5;
		this.stage = stage;
	}

	/**
	 * This moves only the vertical bounds.
	 */
	public void shift(short dy) {
		top += dy;
		bottom += dy;
	}

	/**
	 * While frozen, no damage or pose change happens at all.
	 */
	public void setAction(byte damage) {
		if (frozen)
			{return;}

		super.setAction(damage);

		// Poses 30 and 35 are kept as they are after a hit. Any other pose becomes 60 when its
		// last digit is 0-4 and 65 when it is 5-9, which matches the even-left and odd-right
		// pairing seen in draw.
		if ((pose == 30) || (pose == 35)) {
			return;
		}

		if (((pose % 10) < 5)){
			setPose((byte)60);
		} else {
			setPose((byte)65);
		}


	}

	public void draw (short x, short y) {

		int clipX = IxneFen.GameScreen.getClipX();
		int clipY = IxneFen.GameScreen.getClipY();

		// The streak is placed from shurikenX/shurikenY rather than from the player box.
		int posX = (shurikenX - x) + clipX;
		int posY = (shurikenY - y) + clipY;


		// Nothing is drawn until the stage has loaded its images.
		if (stage.ninjaImages == null)
			{return;}

		// Several poses draw their first frame once and then move to the next pose (10 to 11, 15
		// to 16, and so on). Drawing is what advances them, so skipping a draw keeps the first
		// frame showing.
		switch (pose) {
			case 10:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[0],0,4,left-1-x+clipX-3,top-y+clipY+2);
				pose = 11;
				break;
			case 11:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[0],1,4,left+2-x+clipX-3,top-y+clipY+2);
				break;
			case 15:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[0],3,4,left-4-x+clipX-13-3,top-y+clipY+2);
				pose = 16;
				break;
			case 16:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[0],2,4,left-7-x+clipX-13-3,top-y+clipY+2);
				break;
			case 20:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],0,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[1],0,4,left-1-x+clipX-3,top-y+clipY);
				pose = 21;
				break;
			case 21:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],0,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[1],1,4,left+2-x+clipX-3,top-y+clipY);
				break;
			case 25:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[1],3,4,left-4-x+clipX-3,top-y+clipY);
				pose = 26;
				break;
			case 26:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[1],2,4,left-7-x+clipX-3,top-y+clipY);
				break;
			case 30:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[2],0,2,left-x+clipX-2,top-y+clipY);
				break;
			case 35:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[2],1,2,left-x+clipX-2,top-y+clipY);
				break;
			case 40:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[3],0,2,left-x+clipX-3,top-y+clipY+3);
				break;
			case 45:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[3],1,2,left-x+clipX-3,top-y+clipY+3);
				break;
			// Over frames 2 to 5 after entering the pose, a four-frame effect is drawn at
			// hitX/hitY. The sprite itself only shows on odd frames.
			case 50:
				if ((IxneFen.GameEnvironment.GameWorld.frameCount % 2) == 1)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],0,10,left-x+clipX,top-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 2)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],1,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 3)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],2,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 4)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],3,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 5)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],4,10,hitX-x+clipX,hitY-y+clipY);
				break;
			case 51:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],0,10,left-3-x+clipX-3,bottom-11-y+clipY);
				if (weapon != 0)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[8],0,2,left-x+clipX-3,top-y+clipY);
				else
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],0,2,left-x+clipX-4-3,top-y+clipY-3);
				break;
			// This mirrors pose 50, with the effect frames in reverse order, 8 down to 5.
			case 55:
				if ((IxneFen.GameEnvironment.GameWorld.frameCount % 2) == 1)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],9,10,left-x+clipX,top-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 2)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],8,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 3)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],7,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 4)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],6,10,hitX-x+clipX,hitY-y+clipY);
				if ((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) == 5)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[4],5,10,hitX-x+clipX,hitY-y+clipY);
				break;
			case 56:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9,10,left-3-x+clipX-3,bottom-11-y+clipY);
				if (weapon != 0)
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[8],1,2,left-x+clipX-3,top-y+clipY);
				else
					IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],1,2,left-x+clipX-3-3,top-y+clipY-3);
				break;
			case 60:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[5],0,2,left-x+clipX,top-y+clipY);
				break;
			case 65:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[5],1,2,left-x+clipX,top-y+clipY);
				break;
			case 70:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],0,6,left-x+clipX-3,top-y+clipY-2);
				pose = 71;
				break;
			case 71:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],1,6,left-x+clipX-3,top-y+clipY);
				break;
			case 72:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],2,6,left-x+clipX-3,top-y+clipY);
				break;
			case 75:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],5,6,left-x+clipX-3,top-y+clipY-2);
				pose = 76;
				break;
			case 76:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],4,6,left-x+clipX-3,top-y+clipY);
				break;
			case 77:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[6],3,6,left-x+clipX-3,top-y+clipY);
				break;
			case 80:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],0,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[8],0,2,left-x+clipX-3,top-y+clipY);
				break;
			case 85:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[8],1,2,left-x+clipX-3,top-y+clipY);
				break;
			case 90:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[9],0,3,left-2-x+clipX,top-y+clipY);
				pose = 91;
				break;
			case 91:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[9],1,3,left-2-x+clipX,top-y+clipY);
				break;
			case 95:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[9],2,3,left-2-x+clipX,top-y+clipY);
				pose = 96;
				break;
			case 96:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[9],1,3,left-2-x+clipX,top-y+clipY);
				break;
			case 100:
				// This cycles frames 1 to 4 of strip 7, changing every two game frames. For
				// example, 5 frames into the pose gives (5 % 8) / 2 + 1 = 3.
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],((((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) % 8)/2)+1),10,left-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[10],0,2,left-x+clipX-3,top-y+clipY);
				break;
			case 105:
				// This is the mirrored cycle, giving frames 8 down to 5.
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9-((((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) % 8)/2)+1),10,left-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[10],1,2,left-x+clipX-3,top-y+clipY);
				break;
			case 110:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],((((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) % 8)/2)+1),10,left-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],0,2,left-x+clipX-1-3,top-y+clipY-3);
				break;
			case 115:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9-((((IxneFen.GameEnvironment.GameWorld.frameCount-actionStart) % 8)/2)+1),10,left-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],1,2,left-x+clipX-3,top-y+clipY-3);
				break;
			case 120:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],0,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],0,2,left-x+clipX-4-3,top-y+clipY-3);
				break;
			case 125:
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[7],9,10,left-3-x+clipX-3,bottom-11-y+clipY);
				IxneFen.GameScreen.drawTiledImage(stage.ninjaImages[11],1,2,left-x+clipX-3-3,top-y+clipY-3);
				break;
			default:
				break;
		}

		// The streak is dropped once posX passes the right clip edge. It is still drawn on this
		// last frame.
		if (shurikenDirection == 2) {
			if (posX > IxneFen.GameScreen.getClipWidth())
				shurikenDirection = 0;

			IxneFen.GameScreen.setColor(0xFFFFFF);
			IxneFen.GameScreen.fillRect(posX+3,posY,2,1);
			IxneFen.GameScreen.fillRect(posX+2,posY+1,2,1);

			IxneFen.GameScreen.setColor(0x808080);
			IxneFen.GameScreen.fillRect(posX,posY,3,1);
			IxneFen.GameScreen.fillRect(posX-1,posY+1,3,1);
		}

		// The streak is dropped once posX goes past the left edge. It is still drawn on this last
		// frame.
		if (shurikenDirection == 1) {
			if (posX < 0)
				shurikenDirection = 0;

			IxneFen.GameScreen.setColor(0xFFFFFF);
			IxneFen.GameScreen.fillRect(posX,posY,2,1);
			IxneFen.GameScreen.fillRect(posX+1,posY+1,2,1);

			IxneFen.GameScreen.setColor(0x808080);
			IxneFen.GameScreen.fillRect(posX+2,posY,3,1);
			IxneFen.GameScreen.fillRect(posX+3,posY+1,3,1);
		}
	}

	// packs the saved player state into four bytes
	public byte[] serialize() {
		byte[] data = null;
		byte bits = 0;
		data = new byte[4];
		// Byte 0 holds shuriken in bits 3-7 and health in bits 0-2, so shuriken fits only 0..31 and
		// health only 0..7. For example shuriken 5 and health 5 give (5 << 3) + 5 = 45.
		data[0] = (byte)((shuriken << 3) + health);
		for (int i=0; i < 4; i++)
			if (flags[i] == true)
				bits += (byte)(1 << i);
		// Byte 1 holds stageNumber in bits 4-7 and the first four flags in bits 0-3. A stageNumber
		// above 15 would spill past the byte and be cut off by the cast.
		data[1] = (byte)((stageNumber << 4) + bits);
		// Byte 2 holds terminal in bits 3-7 and mapStage in bits 0-2. For example terminal 2 with
		// mapStage 1 packs to 17.
		data[2] = (byte)((terminal << 3) + mapStage);
		bits = 0;
		// Items 4 to 7 are stored at their own bit positions, so item i sets bit i of byte 3.
		// Grenades must stay below 16 or it overlaps these bits.
		for (int i=4; i < 8; i++)
			if (items[i] == true)
				bits += (byte)(1 << i);
		// Addition only works as packing because the item bits and grenades never share a bit.
		// Item 7 sets the sign bit, which makes the byte negative.
		data[3] = (byte)(bits + grenades);
		return data;
	}

	/**
	 * The array must hold at least four bytes in the layout serialize writes.
	 */
	public void deserialize(byte data[]) {
		health = (byte)(data[0] & 0x7);
		// The unsigned shift is followed by a mask because a negative byte is sign-extended to int
		// before the shift.
		shuriken = (byte)((data[0] >>> 3) & 0x1F);
		// Flags are only ever set to true here, never cleared, so a fresh player is needed for an
		// exact restore. The fifth flag is not stored.
		for (int i=0; i < 4; i++)
			if ((data[1] & (1 << i)) > 0)
				flags[i] = true;
		stageNumber = (byte)((data[1] >>> 4) & 0xF);
		mapStage = (byte)(data[2] & 0x7);
		terminal = (byte)((data[2] >>> 3) & 0x1F);
		for (int i=4; i < 8; i++)
			if ((data[3] & (1 << i)) > 0) {
				items[i] = true;
			}
		// The low four bits only, so the item bits above do not leak into the count.
		grenades = (byte)(data[3] & 0xF);
	}
}
