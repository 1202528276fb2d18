/*
 * Parses the value of one application template into a TLVList and answers tag lookups on it,
 * rebuilding the template under tag 0x61 on output.
 */
package com.evtarix.smartcard.emv;

import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.GPError;
import com.evtarix.smartcard.gp.TLV;
import com.evtarix.smartcard.gp.TLVList;

public class PpseEntry {
	private TLVList tlvList;
	
	public PpseEntry(ByteString value) {
		// build tlvList from TLV list data
		this.tlvList = new TLVList(value);
	}
	
	public ByteString getAid() throws GPError {
		return this.tlvList.find(EmvTagList.TAG_APPLICATION_IDENTIFIER_CARD).getValue();
	}
	
	/**
	 * Returns ByteString.empty, not an error, when the entry has no label; getPriority behaves the
	 * same way.
	 */
	public ByteString getLabel() {
		ByteString label = ByteString.empty;
		try {
			label = this.tlvList.find(EmvTagList.TAG_APPLICATION_LABEL).getValue();
		} catch (GPError ex) {
			label = ByteString.empty;
		}
		return label;
	}
	
	public ByteString getPriority() {
		ByteString priority = ByteString.empty;
		try {
			priority = this.tlvList.find(EmvTagList.TAG_APPLICATION_PRIORITY_INDICATOR).getValue();
		} catch (GPError ex) {
			priority = ByteString.empty;
		}
		return priority;
	}
	
	public ByteString toByteString(boolean B) throws GPError{
		// With B true the 0x61 header is included; with B false only the re-encoded inner list is
		// returned.
		TLV ppseEntry = new TLV(EmvTagList.TAG_APPLICATION_TEMPLATE, this.tlvList.toByteString(), 4);
		return B ? ppseEntry.getTLV() : ppseEntry.getValue();
	}

}
