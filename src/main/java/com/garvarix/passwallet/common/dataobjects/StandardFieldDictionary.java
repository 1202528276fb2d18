/*
 * Holds one pass field, such as a header or back field, read from a JSON dictionary, and turns it
 * back into JSON. Loading reads every string and flag and packs the data detector type names into
 * a bit mask. When a date or time style is given, loading also replaces the raw ISO 8601 value
 * with its formatted text. Comparison against another list of fields, matched by key without
 * regard to case, drives the change reports: isChanged says whether the value or label moved, and
 * getFormattedValue builds the change message shown for it.
 */
package com.garvarix.passwallet.common.dataobjects;

import com.garvarix.passwallet.common.ISO8601DateParser;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.Serializable;

import app.cache.DictionaryJsonReader;
import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.text.CurrencyFormat;
import app.text.StringAccumulator;
import app.text.Text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardFieldDictionary implements Serializable, JsonProvider {

	private static final long serialVersionUID = 1L;

    private String mChangeMessage;
    private String mKey;
    private String mLabel;
    private String mTextAlignment;
    private String mValue;
    private String mDateStyle;
    private String mTimeStyle;
    private boolean mIsRelative;
    private String mCurrencyCode;
    private String mNumberStyle;
    private String mAttributedValue;
    /**
     * Bit mask of data detector types: 1 phone number, 2 link, 4 address, 8 calendar event; 15
     * means all four.
     */
    private int mDataDetectorTypes;
    private boolean mIgnoresTimezone;
    /**
     * Set only by loadJson, when the value was reformatted as a date, a time or both.
     */
    private boolean mContainsDateOrTime;

    public StandardFieldDictionary(JSONObject jsonObject) {
        mChangeMessage = "";
        mKey = "";
        mLabel = "";
        mTextAlignment = "";
        mValue = "";
        mDateStyle = "";
        mTimeStyle = "";
        mIsRelative = false;
        mCurrencyCode = "";
        mNumberStyle = "";
        mAttributedValue = "";
        // Defaults are set before loadJson, so a missing dataDetectorTypes list leaves all four
        // detector bits on (15 = 1|2|4|8).
        mDataDetectorTypes = 15;
        mIgnoresTimezone = false;
        mContainsDateOrTime = false;
		
		loadJson(jsonObject);
	}

	
    /**
     * Copies each member of another instance; new String(...) throws NullPointerException if any
     * copied string in obj is null. The value is taken as already formatted, so no date parsing
     * runs here.
     */
    public StandardFieldDictionary(StandardFieldDictionary obj) {
        mChangeMessage = new String(obj.mChangeMessage);
        mKey = new String(obj.mKey);
        mLabel = new String(obj.mLabel);
        mTextAlignment = new String(obj.mTextAlignment);
        mValue = new String(obj.mValue);
        mDateStyle = new String(obj.mDateStyle);
        mTimeStyle = new String(obj.mTimeStyle);
        mIsRelative = obj.mIsRelative;
        mCurrencyCode = new String(obj.mCurrencyCode);
        mNumberStyle = new String(obj.mNumberStyle);
        mAttributedValue = new String(obj.mAttributedValue);
        mIgnoresTimezone = obj.mIgnoresTimezone;
        mDataDetectorTypes = obj.mDataDetectorTypes;
    }

    
    /**
     * Maps a PKDateStyle name to a numeric style; unknown names give the medium style.
     */
    public static int parseDateStyle(String dateStyle) {

        // dateStyle must be non-null, since equals is called on it; loadJson checks for null
        // before calling. The returned numbers run from 0 for full to 3 for short, and medium
        // gives 2 both by name and as the default.
        int arg2 = 2;

        if(dateStyle.equals("PKDateStyleMedium")) {
                arg2 = 2;
        }else if(dateStyle.equals("PKDateStyleShort")) {
                arg2 = 3;
        } else if(dateStyle.equals("PKDateStyleLong")) {
                arg2 = 1;
        } else if(dateStyle.equals("PKDateStyleFull")) {
                arg2 = 0;
        }

        return arg2;
    }  
	  
	
	@Override
	public JSONObject toJson() throws JSONException {
		
		JSONObject ret = new JSONObject();
		
		ret.put("changeMessage", mChangeMessage);
		ret.put("key", mKey);
		ret.put("label", mLabel);
		ret.put("textAlignment", mTextAlignment);
		ret.put("value", mValue);
		ret.put("dateStyle", mDateStyle);
		ret.put("timeStyle", mTimeStyle);
		ret.put("isRelative", mIsRelative);
		ret.put("currencyCode", mCurrencyCode);
		ret.put("numberStyle", mNumberStyle);
		ret.put("attributedValue", mAttributedValue);
		// Detector types are written back as a list of names, not as the packed mask, so loadJson
		// can read this output again.
		ret.put("dataDetectorTypes", dataDetectorTypesToJson());
		ret.put("ignoresTimeZone", mIgnoresTimezone);
		
		
		return ret;
	}
    
    public boolean containsDateOrTime() {
		return mContainsDateOrTime;
	}
    
    
	public final JSONArray dataDetectorTypesToJson() {
		
		JSONArray ret = new JSONArray();
		
		// Example: mask 3 (1|2) yields ["PKDataDetectorTypeLink",
		// "PKDataDetectorTypePhoneNumber"], because names are emitted in the order address,
		// calendar event, link, phone number rather than by bit value.
		if ( (mDataDetectorTypes & 4) != 0)	
			ret.put("PKDataDetectorTypeAddress");
			
		if ( (mDataDetectorTypes & 8) != 0)
				ret.put("PKDataDetectorTypeCalendarEvent");
			
		if ( (mDataDetectorTypes & 2) != 0)	
			ret.put("PKDataDetectorTypeLink");
			
		if ( (mDataDetectorTypes & 1) != 0)	
			ret.put("PKDataDetectorTypePhoneNumber");	
		
		return ret;		
	}
	
    public void loadJson(JSONObject json) {
		
		mChangeMessage=	JsonReader2.getString(json, "changeMessage");
		mKey =	JsonReader2.getString(json, "key");
		mLabel =	JsonReader2.getString(json, "label");
		mTextAlignment =	JsonReader2.getString(json, "textAlignment");
		mValue =	JsonReader2.getString(json, "value");
		mDateStyle = JsonReader2.getString(json, "dateStyle");
		mTimeStyle = JsonReader2.getString(json, "timeStyle");
		mIsRelative = JsonReader2.getBoolean(json,"isRelative", false);
		mCurrencyCode = JsonReader2.getString(json, "currencyCode");
		mNumberStyle = JsonReader2.getString(json, "numberStyle");
		mAttributedValue = JsonReader2.getString(json, "attributedValue");
		mIgnoresTimezone = JsonReader2.getBoolean(json, "ignoresTimeZone", false);
		
		RavArrayListSerializable types =DictionaryJsonReader.getStringListOrDefault(json, "dataDetectorTypes", true);
		
		String value;
		
		
		// Only a present list resets the mask, so unknown names add no bits and an empty list
		// turns all detectors off; e.g. [Address, Link] gives 4|2 = 6.
		if (types != null) {
			
			 mDataDetectorTypes = 0;
			for (int i = 0; i < types.size(); i++) {
				 value = (String) types.get(i);

				 if (value.equals("PKDataDetectorTypeAddress")) {
					mDataDetectorTypes |= 4;
				}

				if (value.equals("PKDataDetectorTypeCalendarEvent")) {
						mDataDetectorTypes |= 8;
				}

				if (value.equals("PKDataDetectorTypeLink")) {
						mDataDetectorTypes |= 2;
				}

				if (value.equals("PKDataDetectorTypePhoneNumber")) {
						mDataDetectorTypes |= 1;
				}
			}
		}


        // Replace the ISO 8601 value with its formatted date and/or time
        String fullTime = null;
        // The raw value is copied before formatting, so both the date and the time are parsed from
        // the original string even after a failed date parse has cleared mValue.
        String mDateStr = new String(mValue);
        String mDate = null;
        
        if(this.mDateStyle != null && this.mDateStyle.length() > 0 && !this.mDateStyle.equals("PKDateStyleNone")) {
            // Both style checks skip an empty style and PKDateStyleNone; e.g. PKDateStyleShort
            // gives 3, which is passed to formatDate.
            int error = parseDateStyle(this.mDateStyle);

            try {
                fullTime = ISO8601DateParser.formatDate(mDateStr, this.mIgnoresTimezone, error);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure clears the value; if the other part still formats, the block
                // below fills mValue from that part alone.
                mValue = "";
            }
        }

        if(this.mTimeStyle != null && this.mTimeStyle.length() > 0 && !this.mTimeStyle.equals("PKDateStyleNone")) {
            int timeStyle = parseDateStyle(this.mTimeStyle);

            try {
                mDate = ISO8601DateParser.formatTime(mDateStr, this.mIgnoresTimezone, timeStyle);
            } catch (Exception e) {
                e.printStackTrace();
                mValue = "";
            }
        }


        
        // fullTime holds the formatted date and mDate the formatted time. With both, the value
        // becomes the date, a space, then the time; with one, it is that part alone. When neither
        // style applies, the raw value stays untouched.
        if(fullTime != null || mDate != null) {
        	mValue = "";
            if(fullTime != null) {
            	mValue = fullTime;
            }

            if(fullTime != null && mDate != null) {
            	mValue += " ";
            }

            if(mDate != null) {
            	mValue += mDate;
            }

            this.mContainsDateOrTime = true;
        }

		
		
	}	
    @Override
    public boolean equals(Object o) {
		
		// Every String member of this object must be non-null, or the chained equals calls throw
		// NullPointerException.
		if( (o == null) || (!(o instanceof StandardFieldDictionary)) )
			return false;
		
		StandardFieldDictionary val = (StandardFieldDictionary)o;
		
		 return 
	     mChangeMessage.equals(val.mChangeMessage) &&
	     mKey.equals(val.mKey) &&
	     mLabel.equals(val.mLabel) &&
	     mTextAlignment.equals(val.mTextAlignment) && 
	     mValue.equals(val.mValue) &&
	     mDateStyle.equals(val.mDateStyle) &&
	     mTimeStyle.equals(val.mTimeStyle) && mIsRelative == val.mIsRelative &&
	     mCurrencyCode.equals(val.mCurrencyCode) &&
	     mNumberStyle.equals(val.mNumberStyle) &&
	     mAttributedValue.equals(val.mAttributedValue) && 
	     mIgnoresTimezone == val.mIgnoresTimezone &&
	     mDataDetectorTypes == val.mDataDetectorTypes;
		
	}


    /**
     * Returns the change message filled in with this field's value when no field with
     * the same key (ignoring case) is in the given list or its value differs;
     * otherwise, or without a change message, an empty string.
     * 
     * @param otherFields
     * @return
     */
    public String getFormattedValue(RavArrayListSerializable otherFields) {

    	String key = getKey();
    	StandardFieldDictionary matching = null;
    	
    	// The first key match wins; keys are lower-cased on both sides before comparing.
    	for (int i = 0; i < otherFields.size(); i++) {
    		StandardFieldDictionary candidate = (StandardFieldDictionary)otherFields.get(i);
    		if (candidate.getKey().toLowerCase().compareTo(key.toLowerCase()) == 0) {
    			matching = candidate;
    			break;
    		}
    
    	}

		String newValue = getValue();

		// A message is built when the field is new (no match) or its value differs; a changed
		// label alone yields nothing. Example: change message "Gate now %@", value "B12" and old
		// value "A3" give "Gate now B12".
		if ((matching == null) || (matching.getValue().compareTo(newValue) != 0)){

		
			String changeMessage = getChangeMessage();
	
			if (changeMessage.length() > 0) {
				Text text = new Text(changeMessage);
		    	String val = getValue();
		    	
		    	// A non-null currency code routes the value through CurrencyFormat.formatCurrency
		    	// before it is put into the message.
		    	if (mCurrencyCode != null)
					val = CurrencyFormat.formatCurrency(newValue, mCurrencyCode);
		    	
		    	Text newText = text.replaceCopy("%@", val);
		    	
				return newText.toString();
			}
		}

    	return "";
	}

	public String getChangeMessage() {
		return mChangeMessage;
	}


	public String getCurrencyCode() {
		return mCurrencyCode;
	}


	public int getDataDetectorTypes() {
		return mDataDetectorTypes;
	}


	public String getKey() {
		return mKey;
	}

	public String getLabel() {
		return mLabel;
	}



	public String getTextAlignment() {
		return mTextAlignment;
	}



	public String getValue() {
		return mValue;
	}
	

	
	/**
	 * Searches the given list for a field with this field's key (ignoring case) and
	 * reports whether that field's value or label differs from this one.
	 * 
	 * @param otherFields
	 * @return
	 */
	public boolean isChanged(RavArrayListSerializable otherFields) {

    	String key = getKey();
    	StandardFieldDictionary matching = null;
    	
    	for (int i = 0; i < otherFields.size(); i++) {
    		StandardFieldDictionary candidate = (StandardFieldDictionary)otherFields.get(i);
    		if (candidate.getKey().toLowerCase().compareTo(key.toLowerCase()) == 0) {
    			matching = candidate;
    			break;
    		}
    
    	}

		String newValue = getValue();
		
		// No matching field counts as unchanged here, unlike getFormattedValue, which treats a
		// missing field as new; a label change alone counts as changed.
		if ((matching != null) && (matching.getValue().compareTo(newValue) != 0)){
			return true;
		}
		
		String newLabel = getLabel();
		
		if ((matching != null) && (matching.getLabel().compareTo(newLabel) != 0)){
			return true;
		}
		
		

    	return false;
	}

	public void setAttributedValue(String attributedValue) {
		this.mAttributedValue = attributedValue;
	}


	public void setChangeMessage(String mChangeMessage) {
		this.mChangeMessage = mChangeMessage;
	}


	public void setLabel(String label) {
		this.mLabel = label;
	}

	public void setValue(String value) {
		this.mValue = value;
	}



	public String getAttributedValue() {
		return mAttributedValue;
	}

	  @Override
	  public String toString() {
        StringAccumulator sb = new StringAccumulator("\r\n");
        sb.append("StandardField \r\n");
        sb.append("    ChangeMessage:  " + mChangeMessage + " \r\n");
        sb.append("    Key:            " + mKey + " \r\n");
        sb.append("    Label:          " + mLabel+ " \r\n");
        sb.append("    TextAlignment:  " + mTextAlignment + " \r\n");
        sb.append("    Value:          " + mValue + " \r\n");
        sb.append("    DateStyle:      " + mDateStyle + " \r\n");
        sb.append("    TimeStyle:      " + mTimeStyle+ " \r\n");
        sb.append("    isRelative:     " + mIsRelative+ " \r\n");
        sb.append("    CurrencyCode:   " + mCurrencyCode+ " \r\n");
        sb.append("    NumberStyle:    " + mNumberStyle+ " \r\n");
        sb.append("    AttributedValue:" + mAttributedValue+ " \r\n");
        sb.append("    DataDetectorType:" + mDataDetectorTypes+ " \r\n");
        
        return sb.getText();
    }


}
