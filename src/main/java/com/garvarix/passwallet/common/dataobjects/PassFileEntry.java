/*
 * Records one pass file: its path, a last-modified timestamp, and the pass type identifier and
 * serial number of the pass it holds, stored in JSON under the keys Path, Timestamp, Pti and
 * Serial. An entry built from a path gets its timestamp from the file, but isValid stays false
 * until setFromPass supplies the identifier and serial number.
 */
package com.garvarix.passwallet.common.dataobjects;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.text.LocalFile;

public class PassFileEntry implements JsonProvider {

	
	
	public PassFileEntry(JSONObject json) {
		
		unsetValue = -1;
	    path = null;
	    timestamp = -1;
	    passTypeIdentifier = null;
	    serialNumber = null;
		
		loadJson(json);
	}

	public final long unsetValue;
	
	
    public String path;
    public long timestamp;
    public String passTypeIdentifier;
    public String serialNumber;
	

	@Override
	public JSONObject toJson() throws JSONException {
		
		JSONObject json = new JSONObject();
		
		JsonReader2.putString(json, "Path", path);
		
		// A timestamp of -1 means unset, so the Timestamp key is left out and loadJson reads it
		// back as -1.
		if (timestamp != -1)
			json.put("Timestamp", timestamp);
		
		JsonReader2.putString(json, "Pti", passTypeIdentifier);
		JsonReader2.putString(json, "Serial", serialNumber);
		
		return json;
	}
	
	public void loadJson(JSONObject json) {
		

		this.path = JsonReader2.getString(json, "Path");
		this.timestamp = JsonReader2.getLong(json,"Timestamp", -1L);
		this. passTypeIdentifier = JsonReader2.getString(json,"Pti");
		this.serialNumber = JsonReader2.getString(json,"Serial");

	}
	
    
    
	public PassFileEntry(String path) {
		super();
		
		unsetValue = -1;
	    timestamp = -1;
	    passTypeIdentifier = null;
	    serialNumber = null;
		
	    this.path = path;
	    
		// The LocalFile is released right after its modification time is read; the entry keeps
		// only the number.
		LocalFile resource = new LocalFile(path);
		timestamp = resource.getLastModified();
		resource.release();
	}



	public String getPath() {
		return path;
	}
	
	public String getPassTypeIdentifier() {
		return passTypeIdentifier;
	}



	public String getSerialNumber() {
		return serialNumber;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isValid() {
		return ((path != null) && (timestamp != unsetValue) && passTypeIdentifier != null && serialNumber != null);
	}

	public void setFromPass(Pass pass) {
		this.passTypeIdentifier = pass.getPassTypeIdentifier();
		this.serialNumber = pass.getSerialNumber();
	}

	
}
