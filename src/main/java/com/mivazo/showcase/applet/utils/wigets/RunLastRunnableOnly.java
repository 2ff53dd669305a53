package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * In order to exit quickly, it is very nice to permit the front end user of
 * an annoying little application to drop the exit and allow the users to be
 * editing while other side happenings clean up. However if sufficient work
 * ends up being drop on a runnable so that we run more than once, it is nice
 * to run the last one only, this class does that or does all of the backend
 * work in a pathological case of back to back exits or quick exits.
 */
public class RunLastRunnableOnly
{
	private List<Runnable> runnableList;
	private Runnable workerRunnable;
	private long sleepInterval;

	/**
	 * Construct and provide a sleepInterval that makes sense for the runnables
	 * that we expect to get. Often times there may be a few that we wish to drop
	 * and shouldn't be doing, explicitly specifying an interval means that we will
	 * as a matter of course always be at least that elapsed before running the last
	 * Runnable on the queue and will have dropped the ones we don't want to run.
	 */
	public RunLastRunnableOnly(long sleepInterval)
	{
		this.sleepInterval = sleepInterval;
		// The list is also used as the monitor for wait and notify, so all access below locks on
		// it.
		runnableList = Collections.synchronizedList(new LinkedList<Runnable>());
		workerRunnable = new WorkerRunnable();
		// Each instance starts its own worker thread, which loops forever.
		ShowcaseUtil.startNewMinPriorityThread(workerRunnable);
	}

	/**
	 * Call this form if you don't want to sleep at all.
	 */
	public RunLastRunnableOnly()
	{
		this(0);
	}
	
	private class WorkerRunnable implements Runnable
	{
		/**
		 * Runnable that does to the work of getting the runnables and throwing them aside.
		 */
		public void run()
		{
			while (true)
			{
				try
				{
					// Sleeping before draining lets runnables added meanwhile collapse: with a 500
					// ms interval, three adds during one sleep run only the third.
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException e)
				{
					// Can't stop me and hope you didn't try.
					ExceptionUtil.logException(e);
				}

				Runnable r;

				synchronized (runnableList)
				{
					while (runnableList.size() == 0)
					{
						try
						{
							// wait releases the lock; the loop rechecks the size after every
							// wakeup or interrupt.
							runnableList.wait();
						}
						catch (InterruptedException e)
						{
							continue;
						}
					}

					// Takes the newest runnable and discards all older ones still queued.
					r = runnableList.remove(runnableList.size() - 1);
					runnableList.clear();
				}

				// Runs outside the lock so add() never waits on a running job; a runnable must not
				// throw, or the worker loop ends.
				r.run();
			}
		}
	}

	/**
	 * Add a runnable to the exit quick queue so that someone else is delegated the
	 * responsibility of making this look like it is running sooner. It is queued on
	 * the caller's thread, so the last one added is the last one queued.
	 */
	public void add(final Runnable r)
	{
		synchronized (runnableList)
		{
			runnableList.add(r);
			// Wakes the single worker if it is waiting on the empty list.
			runnableList.notify();
		}
	}
}
