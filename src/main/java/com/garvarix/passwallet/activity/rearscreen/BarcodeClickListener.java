/*
 * Forwards clicks on its view to the barcode activity's main-image handler, passing the clicked
 * view along.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.view.View;

class BarcodeClickListener implements View.OnClickListener {

	private final TicketDetailRearScreenBarcodeActivity owner;

	BarcodeClickListener(TicketDetailRearScreenBarcodeActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.onClickMainImage(view);
	}
}
