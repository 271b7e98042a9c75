/*
 * CBytes gives static access to memory at raw long addresses through native methods: read and
 * write share the single native io entry, picking copy-in or copy-out with its boolean flag, and
 * the typed getters and putters each handle one value at an address.
 */
package kv;

final
class CBytes {
	private static native int io(long addr, byte[] b, int off, int len, boolean set);

	public static int read(long addr, byte[] b, int off, int len) {
		return io(addr, b, off, len, false);
	}

	public static int write(long addr, byte[] b, int off, int len) {
		return io(addr, b, off, len, true);
	}

	public static native byte getByte(long addr);

	public static native short getShort(long addr);

	public static native int getInt(long addr);

	public static native long getLong(long addr);

	public static native float getFloat(long addr);

	public static native double getDouble(long addr);

	public static native long putByte(long addr, byte b);

	public static native long putShort(long addr, short i);

	public static native long putInt(long addr, int i);

	public static native long putLong(long addr, long l);

	public static native long putFloat(long addr, float f);

	public static native long putDouble(long addr, double d);
}
