package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.ShowcaseUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A very simple class that keeps a worker thread and runs done work in order received.
 */
public class SerializedRunnableQueue
{
	private List<Runnable> runnableList;
	private Runnable workerRunnable;

	/**
	 * Construct and turn loose.
	 */
	public SerializedRunnableQueue()
	{
		runnableList = Collections.synchronizedList(new LinkedList<Runnable>());
		workerRunnable = new WorkerRunnable();
		ShowcaseUtil.startNewMinPriorityThread(workerRunnable);
	}

	private class WorkerRunnable implements Runnable
	{
		/**
		 * Runnable that does to the work of running ther things in order of submission.
		 */
		public void run()
		{
			while (true)
			{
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

					// Removing from the head gives first-in, first-out order.
					r = runnableList.remove(0);
				}

				// Runs outside the lock so add() is not blocked; jobs run one at a time on this
				// one thread.
				r.run();
			}
		}
	}

	/**
	 * Add a runnable to the queue and return immediately. The runnable is handed
	 * to the queue on the caller's thread, so runnables run in the order added.
	 */
	public void add(final Runnable r)
	{
		synchronized (runnableList)
		{
			runnableList.add(r);
			runnableList.notify();
		}
	}
}
