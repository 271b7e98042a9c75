/*
 * Describes a tuple format: per-field types, sizes and byte offsets, plus maps between kv and user
 * field order. An Id either builds its TplFmt at once from a raw type-byte array (fromkvfmt) or
 * builds it lazily on the first getFmt() through Conn calls. The private constructor computes the
 * storage layout, putting key fields after offset 48 plus the key bitmap and the other fields
 * after the field bitmap.
 */
package kv;

public final class TplFmt{

    public static final class Id implements Ptr {
        long tid;
        int id;
        long ptr;
        private int nflds;
        private int nuflds;
        private TplFmt tpf;
        boolean fromkvfmt = false;
        Id () {}

        public Id(byte[] def, int nkey) {
            fromkvfmt = true;
            tpf = new TplFmt(def, 0, def.length, nkey);
        }

        public Id(byte[] def, int pos, int nflds, int nkey) {
            fromkvfmt = true;
            tpf = new TplFmt(def, pos, nflds, nkey);
        }

        @Override
        public TplFmt getFmt() {
            // The format is built at most once and cached, so later calls return the same
            // instance.
            if(tpf != null) return tpf;

            TplFmt tf = new TplFmt();

            tf.mk(nflds, nuflds);
            Conn.filltplfmt(this, tf);
            tpf = tf;
            return tpf;
        }

        public String toString() {
            if(fromkvfmt) {
                String tfs = "";
                for (FldFmt fmt : tpf.fld)
                    tfs += FldFmt.typchars[fmt.typ];
                return "kvfmt<" + tfs + ">";
            } else {
                return Conn.tplfmtstr(this);
            }
        }

        public void delete() {
            if(fromkvfmt) {
                return;
            } else {
                if(ptr == 0)
                    Conn.deltplfmt(this);
            }
        }

        public void usePtr() {
            if(fromkvfmt) {
                return;
            } else {
                Conn.gettplfmtptr(this);
            }
        }
    }

    public interface Ptr {
        public TplFmt getFmt();
    }

	private void mk(int nflds, int nuflds)
    {
        fld = new FldFmt[nflds];
        kv2u = new short[nflds];
        u2kv = new short[nuflds];
        for (int i=0; i<nflds; i++)
            fld[i] = new FldFmt();
    }

    TplFmt(){}

    static String kvfmtstr(byte[] fmt)
    {
        StringBuilder sb = new StringBuilder();
        // Unlike the constructor, an unknown type becomes '?' instead of throwing, and a set high
        // bit shows as a leading '+'.
        int ntypes = FldFmt.typchars.length;
        for (byte fmti : fmt) {
            if ((fmti & 0x80)!=0) sb.append('+');
            byte t = (byte)(fmti & 0x7f);
            if (t >= ntypes) sb.append('?');
            else sb.append(FldFmt.typchars[t]);
        }
        return sb.toString();
    }

	public int vers;        // tpl fmt vers
	public short nflds;     // num kv flds
	public short nuflds;    // num user flds
	public short nkey;      // num key flds
	public String ufmt;     // fmt string as given by user
	public FldFmt[] fld;    // flds in kv order
	public short[] kv2u;    // map kv flds to user flds
	public short[] u2kv;    // map user flds to kv flds

	public short nidx;
	public String locale;   // locale for char flds

	int kfldssz;
	int ffldssz;
	int kmapsz;
	int fmapsz;      // bmap sizes for key and all flds

	/**
	 * Ceiling division: HOWMANY(9,8)=2, so bmapsz(9) is 2 bytes.
	 */
	public static int HOWMANY(int x, int d) { return (x + (d - 1))/d; }
	private static int ROUNDUP(int x, int m) { return HOWMANY(x,m)*m; }
	public static int bmapsz(int n) { return HOWMANY(n,8); }
	/**
	 * Returns the masked bit rather than 0 or 1; for example, off 10 gives 4 when that bit is set.
	 */
	public static int bmapbit(byte[] map, int base, int off)
        { return map[base + off/8] & (1 << (off%8)); }

	private TplFmt(byte[] fmt, int boff, int nflds, int nkey)
    {
        this.nflds = (short)nflds;
        this.nkey  = (short)nkey;
        nuflds     = this.nflds;
        fld        = new FldFmt[this.nflds];
        // Each field takes two bits, so 3 key fields need bmapsz(6)=1 byte.
        kmapsz     = bmapsz(2*nkey);
        fmapsz     = bmapsz(2*this.nflds);
        int off    = 48 + kmapsz;
        for (int i = 0; i < this.nflds; i++) {
            FldFmt fi = new FldFmt();
			fi.typ = fmt[boff + i];
			// A set high bit becomes flag 8 and is stripped before the range check, so the type
			// can index FldFmt.sizes.
			if ((fi.typ&0x80)!=0) {
				fi.flags |= 8;
				fi.typ &= 0x7f;
			}
			if (fi.typ >= FldFmt.sizes.length)
				throw new Err("bad fld fmt");
			fi.fno = (short)i;
			fi.sz = FldFmt.sizes[fi.typ];
            switch (fi.typ) {
                case 22: fi.ssz = 4; break;
                case 23: fi.ssz = 8; break;
                case 24: fi.ssz = 16; break;
            }
			// Key fields are packed back to back at their own size. At the first non-key field,
			// kfldssz takes the end of the keys and off restarts at fmapsz, and non-key fields
			// wider than 1 byte are rounded up to their size. For example, nkey=1 and nflds=3 with
			// sizes 4, 8 and 1 give kmapsz=1, fmapsz=1, offsets 49, 8 and 16, kfldssz=53 and
			// ffldssz=ROUNDUP(17,4)=20.
			int align = 1;
			if (i<nkey) align = fi.sz;
			else if (i==nkey) {
				kfldssz = off;
				off = fmapsz;
			}
			if (i>=nkey && fi.sz>align) {
				align = fi.sz;
				off = ROUNDUP(off, align);
			}
			fi.off = off;
			off += align;
            fld[i] = fi;
		}
		// When every field is a key, the non-key branch above never runs, so kfldssz is set here
		// and ffldssz stays 0.
		if (nkey == nflds){
            kfldssz = off;
        } else {
            ffldssz = ROUNDUP(off,4);
        }
	}
}
