/*
 * Bytes is a growable byte buffer: nbuf counts the bytes written so far, the appending put methods
 * grow the array and then advance nbuf through the LEndian helpers, and the offset-taking put and
 * get methods read or overwrite bytes already written without growing. getBytes and copyTo hand
 * out the written prefix, and hexDump renders it as text.
 */
package kv;

final
class Bytes {
	public byte[] buf;
	public int nbuf;
	public int pos;

	public Bytes() {
		buf = new byte[128];
	}

	public Bytes(byte[] b) {
		buf = b;
	}

	/**
	 * When n more bytes don't fit, the new array gets 128 spare bytes, e.g. length 128 with nbuf
	 * 126 and n 4 gives a new length of 258, and only the first nbuf bytes are kept.
	 */
	public void grow(int n) {
		if (buf == null || nbuf + n > buf.length) {
			byte[] tmp = new byte[nbuf + n + 128];
			if (buf != null)
				System.arraycopy(buf, 0, tmp, 0, nbuf);
			buf = tmp;
		}
	}

	public byte[] getBytes() {
		if (buf == null || nbuf == 0)
			return new byte[0];
		// When the array is exactly full it is returned itself rather than copied, so later writes
		// through this object show in the returned array.
		if (buf.length == nbuf)
			return buf;
		byte[] b = new byte[nbuf];
		System.arraycopy(buf, 0, b, 0, nbuf);
		return b;
	}

	public int copyTo(byte[] b, int off) {
		if (off + nbuf > b.length)
			throw new RuntimeException("bytes: does not fit");
		System.arraycopy(buf, 0, b, off, nbuf);
		return nbuf;
	}

	public void putByte(byte s) {
		grow(1);
		buf[nbuf] = s;
		nbuf += 1;
	}

	public void putShort(short s) {
		grow(2);
		nbuf = LEndian.putShort(buf, nbuf, s);
	}

	/**
	 * Offset writes never grow the buffer, so off plus the value's size must already fall within
	 * buf.
	 */
	public void putShort(int off, short s) {
		LEndian.putShort(buf, off, s);
	}

	public void putInt(int i) {
		grow(4);
		nbuf = LEndian.putInt(buf, nbuf, i);
	}

	public void putInt(int off, int i) {
		LEndian.putInt(buf, off, i);
	}

	public void putLong(long l) {
		grow(8);
		nbuf = LEndian.putLong(buf, nbuf, l);
	}

	public void putLong(int off, long l) {
		LEndian.putLong(buf, off, l);
	}

	public void putFloat(float f) {
		grow(4);
		nbuf = LEndian.putFloat(buf, nbuf, f);
	}

	public void putFloat(int off, float f) {
		LEndian.putFloat(buf, off, f);
	}

	public void putDouble(double d) {
		grow(8);
		nbuf = LEndian.putDouble(buf, nbuf, d);
	}

	public void putDouble(int off, double d) {
		LEndian.putDouble(buf, off, d);
	}

	public void putBytes(byte[] b) {
		putInt(b.length);
		grow(b.length);
		System.arraycopy(b, 0, buf, nbuf, b.length);
		nbuf += b.length;
	}

	/**
	 * The length prefix counts a trailing zero byte, so a string encoding to 2 bytes is written as
	 * a prefix of 3, those 2 bytes, then 0.
	 */
	public void putString(String s) {
		byte[] b = LEndian.stringBytes(s);
		putInt(b.length + 1);
		grow(b.length + 1);
		System.arraycopy(b, 0, buf, nbuf, b.length);
		nbuf += b.length;
		buf[nbuf] = 0;
		nbuf += 1;
	}

	public void putRawString(String s) {
		byte[] b = LEndian.stringBytes(s);
		putInt(b.length);
		grow(b.length);
		System.arraycopy(b, 0, buf, nbuf, b.length);
		nbuf += b.length;
	}

	public short getShort(int off) {
		return LEndian.getShort(buf, off);
	}

	public int getInt(int off) {
		return LEndian.getInt(buf, off);
	}

	public long getLong(int off) {
		return LEndian.getLong(buf, off);
	}

	public float getFloat(int off) {
		return LEndian.getFloat(buf, off);
	}

	public double getDouble(int off) {
		return LEndian.getDouble(buf, off);
	}

	public byte[] getBytes(int off) {
		return LEndian.getBytes(buf, off);
	}

	public String getString(int off) {
		return LEndian.getString(buf, off);
	}

	private static final char[] hexc = "0123456789abcdef".toCharArray();

	/**
	 * An n of 0 or beyond the array means the whole array; bytes are printed in groups of 4
	 * separated by a space, with eol after every 32 bytes and once at the end.
	 */
	static void hexdump(StringBuffer sb, byte[] b, int n, String eol) {
		if (n == 0 || n > b.length)
			n = b.length;
		for (int i = 0; i < n; i++) {
			int v = b[i] & 0xFF;
			sb.append(hexc[v >>> 4]);
			sb.append(hexc[v & 0xF]);
			if (i % 4 == 3) {
				if (i == b.length - 1)
					continue;
				if (eol != null && i % (8 * 4) == 31) {
					sb.append(eol);
				} else {
					sb.append(' ');
				}
			}
		}
		if (eol != null)
			sb.append(eol);
	}

	public static String hexDump(byte[] b) {
		StringBuffer sb = new StringBuffer();
		hexdump(sb, b, 0, "\n");
		return sb.toString();
	}

	public String hexDump() {
		StringBuffer sb = new StringBuffer();
		// An empty buffer is swapped for an empty array because hexdump treats an n of 0 as the
		// whole array, which would dump all the unused capacity.
		hexdump(sb, nbuf == 0 ? new byte[0] : buf, nbuf, "\n");
		return sb.toString();
	}
}
