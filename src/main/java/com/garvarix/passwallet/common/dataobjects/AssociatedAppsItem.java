/*
 * Holds one associated app entry, a title plus store identifiers for Google Play and Amazon, and
 * converts it to and from a JSONObject. It can be built directly or from JSON, in which case
 * readFromJson fills all three fields. toJson writes back only the fields that are non-null, and
 * equality compares all three fields, treating two nulls as equal.
 */
package com.garvarix.passwallet.common.dataobjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.text.StringAccumulator;

public class AssociatedAppsItem implements Serializable,  JsonProvider {

	private static final long serialVersionUID = 1L;
	
	private String mTitle = null;
	private String mIdGooglePlay = null;
	private String mIdAmazon = null;

	/**
	 * The Google Play id comes before the Amazon id in the parameter list, so callers must pass
	 * them in that order.
	 */
	public AssociatedAppsItem(String title, String idGooglePlay, String idAmazon) {
		mTitle = title;
		mIdAmazon = idAmazon;
		mIdGooglePlay = idGooglePlay;
	}

	public AssociatedAppsItem(JSONObject jsonObject) {
		readFromJson(jsonObject);
	}
    /**
     * Null-safe string comparison: two nulls give true, exactly one null gives false, and
     * otherwise String.equals decides; for example (null, "x") is false and ("x", "x") is true.
     */
    public static boolean equalOrBothNull(String a, String b) {
    	boolean retval = false;
    	
    	if ((a == null) && (b == null)) {
		   retval = true;
    	} else {
    	   if ((a != null) && (b != null))
    	      retval = a.equals(b);
    	}
   	return retval;
    }
    
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// Null fields are skipped rather than written, so the JSON holds only the keys that were
		// set.
		if (mTitle != null)
			jsonObject.put("title", mTitle);
		
		if (mIdGooglePlay != null)
			jsonObject.put("idGooglePlay", mIdGooglePlay);
		
		if (mIdAmazon != null)
			jsonObject.put("idAmazon", mIdAmazon);
		
		return jsonObject;
	}
	public void readFromJson(JSONObject jsonObject) {
		mTitle = JsonReader2.getString(jsonObject, "title");
		mIdGooglePlay = JsonReader2.getString(jsonObject, "idGooglePlay");
		mIdAmazon = JsonReader2.getString(jsonObject, "idAmazon");		
	}

	public String getIdAmazon() {
		return mIdAmazon;
	}

	public String getIdGooglePlay() {
		return mIdGooglePlay;
	}

	/**
	 * Gives an empty string instead of null so callers can use the id without a null check.
	 */
	public String getIdGooglePlayOrEmpty() {
		if (mIdGooglePlay == null)
		   return "";
		else
		   return mIdGooglePlay;
	}
    @Override
    public boolean equals (Object object) {
    	boolean retval = false;
    	if (object != null && object instanceof AssociatedAppsItem) {
    		AssociatedAppsItem device = (AssociatedAppsItem) object;
    		// All three fields must match, each through equalOrBothNull, so an item with a null
    		// Amazon id equals another only if that one's Amazon id is also null.
    		if (equalOrBothNull(mTitle, device.mTitle) &&
    			equalOrBothNull(mIdGooglePlay, device.mIdGooglePlay) &&
    			equalOrBothNull(mIdAmazon, device.mIdAmazon))
			   retval = true;
		}
    	return retval;
    }

	public String getTitle() {
		return mTitle;
	}


	@Override
	public String toString() {
		// The text uses CRLF line breaks, and string concatenation prints any null field as the
		// word null.
		StringAccumulator sa = new StringAccumulator("\r\n");				
		sa.append("AssociatedAppsItem \r\n");
		sa.append("    title:  " + mTitle + " \r\n");
		sa.append("    idGooglePlay:     " + mIdGooglePlay + " \r\n");
		sa.append("    idAmazon:    " + mIdAmazon + " \r\n");

		return sa.getText();
	}
}
