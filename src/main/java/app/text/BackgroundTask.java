package app.text;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import core.BackgroundWork;

public abstract class BackgroundTask implements BackgroundWork
{
	public AsyncTask<Void, Object, Object> task = null;
	public volatile boolean running = false;
	public volatile boolean finished = false;
	public boolean useThreadPool = false;
	
	
	/**
	 * When set, every task runs on the shared thread pool.
	 */
	public static boolean globalThreadPool = false;
	
	
	@SuppressLint("NewApi")
	public void execute()
	{
		// Reset on every call so a reused instance reports unfinished again.
		finished = false;
		
		task = new AsyncTask<Void, Object, Object>()
		{
			@Override
			public Object doInBackground(Void... arg)
			{
				// Set on the worker thread and cleared on the main thread, which is why the flag
				// is volatile.
				running = true;
				Object ret = run();
				return ret;
			}
			
			@Override
			public void onCancelled(Object result)
			{
				// AsyncTask calls this instead of onPostExecute after cancellation, so only one of
				// onCancel and onComplete runs per execution.
				running = false;
				BackgroundTask.this.onCancel();
			}
			
			@Override
			public void onPostExecute(Object result)
			{
				running = false;
				BackgroundTask.this.onComplete(result);
				
			}
		};
		
		// Either flag selects the concurrent pool. The static flag overrides a per-task false.
		if (globalThreadPool || useThreadPool)
		{
			// Thread pool that executes tasks concurrently:
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		}
		else
		{
			// Single thread pool that executes tasks in series:
			task.execute(null);
		}
		
	}
	
}
