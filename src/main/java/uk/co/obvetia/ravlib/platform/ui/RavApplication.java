/*
 * Application subclass that publishes the application context and a main-thread Handler at
 * startup, and counts started activities to send local broadcasts when the app becomes active or
 * inactive. The constructor records the instance, and onCreate hands its application context to
 * AppContext before anything else reads it. The tracked activity base classes call appActive and
 * appInactive from onStart and onStop.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.canvas.BackgroundTask;

public class RavApplication extends Application {
	public RavApplication() {
		instance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    AppContext.setContext(instance.getApplicationContext());
		// A Handler built with no Looper binds to the current thread's looper, and
		// Application.onCreate runs on the main thread.
		BackgroundTask.setHandler(new Handler());
	}
	
	public static Context getContext() {
		return AppContext.getContext();
	}

	// Number of started activities; broadcasts when the last one stops
	private static int activeCount = 0;
	/**
	 * Example: with two started activities the count is 2; one stop leaves 1 and sends nothing,
	 * and the second stop reaches 0 and broadcasts. The greater-than-zero guard keeps an unmatched
	 * call from pushing the count below zero.
	 */
	public static void appInactive() {
		if (activeCount > 0 && --activeCount <= 0) {
			LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("com.garvarix.onapplicationinactive"));
		}
	}
	
	// Broadcasts when the first activity starts
	public static void appActive() {
		// Example: going from 0 to 1 sends the active broadcast; later starts raise the count
		// without broadcasting.
		if (++activeCount == 1) {
			LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(new Intent("com.garvarix.onapplicationactive"));
		}
	}
	
	private static RavApplication instance = null;
}
