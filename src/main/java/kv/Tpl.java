/*
 * Encodes rows of Java values into a binary tuple layout described by a TplFmt, and decodes them
 * again. pack writes a 48-byte header, then a key section: a map with two bits per field marking
 * null or ignored fields, followed by fixed slots for key values. When the row has more fields
 * than keys, mktplflds starts a value section with its own map and slots. Variable-length data is
 * appended after the fixed areas, and its offset is written into the field's slot. The unpack
 * overloads read this layout from a byte array, a ByteBuffer or a native scratch buffer; they
 * switch to a compact raw decoder when the size word carries a marker, and they can walk streams
 * that begin with "TF", a format id and a run of tuples. Small helpers convert timestamps, dates
 * and times to field integers and render rows as text.
 */
package kv;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public final class Tpl {
    /**
     * Flags and timestamp that travel with a tuple. pack reads both from here, and the unpack
     * overloads that take a Hdr fill both from the header's FLAGSOFF and TSOFF positions.
     */
    public static final class Hdr {
        public int flags;
        public long ts;
    }

    /**
     * Sentinel for a field the caller wants skipped. pack gives such a field the TPLIGNFLD map
     * code and ORs TPLign into the header flags, and unpack returns this same object for it, so
     * callers must compare by identity.
     */
    public static final Object Ignore = new Object();
    /**
     * Min and Max are distinct empty arrays recognised only by identity. pack turns them into the
     * TPLminv or TPLmaxv header flag with no fields, and every framed unpack path returns these
     * same instances when it sees those flags.
     */
    public static final Object[] Min = new Object[0];
    public static final Object[] Max = new Object[0];
    static final byte[] None = new byte[0];

    /**
     * Public bits for Hdr.flags. toString names del, delta, uniq and upd, and pack adds TPLign
     * itself whenever any value is Ignore.
     */
    public static final int TPLnulls = 0x1;
    public static final int TPLign = 0x2;
    public static final int TPLdel = 0x4;
    public static final int TPLdelta = 0x8;
    public static final int TPLuniq = 0x20;
    public static final int TPLupd = 0x40;
    public static final int TPLmidv = 0x4000;
    private static final int TPLflags = (TPLnulls | TPLign | TPLdel | TPLdelta | TPLuniq | TPLupd);
    /**
     * Header bits that mark the Min and Max sentinel tuples. pack sets them and the framed unpack
     * paths test them before reading any field.
     */
    private static final int TPLminv = 0x1000, TPLmaxv = 0x2000;

    /**
     * Header layout, as byte offsets from the tuple start: total size int at 0, key-section size
     * short at 4, key count byte at 6, format version byte at 7, flags short at 8, field count
     * short at 10, version int at 12 and timestamp long at 16. pack writes zeros up to byte 48,
     * and the key-field map starts immediately after, at KMAPOFF.
     */
    private static final int SIZEOFF = 0;
    private static final int KSIZEOFF = 4;
    static final int NKEYOFF = 6;
    private static final int VERSOFF = 7;
    private static final int FLAGSOFF = 8;
    private static final int NFLDSOFF = 10;
    private static final int NOOFF = 12;
    private static final int TSOFF = 16;
    private static final int STSOFF = 24;
    static final int SIZEOFTPL = 48;
    private static final int KMAPOFF = 48;
    /**
     * Two-bit field codes in the null maps: bit 1 means null and bit 2 means ignored; a field
     * whose code is 0 has a value in its slot.
     */
    private static final int TPLNULLFLD = 1;
    private static final int TPLIGN = 2;
    private static final int TPLIGNFLD = 2;
    private static final int TPLALLFLD = 3;
    private static final int TPLMINV = 0x1000;
    private static final int TPLMAXV = 0x2000;
    /**
     * Each 2-bit slot in 0x55 reads as 01, so a freshly filled map reports every field as
     * TPLNULLFLD until setbits overwrites it.
     */
    private static final int NULLMAPBYTE = 0x55;
    /**
     * Timestamp fields count microseconds since the epoch. SUSECS is microseconds per second and
     * USNSECS is nanoseconds per microsecond.
     */
    private static final long SUSECS = 1000000;
    private static final long USNSECS = 1000;
    private static final ZoneId utc = ZoneId.of("UTC");

    public static long timeStampToField(Instant instant) {
        return timeStampToField(instant.getEpochSecond(), instant.getNano());
    }

    /**
     * Nanoseconds are truncated to whole microseconds. For example, 2 s and 1,500 ns gives
     * 2,000,000 + 1 = 2,000,001.
     */
    public static long timeStampToField(long s, int ns) {
        return (s * SUSECS + ns / USNSECS);
    }

    /**
     * Integer division truncates toward zero, so -1,500,000 yields -1 rather than -2.
     */
    public static long timeStampFieldSeconds(long ts) {
        return ts / SUSECS;
    }

    /**
     * Counts days from 1970-01-01 to midnight UTC of the given date, so 1970-01-02 gives 1. An
     * invalid date makes ZonedDateTime.of throw DateTimeException.
     */
    public static int dateToField(int year, int month, int day) {
        ZonedDateTime zd = ZonedDateTime.of(year, month, day, 0, 0, 0, 0, utc);
        return (int)  ChronoUnit.DAYS.between(Instant.EPOCH, zd);
    }

    /**
     * ChronoUnit.between counts only whole days, so an instant 36 hours after the epoch gives 1.
     */
    public static int dateToField(Instant instant) {
        return (int)  ChronoUnit.DAYS.between(Instant.EPOCH, instant);
    }

    /**
     * Seconds since midnight, with no range check. For 01:02:03 this gives 3723, and the three
     * accessors below recover 3723/3600=1, 3723%3600/60=2 and 3723%60=3.
     */
    public static int timeToField(int hh, int mm, int ss) {
        return hh * 3600 + mm * 60 + ss;
    }

    public static int timeFieldHours(int ti) {
        return ti / 3600;
    }

    public static int timeFieldMins(int ti) {
        return ti % 3600 / 60;
    }

    public static int timeFieldSecs(int ti) {
        return ti % 60;
    }

    private Tpl() {
    }

    public static String toString(Hdr hdr) {
        return toString(hdr, null);
    }

    public static String toString(Object[] vals) {
        return toString(null, vals);
    }

    /**
     * The Min and Max identity checks come first. A null header with no values prints <nulltpl>.
     * Otherwise the output is "tpl", then the named flags and the timestamp, then each value. For
     * example, flags TPLdel, ts 5 and values {1, "a", null} give "tpl del ts5 1 'a' null".
     */
    public static String toString(Hdr hdr, Object[] vals) {
        if (vals == Min) {
            return "mintpl";
        } else if (vals == Max) {
            return "maxtpl";
        } else if (hdr == null && (vals == null || vals.length == 0)) {
            return ("<nulltpl>");
        }
        // A header with no values returns here with just the flags and timestamp.
        StringBuffer buf = new StringBuffer();
        buf.append("tpl");
        if (hdr != null) {
            if ((hdr.flags & TPLdel) != 0) {
                buf.append(" del");
            }
            if ((hdr.flags & TPLdelta) != 0) {
                buf.append(" delta");
            }
            if ((hdr.flags & TPLuniq) != 0) {
                buf.append(" uniq");
            }
            if ((hdr.flags & TPLupd) != 0) {
                buf.append(" upd");
            }
            buf.append(" ts");
            buf.append(hdr.ts);
        }
        if (vals == null || vals.length == 0) {
            return (buf.toString());
        }
        for (Object val : vals) {
            buf.append(" ");
            if (val == null) {
                buf.append("null");
            } else if (val == Ignore) {
                buf.append("ign");
            } else {
                // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 prints as 1000.
                if (val instanceof BigDecimal) {
                    buf.append(((BigDecimal) val).toPlainString());
                } else if (val instanceof String) {
                    buf.append("'");
                    buf.append(val);
                    buf.append("'");
                } else if (val.getClass().equals(byte[].class)) {
                    byte[] b = (byte[]) val;
                    buf.append("[");
                    Bytes.hexdump(buf, b, 0, null);
                    buf.append("]");
                } else if (val.getClass().equals(long[].class)) {
                    long[] l = (long[]) val;
                    buf.append("[");
                    for (int i = 0; i < l.length; i++) {
                        if (i > 0) {
                            buf.append(" ");
                        }
                        buf.append(l[i]);
                    }
                    buf.append("]");
                } else if (val.getClass().equals(double[].class)) {
                    double[] d = (double[]) val;
                    buf.append("[");
                    for (int i = 0; i < d.length; i++) {
                        if (i > 0) {
                            buf.append(" ");
                        }
                        buf.append(d[i]);
                    }
                    buf.append("]");
                } else if (val.getClass().equals(String[].class)) {
                    String[] s = (String[]) val;
                    buf.append("[");
                    for (int i = 0; i < s.length; i++) {
                        if (i > 0) {
                            buf.append(" ");
                        }
                        buf.append("'");
                        buf.append(s[i]);
                        buf.append("'");
                    }
                    buf.append("]");
                } else {
                    buf.append(val.toString());
                }
            }
        }
        return (buf.toString());
    }

    /**
     * Each map byte holds four fields' 2-bit codes, lowest bits first. Field 5 reads byte offs+1,
     * shifted right by 2, masked to 0x3.
     */
    private static final int fldbits(byte[] mp, int offs, int fld) {
        int b = mp[offs + fld / 4];
        return ((b >> (2 * (fld % 4))) & 0x3);
    }

    /**
     * Same lookup as the array form, using absolute ByteBuffer reads, so the buffer's position is
     * not moved.
     */
    private static final int fldbits(ByteBuffer b, int offs, int fld) {
        int m = b.get(offs + fld / 4);
        return ((m >> (2 * (fld % 4))) & 0x3);
    }

    /**
     * Clears the field's two bits, then ORs in the new code masked to two bits, leaving the other
     * three fields sharing the byte unchanged.
     */
    private static final void setbits(byte[] mp, int offs, int fld, int bits) {
        mp[offs + fld / 4] &= ~(0x3 << (2 * (fld % 4)));
        mp[offs + fld / 4] |= (bits & 0x3) << (2 * (fld % 4));
    }

    /**
     * Writes the string's bytes into a fixed slot of len bytes and zero-fills the rest. One byte
     * must stay spare for the terminator, so a 4-byte slot holds at most 3 bytes. It writes b.buf
     * directly, relying on the fixed area reserved by pack or mktplflds.
     */
    private static void packname(Bytes b, int offs, String v, int len) {
        byte[] v0 = LEndian.stringBytes(v);
        if (v0.length + 1 > len) {
            throw new Err("name too long for string field");
        }
        int i;
        for (i = 0; i < v0.length; i++) {
            b.buf[offs + i] = v0[i];
        }
        while (i < len) {
            b.buf[offs + i++] = 0;
        }
    }

    /**
     * Eight little-endian bytes per element with no count prefix; {1, 2} gives 16 bytes. The
     * framed unpack later reads a 4-byte byte length in front of the elements and divides it by 8.
     */
    static byte[] packiarry(long[] v) {
        byte[] b = new byte[v.length * 8];
        for (int i = 0; i < v.length; i++) {
            LEndian.putLong(b, i * 8, v[i]);
        }
        return b;
    }

    static byte[] packfarry(double[] v) {
        byte[] b = new byte[v.length * 8];
        for (int i = 0; i < v.length; i++) {
            LEndian.putDouble(b, i * 8, v[i]);
        }
        return b;
    }

    /**
     * Layout: an int count, a table of count ints, then each string written by putString. Each
     * table entry is the string's start minus 4. With two strings, the count and table fill 12
     * bytes, so entry 0 holds 8. The table is written first as zeros and back-filled once each
     * string's position is known.
     */
    static byte[] packsarry(String[] v) {
        Bytes b = new Bytes();
        b.putInt(v.length);
        int i;
        for (i = 0; i < v.length; i++) {
            b.putInt(0);
        }
        i = b.nbuf - 4;
        for (int j = 0; j < v.length; j++) {
            String s = v[j];
            b.putInt(4 + 4 * j, i);
            b.putString(s);
            i = b.nbuf - 4;
        }
        return b.getBytes();
    }

    /**
     * Writes field f of the row. Fixed-size types go straight into the slot at sbase+ff.off. Types
     * cast to String or byte[] are appended at the buffer end and their offset goes into the slot.
     * Each case casts val to one wrapper type, so a value of another Java type throws
     * ClassCastException instead of being converted.
     */
    private static void packfld(Bytes b, int sbase, TplFmt.Id id, TplFmt fmt, int f, Object val) {
        int typ;

        FldFmt ff = fmt.fld[f];
        int offs = sbase + ff.off;
        typ = ff.typ;
        // array types are packed as byte fields
        switch (typ) {
        case 25:
            byte[] ia = packiarry((long[]) val);
            typ = 14;
            val = ia;
            break;
        case 26:
            byte[] fa = packfarry((double[]) val);
            typ = 14;
            val = fa;
            break;
        case 27:
            byte[] sa = packsarry((String[]) val);
            typ = 14;
            val = sa;
            break;
        default:
            break;
        }
        // From here the array types share the byte-field path, because their packed bytes replaced
        // val above.
        switch (typ) {
        case 1:
            if (((Boolean) val).booleanValue()) {
                b.buf[offs] = 1;
            } else {
                b.buf[offs] = 0;
            }
            break;
        case 2:
            b.buf[offs] = ((Byte) val).byteValue();
            break;
        case 3:
        case 4:
            b.putShort(offs, ((Short) val).shortValue());
            break;
        case 5:
        case 6:
        case 7:
            b.putInt(offs, ((Integer) val).intValue());
            break;
        case 8:
            b.putFloat(offs, ((Float) val).floatValue());
            break;
        // Key fields must all be packed before mktplflds runs. While in the key phase, the
        // KSIZEOFF short equals b.nbuf, so the offset stored in the slot is where the string
        // lands. Afterwards KSIZEOFF and SIZEOFF move to the new end.
        case 9:
        case 13:
            int e;
            int typsz;
            typsz = b.getShort(KSIZEOFF);
            if (f < fmt.nkey) {
                b.putInt(offs, typsz);
                b.putString((String) val);
                e = b.nbuf;
                b.putShort(KSIZEOFF, (short) e);
                b.putInt(SIZEOFF, e);
            } else {
                // Value fields pad to a 4-byte boundary measured from sbase and store an offset
                // relative to sbase. The framed unpack adds the key size back. Padding after the
                // data keeps the next field aligned, and SIZEOFF records the new end.
                while ((b.nbuf - sbase) % 4 != 0) {
                    b.putByte((byte) 0);
                }
                b.putInt(offs, b.nbuf - sbase);
                b.putString((String) val);
                while ((b.nbuf - sbase) % 4 != 0) {
                    b.putByte((byte) 0);
                }
                b.putInt(SIZEOFF, b.nbuf);
            }
            break;
        case 10:
        case 11:
            BigDecimal d;
            int[] words;

            // A Double goes through new BigDecimal(double), which keeps the exact binary value, so
            // 0.1 carries its full binary expansion. Type 10 becomes two int words and type 11
            // becomes four, written consecutively from the slot.
            if (val instanceof BigDecimal) {
                d = (BigDecimal) val;
            } else {
                double vd = ((Double) val).doubleValue();
                d = new BigDecimal(vd);
            }
            if (typ == 10) {
                words = new int[2];
                Conn.tpdecwords(d.toPlainString(), ff.ndec, words);
            } else {
                words = new int[4];
                Conn.tpldecwords(d.toPlainString(), ff.ndec, words);
            }
            for (int i = 0; i < words.length; i++) {
                b.putInt(offs, words[i]);
                offs += 4;
            }
            break;
        // A String is converted by Conn.packjson, and control falls into case 14 so the result is
        // stored as a byte field. A byte[] value skips the conversion.
        case 12:
            if (val instanceof String) {
                val = Conn.packjson(id, f, (String) val);
            }
        // Same offset rules as the string case above, using putBytes for the data.
        case 14:
            typsz = b.getShort(KSIZEOFF);
            if (f < fmt.nkey) {
                b.putInt(offs, typsz);
                b.putBytes((byte[]) val);
                e = b.nbuf;
                b.putShort(KSIZEOFF, (short) e);
                b.putInt(SIZEOFF, e);
            } else {
                while ((b.nbuf - sbase) % 4 != 0) {
                    b.putByte((byte) 0);
                }
                b.putInt(offs, b.nbuf - sbase);
                b.putBytes((byte[]) val);
                while ((b.nbuf - sbase) % 4 != 0) {
                    b.putByte((byte) 0);
                }
                b.putInt(SIZEOFF, b.nbuf);
            }
            break;
        case 15:
        case 16:
        case 18:
        case 19:
        case 20:
            b.putLong(offs, ((Long) val).longValue());
            break;
        case 17:
            b.putDouble(offs, ((Double) val).doubleValue());
            break;
        // Fixed-width names of 4, 8 and 16 bytes, zero-padded by packname.
        case 22:
            packname(b, offs, (String) val, 4);
            break;
        case 23:
            packname(b, offs, (String) val, 8);
            break;
        case 24:
            packname(b, offs, (String) val, 16);
            break;
        // Types 28 and 29 store two or four doubles back to back in the fixed slot. A shorter
        // array throws ArrayIndexOutOfBoundsException.
        case 28:
            double[] geo = (double[]) val;
            b.putDouble(offs, geo[0]);
            offs += 8;
            b.putDouble(offs, geo[1]);
            offs += 8;
            break;
        case 29:
            geo = (double[]) val;
            b.putDouble(offs, geo[0]);
            offs += 8;
            b.putDouble(offs, geo[1]);
            offs += 8;
            b.putDouble(offs, geo[2]);
            offs += 8;
            b.putDouble(offs, geo[3]);
            offs += 8;
            break;
        default:
            throw new Err("bad fld typ");
        }
    }

    /**
     * Starts the value section. It pads the buffer to a 4-byte boundary and records that start as
     * ret. It rewrites KSIZEOFF to ret, so the key size now equals the value-section start. It
     * reserves the fixed value area and presets the value map to all-null. It returns ret, which
     * pack uses both as the map base and as the offset base for value fields.
     */
    static int mktplflds(Bytes b, TplFmt fmt, int nflds) {
        int n = nflds;
        int ret;

        if (n > fmt.nflds) {
            n = fmt.nflds;
        }
        // For example, nbuf 70 is padded to 72, and 72 becomes the value-section start.
        while (b.nbuf % 4 != 0) {
            b.putByte((byte) 0);
        }
        int ffldssz = fmt.ffldssz;
        // When the row has fewer fields than the format, only the area up to the first missing
        // field's slot offset is reserved.
        if (n < fmt.nflds) {
            ffldssz = fmt.fld[n].off;
        }
        ret = b.nbuf;
        b.putShort(KSIZEOFF, (short) b.nbuf);
        b.grow(ffldssz);
        b.nbuf += ffldssz;
        for (int i = 0; i < fmt.fmapsz; i++) {
            b.buf[ret + i] = (byte) NULLMAPBYTE;
        }
        b.putInt(SIZEOFF, b.nbuf);
        b.putShort(NFLDSOFF, (short) n);
        return ret;
    }

    /**
     * Rejects any null argument with Err, then hands the whole row to Conn.j2ctpl.
     */
    static byte[] jnipack(TplFmt.Id id, Hdr hdr, Object[] vals) {
        if (hdr == null || id == null || vals == null) {
            throw new Err("null argument");
        }
        return Conn.j2ctpl(id, hdr, vals);
    }

    /**
     * A null header packs flags 0 and timestamp 0.
     */
    public static byte[] pack(TplFmt.Id id, Hdr hdr, Object[] vals) {
        if (hdr == null) {
            return pack(id, 0, 0, vals);
        } else {
            return pack(id, hdr.flags, hdr.ts, vals);
        }
    }

    public static byte[] pack(TplFmt.Id id, int flags, long ts, Object[] vals) {
        return pack(id, flags, ts, 0, vals);
    }

    /**
     * Returns null for null vals. Field and key counts are clamped to the format. The header is
     * first written with the format's counts, and then the key count byte and field count short
     * are overwritten with the clamped values. Min and Max have length 0, so they pack only a
     * header plus the flag bit.
     */
    static byte[] pack(TplFmt.Id id, int flags, long ts, int version, Object[] vals) {
        if (vals == null) {
            return null;
        }
        TplFmt fmt = id.getFmt();
        int nflds = vals.length;
        if (nflds > fmt.nflds) {
            nflds = fmt.nflds;
        }
        int nkey = nflds;
        if (nkey > fmt.nkey) {
            nkey = fmt.nkey;
        }
        int hasign = 0;
        if (vals == Min) {
            flags |= TPLminv;
        }
        if (vals == Max) {
            flags |= TPLmaxv;
        }
        /*
         * Full header, packed at front of first buffer
         */
        Bytes b = new Bytes(new byte[SIZEOFTPL]);
        b.putInt(fmt.kfldssz);
        b.putShort((short) fmt.kfldssz);
        b.putByte((byte) fmt.nkey);
        b.putByte((byte) fmt.vers);
        b.putShort((short) flags);
        b.putShort(fmt.nkey);
        b.putInt(version);
        b.putLong(ts);
        b.putLong(0);
        b.putLong(0);
        b.putLong(0);

        // Presets the key map to all-null, then extends the buffer to the full fixed key area so
        // every slot write at ff.off lands inside it.
        for (int i = 0; i < fmt.kmapsz; i++) {
            b.putByte((byte) NULLMAPBYTE);
        }
        b.grow(fmt.kfldssz - b.nbuf);
        b.nbuf = fmt.kfldssz;

        int baseOffset = 0;
        b.buf[NKEYOFF] = (byte) nkey;
        b.putShort(NFLDSOFF, (short) nflds);

        int bmbase = SIZEOFTPL;
        // Fields are taken in index order. A null keeps its preset null code and writes nothing.
        // Ignore stores TPLIGNFLD. Any other value clears the code to 0 and is packed. Both maps
        // use the overall field index, so value field 6 lives at byte 1 of the value map.
        for (int i = 0; i < nflds; i++) {
            Object val = vals[i];
            int bits = 0;
            if (val == null) {
                bits = TPLNULLFLD;
            } else if (val == Ignore) {
                bits = TPLIGNFLD;
                hasign |= TPLign;
            }
            if (bits != TPLNULLFLD) {
                setbits(b.buf, bmbase, i, bits);
                if (bits == 0) {
                    packfld(b, baseOffset, id, fmt, i, val);
                }
            }
            // Right after the last key field, if more fields follow, the value section is opened.
            // Later map bits and slot offsets are then relative to its start. With nkey 2 and four
            // values, fields 2 and 3 land in the value section.
            if (i == (fmt.nkey - 1) && fmt.nkey < nflds) {
                bmbase = mktplflds(b, fmt, nflds);
                baseOffset = b.getShort(KSIZEOFF);
            }
        }
        // Flags were already written in the header, so they are rewritten only to add TPLign when
        // some field was Ignore.
        if (hasign != 0) {
            b.putShort(FLAGSOFF, (short) (flags | hasign));
        }
        return b.getBytes();
    }

    /**
     * len 0 means "to the end of the array". The scan stops at the first zero byte or after len
     * bytes, and a slot reaching past the array throws.
     */
    private static String unpackname(byte[] b, int offset, int len) {
        if (len == 0) {
            len = b.length - offset;
        }
        if (offset + len > b.length) {
            throw new Err("truncated string field");
        }
        int n = 0;
        while (n < len && b[offset + n] != 0) {
            n++;
        }
        return LEndian.bytesString(b, offset, n);
    }

    /**
     * With len 0, the scan bound is b.remaining(), counted from the current position. The copy
     * moves the buffer's position to offset and leaves it just after the name bytes.
     */
    private static String unpackname(ByteBuffer b, int offset, int len) {
        if (len == 0) {
            len = b.remaining();
        }
        int n = 0;
        while (n < len && b.get(offset + n) != 0) {
            n++;
        }
        byte[] v = new byte[n];
        b.position(offset);
        b.get(v, 0, n);
        return LEndian.bytesString(v);
    }

    /**
     * Rejects negative counts and counts whose elements cannot fit in avail bytes. Dividing avail
     * avoids overflow in n*elsz. For example, with avail 20 and elsz 8, at most 2 elements are
     * allowed.
     */
    private static int checkcount(int n, int avail, int elsz) {
        if (n < 0 || n > avail / elsz) {
            throw new Err("bad array count");
        }
        return n;
    }

    /**
     * Mutable out-parameter through which unpack reports where the next tuple starts.
     */
    private static class Pos {
        int pos;

        Pos(int pos0) {
            pos = pos0;
        }
    }

    /**
     * Decodes a single tuple spanning the whole array; a null array gives null.
     */
    public static Object[] unpack(TplFmt.Id id, Hdr hdr, byte[] buf) {
        if (buf == null) {
            return null;
        }
        return unpack(id, hdr, buf, 0, buf.length, null);
    }

    /**
     * Decodes one tuple at rbuf[roff] with nrbuf as the end offset. It returns null when no bytes
     * are left or the tuple has zero fields, and sets pp.pos to roff plus the header size word so
     * stream readers can continue.
     */
    public static Object[] unpack(TplFmt.Id id, Hdr hdr, byte[] rbuf, int roff, int nrbuf, Pos pp) {
        if (rbuf == null || roff >= nrbuf) {
            return null;
        }
        // At least the 4-byte size word is needed before the raw marker can be checked.
        if ((nrbuf - roff) < 4) {
            throw new Err("truncated tuple");
        }

        int sz = LEndian.getInt(rbuf, roff);
        // raw tuples carry a marker in the top nibble of the size word
        if ((sz & 0xf0000000) == 0x50000000) {
            return unpackraw(rbuf, roff, id, pp);
        }
        // The 48-byte minimum is checked only after the raw branch, since raw tuples have no full
        // header.
        if ((nrbuf - roff) < SIZEOFTPL || sz < SIZEOFTPL) {
            throw new Err("truncated tuple");
        }
        int flags = LEndian.getShort(rbuf, roff + FLAGSOFF);
        // The header is filled before the Min and Max checks, so callers see the flags and
        // timestamp even for sentinels.
        if (hdr != null) {
            hdr.flags = flags;
            hdr.ts = LEndian.getLong(rbuf, roff + TSOFF);
        }
        if ((flags & TPLminv) != 0) {
            return Min;
        }
        if ((flags & TPLmaxv) != 0) {
            return Max;
        }
        int keysize = LEndian.getShort(rbuf, roff + KSIZEOFF);
        int nkfld = rbuf[roff + NKEYOFF];
        int nflds = LEndian.getShort(rbuf, roff + NFLDSOFF);
        // A zero-field tuple returns null, which the stream loops treat as the end.
        if (nflds == 0) {
            return null;
        }
        TplFmt fmt = id.getFmt();
        if (fmt == null) {
            throw new Err("no tpl fmt");
        }
        // Counts larger than the format declares are rejected before fmt.fld is indexed.
        if (nkfld > fmt.nkey || nflds > fmt.nflds) {
            throw new Err("bad fmt for nkey/nflds");
        }
        Object[] vals = new Object[nflds];

        int f, b0, offs2, offs3;
        for (f = 0; f < nflds; f++) {
            FldFmt ff = fmt.fld[f];
            offs2 = ff.off;
            // Key fields use the map at byte 48. Value fields use the map at the value-section
            // start (the key size) and add that start to their slot offset.
            if (f < nkfld) {
                b0 = fldbits(rbuf, roff + KMAPOFF, f);
            } else {
                b0 = fldbits(rbuf, roff + keysize, f);
                offs2 += keysize;
            }

            // The null bit is tested first, so code 3 decodes as null.
            if ((b0 & TPLNULLFLD) != 0) {
                vals[f] = null;
                continue;
            } else if ((b0 & TPLIGN) != 0) {
                vals[f] = Ignore;
                continue;
            }
            switch (ff.typ) {
            case 1:
                vals[f] = (rbuf[roff + offs2] != 0);
                break;
            case 2:
                vals[f] = rbuf[roff + offs2];
                break;
            case 3:
            case 4:
                vals[f] = LEndian.getShort(rbuf, roff + offs2);
                break;
            case 5:
            case 6:
            case 7:
                vals[f] = LEndian.getInt(rbuf, roff + offs2);
                break;
            case 8:
                vals[f] = LEndian.getFloat(rbuf, roff + offs2);
                break;
            // The slot holds an offset, and 0 means null. Value-field offsets are relative to the
            // value section, so the key size is added back.
            case 9:
            case 13:
                int s0 = LEndian.getInt(rbuf, roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                }
                vals[f] = LEndian.getString(rbuf, roff + s0);
                break;
            // id.fromkvfmt selects decoding: LEndian produces a Double (type 10) or a decimal
            // string (type 11), while otherwise the Conn helpers rebuild the value from the 2 or 4
            // raw words.
            case 10:
                if (id.fromkvfmt) {
                    vals[f] = Double.valueOf(LEndian.getDec(rbuf, roff + offs2, ff.ndec));
                } else {
                    b0 = LEndian.getInt(rbuf, roff + offs2);
                    offs2 += 4;
                    offs3 = LEndian.getInt(rbuf, roff + offs2);
                    vals[f] = Conn.mktpdec(ff.ndec, b0, offs3);
                }
                break;
            case 11:
                String ds;
                if (id.fromkvfmt) {
                    ds = LEndian.getLongDec(rbuf, roff + offs2, ff.ndec);
                    vals[f] = new BigDecimal(ds);
                } else {
                    int[] words = new int[4];
                    for (int i = 0; i < 4; i++) {
                        words[i] = LEndian.getInt(rbuf, roff + offs2);
                        offs2 += 4;
                    }
                    ds = Conn.mktpldec(ff.ndec, words[0], words[1], words[2], words[3]);
                    vals[f] = new BigDecimal(ds);
                }
                break;
            case 12:
            case 14:
                s0 = LEndian.getInt(rbuf, roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                }
                vals[f] = LEndian.getBytes(rbuf, roff + s0);
                break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                vals[f] = LEndian.getLong(rbuf, roff + offs2);
                break;
            case 17:
                vals[f] = LEndian.getDouble(rbuf, roff + offs2);
                break;
            case 22:
                vals[f] = unpackname(rbuf, roff + offs2, 4);
                break;
            case 23:
                vals[f] = unpackname(rbuf, roff + offs2, 8);
                break;
            case 24:
                vals[f] = unpackname(rbuf, roff + offs2, 16);
                break;
            // The array data starts with a byte length, and dividing by 8 gives the element count,
            // so 24 means three longs. The count is checked against the bytes left in rbuf after
            // the length word.
            case 25:
                s0 = LEndian.getInt(rbuf, roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                    offs3 = LEndian.getInt(rbuf, roff + s0) / 8;
                    s0 += 4;
                } else {
                    offs3 = LEndian.getInt(rbuf, roff + s0) / 8;
                    s0 += 4;
                }
                offs3 = checkcount(offs3, rbuf.length - (roff + s0), 8);
                long[] larry = new long[offs3];
                for (int i = 0; i < offs3; i++) {
                    larry[i] = LEndian.getLong(rbuf, roff + s0);
                    s0 += 8;
                }
                vals[f] = larry;
                break;
            case 26:
                s0 = LEndian.getInt(rbuf, roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                    offs3 = LEndian.getInt(rbuf, roff + s0) / 8;
                    s0 += 4;
                } else {
                    offs3 = LEndian.getInt(rbuf, roff + s0) / 8;
                    s0 += 4;
                }
                offs3 = checkcount(offs3, rbuf.length - (roff + s0), 8);
                double[] darry = new double[offs3];
                for (int i = 0; i < offs3; i++) {
                    darry[i] = LEndian.getDouble(rbuf, roff + s0);
                    s0 += 8;
                }
                vals[f] = darry;
                break;
            // The first word at the data offset is skipped and the second is the element count.
            // The offset table that follows is stepped over. Strings are then walked in sequence,
            // each as a 4-byte length plus data, advancing 4+slen, and a zero length gives "".
            case 27:
                s0 = LEndian.getInt(rbuf, roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                }
                s0 += 4;
                offs3 = LEndian.getInt(rbuf, roff + s0);
                s0 += 4;
                offs3 = checkcount(offs3, rbuf.length - (roff + s0), 4);
                String[] strs = new String[offs3];
                offs2 = s0 + 4 * offs3;
                for (int i = 0; i < offs3; i++) {
                    int slen = LEndian.getInt(rbuf, roff + offs2);
                    if (slen == 0) {
                        strs[i] = "";
                    } else {
                        strs[i] = LEndian.getString(rbuf, roff + offs2);
                    }
                    offs2 += 4 + slen;
                }
                vals[f] = strs;
                break;
            // Fixed inline doubles read straight from the slot, two for type 28 and four for type
            // 29.
            case 28:
                double[] dd = new double[2];
                vals[f] = dd;
                dd[0] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                dd[1] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                break;
            case 29:
                dd = new double[4];
                vals[f] = dd;
                dd[0] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                dd[1] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                dd[2] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                dd[3] = LEndian.getDouble(rbuf, roff + offs2);
                offs2 += 8;
                break;
            default:
                throw new Err("bad fld " + f + " typ " + ff.typ);
            }
        }
        // Advances by the size word, not by the bytes actually read, so padding and appended data
        // are skipped.
        if (pp != null) {
            pp.pos = roff + sz;
        }
        return vals;
    }

    /**
     * Native fetch into the scratch buffer. Its result decides whether the array or ByteBuffer
     * decoder runs.
     */
    private static native byte[] fetchtpl(TplFmt.Id id, long rda, ByteBuffer rba, int rbasiz);

    /**
     * Unpack a tuple fetched into a native scratch buffer.
     * 
     * @param id
     *            field format, pass null to use a new format.
     * @param hdr
     *            flags and timestamp, pass null if not required.
     * @param rda
     *            native address of the scratch buffer.
     * @param rba
     *            direct ByteBuffer for the scratch buffer, or null.
     */
    public static Object[] unpack(TplFmt.Id id, Hdr hdr, long rda, ByteBuffer rba) {
        // A null id becomes a fresh TplFmt.Id. A supplied buffer must be direct and is switched to
        // little-endian so the absolute reads in the ByteBuffer decoder match the tuple layout.
        if (id == null) {
            id = new TplFmt.Id();
        }
        if (rba != null) {
            if (!rba.isDirect()) {
                throw new Err("buffer is not direct");
            }
            rba.order(ByteOrder.LITTLE_ENDIAN);
        }
        int rbasiz = (rba == null)? 0: rba.capacity();
        // A returned array is decoded through the byte-array path. Otherwise rba is decoded in
        // place, and a null rba falls back to the buffers held by Conn.
        byte[] arr = fetchtpl(id, rda, rba, rbasiz);
        if (arr != null) {
            return unpack(id, hdr, arr);
        }
        return unpack(id, hdr, rba);
    }

    /**
     * Reads a "TF" stream (two marker bytes, a version byte, an int id length, id bytes, then
     * tuples) into ulist and returns the offset reached. len acts as an end offset in buf, and 0
     * means the whole array.
     */
    public static int unpack(byte[] buf, int offset, int len, List<Object[]> ulist) {
        if (len == 0) {
            len = buf.length;
        }
        // Needs the 7-byte prefix plus at least one more byte. For example, offset 0 with len 7
        // returns 0 with nothing added.
        if (offset + 2 + 1 + 4 >= len) {
            return 0;
        }
        if (!(buf[offset] == (byte) 'T' && buf[offset + 1] == (byte) 'F')) {
            throw new Err("unpack: not a raw TPF");
        }
        offset += 2;
        byte ver = buf[offset];
        offset += 1;
        int idlen = LEndian.getInt(buf, offset);
        offset += 4;
        // An id that does not fit returns the offset just past the prefix, without reading tuples.
        if (offset + idlen > len) {
            return offset;
        }
        TplFmt.Id id = new TplFmt.Id(buf, offset, idlen, ver);

        offset += idlen;
        Pos pp = new Pos(offset);
        while (offset < len) {
            Object[] vals = unpack(id, null, buf, offset, len, pp);
            // A non-null tuple that does not move pp.pos would loop forever, so that case throws.
            if (vals != null && offset == pp.pos) {
                throw new Err("unpack error? didn't consume bytes");
            }
            offset = pp.pos;
            if (vals == null) {
                break;
            }
            ulist.add(vals);
        }
        return offset;
    }

    /**
     * Same stream format as the array version, read with relative gets that advance the position.
     * The buffer's byte order is switched to little-endian. An empty buffer returns null.
     */
    public static List<Object[]> unpack(ByteBuffer b) {
        if (b.remaining() == 0) {
            return null;
        }
        int roff = b.position();
        b.order(ByteOrder.LITTLE_ENDIAN);

        byte bt = b.get();
        byte tf = b.get();
        if (!(bt == (byte) 'T' && tf == (byte) 'F')) {
            throw new Err("unpack: not a raw TPF");
        }
        byte ver = b.get();
        int idlen = b.getInt();

        // The id length is checked against the remaining bytes before the array is allocated.
        idlen = checkcount(idlen, b.remaining(), 1);
        byte[] arr = new byte[idlen];
        b.get(arr);
        // Positions explicitly past the 7-byte prefix and the id, so tuple decoding starts there.
        b.position(roff + 2 + 1 + 4 + idlen);
        TplFmt.Id id = new TplFmt.Id(arr, ver);
        List<Object[]> ulist = new ArrayList<Object[]>();
        int count = 0;
        // Each unpack(b, id) call is expected to leave the position at the next tuple. The counter
        // stops runaway loops: up to 513 tuples are accepted, and the 514th throws.
        while (b.position() < b.limit()) {
            Object[] vals = unpack(b, id);
            if (vals == null) {
                break;
            }
            ulist.add(vals);
            if (count > 512) {
                throw new Err("unpack loop");
            }
            count++;
        }
        return ulist;
    }
    
    /**
     * Collects bytes up to a zero terminator, casting each byte straight to a char with no charset
     * decoding.
     */
    private static String unpackstr(ByteBuffer b, int offset) {
        StringBuilder sb = new StringBuilder();
        byte ch;
        while ((ch = b.get()) != 0) {
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Array form of the same zero-terminated scan, starting at offset.
     */
    private static String unpackstr(byte[] b, int offset) {
        StringBuilder sb = new StringBuilder();
        byte ch;
        while ((ch = b[offset]) != 0) {
            sb.append((char) ch);
            offset++;
        }
        return sb.toString();
    }

    /**
     * Raw form. After the 4-byte size word comes a presence bitmap of bmapsz(nflds) bytes, then
     * the values packed back to back in field order with no slots or alignment. boffset is the
     * cursor relative to roff. All fmt.nflds fields are decoded, and no header flags are
     * consulted.
     */
    private static Object[] unpackraw(byte[] b, int roff, TplFmt.Id id, Pos pp) {
        TplFmt fmt = id.getFmt();

        if (fmt == null) {
            throw new Err("no tpl fmt");
        }
        int offs = roff;
        int nflds = fmt.nflds;
        Object[] vals = new Object[nflds];

        int boffset = 4 + TplFmt.bmapsz(nflds);
        for (int f = 0; f < nflds; f++) {
            FldFmt ff = fmt.fld[f];

            // A set bitmap bit means the field is absent: vals[f] stays null and no bytes are
            // consumed.
            if (TplFmt.bmapbit(b, roff + 4, f) != 0) {
                continue;
            }
            switch (ff.typ) {
            case 1:
                vals[f] = (b[offs + boffset] != 0);
                boffset++;
                break;
            case 2:
                vals[f] = b[offs + boffset];
                boffset++;
                break;
            case 3:
            case 4:
                vals[f] = LEndian.getShort(b, offs + boffset);
                boffset += 2;
                break;
            case 5:
            case 6:
            case 7:
                vals[f] = LEndian.getInt(b, offs + boffset);
                boffset += 4;
                break;
            case 8:
                vals[f] = LEndian.getFloat(b, offs + boffset);
                boffset += 4;
                break;
            case 9:
            case 13:
            case 22:
            case 23:
            case 24:
                // Zero-terminated strings with no width limit. The cursor advances by the decoded
                // string's char count plus the terminator.
                String s1 = unpackname(b, offs + boffset, 0);
                vals[f] = s1;
                boffset += s1.length() + 1;
                break;
            case 10:
                int[] words = new int[2];
                words[0] = LEndian.getInt(b, offs + boffset);
                boffset += 4;
                words[1] = LEndian.getInt(b, offs + boffset);
                boffset += 4;
                // Decimal words are decoded by LEndian.getDec. Type 10 yields a Double and type 11
                // yields a BigDecimal.
                String ds = LEndian.getDec(words, ff.ndec);
                vals[f] = Double.valueOf(ds);
                break;
            case 11:
                words = new int[4];
                for (int i = 0; i < 4; i++) {
                    words[i] = LEndian.getInt(b, offs + boffset);
                    boffset += 4;
                }
                ds = LEndian.getDec(words, ff.ndec);
                vals[f] = new BigDecimal(ds);
                break;
            case 12:
            case 14:
                // Byte fields are a 4-byte length followed by the data, hence 4 + length.
                byte[] v = LEndian.getBytes(b, offs + boffset);
                vals[f] = v;
                boffset += 4 + v.length;
                break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                vals[f] = LEndian.getLong(b, offs + boffset);
                boffset += 8;
                break;
            case 17:
                vals[f] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                break;
            case 25:
                // Here the element count, not a byte length, directly precedes the elements and is
                // checked against the bytes left in b.
                int offs2 = LEndian.getInt(b, offs + boffset);
                boffset += 4;
                offs2 = checkcount(offs2, b.length - (offs + boffset), 8);
                long[] larry = new long[offs2];
                for (int i = 0; i < offs2; i++) {
                    larry[i] = LEndian.getLong(b, offs + boffset);
                    boffset += 8;
                }
                vals[f] = larry;
                break;
            case 26:
                offs2 = LEndian.getInt(b, offs + boffset);
                boffset += 4;
                offs2 = checkcount(offs2, b.length - (offs + boffset), 8);
                double[] darry = new double[offs2];
                for (int i = 0; i < offs2; i++) {
                    darry[i] = LEndian.getDouble(b, offs + boffset);
                    boffset += 8;
                }
                vals[f] = darry;
                break;
            case 27:
                // A count, then count offset words that are skipped. Then each string is read as a
                // length-prefixed byte run and decoded by new String(byte[]) with the platform
                // default charset.
                offs2 = LEndian.getInt(b, offs + boffset);
                offs2 = checkcount(offs2, b.length - (offs + boffset + 4), 4);
                boffset += 4 + 4 * offs2;
                String[] strs = new String[offs2];
                for (int i = 0; i < offs2; i++) {
                    byte[] sb = LEndian.getBytes(b, offs + boffset);
                    boffset += 4 + sb.length;
                    strs[i] = new String(sb);
                }
                vals[f] = strs;
                break;
            case 28:
                double[] dd = new double[2];
                vals[f] = dd;
                dd[0] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                dd[1] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                break;
            case 29:
                dd = new double[4];
                vals[f] = dd;
                dd[0] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                dd[1] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                dd[2] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                dd[3] = LEndian.getDouble(b, offs + boffset);
                boffset += 8;
                break;
            default:
                throw new Err("bad fld " + f + " typ " + ff.typ);
            }
        }
        // Reports the end of the last value read, since raw tuples are not advanced by their size
        // word.
        if (pp != null) {
            pp.pos = offs + boffset;
        }
        return vals;
    }

    private static Object[] unpackraw(ByteBuffer b, TplFmt.Id id) {
        TplFmt fmt = id.getFmt();

        if (fmt == null) {
            throw new Err("no tpl fmt");
        }
        // Called with the position just past the size word, so roff steps back 4 to the tuple
        // start and offsets match the array version.
        int roff = b.position() - 4;
        int offs = roff;
        int nflds = fmt.nflds;
        Object[] vals = new Object[nflds];
        int boffset = 4 + TplFmt.bmapsz(nflds);
        // The bitmap is read relatively, which advances the position. All value reads after it are
        // absolute, from offs+boffset.
        byte[] bmap = new byte[TplFmt.bmapsz(nflds)];
        b.get(bmap);
        for (int f = 0; f < nflds; f++) {
            FldFmt ff = fmt.fld[f];

            if (TplFmt.bmapbit(bmap, 0, f) != 0) {
                continue;
            }
            switch (ff.typ) {
            case 1:
                vals[f] = (b.get(offs + boffset) != 0);
                boffset++;
                break;
            case 2:
                vals[f] = b.get(offs + boffset);
                boffset++;
                break;
            case 3:
            case 4:
                vals[f] = b.getShort(offs + boffset);
                boffset += 2;
                break;
            case 5:
            case 6:
            case 7:
                vals[f] = b.getInt(offs + boffset);
                boffset += 4;
                break;
            case 8:
                vals[f] = b.getFloat(offs + boffset);
                boffset += 4;
                break;
            case 9:
            case 13:
            case 22:
            case 23:
            case 24:
                String s = unpackname(b, offs + boffset, 0);
                vals[f] = s;
                boffset += s.length() + 1;
                break;
            case 10:
                int[] words = new int[2];
                words[0] = b.getInt(offs + boffset);
                boffset += 4;
                words[1] = b.getInt(offs + boffset);
                boffset += 4;
                String ds = LEndian.getDec(words, ff.ndec);
                vals[f] = Double.valueOf(ds);
                break;
            case 11:
                words = new int[4];
                for (int i = 0; i < 4; i++) {
                    words[i] = b.getInt(offs + boffset);
                    boffset += 4;
                }
                ds = LEndian.getDec(words, ff.ndec);
                vals[f] = new BigDecimal(ds);
                break;
            case 12:
            case 14:
                byte[] v = LEndian.getBytes(b, offs + boffset);
                vals[f] = v;
                boffset += 4 + v.length;
                break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                vals[f] = b.getLong(offs + boffset);
                boffset += 8;
                break;
            case 17:
                vals[f] = b.getDouble(offs + boffset);
                boffset += 8;
                break;
            case 25:
                int offs2 = b.getInt(offs + boffset);
                boffset += 4;
                offs2 = checkcount(offs2, b.limit() - (offs + boffset), 8);
                long[] larry = new long[offs2];
                for (int i = 0; i < offs2; i++) {
                    larry[i] = b.getLong(offs + boffset);
                    boffset += 8;
                }
                vals[f] = larry;
                break;
            case 26:
                offs2 = b.getInt(offs + boffset);
                boffset += 4;
                offs2 = checkcount(offs2, b.limit() - (offs + boffset), 8);
                double[] darry = new double[offs2];
                for (int i = 0; i < offs2; i++) {
                    darry[i] = b.getDouble(offs + boffset);
                    boffset += 8;
                }
                vals[f] = darry;
                break;
            case 27:
                offs2 = b.getInt(offs + boffset);
                offs2 = checkcount(offs2, b.limit() - (offs + boffset + 4), 4);
                boffset += 4 + 4 * offs2;
                String[] strs = new String[offs2];
                for (int i = 0; i < offs2; i++) {
                    byte[] sb = LEndian.getBytes(b, offs + boffset);
                    boffset += 4 + sb.length;
                    strs[i] = new String(sb);
                }
                vals[f] = strs;
                break;
            case 28:
                double[] dd = new double[2];
                vals[f] = dd;
                dd[0] = b.getDouble(offs + boffset);
                boffset += 8;
                dd[1] = b.getDouble(offs + boffset);
                boffset += 8;
                break;
            case 29:
                dd = new double[4];
                vals[f] = dd;
                dd[0] = b.getDouble(offs + boffset);
                boffset += 8;
                dd[1] = b.getDouble(offs + boffset);
                boffset += 8;
                dd[2] = b.getDouble(offs + boffset);
                boffset += 8;
                dd[3] = b.getDouble(offs + boffset);
                boffset += 8;
                break;
            default:
                throw new Err("bad fld " + f + " typ " + ff.typ);
            }
        }
        // Leaves the position at the end of the last value, so the next raw or framed tuple starts
        // there.
        b.position(offs + boffset);
        return vals;
    }

    /**
     * Decodes one tuple at the buffer's position using absolute reads. Only a decoded tuple moves
     * the position, to roff plus the size word. The early returns for Min, Max and zero fields
     * leave it where it was.
     */
    public static Object[] unpack(ByteBuffer b, TplFmt.Id id) {
        int roff = b.position();
        int sz = b.getInt(roff);
        // raw tuples carry a marker in the top nibble of the size word
        if ((sz & 0xf0000000) == 0x50000000) {
            b.position(roff + 4);
            return unpackraw(b, id);
        }
        // The 48-byte header check follows the raw branch, because raw tuples are shorter.
        if (b.limit() - roff < SIZEOFTPL) {
            throw new Err("not a tuple: too few bytes");
        }
        int flags = b.getShort(roff + FLAGSOFF);
        if ((flags & TPLminv) != 0) {
            return Min;
        }
        if ((flags & TPLmaxv) != 0) {
            return Max;
        }
        int keysize = b.getShort(roff + KSIZEOFF);
        int nkfld = b.get(roff + NKEYOFF);
        int nflds = b.getShort(roff + NFLDSOFF);
        if (nflds == 0) {
            return null;
        }
        TplFmt fmt = id.getFmt();
        if (fmt == null) {
            throw new Err("no tpl fmt");
        }
        if (nkfld > fmt.nkey || nflds > fmt.nflds) {
            throw new Err("bad fmt for nkey/nflds");
        }
        Object[] vals = new Object[nflds];

        int b0, offs2, offs3, s0;
        for (int f = 0; f < nflds; f++) {
            FldFmt ff = fmt.fld[f];
            offs2 = ff.off;
            // Key fields use the map at byte 48, and value fields use the one at the key size,
            // adding that size to their slot offset.
            if (f < nkfld) {
                b0 = fldbits(b, roff + KMAPOFF, f);
            } else {
                b0 = fldbits(b, roff + keysize, f);
                offs2 += keysize;
            }

            if ((b0 & TPLNULLFLD) != 0) {
                vals[f] = null;
                continue;
            } else if ((b0 & TPLIGN) != 0) {
                vals[f] = Ignore;
                continue;
            }
            switch (ff.typ) {
            case 1:
                vals[f] = (b.get(roff + offs2) != 0);
                break;
            case 2:
                vals[f] = b.get(roff + offs2);
                break;
            case 3:
            case 4:
                vals[f] = b.getShort(roff + offs2);
                break;
            case 5:
            case 6:
            case 7:
                vals[f] = b.getInt(roff + offs2);
                break;
            case 8:
                vals[f] = b.getFloat(roff + offs2);
                break;
            case 9:
            case 13:
                s0 = b.getInt(roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                }
                vals[f] = LEndian.getString(b, roff + s0);
                break;
            // Both decimal words are read first, and id.fromkvfmt then picks LEndian.getDec (a
            // Double) or Conn.mktpdec.
            case 10:
                b0 = b.getInt(roff + offs2);
                offs2 += 4;
                offs3 = b.getInt(roff + offs2);
                if (id.fromkvfmt) {
                    vals[f] = Double.valueOf(LEndian.getDec(new int[] {b0, offs3}, ff.ndec));
                } else {
                    vals[f] = Conn.mktpdec(ff.ndec, b0, offs3);
                }
                break;
            case 11:
                int[] words = new int[4];
                for (int j = 0; j < 4; j++) {
                    words[j] = b.getInt(roff + offs2);
                    offs2 += 4;
                }
                String ds;
                if (id.fromkvfmt) {
                    ds = LEndian.getDec(words, ff.ndec);
                } else {
                    ds = Conn.mktpldec(ff.ndec, words[0], words[1], words[2], words[3]);
                }
                vals[f] = new BigDecimal(ds);
                break;
            case 12:
            case 14:
                s0 = b.getInt(roff + offs2);
                if (s0 == 0) {
                    vals[f] = null;
                    continue;
                }
                if (f >= nkfld) {
                    s0 += keysize;
                }
                vals[f] = LEndian.getBytes(b, roff + s0);
                break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                vals[f] = b.getLong(roff + offs2);
                break;
            case 17:
                vals[f] = b.getDouble(roff + offs2);
                break;
            case 22:
                vals[f] = unpackname(b, roff + offs2, 4);
                break;
            case 23:
                vals[f] = unpackname(b, roff + offs2, 8);
                break;
            case 24:
                vals[f] = unpackname(b, roff + offs2, 16);
                break;
            // In this decoder the slot value is used directly as an offset from roff, and the
            // first word there is the element count, checked against the bytes up to the limit.
            case 25:
                s0 = b.getInt(roff + offs2);
                offs3 = b.getInt(roff + s0);
                s0 += 4;
                offs3 = checkcount(offs3, b.limit() - (roff + s0), 8);
                long[] larry = new long[offs3];
                for (int j = 0; j < offs3; j++) {
                    larry[j] = b.getLong(roff + s0);
                    s0 += 8;
                }
                vals[f] = larry;
                break;
            case 26:
                s0 = b.getInt(roff + offs2);
                offs3 = b.getInt(roff + s0);
                s0 += 4;
                offs3 = checkcount(offs3, b.limit() - (roff + s0), 8);
                double[] darry = new double[offs3];
                for (int j = 0; j < offs3; j++) {
                    darry[j] = b.getDouble(roff + s0);
                    s0 += 8;
                }
                vals[f] = darry;
                break;
            // After the count comes a table of count words. Each word is added to the table's end
            // (offs4) to locate its string, which LEndian.getString then reads.
            case 27:
                s0 = b.getInt(roff + offs2);
                offs3 = b.getInt(roff + s0);
                s0 += 4;
                offs3 = checkcount(offs3, b.limit() - (roff + s0), 4);
                String[] strs = new String[offs3];
                int offs4 = s0 + offs3 * 4;
                for (int j = 0; j < offs3; j++) {
                    int slen = b.getInt(roff + s0);
                    s0 += 4;
                    strs[j] = LEndian.getString(b, roff + offs4 + slen);
                }
                vals[f] = strs;
                break;
            // Inline doubles at fixed 8-byte steps from the slot.
            case 28:
                double[] dd = new double[2];
                vals[f] = dd;
                dd[0] = b.getDouble(roff + offs2);
                dd[1] = b.getDouble(roff + offs2 + 8);
                break;
            case 29:
                dd = new double[4];
                vals[f] = dd;
                dd[0] = b.getDouble(roff + offs2);
                dd[1] = b.getDouble(roff + offs2 + 8);
                dd[2] = b.getDouble(roff + offs2 + 16);
                dd[3] = b.getDouble(roff + offs2 + 24);
                break;
            default:
                throw new Err("bad fld " + f + " typ " + ff.typ);
            }
        }
        b.position(roff + sz);
        return vals;
    }

    /**
     * Decodes a tuple that starts at index 0 of rb, using absolute reads. Unlike the other framed
     * decoders, it returns no position, and type 10 always goes through Conn.mktpdec.
     */
    public static Object[] unpack(TplFmt.Id id, Hdr hdr, ByteBuffer rb) {
        int flags, nkfld, offs2, offs3, s0, ssz;
        int nflds;
        Object[] vals;

        // With no buffer given, it uses the one from Conn.tbuf.get(), then Conn.gbuf, and returns
        // null when neither is set.
        if (rb == null) {
            if (Conn.tbuf != null) {
                rb = (ByteBuffer) Conn.tbuf.get();
            }
            if (rb == null) {
                rb = Conn.gbuf;
            }
            if (rb == null) {
                return null;
            }
        }
        flags = rb.getShort(FLAGSOFF);
        if (hdr != null) {
            hdr.flags = flags;
            hdr.ts = rb.getLong(TSOFF);
        }
        if ((flags & TPLminv) != 0) {
            return Min;
        }
        if ((flags & TPLmaxv) != 0) {
            return Max;
        }
        ssz = rb.getShort(KSIZEOFF);
        nkfld = rb.get(NKEYOFF);
        nflds = rb.getShort(NFLDSOFF);
        if (nflds == 0) {
            return null;
        }
        TplFmt fmt = id.getFmt();
        if (fmt == null) {
            throw new Err("no tpl fmt");
        }
        if (nkfld > fmt.nkey || nflds > fmt.nflds) {
            throw new Err("bad fmt for nkey/nflds");
        }
        vals = new Object[nflds];

        int b0;
        for (int i = 0; i < nflds; i++) {
            FldFmt ff = fmt.fld[i];
            offs2 = ff.off;
            // Key map at byte 48, value map at ssz, and value slot offsets shifted by ssz.
            if (i < nkfld) {
                b0 = fldbits(rb, KMAPOFF, i);
            } else {
                b0 = fldbits(rb, ssz, i);
                offs2 += ssz;
            }

            if ((b0 & TPLNULLFLD) != 0) {
                vals[i] = null;
                continue;
            } else if ((b0 & TPLIGN) != 0) {
                vals[i] = Ignore;
                continue;
            }
            switch (ff.typ) {
            case 1:
                vals[i] = (rb.get(offs2) != 0);
                break;
            case 2:
                vals[i] = rb.get(offs2);
                break;
            case 3:
            case 4:
                vals[i] = rb.getShort(offs2);
                break;
            case 5:
            case 6:
            case 7:
                vals[i] = rb.getInt(offs2);
                break;
            case 8:
                vals[i] = rb.getFloat(offs2);
                break;
            case 9:
            case 13:
                // Offset 0 means null. Value-field offsets are relative to the value section,
                // which starts at ssz.
                s0 = rb.getInt(offs2);
                if (s0 == 0) {
                    vals[i] = null;
                    continue;
                }
                if (i >= nkfld) {
                    s0 += ssz;
                }
                vals[i] = LEndian.getString(rb, s0);
                break;
            case 10:
                b0 = rb.getInt(offs2);
                offs2 += 4;
                offs3 = rb.getInt(offs2);
                vals[i] = Conn.mktpdec(ff.ndec, b0, offs3);
                break;
            case 11:
                int[] words = new int[4];

                for (int j = 0; j < 4; j++) {
                    words[j] = rb.getInt(offs2);
                    offs2 += 4;
                }
                String ds = Conn.mktpldec(ff.ndec, words[0], words[1], words[2], words[3]);
                vals[i] = new BigDecimal(ds);
                break;
            case 12:
            case 14:
                s0 = rb.getInt(offs2);
                if (s0 == 0) {
                    vals[i] = null;
                    continue;
                }
                if (i >= nkfld) {
                    s0 += ssz;
                }
                vals[i] = LEndian.getBytes(rb, s0);
                break;
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                vals[i] = rb.getLong(offs2);
                break;
            case 17:
                vals[i] = rb.getDouble(offs2);
                break;
            case 22:
                vals[i] = unpackname(rb, offs2, 4);
                break;
            case 23:
                vals[i] = unpackname(rb, offs2, 8);
                break;
            case 24:
                vals[i] = unpackname(rb, offs2, 16);
                break;
            // Slot values are used as absolute indexes into rb, and the first word there is the
            // element count, checked against the limit.
            case 25:
                s0 = rb.getInt(offs2);
                offs3 = rb.getInt(s0);
                s0 += 4;
                offs3 = checkcount(offs3, rb.limit() - s0, 8);
                long[] larry = new long[offs3];
                for (int j = 0; j < offs3; j++) {
                    larry[j] = rb.getLong(s0);
                    s0 += 8;
                }
                vals[i] = larry;
                break;
            case 26:
                s0 = rb.getInt(offs2);
                offs3 = rb.getInt(s0);
                s0 += 4;
                offs3 = checkcount(offs3, rb.limit() - s0, 8);
                double[] darry = new double[offs3];
                for (int j = 0; j < offs3; j++) {
                    darry[j] = rb.getDouble(s0);
                    s0 += 8;
                }
                vals[i] = darry;
                break;
            // String arrays follow the same count-then-table layout as the other ByteBuffer
            // decoder, with each table word added to the table's end.
            case 27:
                s0 = rb.getInt(offs2);
                offs3 = rb.getInt(s0);
                s0 += 4;
                offs3 = checkcount(offs3, rb.limit() - s0, 4);
                String[] strs = new String[offs3];
                int offs4 = s0 + offs3 * 4;
                for (int j = 0; j < offs3; j++) {
                    int slen = rb.getInt(s0);
                    s0 += 4;
                    strs[j] = LEndian.getString(rb, offs4 + slen);
                }
                vals[i] = strs;
                break;
            // Inline doubles at fixed 8-byte steps, two for type 28 and four for type 29.
            case 28:
                double[] dd = new double[2];
                vals[i] = dd;
                dd[0] = rb.getDouble(offs2);
                dd[1] = rb.getDouble(offs2+8);
                break;
            case 29:
                dd = new double[4];
                vals[i] = dd;
                dd[0] = rb.getDouble(offs2);
                dd[1] = rb.getDouble(offs2+8);
                dd[2] = rb.getDouble(offs2+16);
                dd[3] = rb.getDouble(offs2+24);
                break;
            default:
                throw new Err("bad fld " + i + " typ " + ff.typ);
            }
        }
        return vals;
    }
}
