/*
 * Holds the barcode data of a pass as strings (message, format name, message encoding and
 * alternative text) and reads and writes them as a JSONObject. The only constructor fills every
 * field from JSON through readFromJson. getBarcodeFormat turns the stored format name into a
 * Pass.PKBarcodeFormat constant.
 */
package com.garvarix.passwallet.common.dataobjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.text.StringAccumulator;

public class BarcodeDictionaryItem implements Serializable,  JsonProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These empty-string defaults are replaced by whatever readFromJson reads, since the
	 * constructor always calls it.
	 */
	private String mAltText = "";
	private String mFormat = "";
	private String mMessage = "";
	private String mMessageEncoding = "";

	public BarcodeDictionaryItem(JSONObject jsonObject) {
		readFromJson(jsonObject);
	}
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// All four keys are always written, even when a value is an empty string.
		jsonObject.put("message", mMessage);
		jsonObject.put("format", mFormat);
		jsonObject.put("messageEncoding", mMessageEncoding);
		jsonObject.put("altText", mAltText);
		
		return jsonObject;
	}
	public void readFromJson(JSONObject jsonObject) {
		mAltText = JsonReader2.getString(jsonObject, "altText");
		mFormat = JsonReader2.getString(jsonObject, "format");
		mMessage = JsonReader2.getString(jsonObject, "message");
		mMessageEncoding = JsonReader2.getString(jsonObject, "messageEncoding");
	}

	public String getAltText() {
		return mAltText;		
	}

	public Pass.PKBarcodeFormat getBarcodeFormat() {
		// Enum.valueOf needs the exact constant name: a string matching no constant throws
		// IllegalArgumentException, and a null format throws NullPointerException.
		return Pass.PKBarcodeFormat.valueOf(mFormat);		
	}

	public String getMessage() {
		return mMessage;		
	}

	@Override
	public boolean equals (Object object) {
   	boolean retval = false;
   	if (object != null) {
   		if (object instanceof BarcodeDictionaryItem) {
   			BarcodeDictionaryItem a = (BarcodeDictionaryItem) object;
   			
   			// Two items are equal only when all four strings match exactly with String.equals,
   			// case included.
   			if (	this.mAltText.equals(a.mAltText) &&
   					this.mFormat.equals(a.mFormat) &&
   					this.mMessage.equals(a.mMessage) &&
   					this.mMessageEncoding.equals(a.mMessageEncoding))
   			        retval = true;
   		}
   	}
   	return retval;
   }

	public String getFormat() {
		return mFormat;
	}

	@Override
	public String toString() {
		StringAccumulator sa = new StringAccumulator("\r\n");				
		
		sa.append("BarcodeDictionary \r\n");
		
		sa.append("    AltText:         " + mAltText + " \r\n");
		sa.append("    Format :         " + mFormat + " \r\n");
		sa.append("    Message:         " + mMessage + " \r\n");
		sa.append("    MessageEncoding: " +  mMessageEncoding + " \r\n");
		
		return sa.getText();
	}
}
