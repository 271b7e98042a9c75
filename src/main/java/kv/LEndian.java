package kv;

import java.nio.ByteBuffer;

/** Used to access data encoded in little endian format
    in byte buffers. */
public final class LEndian {

    public static double getDouble(final byte[] buf, final int off) {
	return Double.longBitsToDouble(getLong(buf, off));
    }

    public static float getFloat(final byte[] buf, final int off) {
	return Float.intBitsToFloat(getInt(buf, off));
    }

    /**
     * Reads four bytes at off, least significant first, and throws Err when fewer than four
     * remain. The &0xff stops negative bytes from sign-extending; bytes 01 02 00 00 give 0x0201 =
     * 513.
     */
    public static int getInt(final byte[] buf, final int off) {
	if (buf.length < off+4)
	    throw new Err("not enough bytes for int");
	return ((buf[off  ]&0xff))
	    |  ((buf[off+1]&0xff)<<8)
	    |  ((buf[off+2]&0xff)<<16)
	    |  ((buf[off+3]&0xff)<<24);
    }

    public static long getLong(final byte[] buf, final int off) {
	if (buf.length < off+8)
	    throw new Err("not enough bytes for long");
	// Each byte is widened to long before shifting, because an int shifted by 32 or more wraps
	// modulo 32 and would land on the low bytes.
	return ((long)(buf[off  ]&0xff))
	    |  ((long)((buf[off+1]&0xff))<<8)
	    |  ((long)((buf[off+2]&0xff))<<16)
	    |  ((long)((buf[off+3]&0xff))<<24)
	    |  ((long)((buf[off+4]&0xff))<<32)
	    |  ((long)((buf[off+5]&0xff))<<40)
	    |  ((long)((buf[off+6]&0xff))<<48)
	    |  ((long)((buf[off+7]&0xff))<<56);
    }

    public static short getShort(final byte[] buf, final int off) {
	if (buf.length < off+2)
	    throw new Err("not enough bytes for short");
	// The cast back to short keeps bit 15 as the sign, so FF FF reads as -1.
	return (short)(((buf[off  ]&0xff))
		       | ((buf[off+1]&0xff)<<8));
    }


    public static int putDouble(final byte[] buf, final int off, final double value) {
	return putLong(buf, off, Double.doubleToLongBits(value));
    }

    public static int putFloat(final byte[] buf, final int off, final float value) {
	return putInt(buf, off, Float.floatToIntBits(value));
    }

    /**
     * Every put returns the offset just past the written value, so writes can be chained.
     */
    public static int putInt(final byte[] buf, final int off, final int value) {
	if (buf.length < off+4)
	    throw new Err("not enough room for int");
	buf[off  ] = (byte)(value&0xFF);
	buf[off+1] = (byte)((value>>8)&0xFF);
	buf[off+2] = (byte)((value>>16)&0xFF);
	buf[off+3] = (byte)((value>>24)&0xFF);
	return off+4;
    }

    public static int putLong(final byte[] buf, final int off, final long value) {
	if (buf.length < off+8)
	    throw new Err("not enough room for long");
	buf[off  ] = (byte)(value&0xFF);
	buf[off+1] = (byte)((value>>8)&0xFF);
	buf[off+2] = (byte)((value>>16)&0xFF);
	buf[off+3] = (byte)((value>>24)&0xFF);
	buf[off+4] = (byte)((value>>32)&0xFF);
	buf[off+5] = (byte)((value>>40)&0xFF);
	buf[off+6] = (byte)((value>>48)&0xFF);
	buf[off+7] = (byte)((value>>56)&0xFF);
	return off+8;
    }

    public static int putShort(final byte[] buf, final int off, final short value) {
	if (buf.length < off+2)
	    throw new Err("not enough room for short");
	buf[off  ] = (byte)(value&0xFF);
	buf[off+1] = (byte)((value>>8)&0xFF);
	return off+2;
    }

    /** Converts the string to a UTF-8 byte array. */
    public static byte[] stringBytes(final String s) {
	try {
	    return s.getBytes("UTF-8");
	} catch (Exception e) {
	    throw new Err("utf8 not supported:"+e);
	}
    }

    /** Reverses stringBytes. */
    public static String bytesString(final byte[] buf) {
	try {
	    return new String(buf, "UTF-8");
	} catch (Exception e) {
	    throw new Err("utf8 not supported:"+e);
	}
    }
    public static String bytesString(final byte[] buf, final int off, final int len) {
	try {
	    return new String(buf, off, len, "UTF-8");
	} catch (Exception e) {
	    throw new Err("utf8 not supported:"+e);
	}
    }

    /**
     * Layout is a four-byte little-endian length followed by that many data bytes. A length past
     * the end of buf fails in arraycopy, not with Err.
     */
    public static byte[] getBytes(final byte[] buf, final int off) {
	int len = getInt(buf, off);
	final int pos = off + 4;
	final byte result[] = new byte[len];
	System.arraycopy(buf, pos, result, 0, len);
	return result;
    }

    public static String getString(final byte[] buf, final int off) {
        int len = getInt(buf, off);
	// A zero length returns "" without reading any data bytes.
	if (len == 0) return "";
        int pos = off + 4;
        try {
            // Only one trailing zero byte is dropped. "ab\0\0" comes back as "ab\0".
            if (len > 0 && buf[pos + len - 1] == (byte) 0)
            	len = len - 1;
            return new String(buf, pos, len, "UTF-8");
        } catch (Exception e) {
            throw new Err("utf8 not supported:" + e);
        }
    }

    /**
     * ByteBuffer.getInt uses the buffer's own byte order, which defaults to big endian. The caller
     * sets the order before this is used on little-endian data.
     */
    public static byte[] getBytes(final ByteBuffer buffer, final int off) {
        // Start at position off with a 4 Byte int that contains the length
        int len = buffer.getInt(off);
        // The data follows the length
        int pos = off + 4;
        byte buf[] = new byte[len];
        // Leaves the buffer position just after the data, so callers see the position move.
        buffer.position(pos);
        buffer.get(buf, 0, len);
        return buf;
    }

    /** assumes null terminated string */
    public static String getString(final ByteBuffer buffer, final int off) {
        byte[] bytes = getBytes(buffer, off);
        if (bytes == null || bytes.length == 0) return "";
	// drop a trailing 0
	int len = bytes.length;
	// One trailing zero byte is dropped, as in the byte[] getString.
	if (bytes[len-1]==0) len--;
        return bytesString(bytes, 0, len);
    }

    /**
     * Each word holds nine decimal digits (0..999,999,999), so pow10 needs entries up to 10^9.
     */
    static final int WORDDIGS = 9;	   // decimal digits per word
    static final int[] pow10 = new int[]{1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000};
    static final char[] digits = new char[]{'0','1','2','3','4','5','6','7','8','9'};

    /**
     * Unpacks a FLDMdec number.
     *
     * @param buf the buffer with the fldm array.
     * @param off the offset in the buffer where the fldm starts.
     * @param scale the desired scale of the result.
     * @return the number in its decimal string representation.
     */
    public static String getDec(final byte[] buf, int off, int scale) {
	// Two words give 18 digits. getLongDec uses four words, or 36 digits.
	return getDec(buf, off, 2, scale);
    }

    /**
     * Unpacks a FLDMlndec number.
     *
     * @param buf the buffer with fldm array.
     * @param off the offset in the buffer where the fldm starts.
     * @param scale the desired scale of the result.
     * @return the number in its decimal string representation,
     */
    public static String getLongDec(final byte[] buf, int off, int scale) {
	return getDec(buf, off, 4, scale);
    }

    /**
     * @param words array of big words, the sign in the top bit of the
     * first word. Clears the sign bit of the first word.
     * @param scale number of decimal digits after the decimal point.
     * @return string representation of the number.
     */
    public static String getDec(final int[] words, int scale) {
	// Mutates the caller's array: the sign bit of words[0] is cleared. A negative zero prints
	// without '-'. Only the first two words are checked for that, or four when there are more than
	// two.
	final int nwords = words.length;
	final StringBuffer out = new StringBuffer();

	// check if negative and get absolute value
	if ((words[0]&0x80000000)!=0) {
	    words[0] &= 0x7FFFFFFF;
	    boolean positive = false;
	    if (words[0]==0 && words[1]==0) {
		if (nwords==2) positive=true;
		else if (words[2]==0 && words[3]==0) positive=true;
	    }
	    if (!positive) out.append('-');
	}

	// This is the number of digits before the point. With nwords=2 and scale=2 it is 16, and words
	// {0, 12345} print as "123.45".
	int noutdigits = nwords*WORDDIGS-scale;

	// leading zeros are skipped until the first digit is written
	boolean cansup = true;

        // When scale uses every digit there is no integer part, so "0." is written first and all
        // digits follow, leading zeros included.
        if (noutdigits == 0) {
            out.append("0.");
        }

	final int start = 0;
	for (int i = start; i < nwords; i++) {
	    for (int p10 = WORDDIGS-1; p10 >= 0; --p10) {
		final int digit = (words[i]/pow10[p10])%10;
		// noutdigits>1 keeps at least one integer digit. Words {0, 5} with scale 2 print as
		// "0.05", not ".05".
		if (cansup && digit==0 && noutdigits>1) {
		    --noutdigits;
		    if (noutdigits==0 && scale>0) {
			out.append('.');
		    }
		}
		else {
		    out.append(digits[digit]);
		    cansup = false;
		    --noutdigits;
		    if (noutdigits==0 && scale>0) {
			out.append('.');
		    }
		}
	    }
	}
	return out.toString();
    }

    /**
     * Reads nwords consecutive little-endian ints starting at off.
     */
    public static String getDec(final byte[] arr, int off, int nwords, int scale) {
	int[] words = new int[nwords];
	for (int i = 0; i < nwords; i++) {
	    words[i] = getInt(arr, off);
	    off += 4;
	}
	return getDec(words, scale);
    }

}
