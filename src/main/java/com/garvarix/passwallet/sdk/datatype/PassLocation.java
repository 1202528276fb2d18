/*
 * Mutable point made of latitude, longitude, altitude and a label, plus a quality value and a
 * timestamp. The fields are public and can also be read through getters.
 */
package com.garvarix.passwallet.sdk.datatype;

public class PassLocation {
  public double latitude;
  public double longitude;
  public double altitude;
  public String label;
  public int quality = 0;
  public long timestamp = 0;

  public PassLocation(double latitude, double longitude, double altitude, String label, int quality, long timestamp) {
    this(latitude, longitude, altitude, label);
    this.quality = quality;
    this.timestamp = timestamp;
  }

  /**
   * This constructor leaves quality and timestamp at their default of 0.
   */
  public PassLocation(double latitude, double longitude, double altitude, String label) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.label = label;
  }

  public double getAltitude() {
    return altitude;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public String getLabel() {
    return this.label;
  }

  public int getQuality() {
    return this.quality;
  }

}
