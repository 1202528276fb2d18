/*
 * Models one wallet pass and carries it between its on-disk package, the app's own compact JSON
 * record, localization and the renderer. A Pass is built either from the package's pass.json,
 * where i_FullPass is true and colors are strings, or from the record written by toJson, where
 * i_FullPass is false; applyJson picks which keys to read. A record-based pass fills in team
 * identifier, logo text, label and foreground colors, style data and barcode lazily:
 * ensureFullPass re-reads pass.json from the pass folder on first use. Extra locations (source 1)
 * and tags live in a separate per-pass JSON file named from the type identifier and serial number.
 * writeJsonFile, mergeLocations and applyExtraLocations read and write that file under a
 * one-permit semaphore. Localized text comes from the chosen language's pass.strings through
 * loadStrings, and titles, back-of-pass HTML and image paths are derived from the resolved
 * language and the manifest.
 */
package com.garvarix.passwallet.common.dataobjects;

import androidx.annotation.Nullable;

import com.garvarix.passwallet.common.ArgbColor;
import com.garvarix.passwallet.common.ISO8601DateParser;
import com.garvarix.passwallet.common.renderer.RenRect;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.utils.JsonFileReader;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import barcode.BarcodeWriter;
import app.cache.DictionaryJsonReader;
import app.cache.FileUrls;
import app.canvas.AndroidBitmap;
import app.canvas.HsvColorModel;
import app.canvas.PassHelper;
import app.canvas.TimeZoneOffset;
import app.canvas.ZipExtractor;
import color.ColorHelper;
import app.crypto.EncryptionEngine;
import app.download.DownloadResult;
import errors.ErrorLog;
import files.BaseFile;
import formatting.HtmlFormatter;
import app.json.JsonProvider;
import jsonutil.JsonReader2;
import app.layout.PassRenderer;
import app.linkify.HtmlLinkifier;
import locale.LocaleHelper;
import logging.Logger;
import app.logging.CrashReporter;
import app.panorama.SeatInfo;
import app.text.CurrencyFormat;
import app.text.LocalFile;
import app.text.StringAccumulator;
import app.text.Text;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavHashMap;

/**
 * toJson output is the same record format that applyJson reads back with i_FullPass false, so keys
 * written there must match the keys read in readFieldsFromJson, readColorsFromJson, readManifest
 * and applyExtraLocations.
 */
public class Pass implements Serializable, JsonProvider
{
	private static final long serialVersionUID = 1L;

	/**
	 * Together with mSerialNumber this forms the pass identity used by getKey, isSamePassIdentity,
	 * computeHash and every per-pass file name built by buildPassFileName.
	 */
	private String		mPassTypeIdentifier;
	private int			mFormatVersion;
	private String		mTeamIdentifier;
	private String		mSerialNumber;
	private String		mAuthenticationToken;
	private String		mWebServiceURL;
	/**
	 * Milliseconds since the epoch, set only when mRelevantDateStr parses. It stays 0 otherwise,
	 * which hasRelevantDate and isRelevantDatePast treat as having no date.
	 */
	protected long		mRelevantDateLong;
	protected String	mRelevantDateStr;
	/**
	 * ARGB int. It is -1 when pass.json gives no background color, and -1 is the default when a
	 * stored record lacks the key.
	 */
	private int			mBackgroundColor;

	/**
	 * Holds both the pass's own locations and the extra ones (source 1). applyExtraLocations swaps
	 * only the source-1 entries, and toJson writes only source 0 under "locations".
	 */
	protected RavArrayListSerializable mLocations;

	private String				mOrganizationName;
	private int					mLabelColor;
	private String				mLogoText;
	private int					mForegroundColor;
	/**
	 * Style block for whichever of the five pass styles was found. It is null when none was found,
	 * and for a record-based pass it is filled by ensureFullPass.
	 */
	private StyleSpecificItem	mStyleSpecificData;

	/**
	 * Chosen barcode: a "barcodes" list entry overrides the single "barcode" entry (see
	 * readBasicFields).
	 */
	private BarcodeDictionaryItem mBarcode;

	private boolean mIsSharingProhibited;
	private String mMimeType;
	/**
	 * Ends with '/', because pass.json, manifest.json, image and generated file paths are appended
	 * to it directly (see setFolderPath).
	 */
	private String mPassFolderPath;

	/**
	 * Layout rectangles stored in the record under "FieldRects" and appended to by
	 * readFieldsFromJson.
	 */
	public List<RenRect> mFieldRects = new ArrayList<>();
	/**
	 * 0 until a style key is found. readStyleSpecificFields sets 1 to 5 for boardingPass, coupon,
	 * eventTicket, generic and storeCard, in that order; a stored record restores it from
	 * "RavPassType".
	 */
	protected int mPassType = 0;
	/**
	 * Lists the files of the pass package; pickImagePath only returns image paths whose names
	 * appear here.
	 */
	public Manifest mManifest;

	boolean mVoided = false;
	/**
	 * Epoch milliseconds. 0 means no expiration, both in isExpired and in isInvalidState.
	 */
	long mExpirationDate = 0L;
	String mAppLaunchUrl = null;
	RavArrayListSerializable mAssocStoreIdentifiers = null; // contains Integers
	String mGroupingIdentifier = null;
	/**
	 * Upper bound applied in getMaxDistanceMeters. Double.MAX_VALUE leaves the per-type default
	 * unchanged.
	 */
	double mMaxDistance = Double.MAX_VALUE;
	RavArrayListSerializable mBeacons = null;
	String mUserInfo = null; //raw data for user
	JSONObject mUserInfoJSON = null; // JSON version of userInfo
	RavArrayListSerializable mAssociatedAppsItems = null;
	/**
	 * 1 is what isRenderedComplete counts as complete; isInvalidState compares it with the voided
	 * or expired status.
	 */
	int mRenderedState = 0;

	/**
	 * True when every pass.json field has been loaded. A record-based pass starts false and
	 * ensureFullPass sets it once the disk copy has been read.
	 */
	boolean mFullPass = false;

	private int mRenderedVersion = 0;
	/**
	 * Cached result of resolveLanguage: the language folder picked for the phone's language, or ""
	 * before the first resolve.
	 */
	private String mCurrentPhoneLanguage = "";
	/**
	 * Set by loadStrings to the language whose pass.strings was read. findLocalizedImage searches
	 * it first and isRenderedLanguageCurrent compares against it.
	 */
	private String mCurrentRenderedLanguage = "";
	private String mGuid = "";
	private long mDateImportedLong = 0L;
	private long mDateUpdatedLong = 0L;
	private long mPassesUpdatedSince = 0L;
	/**
	 * -1 means never set; stored in the record as "RavDateServerLastModified".
	 */
	private long mDateServerLastModified = -1L;
	private boolean mPushEnabled = true;
	/**
	 * Three states: 0 is unknown, 1 is set supported and 2 is set unsupported. isPushSupported
	 * accepts 0 and 1.
	 */
	private int mPushSupported = 0;
	private boolean mPushRegistered = false;
	private boolean mIsAdDisabled = false;
	private boolean mIsListAdDisabled = false;
	private boolean mIsCompleteAdDisabled = false;
	private String mPartnerId = null;
	private String mPartnerTypeName = null;
	private boolean mWasEligibilityScheduled = false;
	private long mEligibilityDateLong = 0L;
	private long mEligibilityFutureDateLong = 0L;
	private int mEligibilityAlertCount = 0;
	private String mEligibilityUrl = null;
	private String mSeatmapUrl = null;
	private RenRect mBarcodeRect = null;
	private RenRect mContentRect = null;
	private RenRect mSeatRect = null;
	private SeatInfo mSeatInfo = null;
	private boolean mCanShowPanorama = false;
	private boolean mSuppressStripShine = false;
	private boolean mNotificationsDisabled;
	private boolean mUpdateNeededAfterPushRegistration = true;
	/**
	 * Cached titles from getTitles; once non-null they are reused as stored, including the copy
	 * read back from "RavListTitleTexts".
	 */
	private RavArrayListSerializable mTitlesArray = null;
	/**
	 * Bit mask grown by addDateInfoFlags. matchesRenderState tests either bit 0 alone or the whole
	 * mask.
	 */
	private int mContainsDateInfo = 0;
	/**
	 * Timezone offset the pass was rendered with. It starts at Integer.MIN_VALUE, which is also
	 * the default when the record lacks the key.
	 */
	private int mRenderedTzOffset = Integer.MIN_VALUE;
	/**
	 * Revision string and dirty flag of the extra-locations file, read back in applyExtraLocations
	 * and written by buildExtraJson.
	 */
	private String mExtraRevision = "";
	private boolean mExtraDirty = false;
	private RavArrayListSerializable mTagsList = null;
	/**
	 * One fair permit that guards the extra-locations file and the source-1 swap in mLocations. It
	 * is not reentrant, so a holder must not call another method that acquires it.
	 */
	private Semaphore mPassSemaphore;

	/**
	 * -1 means not yet computed; computeHash fills it from type identifier plus serial number.
	 */
	public int hash = -1;
	/**
	 * Read from "CreateType". Any non-zero value makes isCreatedFromServer true, which changes
	 * applyJson, mightBeSamePass and needsRender.
	 */
	public int createType = 0;
	/**
	 * Keys of fields that changed, filled by describeChangesBetween and persisted as "ChangeKeys".
	 */
	private List<String> mChangesKeys = new ArrayList<>();

	/**
	 * Leaves mPassSemaphore null; only the JSON constructor creates it, so the semaphore-based
	 * methods need an instance built from JSON.
	 */
	public Pass()
	{
	}

	public static Pass fromJson(JSONObject i_Json)
	{
		return new Pass(i_Json, false);
	}

	/**
	 * Builds a full=false pass from a record string. It returns null when parsing throws
	 * JSONException or NullPointerException, for example on null input.
	 */
	public static Pass fromJsonString(String jsonStr)
	{
		Pass pass = null;

		Logger.debug("Pass", "Read in data: " + (jsonStr != null ? jsonStr.length() : 0) + " chars");

		try
		{
			JSONObject jsonObj = new JSONObject(jsonStr);
			pass = Pass.fromJson(jsonObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

		return pass;
	}

	/**
	 * Always returns a Pass. If reading fails the JSON is null, so applyJson does nothing and the
	 * result has only defaults and a semaphore.
	 */
	public static Pass fromJsonTextStripped(String jsonStr, boolean i_FullPass, boolean i_sweepInvalidFields)
	{
		JSONObject jsonObj = null;
		try
		{
			// The duplicate check counts raw substring occurrences anywhere in the text, so the
			// word inside a value also counts; with two or more, mExpirationDate ends up 0 (no
			// expiration).
			jsonObj = JsonFileReader.readJson(jsonStr);

			// A duplicated expirationDate key is ignored altogether
			if(countOccurrences("expirationDate", jsonStr) > 1 && jsonObj != null)
				jsonObj.remove("expirationDate");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return new Pass(jsonObj, i_FullPass);
	}

	public static Pass fromJsonText(String jsonStr, boolean i_FullPass)
	{
		return fromJsonTextStripped(jsonStr, i_FullPass, true);
	}

	public static Pass loadFromFolder(String i_FolderPath) throws Exception
	{
		return loadPassFromFolder(i_FolderPath, true);
	}

	/**
	 * i_FolderPath must end with '/', because the file names are appended directly. It returns
	 * null when pass.json is missing or empty.
	 */
	public static Pass loadPassFromFolder(String i_FolderPath, boolean i_WillCheckManifest) throws Exception
	{
		String PASS_JSON_FILE_NAME = i_FolderPath + "pass.json";
		String MANIFEST_JSON_FILE_NAME = i_FolderPath + "manifest.json";

		String data = EncryptionEngine.readText(PASS_JSON_FILE_NAME, true);
		if (data != null)
		{
			//strip to first opening brace
			int firstBrace = data.indexOf('{');
			// Drops any bytes before the first '{', for example a prefix ahead of the JSON object;
			// text without a brace is passed on unchanged.
			if(firstBrace >= 0)
				data = data.substring(firstBrace);

			if (data.length() > 0)
			{
				// Parsed as full, so colors are read as strings and the lazy loading in
				// ensureFullPass is not needed for this instance.
				Pass pass = Pass.fromJsonText(data, true);

				// The extra-locations file name comes from the identifier and serial just parsed,
				// so this step has to follow parsing.
				String locJsonPath = i_FolderPath + pass.getLocationsJsonPath();
				pass.applyJsonFile(locJsonPath);

				if(i_WillCheckManifest)
				{
					// The folder path is only recorded on the pass when the manifest parses; with
					// checking on, a missing or unreadable manifest aborts with an exception.
					String jsonStr = EncryptionEngine.readText(MANIFEST_JSON_FILE_NAME, true);
					if (jsonStr != null && jsonStr.length() > 0)
					{
						pass.mManifest = Manifest.fromJsonString(jsonStr);
						if (pass.mManifest != null)
							pass.mPassFolderPath = i_FolderPath;
					}

					// A manifest file is required, otherwise the pass isn't loaded
					if (pass.mManifest == null)
						throw new Exception("Reading manifest failed.");
				}
				else
				{
					Logger.warn("Pass", "Reading in of Pass json data failed.");
				}

				return pass;
			}
		}

		return null;
	}

	public String getPassFolderPath()
	{
		return mPassFolderPath;
	}

	public String getFlatImagePath()
	{
		return flatImagePath(mPassType);
	}

	public RavArrayListSerializable getTagsList()
	{
		return mTagsList;
	}

	/**
	 * Needs both passes to have a non-null manifest.
	 */
	public boolean hasSameManifestAs(Pass i_OtherPass)
	{
		return i_OtherPass.mManifest.sameContentsAs(mManifest);
	}

	/**
	 * Writes the extra-locations file with the current source-1 locations, revision, dirty flag
	 * and tags; a JSON build error is only printed.
	 */
	public void saveExtraJson()
	{
		try
		{
			writeJsonFile(buildExtraJson());
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	public final RavArrayList getAllFields()
	{
		boolean i_FilterInvalid = true;
		return collectFields(i_FilterInvalid);
	}

	public String getTeamIdentifier()
	{
		ensureFullPass();
		return mTeamIdentifier;
	}

	/**
	 * Merges locations from the temp file into the existing extra-locations file, writes the
	 * result, deletes the temp file and reloads source-1 locations into mLocations via
	 * saveLocations.
	 */
	public void mergeLocations(String i_IncomingRevision)
	{
		try
		{
			RavArrayListSerializable incomingLocationsList = new RavArrayListSerializable();

			boolean hasIncoming = false;
			// The temp file holds the incoming list; its revision is used only when no existing
			// file is found.
			String localText = EncryptionEngine.readText(getPassFolderPath() + getTempJsonPath(), false);
			hasIncoming = localText != null;
			RavArrayListSerializable initialTempLocations = new RavArrayListSerializable();
			String localRevision = null;
			if (hasIncoming)
			{
				JSONObject aLocJson = new JSONObject(localText);
				initialTempLocations = DictionaryJsonReader.getLocationList(aLocJson, "locations");
				localRevision = JsonReader2.getString(aLocJson, "ExtraRevision");
			}

			boolean haveOld = false;
			boolean preppedOld = false;
			// Reading the existing file overwrites the revision from the temp file and supplies
			// the dirty flag that is carried into the output unchanged.
			String aOldText = EncryptionEngine.readText(getPassFolderPath() + getLocationsJsonPath(), false);
			RavArrayListSerializable oldLocationList = null;
			if(aOldText != null && aOldText.length() > 0)
			{
				haveOld = true;
				JSONObject aOldJson = new JSONObject(aOldText);
				oldLocationList = DictionaryJsonReader.getLocationList(aOldJson, "locations");
				localRevision = JsonReader2.getString(aOldJson, "ExtraRevision");

				preppedOld = JsonReader2.getBoolean(aOldJson, "ExtraDirty", false);
			}

			if(haveOld) // else just use revised loc list from temp
			{
				RavArrayListSerializable filteredNewList = new RavArrayListSerializable();
				// Old locations are first de-duplicated with contains, so repeated entries in the
				// stored file collapse to one.
				for(LocationDictionaryItem oldLoc : (Iterable<LocationDictionaryItem>) oldLocationList)
					if(!filteredNewList.contains(oldLoc))
						filteredNewList.add(oldLoc);
				for(LocationDictionaryItem incomeLocation : (Iterable<LocationDictionaryItem>) initialTempLocations)
				{
					boolean hasMatch = false;
					for(LocationDictionaryItem oldLoc : (Iterable<LocationDictionaryItem>) filteredNewList)
					{
						if(incomeLocation.equals(oldLoc))
						{
							hasMatch = true;
							break;
						}
						// An incoming location within 20 m of a kept one counts as the same place.
						// Example: kept A modified at 100, incoming B 12 m away modified at 200: A
						// is replaced by B; if B were modified at 50, A stays and B is dropped.
						if(LocationDictionaryItem.distanceMeters(incomeLocation, oldLoc) < 20.0) // 20 meters
						{
							// A nearby location is replaced only by a newer one
							if(incomeLocation.getModifiedDate() > oldLoc.getModifiedDate())
							{
								filteredNewList.remove(oldLoc);
								filteredNewList.add(incomeLocation);
							}
							hasMatch = true;
							break;
						}
					}

					if(!hasMatch)
						filteredNewList.add(incomeLocation);
				}

				incomingLocationsList = filteredNewList;
				// After a merge the caller's revision becomes the file's revision; without an
				// existing file the temp file's revision is kept.
				localRevision = i_IncomingRevision;
			}
			else
				incomingLocationsList = initialTempLocations;

			JSONObject jsonObject = new JSONObject();

			// The output uses the same three keys that applyExtraLocations and buildExtraJson use.
			jsonObject.put("locations", serializableToJsonArray(incomingLocationsList));
			jsonObject.put("ExtraRevision", localRevision);
			jsonObject.put("ExtraDirty", preppedOld);

			// writeJsonFile takes the semaphore itself, so nothing here may hold it.
			writeJsonFile(jsonObject);

			//cleanup
			LocalFile existingF = EncryptionEngine.resolveFile(getPassFolderPath() + getTempJsonPath());
			// The temp file is deleted whether or not an existing file was found, so the next
			// merge starts from the merged file alone.
			existingF.deleteFile();

			// Re-reads the file just written so mLocations matches the merged list.
			saveLocations();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the extra-locations file (identifier-serial-hash name plus ".json" in the pass
	 * folder) with jsonObject. The write only happens once the permit is held, and the permit is
	 * released only if it was actually acquired.
	 */
	public void writeJsonFile(JSONObject jsonObject)
	{
		boolean acquired = false;
        try
        {
        	acquireSemaphore();
			acquired = true;
        	String locJsonPath = getPassFolderPath() + getLocationsJsonPath();
							
			EncryptionEngine.writeText(locJsonPath, jsonObject.toString());
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		finally
		{
			if(acquired)
			{
				try
				{
					releaseSemaphore();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Order is header, primary, secondary, auxiliary; back fields are not included.
	 * getFieldTitleAt indexes into this order.
	 */
	public final RavArrayList collectFields(boolean i_FilterInvalid)
	{
		RavArrayList fieldList = new RavArrayList();
		
		addFieldsToList(getStyleSpecificData().getHeaderFields(), fieldList, i_FilterInvalid);
		addFieldsToList(getStyleSpecificData().getPrimaryFields(), fieldList, i_FilterInvalid);
		addFieldsToList(getStyleSpecificData().getSecondaryFields(), fieldList, i_FilterInvalid);
		addFieldsToList(getStyleSpecificData().getAuxiliaryFields(), fieldList, i_FilterInvalid);
		
		return fieldList;
	}

	/**
	 * With filtering, null entries and fields whose formatFieldText is empty (no label and no
	 * value) are skipped; without it every entry, null included, is copied.
	 */
	public final void addFieldsToList(RavArrayListSerializable i_Fields, RavArrayList i_OutList, boolean i_FilterInvalid)
	{
		for(int i=0; i<i_Fields.count(); i++)
		{
			StandardFieldDictionary dict = (StandardFieldDictionary)i_Fields.get(i);

			if(!i_FilterInvalid)
				i_OutList.add(dict);
			else if(dict != null && formatFieldText(dict).length() > 0)
				i_OutList.add(dict);
		}
	}

	/** Normally where the #mStyleSpecificData is queried
	 *  If the #Pass doesn't have the full document, it
	 *  loads it from disk.
	 */
	public StyleSpecificItem getStyleSpecificData()
	{
		ensureFullPass();
		return mStyleSpecificData;
	}

	/**
	 * For a pass not marked full, it reads pass.json from disk once and copies in the parts a
	 * stored record lacks; failures are reported and leave the pass not full, so getters may
	 * return null or -1.
	 */
	public void ensureFullPass()
	{
		try
		{
			if (!mFullPass)
			{
				// Basically we need to hit disk for the missing pieces
				Pass expanded = loadLocalPass();
				// A null result, from a missing file or a failed extraction, leaves mFullPass
				// false, so the next getter call tries the disk again.
				if (expanded != null)
				{
					mTeamIdentifier = expanded.mTeamIdentifier;
					mSuppressStripShine = expanded.mSuppressStripShine;

					mLabelColor = expanded.mLabelColor;
					mLogoText = expanded.mLogoText;
					mForegroundColor = expanded.mForegroundColor;
					mStyleSpecificData = expanded.mStyleSpecificData;
					mBarcode = expanded.mBarcode;

					// Set before applyStyleStrings, so that call's own ensureFullPass check cannot
					// re-enter the load.
					mFullPass = true;

					// Only back fields are localized here; the other field groups are localized
					// when applyLocalizedStrings runs.
					applyStyleStrings();
				}
			}
		}
		catch(Exception ex)
		{
			CrashReporter.recordException2(ex);
			ex.printStackTrace();
		}

	}

	public String getBackgroundImagePath(boolean i_IsRetina)
	{
		String path = findLocalizedImage("background.png", "background@2x.png", i_IsRetina);
		return path;
	}
	
	public String getFirstTitle()
	{
		// Returns "" when no title exists; getTitles may compute and cache titles on the first
		// call.
		String first =  (getTitles() != null && getTitles().length > 0) ? getTitles()[0] : "";
		return first;
	}

	public String getSecondTitle()
	{
		return getTitles()[1];
	}

	public String getAppLaunchUrl()
	{
		return this.mAppLaunchUrl;
	}
	
	public String getFooterImagePath(boolean i_IsRetina)
	{
		String path = findLocalizedImage("footer.png", "footer@2x.png", i_IsRetina);
		return path;
	}

	/**
	 * Builds three list titles once and caches them in mTitlesArray. Later calls return the cached
	 * values; a cached list with fewer than three entries leaves the missing slots null.
	 */
	public String[] getTitles()
	{
		String[] retVal = new String[3];
		if (null != mTitlesArray)
		{
			for (int a = 0; a < 3; a++)
			{
				if (a < mTitlesArray.size())
					retVal[a] = (String)mTitlesArray.get(a);
			}
		}
		else
		{
			// Localizes field texts first so the titles are built from translated text, and
			// records the rendered language as a side effect.
			applyLocalizedStrings();

			int dateIndex = 0;

			if (isEventTicket())
			{
				// getFieldLabel returns the field's value, so for event tickets slot 0 is the
				// first primary value and slot 1 the first auxiliary value.
				retVal[0] = getFieldLabel(getStyleSpecificData().getPrimaryFields(), 0);
				retVal[1] = getFieldLabel(getStyleSpecificData().getAuxiliaryFields(), 0);

				String relevantDate = formatDateLine();
				retVal[2] = relevantDate;
				if (relevantDate == null || relevantDate.trim().length() == 0)
				{
					// Falls back to the first secondary field's "label value" when there is no
					// relevant date.
					retVal[2] = getFieldValue(getStyleSpecificData().getSecondaryFields(), 0);
				}
			}
			else if (isBoardingPass())
			{
				String startStr = getFieldValue(getStyleSpecificData().getPrimaryFields(), 0);
				String endStr = getFieldValue(getStyleSpecificData().getPrimaryFields(), 1);

				// Example: primary values "LHR" and "JFK" give slot 1 "LHR >>> JFK"; if either
				// field is missing the slot stays empty.
				if (startStr != null && endStr != null)
					retVal[1] = startStr.trim() + " >>> " + endStr.trim();
				retVal[2] = formatDateLine();
			}

			// Slot 0 falls back to logo text, then to the organization name.
			if (retVal[0] == null || retVal[0].trim().length() == 0)
				retVal[0] = getLogoText();

			if (retVal[0] == null || retVal[0].trim().length() == 0)
				retVal[0] = getOrganizationName();

			// Each slot still empty takes the next field text from getAllFields in order. Example:
			// a generic pass with only an organization name gets slot 0 from it, then slots 1 and
			// 2 from the first and second fields as "Label: Value".
			for (int a = 0; a < 3; a++)
			{
				if (retVal[a] == null || retVal[a].trim().length() == 0)
					retVal[a] = getFieldTitleAt(dateIndex++);
				if (retVal[a] != null)
					retVal[a] = retVal[a].trim();
			}
			// Cached so later calls and toJson reuse the same titles.
			mTitlesArray = toRavList(retVal);
		}
		return retVal;
	}
	
	public RavArrayListSerializable getAssociatedAppsItems()
	{
		return mAssociatedAppsItems;
	}
	
	public String getLogoImagePath(boolean i_IsRetina)
	{
		String path = findLocalizedImage("logo.png", "logo@2x.png", i_IsRetina);
		return path;
	}
	
	public String getPkpassFileName()
	{
		return buildPassFileName(getPassTypeIdentifier(), getSerialNumber(), ".pkpass");
	}
	
	public String getAuthenticationToken()
	{
		return mAuthenticationToken;
	}
	
	public String getStripImagePath(boolean i_IsRetina)
	{
		String path = findLocalizedImage("strip.png", "strip@2x.png", i_IsRetina);
		return path;
	}

	/**
	 * Returns the back fields, or an empty list when there is no style data.
	 */
	public RavArrayListSerializable getStyleSpecificFields()
	{
		StyleSpecificItem stylesp = getStyleSpecificData();
		return stylesp != null ? stylesp.getBackFields() : new RavArrayListSerializable();
	}
	
	public String getThumbnailImagePath(boolean i_IsRetina)
	{
		return findLocalizedImage("thumbnail.png", "thumbnail@2x.png", i_IsRetina);
	}

	/**
	 * The pass-type tests read mPassType, set from the first style key found: 1 boardingPass, 2
	 * coupon, 3 eventTicket, 4 generic, 5 storeCard.
	 */
	public boolean isEventTicket()
	{
		return (mPassType == 3);
	}
	
	public boolean isCoupon()
	{
		return (mPassType == 2);
	}
	
	public boolean isBoardingPass()
	{
		return (mPassType == 1);
	}
	
	public boolean isGeneric()
	{
		return (mPassType == 4);
	}
	
	public boolean isStoreCard()
	{
		return (mPassType == 5);
	}
	
	public String getOrganizationName()
	{
		return mOrganizationName;
	}
	
	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}
	
	/**
	 * Label color, logo text, foreground color, team identifier and barcode are not in the stored
	 * record, so these getters load the full pass first.
	 */
	public int getLabelColor()
	{
		ensureFullPass();
		return mLabelColor;
	}
	
	public String getLogoText()
	{
		ensureFullPass();
		return mLogoText;
	}
	
	public int getForegroundColor()
	{
		ensureFullPass();
		return mForegroundColor;
	}

	public int getPassType()
	{
		return mPassType;
	}

	public RavArrayListSerializable getLocations()
	{
		return this.mLocations;
	}
	
	public BarcodeDictionaryItem getBarcode()
	{
		ensureFullPass();
		return mBarcode;
	}
	
	public boolean isSharingProhibited()
	{
		return mIsSharingProhibited;
	}
	
	/**
	 * Rewrites logo text and all field groups in place with the current language's pass.strings.
	 * Running it also sets mCurrentRenderedLanguage through loadStrings.
	 */
	public void applyLocalizedStrings()
	{
		// The dictionary is empty when the strings file is missing, and then only the "\n"
		// sequence handling in replaceLocalizedString changes the text.
		RavHashMap i_StringDict = loadStrings();

		this.mLogoText = replaceLocalizedString(this.mLogoText, i_StringDict, false);

		StyleSpecificItem styleData = getStyleSpecificData();
		if(styleData != null)
		{
			replaceStrings(styleData.getHeaderFields(), i_StringDict, false, false);
			replaceStrings(styleData.getAuxiliaryFields(), i_StringDict, false, false);
			replaceStrings(styleData.getBackFields(), i_StringDict, false, true);

			// Coupon and store card primaries keep line breaks in both label and value, generic
			// primaries only in the value, and other styles turn "\n" sequences into spaces.
			if (isCoupon() || isStoreCard())
			{
				replaceStrings(styleData.getPrimaryFields(), i_StringDict, true, true);
			}
			else if(isGeneric())
				replaceStrings(styleData.getPrimaryFields(), i_StringDict, false, true);
			else
				replaceStrings(styleData.getPrimaryFields(), i_StringDict, false, false);

			replaceStrings(styleData.getSecondaryFields(), i_StringDict, false, false);
		}
	}

	/**
	 * Localizes only back fields, with line breaks kept in values; any exception is printed and
	 * swallowed.
	 */
	public void applyStyleStrings()
	{
		try
		{
			RavHashMap i_StringDict = loadStrings();
			if (this.mStyleSpecificData == null)
				ensureFullPass();

			StyleSpecificItem styleData = this.mStyleSpecificData;
			if (styleData != null)
				replaceStrings(styleData.getBackFields(), i_StringDict, false, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Localizes this pass before comparing, so the change messages are built from translated text.
	 */
	public String describeChanges(Pass i_OtherPass)
	{
		applyLocalizedStrings();
		return describeChangesBetween(this, i_OtherPass);
	}
	
	/**
	 * Change message always gets spaces for "\n", the label follows i_EnsureSpace, and value and
	 * attributed value follow addNewLines.
	 */
	public void replaceStrings(RavArrayListSerializable i_StyleFields, RavHashMap i_StringDict,
		boolean i_EnsureSpace, boolean addNewLines)
	{
		if(i_StyleFields != null)
		{
			for (int a = 0; a < i_StyleFields.size(); a++)
			{
				StandardFieldDictionary aField = (StandardFieldDictionary) i_StyleFields.get(a);

				String changeMsg = aField.getChangeMessage();
				changeMsg = replaceLocalizedString(changeMsg, i_StringDict, false);
				aField.setChangeMessage(changeMsg);

				String aLabel = aField.getLabel();
				aLabel = replaceLocalizedString(aLabel, i_StringDict, i_EnsureSpace);
				aField.setLabel(aLabel);

				String aValue = aField.getValue();
				aValue = replaceLocalizedString(aValue, i_StringDict, addNewLines);
				aField.setValue(aValue);

				String aAttrVal = aField.getAttributedValue();
				aAttrVal = replaceLocalizedString(aAttrVal, i_StringDict, addNewLines);
				aField.setAttributedValue(aAttrVal);
			}
		}
	}
	
	public String getPassJsonPath()
	{
		return mPassFolderPath + "pass.json";
	}
	
	public String getManifestPath()
	{
		return mPassFolderPath + "manifest.json";
	}
	
	/**
	 * Per-pass extra file: identifier and serial with underscores removed, their combined hash,
	 * and ".json". It is relative to the pass folder.
	 */
	public String getLocationsJsonPath()
	{
		return buildPassFileNameWithSuffix(".json");
	}

	/**
	 * Same name with "_temp.json". mergeLocations reads this file and then deletes it.
	 */
	public String getTempJsonPath()
	{
		return buildPassFileNameWithSuffix("_temp.json");
	}

	/**
	 * Returns null without a web service URL. Otherwise the result is
	 * "<base>/v<formatVersion>/passes/<type identifier>/<serial>", with a trailing slash added to
	 * the base when needed.
	 */
	public String getPassUrl()
	{
		String passUrl = null;

		String baseUrl = getWebServiceUrl();
		if (baseUrl != null && baseUrl.length() > 0)
		{
			baseUrl = FileUrls.addTrailingSlash(baseUrl);
			String version = "v" + getFormatVersion();

			passUrl = baseUrl + version + "/passes/" + getPassTypeIdentifier()
				+ "/" + getSerialNumber();
		}

		return passUrl;
	}

	public String getWebServiceUrl()
	{
		return mWebServiceURL;
	}

	public String getKey()
	{
		return getPassTypeIdentifier() + "/" + getSerialNumber();
	}
	
	public String getPkpassPath()
	{
		return mPassFolderPath + "pkpass.pass";
	}
	
	public String getSerialNumber()
	{
		return mSerialNumber;
	}
	
	public int getFormatVersion()
	{
		return mFormatVersion;
	}
	
	public int getRenderedVersion()
	{
		return mRenderedVersion;
	}

	public void setRenderedVersion(int i_Version)
	{
		this.mRenderedVersion = i_Version;
	}
	
	public String getPassTypeIdentifier()
	{
		return mPassTypeIdentifier;
	}
	
	/**
	 * Only -1 yields null. The default 0 yields the epoch date, which is why formatDateLine also
	 * checks hasRelevantDate.
	 */
	public Date getRelevantDate()
	{
		Date relevantDate = null;
	
		if (mRelevantDateLong != -1)
			relevantDate = new Date(mRelevantDateLong);
		
		return relevantDate;
	}
	
	public long getRelevantDateLong()
	{
		return this.mRelevantDateLong;
	}
	
	public String getPartnerId()
	{
		return mPartnerId;
	}
	
	public RavArrayListSerializable getBeacons()
	{
		return mBeacons;
	}
	
	/**
	 * An expiration of 0 never expires; otherwise it compares with the current time in
	 * milliseconds.
	 */
	public boolean isExpired()
	{
		boolean hasExpired = false;
		
		Date today = new Date();
		
		if (mExpirationDate != 0 && mExpirationDate < today.getTime())
			hasExpired = true;
		
		return hasExpired;
	}
	
	public boolean isVoided()
	{
		return mVoided;
	}

	/**
	 * Resolves against the language folders of the pass, which may differ from the phone's own
	 * code (see resolveLanguage).
	 */
	public String getCurrentLanguage()
	{
		return resolveLanguage(false);
	}

	public String getLanguageCode()
	{
		return LocaleHelper.currentLanguage();
	}

	public boolean isRenderedComplete()
	{
		return this.mRenderedState==1;
	}
	
	/** Reports whether the rendered version was done for the current phone language */
	public boolean isRenderedLanguageCurrent()
	{
		if(mCurrentRenderedLanguage.compareTo(getCurrentLanguage()) == 0)
			return true;
		return false;
	}
	
	/**
	 * Writes the compact record; Rav-prefixed and other app keys here are read back by
	 * readFieldsFromJson. Label color, foreground color, logo text and style data are not written,
	 * so a pass read back is not full.
	 */
	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put("passTypeIdentifier", mPassTypeIdentifier);
		json.put("formatVersion", mFormatVersion);
		json.put("organizationName", mOrganizationName);
		json.put("serialNumber", mSerialNumber);
		json.put("authenticationToken", mAuthenticationToken);
		json.put("webServiceURL", mWebServiceURL);
		json.put("relevantDate", mRelevantDateStr);
		json.put("backgroundColor", mBackgroundColor);
		// Only source-0 locations go here; source-1 locations travel inside the "ExtraJson"
		// string.
		json.put("locations", serializableToJsonArray(getLocationsOfType(0)));
		json.put("voided", mVoided);
		json.put("RavExpirationDate", mExpirationDate);
		json.put("sharingProhibited", mIsSharingProhibited);
		json.put("mimeType", mMimeType);
		json.put("RavRenderedVersion", mRenderedVersion);
		json.put("RavCurrentPhoneLang", mCurrentPhoneLanguage);
		json.put("RavPushEnabled", mPushEnabled);
		json.put("RavPushSupported", mPushSupported);
		json.put("RavPushRegistered", mPushRegistered);
		json.put("RavUpdateNeededAfterPushReg", mUpdateNeededAfterPushRegistration);
		json.put("RavDateServerLastModified", mDateServerLastModified);
		json.put("RavRenderedLang", mCurrentRenderedLanguage);
		json.put("RavPassFolder", mPassFolderPath);
		json.put("RavDateImported", mDateImportedLong);
		json.put("RavPassType", mPassType);
		json.put("RavMaxDistance", mMaxDistance);
		json.put("RavNotificationDisabled", mNotificationsDisabled);
		json.put("RavDateFields", mContainsDateInfo);
		json.put("RavRenderedTimezone", mRenderedTzOffset);
		json.put("CreateType", createType);
		json.put("RavCanShowPano", mCanShowPanorama);
		json.put("IsAdDisabled", mIsAdDisabled);
		json.put("IsListAdDisabled", mIsListAdDisabled);
		json.put("IsCompleteAdDisabled", mIsCompleteAdDisabled);
		json.put("WasEligibilityScheduled", mWasEligibilityScheduled);
		json.put("EligibilityDate", mEligibilityDateLong);
		json.put("EligibilityFutureDate", mEligibilityFutureDateLong);
		json.put("EligibilityAlertCount", mEligibilityAlertCount);
		json.put("EligibilityUrl", mEligibilityUrl);
		json.put("SeatmapUrl", mSeatmapUrl);

		if(this.mPartnerId != null)
			json.put("PartnerId", this.mPartnerId);
		if(this.mPartnerTypeName != null)
			json.put("PartnerTypeName", this.mPartnerTypeName);

		if(mBarcodeRect != null)
			json.put("RavBarcodeRect", mBarcodeRect.toJson());

		if(mSeatRect != null)
			json.put("RavSeatRect", mSeatRect.toJson());
		
		if(mFieldRects != null)
		{
			JSONArray fieldRectArray = new JSONArray();
			for(int i=0; i<mFieldRects.size(); i++)
			{
				RenRect fRect = mFieldRects.get(i);
				fieldRectArray.put(fRect.toJson());
			}
			json.put("FieldRects", fieldRectArray);
		}
		
		json.put("ChangeKeys", listToJsonArray(mChangesKeys));
		
		if(mContentRect != null)
			json.put("RavContentRect", mContentRect.toJson());
		
		if(mSeatInfo != null)
			json.put("RavSeatInfo", mSeatInfo.toJson());

		if (mManifest != null)
		{
			JSONObject manifestJson = mManifest.toJson();
			if(manifestJson != null)
				json.put("RavManifest", manifestJson);
		}
		// Calling getTitles may compute titles, localize fields and read pass.strings from disk
		// during serialization.
		json.put("RavListTitleTexts", titlesToJsonArray(getTitles()));
		json.put("RavListTags", serializableToJsonArray(getTagsList()));

		json.put("RavGuid", mGuid);
		json.put("RavRenderedState", mRenderedState);
		
		json.put("appLaunchURL", mAppLaunchUrl);
		json.put("groupingIdentifier", mGroupingIdentifier);

		json.put("beacons", serializableToJsonArray(mBeacons));
		json.put("associatedStoreIdentifiers", serializableToJsonArray(mAssocStoreIdentifiers));

		json.put("userInfo", mUserInfo);
		json.put("associatedApps", serializableToJsonArray(mAssociatedAppsItems));
		
		json.put("RavDateUpdated", mDateUpdatedLong);
		json.put("RavPassesUpdatedSince", mPassesUpdatedSince);

		// Stored as a string, not a nested object; applyJson passes it to applyExtraLocations.
		json.put("ExtraJson", buildExtraJson().toString());

		return json;
	}

	@Override
	public String toString()
	{
		return new StringAccumulator("\r\n").getText();
	}

	/**
	 * Blocks until the single permit is free; it throws InterruptedException if the thread is
	 * interrupted while waiting.
	 */
	public void acquireSemaphore() throws InterruptedException
	{
		mPassSemaphore.acquire();
	}
	
	public void releaseSemaphore()
	{
		mPassSemaphore.release();
	}
	
	public String getIconPath()
	{
		String iconImg = findLocalizedImage("icon.png", "icon@2x.png", PassRenderer.Companion.isHighDensity());
		if(iconImg == null)
		{
			if(BaseFile.exists(getPassFolderPath() + "icon@2x.png"))
				iconImg = getPassFolderPath() + "icon@2x.png";
			else if(BaseFile.exists(getPassFolderPath() + "icon.png"))
				iconImg = getPassFolderPath() + "icon.png";
		}	
		return iconImg;
	}

	/**
	 * With an empty normal name and non-retina request, pickImagePath checks the jpeg name first.
	 * Without a manifest entry the plain folder path is returned even if the file does not exist.
	 */
	public String getBackBitmapPath()
	{
		boolean hiDpi = false;
		String path = findLocalizedImage("", "back_bitmap.jpeg", hiDpi);
		if(path == null)
			path = getPassFolderPath() + "back_bitmap.jpeg";

		return path;
	}
	
	/**
	 * Appends a missing trailing slash, because all path getters concatenate file names directly
	 * onto the folder path.
	 */
	public void setFolderPath(String folderPath)
	{
		if (!folderPath.endsWith("/"))
			folderPath += "/";
		mPassFolderPath = folderPath;
	}
	
	/**
	 * Both passes must have non-null type identifier and serial number.
	 */
	public boolean isSamePassIdentity(Pass i_Other)
	{
		return i_Other.getPassTypeIdentifier().compareTo(this.getPassTypeIdentifier()) == 0 &&
				i_Other.getSerialNumber().compareTo(this.getSerialNumber()) == 0;
	}

	public boolean matchesSerialAndType(String i_SerialNumber, String i_PassTypeIdentifier)
	{
		return i_SerialNumber.compareTo(getSerialNumber()) == 0 &&
				i_PassTypeIdentifier.compareTo(getPassTypeIdentifier()) == 0;
	}

	/**
	 * Returns a new list of the entries whose getSource equals i_Type; mLocations itself is not
	 * changed.
	 */
	public RavArrayListSerializable getLocationsOfType(int i_Type)
	{
		RavArrayListSerializable arr = new RavArrayListSerializable();
		for(int i=0; i<mLocations.size(); i++)
		{
			LocationDictionaryItem item = (LocationDictionaryItem)mLocations.get(i);
			if(item.getSource() == i_Type)
				arr.add(item);
		}
		return arr;
	}
	
	/**
	 * The semaphore is created before applyJson because the record path calls applyExtraLocations,
	 * which acquires it.
	 */
	public Pass(JSONObject i_Json, boolean i_FullPass)
	{
		if(mPassSemaphore == null)
			mPassSemaphore = new Semaphore(1, true);
		applyJson(i_Json, i_FullPass);
	}
	
	/**
	 * A null JSON leaves all defaults. Otherwise full passes take colors from strings and
	 * record-based passes take the app keys, manifest, integer colors and extra locations.
	 */
	public void applyJson(JSONObject i_Json, boolean i_FullPass)
	{
		if (i_Json != null)
		{
			mFullPass = i_FullPass;
			
			// Runs first because readRelevantDate needs mRelevantDateStr, and the branch below
			// depends on createType.
			readBasicFields(i_Json);
			
			readStyleSpecificFields(i_Json);
			// Parses mRelevantDateStr read just above; i_Json itself is not consulted.
			readRelevantDate(i_Json);
			
			// For records, readFieldsFromJson overrides mPassType and mExpirationDate with the
			// stored Rav values.
			if(i_FullPass)
				readColors(i_Json);
			else
				readFieldsFromJson(i_Json);

			if(i_FullPass)
			{
				if(mCurrentPhoneLanguage == null)
					mCurrentPhoneLanguage = "";
			}
			else
			{
				// The manifest is taken from "RavManifest" only for createType 0; server-created
				// records skip it.
				if(!isCreatedFromServer())
					readManifest(i_Json);
				
				readColorsFromJson(i_Json);

				// A missing "ExtraJson" still runs applyExtraLocations, which then only removes
				// source-1 locations.
				String extraJsonString = JsonReader2.getString(i_Json, "ExtraJson");
				applyExtraLocations(extraJsonString);
			}

			// Fills the hash once from identifier and serial; later identity changes do not update
			// it.
			computeHash();
		}
	}

	/**
	 * Reads the standard pass keys; a stored record supplies the same names, except that
	 * expiration and colors are handled elsewhere.
	 */
	public final void readBasicFields(JSONObject i_Json)
	{
		mPassTypeIdentifier = JsonReader2.getString(i_Json, "passTypeIdentifier");
		mFormatVersion = JsonReader2.getInt(i_Json, "formatVersion", 0);
		mOrganizationName = JsonReader2.getString(i_Json, "organizationName");
		mSerialNumber = JsonReader2.getString(i_Json, "serialNumber");
		mMimeType = JsonReader2.getString(i_Json, "mimeType");
		mTeamIdentifier = JsonReader2.getString(i_Json, "teamIdentifier");
		mIsSharingProhibited = JsonReader2.getBoolean(i_Json, "sharingProhibited", false);
		mAuthenticationToken = JsonReader2.getString(i_Json, "authenticationToken");
		mWebServiceURL = JsonReader2.getString(i_Json, "webServiceURL");
		mLocations = DictionaryJsonReader.getLocationList(i_Json, "locations");
		mRelevantDateStr = JsonReader2.getString(i_Json, "relevantDate");

		// A non-empty "barcodes" list overrides "barcode": its first entry is chosen unless some
		// entry is Code128. Example: [QR, Code128, PDF417] picks Code128, and [QR, PDF417] picks
		// QR.
		mBarcode = DictionaryJsonReader.getBarcodeItem(i_Json, "barcode");
		List<BarcodeDictionaryItem> lamb = DictionaryJsonReader.getBarcodeList(i_Json, "barcodes");
		if(lamb != null && !lamb.isEmpty())
		{
			mBarcode = lamb.get(0);
			for(BarcodeDictionaryItem aBar : lamb)
			{
				if(PKBarcodeFormat.PKBarcodeFormatCode128 == aBar.getBarcodeFormat())
				{
					mBarcode = aBar;
					break;
				}
			}
		}

		// An absent or unparsable date gives 0, which means no expiration.
		String expirationStr = JsonReader2.getString(i_Json, "expirationDate");
		mExpirationDate = parseIsoTime(expirationStr);

		mAssocStoreIdentifiers = DictionaryJsonReader.getIntegerList(i_Json, "associatedStoreIdentifiers");
		mAppLaunchUrl = JsonReader2.getString(i_Json, "appLaunchURL");
		// A string is kept as is; an object is kept both as JSONObject and as its string form.
		Object userInfoObj = JsonReader2.getObject(i_Json, "userInfo");
		if (userInfoObj instanceof String)
			mUserInfo = (String) userInfoObj;
		else if (userInfoObj instanceof JSONObject)
		{
			mUserInfoJSON = (JSONObject) userInfoObj;
			mUserInfo = mUserInfoJSON.toString();
		}
		mVoided = JsonReader2.getBoolean(i_Json, "voided", false);
		mBeacons = DictionaryJsonReader.getBeaconList(i_Json, "beacons");
		mMaxDistance = JsonReader2.getDouble(i_Json, "maxDistance", Double.MAX_VALUE);
		mGroupingIdentifier = JsonReader2.getString(i_Json, "groupingIdentifier");
		mAssociatedAppsItems = DictionaryJsonReader.getAssociatedAppList(i_Json, "associatedApps");
		mLogoText = JsonReader2.getString(i_Json, "logoText");
		mSuppressStripShine = JsonReader2.getBoolean(i_Json, "suppressStripShine", false);
		// Read again in readFieldsFromJson; it must be known here because applyJson branches on
		// isCreatedFromServer.
		createType = JsonReader2.getInt(i_Json, "CreateType", 0);
	}

	public final JSONArray listToJsonArray(List<String> lst)
	{
		JSONArray jarr = new JSONArray();
		if(lst != null)
		{
			int cnt = lst.size();
			for(int a=0; a<cnt; a++)
				jarr.put(lst.get(a));
		}
		return jarr;
	}

	/**
	 * Checks the five style keys in a fixed order and stops at the first present one. If none is
	 * present mStyleSpecificData is null and mPassType keeps its previous value.
	 */
	public final void readStyleSpecificFields(JSONObject i_Json)
	{
		readStyleSpecific(i_Json, "boardingPass", 1);

		if (mStyleSpecificData == null)
			readStyleSpecific(i_Json, "coupon", 2);

		if (mStyleSpecificData == null)
			readStyleSpecific(i_Json, "eventTicket", 3);

		if (mStyleSpecificData == null)
			readStyleSpecific(i_Json, "generic", 4);

		if (mStyleSpecificData == null)
			readStyleSpecific(i_Json, "storeCard", 5);
	}

	public final void readStyleSpecific(JSONObject i_Json, String fieldName, int passType)
	{
		mStyleSpecificData = DictionaryJsonReader.getStyleItem(i_Json, fieldName);
		if (mStyleSpecificData != null)
		{
			mPassType = passType;
		}
	}

	/**
	 * Stored records hold colors as ARGB ints; -1 is used for any missing key.
	 */
	public final void readColorsFromJson(JSONObject i_Json)
	{
		mBackgroundColor = JsonReader2.getInt(i_Json, "backgroundColor", -1);
		mForegroundColor = JsonReader2.getInt(i_Json, "foregroundColor", -1);
		mLabelColor = JsonReader2.getInt(i_Json, "labelColor", -1);
	}
	
	/**
	 * Reads pass.json color strings and derives missing ones: label from the background through
	 * HsvColorModel with boosted contrast, foreground picked between white and black from the
	 * background.
	 */
	public final void readColors(JSONObject i_Json)
	{
		String backStr = JsonReader2.getString(i_Json, "backgroundColor");
		String foreStr = JsonReader2.getString(i_Json, "foregroundColor");
		String labelStr = JsonReader2.getString(i_Json, "labelColor");

		// A missing foreground falls back to the label string before any derived value is used.
		if(foreStr == null || foreStr.length() == 0)
			foreStr = labelStr;
		if (backStr == null || backStr.length() == 0)
			mBackgroundColor = -1;
		else
			mBackgroundColor = parseColor(backStr);

		if(labelStr == null || labelStr.length() == 0)
		{
			// When the background is also missing this starts from -1.
			HsvColorModel labColModel = new HsvColorModel(mBackgroundColor);
			labColModel.boostContrast();
			mLabelColor = labColModel.getArgb();
		}
		else
			mLabelColor = parseColor(labelStr);

		if(foreStr == null || foreStr.length() == 0)
			mForegroundColor = ColorHelper.Companion.pickForeground(mBackgroundColor, 0xffffffff, 0xff000000);
		else
			mForegroundColor = parseColor(foreStr);
	}

	/** Accepts "#RRGGBB", "#AARRGGBB", the same without '#', or "rgb(r, g, b)" */
	public final int parseColor(String i_ColorStr)
	{
		// Returns 0 for null, unrecognized or unparsable input. Example: "#FF8000" gives
		// 0xFFFF8000 with alpha forced to 0xff, and "rgb(255, 128, 0)" gives the same value.
		int color = 0;
		if (i_ColorStr != null)
		{
			try
			{
				if (i_ColorStr.indexOf("#") == 0)
				{
					String hexStr = i_ColorStr.substring(1);
					if (6 == hexStr.length())
						color = Integer.parseInt(hexStr, 16) | 0xff000000;
					else if (8 == hexStr.length())
						color = (int) Long.parseLong(hexStr, 16);
				}
				else if (6 == i_ColorStr.length())
					color = Integer.parseInt(i_ColorStr, 16) | 0xff000000;
				else if (8 == i_ColorStr.length())
					color = (int) Long.parseLong(i_ColorStr, 16);
				else
				{
					int openIdx = i_ColorStr.indexOf("(");
					int firstComma = i_ColorStr.indexOf(",");
					int greenStart = firstComma + 1;
					int secondComma = i_ColorStr.indexOf(",", greenStart);
					int closeIdx = i_ColorStr.indexOf(")");
					if (openIdx != -1 && firstComma != -1 && secondComma != -1 && closeIdx != -1)
					{
						String redStr = i_ColorStr.substring(openIdx + 1, firstComma).trim();
						String greenStr = i_ColorStr.substring(greenStart, secondComma).trim();
						String blueStr = i_ColorStr.substring(secondComma + 1, closeIdx).trim();
						int red = Integer.parseInt(redStr);
						int green = Integer.parseInt(greenStr);
						int blue = Integer.parseInt(blueStr);
						// Components are not clamped; each is shifted into its byte of the ARGB
						// int and alpha is forced to 0xff.
						color = blue | (red << 16 | 0xff000000 | (green << 8));
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return color;
	}
	
	/**
	 * An unparsable date keeps the previous mRelevantDateLong, 0 for a new pass.
	 */
	public final void readRelevantDate(JSONObject i_Json)
	{
		Date date = parseIsoDate(mRelevantDateStr);
		if(date != null)
			mRelevantDateLong = date.getTime();
	}

	/**
	 * A hash that happens to equal -1 is recomputed on each call.
	 */
	public int computeHash()
	{
		if(hash == -1)
			hash = (getPassTypeIdentifier() + getSerialNumber()).hashCode();
		return hash;
	}
	
	public final RavArrayListSerializable toRavList(Object[] items)
	{
		RavArrayListSerializable arrList = new RavArrayListSerializable();
		for(Object aObj : items)
			arrList.add(aObj);
		
		return arrList;
	}
	
	public final RavArrayList toRavArrayList(Object[] arrList)
	{
		RavArrayList lst2 = new RavArrayList();
		for(Object d : arrList)
			lst2.add(d);
		return lst2;
	}
	
	/** Limited check to see where we can tell they're the same */
	public boolean mightBeSamePass(Pass i_Other)
	{
		if(this.isCreatedFromServer())
			return true;

		boolean sameContents = i_Other.mManifest.sameContentsAs(this.mManifest);
		if(!sameContents)
			return false;

		boolean sameRenderVersion = this.getRenderedVersion() == i_Other.getRenderedVersion();

		return  sameRenderVersion;
	}
	
	/**
	 * Compares identity, stored metadata, rectangles, lists and titles in five chained groups.
	 * Style data, team identifier, colors, logo text, back fields and barcode are compared only
	 * when both passes are full.
	 */
	public boolean isSameContent(Pass i_Other)
	{
		if(i_Other == this)
			return true;

		boolean samePass = true;

		// Compare barcode rect
		boolean sameBarcodeRect = true;
		// Two missing barcode rects count as equal, while one missing and one present count as
		// different.
		if(mBarcodeRect != null || i_Other.mBarcodeRect != null)
		{
			if(mBarcodeRect != null && i_Other.mBarcodeRect != null)
				sameBarcodeRect = mBarcodeRect.hasSameBounds(i_Other.mBarcodeRect);
			else
				sameBarcodeRect = false;
		}

		// Null on both sides counts as equal user info, null on one side as different.
		boolean myUserInfo = this.mUserInfo != null && i_Other.mUserInfo != null;
		boolean sameUserInfo = myUserInfo ? this.mUserInfo.equals(i_Other.mUserInfo) : (this.mUserInfo == null && i_Other.mUserInfo == null);

		// Strings such as folder path, languages, guid, authentication token, organization name,
		// relevant date string and web service URL are compared with equals, so they must be
		// non-null on this pass.
		boolean partLv1 = isSamePassIdentity(i_Other) && mightBeSamePass(i_Other) && mPassFolderPath.equals(i_Other.mPassFolderPath) && this.mPassType == i_Other.mPassType &&
			this.mCurrentPhoneLanguage.equals(i_Other.mCurrentPhoneLanguage) && this.mCurrentRenderedLanguage.equals(i_Other.mCurrentRenderedLanguage) &&
			this.mGuid.equals(i_Other.mGuid) && this.mDateImportedLong == i_Other.mDateImportedLong && this.mDateUpdatedLong == i_Other.mDateUpdatedLong &&
			this.mDateServerLastModified == i_Other.mDateServerLastModified && this.mUpdateNeededAfterPushRegistration == i_Other.mUpdateNeededAfterPushRegistration &&
			this.mPushEnabled == i_Other.mPushEnabled && this.mPushSupported == i_Other.mPushSupported && this.mNotificationsDisabled == i_Other.mNotificationsDisabled &&
			sameBarcodeRect;

		boolean partLV2 = partLv1 && isFieldValueEqual(mAppLaunchUrl, i_Other.mAppLaunchUrl) && isListEqual(mAssocStoreIdentifiers, i_Other.mAssocStoreIdentifiers)
			&& isListEqual(mAssociatedAppsItems, i_Other.mAssociatedAppsItems);

		boolean partLv3 = partLV2 && mAuthenticationToken.equals(i_Other.mAuthenticationToken) && this.mBackgroundColor == i_Other.mBackgroundColor
			&& isListEqual(mBeacons, i_Other.mBeacons) && this.mExpirationDate == (i_Other.mExpirationDate) && this.mFormatVersion == i_Other.mFormatVersion
			&& isFieldValueEqual(mGroupingIdentifier, i_Other.mGroupingIdentifier);

		boolean partLv4 = partLv3 && isListEqual(mLocations, i_Other.mLocations) && this.mMaxDistance == i_Other.mMaxDistance
			&& mOrganizationName.equals(i_Other.mOrganizationName) && this.mPushRegistered == i_Other.mPushRegistered
			&& mRelevantDateLong == i_Other.mRelevantDateLong && mRelevantDateStr.equals(i_Other.mRelevantDateStr);

		boolean partLv5 = partLv4 && this.mRenderedState == i_Other.mRenderedState && isListEqual(toRavArrayList(getTitles()), toRavArrayList(i_Other.getTitles())) && sameUserInfo
			&& this.mVoided == i_Other.mVoided && this.mContainsDateInfo == i_Other.mContainsDateInfo && this.mRenderedTzOffset == i_Other.mRenderedTzOffset
			&& mWebServiceURL.equals(i_Other.mWebServiceURL) && this.mIsSharingProhibited == i_Other.mIsSharingProhibited
			&& this.mIsAdDisabled == i_Other.mIsAdDisabled && this.mIsListAdDisabled == i_Other.mIsListAdDisabled;

		boolean samePass2 = partLv1 && partLV2 && partLv3 && partLv4 && partLv5;

		// getTitles above may fill title caches on both passes as a side effect.
		if(this.mFullPass && i_Other.mFullPass)
		{
			samePass = mTeamIdentifier.equals(i_Other.mTeamIdentifier) && this.mSuppressStripShine == i_Other.mSuppressStripShine && this.mLabelColor == i_Other.mLabelColor &&
				mLogoText.equals(i_Other.mLogoText) && this.mForegroundColor == i_Other.mForegroundColor && isFieldValueEqual(mStyleSpecificData, i_Other.mStyleSpecificData)
				&& isListEqual(getStyleSpecificFields(), i_Other.getStyleSpecificFields()) && isFieldValueEqual(mBarcode, i_Other.mBarcode);

			return samePass && samePass2;
		}

		return samePass2;
	}
	
	/**
	 * Checks the extra-locations file, not pass.json.
	 */
	public boolean hasPassFile()
	{
		return EncryptionEngine.exists(this.getPassFolderPath() + getLocationsJsonPath());
	}

	/**
	 * Accepts either the plain file or the copy with the encryption suffix.
	 */
	public final boolean hasPassJsonFile()
	{
		if (new LocalFile(getPassJsonPath()).exists())
			return true;
		if (new LocalFile(getPassJsonPath() + EncryptionEngine.getEncryptedSuffix()).exists())
			return true;
		return false;
	}

	public void applyJsonFile(String jsonFilePath)
	{
		String locJsonContent = EncryptionEngine.readText(jsonFilePath, false);
		if(locJsonContent != null)
			applyExtraLocations(locJsonContent);
	}
	
	/**
	 * Replaces the source-1 locations in mLocations with the ones in locJsonContent, and updates
	 * mExtraRevision and mExtraDirty, while holding the permit.
	 */
	public void applyExtraLocations(String locJsonContent)
	{
		boolean acquired = false;
		try
		{
			try
			{
				acquireSemaphore();
				acquired = true;
				// Old extra locations are removed before parsing, so on a parse error mLocations
				// is left with no source-1 entries.
				RavArrayListSerializable oldLocations = getLocationsOfType(1);
				this.mLocations.removeAll(oldLocations);

				if (locJsonContent != null)
				{
					JSONObject locJson = new JSONObject(locJsonContent);
					RavArrayListSerializable newLocs = DictionaryJsonReader.getLocationList(locJson, "locations");

					this.mExtraRevision = JsonReader2.getString(locJson, "ExtraRevision");
					this.mExtraDirty = JsonReader2.getBoolean(locJson, "ExtraDirty", false);

					// Appended after the source-0 entries, so source-1 locations always follow the
					// pass's own ones.
					this.mLocations.addAll(newLocs);
				}
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			catch(JSONException ex)
			{
				acquired = true;
				ex.printStackTrace();
			}
		}
		finally
		{
			if(acquired)
			{
				try
				{
					releaseSemaphore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only when the stored rendered version equals the renderer's current version exactly.
	 */
	public boolean isRenderUpToDate()
	{
		return mRenderedVersion == PassRenderer.Companion.getRenderingVersion();
	}

	public void prepareForMove()
	{
		if (isExtraDirty())
			saveExtraJson();
	}

	/**
	 * Any non-zero createType returns true at once. For createType 0 it needs a version not older
	 * than the renderer's, isInvalidState true and a matching render state.
	 */
	public boolean needsRender()
	{
		if (!isCreateTypeZero())
			return true;
		
		boolean renderedVersionIsOutdated = (mRenderedVersion < PassRenderer.Companion.getRenderingVersion());
		boolean renderedTimeframeIsOutdated = isInvalidState();
		boolean renderStateMatches = matchesRenderState(false);
		
		return !renderedVersionIsOutdated && renderedTimeframeIsOutdated && renderStateMatches;
	}
	
	/**
	 * True when the current timezone offset equals the one stored at render time, or when the pass
	 * has no date info: bit 0 clear if testDateInfoMaskOnly, else a zero mask.
	 */
	public final boolean matchesRenderState(boolean testDateInfoMaskOnly)
	{
		boolean timezoneMatches = TimeZoneOffset.currentOffsetMillis() == this.mRenderedTzOffset;
		boolean containsDateInfo = testDateInfoMaskOnly? ((this.mContainsDateInfo & 1)==0): this.mContainsDateInfo == 0;
		return timezoneMatches || containsDateInfo;
	}

	/** Note: You must have previously parsed the strings.pass file via #loadStrings */
	public String replaceLocalizedString(String i_Source, RavHashMap i_StringDict, boolean i_EnsureSpace)
	{
		if (i_Source == null)
			return null;

		// Tabs and line breaks are stripped only for matching; an unmatched source keeps them.
		String subVal = i_Source.replaceAll("[\\n\\r\\t]+", "");

		Set<String> lclKeys = i_StringDict.keySet();
		for(String aKey : lclKeys)
		{
			// Keys are compared case-insensitively after dropping "\n", "\t", "\r" sequences and
			// backslashes. If several keys match, the one visited last wins.
			if(subVal.equalsIgnoreCase(Text.replaceAllLiteral(Text.replaceAllLiteral(Text.replaceAllLiteral(
				Text.replaceAllLiteral(aKey, "\\n", ""), "\\t", ""), "\\r", ""), "\\", "")))
				i_Source = (String) i_StringDict.get(aKey);
		}

		// Literal backslash-n sequences in the result become a real line break or a single space.
		if (i_EnsureSpace)
			i_Source = Text.replaceAllLiteral(i_Source, "\\n", "\n");
		else
			i_Source = Text.replaceAllLiteral(i_Source, "\\n", " ");

		return i_Source;
	}

	/**
	 * Does nothing without a folder path. Otherwise it re-reads the extra-locations file into
	 * mLocations and does not write anything.
	 */
	public void saveLocations()
	{
		if (getPassFolderPath() == null)
			return;

		String locJsonPath = getPassFolderPath() + getLocationsJsonPath();
		applyJsonFile(locJsonPath);
	}

	/**
	 * Writes the rendered icon to generatedupdate.png in the pass folder and recycles the bitmap;
	 * nothing is written when drawing returns null.
	 */
	public void saveImage(PassRenderer i_Renderer)
	{
		AndroidBitmap passImg = i_Renderer.drawPassIcon(this);
		if (passImg != null)
		{
			EncryptionEngine.writeThumbnail(passImg, 1, 80, getGeneratedUpdatePath());
			passImg.recycle();
		}
	}

    /**
     * Runs only when PassHelper.isDebugEnabled(). It decodes generatedbg.png, plain or with the
     * encryption suffix, and produces the list images from it.
     */
    public void generatePassListBitmap(int width, int height)
	{
		if (PassHelper.isDebugEnabled())
		{
			try
			{
				LocalFile bgFile = new LocalFile(this.getGeneratedBgPath());
				boolean useEnc = false;
				// useEnc is true only when the plain file is missing and the encrypted copy
				// exists.
				if (!bgFile.exists())
				{
					String encName = this.getGeneratedBgPath() + EncryptionEngine.getEncryptedSuffix();
					bgFile = new LocalFile(encName);
					useEnc = bgFile.exists();
				}
				if (bgFile.exists())
				{
					AndroidBitmap bgBitmap = null;
					if (useEnc == true)
					{
						bgBitmap = EncryptionEngine.getInstance().decodeBitmap(bgFile);
					}
					else
					{
						bgBitmap = AndroidBitmap.createFromPath(this.getGeneratedBgPath());
					}

					if (bgBitmap != null)
					{
						PassRenderer aGen = new PassRenderer(width, height);
						saveListImages(aGen, bgBitmap);

						bgBitmap.recycle();
					}
					else
					{
						String msg = "generatePassListBitmap unable to decode BG file though file exists " + bgFile.getLength() + " bytes";
						ErrorLog.log(msg, new Throwable(msg), "Pass");
					}
				}
				bgFile.release();
			}
			catch (Exception ex)
			{
				ErrorLog.log("generatePassListBitmap Exc", ex, "Pass");
			}
			catch (Error er)
			{
				ErrorLog.log("generatePassListBitmap Err", er, "Pass");
			}
		}
	}

	/**
	 * Runs only in debug mode. The cropped header goes to generatedlist.png and the version with a
	 * bottom strip to generatedlistgrouped.png; both bitmaps are recycled after writing.
	 */
	public void saveListImages(PassRenderer aGen, AndroidBitmap bgBitmap)
	{
		if (PassHelper.isDebugEnabled())
		{
			try
			{
				if (aGen != null)
				{
					AndroidBitmap listBitmap = aGen.cropHeader(bgBitmap);
					EncryptionEngine.writeThumbnail(listBitmap, 1, 80, getListPath());

					AndroidBitmap subImage = aGen.addBottomStrip(listBitmap);
					EncryptionEngine.writeThumbnail(subImage, 1, 80, getGroupedListPath());

					listBitmap.recycle();
					subImage.recycle();
				}
				else
				{
					ErrorLog.log("generatePassListBitmap null aGen", new Throwable("generatePassListBitmap null aGen"), "Pass");
				}
			}
			catch (Exception ex)
			{
				ErrorLog.log("generatePassListBitmap Exc", ex, "Pass");
			}
			catch (Error er)
			{
				ErrorLog.log("generatePassListBitmap Err", er, "Pass");
			}
		}
	}

	/**
	 * Returns "" for passes of different identity or when there are no change messages. Otherwise
	 * the changes are joined with ", " and empty entries after the first are skipped; for example,
	 * "Gate changed", "", "Seat changed" become "Gate changed, Seat changed".
	 */
	public final String describeChangesBetween(Pass i_OldPass, Pass i_NuPass)
	{
		boolean samePassFamily = i_OldPass.isSamePassIdentity(i_NuPass);
		if(samePassFamily)
		{
			RavArrayListSerializable _changes = new RavArrayListSerializable();
			ArrayList<String> changesKeys = new ArrayList<String>();
			i_OldPass.getStyleSpecificData().mergeFrom(i_NuPass.getStyleSpecificData(), _changes, changesKeys);

			// Change keys are replaced on the old pass whenever identities match, even when no
			// messages result.
			i_OldPass.mChangesKeys = changesKeys;

			if (_changes.count() > 0)
			{
				StringAccumulator strBlder = new StringAccumulator();

				strBlder.append((String) _changes.get(0));

				for (int a = 1; a < _changes.count(); a++)
				{
					if (_changes.get(a).toString().length() > 0)
						strBlder.append(", " + _changes.get(a));
				}

				return strBlder.getText();
			}
		}

		return "";
	}

	/**
	 * Marks the extra data dirty and writes the file at once; the caller sets the item's source.
	 */
	public void addLocation(LocationDictionaryItem item)
	{
		mLocations.add(item);
		mExtraDirty = true;
		saveExtraJson();
	}

	/**
	 * Index into the filtered field list of getAllFields; it returns null past the end.
	 */
	public final String getFieldTitleAt(int i_Index)
	{
		RavArrayList fields = getAllFields();
		String returnVal = null;
		if (i_Index < fields.count())
			returnVal = formatFieldText((StandardFieldDictionary) fields.get(i_Index));
		return returnVal;

	}

	/**
	 * Only serialNumber, passTypeIdentifier and webServiceURL are supported; any other name
	 * returns false.
	 */
	public boolean matchesFieldValue(String fieldName, String fieldValue)
	{
		if (fieldName.equals("serialNumber"))
			return mSerialNumber.equals(fieldValue);
		else if (fieldName.equals("passTypeIdentifier"))
			return mPassTypeIdentifier.equals(fieldValue);
		else if (fieldName.equals("webServiceURL"))
			return mWebServiceURL.equals(fieldValue);

		return false;
	}

	/**
	 * Returns the trimmed value of the field at i_Index, or null when the index is past the end or
	 * the entry is null.
	 */
	public final String getFieldLabel(RavArrayListSerializable fieldList, int i_Index)
	{
		String returnVal = null;

		if (fieldList.count() > i_Index)
		{
			StandardFieldDictionary fld = (StandardFieldDictionary) fieldList.get(i_Index);
			if (fld != null)
				returnVal = fld.getValue().trim();
		}

		return returnVal;
	}

	/**
	 * Example: label "Gate" and value "B12" give "Gate B12"; it returns null past the end.
	 */
	public final String getFieldValue(RavArrayListSerializable fieldList, int i_Index)
	{
		String returnVal = null;

		if (fieldList.count() > i_Index)
		{
			StandardFieldDictionary fld = (StandardFieldDictionary) fieldList.get(i_Index);
			if (fld != null)
				returnVal = fieldValueWithSeparator(fld, " ").trim();
		}

		return returnVal;
	}

	public final String fieldValueWithSeparator(StandardFieldDictionary i_Field, String aSep)
	{
		return joinFieldValue(i_Field, aSep, false);
	}

	/**
	 * When a currency code is set, a non-empty value is formatted with CurrencyFormat. A null
	 * label becomes "", and valueFirst puts the value before the separator.
	 */
	public final String joinFieldValue(StandardFieldDictionary i_Field, String aSep, boolean valueFirst)
	{
		String retVal = "";

		if (i_Field != null)
		{
			String side0 = "";
			String side1 = "";

			if (i_Field.getLabel() != null)
				side0 = i_Field.getLabel();

			String valStr = i_Field.getCurrencyCode();
			if (valStr != null && valStr.length() > 0)
			{
				side1 = i_Field.getValue();
				if (side1 != null && side1.length() > 0)
				{
					side1 = CurrencyFormat.formatCurrency(side1, valStr);
				}
			}
			else
				side1 = i_Field.getValue();

			if(valueFirst)
				retVal = side1 + aSep + side0;
			else
				retVal = side0 + aSep + side1;
		}

		return retVal;
	}

    /**
     * Returns null unless debug mode is on, and callers writing list images depend on the same
     * check.
     */
    public String getListPath()
	{
		String path = null;

		if (PassHelper.isDebugEnabled())
		{
			path = this.getPassFolderPath() + "generatedlist.png";
		}

		return path;
	}

	public String getFrontBitmapPath()
	{
		boolean hiRes = false;
		String path = findLocalizedImage("", "front_bitmap.jpeg", hiRes);
		if(path == null)
			path = getPassFolderPath() + "front_bitmap.jpeg";

		return path;
	}

	/**
	 * True only when a manifest is loaded, the folder path is known and the manifest matches that
	 * folder prefix.
	 */
	public boolean hasManifestFile()
	{
		if (mManifest != null && mPassFolderPath != null && mManifest.matchesWithPrefix(mPassFolderPath))
			return true;
		return false;
	}
	
	/**
	 * A missing "RavManifest" key only prints the exception and leaves mManifest as it was.
	 */
	public final void readManifest(JSONObject i_Json)
	{
		JSONObject manifestJson;
		try
		{
			manifestJson = i_Json.getJSONObject("RavManifest");
			this.mManifest = new Manifest(manifestJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the app-only keys of a stored record. Defaults such as -1 for server modification and
	 * Integer.MIN_VALUE for the timezone match the field initializers.
	 */
	public final void readFieldsFromJson(JSONObject i_Json)
	{
		mPassFolderPath = JsonReader2.getString(i_Json, "RavPassFolder");
		mCurrentPhoneLanguage = JsonReader2.getString(i_Json, "RavCurrentPhoneLang");
		mCurrentRenderedLanguage = JsonReader2.getString(i_Json, "RavRenderedLang");
		mGuid = JsonReader2.getString(i_Json, "RavGuid");
		mRenderedVersion = JsonReader2.getInt(i_Json, "RavRenderedVersion", 0);
		mDateImportedLong = JsonReader2.getLong(i_Json, "RavDateImported", 0);
		mDateUpdatedLong = JsonReader2.getLong(i_Json, "RavDateUpdated", 0);
		mPassesUpdatedSince = JsonReader2.getLong(i_Json, "RavPassesUpdatedSince", 0);
		mDateServerLastModified = JsonReader2.getLong(i_Json, "RavDateServerLastModified", -1);
		mIsAdDisabled = JsonReader2.getBoolean(i_Json, "IsAdDisabled", false);
		mIsListAdDisabled = JsonReader2.getBoolean(i_Json, "IsListAdDisabled", false);
		mIsCompleteAdDisabled = JsonReader2.getBoolean(i_Json, "IsCompleteAdDisabled", false);
		mPartnerId = JsonReader2.getString(i_Json, "PartnerId");
		mPartnerTypeName = JsonReader2.getString(i_Json, "PartnerTypeName");
		mWasEligibilityScheduled = JsonReader2.getBoolean(i_Json, "WasEligibilityScheduled", false);
		mEligibilityDateLong = JsonReader2.getLong(i_Json, "EligibilityDate", 0);
		mEligibilityFutureDateLong = JsonReader2.getLong(i_Json, "EligibilityFutureDate", 0);
		mEligibilityAlertCount = JsonReader2.getInt(i_Json, "EligibilityAlertCount", 0);
		mEligibilityUrl = JsonReader2.getString(i_Json, "EligibilityUrl");
		mSeatmapUrl = JsonReader2.getString(i_Json, "SeatmapUrl");

		JSONObject barJson = (JSONObject)JsonReader2.getObject(i_Json, "RavBarcodeRect");
		if(barJson != null)
			mBarcodeRect = RenRect.Companion.fromJson(barJson);
		
		barJson = (JSONObject)JsonReader2.getObject(i_Json, "RavSeatRect");
		if(barJson != null)
			mSeatRect = RenRect.Companion.fromJson(barJson);
		
		JSONArray fr = JsonReader2.getArray(i_Json, "FieldRects");
		if (fr != null)
		{
			for (int a = 0; a < fr.length(); a++)
			{
				JSONObject aObj = fr.optJSONObject(a);
				mFieldRects.add(RenRect.Companion.fromJson(aObj));
			}
		}
		mCanShowPanorama = JsonReader2.getBoolean(i_Json, "RavCanShowPano", false);
		
		barJson = (JSONObject)JsonReader2.getObject(i_Json, "RavContentRect");
		if(barJson != null)
			mContentRect = RenRect.Companion.fromJson(barJson);
		
		barJson = (JSONObject)JsonReader2.getObject(i_Json, "RavSeatInfo");
		if(barJson != null)
			mSeatInfo = SeatInfo.Companion.fromJson(barJson);
		
		// Overrides the value readBasicFields derived, because records carry the expiration as
		// epoch milliseconds instead of an ISO string.
		mExpirationDate = JsonReader2.getLong(i_Json, "RavExpirationDate", 0);
		mMaxDistance = JsonReader2.getDouble(i_Json, "RavMaxDistance", Double.MAX_VALUE);
		// The stored type replaces the one inferred from the style key, and defaults to 0.
		mPassType = JsonReader2.getInt(i_Json, "RavPassType", 0);
		mRenderedState = JsonReader2.getInt(i_Json, "RavRenderedState", 0);
		mTitlesArray = DictionaryJsonReader.getStringList(i_Json, "RavListTitleTexts");

		mTagsList = DictionaryJsonReader.getIntegerList(i_Json, "RavListTags");

		mChangesKeys = DictionaryJsonReader.getStringList(i_Json, "ChangeKeys");
		
		mNotificationsDisabled = JsonReader2.getBoolean(i_Json, "RavNotificationDisabled", false);
		mContainsDateInfo = JsonReader2.getInt(i_Json, "RavDateFields", 0);
		mRenderedTzOffset = JsonReader2.getInt(i_Json, "RavRenderedTimezone", Integer.MIN_VALUE);
		mPushEnabled = JsonReader2.getBoolean(i_Json, "RavPushEnabled", true);
		mPushSupported = JsonReader2.getInt(i_Json, "RavPushSupported", 0);
		mPushRegistered = JsonReader2.getBoolean(i_Json, "RavPushRegistered", false);
		mUpdateNeededAfterPushRegistration = JsonReader2.getBoolean(i_Json, "RavUpdateNeededAfterPushReg", true);
		createType = JsonReader2.getInt(i_Json, "CreateType", 0);
	}

	/**
	 * Content of the extra-locations file: source-1 locations, revision, dirty flag and tags.
	 * toJson embeds the same object as a string.
	 */
	public JSONObject buildExtraJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("locations", serializableToJsonArray(getLocationsOfType(1)));
		jsonObject.put("ExtraRevision", this.mExtraRevision);
		jsonObject.put("ExtraDirty", this.mExtraDirty);
		jsonObject.put("RavListTags", serializableToJsonArray(this.mTagsList));

		return jsonObject;
	}

	public String getGeneratedBgPath()
	{
		return this.getPassFolderPath() + "generatedbg.png";
	}

	public String getGeneratedMinimalPath()
	{
		return this.getPassFolderPath() + "generatedBgMinimalGreyscale.png";
	}

	public String getGeneratedUpdatePath()
	{
		return this.getPassFolderPath() + "generatedupdate.png";
	}

	public String getGroupedListPath()
	{
		String path = null;

		if (PassHelper.isDebugEnabled())
		{
			path = this.getPassFolderPath() + "generatedlistgrouped.png";
		}

		return path;
	}

	/**
	 * Base distance is 1000 m for types 1 and 3 and 100 m otherwise, capped by a positive
	 * mMaxDistance. Example: an event ticket with maxDistance 250 gives 250, and a coupon with 250
	 * gives 100.
	 */
	public double getMaxDistanceMeters()
	{
		double maxNotification = 100;
		switch (this.mPassType)
		{
			case 1:
				maxNotification = 1000;
				break;
			case 2:
				maxNotification = 100;
				break;
			case 3:
				maxNotification = 1000;
				break;
		}

		if (mMaxDistance > 0)
			maxNotification = Math.min(maxNotification, mMaxDistance);

		return maxNotification;
	}
	
	public final boolean hasLocations()
	{
		return (mLocations != null && mLocations.size() > 0);
	}
	
	/**
	 * Types 1, 2, 4 and 5 depend only on locations, and type 3 only on a relevant date. Type 0
	 * returns false.
	 */
	public boolean hasContent()
	{
		if (this.mPassType == 1 || mPassType == 4)
			return hasLocations() || (hasRelevantDate() && hasLocations());
		else if (this.mPassType == 2 || this.mPassType == 5)
			return hasLocations();
		else if (this.mPassType == 3)
			return hasRelevantDate() || (hasRelevantDate() && hasLocations());

		return false;
	}

	public void setNotificationsDisabled(boolean i_Flag)
	{
		this.mNotificationsDisabled = i_Flag;
	}

	public boolean isNotificationsEnabled()
	{
		return !this.mNotificationsDisabled;
	}

	public String getExtraRevision()
	{
		return this.mExtraRevision;
	}
	
	/**
	 * Clears the dirty flag and writes the file immediately, which prepareForMove and the next
	 * load rely on.
	 */
	public void setExtraRevision(String aRev)
	{
		this.mExtraRevision = aRev;
		this.mExtraDirty = false;
		saveExtraJson();
	}
	
	public boolean isExtraDirty()
	{
		return this.mExtraDirty;
	}
	
	/**
	 * Only a positive epoch time counts, so 0 means no relevant date.
	 */
	public final boolean hasRelevantDate()
	{
		return mRelevantDateLong > 0;
	}
	
	public List<String> getChangeKeys()
	{
		return mChangesKeys;
	}
	
	public boolean canShowPanorama()
	{
		return mCanShowPanorama;
	}
	
	public void setCanShowPanorama(boolean canShowPanorama)
	{
		this.mCanShowPanorama = canShowPanorama;
	}
	
	public RenRect getBarcodeRect()
	{
		return mBarcodeRect;
	}
	
	public void setBarcodeRect(RenRect i_Rect)
	{
		mBarcodeRect = i_Rect;
	}

	public RenRect getContentRect()
	{
		return this.mContentRect;
	}

	public void setContentRect(RenRect aRec)
	{
		this.mContentRect = aRec;
	}
	public RenRect getSeatRect()
	{
		return mSeatRect;
	}
	
	public void setSeatRect(RenRect i_Rect)
	{
		mSeatRect = i_Rect;
	}
	
	public SeatInfo getSeatInfo()
	{
		return this.mSeatInfo;
	}
	
	public void setSeatInfo(SeatInfo i_Seats)
	{
		this.mSeatInfo = i_Seats;
	}

	public long getExpirationDate()
	{
		return this.mExpirationDate;
	}

	/**
	 * Derives a missing guid from the last folder name of the path and caches it. Example:
	 * "/data/passes/abc123/" gives "abc123".
	 */
	public String getGuid()
	{
		if (mGuid == null || mGuid.length() == 0)
		{
			if (mPassFolderPath != null)
			{
				int dirIdx2 = mPassFolderPath.lastIndexOf('/');
				if (dirIdx2 != -1)
				{
					dirIdx2 = mPassFolderPath.substring(0, dirIdx2).lastIndexOf('/');

					if (dirIdx2 != -1)
					{
						mGuid = mPassFolderPath.substring(dirIdx2 + 1, mPassFolderPath.lastIndexOf('/'));
					}
				}
			}
		}
		return this.mGuid;
	}

	public String setGuid(String i_Guid)
	{
		this.mGuid = i_Guid;
		return i_Guid;
	}

	public void setDateUpdated(long i_DateUpdatedLong)
	{
		this.mDateUpdatedLong = i_DateUpdatedLong;
	}

	public void setDateImported(long i_DateImportedLong)
	{
		this.mDateImportedLong = i_DateImportedLong;
	}

	public String getPartnerTypeName()
	{
		return mPartnerTypeName;
	}

	public long getDateUpdated()
	{
		return mDateUpdatedLong;
	}

	public long getDateImported()
	{
		return mDateImportedLong;
	}

	/** The update date, or the import date when the pass was never updated */
	public long getLastChangedDate()
	{
		return 0L == mDateUpdatedLong ? mDateImportedLong : mDateUpdatedLong;
	}
	
	public int getEligibilityAlertCount()
	{
		return mEligibilityAlertCount;
	}

	public void setEligibilityAlertCount(int aCount)
	{
		this.mEligibilityAlertCount = aCount;
	}
	
	public String getEligibilityUrl()
	{
		return this.mEligibilityUrl;
	}
	
	public void setEligibilityUrl(String i_Url)
	{
		mEligibilityUrl = i_Url;
	}
	
	public String getSeatmapUrl()
	{
		return this.mSeatmapUrl;
	}
	
	public void setSeatmapUrl(String i_Url)
	{
		this.mSeatmapUrl = i_Url;
	}

	/**
	 * Template image paths are named from passTypeName, so types 0, 4 and 5 share one image.
	 */
	public static String flatImagePath(int type)
	{
		return PassHelper.getTemplatePath() + passTypeName(type) + "_flat.png";
	}

	public static String shadowImagePath(int type)
	{
		return PassHelper.getTemplatePath() + passTypeName(type) + "_shadow.png";
	}
	
	public static String passImagePath(int type)
	{
		return PassHelper.getTemplatePath() + passTypeName(type) + ".png";
	}

	public static String getLargeImagePath(int type)
	{
		return flatImagePath(type);
	}

	public static String getSmallImagePath(int type)
	{
		return passImagePath(type);
	}

	public static String getCacheFolder(int type)
	{
		return PassHelper.getTemplatePath();
	}
	
	/**
	 * Unknown type values give "", and the template paths are then built from the bare suffix.
	 */
	public static String passTypeName(int aType)
	{
		String retString = "";
		switch (aType)
		{
		case 1:
			retString = "boarding_pass";
			break;
		case 2:
			retString = "coupon";
			break;
		case 3:
			retString = "event_ticket";
			break;
		case 0:
		case 4:
		case 5:
			retString = "store_generic";
			break;
		}
		return retString;
	}

	public void setTagsList(RavArrayListSerializable aLst)
	{
		this.mTagsList = aLst;
	}

	/**
	 * True for every non-zero createType, not just one value.
	 */
	public boolean isCreatedFromServer()
	{
		return !isCreateTypeZero();
	}

	public boolean isCreateTypeZero()
	{
		return createType == 0;
	}

	public boolean isCreateTypeOne()
	{
		return createType == 1;
	}

	public boolean isCreateTypeTwo()
	{
		return createType == 2;
	}

	public String getGroupingIdentifier()
	{
		return mGroupingIdentifier;
	}

	public boolean isAdDisabled()
	{
		return mIsAdDisabled;
	}

	public void setAdDisabled(boolean i_Flag)
	{
		this.mIsAdDisabled = i_Flag;
	}

	public boolean isListAdDisabled()
	{
		return mIsListAdDisabled;
	}

	public void setListAdDisabled(boolean i_Flag)
	{
		this.mIsListAdDisabled = i_Flag;
	}

	public boolean isCompleteAdDisabled()
	{
		return mIsCompleteAdDisabled;
	}

	public void setCompleteAdDisabled(boolean i_Flag)
	{
		this.mIsCompleteAdDisabled = i_Flag;
	}

	public final JSONArray titlesToJsonArray(String[] i_Arr)
	{
		JSONArray jArr = new JSONArray();

		if (i_Arr != null)
		{
			for (String aTitle : i_Arr)
				jArr.put(aTitle);
		}

		return jArr;
	}

	/**
	 * Only JsonProvider items and Integers are written; other item types are skipped. A JSON error
	 * on an item drops only that item.
	 */
	public final JSONArray serializableToJsonArray(RavArrayListSerializable i_Lst)
	{
		JSONArray jArr = new JSONArray();

		if (i_Lst != null)
		{
			int cnt = i_Lst.size();
			for (int a = 0; a < cnt; a++)
			{
				try
				{
					Object itemO = i_Lst.get(a);
					if(itemO != null)
					{
						if (itemO instanceof JsonProvider)
						{
							JsonProvider jsonObj = (JsonProvider) i_Lst.get(a);
							if (jsonObj != null)
								jArr.put(jsonObj.toJson());
						}
						else if (itemO instanceof Integer)
						{
							jArr.put(((Integer) itemO).intValue());
						}
					}
				}
				catch(JSONException jsEx)
				{
					jsEx.printStackTrace();
				}
			}
		}

		return jArr;
	}

	/**
	 * Builds back-of-pass HTML: a style header with fonts and colors, then for each back field a
	 * bold label, a value block and a rule between entries but not after the last.
	 */
	public String buildHtml(boolean linkify, boolean isDark, int i_BackColor)
	{
		StringBuilder htmlBld = new StringBuilder();

		int bgColor = i_BackColor;
		// Dark mode uses white text, light grey labels and a lighter blue for links; light mode
		// uses dark grey for both text and labels.
		int txColor = isDark ? 0xffffffff : 0xff444444;
		int lcLbColor = isDark ? 0xffcccccc : 0xff444444;
		int lcLinkColor = isDark ? 0xff3981f5 : 0xff0000ee;
		htmlBld.append("<head>" +
			" <meta name=\"viewport\" content=\"target-densityDpi=device-dpi, width=device-width, height=device-height, initial-scale=1.0\" /></head>" +
			"<style type=\"text/css\">" +
			"@font-face {font-family: RobotoLight;src: url(\"file:///android_asset/fonts/roboto_light.ttf\")}" +
			"@font-face {font-family: RobotoRegular;src: url(\"file:///android_asset/fonts/roboto_regular.ttf\")}" +
			"</style>" +
			"<style>hr {" +
			"    display: block;\n" +
			"    height: 1px;\n" +
			"    border: 0;\n" +
			"    border-top: 1px solid #ccc;\n" +
			"    margin: 0;\n" +
			"    padding-top: 10;\n" +
			"    padding-bottom: 10;\n" +
			"}" +
			"b {" +
			"    padding-left: 10; padding-right: 10;\n" +
			"}" +
			"a {" +
			"     color: "+rgbaColor(lcLinkColor)+" ;" +
			"}" +
			"</style>" +

			"<body style=\"word-break: break-word;  padding-top: 16; padding-bottom: 16; margin: 0; background-color: "+ rgbaColor(bgColor)+"; color:"+rgbaColor(lcLbColor)+";\">" +
			"<div style=\"padding=0; font-family: RobotoLight; font-size: 16px; background-color: " + rgbaColor(bgColor) + "; color:" + rgbaColor(txColor) + ";\"\\>");
		
		RavArrayListSerializable nonStdFields = getStyleSpecificFields();
		if (null != nonStdFields)
		{
			for (int a = 0; a < nonStdFields.size(); a++)
			{
				StandardFieldDictionary fDict = (StandardFieldDictionary) nonStdFields.get(a);

				htmlBld.append("<b>");
				Text labelNSV = buildFieldLabel(linkify, fDict);
				htmlBld.append(labelNSV);
				htmlBld.append("</b><br>");
				htmlBld.append("<div style=\"font-family: RobotoLight; font-size: 14px; padding-left: 10; padding-right: 10; padding-top: 0; color:"+rgbaColor(lcLbColor)+";\">");
				Text value = buildFieldValue(linkify, fDict);
				htmlBld.append(value);
				htmlBld.append("</div>");
				htmlBld.append("<p>");
				if(a != nonStdFields.size() - 1)
					htmlBld.append("<hr/>");
			}
		}

		htmlBld.append("</body>");
		String str = htmlBld.toString();
		return str;
	}

	/**
	 * Uses the attributed value, or the plain value when the attributed one is empty; links are
	 * added only when requested and the text is non-empty.
	 */
	public final Text buildFieldValue(boolean linkify, StandardFieldDictionary fDict)
	{
		Text fVal = new Text(fDict.getAttributedValue());
		if (fVal.toString().length() == 0)
			fVal.append(fDict.getValue());

		if(fVal.toString().length() > 0 && linkify)
		{
			fVal = new Text(HtmlLinkifier.linkifyOutsideAnchors(fVal.toString(), fDict.getDataDetectorTypes()));
		}
		return fVal;
	}

	public final Text buildFieldLabel(boolean linkify, StandardFieldDictionary fDict)
	{
		Text labelNSV = new Text(fDict.getLabel());

		if (labelNSV.toString().length() > 0)
			labelNSV = HtmlFormatter.formatText(labelNSV);

		return labelNSV;
	}

	/**
	 * Searches the last rendered language's .lproj folder, then the package root, then the folder
	 * for the phone's best language, and returns the first hit from pickImagePath, or null.
	 */
	public final String findLocalizedImage(String i_Image, String i_RetinaImage, boolean i_IsRetina)
	{
		String returnPath = null;

		// First search in the last known rendered language
		String useLanguage = "";
		if (this.getRenderedLanguage() != null)
			useLanguage = this.getRenderedLanguage();

		returnPath = pickImagePath(useLanguage + ".lproj/" + i_Image, useLanguage + ".lproj/" + i_RetinaImage, i_IsRetina);

		// If that failed, search in the root directory
		if (returnPath == null)
			returnPath = pickImagePath(i_Image, i_RetinaImage, i_IsRetina);

		// If that failed, search in the current best langauge for this phone
		if (returnPath == null)
		{
			useLanguage = resolveLanguage(false);

			returnPath = pickImagePath(useLanguage + ".lproj/" + i_Image, useLanguage + ".lproj/" + i_RetinaImage,
				i_IsRetina);
		}
		
		// Nothing we can do
		return returnPath;	
	}

	public final String pickImagePath(String i_Image, String i_RetinaImage, boolean i_IsRetina)
	{
		if(this.mManifest == null)
			return null;

		String returnPath = null;
		if (!i_IsRetina && mManifest.containsName(i_RetinaImage))
			returnPath = i_RetinaImage;
		else if (mManifest.containsName(i_Image))
			returnPath = i_Image;
		else if (mManifest.containsName(i_RetinaImage))
			returnPath = i_RetinaImage;
		
		if (returnPath != null)
			returnPath = this.mPassFolderPath + returnPath;

		return returnPath;
	}
	public boolean isUpdateNeeded()
	{
		return mUpdateNeededAfterPushRegistration;
	}

	public void clearUpdateNeeded()
	{
		mUpdateNeededAfterPushRegistration = false;
	}
	public boolean isPushEnabled()
	{
		return this.mPushEnabled;

	}
	/**
	 * Returns true only when the value changed, so callers can tell whether anything needs to be
	 * done.
	 */
	public boolean setPushEnabled(boolean i_TruthVal)
	{
		if(mPushEnabled != i_TruthVal)
		{
			mPushEnabled = i_TruthVal;
			return true;
		}

		return false;
	}
	/**
	 * An unknown state (0) also counts as supported; only an explicit false (stored as 2) does
	 * not.
	 */
	public boolean isPushSupported()
	{
		return (mPushSupported == 1 || mPushSupported == 0);
	}

	public void setPushSupported(boolean i_Setting)
	{
		if(i_Setting)
			mPushSupported = 1;
		else
			mPushSupported = 2;

	}
	public boolean isPushRegistered()
	{
		return mPushRegistered;
	}

	public boolean setPushRegistered(boolean i_Setting)
	{
		if(this.mPushRegistered != i_Setting)
		{
			mPushRegistered = i_Setting;
			return true;
		}
		return false;
	}
	public long getEligibilityDate()
	{
		return mEligibilityDateLong;
	}

	public void setEligibilityDate(long aVal)
	{
		this.mEligibilityDateLong = aVal;
	}

	public long getEligibilityFutureDate()
	{
		return mEligibilityFutureDateLong;
	}

	public void setEligibilityFutureDate(long aVal)
	{
		this.mEligibilityFutureDateLong = aVal;
	}

	public void setEligibilityScheduled(boolean val)
	{
		this.mWasEligibilityScheduled = val;
	}

	public boolean isEligibilityScheduled()
	{
		return this.mWasEligibilityScheduled;
	}

	public void setDateServerLastModified(long val)
	{
		this.mDateServerLastModified = val;
	}

	public long getDateServerLastModified()
	{
		return mDateServerLastModified;
	}

	public void setPartnerId(String aVal)
	{
		this.mPartnerId = aVal;
	}

	public void setPartnerTypeName(String aVal)
	{
		this.mPartnerTypeName = aVal;
	}

	public void setRenderedState(int aVal)
	{
		this.mRenderedState = aVal;
	}

	public String getRenderedLanguage()
	{
		return mCurrentRenderedLanguage;
	}

	public long getPassesUpdatedSince()
	{
		return mPassesUpdatedSince;
	}

	/**
	 * Flags accumulate with OR and are never cleared here.
	 */
	public void addDateInfoFlags(int aFlag)
	{
		mContainsDateInfo |= (aFlag);
	}

	public void setRenderedTzOffset(int val)
	{
		this.mRenderedTzOffset = val;
	}

	public boolean isDateCompatible()
	{
		return matchesRenderState(true);
	}
	/**
	 * True when the voided or expired status and the rendered-complete state agree. Example: a
	 * voided pass with rendered state 1 gives true, and an active pass with rendered state 0 also
	 * gives true.
	 */
	public final boolean isInvalidState()
	{
		long expPer = getExpirationDate();
		Date today = new Date();
		boolean isExpiredByDate = expPer != 0 && expPer < today.getTime();

		boolean isExpired = this.mVoided || isExpiredByDate;

		return (isExpired && this.isRenderedComplete()) || (!isExpired && !this.isRenderedComplete());
	}

	public void setPassesUpdatedSince(long passesUpdatedSinceLong2)
	{
		this.mPassesUpdatedSince = passesUpdatedSinceLong2;
	}

	/**
	 * Needs the same runtime class on both sides and compares only the listed types with equals.
	 * Values of any other class, even identical ones, compare as unequal.
	 */
	public static boolean isFieldValueEqual(Object val1, Object val2)
	{
		boolean isSame = false;

		if (val1 == null && val2 == null)
			isSame = true;
		else if(val1 == null && val2 != null || val1 != null && val2 == null)
			isSame = false;
		else if(val1.getClass() != val2.getClass())
			isSame = false;
		else if(val1 instanceof Integer)
			isSame = ((Integer)val1).equals(val2);
		else if(val1 instanceof String)
			isSame = ((String)val1).equals(val2);
		else if(val1 instanceof StandardFieldDictionary)
			isSame = ((StandardFieldDictionary)val1).equals(val2);
		else if (val1 instanceof BarcodeDictionaryItem)
			isSame = ((BarcodeDictionaryItem) val1).equals(val2);
		else if (val1 instanceof BeaconDictionaryItem)
			isSame = ((BeaconDictionaryItem) val1).equals(val2);
		else if (val1 instanceof LocationDictionaryItem)
			isSame = ((LocationDictionaryItem) val1).equals(val2);
		else if (val1 instanceof StyleSpecificItem)
			isSame = ((StyleSpecificItem) val1).equals(val2);
		else if (val1 instanceof AssociatedAppsItem)
			isSame = ((AssociatedAppsItem) val1).equals(val2);

		return isSame;
	}

	/**
	 * Lists must have the same class and count, and are compared element by element with
	 * isFieldValueEqual; any other objects go straight to isFieldValueEqual.
	 */
	public static boolean isListEqual(Object obj1, Object obj2)
	{
		boolean isEqual = false;
		if (obj1 == null && obj2 == null)
			isEqual = true;
		else if(obj1 == null && obj2 != null || obj1 != null && obj2 == null)
			isEqual = false;
		else if(obj1.getClass() != obj2.getClass())
			isEqual = false;
		else if(obj1 instanceof RavArrayList || obj1 instanceof RavArrayListSerializable)
		{
			RavArrayList ravl1 = (RavArrayList)obj1;
			RavArrayList ravl2 = (RavArrayList)obj2;
			if(ravl1.count() != ravl2.count())
				isEqual = false;
			else
			{
				isEqual = true;
				for(int a=0; a<ravl1.count(); a++)
				{
					Object val1Obj = ravl1.get(a);
					Object val2Obj = ravl2.get(a);
					if(!isFieldValueEqual(val1Obj, val2Obj))
					{
						isEqual = false;
						break;
					}
				}
			}
		}
		else
			isEqual = isFieldValueEqual(obj1, obj2);

		return isEqual;
	}

	/**
	 * Returns null for null, empty or unparsable input; parse errors are only printed.
	 */
	public static Date parseIsoDate(String i_IsoStr)
	{
		Date targDate = null;

		if (i_IsoStr != null && i_IsoStr.length() > 0)
		{
			try
			{
				targDate = ISO8601DateParser.parse(i_IsoStr);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return targDate;
	}

	/**
	 * Returns 0 when there is no date or it cannot be parsed, the same value the callers treat as
	 * no expiration.
	 */
	public static long parseIsoTime(String i_IsoStr)
	{
		long timeVal = 0;
		if(i_IsoStr != null && i_IsoStr.length() > 0)
		{
			Date targDate = parseIsoDate(i_IsoStr);
			if (targDate != null)
				timeVal = targDate.getTime();
		}

		return timeVal;
	}
	
	/**
	 * Removes underscores from both ids, joins them with the hash of their concatenation and
	 * strips any '/'. Example: serial "A_1" becomes "A1", giving "<type>_A1_<hash><extension>";
	 * the hash can be negative.
	 */
	public static String buildPassFileName(String aPassId, String aSerialId, String i_Extension)
	{
		String lcPass = Text.replaceAllRegex(aPassId, "_", "").toString();
		String lcSerial = Text.replaceAllRegex(aSerialId, "_", "").toString();
		int cmbHash = combinedHash(lcPass, lcSerial);
		String nuVal = Text.replaceAllLiteral(lcPass + "_" + lcSerial + "_" + cmbHash +  i_Extension, "/", "");
		return nuVal;
	}
	
	public static int combinedHash(String a, String b)
	{
		return (a + b).hashCode();
	}

	public static boolean isRetinaImageName(String i_FileName)
	{
		return i_FileName != null && i_FileName.endsWith("@2x.png");
	}

	/** Number of times i_Needle appears in i_Haystack */
	public static int countOccurrences(String i_Needle, String i_Haystack)
	{
		// Example: text containing "expirationDate" twice is 28 characters longer than with both
		// removed, and 28 / 14 = 2. An empty needle divides by zero.
		return (i_Haystack.length() - i_Haystack.replace(i_Needle, "").length()) / i_Needle.length();
	}

	public String buildPassFileNameWithSuffix(String i_Extension)
	{
		return buildPassFileName(this.getPassTypeIdentifier(), this.getSerialNumber(), i_Extension);
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	/**
	 * A relevant date of 0 never counts as past.
	 */
	public boolean isRelevantDatePast()
	{
		Date today = new Date();
		return mRelevantDateLong != 0 && mRelevantDateLong < today.getTime();
	}

	/**
	 * Uses the device's default locale formats, medium date plus short time, and returns null
	 * without a positive relevant date.
	 */
	public final String formatDateLine()
	{
		Date relevantDate = getRelevantDate();
		if (relevantDate != null && hasRelevantDate())
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(relevantDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(relevantDate);
		return null;
	}
	
	/**
	 * Compares keys case-insensitively and returns the first match; items that are not field
	 * dictionaries are skipped.
	 */
	@Nullable
	public final StandardFieldDictionary findFieldByKey(RavArrayListSerializable fieldsList, String i_Key)
	{
		if(fieldsList != null)
		{
			for(Object dictObj: fieldsList)
			{
				if(dictObj instanceof StandardFieldDictionary)
				{
					StandardFieldDictionary dict = (StandardFieldDictionary)dictObj;
					if(dict.getKey().equalsIgnoreCase(i_Key))
						return dict;
				}
			}
		}
		
		return null;
	}

	/**
	 * Searches header, primary, secondary and then auxiliary fields; back fields are not searched.
	 */
	@Nullable
	public StandardFieldDictionary findStyleField(String i_Key)
	{
		StandardFieldDictionary fieldDict = null;
		StyleSpecificItem stylesp = getStyleSpecificData();

		if(stylesp != null)
		{
			fieldDict = findFieldByKey(stylesp.getHeaderFields(), i_Key);
			if(fieldDict == null)
				fieldDict = findFieldByKey(stylesp.getPrimaryFields(), i_Key);

			if(fieldDict == null)
				fieldDict = findFieldByKey(stylesp.getSecondaryFields(), i_Key);

			if(fieldDict == null)
				fieldDict = findFieldByKey(stylesp.getAuxiliaryFields(), i_Key);
		}

		return fieldDict;
	}

	/**
	 * Tries an exact match, then a folder that starts with the language. When not strict it also
	 * tries exact "en" and then the first folder. Example: phone "de" with ["en","fr"] gives "en";
	 * with ["fr","it"] it gives "fr", and strict mode gives "".
	 */
	public static String findBestLanguage(String i_Language,
			RavArrayList i_Languages, boolean i_Strict)
	{
		String language = findMatchingLanguage(i_Language, i_Languages, false);

		if (language.length() == 0)
			language = findMatchingLanguage(i_Language, i_Languages, true);

		if (!i_Strict && language.length() == 0)
		{
			if (language.length() == 0)
				language = findMatchingLanguage("en", i_Languages, false);

			if (language.length() == 0 && i_Languages.size() > 0)
				language = (String) i_Languages.get(0);
		}

		return language;
	}

	/**
	 * In parts mode the folder must start with i_Language, so phone "en" matches folder "en-GB"
	 * but phone "en-GB" does not match "en".
	 */
	public static String findMatchingLanguage(String i_Language, RavArrayList i_Languages, boolean i_Parts)
	{
		for (int i = 0; i < i_Languages.count(); i++)
		{
			String aLanguage = (String) i_Languages.get(i);

			boolean matches = i_Parts
                    ? aLanguage.startsWith(i_Language)
                    : aLanguage.compareTo(i_Language) == 0;
			if (matches)
				return aLanguage;
		}

		return "";
	}

	/**
	 * Re-resolves when the cached value differs from the phone's current language code, and stores
	 * the chosen folder name as the new cached value.
	 */
	public final String resolveLanguage(boolean i_Strict)
	{
		if (mCurrentPhoneLanguage == null)
		{
			mCurrentPhoneLanguage = "";
		}
		String currentPhLang = mCurrentPhoneLanguage;
		String curPhoneLang = getLanguageCode();
		if (mCurrentPhoneLanguage.compareTo(curPhoneLang) != 0)
		{
			currentPhLang = findBestLanguage(curPhoneLang, getLanguageFolders(), i_Strict);
			mCurrentPhoneLanguage = currentPhLang;
		}
		return currentPhLang;
	}

	/** Parses the pass.strings file of the current language into key/value pairs */
	public RavHashMap loadStrings()
	{
		// Returns an empty map when the file is missing or reading fails. Reading also sets
		// mCurrentRenderedLanguage to the resolved language, which findLocalizedImage and
		// isRenderedLanguageCurrent use.
		RavHashMap retVal = new RavHashMap();
		try
		{
			mCurrentRenderedLanguage = getCurrentLanguage();
			String resolvePath = getPassFolderPath();
			if (resolvePath.endsWith("/"))
				resolvePath = resolvePath.substring(0, resolvePath.length() - 1);
			String stringsFile = EncryptionEngine.readText(resolvePath + "/" + mCurrentRenderedLanguage + ".lproj/pass.strings", false);
			if (stringsFile != null)
			{
				stringsFile = stringsFile.trim();
				// Cutting to the first quote makes index 0 the opening quote of the first key,
				// which the parser state below assumes.
				int firstSpace = stringsFile.indexOf("\"");
				if (firstSpace != -1)
					stringsFile = stringsFile.substring(firstSpace);
				int prevQuoteIdx = 0;
				int fromIdx = 1;
				int valMode = 1;
				String key = null;
				int assignIdx = 1;

				// Quotes alternate open/close; escaped quotes are skipped, and texts alternate key/value
				while (fromIdx != -1)
				{
					// Each search starts just past the last quote. Example: for "title" = "Hello";
					// the quotes at 6 and 16 close a text, giving key title and value Hello; the
					// quote at 10 only reopens.
					fromIdx++;
					fromIdx = stringsFile.indexOf("\"", fromIdx);
					// A quote preceded by a backslash neither toggles state nor moves
					// prevQuoteIdx, so it stays inside the text and is unescaped on extraction.
					if (fromIdx != -1 && stringsFile.charAt(fromIdx - 1) != '\\')
					{
						valMode ^= 1;
						if (valMode == 0)
						{
							if (assignIdx != 0)
								key = new Text(stringsFile.substring(prevQuoteIdx + 1, fromIdx)).replaceText("\\\"", "\"").toString();
							else
							{
								String val = new Text(stringsFile.substring(prevQuoteIdx + 1, fromIdx)).replaceText("\\\"", "\"").toString();
								retVal.put(key, val);
							}
							assignIdx ^= 1;
						}
						prevQuoteIdx = fromIdx;
					}
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

    /**
     * Formats the four ARGB channels as CSS "rgba(r,g,b,a)" using the values ArgbColor extracts.
     */
    public String rgbaColor(int i_argb)
    {
        return "rgba(" + ArgbColor.extractRed(i_argb) + "," +
            ArgbColor.extractGreen(i_argb) + "," +
            ArgbColor.extractBlue(i_argb) + "," +
            ArgbColor.extractAlpha(i_argb) + ")";
    }

    /**
     * Lists subfolders of the pass folder ending in ".lproj" and returns their names without the
     * suffix, for example "fr.lproj" gives "fr". Each file handle is released after use.
     */
    public RavArrayList getLanguageFolders()
	{
		RavArrayList childFolders = new RavArrayList();
		LocalFile fsFile = new LocalFile(getPassFolderPath());
		for (LocalFile chFile : fsFile.listFiles())
		{
			String childName = chFile.getName();
			if (chFile.isDirectory())
			{
				if ((chFile.getName().endsWith(".lproj") || chFile.getName().endsWith(".lproj/")))
					childFolders.add(childName.substring(0, childName.indexOf(".lproj")));
			}
			chFile.release();
		}
		fsFile.release();
		return childFolders;
	}

	/**
	 * Example: label "Gate" and value "B12" give "Gate: B12". Either one alone gives just that
	 * part, and neither gives "".
	 */
	public final String formatFieldText(StandardFieldDictionary i_FieldDict)
	{
		String fieldText = "";
		
		if(hasText(i_FieldDict.getLabel()))
			fieldText += i_FieldDict.getLabel().trim();
		
		if(hasText(i_FieldDict.getLabel()) && hasText(i_FieldDict.getValue()))
			fieldText += ": ";
		
		if(hasText(i_FieldDict.getValue()))
			fieldText += i_FieldDict.getValue().trim();
		
		return fieldText;
	}
	public final boolean hasText(String i_Str)
	{
		return (i_Str != null && i_Str.trim().length() > 0);
	}

	/** Reads pass.json from disk, extracting it from the stored (possibly encrypted) archive when needed */
	public final Pass loadLocalPass()
	{
		Pass pass = null;
		try
		{
			DownloadResult result;
			// When pass.json is missing in both forms, it is extracted from pkpass.pass or from
			// that archive's encrypted copy.
			if (!hasPassJsonFile())
			{
				ZipExtractor extractor = new ZipExtractor();
				String pkpassPath = getPkpassPath();
				LocalFile pkpassFile = new LocalFile(pkpassPath);
				boolean useEnc = false;
				// useEnc is true only when the plain archive is missing and the encrypted one
				// exists.
				if (!pkpassFile.exists())
				{
					pkpassFile = new LocalFile(pkpassPath + EncryptionEngine.getEncryptedSuffix());
					useEnc = pkpassFile.exists();
				}

				if (useEnc)
				{
					// Decrypt the archive, extract pass.json and keep only an encrypted copy of it
					LocalFile decrypted = EncryptionEngine.getInstance().decryptToTempFile(pkpassFile.getAbsolutePath2(), "pkpass.pass");
					String decryptedPath = decrypted.getAbsolutePath2();
					result = extractor.extractFile(decryptedPath, decrypted.getParentPath(), "pass.json");
					EncryptionEngine.getInstance().encryptFileTo(new LocalFile(decrypted.getParentPath() + "pass.json"),
						decrypted.getParentPath() + "pass.json" + EncryptionEngine.getEncryptedSuffix());
					new LocalFile(getPassJsonPath() + EncryptionEngine.getEncryptedSuffix()).copyFrom(
						new LocalFile(decrypted.getParentPath() + "pass.json" + EncryptionEngine.getEncryptedSuffix()));
					EncryptionEngine.getInstance().deleteTempFile(decryptedPath);
					EncryptionEngine.getInstance().deleteTempFile(decrypted.getParentPath() + "pass.json" + EncryptionEngine.getEncryptedSuffix());
					EncryptionEngine.getInstance().deleteTempFile(decrypted.getParentPath() + "pass.json");
				}
				else
				{
					result = extractor.extractFile(pkpassPath, new LocalFile(getPassJsonPath()).getParentPath(), "pass.json");
				}
			}
			else
			{
				result = null;
			}

			// Loading runs only when no extraction happened or the extraction result is null. The
			// manifest check is off, so the loaded pass has no folder path set.
			if (result == null)
				pass = loadPassFromFolder(getPassFolderPath(), false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return pass;
	}

    /**
     * Constant names are matched by getBarcodeFormat through valueOf, so they must equal the
     * barcode format strings exactly.
     */
    public enum PKBarcodeFormat
	{
		PKBarcodeFormatQR,
		PKBarcodeFormatPDF417,
		PKBarcodeFormatAztec,
		PKBarcodeFormatText,
		PKBarcodeFormatCode128,
		PKBarcodeFormatCode39,
		PKBarcodeFormatCode93,
		PKBarcodeFormatEAN8,
		PKBarcodeFormatEAN13,
		PKBarcodeFormatCodaBar,
		PKBarcodeFormatUPCA,
		PKBarcodeFormatUPCE,
		PKBarcodeFormatITF,
		PKBarcodeFormatDataMatrix;

        public static PKBarcodeFormat[] allValues() {
            return new PKBarcodeFormat[]{PKBarcodeFormatQR, PKBarcodeFormatPDF417, PKBarcodeFormatAztec, PKBarcodeFormatText, PKBarcodeFormatCode128, PKBarcodeFormatCode39, PKBarcodeFormatCode93, PKBarcodeFormatEAN8, PKBarcodeFormatEAN13, PKBarcodeFormatCodaBar, PKBarcodeFormatUPCA, PKBarcodeFormatUPCE, PKBarcodeFormatITF, PKBarcodeFormatDataMatrix};
        }
    }

	/**
	 * Returns null without a barcode or when the format string names no constant.
	 */
	public PKBarcodeFormat getBarcodeFormat()
	{
		PKBarcodeFormat pkFormat = null;

		BarcodeDictionaryItem bar = getBarcode();
		if(bar != null)
		{
			String format = getBarcode().getFormat();
			try
			{
				pkFormat = PKBarcodeFormat.valueOf(format);
			}
			catch(IllegalArgumentException ex)
			{
				// unknown format name, no format
			}
		}

		return pkFormat;
	}

	public String getBarcodeMessage()
	{
		return getBarcode() != null ? getBarcode().getMessage() : null;
	}

    public AndroidBitmap createListBitmap(int i_Width, int i_Height)
	{
		return createBarcodeBitmap(i_Width, i_Height, 0xffffff);
	}

    /**
     * Returns null when no writer exists for the format or encoding throws; voided or expired
     * passes are drawn in light grey instead of black.
     */
    public AndroidBitmap createBarcodeBitmap(int i_Width, int i_Height, int i_BgColor)
		{
			AndroidBitmap bitmap = null;

			try
			{
				int fgColor = 0xff000000;

				if (this.isVoided() || this.isExpired())
					fgColor = 0xffe5e5e5;

				BarcodeWriter writer = BarcodeWriter.create(getBarcodeFormat(), fgColor, i_BgColor);

				if (writer != null)
				{
					bitmap = writer.encode(this.getBarcodeMessage(), i_Width, i_Height);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return bitmap;
		}
}
