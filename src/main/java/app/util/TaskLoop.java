/*
 * A lazily created singleton worker. About every 80 ms it loads each image id in pending that
 * ImageCache does not yet hold, then clears the table. getInstance starts the thread on the first
 * call, and the thread loops while worker is non-null.
 */
package app.util;

import work.common.ImageCache;
import work.common.Table;

public final class TaskLoop implements Runnable {

	public Table pending = new Table();
	private Thread worker;
	private static TaskLoop instance;

	public static TaskLoop getInstance() {
		if (instance == null) {
			instance = new TaskLoop();
			if (instance.worker == null) {
				instance.worker = new Thread(instance);
				instance.worker.start();
			}
		}
		return instance;
	}

	private static long lastElapsed;

	public final void run() {
		while (worker != null) {
			try {
				long startTime = System.currentTimeMillis();
				for (int i = 0, count = pending.resetEnumeration(); i < count; i++) {
					Integer id = (Integer) pending.nextValue();
					if (id != null
							&& ImageCache.cache.get(id.intValue()) == null) {
						ImageCache.loadCachedImage(id.intValue());
					}
				}
				pending.clear();
				lastElapsed = System.currentTimeMillis() - startTime;
				// It sleeps only for the rest of the cycle, so a 30 ms pass sleeps 50 ms and a
				// pass of 80 ms or more does not sleep.
				if (CYCLE_MILLIS - lastElapsed > 0L) {
					Thread.sleep(CYCLE_MILLIS - lastElapsed);
				}
			} catch (Exception e) {
			}
		}
	}

	private static final long CYCLE_MILLIS = 80L;
}
