package com.garvarix.passwallet.sdk.datatype;

/**
 * Used to describe the result status of loading a passbook.
 */
public enum ImportStatus {
  /**
   * OK is the only value without the ERR_ prefix.
   */
  OK,
  ERR_NO_NETWORK,
  ERR_CONNECTION_LOST,
  ERR_BAD_URL,
  ERR_URL_NOT_AVAILABLE,
  ERR_INVALID_STREAM,
  ERR_HTTP,
  ERR_INVALID_PASS,
  ERR_CORRUPT_PASS,
  ERR_PASS_OPEN_FAILED,
  ERR_OUT_OF_STORAGE,
  ERR_PASS_TYPE_IDENTIFIER_NOT_SUPPORTED,
  ERR_GENERAL;
}
