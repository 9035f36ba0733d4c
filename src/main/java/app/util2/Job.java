package app.util2;

import app.util.IntValue;

import java.util.Vector;

/**
 * A path search queued on the {@link TaskWorker}, together with its results.
 */
public final class Job {
	public byte kind = 0;
	public int level = 0;
	public int startX = 0;
	public int startY = 0;
	public int endX = 0;
	public int endY = 0;
	public int speed = 0;
	public int count = 0;
	public int progress = 0;
	public byte mode = 0;
	public boolean loop = false;
	public int step = 0;
	public IntValue[] parts = null;
	/**
	 * Starts empty. The worker replaces it with the findPath result before the job reaches the
	 * done queue.
	 */
	public Vector results = new Vector();
}
