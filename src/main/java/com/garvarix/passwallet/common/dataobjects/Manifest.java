/*
 * Holds a manifest as a list of name/value string pairs loaded from a flat JSON object, one pair
 * per key. It can turn the pairs back into JSON, compare two manifests regardless of order, and
 * check each named file under a path prefix against its recorded value. parse and fromJsonString
 * return null when the text is not valid JSON.
 */
package com.garvarix.passwallet.common.dataobjects;

import com.garvarix.passwallet.common.RavNameValuePairSerializable;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.utils.ListSorter;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.FileUrls;
import app.canvas.PassStore2;
import app.json.JsonProvider;
import files.BaseFile;
import hashing.ValueMatcher;

public class Manifest implements Serializable, JsonProvider {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Entries are RavNameValuePairSerializable; their order follows the key enumeration until
	 * sameContentsAs sorts the list in place.
	 */
	protected RavArrayListSerializable mDataPairs = null; // of RavNameValuePairSerializable

	public Manifest(JSONObject jsonObject) {
		mDataPairs = new RavArrayListSerializable();
		loadPairs(jsonObject);
	}

	public static Manifest fromJsonString(String manifestJson) {
		return parse(manifestJson, true);
	}

	public static Manifest parse(String manifestJson, boolean postMortem) {
		JSONObject jsonObject = null;
		try {
				jsonObject = new JSONObject(manifestJson);					
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		Manifest pass = new Manifest(jsonObject);
		return pass;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		for (int i = 0; i < mDataPairs.size(); i++) {
			RavNameValuePairSerializable pair = (RavNameValuePairSerializable) mDataPairs.get(i);
			// JSONObject.put replaces an existing key, so if two pairs share a name the later
			// value wins.
			jsonObject.put(pair.getName(), pair.getValue());
		}
		
		return jsonObject;
	}

	/**
	 * Null-safe comparison: two nulls match, exactly one null does not, and otherwise compareTo
	 * must return 0.
	 */
	public final boolean stringsEqual(String a, String b) {
		boolean retval = false;
		
		if ((a == null) && (b == null)) {
		   retval = true;
		} else {
		   if ((a != null) && (b != null)) {
		      if (a.compareTo(b) == 0)
		    	 retval = true;
		   }								
		}
		
		return retval;
	}

	public boolean containsName(String name) {
		boolean retval = false;
		
		// Linear scan that stops at the first pair whose name equals name exactly; name must be
		// non-null, because compareTo throws on null.
		for(int i = 0; i < mDataPairs.count(); i++) {
			RavNameValuePairSerializable nvp = (RavNameValuePairSerializable) mDataPairs.get(i); 
			if (nvp.getName().compareTo(name) == 0) {
				retval = true;
				break;
			}
		}

		return retval;
	}

	public void loadPairs(JSONObject jsonObject) {

		if (jsonObject != null) {
			for (Enumeration<?> e = PassStore2.keysEnumeration(jsonObject); e.hasMoreElements() ;) {
				String key = (String) e.nextElement();
				try {
					// Each value is cast to String, so the JSON values are expected to be strings.
					// A JSONException for one key is printed and only that key is skipped.
					String value = (String) jsonObject.get(key);
					RavNameValuePairSerializable nvp = new RavNameValuePairSerializable(key, value);
					mDataPairs.add(nvp);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public boolean sameContentsAs(Manifest checkThisOne) {
		boolean retval = false;
		
		// Different sizes return false without sorting. Equal sizes sort both lists by name in
		// place, which changes the order seen by later calls on either manifest.
		if (this.mDataPairs.size() == checkThisOne.mDataPairs.size()) {
			NameComparator nc = new NameComparator();
			ListSorter.sort(mDataPairs, nc);
			ListSorter.sort(checkThisOne.mDataPairs, nc);
			
		    retval = true; // assume match until proved otherwise		
		    
			// After sorting, the pairs are compared position by position; for example {a:1, b:2}
			// and {b:2, a:1} both become [a, b] and match.
			for (int i = 0; i < mDataPairs.size(); i++) {
				RavNameValuePairSerializable nvp1 = (RavNameValuePairSerializable) mDataPairs.get(i);
				RavNameValuePairSerializable nvp2 = (RavNameValuePairSerializable) checkThisOne.mDataPairs.get(i);
				
				String nameA = nvp1.getName();
				String nameB = nvp2.getName();
				String valueA = (String) nvp1.getValue();
				String valueB = (String) nvp2.getValue();
						
		 	    if ((!stringsEqual(nameA, nameB)) || (!stringsEqual(valueA, valueB))) {
		 	    	retval = false;
		 	    	break;
		 	    }
			}
		}
		
		return retval;
	}
	
	public boolean matchesWithPrefix(String prefix) {
		boolean retval = false;
		int howManyMatched  = 0;
		
		try {
			for (int i = 0; i < mDataPairs.count(); i++) {
				// Each stored name is turned into a path with FileUrls.fromFileUrl and appended to
				// prefix, and the pair's value is the recorded value checked against that path.
				String uri = FileUrls.fromFileUrl(((RavNameValuePairSerializable)mDataPairs.get(i)).getName());
				String sha = (String) ((RavNameValuePairSerializable)mDataPairs.get(i)).getValue();

				String storedSha = prefix + uri;
			 	// An entry counts as matched when no file exists at the path or
			 	// ValueMatcher.matches accepts it; the first failure stops the loop.
			 	if ((!BaseFile.exists(storedSha)) || ( ValueMatcher.matches(storedSha, sha)))
			 		howManyMatched++;
			 	else
			 		break;
			}
			
		} catch (Exception e) {
			// An exception also stops the counting, which leaves the count short of the total and
			// the result false.
			e.printStackTrace();
		}
		// True only when every entry was counted; an empty manifest gives 0 == 0 and so returns
		// true.
		if (howManyMatched == mDataPairs.count())
			retval = true;
		return retval;
	}

	/**
	 * Orders pairs by name with String.compareTo and places a null pair before any non-null one;
	 * sameContentsAs uses it to sort both lists.
	 */
	public class NameComparator implements Comparator {
		  @Override
		  public int compare(Object o1, Object o2) {
            RavNameValuePairSerializable nvp1 = (RavNameValuePairSerializable)o1;
            RavNameValuePairSerializable nvp2 = (RavNameValuePairSerializable)o2;
		    int retval = 0;
		    
		    if ((nvp1 == null) && (nvp2 == null))
		        retval = 0;
		    else if (nvp1 == null) 
		    	retval = -1;
		    else if(nvp2 == null) 
		    	retval = 1;
		    else 
		        retval =  nvp1.getName().compareTo(nvp2.getName());
		    return retval;
		  }
	}
}
