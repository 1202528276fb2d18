/*
 * Shows a pass's barcode on the rear screen. onBSResume inflates the layout and binds
 * barcodeImage, then onHandleIntent reads the "Pass" extra, renders its bitmap at
 * ScreenConfig.barcodeWidth by barcodeHeight and sets it. Nothing is saved across recreation, so
 * the barcode comes only from an incoming intent.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.ScreenConfig;
import com.garvarix.passwallet.sdk.SdkPass;
import com.yotadevices.sdk.BSActivity;

import logging.Logger;

public class TicketDetailRearScreenBarcodeActivity extends BSActivity {

	private ImageView barcodeImage = null;

	/**
	 * Only logs, and onBSResume gives the barcode view a BarcodeClickListener built with this
	 * activity.
	 */
	void onClickMainImage(View view) {
		Logger.debug(getClass().getName(), "[YOTA] onClickMainImage");
	}
	
	@Override
	protected void onBSCreate() {
		super.onBSCreate();
		Logger.debug("TicketDetailRearScreenBarcodeActivity", "[YOTA] onBSCreate");
	}
	
	@Override
	protected void onBSResume() {
		super.onBSResume();
		Logger.debug("TicketDetailRearScreenBarcodeActivity", "[YOTA] onBSResume");
		this.setBSContentView(R.layout.ticket_detail_rear_screen_barcode);
		barcodeImage = (ImageView) this.findViewById(R.id.rearscreen_barcode);
		barcodeImage.setOnClickListener(new BarcodeClickListener(this));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		
		Logger.debug("TicketDetailRearScreenBarcodeActivity", "[YOTA] onHandleIntent");
		
		// Writes into barcodeImage, which is assigned only in onBSResume. An intent without "Pass"
		// leaves the current image in place.
		if( intent.hasExtra("Pass") ) {
			Logger.debug("TicketDetailRearScreenBarcodeActivity", "[YOTA] onHandleIntent contains pass");
			SdkPass pass = (SdkPass) intent.getParcelableExtra("Pass");
			Bitmap barcode = pass.getBitmap(ScreenConfig.barcodeWidth, ScreenConfig.barcodeHeight, true);
			barcodeImage.setImageBitmap(barcode);
		}
	}
	
	/**
	 * Only logs around the superclass calls and stores no pass.
	 */
	@Override
	protected void onBSSaveInstanceState(Bundle outBsState) {
		super.onBSSaveInstanceState(outBsState);
		
		Log.d("TicketDetailRearScreenBarcodeActivity", "[YOTA] onBSSaveInstanceState");
	}
	
	@Override
	protected void onBSRestoreInstanceState(Bundle inBsState) {
		super.onBSRestoreInstanceState(inBsState);
		
		Log.d("TicketDetailRearScreenBarcodeActivity", "[YOTA] onBSRestoreInstanceState");
	}
	
}
