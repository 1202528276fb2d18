/*
 * Forwards clicks on its view to the rear-screen activity's delete handler, without the view.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenActivity owner;

	DeleteClickListener(TicketDetailRearScreenActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickDelete();
	}
}
