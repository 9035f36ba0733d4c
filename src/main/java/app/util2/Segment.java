package app.util2;

public final class Segment {
	public int column = 0;
	public int row = 0;
	public int left = 0;
	public int right = 0;
	public int top = 0;
	public Segment next = null;
	
	/**
	 * Only column and row are set. left, right and top stay 0.
	 */
	public Segment(int x, int y) {
		column = x;
		row = y;
		next = null;
	}
}
