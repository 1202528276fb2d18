/*
 * Wraps a single Pass held in mPass and exposes it through this class's own getters and setters,
 * nearly all of which forward to one Pass call. Some accessors also reshape the data: RenRect
 * values become Android Rect objects, location and beacon dictionary items become PassLocation and
 * Beacon2 lists, and renderer output is unwrapped into a native Bitmap. Parceling writes the pass
 * as a JSON string followed by an extra JSON string, and the Parcel constructor reads them back in
 * that same order. mPass must be set, through the Pass constructor, setPass or unparceling, before
 * calling most methods. Equality compares the wrapped passes with Pass.isSameContent.
 */
package com.garvarix.passwallet.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.canvas.AndroidBitmap;
import app.crypto.EncryptionEngine;
import app.layout.PassRenderer;
import app.panorama.SeatInfo;
import app.text.StringAccumulator;

import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.BeaconDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.LocationDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary;
import com.garvarix.passwallet.common.renderer.RenRect;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.sdk.datatype.Beacon2;
import com.garvarix.passwallet.sdk.datatype.PassLocation;

import errors.ErrorLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPass implements Parcelable {
    /**
     * Marked transient, so Java serialization skips it; parceling goes through JSON instead. It
     * stays null until set, and only getLocationItems and hasValidRect check for null before using
     * it.
     */
    public transient Pass mPass = null;

    public SdkPass() {
    }

    public Pass getPass() {
        return mPass;
    }

    public String getDescription() {
        return mPass.getPassFolderPath();
    }

    public int getTypeCode() {
        return mPass.computeHash();
    }

    /**
     * Numeric codes for pass kinds, with Undefined holding 0 for anything unrecognised.
     */
    public enum PassType {
        BoardingPass(1),
        Coupon(2),
        EventTicket(3),
        Generic(4),
        StoreCard(5),
        Undefined(0);

        private int mValue;

        PassType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Only 1 to 5 map to a real kind; 0, negative or larger values all give Undefined.
         */
        public static PassType fromValue(int type) {
            switch (type) {
                case 1:
                    return BoardingPass;
                case 2:
                    return Coupon;
                case 3:
                    return EventTicket;
                case 4:
                    return Generic;
                case 5:
                    return StoreCard;
                default:
                    return Undefined;
            }
        }

        /**
         * Returns a new array each call, in declaration order with Undefined last.
         */
        public static PassType[] allValues() {
            return new PassType[]{BoardingPass, Coupon, EventTicket, Generic, StoreCard, Undefined};
        }
    }

    /**
     * Applies the same mapping as PassType.fromValue, starting from Undefined so any code outside
     * 1 to 5 falls through to it.
     */
    public static PassType toPassType(int type) {
        PassType pt = PassType.Undefined;
        switch (type) {
            case 1:
                pt = PassType.BoardingPass;
                break;
            case 2:
                pt = PassType.Coupon;
                break;
            case 3:
                pt = PassType.EventTicket;
                break;
            case 4:
                pt = PassType.Generic;
                break;
            case 5:
                pt = PassType.StoreCard;
                break;
        }
        return pt;
    }

    /**
     * Converts the pass's integer kind with the same table, for example 3 gives EventTicket and 7
     * gives Undefined.
     */
    public PassType getPassType() {
        PassType pt = PassType.Undefined;
        switch (mPass.getPassType()) {
            case 1:
                pt = PassType.BoardingPass;
                break;
            case 2:
                pt = PassType.Coupon;
                break;
            case 4:
                pt = PassType.Generic;
                break;
            case 3:
                pt = PassType.EventTicket;
                break;
            case 5:
                pt = PassType.StoreCard;
                break;
        }
        return pt;
    }

    public String getPassTypeId() {
        return mPass.getPassTypeIdentifier();
    }

    public String getFieldText(boolean linkify, boolean isDark, int backColor) {
        return mPass.buildHtml(linkify, isDark, backColor);
    }

    public Date getRelevantDate() {
        return mPass.getRelevantDate();
    }

    public double getRelevance() {
        return mPass.getMaxDistanceMeters();
    }

    public SeatInfo getSeatInfo() {
        return mPass.getSeatInfo();
    }

    /**
     * Copies the four edges of the pass's seat rectangle into a new Rect, or returns null when the
     * pass has no seat rectangle.
     */
    public Rect getTouchArea() {
        RenRect rr = mPass.getSeatRect();
        return rr != null ? new Rect(rr.getLeft(), rr.getTop(), rr.getRight(), rr.getBottom()) : null;
    }

    public String getBackgroundColor() {
        return mPass.getSeatmapUrl();
    }

    public String getSerialNumber() {
        return mPass.getSerialNumber();
    }

    public int getRevision() {
        return mPass.getBackgroundColor();
    }

    public String getWebServiceUrl() {
        return mPass.getWebServiceUrl();
    }

    public String getAuthToken() {
        return mPass.getAuthenticationToken();
    }

    public String getDisplayName() {
        return mPass.getFirstTitle();
    }

    public String getLogoText() {
        return mPass.getSecondTitle();
    }

    public String getOrganizationName() {
        return mPass.getOrganizationName();
    }

    /**
     * Whether beacon-sourced locations are included comes from the global Settings singleton.
     */
    public ArrayList<PassLocation> getLocations() {
        return getLocationItems(Settings.getInstance().isIBeaconLocations());
    }

    /**
     * Returns null rather than an empty list when the pass or its location list is null, after
     * both logging and reporting the problem, so callers must handle null. An empty location list
     * gives an empty, non-null result.
     */
    public ArrayList<PassLocation> getLocationItems(boolean includeIBeaconLocations) {
        ArrayList<PassLocation> result = new ArrayList<>();
        if (mPass == null) {
            ErrorLog.log("SdkPass", "mPass is null");
            ErrorLog.report("NULL", "mPass is null", "SdkPass");
            return null;
        }
        RavArrayListSerializable list = mPass.getLocations();
        if (list == null) {
            ErrorLog.log("SdkPass", "mPass.getLocations() is null");
            ErrorLog.report("NULL", "mPass.getLocations() is null", "SdkPass");
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            // Assumes every element is a LocationDictionaryItem; any other element type throws
            // ClassCastException.
            LocationDictionaryItem item = (LocationDictionaryItem) list.get(i);
            // Entries whose source is 1 are dropped unless includeIBeaconLocations is true, so
            // items with sources 0, 1, 0 yield two locations when it is false and three when it is
            // true.
            if (includeIBeaconLocations || item.getSource() != 1) {
                PassLocation loc = new PassLocation(item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getRelevantText(), item.getSource(), item.getModifiedDate());
                result.add(loc);
            }
        }
        return result;
    }

    /**
     * This getter, getEligibilityDate and getEligibilityDateLong all return the same stored
     * eligibility date, which setUpdateTime and setEligibilityDate both overwrite.
     */
    public long getUpdateTime() {
        return mPass.getEligibilityDate();
    }

    public long getEligibilityDate() {
        return mPass.getEligibilityDate();
    }

    public long getEligibilityDateLong() {
        return mPass.getEligibilityDate();
    }

    public void setEligibilityDate(long date) {
        mPass.setEligibilityDate(date);
    }

    public String getEligibilityUrl() {
        return mPass.getEligibilityUrl();
    }

    public boolean canShowPanorama() {
        return mPass.canShowPanorama();
    }

    public boolean isLocked() {
        return mPass.isListAdDisabled();
    }

    public boolean isArchived() {
        return mPass.isCreatedFromServer();
    }

    public boolean isSuspended() {
        return mPass.isVoided();
    }

    public int getFormatVersion() {
        return mPass.getFormatVersion();
    }

    /**
     * Loads the bitmap stored at the pass's generated background path through EncryptionEngine and
     * unwraps its native Bitmap, returning null when loading yields nothing.
     */
    public Bitmap getLogoImage() {
        String logoPath = mPass.getGeneratedBgPath();
        AndroidBitmap bmp = EncryptionEngine.getBitmap(logoPath);
        return bmp != null ? (Bitmap) bmp.getNativeBitmap() : null;
    }

    public String getImageKey() {
        return mPass.getGeneratedBgPath();
    }

    public String getImagePath() {
        return mPass.getGeneratedBgPath();
    }

    public String getGuid() {
        return mPass.getGuid();
    }

    public String getHeaderText() {
        return mPass.getPartnerId();
    }

    public String getPassDescription() {
        return mPass.getPartnerTypeName();
    }

    public String getMimeType() {
        return mPass.getMimeType();
    }

    /**
     * Renders the pass at the requested size; returns null if the renderer returns nothing or its
     * wrapper holds no native bitmap.
     */
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean isBanner) {
        AndroidBitmap bmp = PassRenderer.Companion.createPassBitmap(mPass, desiredWidth, desiredHeight, isBanner);
        return bmp == null || bmp.getNativeBitmap() == null ? null : (Bitmap) bmp.getNativeBitmap();
    }

    public String getIconPath() {
        return mPass.getIconPath();
    }

    public String getKey() {
        return mPass.getKey();
    }

    public String getListPath() {
        return mPass.getListPath();
    }

    /**
     * Stores the list through Pass.setTagsList.
     */
    public void setLocations(RavArrayListSerializable locations) {
        mPass.setTagsList(locations);
    }

    /**
     * True only when a barcode rectangle exists with positive width and height, so a zero-width
     * rectangle or a missing pass gives false.
     */
    public boolean hasValidRect() {
        if (mPass != null) {
            RenRect r = mPass.getBarcodeRect();
            if (r != null && r.getWidth() > 0 && r.getHeight() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isRelevant() {
        return mPass.isAdDisabled();
    }

    public boolean isCompleteAdDisabled() {
        return mPass.isCompleteAdDisabled();
    }

    public boolean isExpired() {
        return mPass.isExpired();
    }

    public boolean matchesIdentifiers(String serialNumber, String passTypeId) {
        return mPass.matchesFieldValue(serialNumber, passTypeId);
    }

    /**
     * Unlike hasValidRect, this converts the barcode rectangle even when it has zero size, and
     * returns null only when there is none.
     */
    public Rect getBounds() {
        RenRect r = mPass.getBarcodeRect();
        if (r != null) {
            return new Rect(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        }
        return null;
    }

    public boolean isSharingProhibited() {
        return mPass.isSharingProhibited();
    }

    public String getRelevantText() {
        return mPass.getPartnerTypeName();
    }

    public void setRelevantText(String s) {
        mPass.setPartnerTypeName(s);
    }

    public void setRelevant(boolean hide) {
        mPass.setAdDisabled(hide);
    }

    public void setLocked(boolean locked) {
        mPass.setListAdDisabled(locked);
    }

    public void setArchived(boolean archived) {
        mPass.setCompleteAdDisabled(archived);
    }

    public void setDisplayName(String name) {
        mPass.setPartnerId(name);
    }

    public void setUpdateTime(long updatedDate) {
        mPass.setEligibilityDate(updatedDate);
    }

    /**
     * Converts the pass's content rectangle the same way, or returns null when it is absent.
     */
    public Rect getStripBounds() {
        RenRect r = mPass.getContentRect();
        if (r != null) {
            return new Rect(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        }
        return null;
    }

    public void setSeatInfo(SeatInfo fmt) {
        mPass.setSeatInfo(fmt);
    }

    /**
     * Elements that are not BeaconDictionaryItem are skipped silently, so the result can be empty
     * but is never null.
     */
    public ArrayList<Beacon2> getBeacons() {
        ArrayList<Beacon2> beacons = new ArrayList<>();
        for (Object ser : mPass.getBeacons()) {
            if (ser instanceof BeaconDictionaryItem) {
                BeaconDictionaryItem b = (BeaconDictionaryItem) ser;
                Beacon2 b2 = new Beacon2(b.getRelevantText(), b.getProximityUUID(), b.getMajor(), b.getMinor());
                beacons.add(b2);
            }
        }
        return beacons;
    }

    public void setSerialNumber(String serialNumber) {
        mPass.setSeatmapUrl(serialNumber);
    }

    @Nullable
    public StandardFieldDictionary getStandardField(String label) {
        return mPass.findStyleField(label);
    }

    /**
     * Compares through Pass.isSamePassIdentity; a null argument throws NullPointerException when
     * its mPass is read.
     */
    public boolean isSameContent(SdkPass pass) {
        return mPass.isSamePassIdentity(pass.mPass);
    }

    /**
     * Compares through Pass.isSameContent, which is also what equals uses.
     */
    public boolean isSamePass(SdkPass pass) {
        return mPass.isSameContent(pass.mPass);
    }

    public void setPass(Pass pass) {
        mPass = pass;
    }

    public SdkPass(Pass pass) {
        mPass = pass;
    }

    /**
     * Each entry ends with a space and CRLF. Locations come from getLocationItems(true), so
     * beacon-sourced entries are listed too, and a null list prints as null.
     */
    @Override
    public String toString() {
        StringAccumulator strb = new StringAccumulator("\r\n");
        strb.append("PassTypeIdentifier: " + getPassTypeId() + " \r\n");
        strb.append("FormatVersion:      " + getFormatVersion() + " \r\n");
        strb.append("OrganizationName:   " + getOrganizationName() + " \r\n");
        strb.append("SerialNumber:       " + getSerialNumber() + " \r\n");
        strb.append("AuthToken:          " + getAuthToken() + " \r\n");
        strb.append("WebServiceUrl:      " + getWebServiceUrl() + " \r\n");
        strb.append("Locations:          " + getLocationItems(true) + " \r\n");
        strb.append("RelevantDate:       " + getRelevantDate() + " \r\n");
        return strb.getText();
    }

    /**
     * Reads the two strings in the order writeToParcel writes them: the pass JSON first, then the
     * extra locations JSON. The extra locations are applied only when that second string is
     * non-null.
     */
    public SdkPass(Parcel parcel) {
        String passJson = parcel.readString();
        String extraLocations = parcel.readString();
        mPass = Pass.fromJsonString(passJson);
        if (extraLocations != null) {
            mPass.applyExtraLocations(extraLocations);
        }
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always writes exactly two strings, even on failure, so the Parcel constructor's two reads
     * stay aligned with what was written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // Both JSON objects are built before anything is written, so a JSONException from
            // either one leaves the parcel empty for the catch block to fill.
            JSONObject jeson = mPass.toJson();
            JSONObject jesonExtra = mPass.buildExtraJson();
            if (jeson != null) {
                out.writeString(jeson.toString());
            } else {
                // A null pass JSON is logged and reported, then written as a null string.
                ErrorLog.log("SdkPass", "writeToParcel - Pass.toJSON returned null");
                ErrorLog.report("IndexOutOfBoundsException", "writeToParcel - Pass.toJSON returned null", "SdkPass");
                out.writeString(null);
            }
            out.writeString(jesonExtra != null ? jesonExtra.toString() : null);
        } catch (JSONException jex) {
            // Writes two nulls on this path so the reader still finds both slots.
            jex.printStackTrace();
            out.writeString(null);
            out.writeString(null);
        }
    }

    /**
     * Android looks up this static field by name to rebuild SdkPass instances from a Parcel, and
     * both of its methods build or size SdkPass objects.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SdkPass createFromParcel(Parcel source) {
            return new SdkPass(source);
        }

        @Override
        public SdkPass[] newArray(int size) {
            return new SdkPass[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SdkPass) {
            return mPass.isSameContent(((SdkPass) obj).mPass);
        } else {
            return false;
        }
    }
}
