/*
 * Forwards clicks on its view to the rear-screen activity's main-image handler, passing the
 * clicked view along.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class MainImageClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenActivity owner;

	MainImageClickListener(TicketDetailRearScreenActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickMainImage(view);
	}
}
