package IxneFen.GameEnvironment;

/* One row of map cells, from top to bottom in world coordinates */
public class Layer
{
	public short top;
	public short bottom;
	public Scene[] cells;
	
	/* The cells are copied, so the caller may refill its array for the next row */
	public Layer(short top, short bottom, Scene[] cells)
	{
		this.top = top;
		this.bottom = bottom;
		this.cells = new Scene[cells.length];
		// The copy is shallow; the Scene cells themselves are shared.
		System.arraycopy(cells, 0, this.cells, 0, cells.length);
	}
}
