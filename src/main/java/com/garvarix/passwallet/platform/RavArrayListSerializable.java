/*
 * Marks a RavArrayList as Java Serializable without adding any members.
 */
package com.garvarix.passwallet.platform;

import java.io.Serializable;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

@SuppressWarnings("serial")
public class RavArrayListSerializable extends RavArrayList implements Serializable {
}
