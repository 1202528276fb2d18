/*
 * Runs a subclass's run() on the AsyncTask thread pool and hands its result to the subclass's
 * onPostExecute, or to onCancelled after a cancel, with running true while the work is in
 * progress. A static Handler, set through setHandler, is shared by every task for delayed starts
 * and for posting code to the UI thread; executeDelayed needs it set first.
 */
package app.canvas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import errors.ErrorLog;
import logging.Logger;
import tasks.TaskCallbacks;

public abstract class BackgroundTask implements TaskCallbacks {
	/**
	 * Set true on the worker thread when run starts and false in whichever completion callback
	 * runs.
	 */
	public volatile boolean running = false;
	/**
	 * Kept apart from AsyncTask's own flag; run() has to poll isCancelled to stop early.
	 */
	public volatile boolean cancelled = false;
	public AsyncTask<Void, Object, Object> task = null;
	public static Handler handler;
	
	private void executeTask() {
		execute();
	}
	
	@SuppressLint("NewApi")
	public void execute() {
		// Reset so a task can be executed again after a cancel.
		cancelled = false;
		task = new AsyncTask<Void, Object, Object>() {
		    @Override
		    public Object doInBackground(Void... param) {
		    	setRunning(true);
		    	return run();
		    }
		    
		    @Override
		    public void onCancelled(Object result) {
		    	setRunning(false);
		    	BackgroundTask.this.onCancelled();
		    }
		    
		    @Override
		    public void onPostExecute(Object result) {
		    	setRunning(false);
		    	BackgroundTask.this.onPostExecute(result);
		    }
		 };

		 // The thread pool executor lets tasks run in parallel rather than one after another.
		 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	public static void setHandler(Handler uiHandler) {
		handler = uiHandler;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	private boolean setRunning(boolean newValue) {
		this.running = newValue;
		return newValue;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void cancel() {
		cancelled = true;
		if(task != null) {
			Logger.debug("RavRunnable", "cancel()");
			// false does not interrupt a running run(); AsyncTask then calls onCancelled instead
			// of onPostExecute.
			task.cancel(false);
		}
	}
	
	public static Handler getHandler() {
		return handler;
	}
	
	public static void postToHandler(Runnable runnable) {
		if(handler != null) {
			handler.post(runnable);
		} else
			ErrorLog.log("RavRunnable", "No handler to run code");
	}
	
	/**
	 * handler is used directly, so setHandler must have been called first.
	 */
	public void executeDelayed(int delay) {
		Runnable r = () -> executeTask();
		handler.postDelayed(r, delay);
	}
	
	/**
	 * A null headObject does nothing; an Activity runs the code through its own UI thread call,
	 * and anything else falls back to the shared handler.
	 */
	public static void runOnUiThread(Runnable runnable, Object headObject) {
		if(headObject != null) {
			if(headObject instanceof Activity) {
				((Activity)headObject).runOnUiThread(runnable);
			} else {
				if(handler != null) {
					handler.post(runnable);
				} else
					ErrorLog.log("RavRunnable", "runOnUiThread called with object other than activity");
			}
		}
	}
}
