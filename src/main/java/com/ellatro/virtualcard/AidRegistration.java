/*
 * Holds one AID category and a growing array of AIDs that registerAid appends to. getAids exposes
 * the live array, while getAidsCopy returns a list of cloned arrays.
 */
package com.ellatro.virtualcard;

import java.io.Serializable;
import java.util.ArrayList;

public class AidRegistration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String category = null;
	private byte[][] aids = null;

	public AidRegistration(String category) {
		this.category = category;
	}

	/**
	 * Grows by copying into an array one slot longer; for example, with two AIDs a length-3 array
	 * is built and the new AID goes at index 2.
	 */
	public void registerAid(byte[] aid) {
		if (aids == null) {
			aids = new byte[0][];
		}
		byte[][] tmpAids = new byte[aids.length + 1][];
		for (short index = 0; index < aids.length; index++) {
			tmpAids[index] = aids[index];
		}
		tmpAids[aids.length] = aid;
		aids = tmpAids;
	}

	public String getCategory() {
		return this.category;
	}

	/**
	 * Null before the first registration; it returns the internal array itself, not a copy.
	 */
	public byte[][] getAids() {
		return this.aids;
	}

	/**
	 * Returns an empty list when no AID is registered, and clones each array so the caller can
	 * change the copies freely.
	 */
	public ArrayList<byte[]> getAidsCopy() {
		ArrayList<byte[]> aidsCopy;
		if (this.aids == null) {
			aidsCopy = new ArrayList<byte[]>(0);
		} else {
			aidsCopy = new ArrayList<byte[]>(aids.length);
			for (int i = 0; i < this.aids.length; i++) {
				aidsCopy.add(aids[i].clone());
			}
		}
		return aidsCopy;
	}
}
