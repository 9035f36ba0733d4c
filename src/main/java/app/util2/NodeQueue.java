package app.util2;

import java.util.Vector;

public final class NodeQueue extends Vector {
	public final Segment poll() {
		Segment node = null;
		if (this != null) {
			node = (Segment) this.elementAt(0);
			this.removeElement(node);
		}
		return node;
	}

	/**
	 * Keeps the queue ascending by total; a tie goes behind its equals, so ties leave in arrival
	 * order.
	 */
	public final void insertSorted(Segment segment) {
		for (int i = size() - 1; i >= 0; i--) {
			Segment queued = (Segment) elementAt(i);
			if (queued.total <= segment.total) {
				insertElementAt(segment, i + 1);
				return;
			}
		}
		insertElementAt(segment, 0);
	}
}
