/*
 * Reads values from a byte array window, from a start index up to an end offset, by advancing a
 * cursor. A checked read that would pass end clears valid and returns 0, null or an empty result;
 * remaining() then reports 0, so later reads that need bytes fail too, and a caller can read a
 * whole message and test isValid once. Length-prefixed strings, byte blocks, nested readers and
 * arrays build on the fixed-size reads and on a variable-length unsigned integer whose first
 * byte's leading one bits give the count of bytes that follow.
 */
package com.zenmelin.network;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class RawReader {
	private static final String TAG = "RawReader";

	private static final boolean DEBUG = false;
	byte [] message;
	int index,end;
	boolean valid;
	
	public RawReader() {
		index = 0;
		end = 0;
		valid = false;
	}
	
	public RawReader(byte [] message) {
		this(message,0,message.length);
	}
	
	public RawReader(byte [] message,int index,int end){
		set(message,index,end);
	}
	
	/**
	 * Precondition: end must not exceed message.length; only a null array or an index past end
	 * makes the reader invalid.
	 */
	public void set(byte [] message,int index,int end){
		this.message = message;
		this.end = end;
		this.index = index;
		valid = (message != null && this.index <= end);
	}
	
	public boolean isValid() { return valid; }
	
	public byte [] array() { return message; }
	
	public int position() { return index; }
	
	/*****************************************/
	/** Basic Primitives */
	
	public final void skipBytes(int e) { index += e; }
	
	/**
	 * A count past remaining() invalidates the reader; a negative count returns null and leaves it
	 * valid. The result is a copy.
	 */
	public final byte [] readBytes(int e){
		if (e > remaining()) {
			valid = false;
			return null;
		} 
		else if (e < 0) return null;
		byte [] array = Arrays.copyOfRange(message, index, index + e);
		skipBytes(e);
		return array;
	}
	
	/**
	 * No bounds check: the caller must know a byte remains.
	 */
	public byte peekByte() { return message[index]; }
	
	public byte readByte() {
		if (remaining() < 1) {
			valid = false;
			return 0;
		}
		byte e = message[index];
		skipBytes(1);
		return e;
	}
	
	public final void skipShort() { skipBytes(2); }
	
	public final int readUnsignedShort(){
		if (remaining() < 2) {
			valid = false;
			return 0;
		}
		int e = Wire.unsignedShort(message,index) & 0xffff;
		skipShort();
		return e;
	}
	
	public final void skipInteger() { skipBytes(4); }
	
	public final long readUnsignedInteger() {
		if (remaining() < 4) {
			valid = false;
			return 0;
		}
		// The mask keeps the low 32 bits as a non-negative long, so a value with its top bit set
		// stays positive.
		long e = Wire.unsignedInt(message,index) & 0xffffffffl;
		skipInteger();
		return e;
	}
	
	public final long readUnsignedLong() {
		throw new UnsupportedOperationException("readUnsignedLong not yet implemented in RawReader");
	}

	public final int readInteger() {
		if (remaining() < 4) {
			valid = false;
			return 0;
		}
		int e = Wire.toInt(message,index);
		skipInteger();
		return e;
	}
	
	/**
	 * Skips check no bounds: index can pass end, remaining() then goes negative, and the next
	 * checked read marks the reader invalid.
	 */
	public final void skipString() {
		skipBytes((int)readUnsignedInteger());
	}
	
	/**
	 * The length is read as a signed int: a negative length returns null with the reader still
	 * valid, 0 gives an empty string, and text is decoded with the platform default charset.
	 */
	public final String readString(){
		int len = readInteger();
		if (len > remaining()) {
			valid = false;
			return null;
		} 
		else if (len < 0) return null;
		else if (len == 0) return "";
		String e = new String(message,index,len,Charset.defaultCharset());
		skipBytes(len);
		return e;
	}
	
	public final String readVarString() {
		int e = (int)readUnsignedIntVar();
		if (e > remaining()) {
			valid = false;
			return null;
		} 
		else if (e < 0) return null;
		else if (e == 0) return "";
		String b = new String(message,index,e,Charset.defaultCharset());
		skipBytes(e);
		return b;
	}
	
	/**
	 * The sub-reader shares this array, bounded to the next e bytes, which this reader then skips.
	 * A length of 2^31 or more turns negative in the cast and returns null; one past remaining()
	 * invalidates this reader and returns an empty, invalid one.
	 */
	public RawReader readReader() {
		int e = (int)readUnsignedInteger();
		if (e < 0) return null;
		if (e > remaining()) {
			valid = false;
			return new RawReader();
		}
		RawReader ar = new RawReader(message,index,index+e);
		skipBytes(e);
		return ar;
	}
	
	public byte [] readBytes() {
		int e = (int)readUnsignedInteger();
		if (e < 0) return null;
		return readBytes(e);
	}
	
	public void skipBytes() {
		skipBytes((int)readUnsignedInteger());
	}
	
	public byte [] readVarBytes() {
		int e = (int)readUnsignedIntVar();
		if (e < 0) return null;
		return readBytes(e);
	}
	
	/*****************************************/
	/* Array Methods */
	
	public interface ObjectReader<E> {
		public abstract E readObject(RawReader e);
	}
	
	/**
	 * Each element takes 4 bytes, so a count above remaining()/4 is rejected before allocating:
	 * with 10 bytes left, at most 2 elements are accepted.
	 */
	public long [] readUnsignedIntegerArray() {
		int e = (int)readUnsignedInteger();
		if (e < 0 || e > remaining() / 4) {
			valid = false;
			return new long[0];
		}
		long [] p = new long[e];
		for (int i=0;i<e;i++)
			p[i] = readUnsignedInteger();
		return p;
	}
		
	public int [] readIntegerArray() {
		int e = (int)readUnsignedInteger();
		if (e < 0 || e > remaining() / 4) {
			valid = false;
			return new int[0];
		}
		int [] p = new int[e];
		for (int i=0;i<e;i++)
			p[i] = readInteger();
		return p;
	}

	public void skipIntegerArray() {
		int e = (int)readUnsignedInteger();
		skipBytes(4*e);
	}
	
	/**
	 * Each string takes at least its 4-byte length, so the same remaining()/4 bound applies.
	 */
	public String [] readStringArray() {
		int e = (int)readUnsignedInteger();
		if (e < 0 || e > remaining() / 4) {
			valid = false;
			return new String[0];
		}
		String [] p = new String[e];
		for (int i=0;i<e;i++)
			p[i] = readString();
		return p;
	}
		
	/**
	 * Elements can be any size, so only the initial capacity is capped by remaining(); reading
	 * stops once the reader turns invalid, leaving the list shorter than count.
	 */
	public <E> ArrayList<E> readArray(ObjectReader<E> reader){
		int count = (int)readUnsignedInteger();
		if (count < 0) {
			valid = false;
			return new ArrayList<E>();
		}
		ArrayList<E> list = new ArrayList<E>(Math.min(count, remaining()));
		for (int i=0;i<count&&isValid();i++)
			list.add(reader.readObject(this));
		return list;
	}

	/**
	 * Neither the count nor the strings are checked up front; once the reader is invalid, each
	 * skipString reads a length of 0 and moves nothing.
	 */
	public void skipStringArray() {
		int e = (int)readUnsignedInteger();
		for (int i=0;i<e;i++)
			skipString();
	}
	
	/** Allows for safe calling of code
	 * Just call read as normal and then check
	 */
	public int remaining() {
		// Returning 0 when invalid is what makes later reads of one or more bytes fail.
		return isValid()?(end - index):0;
	}
	
	/**
	 * An absolute offset into the array, not a byte count; for a sub-reader from readReader it
	 * counts from the start of the shared array.
	 */
	public int length() { return end; }
	
	/**
	 * Copies from the cursor to end without consulting valid.
	 */
	public byte [] remainingBytes() {
		return Arrays.copyOfRange(message, index,end);
	}

	/******************************/
	/* Variable Length Integers */
	
	/**
	 * Reads a variable length unsigned integer. The number of leading one bits
	 * in the first byte gives the number of bytes that follow; the remaining
	 * bits of the first byte are the high bits of the value. size limits the
	 * accepted encoded length, longer encodings mark the reader invalid.
	 * 
	 * @return the value read from the stream
	 */
	
	public long readUnsignedIntVar() { return readUnsignedIntVar(8); }
	
	/**
	 * Example: bytes 0x81 0x02 take the two-byte branch and give (0x01 << 8) | 0x02 = 258, while a
	 * first byte below 0x80 is the value itself. Each size check rejects a longer encoding before
	 * its branch reads it, so size 2 accepts only the one- and two-byte forms.
	 */
	public long readUnsignedIntVar(int size) {
		byte firstByte = readByte();
		if ((firstByte & 0x80) == 0) {
			return firstByte;
		} 
		
		if (size < 2) {	valid = false;	return 0; }
		
		if ((firstByte & 0xc0) == 0x80) { // 6bits remaining, keep going
			return ((firstByte & 0x3f) << 8) | (readByte() & 0xff);					
		}		
		
		if (size < 3) {	valid = false;	return 0; }
		
		if ((firstByte & 0xe0) == 0xc0) {
			return ((firstByte & 0x1f) << 16) | readUnsignedShort();
		}
		
		if (size < 4) {	valid = false;	return 0; }
		
		if ((firstByte & 0xf0) == 0xe0) {
			return ((firstByte & 0xf) << 24) | ((readByte() & 0xff) << 16) | readUnsignedShort();
		}
		
		if (size < 5) {	valid = false;	return 0; }
		
		// The shift is done on a long because the value can exceed 32 bits from here on.
		if ((firstByte & 0xf8) == 0xf0) {
			return((firstByte & 7l) << 32) | readUnsignedInteger();
		}
		
		if (size < 6) {	valid = false;	return 0; }
		
		if ((firstByte & 0xfc) == 0xf8) {
			return ((firstByte & 3l) << 40) | (((long)(readByte()&0xff)) << 32) | readUnsignedInteger();
		}
		
		if (size < 7) {	valid = false;	return 0; }
		
		if ((firstByte & 0xfe) == 0xfc) {
			return ((firstByte & 1l) << 48) | (((long)readUnsignedShort()) << 32) | readUnsignedInteger();
		} 
		
		if ((firstByte & 0xff) == 0xfe) {
			return (((long)(readByte()&0xff)) << 48) | (((long)readUnsignedShort())<<32) | readUnsignedInteger();
		}

		if (size < 8) { valid = false; return 0; }
		
		return readUnsignedLong();
	}
	
	/**
	 * Gives the whole encoded length, first byte included, using the same prefix tests as
	 * readUnsignedIntVar; with nothing left it returns 1, and a first byte of 0xff gives 9.
	 */
	public int lengthOfNextUnsignedIntVar() {
		if (remaining() == 0) return 1;
		byte first = peekByte();
		if ((first & 0x80) == 0) return 1;
		else if ((first & 0xc0) == 0x80) return 2;
		else if ((first & 0xe0) == 0xc0) return 3;
		else if ((first & 0xf0) == 0xe0) return 4;
		else if ((first & 0xf8) == 0xf0) return 5;
		else if ((first & 0xfc) == 0xf8) return 6;
		else if ((first & 0xfe) == 0xfc) return 7;
		else if ((first & 0xff) == 0xfe) return 8;
		return 9;
	}		
}
