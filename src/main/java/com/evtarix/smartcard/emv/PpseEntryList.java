package com.evtarix.smartcard.emv;

import com.evtarix.lang.Func$With2Args;
import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.GPError;
import com.evtarix.smartcard.gp.TLV;
import com.evtarix.smartcard.gp.TLVList;

import java.util.ArrayList;

public class PpseEntryList extends ArrayList<PpseEntry> {
	private static final long serialVersionUID = 1L;

	public PpseEntryList(ByteString value) throws GPError {
		// A missing tag yields null rather than an exception, so each wrapping level stays
		// optional.
		Func$With2Args<TLVList, Integer, TLV> findTLV = new Func$With2Args<TLVList, Integer, TLV>(){
			public TLV eval(TLVList cls, Integer tag){
				TLV tlv = null;
				try{
					tlv = cls.find(tag);// search TLV by Tag in TLVList
				}
				catch (Exception ex) {
					tlv = null;			// tag not found
				}
				return tlv;
			}
		};
		// List for search TLV in
		TLVList tlvList = new TLVList(value);	// entry 'value' parsed as TLV
		
		// Is there a nested tag 0x6F inside
		TLV TagFCI = findTLV.eval(tlvList, EmvTagList.TAG_FCI_TEMPLATE);
		if (TagFCI != null) {
			// changeTLV to real content of FCI template TLV
			tlvList = new TLVList(TagFCI.getValue());
		}
		
		// With neither 0x6F nor 0xA5 present, BF0C is searched directly in the input, so bare BF0C
		// data is accepted too.
		TLV TagFciProp = findTLV.eval(tlvList, EmvTagList.TAG_FCI_PROPRIETARY_TEMPLATE);
        tlvList = TagFciProp != null ? new TLVList(TagFciProp.getValue()) : tlvList;

        TagFCI = findTLV.eval(tlvList, EmvTagList.TAG_FCI_ISSUER_DISCRETIONARY_DATA);

        // Do nothing if BF0C tag is missing
        if (TagFCI != null) {
        	ByteString appTemplates = TagFCI.getValue();
        	// Loop for get application templates
            for(int i = 0; i < appTemplates.length;) {
            	// Each template header is read as one tag byte and one length byte. Any byte other
            	// than 0x61 at a template start throws, and the reported position is already one
            	// past that byte.
            	int tag = appTemplates.byteAt(i++);
            	if (tag != 0x61) {
            		throw new GPError("PpseEntryList", 512, i, "Value inside tag BF0C at position " + i + " is not an application template (0x61).");
            	}
            	int length = appTemplates.byteAt(i++);
            	this.add(new PpseEntry(appTemplates.bytes(i, length)));
            	// continue for other templates
            	i += length;
            }
        }
	}
	
	/**
	 * The output is A5 { BF0C { 61 ... } } without an outer 0x6F. An empty list still yields A5
	 * around an empty BF0C.
	 */
	public ByteString getFciTemplate() throws GPError{
		ByteString appTemplates = ByteString.empty;
		for (PpseEntry item: this) {
			appTemplates = appTemplates.concat(item.toByteString(true));
		}
		TLV appsTLV = new TLV(EmvTagList.TAG_FCI_ISSUER_DISCRETIONARY_DATA, appTemplates, 4);
		TLV fciIssuerTLV = new TLV(EmvTagList.TAG_FCI_PROPRIETARY_TEMPLATE, appsTLV.getTLV(), 4);
		
		return fciIssuerTLV.getTLV();
	}

}
