/*
 * Five store states, from UNINIT through LOADED, with no behaviour.
 */
package com.garvarix.passwallet.sdk.datatype;

public enum StoreState {
  UNINIT,
  RECOVERING,
  RECOVERED,
  LOADING,
  LOADED;
}
