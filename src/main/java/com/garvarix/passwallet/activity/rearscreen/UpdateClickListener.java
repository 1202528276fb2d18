/*
 * Forwards clicks on its view to the rear-screen activity's update handler, without the view.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class UpdateClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenActivity owner;

	UpdateClickListener(TicketDetailRearScreenActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickUpdate();
	}
}
