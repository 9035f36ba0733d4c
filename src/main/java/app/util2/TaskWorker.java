/*
 * Runs path searches on one background thread and passes the finished jobs back through a second
 * queue. addJob adds a Job to the static pending queue, but only while enabled. The worker loop in
 * run takes jobs in arrival order, asks PathFinder for a path between segments built from the
 * job's start and end points, and moves the job to the done queue. Callers drain that queue with
 * takeDone. Each queue is locked on its own Vector.
 */
package app.util2;

import java.util.Vector;

public final class TaskWorker implements Runnable {
	private static TaskWorker instance=null;
	
	private static Vector pendingJobs=new Vector();
	private static Vector doneJobs=new Vector();
	private boolean busy=false;
	private boolean enabled=false;
	private boolean finished=false;
	private boolean running=true;
	private Thread worker=null;

	/**
	 * The first call creates the instance, sets up PathFinder and starts the worker thread. Later
	 * calls return that same instance.
	 */
	public static TaskWorker getInstance() {
		if (instance == null) {
			instance=new TaskWorker();
			PathFinder.getInstance();
			instance.busy=false;
			instance.finished=false;
			instance.running=true;
			if (instance.worker==null) {
				instance.worker=new Thread(instance);
				instance.worker.start();
			}
		}
		return instance;
	}
	
	private static boolean enqueueDone(Job job) {
		synchronized(doneJobs) {
			doneJobs.addElement(job);
			return true;
		}
	}

	public static Job takeDone() {
		Job job=null;
		synchronized(doneJobs) {
			if(doneJobs.size()>0) {
				job=(Job)doneJobs.elementAt(0);
				doneJobs.removeElementAt(0);
			}
			return job;
		}
	}
	
	private static Job takePending() {
		Job job=null;
		synchronized(pendingJobs) {
			if(pendingJobs.size()>0) {
				job=(Job)pendingJobs.elementAt(0);
				pendingJobs.removeElementAt(0);
			}
			return job;
		}
	}
	
	// true when no job is queued and the worker is idle
	private boolean isIdle() {
		synchronized(pendingJobs) {
			return (pendingJobs.size() == 0)&&(!busy);
		}
	}
	
	private static boolean isDoneEmpty() {
		synchronized(doneJobs) {
			return doneJobs.size() == 0;
		}
	}
	
	public final void setEnabled(boolean e) {
		enabled = e;
		// Disabling blocks the caller, checking every 10 ms until nothing is queued and no job is
		// running. It then empties the done queue, so takeDone returns no results from before the
		// switch.
		if(!enabled) { // wait until the worker is idle, then drop the finished jobs
			while (!isIdle()) {
				try {
					Thread.sleep(10);
					Thread.yield();
				} catch (Exception e1) {}
			}		
			while (!isDoneEmpty()) {
				synchronized(doneJobs) {
					doneJobs.removeAllElements();
				}
			}			
		}
	}
	
	public final boolean addJob(byte kind, int startX, int startY, int endX, int endY,
		int speed, int level, int count, byte mode, boolean loop) {
		if (!enabled) {
			return false;
		}
		Job job=new Job();
		job.kind=kind;
		job.level=level;
		job.startX=startX;
		job.startY=startY;
		job.endX=endX;
		job.endY=endY;
		job.speed=speed;
		job.count=count;
		job.progress=0;
		job.mode=mode;
		job.loop=loop;
		job.step=0;
		job.parts=null;
		synchronized(pendingJobs) {
			pendingJobs.addElement(job);
			return true;
		}
	}
	
	@Override
	public final void run() {
		Job job;
		while ((instance != null) && (instance.running)) {
			while ((job = takePending()) != null) {
				instance.busy = true;
				// A job taken while disabled is removed from the pending queue but never reaches
				// the done queue.
				if (instance.enabled) {
					Segment startSeg = new Segment(job.startX, job.startY);
					Segment endSeg = new Segment(job.endX, job.endY);
					job.results = PathFinder.getInstance().findPath(job.kind, startSeg, endSeg);
					enqueueDone(job);
				}
			}
			// The busy flag is cleared only once the pending queue is drained, which is what
			// isIdle waits for.
			instance.busy = false;
			try {
				Thread.sleep(30);
				Thread.yield();
			} catch (Exception e1) {
			}
		}
		instance.finished = true;
	}
}
