/*
 * Lazy singleton notification that uses the launcher icon. Despite its name,
 * saveStackedNotifications saves nothing; it hides the ten notification ids 1000 to 1009 through
 * NotificationService.
 */
package com.garvarix.passwallet.platform;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.platform.utils.NotificationService;

public final class PassNearestNotification extends PassNotificationBase {
    
    private static PassNearestNotification instance = null;
    
    /**
     * Every caller gets the same instance, created on the first call.
     */
    public static PassNearestNotification loadStackedNotifications() {
    	
    	if (instance == null) {
    		instance = new PassNearestNotification();
    	}
    	return instance;
    }
    
    private PassNearestNotification() {
    	super(R.drawable.ic_launcher);
    }

	public final void saveStackedNotifications() {
		// The loop covers ids 1000+0 through 1000+9, that is 1000 to 1009.
		int nIdStart = 1000;
    	for (int i = 0; i < 10; i++) {
    		NotificationService.setNotificationVisible(nIdStart + i, false);
    	}
	}

}
