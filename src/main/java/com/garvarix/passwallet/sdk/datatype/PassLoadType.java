/*
 * Seven load outcomes for a pass, from NEW to BUNDLE, with no behaviour.
 */
package com.garvarix.passwallet.sdk.datatype;

public enum PassLoadType {
  NEW,
  UPDATED,
  SAME,
  REGENERATED,
  UNDEFINED,
  TEMP,
  BUNDLE;
}
