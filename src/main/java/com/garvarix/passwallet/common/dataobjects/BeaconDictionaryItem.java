/*
 * Reads and writes the beacon fields inherited from Beacon2 (relevant text, proximity UUID, major
 * and minor) as a JSONObject with matching key names. The constructor fills them from JSON through
 * readFromJson.
 */
package com.garvarix.passwallet.common.dataobjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonProvider;
import com.garvarix.passwallet.sdk.datatype.Beacon2;
import jsonutil.JsonReader2;

public class BeaconDictionaryItem extends Beacon2 implements Serializable, JsonProvider {

	private static final long serialVersionUID = 1L;

	public BeaconDictionaryItem(JSONObject jsonObject) {
		readFromJson(jsonObject);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("relevantText", mRelevantText);
		jsonObject.put("proximityUUID", mProximityUUID);
		jsonObject.put("major", mMajor);
		jsonObject.put("minor", mMinor);
		
		return jsonObject;
	}

	public void readFromJson(JSONObject jsonObject) {
		mRelevantText = JsonReader2.getString(jsonObject, "relevantText");
		mProximityUUID = JsonReader2.getString(jsonObject, "proximityUUID");
		// Major and minor fall back to 0 when missing, through the default passed to
		// JsonReader2.getInt.
		mMajor = JsonReader2.getInt(jsonObject, "major", 0);
		mMinor = JsonReader2.getInt(jsonObject, "minor", 0);
	}
}
