/*
 * Builds a query plan as one flat byte buffer: a 16-byte header, then plan nodes, each a
 * fixed-size block followed by variable data appended after it. Each add method records the
 * current buffer end as entry and passes the shared Bytes to a nested node class. That node's
 * constructor reserves its block and writes its opcode, size and required arguments. Its setters
 * then either patch slots inside the block or append strings and short arrays, storing their
 * absolute buffer positions in the block. The static pack helpers build separate byte arrays of
 * packed tuples and key ranges.
 */
package kv;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class Qplan {
    /**
     * Shared by the plan and by every node builder it creates. nbuf is the write end, so each
     * reservation and append lands after everything written so far.
     */
    public Bytes   buff;
    /**
     * Start offset of the most recently added node, or 16 for a fresh plan, the first byte after
     * the header. The header's entry slot is written only by setentry, so this field and the
     * header can differ until that is called.
     */
    public short   entry;
    /**
     * Header fields sit at fixed offsets from this base: size at 0, magic at 4, entry at 8, params
     * at 10, nwrkrs at 12 and nshufs at 14. They end exactly at the 16 bytes reserved by the
     * default constructor.
     */
    private static short start = 0; // where Qplan typ,siz start
    /**
     * Slot 0 is set only by the default constructor. Slots 1 to 6 each take the text from one
     * header setter, in field order, and a repeated call replaces its slot.
     */
    String   []props = new String[6+1]; // prop:val prtgbuf 4 presentatn

    public static final String VERSION = "1.06";
    /**
     * Written into the header at offset 4 by the default constructor through setmagic.
     */
    public static final int           MAGIC = 95844091;
    public static final short  JT_Inner = 0;
    public static final short  JT_Left  = 1;
    public static final short  JT_Right = 2;
    public static final short  JT_Full  = 3;
    public static final short  JT_Semi  = 4;
    public static final short  JT_Anti  = 8;
    public static final short  HT_All  = 0;
    public static final short  HT_Set  = 1;
    public static final short  HT_Dist = 3;
    public static final short  BT_Scan = 0;
    public static final short  BT_Get  = 1;
    public static final short  BT_Lookup   = 4;
    public static final short  BT_LookupGet = 5;
    public static final short  CT_Project = 0;
    public static final short  CT_Filter  = 1;
    public static final short  CT_Map     = 2;
    public static final short  CT_Aggr    = 4;

    /**
     * Reserves and counts the 16 header bytes before any node exists, so the first node starts at
     * 16. Only magic is written here; the other header fields are written only by their setters.
     */
    public Qplan() {
        buff = new Bytes();
        buff.grow(16);  // Qplan hdr
        // grow reserves room and nbuf is advanced separately; every node constructor below follows
        // the same grow-then-advance order.
        buff.nbuf = 16;
        entry = 16;
        this.setmagic(MAGIC);
        props[0] = "PLAN";
    }

    /**
     * Wraps an already encoded plan. nbuf is set to the whole array length, so later add calls
     * append after its last byte. The header is neither read nor rewritten, every props slot stays
     * null, and entry is whatever the caller passes.
     */
    public Qplan(byte[] buf, short entry) {
        buff = new Bytes(buf);
        buff.nbuf = buf.length;
        this.entry = entry;
    }

    public byte[] getBytes() {
        // Returns whatever Bytes.getBytes yields; no header field is filled in on the way out.
        return buff.getBytes();
    }

    // hdr flds
    public Qplan setsize(int sz) {
        // Size is never computed here, and nothing else in this class writes offset 0.
        buff.putInt(start+ 0, sz);
        props[1] = "size: " + sz;
        return this;
    }

    public Qplan setmagic(int magic) {
        buff.putInt(start+4, magic);
        props[2] = "magic: " + magic;
        return this;
    }

    public Qplan setentry(short ent) {
        // The entry field is updated by each add method but reaches the buffer only through this
        // call.
        buff.putShort(start+8, ent);
        props[3] = "entry: " + ent;
        return this;
    }

    public Qplan setparams(short pparams) {
        buff.putShort(start+10, pparams);
        props[4] = "params: " + pparams;
        return this;
    }

    public Qplan setnwrkrs(short wrkrs) {
        buff.putShort(start+12, wrkrs);
        props[5] = "nwrkrs: " + wrkrs;
        return this;
    }

    public Qplan setnshufs(short shufs) {
        buff.putShort(start+14, shufs);
        props[6] = "nshufs: " + shufs;
        return this;
    }

    /**
     * Encodes a table access node: a 47-byte block whose slots from offset 11 hold either scalars
     * or the absolute buffer positions of appended strings and field lists.
     */
    public static class BaseTbl {
        /**
         * Opcode written at block offset 0; the nine node classes here use the distinct values 1
         * to 9.
         */
        final static byte op = 1;
        /**
         * The last slot, nskip, is an int at 43, so the block ends exactly at 47.
         */
        final static short fixSz = 47;
        Bytes buff;
        short start;  // this baseTbl node idx
        String []props = new String[15];

        /**
         * The start is captured before growing, so it equals the buffer end at the time of the
         * call. The block is reserved first so that the table name appended next lands after it.
         * Example: as the first node, start is 16, nbuf becomes 63, slot 27 receives 63, and the
         * name is copied from byte 63 onward.
         */
        BaseTbl(Bytes buff, String tbl) {
            this.buff = buff;
            // Cast to short, so buffer positions above 32767 wrap to negative values here and in
            // every stored offset below.
            this.start = (short) buff.nbuf;
            props[0] = "BaseTbl";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            // Opcode and fixed size are written at block offsets 0 and 1; the first argument slot
            // is at offset 11.
            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            // The position is recorded before the name is appended, so slot 11 points at the first
            // byte of the zero-terminated text.
            buff.putShort(start+11, (short) buff.nbuf);
            Qplan.putZString(buff, tbl);
            props[1] = "tbl: " + tbl;
        }

        public short getStart() { return start; }

        public String getProps() {
            // Joins the labels set so far and skips nulls, e.g. "BaseTbl, tbl: t, idx: i" when
            // only the constructor and setidx have run.
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        // start: where this baseTbl record starts... keep setter in same as basetbl rec
        public BaseTbl setidx(String idx) {
            // Each string setter appends at the current buffer end and points its slot there.
            // Calling it again appends a second copy and repoints, leaving the earlier bytes in
            // place. If another node was added in between, the text lands after that node.
            buff.putShort(start+13, (short) buff.nbuf);
            Qplan.putZString(buff, idx);
            props[2] = "idx: " + idx;
            return this;
        }

        public BaseTbl setrrng(short rrng) {
            // Scalar setters overwrite a slot inside the already reserved block, so they never
            // move nbuf and can run in any order.
            buff.putShort(start +15, rrng);
            props[3] = "rrng: " + rrng;
            return this;
        }

        public BaseTbl setprng(short prng) {
            buff.putShort(start+17, prng);
            props[4] = "prng: " + prng;
            return this;
        }

        public BaseTbl setsrng(short srng) {
            buff.putShort(start+19, srng);
            props[5] = "srng: " + srng;
            return this;
        }

        public BaseTbl setprg(short prg) {
            buff.putShort(start+21, prg);
            props[6] = "prg: " + prg;
            return this;
        }

        public BaseTbl setprgarg(short prgarg) {
            buff.putShort(start+23, prgarg);
            props[7] = "prgarg: " + prgarg;
            return this;
        }

        public BaseTbl setargf(String argf) {
            buff.putShort(start+25, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[8] = "argf: " + argf;
            return this;
        }

        public BaseTbl setflags(int flags) {
            // A 4-byte int occupying 27 to 30, which is why the next slot starts at 31.
            buff.putInt(start+27, flags);
            props[9] = "flags: " + flags;
            return this;
        }

        public BaseTbl setflds(short []flds) {
            // Stores the count at 31 and the list position at 33, then appends each field as two
            // bytes. An empty array stores count 0 and a position at which nothing is appended.
            buff.putShort(start+31, (short) flds.length);
            buff.putShort(start+33, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[10] = "flds: " + Arrays.toString(flds);
            return this;
        }

        public BaseTbl setbtype(short btype) {
            buff.putShort(start+35, btype);
            props[11] = "btype: " + btype;
            return this;
        }

        public BaseTbl settpf(String tpf) {
            buff.putShort(start+37, (short) buff.nbuf);
            Qplan.putZString(buff, tpf);
            props[12] = "tpf: " + tpf;
            return this;
        }

        public BaseTbl setnvals(int nvals) {
            // nvals and nskip are ints at 39 and 43, the last two slots of the block.
            buff.putInt(start+39, nvals);
            props[13] = "nvals: " + nvals;
            return this;
        }

        public BaseTbl setnskip(int nskip) {
            buff.putInt(start+43, nskip);
            props[14] = "nskip: " + nskip;
            return this;
        }
    }

    public BaseTbl addBaseTbl(String tbl) {
        this.entry = (short) buff.nbuf;
        return new BaseTbl(buff, tbl);
    }

    /**
     * Encodes a hash-table node over one input. Its 23-byte block holds input at 11, the key count
     * and key-list position at 13 and 15, the size int at 17 and htype at 21.
     */
    public static class HashTbl {
        final static byte op = 2;
        final static short fixSz = 23;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[5];

        /**
         * Every field except htype is written here, and the key list is appended straight after
         * the block. Example: a node starting at 63 with two keys advances nbuf to 86, stores 86
         * at slot 78, and appends the keys at bytes 86 to 89.
         */
        HashTbl(Bytes buff, short input, short []keys, int size) {
            this.buff = buff;
            this.start = (short) buff.nbuf;
            props[0] = "HashTbl";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, input);
            props[1] = "input: " + input;

            buff.putShort(start+13, (short) keys.length);
            buff.putShort(start+15, (short) buff.nbuf); // keys-offset
            for (short key : keys)
                buff.putShort(key);
            props[2] = "keys: " + Arrays.toString(keys);

            buff.putInt(start+17, size);
            props[3] = "size: " + size;
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public HashTbl sethtype(short htype) {
            buff.putShort(start+21, htype);
            props[4] = "htype: " + htype;
            return this;
        }
    }

    public HashTbl addHashTbl(short input, short []keys, int size) {
        // entry is taken before the constructor advances nbuf, so it equals the new node's start;
        // the other add methods work the same way.
        entry = (short) buff.nbuf;
        return new HashTbl(buff, input, keys, size);
    }

    /**
     * Two-input node with lhs and rhs at 11 and 13, then counts and positions for a key list and a
     * field list, jtype, prg and prgarg slots, and an argf string position at 29, filling 31
     * bytes.
     */
    public static class Correlate {
        final static byte op = 3;
        final static short fixSz = 31;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[9];

        /**
         * Keys are appended before fields, so the field list starts 2 × keys.length bytes after
         * the key list. Example: 3 keys at position 100 put the fields at 106.
         */
        Correlate(Bytes buf, short lhs, short rhs, short []keys, short []flds) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "Correlate";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, lhs);
            props[1] = "lhs: " + lhs;

            buff.putShort(start+13, rhs);
            props[2] = "rhs: " + rhs;

            buff.putShort(start+15, (short) keys.length);
            buff.putShort(start+17, (short) buff.nbuf);
            for (short key : keys)
                buff.putShort(key);
            props[3] = "keys: " + Arrays.toString(keys);

            buff.putShort(start+19, (short) flds.length);
            buff.putShort(start+21, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[4] = "flds: " + Arrays.toString(flds);
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        /**
         * jtype, prg and prgarg are patched in place at 23, 25 and 27 after the constructor's
         * appended lists.
         */
        public Correlate setjtype(short jtype) {
            buff.putShort(start+23, jtype);
            props[5] = "jtype: " + jtype;
            return this;
        }

        public Correlate setprg(short prg) {
            buff.putShort(start+25, prg);
            props[6] = "prg: " + prg;
            return this;
        }

        public Correlate setprgarg(short prgarg) {
            buff.putShort(start+27, prgarg);
            props[7] = "prgarg: " + prgarg;
            return this;
        }

        public Correlate setargf(String argf) {
            buff.putShort(start+29, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[8] = "argf: " + argf;
            return this;
        }
    }

    public Correlate addCorrelate(short lhs, short rhs, short []keys, short []flds) {
        entry = (short) buff.nbuf;
        return new Correlate(buff, lhs, rhs, keys, flds);
    }

    /**
     * The smallest node: a 13-byte block holding only the opcode, the size and the input at 11.
     */
    public static class CountAll {
        final static byte op = 4;
        final static short fixSz = 13;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[2];

        CountAll(Bytes buf, short input) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "CountAll";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, input);
            props[1] = "input: " + input;
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }
    }

    public CountAll addCountAll(short input) {
        entry = (short) buff.nbuf;
        return new CountAll(buff, input);
    }

    /**
     * Sort node whose field list is appended by the constructor; the fetch and offset ints at 17
     * and 21 end the 25-byte block.
     */
    public static class Sort {
        final static byte op = 5;
        final static short fixSz = 25;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[5];

        Sort(Bytes buf, short input, short []flds) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "Sort";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, input);
            props[1] = "input: " + input;

            buff.putShort(start+13, (short) flds.length);
            buff.putShort(start+15, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[2] = "flds: " + Arrays.toString(flds);
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public Sort setfetch(int fetch) {
            // Overwrites the int at 17 in place; offset uses the next four bytes, 21 to 24.
            buff.putInt(start+17, fetch);
            props[3] = "fetch: " + fetch;
            return this;
        }

        public Sort setoffset(int offset) {
            buff.putInt(start+21, offset);
            props[4] = "offset: " + offset;
            return this;
        }
    }

    public Sort addSort(short input, short []flds) {
        entry = (short) buff.nbuf;
        return new Sort(buff, input, flds);
    }

    /**
     * Two-input node like Correlate but with separate left and right key lists. Its slots are
     * shifted accordingly: jtype 27, prg 29, prgarg 31, argf 33, for a 35-byte block.
     */
    public static class MergeJoin {
        final static byte op = 6;
        final static short fixSz = 35;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[10];

        /**
         * lkeys, rkeys and flds are appended back to back in that order, each with its own count.
         * Example: with the block ending at E and lengths 2, 2 and 3, the lists start at E, E+4
         * and E+8, and nbuf ends at E+14. The two key counts are stored as given.
         */
        MergeJoin(Bytes buf, short lhs, short rhs, short []lkeys,
                  short []rkeys, short []flds) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "MergeJoin";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, lhs);
            props[1] = "lhs: " + lhs;
            buff.putShort(start+13, rhs);
            props[2] = "rhs: " + rhs;

            buff.putShort(start+15, (short) lkeys.length);
            buff.putShort(start+17, (short) buff.nbuf);
            for (short key : lkeys)
                buff.putShort(key);
            props[3] = "lkeys: " + Arrays.toString(lkeys);

            buff.putShort(start+19, (short) rkeys.length);
            buff.putShort(start+21, (short) buff.nbuf);
            for (short key : rkeys)
                buff.putShort(key);
            props[4] = "rkeys: " + Arrays.toString(rkeys);

            buff.putShort(start+23, (short) flds.length);
            buff.putShort(start+25, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[5] = "flds: " + Arrays.toString(flds);
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public MergeJoin setjtype(short jtype) {
            buff.putShort(start+27, jtype);
            props[6] = "jtype: " + jtype;
            return this;
        }

        public MergeJoin setprg(short prg) {
            buff.putShort(start+29, prg);
            props[7] = "prg: " + prg;
            return this;
        }

        public MergeJoin setprgarg(short prgarg) {
            buff.putShort(start+31, prgarg);
            props[8] = "prgarg: " + prgarg;
            return this;
        }

        public MergeJoin setargf(String argf) {
            buff.putShort(start+33, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[9] = "argf: " + argf;
            return this;
        }
    }

    public MergeJoin addMergeJoin(short lhs, short rhs, short []lkeys,
                                  short []rkeys, short []flds) {
        entry = (short) buff.nbuf;
        return new MergeJoin(buff, lhs, rhs, lkeys, rkeys, flds);
    }

    /**
     * Same layout as MergeJoin up to offset 27, where a batch-size short is inserted. This pushes
     * jtype, prg, prgarg and argf to 29, 31, 33 and 35, for a 37-byte block.
     */
    public static class BatchCorr {
        final static byte op = 7;
        final static short fixSz = 37;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[11];

        BatchCorr(Bytes buf, short lhs, short rhs, short []lkeys, short []rkeys,
                  short []flds, short bsize) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "BatchCorr";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, lhs);
            props[1] = "lhs: " + lhs;
            buff.putShort(start+13, rhs);
            props[2] = "rhs: " + rhs;

            buff.putShort(start+15, (short) lkeys.length);
            buff.putShort(start+17, (short) buff.nbuf);
            for (short key : lkeys)
                buff.putShort(key);
            props[3] = "lkeys: " + Arrays.toString(lkeys);

            buff.putShort(start+19, (short) rkeys.length);
            buff.putShort(start+21, (short) buff.nbuf);
            for (short key : rkeys)
                buff.putShort(key);
            props[4] = "rkeys: " + Arrays.toString(rkeys);

            buff.putShort(start+23, (short) flds.length);
            buff.putShort(start+25, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[5] = "flds: " + Arrays.toString(flds);

            // bsize is a plain scalar, written after the three lists are appended but into the
            // fixed block at 27.
            buff.putShort(start+27, bsize);
            props[6] = "bsize: " + bsize;
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public BatchCorr setjtype(short jtype) {
            buff.putShort(start+29, jtype);
            props[7] = "jtype: " + jtype;
            return this;
        }

        public BatchCorr setprg(short prg) {
            buff.putShort(start+31, prg);
            props[8] = "prg: " + prg;
            return this;
        }

        public BatchCorr setprgarg(short prgarg) {
            buff.putShort(start+33, prgarg);
            props[9] = "prgarg: " + prgarg;
            return this;
        }

        public BatchCorr setargf(String argf) {
            buff.putShort(start+35, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[10] = "argf: " + argf;
            return this;
        }
    }

    public BatchCorr addBatchCorr(short lhs, short rhs, short []lkeys,
                                  short []rkeys, short []flds, short bsize) {
        entry = (short) buff.nbuf;
        return new BatchCorr(buff, lhs, rhs, lkeys, rkeys, flds, bsize);
    }

    /**
     * Single-input node whose constructor writes only the input. Fields, ctype, prg, prgarg, two
     * string positions and the hsize int at 27 are all left to setters, filling 31 bytes.
     */
    public static class Calc {
        final static byte op = 8;
        final static short fixSz = 31;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[9];

        Calc(Bytes buf, short input) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "Calc";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, input);
            props[1] = "input: " + input;
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public Calc setflds(short []flds) {
            // Unlike the other nodes, the field list here is appended when the setter runs. It
            // follows whatever was last written, such as a tpf string or a later node.
            buff.putShort(start+13, (short) flds.length);
            buff.putShort(start+15, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[2] = "flds: " + Arrays.toString(flds);
            return this;
        }

        public Calc setctype(short ctype) {
            buff.putShort(start+17, ctype);
            props[3] = "ctype: " + ctype;
            return this;
        }

        public Calc setprg(short prg) {
            buff.putShort(start+19, prg);
            props[4] = "prg: " + prg;
            return this;
        }

        public Calc setprgarg(short prgarg) {
            buff.putShort(start+21, prgarg);
            props[5] = "prgarg: " + prgarg;
            return this;
        }

        public Calc setargf(String argf) {
            buff.putShort(start+23, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[6] = "argf: " + argf;
            return this;
        }

        public Calc settpf(String tpf) {
            // argf and tpf positions sit at 23 and 25; each call appends a fresh zero-terminated
            // copy.
            buff.putShort(start+25, (short) buff.nbuf);
            Qplan.putZString(buff, tpf);
            props[7] = "tpf: " + tpf;
            return this;
        }

        public Calc sethsize(int hsize) {
            // An int at 27 to 30, the last slot of the block.
            buff.putInt(start+27, hsize);
            props[8] = "hsize: " + hsize;
            return this;
        }
    }

    public Calc addCalc(short input) {
        entry = (short) buff.nbuf;
        return new Calc(buff, input);
    }

    /**
     * Two-input node with one field list and no key list; jtype 19, prg 21, prgarg 23 and the argf
     * position at 25 fill 27 bytes.
     */
    public static class NestedLoop {
        final static byte op = 9;
        final static short fixSz = 27;
        Bytes buff;
        short start;  // this node idx
        String []props = new String[8];

        /**
         * The field list is appended right after the block, so its position equals start + 27 when
         * nothing else intervenes.
         */
        NestedLoop(Bytes buf, short lhs, short rhs, short []flds) {
            buff = buf;
            start = (short) buf.nbuf;
            props[0] = "NestedLoop";
            buff.grow(fixSz);
            buff.nbuf += fixSz;

            buff.putShort(start+0, op);
            buff.putShort(start+1, fixSz);

            buff.putShort(start+11, lhs);
            props[1] = "lhs: " + lhs;
            buff.putShort(start+13, rhs);
            props[2] = "rhs: " + rhs;

            buff.putShort(start+15, (short) flds.length);
            buff.putShort(start+17, (short) buff.nbuf);
            for (short fld : flds)
                buff.putShort(fld);
            props[3] = "flds: " + Arrays.toString(flds);
        }

        public short getStart() { return start; } // accessor... get the start rec idx

        public String getProps() {
            return Arrays.stream(props).filter(Objects::nonNull).collect(Collectors.joining(", "));
        }

        public NestedLoop setjtype(short jtype) {
            buff.putShort(start+19, jtype);
            props[4] = "jtype: " + jtype;
            return this;
        }

        public NestedLoop setprg(short prg) {
            buff.putShort(start+21, prg);
            props[5] = "prg: " + prg;
            return this;
        }

        public NestedLoop setprgarg(short prgarg) {
            buff.putShort(start+23, prgarg);
            props[6] = "prgarg: " + prgarg;
            return this;
        }

        public NestedLoop setargf(String argf) {
            buff.putShort(start+25, (short) buff.nbuf);
            Qplan.putZString(buff, argf);
            props[7] = "argf: " + argf;
            return this;
        }
    }

    public NestedLoop addNestedLoop(short lhs, short rhs, short []flds) {
        entry = (short) buff.nbuf;
        return new NestedLoop(buff, lhs, rhs, flds);
    }

    /**
     * Appends the string bytes at nbuf and advances past them plus one more byte counted as the
     * terminator. Only the string bytes are copied. Example: 3 string bytes written at 63 move
     * nbuf to 67.
     */
    static void putZString(Bytes buff, String str) { // string zero terminated
        byte []buf = LEndian.stringBytes(str);
        buff.grow(buf.length+1); // String-bytes + null
        System.arraycopy(buf, 0, buff.buf, buff.nbuf, buf.length);
        buff.nbuf += buf.length+1;
    }

    // [lo,hi]
    public static byte[] rngpack(TplFmt.Id id, Object []lo, Object []hi, boolean loIncl, boolean hiIncl) {
        byte []lbuf = Tpl.pack(id, 0, 0L, loIncl ? 0 : 1, lo != null ? lo : Tpl.Min);
        byte []hbuf = Tpl.pack(id, 0, 0L, hiIncl ? 2 : 0, hi != null ? hi : Tpl.Max);
        byte []rng = new byte[lbuf.length + hbuf.length];
        System.arraycopy(lbuf, 0, rng, 0, lbuf.length);
        System.arraycopy(hbuf, 0, rng, lbuf.length, hbuf.length);
        return rng;
    }

    // [noffs, offs0, offs1, ...] [buf0, buf1, ...]
    public static byte[] bytespack(byte [][]bufs, short []offs) {
        // ensure space for buffs (offs-sz(short), byte[]s)
        int sz = 0;
        for (byte[] b : bufs)
            sz += b.length;
        // Example: two buffers of 5 and 7 bytes with one offset give 12 + 2 × 2 = 16 bytes. The
        // count sits at 0, the offset at 2, and the data at 4 to 15.
        byte []rng = new byte[sz + 2 * (offs.length + 1)];

        int pos = 0;
        // The leading count is offs.length; the number of buffers is not stored.
        pos = LEndian.putShort(rng, pos, (short) offs.length);

        // add soffs, bufs
        for (short off : offs)
            pos = LEndian.putShort(rng, pos, off);

        for (byte[] b : bufs) {
            System.arraycopy(b, 0, rng, pos, b.length);
            pos += b.length;
        }

        return rng;
    }

    /**
     * ranges holds lower and upper bounds in pairs, with incls parallel to it, so range i uses
     * ranges[2i], ranges[2i+1], incls[2i] and incls[2i+1]. An odd ranges length fails with
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    public static byte[] rngspack(TplFmt.Id id, Object[][] ranges, boolean []incls, short []offs) {
        byte [][]bufs = new byte[ranges.length/2][];
        for (int ir = 0; ir < ranges.length; ir += 2)
            bufs[ir/2] = rngpack(id, ranges[ir], ranges[ir+1], incls[ir], incls[ir+1]);
        return bytespack(bufs, offs);
    }

    public static byte[] rngspack(TplFmt.Id id, Object[][] ranges, boolean []incls) {
        short n = (short) ranges.length;
        // The single default offset is ranges.length, the number of bound arrays. Example: two
        // ranges pass four arrays, so offs is {4}.
        return rngspack(id, ranges, incls, new short[]{n});
    }

    /**
     * Packs each tuple separately with Tpl.pack, then frames them with bytespack in input order.
     */
    public static byte[] tplspack(TplFmt.Id id, Object[][] tpls, short []offs) {
        byte [][]bufs = new byte[tpls.length][];
        for (int it = 0; it < tpls.length; it++)
            bufs[it] = Tpl.pack(id, 0, 0L, tpls[it]);
        return bytespack(bufs, offs);
    }

    public static byte[] tplspack(TplFmt.Id id, Object[][] tpls) {
        short n = (short) tpls.length;
        // The default single offset is the tuple count. Example: three tuples give offs {3}, so
        // the result begins with count 1 and then the value 3.
        return tplspack(id, tpls, new short[]{n});
    }
}
