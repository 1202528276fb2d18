/*
 * Holds an ordered set of tag-value elements keyed by tag, with at most one element per tag, and
 * converts between that set and a byte string. Parsing reads elements one after another using the
 * list's encoding mode, and every element is built with that same mode. toByteString writes the
 * elements back out, joined in insertion order. Elements can be reached by tag or by position, and
 * position follows insertion order.
 */
package com.evtarix.smartcard.gp;

import com.evtarix.lang.IterableHelper;
import com.evtarix.smartcard.gp.tlv.ParseBuffer;

import lombok.SneakyThrows;

import java.util.LinkedHashMap;

public class TLVList {
	
	/**
	 * Insertion order sets the index used by the index-based methods; put on an existing tag
	 * replaces its value but keeps its position.
	 */
	private final LinkedHashMap<Integer, TLV> tlvsMap = new LinkedHashMap<>();
	
	/**
	 * Chooses how tags and lengths are read during parsing and is passed to every TLV built here;
	 * the parser accepts only 4, 2 and 8.
	 */
	public final int encodingMode;
	
	public TLVList(int encodingMode) {
		super();
		this.encodingMode = encodingMode;
	}
	
	public TLVList() {
		this(4);
	}
	
	public TLVList(ByteString data) {
		this(data, 4);
	}
	
	public TLVList(ByteString data, int encodingMode) {
		this(encodingMode);
		this.append(data);
	}
	
	/**
	 * Consumes the whole buffer, so elements parsed before a failure stay in the list. A repeated
	 * tag stops parsing with the duplicate-tag error, and any other non-GPError failure, such as a
	 * truncated value, is reported as invalid TLV data.
	 */
	@SneakyThrows
	public void append(ByteString data) {
		ParseBuffer parser = new ParseBuffer(data.getBytes());
		
		while(parser.hasRemaining()) {
			try {
				int tag = 0;
				int valueLength = 0;
				// Mode 4 reads a tag and a DER length, mode 2 an unsigned-word tag with a DGI
				// length, and mode 8 two unsigned words for tag and length.
				switch(encodingMode) {
				case 4:
					tag = parser.getTag();
					valueLength = parser.getDERLength();
					break;
				case 2:
					tag = parser.getUnsignedWord();
					valueLength = parser.getDGILength();
					break;
				case 8:
					tag = parser.getUnsignedWord();
					valueLength = parser.getUnsignedWord();
					break;
				default:
					throw new GPError(getClass().getName(), 1024, -1, "Invalid TLV encoding");
				}
				byte[] value = new byte[valueLength];
				parser.get(value, 0, valueLength);
				this.append(tag, new ByteString(value));
			} catch(GPError ge) {
				throw ge;
			} catch(Exception e) {
				throw new GPError(getClass().getName(), 512, 0, "ByteString contains invalid TLV elements");
			}
		}
	}
	
	public void append(int tag, ByteString value) throws GPError {
		this.append(new TLV(tag, value, this.encodingMode));
	}
	
	public void append(TLV value) throws GPError {
		Integer tag = value.getTag();
		if(tlvsMap.containsKey(tag))
			throw new GPError(getClass().getName(), 2097152, 0, "Tag 0x" + Integer.toHexString(tag) + " has already existed.");
		
		tlvsMap.put(tag, value);
	}
	
	/**
	 * Replaces the element with one whose value is the old value followed by the given bytes; find
	 * throws if the tag is absent.
	 */
	public void appendValue(int tag, ByteString value) throws GPError {
		TLV target = this.find(tag);
		tlvsMap.put(tag, new TLV(tag, target.getValue().concat(value), this.encodingMode));
	}
	
	@SneakyThrows
	public void appendValueIndex(int index, ByteString value) {
		try {
			TLV target = this.index(index);
			updateValue(target.getTag(), target.getValue().concat(value));
		} catch(GPError ge) {
			throw ge;
		} catch(Exception e) {
			throw new GPError(e);
		}
	}
	
	/**
	 * Resolves the tag at that position in insertion order, then removes it; any non-GPError
	 * exception from the lookup is wrapped in GPError.
	 */
	@SneakyThrows
	public void deleteByIndex(int index) {
		try {
			int tag = IterableHelper.elementAt(tlvsMap.keySet(), index).intValue();
			this.deleteByTag(tag);
		} catch(GPError ge) {
			throw ge;
		} catch(Exception e) {
			throw new GPError(e);
		}		
	}
	
	/**
	 * Removing a tag that is not present leaves the list unchanged and raises no error.
	 */
	public void deleteByTag(int tag) throws GPError {
		try {
			tlvsMap.remove(tag);
		} catch(Exception e) {
			throw new GPError(e);
		}
	}

	public TLV find(int tag) throws GPError {
		assertTagExisted(tag);
		return tlvsMap.get(tag);
	}
	
	public int findIndex(int tag) {
		return IterableHelper.indexof(tlvsMap.keySet(), tag);
	}
		
	public TLV index(int index) throws GPError {
		try {
			Integer tag = IterableHelper.elementAt(tlvsMap.keySet(), index);
			return tlvsMap.get(tag.intValue());
		} catch(Exception e) {
			throw new GPError(e);
		}
	}
	
	/**
	 * Joins each element's full encoding in insertion order; an empty list yields
	 * ByteString.empty.
	 */
	public ByteString toByteString() throws GPError {
		ByteString data = ByteString.empty;
				
		for(TLV value : tlvsMap.values()) {
			data = data.concat(value.getTLV());
		}
		
		return data;
	}
	
	/**
	 * Stores a new TLV built with the list's mode rather than editing the old one, and the tag
	 * keeps its position.
	 */
	public void updateValue(int tag, ByteString value) throws GPError {
		assertTagExisted(tag);
		
		tlvsMap.put(tag, new TLV(tag, value, this.encodingMode));
	}
	
	public void updateValueIndex(int index, ByteString value) throws GPError {
		TLV selected = this.index(index);
		this.updateValue(selected.getTag(), value);
	}
	
	public int size() {
		return tlvsMap.size();
	}

	private void assertTagExisted(int tag) throws GPError {
		if(!tlvsMap.containsKey(tag))
			throw new GPError(getClass().getName(), 4194304, 0, "Tag 0x" + Integer.toHexString(tag) + " does not exist.");
	}
}
