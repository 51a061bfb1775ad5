/*
 * A single background thread that runs tasks in the order they were added. The running task stays
 * at the head of the queue until it ends, so the queue reads as non-empty while any work is in
 * progress. Listeners and each task's onDone are posted to the main looper. Because onDone is
 * posted before the task is removed, it runs before the listeners hear that the queue is empty.
 */
package com.fentavik.grocery.ui;

import android.os.Handler;
import android.os.Looper;

import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One background worker that runs queued tasks in order. Listeners hear on the main thread when
 * the queue turns non-empty and when it has emptied (the task running counts as queued).
 */
public class MightyAssyncTaskQueue
{
	public interface MightyQueueListener
	{
		public void onQueueStateChanged(boolean isEmpty);
	}

	protected static class Task
	{
		String _name;
		Runnable _task;
		Runnable _onDone;
	}

	private static final LinkedList<Task> _queue = new LinkedList<Task>();
	private static final ArrayList<MightyQueueListener> _listeners = new ArrayList<MightyQueueListener>();
	private static Thread _worker = null;
	private static Handler _handler = null;

	/**
	 * Queues the task; onDone (may be null) runs on the main thread after it.
	 */
	public static void addTask(String name, Runnable task, Runnable onDone)
	{
		Task t = new Task();
		t._name = name;
		t._task = task;
		t._onDone = onDone;
		boolean wasEmpty;
		synchronized (_queue)
		{
			// Checked before adding, so listeners hear "non-empty" only on the change from empty,
			// not once per task.
			wasEmpty = _queue.isEmpty();
			_queue.addLast(t);
			// The worker is created lazily on the first task and then reused. As a daemon it does
			// not keep the process alive.
			if (_worker == null)
			{
				_worker = new Thread(new Runnable()
				{
					public void run()
					{
						runQueue();
					}
				}, "MightyAssyncTaskQueue");
				_worker.setDaemon(true);
				_worker.start();
			}
			// Wakes the worker if it is waiting in runQueue for a task.
			_queue.notifyAll();
		}
		if (wasEmpty)
		{
			notifyListeners(false);
		}
	}

	private static void runQueue()
	{
		while (true)
		{
			Task t;
			synchronized (_queue)
			{
				while (_queue.isEmpty())
				{
					try
					{
						_queue.wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				// The task is read but not removed, so isQueueEmpty and a new addTask still see it
				// while it runs.
				t = _queue.getFirst();
			}
			try
			{
				t._task.run();
			}
			catch (RuntimeException e)
			{
				MightyLog.i("Background task failed: " + t._name + ": " + e);
			}
			if (t._onDone != null)
			{
				getHandler().post(t._onDone);
			}
			boolean isEmpty;
			synchronized (_queue)
			{
				// The task is removed only after it has run; isEmpty is taken under the same lock
				// so that a task added meanwhile is counted.
				_queue.removeFirst();
				isEmpty = _queue.isEmpty();
			}
			if (isEmpty)
			{
				notifyListeners(true);
			}
		}
	}

	private static synchronized Handler getHandler()
	{
		if (_handler == null)
		{
			_handler = new Handler(Looper.getMainLooper());
		}
		return _handler;
	}

	private static void notifyListeners(final boolean isEmpty)
	{
		getHandler().post(new Runnable()
		{
			public void run()
			{
				ArrayList<MightyQueueListener> listeners;
				synchronized (_listeners)
				{
					// Copies the list so a listener may unregister during its callback without
					// disturbing the loop.
					listeners = new ArrayList<MightyQueueListener>(_listeners);
				}
				for (MightyQueueListener l : listeners)
				{
					l.onQueueStateChanged(isEmpty);
				}
			}
		});
	}

	public static boolean isQueueEmpty()
	{
		synchronized (_queue)
		{
			return _queue.isEmpty();
		}
	}

	public static void registerListiner(MightyQueueListener listener)
	{
		synchronized (_listeners)
		{
			// Adding the same listener twice is ignored, so it is called once per change.
			if (!_listeners.contains(listener))
			{
				_listeners.add(listener);
			}
		}
	}

	public static void unregisterListiner(MightyQueueListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.remove(listener);
		}
	}
}
