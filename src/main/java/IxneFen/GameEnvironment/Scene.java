package IxneFen.GameEnvironment;

import IxneFen.GameEnvironment.GameObject2D.ActiveBlock;
import IxneFen.GameEnvironment.GameObject2D.Block;

/* Either a 150x100 map cell holding its blocks in cell coordinates, or the world with its rows
   of cells, the overlay and the camera */
public class Scene extends GameWorld
{
	// Map cell: world x of its left edge and its blocks
	public short offsetX;
	public Block[] obstacles;
	public Block[] walls;
	public ActiveBlock[] mechanisms;
	public Block[] platforms;
	public ActiveBlock[] interactives;
	public Block barrier;
	
	// World: screen position of the view, camera in world coordinates and the rows
	public short screenX;
	public short screenY;
	public short viewX;
	public short viewY;
	public short viewWidth;
	public short viewHeight;
	public short viewRight;
	public short viewBottom;
	public Layer[] rows;
	public Scene overlay;
	/**
	 * A byte, so at most 127 rows can be indexed.
	 */
	public byte rowIndex;
	
	/* Map cell spanning offsetX..endX */
	public Scene(short offsetX, short endX, Block[] obstacles, Block[] walls, ActiveBlock[] mechanisms,
			Block[] platforms, ActiveBlock[] interactives, Block barrier)
	{
		this.offsetX = offsetX;
		this.obstacles = obstacles;
		this.walls = walls;
		this.mechanisms = mechanisms;
		this.platforms = platforms;
		this.interactives = interactives;
		this.barrier = barrier;
	}
	
	/* World drawn at screenX, screenY in a view of viewWidth x viewHeight */
	public Scene(short screenX, short screenY, short viewX, short viewY, short viewWidth, short viewHeight)
	{
		// viewRight and viewBottom stay 0 until updateCamera is called.
		this.screenX = screenX;
		this.screenY = screenY;
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	/* Moves the camera to x, y */
	public void updateCamera(short x, short y)
	{
		viewX = x;
		viewY = y;
		// The cast wraps: x 32000 with width 1000 gives -32536.
		viewRight = (short) (x + viewWidth);
		viewBottom = (short) (y + viewHeight);
	}
	
	/* Draws the cell seen from camera x, y; the game's cells draw themselves */
	public void drawScene(short x, short y)
	{
	}
}
