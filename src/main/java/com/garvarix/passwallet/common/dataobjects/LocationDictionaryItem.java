/*
 * Holds one pass location on top of StandardFieldDictionary: altitude, latitude, longitude,
 * relevant text, a source number and a modified time. Items come straight from JSON, or from a
 * PassLocation by first building a JSONObject and passing it to the same constructor, so both
 * paths share loadJson. distanceMeters gives the great-circle distance between two items. equals
 * requires the parent's check to pass and then compares every own field exactly.
 */
package com.garvarix.passwallet.common.dataobjects;

import com.garvarix.passwallet.sdk.datatype.PassLocation;

import org.json.JSONException;
import org.json.JSONObject;

import jsonutil.JsonReader2;
import app.text.StringAccumulator;

public class LocationDictionaryItem extends StandardFieldDictionary {

	private static final long serialVersionUID = 1L;
	
	private double mAltitude;
	private double mLatitude;
	private String mRelevantText;
	private double mLongitude;
	/**
	 * Source defaults to 0; fromLocationData fills it from PassLocation.getQuality.
	 */
	private int mSource = 0;
	private long mModifiedDate;

	public LocationDictionaryItem(JSONObject jsonObject) {
		super(jsonObject);
		// The parent constructor runs first with the same object, then loadJson fills this class's
		// own fields.
		loadJson(jsonObject);
	}

	public static double distanceMeters(LocationDictionaryItem a, LocationDictionaryItem b) {
		double radius = 6366000; //meters
		// degrees to radians
		double lat1 = a.getLatitude()/57.2940041824623;
	    double long1 = a.getLongitude()/57.2940041824623;
	    double lat2 = b.getLatitude()/57.2940041824623;
	    double long2 = b.getLongitude()/57.2940041824623;
	    
	    // Compute using law of cosines
	    double d = Math.acos(Math.max(-1.0, Math.min(1.0,
	                         Math.cos(lat1)*Math.cos(long1)*
	                         Math.cos(lat2)*Math.cos(long2) +
	                         Math.cos(lat1)*Math.sin(long1)*
	                         Math.cos(lat2)*Math.sin(long2) +
	                         Math.sin(lat1)*Math.sin(lat2)))) * radius;
	    
	    // The cosine sum is clamped to [-1, 1] before acos, so rounding error near identical or
	    // opposite points cannot push it out of range and give NaN; the angle is then scaled by
	    // the radius. For two identical points the sum is 1, acos gives 0 and the distance is 0
	    // meters.
	    return d;
	}
	
	public static LocationDictionaryItem fromLocationData(PassLocation location) {
		LocationDictionaryItem ld = null;
		
		// On a JSONException the stack trace is printed and null is returned, so callers must
		// check the result.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("altitude", location.getAltitude());
			jsonObject.put("latitude", location.getLatitude());
			jsonObject.put("longitude", location.getLongitude());
			jsonObject.put("relevantText", location.getLabel());
			// The PassLocation quality is stored under source and its timestamp under
			// modifiedDate, the keys loadJson reads.
			jsonObject.put("source", location.getQuality());
			jsonObject.put("modifiedDate", location.getTimestamp());
			
			ld = new LocationDictionaryItem(jsonObject);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ld;
	}

	public int getSource() {
		return mSource;		
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// Coordinates are written as strings through String.valueOf, while source and modifiedDate
		// stay numeric; for example a latitude of 51.5 is written as "51.5".
		jsonObject.put("altitude", String.valueOf(mAltitude));
		jsonObject.put("latitude", String.valueOf(mLatitude));
		jsonObject.put("longitude", String.valueOf(mLongitude));
		jsonObject.put("relevantText", mRelevantText);
		jsonObject.put("source", mSource);
		jsonObject.put("modifiedDate", mModifiedDate);
		 
		return jsonObject;
	}

	@Override
	public void loadJson(JSONObject jsonObject) {
		// Missing numeric keys become 0 or 0L through the defaults passed to JsonReader2.
		mAltitude = JsonReader2.getDouble(jsonObject, "altitude", 0.0); 
		mLatitude = JsonReader2.getDouble(jsonObject, "latitude", 0.0);
		mLongitude = JsonReader2.getDouble(jsonObject, "longitude", 0.0);
		mRelevantText = JsonReader2.getString(jsonObject, "relevantText");
		mSource = JsonReader2.getInt(jsonObject, "source", 0);
		mModifiedDate = JsonReader2.getLong(jsonObject, "modifiedDate", 0L);
	}

	@Override
	public boolean equals (Object object) {
       	boolean retval = false;
       	
       	if (object != null) {
       		if (object instanceof LocationDictionaryItem) {
       			LocationDictionaryItem a = (LocationDictionaryItem) object;
       			
       			// The parent's equals must hold first. The doubles are then compared with ==, so
       			// values that differ only by rounding, such as 0.1 + 0.2 and 0.3, count as
       			// different.
       			if (super.equals(object)) {			    	
       				if (	(this.mRelevantText.equals(a.mRelevantText) &&
       					    (this.mAltitude == a.mAltitude) &&
       					    (this.mLatitude  == a.mLatitude) && 
       					    (this.mLongitude == a.mLongitude) &&
       					    (this.mSource == a.mSource) &&
       					    (this.mModifiedDate == a.mModifiedDate)))
       			        retval = true;
       			}
       		}
       	}
       	
       	return retval;
    }

	@Override
	public String toString() {
		// Like the other items, the text uses CRLF line breaks.
		StringAccumulator sa = new StringAccumulator("\r\n");				
		
		sa.append("Location \r\n");
		
		sa.append("    Altitude:     " + mAltitude + " \r\n");
		sa.append("    Latitude:     " + mLatitude + " \r\n");
		sa.append("    Longitude:    " + mLongitude + " \r\n");
		sa.append("    RelevantText: " + mRelevantText + " \r\n");
		sa.append("    Source: " + mSource + " \r\n");
		sa.append("    ModifiedDate: " + mModifiedDate + " \r\n");
		return sa.getText();
	}

	public double getAltitude() {
		return mAltitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public long getModifiedDate() {
		return mModifiedDate;
	}

	public String getRelevantText() {
		return mRelevantText;
	}	
}
