package IxneFen.GameEnvironment;

import IxneFen.GameEnvironment.GameObject2D.Block;

/* Shared frame counter and box tests of the game world */
public class GameWorld
{
	// Frames drawn so far; only NinjaStage.render() advances it
	public static int frameCount = 0;
	
	/* Edges are strict: a box ending at x does not overlap one starting at x, so standing on a
	   block or walking off its edge is not a hit */
	public static boolean overlapX(Block o, short left, short right)
	{
		// A box spanning 0..10 does not overlap 10..20 but does overlap 9..20.
		return o.left < right && left < o.right;
	}
	
	public static boolean overlapY(Block o, short top, short bottom)
	{
		return o.top < bottom && top < o.bottom;
	}
	
	public static boolean overlaps(Block o, short left, short top, short right, short bottom)
	{
		return overlapX(o, left, right) && overlapY(o, top, bottom);
	}
}
