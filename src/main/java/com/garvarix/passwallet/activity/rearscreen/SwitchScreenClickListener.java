/*
 * Forwards clicks on its view to the rear-screen activity's switch-screen handler, without the
 * view.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class SwitchScreenClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenActivity owner;

	SwitchScreenClickListener(TicketDetailRearScreenActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickSwitchScreen();
	}
}
