/*
 * Shows the splash layout. When the base class calls scheduleMainStart, it queues a task two
 * seconds later and a startup check through UiThread. startMainActivity replaces the whole task
 * with the main screen.
 */
package com.garvarix.passwallet.activity;

import com.garvarix.passwallet.ui.main.MainActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.platform.UiThread;

import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;

public class SplashScreenActivity extends PassActivityBase
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		screenName = "SplashScreenActivity";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		setRootLayout(R.id.splash_layout);
	}

	// opens the main screen as a fresh task and closes the splash screen
	final void startMainActivity()
	{
		try
		{
			Intent intent = new Intent(this, MainActivity.class);
			// Clearing the task means Back from the main screen does not return to the splash.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		catch (Exception e)
		{
			DebugLog.log("SplashScreenActivity", "Startup exception caught - logging");
			DebugLog.log("SplashScreenActivity", e.toString());
			e.printStackTrace();
			DebugLog.reportError("App start failure", e.toString(), "SplashScreenActivity");
		}
	}

	@Override
	protected final void scheduleMainStart()
	{
		super.scheduleMainStart();
		
		// The Handler uses the current thread's looper and runs the task after 2000 ms.
		new Handler().postDelayed(new MainStartDelay(this), 2000L);
		UiThread.post(new StartupCheck(this));
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
}
