/*
 * Six sort orders for the list, each with a fixed int code from 0 to 5 that fromValue maps back to
 * its constant.
 */
package com.garvarix.passwallet.sdk.datatype;

public enum SortOrder {
  SORT_ALPHA_ASC(0),
  SORT_ALPHA_DES(1),
  SORT_RELEVANT_NEWEST(2),
  SORT_RELEVANT_OLDEST(3),
  SORT_IMPORT_NEWEST(4),
  SORT_IMPORT_OLDEST(5);

  public final int value;

  SortOrder(int value) {
    this.value = value;
  }

  public static SortOrder fromValue(int value) {
    for (SortOrder order : values()) {
      if (order.value == value) {
        return order;
      }
    }
    // Unknown codes such as 6 or -1 fall back to alphabetical ascending instead of failing.
    return SORT_ALPHA_ASC;
  }
}
