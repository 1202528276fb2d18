/*
 * Holds the style-specific part of a pass: a transit type, five lists of fields (header, primary,
 * secondary, auxiliary, back) and an optional balance field, all read from and written to JSON.
 * loadJson fills every member and derives the numeric transit type from its name. mergeFrom
 * compares each of this item's lists with the same list of an older item. It collects change
 * messages and the keys of changed fields through StandardFieldDictionary.getFormattedValue and
 * isChanged.
 */
package com.garvarix.passwallet.common.dataobjects;

import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.Serializable;
import java.util.List;

import app.cache.DictionaryJsonReader;
import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.text.StringAccumulator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StyleSpecificItem implements Serializable , JsonProvider {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Numeric form of mTransitTypeString, 1 to 5 for air, train, bus, boat and generic, and 0
	 * otherwise; it is never written to JSON and is rebuilt from the name on load.
	 */
	private int mTransitType;
	private String mTransitTypeString;
	private RavArrayListSerializable mHeaderFields;
	private RavArrayListSerializable mPrimaryFields;
	private RavArrayListSerializable mSecondaryFields;
	private RavArrayListSerializable mAuxiliaryFields;
	private RavArrayListSerializable mBackFields;
	
	private StandardFieldDictionary mBalance;
	

	/**
	 * Every member is assigned by loadJson.
	 */
	public StyleSpecificItem(JSONObject json) {
		
		loadJson(json);
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		
		JSONObject ret = new JSONObject();
		
		// Only the transit name is stored; loadJson recomputes the number from it, so a name that
		// matches no known type comes back as 0.
		ret.put("transitType", mTransitTypeString);
		
		if (mBalance != null)
			ret.put("balance", mBalance.toJson());
		
		StandardFieldDictionary temp;
		JSONArray items = new JSONArray();
		
		// Each of the five lists must be non-null here, as size() is called on them without a
		// check; each field becomes an object through its own toJson.
		for (int i = 0; i < mHeaderFields.size(); i++) {
			temp = (StandardFieldDictionary)mHeaderFields.get(i);
			items.put(temp.toJson());
		}
		
		JSONArray items2 = new JSONArray();
		for (int i = 0; i < mPrimaryFields.size(); i++) {
			temp = (StandardFieldDictionary)mPrimaryFields.get(i);
			items2.put(temp.toJson());
		}

		JSONArray items3 = new JSONArray();
		for (int i = 0; i < mSecondaryFields.size(); i++) {
			temp = (StandardFieldDictionary)mSecondaryFields.get(i);
			items3.put(temp.toJson());
		}

		JSONArray items4 = new JSONArray();
		for (int i = 0; i < mAuxiliaryFields.size(); i++) {
			temp = (StandardFieldDictionary)mAuxiliaryFields.get(i);
			items4.put(temp.toJson());
		}

		JSONArray items5 = new JSONArray();
		for (int i = 0; i < mBackFields.size(); i++) {
			temp = (StandardFieldDictionary)mBackFields.get(i);
			items5.put(temp.toJson());
		}
		
		ret.put("headerFields", items);
		ret.put("primaryFields", items2);
		ret.put("secondaryFields", items3);
		ret.put("auxiliaryFields", items4);
		ret.put("backFields", items5);
		
		return ret;
		
	}	
	public void loadJson(JSONObject json) {
	
		
	mTransitTypeString =	JsonReader2.getString(json, "transitType");
	mHeaderFields =	DictionaryJsonReader.getStandardFieldList(json, "headerFields");
	mPrimaryFields = DictionaryJsonReader.getStandardFieldList(json, "primaryFields");
	mSecondaryFields = DictionaryJsonReader.getStandardFieldList(json, "secondaryFields");
	mAuxiliaryFields = DictionaryJsonReader.getStandardFieldList(json, "auxiliaryFields");
	mBackFields = DictionaryJsonReader.getStandardFieldList(json, "backFields");
	mBalance = DictionaryJsonReader.getStandardField(json, "balance");
	
	
	// Map the PKTransitType name to its number; 0 when missing or unknown
	mTransitType = 0;
	
	// Names are matched exactly, case included; e.g. "PKTransitTypeBus" gives 3, while
	// "pktransittypebus" stays 0.
	if (mTransitTypeString != null && mTransitTypeString.length() > 0) {
		if (mTransitTypeString.compareTo("PKTransitTypeAir") == 0) {
			mTransitType = 1;
		} else if (mTransitTypeString.compareTo("PKTransitTypeTrain") == 0) {
			mTransitType = 2;
		} else if (mTransitTypeString.compareTo("PKTransitTypeBus") == 0) {
			mTransitType = 3;
		} else if (mTransitTypeString.compareTo("PKTransitTypeBoat") == 0) {
			mTransitType = 4;
		} else if (mTransitTypeString.compareTo("PKTransitTypeGeneric") == 0) {
			mTransitType = 5;
		}
	}
}	
	
	public RavArrayListSerializable getAuxiliaryFields() {
		return mAuxiliaryFields;
	}

	public RavArrayListSerializable getBackFields() {
		return mBackFields;
	}


	
	/**
	 * Compares every field list of this item with the matching list of oldItem,
	 * adding change messages to newList and keys of changed fields to changedFields.
	 * 
	 * @param oldItem
	 * @param newList
	 * @param changedFields
	 */
	public void mergeFrom(StyleSpecificItem oldItem, RavArrayListSerializable newList, List<String> changedFields) {
		
		// Without an older item there is nothing to compare against, so no messages or keys are
		// added.
		if (oldItem == null)
			return;
		
		// Lists are matched by role only, so a field moved from header to primary is compared with
		// the old primary list and gets a message there as a new field.
		mergeFieldList(getHeaderFields(), oldItem.getHeaderFields(), newList, changedFields);
		mergeFieldList(getPrimaryFields(), oldItem.getPrimaryFields(), newList, changedFields);
		mergeFieldList(getSecondaryFields(), oldItem.getSecondaryFields(), newList, changedFields);
		mergeFieldList(getAuxiliaryFields(), oldItem.getAuxiliaryFields(), newList, changedFields);
		mergeFieldList(getBackFields(), oldItem.getBackFields(), newList, changedFields);
		
		
	}

	
	@Override
	public boolean equals(Object o) {
		
		if( (o == null) || (!(o instanceof StyleSpecificItem)) )
			return false;
		
		StyleSpecificItem val = (StyleSpecificItem)o;
		
		 // List and balance comparison is delegated to Pass.isListEqual and
		 // Pass.isFieldValueEqual; the transit name is compared null-safely.
		 return 
		 (mTransitTypeString == null ? val.mTransitTypeString == null : mTransitTypeString.equals(val.mTransitTypeString)) &&
	     Pass.isListEqual(mHeaderFields, val.mHeaderFields) && 
	     Pass.isListEqual(mPrimaryFields, val.mPrimaryFields) && 
	     Pass.isListEqual(mSecondaryFields, val.mSecondaryFields) && 
	     Pass.isListEqual(mAuxiliaryFields, val.mAuxiliaryFields) && 
	     Pass.isListEqual(mBackFields, val.mBackFields) &&
	     Pass.isFieldValueEqual(mBalance, val.mBalance) &&
	     mTransitType == val.mTransitType;
		
	}
	public RavArrayListSerializable getHeaderFields() {
		return mHeaderFields;
	}


	public RavArrayListSerializable getPrimaryFields() {
		return mPrimaryFields;
	}

	/***
	 * Adds the keys of fields whose value or label changed to changedFields,
	 * and every non-empty change message to newList.
	 * 
	 * @param from
	 * @param oldFields
	 * @param newList
	 * @param changedFields
	 */
	public final void mergeFieldList(RavArrayListSerializable from, RavArrayListSerializable oldFields, RavArrayListSerializable newList, List<String> changedFields) {
		
		
		// A null current, old or output list skips the merge; changedFields is not checked and
		// must be non-null whenever any field has changed.
		if ((from == null) || (oldFields == null) || (newList == null))
			return;
		

		String value;
		StandardFieldDictionary fieldVal = null;
		
		for (int i = 0; i < from.size(); i++) {

			fieldVal = (StandardFieldDictionary)from.get(i);

			if (fieldVal == null)
				continue;
			
			// Example: a field with key "gate", value "B12" and message "Gate now %@", compared
			// with an old "gate" field of "A3", adds "gate" to changedFields and the filled-in
			// message to newList; with equal values and labels, nothing is added.
			value = fieldVal.getFormattedValue(oldFields);
			
			if (fieldVal.isChanged(oldFields)) {
				changedFields.add(fieldVal.getKey());
			}
			
			// An empty string from getFormattedValue means no message, so nothing is added; a
			// label-only change adds a key but no message.
			if (value.length() > 0) 
				newList.add(value);
		
		}
	}

	public RavArrayListSerializable getSecondaryFields() {
		return mSecondaryFields;
	}


	public int getTransitType() {
		return mTransitType;
	}

	public String getTransitTypeString() {
		return mTransitTypeString;
	}

	@Override
	public String toString() {
        // Builds a multi-line debug dump; the balance appears through
        // StandardFieldDictionary.toString.
        StringAccumulator sb = new StringAccumulator("\r\n");
        sb.append("StyleSpecificItem \r\n");
        sb.append("    TransitTypeStr:  " + mTransitTypeString + " \r\n");
        sb.append("    TransitType:     " + mTransitType + " \r\n");
        sb.append("    HeaderFields:    " + mHeaderFields + " \r\n");
        sb.append("    PrimaryFields:   " + mPrimaryFields + " \r\n");
        sb.append("    SecondaryFields: " + mSecondaryFields + " \r\n");
        sb.append("    AuxFields:       " + mAuxiliaryFields + " \r\n");
        sb.append("    BackFields:      " + mBackFields + " \r\n");
        sb.append("    Balance:         " + mBalance + " \r\n");
       
        return sb.getText();
    }

}
