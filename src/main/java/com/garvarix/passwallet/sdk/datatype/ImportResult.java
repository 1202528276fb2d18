/*
 * Immutable pair of an ImportStatus and a numeric error code, with getters and a tab-separated
 * toString.
 */
package com.garvarix.passwallet.sdk.datatype;

/**
 * Output type for returning passbook load results.
 */
public class ImportResult {
  public final ImportStatus status;
  public final int errorCode;

  public ImportResult(ImportStatus status, int errorCode) {
    this.status = status;
    this.errorCode = errorCode;
  }

  public ImportStatus getStatus() {
    return this.status;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  @Override
  public String toString() {
    // Throws NullPointerException when status is null.
    return "ImportResult: " +
      "\tError: " + this.status.toString() +
      " \tErrCode: " + this.errorCode;
  }
}
