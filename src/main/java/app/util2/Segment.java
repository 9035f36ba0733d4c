package app.util2;

public final class Segment {
	public int column = 0;
	public int row = 0;
	public int cost = 0;
	public int total = 0;
	public int estimate = 0;
	public Segment next = null;
	
	/**
	 * Only column and row are set. cost, total and estimate stay 0.
	 */
	public Segment(int x, int y) {
		column = x;
		row = y;
		next = null;
	}
}
