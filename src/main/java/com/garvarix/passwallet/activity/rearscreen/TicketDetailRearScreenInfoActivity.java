/*
 * Shows a pass's field text as HTML on the rear screen. onBSResume inflates the layout and binds
 * the WebView, then onHandleIntent takes the "Pass" extra, asks it for HTML through getFieldText
 * and loads that into the view.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.content.Intent;
import android.webkit.WebView;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.sdk.SdkPass;
import com.yotadevices.sdk.BSActivity;

import logging.Logger;

public class TicketDetailRearScreenInfoActivity extends BSActivity {
	
	private WebView infoWebView = null;
	
	@Override
	protected void onBSCreate() {
		super.onBSCreate();
		Logger.debug("TicketDetailRearScreenInfoActivity", "[YOTA] onBSCreate");
	}
	
	@Override
	protected void onBSResume() {
		super.onBSResume();
		Logger.debug("TicketDetailRearScreenInfoActivity", "[YOTA] onBSResume");
		this.setBSContentView(R.layout.ticket_detail_rear_screen_info);
		infoWebView = (WebView) this.findViewById(R.id.ticket_detail_rear_screen_info_webview);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		
		Logger.debug("TicketDetailRearScreenInfoActivity", "[YOTA] onHandleIntent");
		
		// An intent without "Pass" leaves the page unchanged. infoWebView is assigned only in
		// onBSResume.
		if( intent.hasExtra("Pass") ) {
			Logger.debug("TicketDetailRearScreenInfoActivity", "[YOTA] onHandleIntent contains pass");
			SdkPass pass = (SdkPass) intent.getParcelableExtra("Pass");
			String html = pass.getFieldText(true, false, 0xffffffff);
			// Loaded as UTF-8 text/html with null base and history URLs.
			infoWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}	

}
