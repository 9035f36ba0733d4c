/*
 * A* search over the TileMap grid with eight-way moves. findPath clamps the goal inside the map
 * border, keeps open cells in a NodeQueue ordered by total, and marks queued and closed cells in a
 * two-bit-per-cell bitset. It rebuilds the route through each Segment's next link. Diagonals that
 * would cut a blocked corner are refused. After 4096 polls it returns the path to the front cell;
 * an empty queue gives null.
 */
package app.util2;

import java.util.Vector;
import work.game.TileMap;

public final class PathFinder {

	/**
	 * Four cells share one byte: index%4 picks bit 0, 2, 4 or 6 for queued and bit 1, 3, 5 or 7
	 * for closed.
	 */
	private final short queuedMask[] = { 1, 4, 16, 64 };
	private static PathFinder instance = null;
	private final byte straightCost = 10;
	private final byte diagonalCost = 14;
	private final byte baseCost = 1;
	private final byte sideCost = 4;
	private final byte turnCost = 6;
	private final byte diagonalStep = 8;
	private final short closedMask[] = { 2, 8, 32, 128 };

	private PathFinder() {
	}

	/**
	 * Manhattan distance times 14, so cells 3 columns and 2 rows apart give 70.
	 */
	private static int heuristic(Segment a, Segment b) {
		int dx = Math.abs(a.column - b.column);
		int dy = Math.abs(a.row - b.row);
		return (dx + dy) * 14;
	}

	public static PathFinder getInstance() {
		if (instance == null) {
			instance = new PathFinder();
		}
		return instance;
	}

	/**
	 * Follows next links back from the given cell and inserts each at the front, so the vector
	 * runs from the search start to that cell.
	 */
	private static Vector buildPath(Segment start) {
		Vector path = new Vector();
		path.addElement(start);
		Segment node = start;
		while (node.next != null) {
			node = node.next;
			path.insertElementAt(node, 0);
		}
		return path;
	}

	/**
	 * Adds the cell at parent plus the delta unless that cell is blocked; a diagonal step is also
	 * refused when isBlockedStep finds a side cell blocked.
	 */
	private static void expandNeighbor(byte terrain, Vector neighbors,
			Segment parent, int deltaCol, int deltaRow) {
		int nextCol = parent.column + deltaCol;
		int nextRow = parent.row + deltaRow;
		if (!isBlocked(terrain, nextCol, nextRow)
				&& (deltaCol != -1 || deltaRow != -1 || !isBlockedStep(terrain,
						1, nextCol, nextRow))
				&& (deltaCol != -1 || deltaRow != 1 || !isBlockedStep(terrain,
						4, nextCol, nextRow))
				&& (deltaCol != 1 || deltaRow != -1 || !isBlockedStep(terrain,
						6, nextCol, nextRow))
				&& (deltaCol != 1 || deltaRow != 1 || !isBlockedStep(terrain, 8,
						nextCol, nextRow))) {
			neighbors.addElement(new Segment(nextCol, nextRow));
		}
	}

	// Each cell uses two bits: one for "queued", one for "closed".
	private void markVisited(byte[] bitset, int width, int col, int row,
			boolean primary) {
		// Cell index is col + row*width, so index 9 is byte 2 with mask 4 for queued or 8 for
		// closed.
		int index = col + row * width;
		if (primary) {
			int slot = index / 4;
			bitset[slot] = (byte) (bitset[slot] | queuedMask[index % 4]);
		} else {
			int slot = index / 4;
			bitset[slot] = (byte) (bitset[slot] | closedMask[index % 4]);
		}
	}

	private static boolean isBlocked(byte terrain, int col, int row) {
		return TileMap.getInstance().isBlocked(terrain, col, row) == true;
	}

	/**
	 * Takes the diagonal target and a direction code, rebuilds the parent's column and row, and
	 * tests the two cells the move passes between; code 1 from (5,5) to (4,4) tests (4,5) and
	 * (5,4).
	 */
	private static boolean isBlockedStep(byte terrain, int direction, int col,
			int row) {
		int otherRow = 0;
		int otherCol = 0;
		switch (direction) {
		case 1:
			otherCol = col + 1;
			otherRow = row + 1;
			break;
		case 4:
			otherCol = col + 1;
			otherRow = row - 1;
			break;
		case 6:
			otherCol = col - 1;
			otherRow = row + 1;
			break;
		case 8:
			otherCol = col - 1;
			otherRow = row - 1;
			break;
		default:
			row = 0;
			otherCol = 0;
			otherRow = 0;
			col = 0;
			break;
		}
		return isBlocked(terrain, col, otherRow) || isBlocked(terrain, otherCol, row);
	}

	public final Vector findPath(byte terrain, Segment start, Segment goal) {
		int cols = TileMap.getInstance().cols;
		int rows = TileMap.getInstance().rows;
		if (goal.column <= 0) {
			goal.column = 1;
		} else if (goal.column > cols - 1) {
			goal.column = cols - 1;
		}
		if (goal.row <= 0) {
			goal.row = 1;
		} else if (goal.row > rows - 1) {
			goal.row = rows - 1;
		}
		NodeQueue queue = new NodeQueue();
		int bitsetSize = rows * cols / 4 + 1;
		byte[] bitset = new byte[bitsetSize];
		// cost is what the path so far costs, estimate the guess of the rest to the goal, total
		// their sum, which NodeQueue sorts by.
		start.cost = 0;
		start.estimate = heuristic(start, goal);
		start.total = start.cost + start.estimate;
		start.next = null;
		queue.insertSorted(start);
		markVisited(bitset, cols, start.column, start.row, true);
		int guard = 0;
		while (queue.size() > 0) {
			guard++;
			// After 4096 polls it gives up and returns the path to the cell at the front of the
			// queue, which has the lowest total.
			if (guard > 4096) {
				Segment candidate = queue.poll();
				return buildPath(candidate);
			}
			Segment current = queue.poll();
			boolean found = current.column == goal.column
					&& current.row == goal.row;
			if (found) {
				return buildPath(current);
			}
			markVisited(bitset, cols, current.column, current.row, false);
			Vector neighbors = new Vector();
			expandNeighbor(terrain, neighbors, current, -1, -1);
			expandNeighbor(terrain, neighbors, current, -1, 0);
			expandNeighbor(terrain, neighbors, current, -1, 1);
			expandNeighbor(terrain, neighbors, current, 0, -1);
			expandNeighbor(terrain, neighbors, current, 0, 1);
			expandNeighbor(terrain, neighbors, current, 1, -1);
			expandNeighbor(terrain, neighbors, current, 1, 0);
			expandNeighbor(terrain, neighbors, current, 1, 1);
			for (int i = 0; i < neighbors.size(); i++) {
				Segment neighbor = (Segment) neighbors.elementAt(i);
				int index = neighbor.column + neighbor.row * cols;

				int slot = index / 4;
				byte bucket = bitset[slot];
				// A cell already queued or closed is skipped, so it keeps the cost it was first
				// given.
				if ((closedMask[index % 4] & bucket) != 0
						|| (queuedMask[index % 4] & bucket) != 0) {
					continue;
				}
				int cost = current.cost;
				int dx = Math.abs(current.column - neighbor.column);
				int dy = Math.abs(current.row - neighbor.row);
				// A diagonal step adds (1+1)*14 = 28 and a straight step adds 10.
				if (dx == 1 && dy == 1) {
					cost += (dx + dy) * diagonalCost;
				} else {
					cost += (dx + dy) * straightCost;
				}
				neighbor.cost = cost;
				neighbor.estimate = heuristic(neighbor, goal);
				neighbor.total = neighbor.cost + neighbor.estimate;
				neighbor.next = current;
				queue.insertSorted(neighbor);
				markVisited(bitset, cols, neighbor.column, neighbor.row, true);
			}
		}
		return null;
	}
}
