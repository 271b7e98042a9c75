package kv;

/*
 * KV tuple access/mapping fields constructed out of the KVFmt directive.
 */
public final
class FldFmt {
	/**
	 * The T* codes below index sizes and typchars, and both tables hold 30 entries, one for each
	 * code 0 to 29 in order. Inserting or renumbering a code shifts every later entry.
	 */
	public int typ; // Field type
	int off;							// Position at a tuple key
	public int flags;					// misc flags. See below.
	public short fno;					// field number.
	public int sz; 	  			// Size. Only for strings.
	public int ssz;   			// Subrecord size. Only for jsons and arrays.
	public int ndec;  			// Decimal field number of decimals
	public String uspec;	// user-facing 'scale' and 'size' ("10,2")

	// Typechar is used for single-char compact, human-facing notation of fields. KEEP SYNCHRONIZED with kv.h

	public static final char TFbool = 'b';
	public static final char TFbyte = 'c';
	public static final char TFshort = 'h';
	public static final char TFenum = 'e';
	public static final char TFint = 'i';
	public static final char TFtime = 't';
	public static final char TFdate = 'y';
	public static final char TFfloat = 'f';
	public static final char TFstr = 's';
	public static final char TFdec = 'r';
	public static final char TFldec = 'z';
	public static final char TFjson = 'j';
	public static final char TFmem = 'm';
	public static final char TFlong = 'l';
	public static final char TFts = 'w';
	public static final char TFdouble = 'd';
	public static final char TFarryi = 'g';
	public static final char TFarryf = 'q';
	public static final char TFarrys = 'k';
	public static final char TFpoint = 'P';
	public static final char TFrect = 'R';

	// Keep synchronized with kv.h

	public static final int Tnone = 0;  // used as an unnamed field subrecord head --suspicious
	public static final int Tbool = 1;
	public static final int Tbyte = 2;
	public static final int Tshort = 3;
	public static final int Tenum = 4;
	public static final int Tint = 5;
	public static final int Ttime = 6;
	public static final int Tdate = 7;
	public static final int Tfloat = 8;
	public static final int Tstr = 9;
	public static final int Tdec = 10;
	public static final int Tldec = 11;
	public static final int Tjson = 12; // pointer to jblob
	public static final int Tdict = 13;
	public static final int Tmem = 14; // maybe used as a subrecord suffix --suspicious
	public static final int Tlong = 15;
	public static final int Tts = 16;
	public static final int Tdouble = 17;
	public static final int Tblob = 18; // stb - pointer to blob, no extension
	public static final int Tsblob = 19; // sblob - pointer to blob, with sblob index
	public static final int Tjblob = 20; // jblob - pointer to blob, with sblob and json index
	public static final int Tvlong = 21;
	public static final int Tname4 = 22;
	public static final int Tname8 = 23;
	public static final int Tname16 = 24;
	public static final int Tarryi = 25;
	public static final int Tarryf = 26;
	public static final int Tarrys = 27;
	public static final int Tpoint = 28;
	public static final int Trect = 29;

	// Keep synchronized with kv.h
	public static final int TCol = 1;
	/**
	 * Flag values are distinct powers of two and are combined with | in flags.
	 */
	public static final int TSplit = 2;
	public static final int TNoNull = 4;  // applies to key and delta fields meaning, it's employed only when creating a new tid
	public static final int TDelta = 8;
	public static final int TDeltaMin = 16;
	public static final int TDeltaMax = 32;
	public static final int TGone = 64;
	public static final int THash = 128;
	public static final int TUpcase = 256;
	public static final int TNocase = 512;
	public static final int THashed = 1024;
	public static final int TLocale = 2048;

	/**
	 * Has the same value as THash, so the two cannot be told apart if both are put in one int.
	 */
	static final int KVDELTA = 128; // for internal use since the time field can play as a field delta itself.

	/**
	 * @return whether it coincides in the fields which are used for a blob
	 */
	public boolean isBlob() {
		// Only the three blob pointer codes count. They take 8 bytes in sizes, and isVar does not
		// count them.
		switch (typ) {
			case Tblob:
			case Tsblob:
			case Tjblob:			return true;
			default: 				return false;
		}
	}

	public boolean isVar() {
		// Relies on code order. Tstr (9) through Tmem (14) includes Tdec, Tldec, Tjson and Tdict,
		// and Tarryi through Tarrys covers 25 to 27. Blob codes 18 to 20 fall between the ranges
		// and are not var.
		return typ >= Tstr && typ <= Tmem || typ >= Tarryi && typ <= Tarrys;
	}

	/**
	 * Byte size per code. For example, sizes[Tint] (5) is 4, sizes[Tldec] (11) is 16, and
	 * sizes[Trect] (29) is 32.
	 */
	static final int[] sizes = { // KEEP SYNCHRONIZED WITH THE TABLE ABOVE
			0, 1, 1, 2, 2, 4, 4, 4, 4, 4, 8, 16, 4, 4, 4, 8, 8, 8, 8, 8, 8, 16, 4, 8, 16, 4, 4, 4, 16, 32,
	};

	/**
	 * Several codes share a char: Tblob prints as TFmem, Tsblob and Tname4/8/16 as TFstr, and
	 * Tjblob as TFjson. A char therefore does not map back to a single code. Tnone, Tdict and
	 * Tvlong use '_', 'a' and 'v'.
	 */
	public static final char[] typchars = { // KEEP SYNCHRONIZED WITH THE TABLE ABOVE
		'_', TFbool, TFbyte, TFshort, TFenum, TFint, TFtime, TFdate, TFfloat, TFstr, TFdec, TFldec, TFjson, 'a',
		TFmem, TFlong, TFts, TFdouble, TFmem, TFstr, TFjson, 'v', TFstr, TFstr, TFstr,
		TFarryi, TFarryf, TFarrys, TFpoint, TFrect,
	};
}
