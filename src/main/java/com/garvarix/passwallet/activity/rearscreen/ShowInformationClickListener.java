/*
 * Forwards clicks on its view to the rear-screen activity's show-information handler, without the
 * view.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class ShowInformationClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenActivity owner;

	ShowInformationClickListener(TicketDetailRearScreenActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickShowInformation();
	}
}
