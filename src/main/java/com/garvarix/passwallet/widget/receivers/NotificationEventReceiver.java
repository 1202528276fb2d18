/*
 * Routes notification broadcasts by action. Dismiss and update actions for passes go to
 * NearestPassService. The beacon-notification dismiss action is handed to BeaconService as a
 * started service. Any other action, or a null action, is ignored.
 */
package com.garvarix.passwallet.widget.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.ibeacon.BeaconService;
import com.garvarix.passwallet.widget.NearestPassService;

import logging.Logger;

public class NotificationEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Logger.d("NotificationEventReceiver",
				"Received intent " + intent + " so calling service...");

		String action = intent.getAction();
		if (action != null
				&& ("com.garvarix.passwallet.NOTIFICATION_DISMISSED"
						.equals(action) || "com.garvarix.passwallet.NOTIFICATION_UPDATE"
						.equals(action))) {
			NearestPassService.handleIntent(ctx, intent);
		} else if (action != null && "com.garvarix.passwallet.IBEACON_NOTIFICATION_DISMISSED"
				.equals(action)) {
			// The copy keeps the original action and extras, and setClass turns it into an
			// explicit intent for BeaconService.
			Intent service = new Intent(intent);
			service.setClass(ctx, BeaconService.class);
			ctx.startService(service);
		}
	}
}
