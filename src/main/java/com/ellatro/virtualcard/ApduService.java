package com.ellatro.virtualcard;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Host card emulation service that passes command APDUs to the loaded VirtualCard through an
 * ApduHandler.
 */
public class ApduService extends HostApduService {
	
	/**
	 * ISO 7816-4 command APDU
	 */
	private static final byte[] selectCommand = new byte[] {
		(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, // Selects by DF name
		(byte)0x0E, // 14 bytes of name data follow
		(byte)0x32, (byte)0x50, (byte)0x41, (byte)0x59, // 2PAY
		(byte)0x2E, (byte)0x53, (byte)0x59, (byte)0x53, // .SYS
		(byte)0x2E, (byte)0x44, (byte)0x44, (byte)0x46, // .DDF
		(byte)0x30, (byte)0x31, // 01
		(byte)0x00  // Expected length of data in returned response APDU
	};
	
	/**
	 * ISO 7816-4 response APDU
	 */
	private static final byte[] selectResponse = new byte[] {
		// FCI Template
		(byte)0x6F, // Tag
		(byte)0x15, // Length
		// DF Name
		(byte)0x84, // Tag
		(byte)0x0E, // Length
		// 2PAY.SYS.DDF01
		(byte)0x32, (byte)0x50, (byte)0x41, (byte)0x59,
		(byte)0x2E, (byte)0x53, (byte)0x59, (byte)0x53,
		(byte)0x2E, (byte)0x44, (byte)0x44, (byte)0x46,
		(byte)0x30, (byte)0x31,
		// More information follows
		(byte) 0xA5,
		(byte) 0x03,
		(byte) 0xBF,
		(byte) 0x0C,
		(byte) 0x00,
		// End
		(byte)0x90, 
		(byte)0x00
	};
	
	/**
	 * ISO 7816-4 response APDU
	 */
	private static final byte[] noCardResponse = new byte[] {
		// FCI Template
		(byte)0x6F, // Tag
		(byte)0x00  // Length
	};
	
	/**
	 * ISO 7816-4 response APDU
	 */
	private static final byte[] initFailedResponse = new byte[] {
		// FCI Template
		(byte)0x6F, // Tag
		(byte)0x01  // Length
	};
	
	/**
	 * ISO 7816-4 response APDU
	 */
	private static final byte[] transceiveFailedResponse = new byte[] {
		// FCI Template
		(byte)0x6F, // Tag
		(byte)0x02  // Length
	};
	
	/**
	 * Static, so a card set through setVirtualCard is shared by every instance of this service.
	 */
	private static VirtualCard virtualCard = null;
	private static Intent cardIntent = null;
	
	private ApduHandler apduHandler = null;
	private Thread apduThread = null;
	
	public static void setVirtualCard(VirtualCard vcard) {
		// Pass the loaded VirtualCard to the ApduService
		ApduService.virtualCard = vcard;
	}
	
	public static void setCardIntent(Intent intent) {
		// Pass the card Intent to the ApduService
		ApduService.cardIntent = intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	@Override
	public byte[] processCommandApdu(byte[] apduCommand, Bundle extras) {
		// Returning null tells the platform that no response is given now.
		byte[] apduResponse = null;
		
		// If there is a valid load
		if (ApduService.virtualCard != null && !ApduService.virtualCard.getBusyFlag()) {
			// If an ApduHandler doesn't exist, create one and start it
			if (this.apduHandler == null) {
				// Created once per session; onDeactivated clears it, so the next APDU builds a new
				// one.
				this.apduHandler = new ApduHandler((short)0, this);
				try {
					this.apduHandler.init();
					ApduService.virtualCard.attachHandler(this.apduHandler);
				} catch (IOException ex) {
					// The handler field stays set even when init or attach fails.
					apduResponse = ApduService.initFailedResponse;
				}
			}

			// If the method call hasn't errored yet
			if (apduResponse == null) {
				// Hand the APDU to the handler, which processes it on its own thread
				try {
					// The thread is kept so onDeactivated can tell whether processing is still
					// running.
					this.apduThread = this.apduHandler.processApdu(apduCommand);
				} catch (IOException ex) {
					apduResponse = ApduService.transceiveFailedResponse;
				}
			}
		} else {	
			// Broadcast a card state error
			Intent intent = new Intent();
			// Sent both when no card is loaded and when the card is busy; in the busy case the
			// response stays null.
			intent.setAction("com.ellatro.virtualcard.ApduService.CARD_STATE_ERROR");
			sendBroadcast(intent);
			
			// If the card hasn't been loaded, error and respond with 
			// "No load".
			if (ApduService.virtualCard == null) {
				// The match must be exact, trailing length byte included; any other command gets
				// noCardResponse.
				if (Arrays.equals(ApduService.selectCommand, apduCommand)) {
					apduResponse = ApduService.selectResponse;
				} else {
					apduResponse = ApduService.noCardResponse;
				}
			} 
		}
		
		return apduResponse;
	}

	@Override
	public void onDeactivated(int reason) {
		// A handler with a running thread is cancelled, any other is closed. Either way it is
		// dropped.
		if (this.apduHandler != null) {
			if (this.apduThread != null && this.apduThread.isAlive()) {
				try {
					this.apduHandler.cancel();
				} catch (IOException ex) {}
			} else {
				try {
					this.apduHandler.close();
				} catch (IOException ex) {}
			}
			this.apduHandler = null;
		}
		if (ApduService.cardIntent != null) {
			// Runs after every deactivation while a card Intent is set.
			this.startActivity(ApduService.cardIntent);
		}
	}
	
	void disconnectSession(String message) {
		if (this.apduHandler != null) {
			// Attempt to end the sessions
			try {
				this.apduHandler.cancel();
			} catch (IOException ex) {}
		}
	}
}
