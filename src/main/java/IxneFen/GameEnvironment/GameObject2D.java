package IxneFen.GameEnvironment;

/* Boxes of the game world: static blocks, blocks with a link, and animated objects */
public class GameObject2D
{
	/* A box with a kind */
	public static class Block
	{
		public byte kind;
		public short left;
		public short top;
		public short right;
		public short bottom;
		
		public Block(byte kind, short left, short top, short right, short bottom)
		{
			this.kind = kind;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
	
	/* A block that can change kind (doors, pickups, lifts) and links to a value such as a target
	   door or a direction of travel */
	public static class ActiveBlock extends Block
	{
		public byte link;
		public byte initialKind;
		
		public ActiveBlock(byte kind, short left, short top, short right, short bottom, byte link)
		{
			super(kind, left, top, right, bottom);
			this.link = link;
			// The starting kind is kept so a block that changed kind can be put back.
			this.initialKind = kind;
		}
	}
	
	/* A moving box with a pose, the frame the pose started and health */
	public static class GameObject extends Block
	{
		public byte pose;
		public int actionStart;
		public byte health;
		public boolean blinking;
		
		public GameObject(short left, short top, short right, short bottom, byte pose)
		{
			// Moving objects always have kind 0.
			super((byte) 0, left, top, right, bottom);
			this.pose = pose;
			actionStart = GameWorld.frameCount;
		}
		
		/* Setting the same pose again keeps its start frame, so animations keep counting */
		public void setPose(byte pose)
		{
			if (this.pose != pose)
			{
				this.pose = pose;
				actionStart = GameWorld.frameCount;
			}
		}
		
		public void moveX(short dx)
		{
			// Shifting both edges keeps the width; a sum past the short range wraps.
			left += dx;
			right += dx;
		}
		
		/* Takes damage from health and starts blinking */
		public void setAction(byte damage)
		{
			// Health is not clamped: 5 health taking 8 damage leaves -3, and going below -128
			// wraps.
			health -= damage;
			blinking = true;
		}
	}
}
