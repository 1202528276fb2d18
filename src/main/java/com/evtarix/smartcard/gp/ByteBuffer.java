/*
 * Grows a byte array on demand so bytes can be appended, inserted at any offset, removed,
 * overwritten in place and searched. The field length counts the bytes in use, while buffer may
 * hold spare capacity beyond it, and the range checks and searches stay within that used prefix.
 * The append overloads are inserts at the current end, and each insert overload ends in the
 * array-and-count form.
 */
package com.evtarix.smartcard.gp;

import com.evtarix.lang.StringHelper;

public class ByteBuffer 
{
	byte[] buffer = null;
	int length = 0;	

	public ByteBuffer(int size)
	{
		this.buffer = new byte[size];
	}
	
	public ByteBuffer(byte[] bytes)
	{
		// Adopts the given array as storage without copying it, so later writes through either
		// reference are visible to the other.
		this.buffer = bytes;
		this.length = bytes.length;
	}
	
	public ByteBuffer()
	{
		this(16);
	}
	
	public ByteBuffer append(byte b)
	{
		return this.insert(this.length, b);
	}

	public ByteBuffer append(byte[] bytes)
	{	
		return this.insert(this.length, bytes);
	}
	
	public ByteBuffer append(ByteBuffer buff)
	{	
		return this.insert(this.length, buff);
	}
	
  	void ensureCapacity(int minimumCapacity)
    {
    	if (minimumCapacity > buffer.length)
    	{
    	    // Doubles the capacity and adds two, or uses the exact need when that is larger:
    	    // capacity 16 needing 17 grows to 34, while needing 100 grows to 100.
    	    int newCapacity = (buffer.length << 1) + 2;
    	    if (minimumCapacity > newCapacity)
    	    {
        		newCapacity = minimumCapacity;
    	    }
			
			byte[] newBuffer = new byte[newCapacity];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
    	}
    }

	public ByteBuffer insert(int offset, byte[] source, int length) 
	{
	    if ((offset > this.length) || (offset < 0)) 
	    {
	    	throw new IndexOutOfBoundsException();
		}
    
		this.ensureCapacity(this.length + length);
		// Shifts the tail right before copying the source in, so the source cannot overwrite it;
		// System.arraycopy handles the overlap. Inserting 2 bytes at offset 1 into A B C moves B C
		// to positions 3 and 4.
		System.arraycopy(buffer, offset, buffer, offset + length, this.length - offset);
		System.arraycopy(source, 0, buffer, offset, length);		
		this.length += length;

		return this;
	}

	public ByteBuffer insert(int offset, byte source) 
	{
	    return this.insert(offset, new byte[]{source}, 1);
	}

	public ByteBuffer insert(int offset, byte[] source) 
	{
	    return this.insert(offset, source, source.length);
	}

	public ByteBuffer insert(int offset, ByteBuffer source) 
	{
	    // Passes only the source's used bytes, not its spare capacity.
	    return this.insert(offset, source.buffer, source.length);
	}

	public int length() 
	{
	    return this.length;
	}

	public byte getByteAt(int pos)
	{
		if (pos < 0 || pos >= this.length)
		{
			throw new IndexOutOfBoundsException();
		}
		
		return this.buffer[pos];
	}
	
	public ByteBuffer clear(int offset, int length)
	{
		if (offset < 0 || length < 0 || (offset + length > this.length))
		{
			throw new IndexOutOfBoundsException();
		}
		
		// Closes the gap by moving the tail left; clearing 1 byte at offset 1 from A B C leaves A
		// C.
		System.arraycopy(buffer, offset + length, buffer, offset, this.length - (offset + length));
		this.length -= length;
		
		return this;
	}
	
	public ByteBuffer copy(int start, byte[] bytes)
	{
		// Overwrites existing bytes only and never grows the buffer, so all of bytes must fit
		// within the used length.
		if ((start < 0) || (bytes.length + start > this.length))
		{
			throw new IndexOutOfBoundsException();
		}
		
		System.arraycopy(bytes, 0, buffer, start, bytes.length);
		return this;
	}
	
	public static int find(byte[] bytes, int length, byte[] pattern, int start)
	{
		// Tries each start position up to the last one where the pattern still fits; an empty
		// pattern matches at start whenever start does not exceed length.
		for (int i = start; i + pattern.length <= length; i++)
		{
			int j = 0;
			while (j < pattern.length)
			{
				if (bytes[i + j] != pattern[j]) break;
				j++;
			}
			
			if (j == pattern.length) return i;
		}
		
		return -1;
	}
	
	public static int find(byte[] bytes, byte[] pattern, int start)
	{
		return find(bytes, bytes.length, pattern, start);
	}
	
	public int find(byte[] pattern, int start)
	{
		return find(this.buffer, this.length, pattern, start);
	}
	
	public byte[] getBytes()
	{
		byte[] r = new byte[this.length];
		System.arraycopy(buffer, 0, r, 0, this.length);
		return r;
	}
	
	public byte[] getBytes(int start, int end)
	{
		byte[] r = new byte[end];
		System.arraycopy(buffer, start, r, 0, end);
		return r;
	}
	
	@Override
	public String toString()
	{
		return StringHelper.toHexString(this.buffer, " ");
	}
}
