package com.garvarix.passwallet.sdk.datatype;

import app.text.StringAccumulator;

/**
 * This is the beacon object type. The uuid is the proximity uuid for an ibeacon.
 */
public class Beacon2 {
  protected String mRelevantText;
  protected String mProximityUUID;
  protected int mMajor;
  protected int mMinor;

  /**
   * Null text or uuid makes equals and getUniqueKey throw.
   */
  public Beacon2(String relevantText, String proximityUUID, int major, int minor) {
    this.mRelevantText = relevantText;
    this.mProximityUUID = proximityUUID;
    this.mMajor = major;
    this.mMinor = minor;
  }

  /**
   * Empty strings here keep equals and getUniqueKey free of nulls.
   */
  public Beacon2() {
    mRelevantText = "";
    mProximityUUID = "";
    mMajor = 0;
    mMinor = 0;
  }

  /**
   * Gets the Major number for the beacon
   * 
   * @return the major number
   */
  public int getMajor() {
    return mMajor;
  }

  /**
   * Gets the Minor number for the beacon
   * 
   * @return the minor number
   */
  public int getMinor() {
    return mMinor;
  }

  /**
   * Gets the UUID defined for a group of beacons. Used to distinguish proprietary groups of beacons 
   * from all other beacons.
   * 
   * @return the uuid
   */
  public String getProximityUUID() {
    return mProximityUUID;
  }

  /**
   * Gets the Relevant Text to display to the user when within range of this beacon
   * 
   * @return the relevant text
   */
  public String getRelevantText() {
    return mRelevantText;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * <p>
   * Compares relevant text and uuid (not case sensitive), major and minor
   * 
   * @param obj
   *          the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj instanceof Beacon2) {
      Beacon2 b = (Beacon2) obj;
      
      // Text and uuid match regardless of case, while major and minor must match exactly.
      if (this.mRelevantText.compareToIgnoreCase(b.mRelevantText) == 0
          && this.mProximityUUID.compareToIgnoreCase(b.mProximityUUID) == 0
          && this.mMajor == b.mMajor
          && this.mMinor == b.mMinor) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Relevant text is not part of the key. For example, uuid "ABC " with major 1 and minor 2 gives
   * "abc_1_2". Beacons differing only in text share a key but are not equal.
   */
  public String getUniqueKey() {
    String b_uuid = mProximityUUID.toLowerCase().trim();
    return b_uuid + "_" + mMajor + "_" + mMinor;
  }
  
  @Override
  public String toString() {
    StringAccumulator sb = new StringAccumulator("\r\n");
    sb.append("Beacon \r\n");
    sb.append("    RelevantText:   " + this.mRelevantText + " \r\n");
    sb.append("    ProximityUUID:  " + this.mProximityUUID + " \r\n");
    sb.append("    Major:          " + this.mMajor + " \r\n");
    sb.append("    Minor:          " + this.mMinor + " \r\n");
    return sb.getText();
  }
}
