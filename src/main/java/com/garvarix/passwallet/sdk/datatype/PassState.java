/*
 * Five pass states, from ADDED to UNDEFINED, with no behaviour.
 */
package com.garvarix.passwallet.sdk.datatype;

public enum PassState {
  ADDED,
  LOADED,
  UPDATED,
  DELETED,
  UNDEFINED;
}
