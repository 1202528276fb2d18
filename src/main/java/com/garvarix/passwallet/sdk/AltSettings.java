/*
 * Keeps SDK settings in a SettingsStore named "altSettings": the API key, pass width and height,
 * primary and backup server locations, and a list of pass types. The pass type list is saved with
 * a salted checksum as its last entry, and getPassTypes discards the list when that entry no
 * longer matches.
 */
package com.garvarix.passwallet.sdk;

import android.content.Context;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

import app.canvas.SettingsStore;

import lombok.SneakyThrows;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class AltSettings extends SettingsStore {

  public static AltSettings instance;

  public AltSettings() {
    super("altSettings");
  }

  /**
   * Creates the shared instance on first call and returns that same object afterwards.
   */
  public static AltSettings getInstance() {
    if (instance == null) {
      instance = new AltSettings();
    }
    return instance;
  }

  /**
   * Retrieves the stored list of pass types supported by the sdk. An empty list is returned if nothing is
   * stored or the stored checksum does not match.
   *
   * @return List of supported passbook types
   */
  public RavArrayList getPassTypes() {
    // The stored layout is the pass types followed by one checksum string. The last entry is taken
    // off before the checksum is recomputed, so a stored list holding only a matching checksum
    // yields an empty list.
    RavArrayList list = this.getPassList("SDKPassTypes");
    if (list != null && list.size() >= 1) {
      String checksum = (String) list.get(list.size() - 1);
      list.remove(list.size() - 1);
      // On a mismatch, such as after the entries or the app package name change, the whole list is
      // dropped and an empty one is returned.
      if (checksum.compareTo(computeChecksum(list, "SDKPassTypes")) != 0) {
        list = null;
      }
    }
    if (list == null) {
      list = new RavArrayList();
    }
    return list;
  }

  /**
   * Joins the entries' string forms, appends the package name, the tag and a fixed salt, and
   * returns the decimal String.hashCode of the result. For example, for ["a","b"] the text that is
   * hashed starts with "ab".
   */
  public final String computeChecksum(RavArrayList list, String tag) {
    // Concatenate each entry and hash
    String result = "";
    for (int i = 0; i < list.size(); i++) {
      result = result + (Object) list.get(i);
    }
    // Add a salt
    Context ctx = AppContext.get();
    String packageName = ctx.getPackageName();
    String uuid = "692e7007-31a5-44b9-a6d2-228d5eadb76c";
    String salt = result + packageName + tag + uuid;
    result = String.valueOf(salt.hashCode());

    return result;
  }

  public String getApiKey() {
    return this.getString("SdkApiKey", "");
  }

  public int getPassHeight() {
    return this.getInt("SdkPassHeight", 0);
  }

  public String getLocationBackup() {
    return this.getString("SdkLocBackup", "");
  }

  public String getLocationPrimary() {
    return this.getString("SdkLocPrimary", "");
  }

  public int getPassWidth() {
    return this.getInt("SdkPassWidth", 0);
  }

  @SneakyThrows
  public void addPassType(RavArrayList passTypes) {
    RavArrayList value = (RavArrayList) passTypes.clone();
    // The checksum is computed before it is appended, so it covers only the pass types. This
    // matches getPassTypes, which strips the checksum before checking.
    String checksum = this.computeChecksum(passTypes, "SDKPassTypes");
    value.add(checksum);
    this.putList("SDKPassTypes", value);
  }

  public void setApiKey(String apikey) {
    this.putString("SdkApiKey", apikey);
  }

  public void setPassSize(int width, int height) {
    this.putInt("SdkPassWidth", width);
    this.putInt("SdkPassHeight", height);
  }

  public void setLocations(String primary, String backup) {
    this.putString("SdkLocPrimary", primary);
    this.putString("SdkLocBackup", backup);
  }
}
