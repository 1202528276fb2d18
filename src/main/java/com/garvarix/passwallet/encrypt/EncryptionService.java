/*
 * Runs pass-data encryption or decryption as a started service and reports progress in a
 * notification. onStartCommand reads the requested operation, registers this service as the
 * callback of the shared EncryptionManager and starts the job unless one is already running. The
 * callbacks all use notification id 83572: the start callbacks make the service foreground with it
 * at 0%, the progress callbacks replace it, and the finish callbacks cancel it, unregister and
 * stop the service. initialize clears that id without a running service.
 */
package com.garvarix.passwallet.encrypt;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.ui.main.MainActivity;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class EncryptionService extends Service implements EncryptionCallback {

	EncryptionManager encryptionManager = null;

	/**
	 * Returns null, so the service can't be bound and is driven only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void initialize() {
		NotificationManager nm = (NotificationManager) AppContext.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(83572);
	}

	@Override
	public int onStartCommand(Intent arg0, int arg1, int arg2) {
		// 1 = encrypt, 2 = decrypt
		int operation = arg0.getIntExtra("encryption", 0);
		encryptionManager = EncryptionManager.getInstance();
		if (operation == 1) {
			// While a job is running the request is refused with a toast and the service stops
			// itself.
			if (!encryptionManager.isWorking()) {
				encryptionManager.registerCallback(this);
				encryptionManager.encrypt();
			} else {
				Toast.makeText(this, "already working", Toast.LENGTH_LONG)
						.show();
				stopSelf();
			}
		} else if (operation == 2) {
			if (!encryptionManager.isWorking()) {
				encryptionManager.registerCallback(this);
				encryptionManager.decrypt();
			} else {
				Toast.makeText(this, "already working", Toast.LENGTH_LONG)
						.show();
				stopSelf();
			}
		}
		// With START_NOT_STICKY the system does not restart the service after its process is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public final void showEncryptingProgress(int progress) {
		Notification not = buildProgressNotification(
				getString(R.string.encrypting_data), progress);
		NotificationManager not_manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reusing the foreground id makes each update replace the existing notification.
		not_manager.notify(83572, not);
	}

	@Override
	public final void onEncryptionFinished() {
		NotificationManager not_manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		not_manager.cancel(83572);
		encryptionManager.unregisterCallback(this);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * The annotation covers FLAG_ACTIVITY_CLEAR_TASK, which the platform added in API level 11.
	 * Tapping opens MainActivity in a fresh task, and FLAG_CANCEL_CURRENT replaces any earlier
	 * matching PendingIntent.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification buildProgressNotification(String title, int percents) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews rv = new RemoteViews(AppContext.getContext().getPackageName(),
				R.layout.notification_progress);

		// The bar's maximum is 100, so percents is a percentage, and 40 fills 40% of the bar.
		// Passing false keeps the bar determinate.
		rv.setProgressBar(R.id.progress_bar, 100, percents, false);
		rv.setTextViewText(R.id.title, title);
		rv.setImageViewResource(R.id.image, R.drawable.ic_launcher);

		Notification n = new Notification();
		n.contentView = rv;
		n.contentIntent = pendingIntent;
		n.icon = R.drawable.ic_launcher;
		return n;
	}

	@Override
	public final void showDecryptingProgress(int progress) {
		Notification not = buildProgressNotification(
				getString(R.string.decrypting_data), progress);
		NotificationManager not_manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		not_manager.notify(83572, not);
	}

	@Override
	public final void onDecryptionFinished() {
		NotificationManager not_manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		not_manager.cancel(83572);
		stopForeground(true);
		encryptionManager.unregisterCallback(this);
		stopSelf();
	}

	@Override
	public final void startEncryptingForeground() {
		startForeground(83572,
				buildProgressNotification(
						getString(R.string.encrypting_data), 0));
	}

	@Override
	public final void startDecryptingForeground() {
		startForeground(83572,
				buildProgressNotification(
						getString(R.string.decrypting_data), 0));
	}

}
