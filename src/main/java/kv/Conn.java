/*
 * Conn is the static Java front end of a native key-value library. It loads the library, dials
 * once, and then turns transactions, single and batched gets, scans, blob transfers, commits and
 * metadata changes into native calls. Most public methods run chkinit and argument checks, pack
 * Object[] tuples into bytes with Tpl.pack under a TplFmt.Id, call a private native method, and
 * unpack the returned bytes or a direct ByteBuffer with Tpl.unpack. Process-wide state sits in
 * static fields: the loaded and inited flags, the ltm, rec and log hooks installed by dial, and
 * the tuple buffers. Callers load the library (optionally calling setEnv), dial, begin a
 * transaction and use its tid, then finish with commit, committing or abort; close resets the
 * state so dial can run again.
 */
package kv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so a process holds a single connection state. setNATAddr, grpDial, both
 * dial overloads, setLogger, close and didinit synchronize on the class.
 */
public final class Conn {
	/**
	 * Hooks and group settings for dial. The three hook fields are package-private, so outside
	 * code sets them only through the three-argument constructor. Any hook left null is replaced
	 * by its None implementation during dial. grpAddr, grpName and grpRetry go straight to the
	 * native init.
	 */
	public static final class Ops {
		LTM.Ops ltm;
		Log.Ops log;
		Rec.Ops rec;
		public String grpAddr;
		public String grpName;
		public int grpRetry;
		public Ops() {}
		public Ops(LTM.Ops ltm, Log.Ops log, Rec.Ops rec) {
			this.ltm = ltm;
			this.log = log;
			this.rec = rec;
		}
	}

	// flags for newTbl
	public final static int TDRY = 0x80;

	// flags to [start]gets and relops
	public final static int TRETRYOK = 0x40;

	// flags for NEWIDX
	public final static int IDXUNIQ = 0x1000;
	/**
	 * tblIdxHasUniqKey tests IDXUNIQ and tblIdxIsGlobal tests IDXTBL against the flags returned
	 * for an index.
	 */
	public final static int IDXTBL = 0x2000;
	public final static int IDXDERIV = 0x4000;

	// flags for NEWTBL
	public final static int TNOOLD = 0x2; // don't keep deleted fields
	public final static int TIDX = 0x4; // dummy table for -t... idx files
	public final static int TDERIV = 0x8; // table is derived

	// flags to scans
	public final static int ScanExclMin = 0x1; // ival w/o 1st el
	public final static int ScanInclMax = 0x2; // ival w/ last el
	public final static int ScanExclMin2 = 0x10; // ival w/o 2nd
	public final static int ScanInclMax2 = 0x20; // ival w/ 2nd to last
	public final static int ScanReverse = 0x4; // walk in rev
	public final static int ScanHist = 0x8; // return historic vals
	public final static int ScanSort = 0x40; // sort seams
	public final static int ScanXample = 0x4000; // automatic scan

	// indexes in stats[]
	public final static int NST = 12;
	/**
	 * stats(tid) allocates NST * 3 = 36 longs for the native txstats to fill; these constants are
	 * indexes below NST.
	 */
	public final static int STnc = 0; // conns
	public final static int STns = 1; // scans
	public final static int STnr = 2; // results
	public final static int STnhit = 3; // hit cache
	public final static int STnmiss = 4; // miss cache
	public final static int STttot = 5; // total txn time
	public final static int STtusr = 6; // total user time
	public final static int STtsys = 7; // total sys time
	public final static int STnio = 8; // disk reads
	public final static int STtsrv = 9; // disk read time
	public final static int STnvtpl = 10; // valid tuples copied (not
											// deleted fields)
	public final static int STnxtpl = 11; // total tuples copied (included
											// deleted fields)

	public static final class GetOpts {
		/**
		 * When set, results are unpacked with this format instead of the key format; the key
		 * itself is still packed with the format passed to get.
		 */
		public TplFmt.Id subtpfid;						// fmt of result
		/**
		 * prg gates the options below it. Only when prg is set are atpfid, prgarg and getblobs
		 * read, and flts by the single-key get; otherwise zeros and nulls are sent. mints and
		 * subtpfid are sent either way.
		 */
		public NP prg; 
		public TplFmt.Id atpfid;			// arg prg
		public Object[] prgarg;
		public boolean getblobs;
		/**
		 * Packed form of prgarg. It is rewritten on each call that uses prg, so a GetOpts reused
		 * across calls sends its current prgarg.
		 */
		byte[] rprgarg;
		public byte[][] flts; 					// filter rows
		public long mints; 					// min server timestamp
		public GetOpts() {}
		public GetOpts(TplFmt.Id subtpfid) {
			this.subtpfid = subtpfid;
		}
	}

	/**
	 * One key interval. mkivals packs min and max into two consecutive byte arrays and keeps only
	 * ScanExclMin for min and ScanInclMax for max from flags.
	 */
	public static final class ScanIval {
		public Object[] min, max;
		public int flags;
		public ScanIval() {}
		public ScanIval(Object[] min, Object[] max, int flags) {
			this.min = min;
			this.max = max;
			this.flags = flags;
		}
	}

	/**
	 * Scan options. txscan packs the public Object[] fields into the package-private r* byte
	 * fields and keeps them there for later scans with the same object.
	 */
	public static final class ScanOpts {
		public TplFmt.Id ptpfid, stpfid;				// fmts of primary and secondary keys
		public Object[] rmin, rmax;		// match primary value
		/**
		 * The single bounds (rmin, rmax, minpkey, maxpkey, minskey, maxskey) are packed only while
		 * rminpkey is null. A reused ScanOpts sends its first packing unless rminpkey is set back
		 * to null after the Object[] bounds change.
		 */
		byte[] rrmin, rrmax;			// internal: packed
		public Object[] minpkey, maxpkey; 			// [min,max] primary key
		byte[] rminpkey, rmaxpkey; 		// internal: packed
		public Object[] minskey, maxskey; 			// [min,max] secondary key
		byte[] rminskey, rmaxskey; 		// internal: packed
		public ScanIval[] pkeys;
		/**
		 * Filled by mkivals only while still null, with two packed entries (min then max) per
		 * ScanIval in pkeys.
		 */
		byte[][] rpkeys;
		public ScanIval[] skeys;
		byte[][] rskeys; 		// internal: packed
		public NP prg; 			// value scan prog
		public TplFmt.Id atpfid;			// arg prog
		public Object[] prgarg;
		byte[] rprgarg;
		public TplFmt.Id subtpfid;						// fmt of result
		public long nvals;
		public long nskip;
		public byte[][] pflts; 					// filter rows
		public byte[][] sflts; 					// filter rows
		public long mints; 					// min server timestamp
		public ScanOpts() {}
		public ScanOpts(TplFmt.Id ptpfid, Object[] minpkey, Object[] maxpkey) {
			this.ptpfid = ptpfid;
			this.minpkey = minpkey;
			this.maxpkey = maxpkey;
		}
		public ScanOpts(
			TplFmt.Id ptpfid,
			Object[] minpkey, Object[] maxpkey,
			TplFmt.Id stpfid,
			Object[] minskey, Object[] maxskey
		) {
			this.ptpfid = ptpfid;
			this.stpfid = stpfid;
			this.minpkey = minpkey;
			this.maxpkey = maxpkey;
			this.minskey = minskey;
			this.maxskey = maxskey;
		}
		public ScanOpts(TplFmt.Id ptpfid, ScanIval[] pkeys) {
			this.ptpfid = ptpfid;
			this.pkeys = pkeys;
		}
		public ScanOpts(TplFmt.Id ptpfid, ScanIval[] pkeys, TplFmt.Id stpfid, ScanIval[] skeys) {
			this.ptpfid = ptpfid;
			this.stpfid = stpfid;
			this.pkeys = pkeys;
			this.skeys = skeys;
		}
	}

	/**
	 * Table settings for newTbl. newTbl packs splitPoints with the table format into rsplitPoints,
	 * overwriting any earlier contents, and requires a prg to carry a nonzero tid. chgTbl reads
	 * only names.
	 */
	public static final class TblCfg {
		public String[] names;
		public long avgtsz;
		public long bloomsz;
		public String[] addrs;
		public Object[][] splitPoints;
		public byte[][] rsplitPoints;
		public NP prg;
		public byte[] aux;
		public long rwin, kwin;
		public int fno, sfno; 						// num of flds kept
		public int nrkept;							// no of old revs kept
		public TblCfg() {}
		public TblCfg(String[] names, long avgtsz) {
			this.names = names;
			this.avgtsz = avgtsz;
		}
		public TblCfg(String[] names, long avgtsz, String[] addrs, Object[][] splitPoints) {
			this.names = names;
			this.avgtsz = avgtsz;
			this.addrs = addrs;
			this.splitPoints = splitPoints;
		}
	}

	/**
	 * Index settings for newIdx, which needs idx or prg and, when idx is set, 1 <= nkey <=
	 * idx.length. The short[] constructor sets nkey to idx.length, so {2, 0} gives nkey 2. The prg
	 * constructor leaves idx null and nkey 0, which newIdx accepts because it checks nkey only
	 * when idx is set.
	 */
	public final static class IdxCfg {
		public int nkey; 						// number of fields in the key
		public short[] idx; 					// fields mapping to index fmt
		public NP prg;								// derivation prg
		public byte[] aux; 						// place for stashing stuff
		public long rwin, kwin;
		public int fno; 						// no of fields kept
		public int sfno;
		public int nrkept; 						// no of old revs kept
		IdxCfg() {}
		public IdxCfg(short[] idx) {
			if (idx == null || idx.length == 0) {
				throw new Err("bad idx[]");
			}
			this.nkey = idx.length;
			this.idx = idx;
		}
		/**
		 * nkey must lie within the mapping: nkey 4 with a three-element idx throws "bad idx[]
		 * nkey", and nkey 0 throws as well.
		 */
		public IdxCfg(int nkey, short[] idx) {
			if (idx == null || idx.length == 0) {
				throw new Err("bad idx[]");
			}
			if (nkey <= 0 || nkey > idx.length) {
				throw new Err("bad idx[] nkey");
			}
			this.nkey = nkey;
			this.idx = idx;
		}
		public IdxCfg(NP prg) {
			if (prg == null) {
				throw new Err("no prg");
			}
			this.prg = prg;
		}
	}

	/**
	 * Java code here never sets rmin and rmax; they arrive in arrays returned by native calls, and
	 * unpack(fmt, Reg[]) decodes them into min and max.
	 */
	public static final class Reg {
		public Object[] min, max;
		byte[] rmin, rmax;
		public String addr;
		public long id;
	}

	/**
	 * watchMeta stores its flags in id before handing the object to the native watchmeta.
	 */
	public static class MWatch {
		public int id;
		public String change;
	}

	/*
	 * Conflict keys and add handle filled in by newptsadd
	 */
	static class TAdd {
		/**
		 * ins checks each of these keys with ltm.chkConflict before passing val to ptsadd, so a
		 * conflict stops the insert before it is applied.
		 */
		TKey[] keys;
		long val;
	}

	/**
	 * Number of one-millisecond sleeps chkinit waits for another thread's dial before failing. At
	 * 0, any call before dial fails at once; 500 allows roughly half a second.
	 */
	public static int waitForInitMs = 0;

	/**
	 * Set by libLoaded or loadLibrary. setEnv requires it, and a second load attempt is skipped
	 * while it is true.
	 */
	private static boolean loaded;
	/**
	 * Set last in dial and cleared by close; chkinit and setEnv read it.
	 */
	private static boolean inited;
	/**
	 * Hooks start as None objects and are replaced by dial. close sets all three to null, and a
	 * new dial installs fresh ones.
	 */
	private static LTM.Ops ltm = new LTM.None();
	private static Rec.Ops rec = new Rec.None();
	private static Log.Ops log = new Log.None();

	/**
	 * Loads the library named "kv" unless it is already loaded. dial and grpDial call this, so
	 * loadLibrary is needed only when the library must be taken from the jar or has another name.
	 */
	private static void libLoaded() {
		if (!loaded) {
			System.loadLibrary("kv");
			loaded = true;
		}
	}
	
	/**
	 *Uses System.loadLibrary first and if that fails,
	 * attempts to load the library from Jar file.
	 * @param name of the library
	 * @throws IOException
	 */
	public static void loadLibrary(String name) throws IOException {
		// A second call returns at once once loading succeeded, whichever path did it.
		if (loaded) {
			return;
		}
		try {
			System.loadLibrary(name);
			System.err.printf("Conn: loaded libkv from System\n");
			loaded = true;
		} catch (java.lang.UnsatisfiedLinkError e) {
			// mapLibraryName gives the platform file name, for example "libkv.so" on Linux for
			// "kv". The text before the last dot becomes the temp-file prefix and the rest, dot
			// included, its suffix, so the copy keeps its extension.
			String mapped = System.mapLibraryName(name);
			int dotpos = mapped.lastIndexOf('.');
			
			File tmp = File.createTempFile(mapped.substring(0, dotpos), mapped.substring(dotpos));
			// The extracted copy is removed when the JVM exits, not after loading.
			tmp.deleteOnExit();
			
			System.err.printf("Conn: loading libkv from %s\n", mapped);
			// The library is read as a classpath resource at the root under the mapped name. If it
			// is absent, an UnsatisfiedLinkError is thrown and the empty temp file is left for
			// deleteOnExit.
			try (InputStream istream = Conn.class.getClassLoader().getResourceAsStream(mapped)) {
				if (istream == null) {
					throw new java.lang.UnsatisfiedLinkError("cannot load library " + name);
				}
				byte[] buff = new byte[8192];
				try (OutputStream ostream = new FileOutputStream(tmp)) {
					int len;
					// read returns -1 at end of stream; each chunk of up to 8192 bytes is written
					// as it arrives.
					while ((len = istream.read(buff)) >= 0) {
						ostream.write(buff, 0, len);
					}
				}
			}
			// System.load needs an absolute path, unlike loadLibrary, which takes a bare name.
			System.load(tmp.getAbsolutePath());
			loaded = true;
		}
	}

	/**
	 * Synchronized so that a thread polling in chkinit sees the inited write that dial made while
	 * holding the same class lock.
	 */
	private synchronized static boolean didinit() {
		return inited;
	}

	/**
	 * The fast path reads inited without locking. On a miss, it polls the synchronized didinit
	 * after each sleep, swallows interruptions, and throws "not now" once waitForInitMs sleeps
	 * pass without a dial.
	 */
	private static void chkinit() {
		if (inited) {
			return;
		}

		for (int i = 0; i < waitForInitMs; i++) {
			try {
				Thread.sleep(1);
			} catch(Exception ex) {
			}

			if (didinit()) {
				return;
			} 
		}
		throw new Err("not now: you should dial before");
	}

	native static void setnataddr(String nataddr);

	/**
	 * Set an address to use for connections outside the private network. 
	 */
	public synchronized static void setNATAddr(String nataddr) {
		setnataddr(nataddr);
	}

	private native static void ptsinit(String version, 
			String[] maddrs, String grpaddr,
			String grpname, int grpretry);

	private native static void grpinit(String version, String grpaddr,
			String grpname, int grpretry);

	/**
	 * Joins the group only. It loads the library and calls grpinit but never sets inited, so calls
	 * guarded by chkinit still fail until dial runs, and dial remains allowed afterwards.
	 */
	public synchronized static void grpDial(String grpaddr,
			String grpname, int grpretry) {
		if (didinit()) {
			throw new Err("not now: already dialed");
		}

		libLoaded();

		// dial passes the same version string literal to ptsinit; the two must stay identical.
		grpinit("0.290.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e", grpaddr, grpname, grpretry);
	}

	public native static void grpTerm();

	public native static String[] grpChanges();

	public native static void grpSend(String body);
	
	public native static String[] grpMembers();

	/**
	 * Dial the data layer, must be called once before
	 * anything else.
	 */
	public synchronized static void dial(String[] maddrs, Ops o) {
		// A second dial throws until close resets inited.
		if (didinit()) {
			throw new Err("not now: already dialed");
		}
		libLoaded();

		// A null Ops means no group settings and None hooks.
		if (o == null) {
			o = new Ops();
		}

		// setign gives the native side the Tpl sentinel objects before init. get, scanNext and
		// relopnext later compare returned arrays with Tpl.None by reference.
		setign(Tpl.Ignore, Tpl.Min, Tpl.Max, Tpl.None);

		ptsinit(
				"0.290.2022-12-23.ff58d9457a5c437b5273416e573a0b5193461f2e",
				maddrs,
				o.grpAddr,
				o.grpName,
				o.grpRetry
		);

		// Hooks are installed only after ptsinit returns, and inited is set last, so if ptsinit
		// throws, inited stays false and dial can be tried again.
		ltm =  (o.ltm == null) ? new LTM.None() :  o.ltm;
		rec =  (o.rec == null) ? new Rec.None() : o.rec;
		log =  (o.log == null) ? new Log.None() :  o.log;

		inited = true;
	}

	/**
	 * Dial the data layer at a single address, must be called once
	 * before anything else.
	 */
	public synchronized static void dial(String maddr, Ops o) {
		// Wraps the single address in a one-element array for the array form.
		dial(new String[]{ maddr }, o);
	}

	private native static void setlogaddr(String addr, long flags);
	private static boolean txlog = false;

	// transaction flags, can be ORed
	/** Log txns and RPC calls */
	public final static int TXST = 0x00;	
	/** Log only RPC calls that modify the KV; disks on mach. */
	public final static int TXMT = 0x01;	
	/** Log only RPC calls that modify the KV; disks on log server. */
	public final static int TXREC = 0x02;	
	/** All inserts perceived to be OK */
	public final static int TXNOCHK = 0x10;		
	/** Don't log machs modified, fails */
	public final static int TXNOLOG = 0x20;		
	/** Don't complain about no txn id etc. */
	public final static int TXNOTID = 0x40;		
	/** Replaying from disk ("chk"). */
	public final static int TXREPLAY = 0x92;	
	/** Internal: do not modify */
	public final static int TXFORK = 0x100;		
	/** Don't do stats */
	public final static int TXNOSTS = 0x200;		

	public synchronized static void setLogger(String logaddr, long flags) {
		// Requires dial first; the address and flags go to the native setlogaddr.
		chkinit();
		txlog = true;
		setlogaddr(logaddr, flags);
	}

	private native static String logerr();

	public static String loggerStatus() {
		chkinit();
		return logerr();
	}

	private native static String[] txctl(String cmd, String[] args);

	/**
	 * Passes a command and its arguments to the native txctl and returns its String[] reply.
	 */
	public static String[] ctl(String cmd, String[] args) {
		chkinit();
		// Only args[0] is checked for null; an empty args array throws
		// ArrayIndexOutOfBoundsException here.
		if (cmd == null || args == null || args[0] == null) {
			throw new Err("bad argument: null argument");
		}
		return txctl(cmd, args);
	}

	/**
	 * The fixed-arity overloads check each argument for null before wrapping them in an array, and
	 * get chkinit through the array form.
	 */
	public static String[] ctl(String cmd, String arg) {
		if (cmd == null || arg == null) {
			throw new Err("bad argument: null argument");
		}
		return ctl(cmd, new String[] { arg });
	}

	public static String[] ctl(String cmd, String arg1, String arg2) {
		if (cmd == null || arg1 == null || arg2 == null) {
			throw new Err("bad argument: null argument");
		}
		return ctl(cmd, new String[] { arg1, arg2 });
	}

	public static String[] ctl(String cmd, String arg1, String arg2,
			String arg3) {
		if (cmd == null || arg1 == null || arg2 == null || arg3 == null) {
			throw new Err("bad argument: null argument");
		}
		return ctl(cmd, new String[] { arg1, arg2, arg3 });
	}

	public static String[] ctl(String cmd, String arg1, String arg2,
			String arg3, String arg4) {
		if (cmd == null || arg1 == null || arg2 == null || arg3 == null
				|| arg4 == null) {
			throw new Err("bad argument: null argument");
		}
		return ctl(cmd, new String[] { arg1, arg2, arg3, arg4 });
	}

	/**
	 * Like the other shorthands below, it goes through ctl and so fails before dial.
	 */
	public static void sync() {
		ctl("ds", "sync");
	}

	public static void halt() {
		ctl("all", "halt");
	}

	public static void syncUpdates(String rootpath) {
		ctl("meta", "syncupdates", rootpath);
	}

	private native static void authena(boolean ena);

	public static void authEnabled(boolean ena) {
		chkinit();
		authena(ena);
	}

	private native static void permena(boolean ena);

	public static void permChecksEnabled(boolean ena) {
		chkinit();
		permena(ena);
	}

	private native static void kvclose();

	/**
	 * Closes the ltm, rec and log hooks in that order, each in its own try, so one failure doesn't
	 * stop the others. Each failure is printed, and the last one caught is rethrown after all
	 * state has been reset.
	 */
	public synchronized static void close() {
		RuntimeException ret = null;

		try {
			ltm.close();
		} catch (java.lang.RuntimeException e) {
			System.err.println("ltm.close: " + e);
			ret = e;
		}
		// The hook is dropped whether or not its close threw.
		ltm = null;

		try {
			rec.close();
		} catch (java.lang.RuntimeException e) {
			System.err.println("rec.close: " + e);
			ret = e;
		}
		rec = null;

		try {
			log.close();
			// kvclose shares the try with log.close, so a throwing log.close skips kvclose.
			kvclose();
		} catch (java.lang.RuntimeException e) {
			System.err.println("log.close: " + e);
			ret = e;
		}
		// Runs even after failures, detaching any global or per-thread buffer from the native side
		// before inited is cleared.
		delTplBuf();
		log = null;
		inited = false;
		if (ret != null) {
			throw ret;
		}
	}

	private native static long ptsnewgrp(long x);

	/**
	 * Returns a group id from the native ptsnewgrp(0); endGrp releases it through ptsdelgrp.
	 */
	public static long beginGrp() {
		chkinit();
		return ptsnewgrp(0);
	}

	private native static void ptsdelgrp(long gid);

	public static void endGrp(long gid) {
		chkinit();
		ptsdelgrp(gid);
	}

	/**
	 * Set by useZeroTS and read by begin and start for transactions begun after the change.
	 */
	private static boolean zerots = false;

	/**
	 * gbuf is the global direct tuple buffer and tbuf holds per-thread ones. setGlobalTplBuf
	 * clears tbuf, setThrTplBuf clears gbuf, and each informs the native side through setbbuf.
	 */
	static ByteBuffer gbuf;
	static ThreadLocal tbuf;

	/**
	 * Seal result for which commitguts returns early, without messages or transfer; commit reports
	 * it to the caller as timestamp 1.
	 */
	private final static long NOADDS = -2;
	/**
	 * Phase codes for committing. The low byte (PHMASK) selects the step, while PHRETRIED and
	 * PHREC lie above the mask and travel along in each returned phase. PHRETRIED records that one
	 * transfer retry was already made, so the next failure is final. PHREC marks a transaction
	 * that skips the ltm commit, logging, conflict drop and publish.
	 */
	private final static int PHZERO = 0;
	private final static int PHSEALED = 2;
	private final static int PHSENDS = 4;
	private final static int PHMSGS = 8;
	private final static int PHRECVS = 16;
	private final static int PHEND = 32;
	private final static int PHMASK = 0xff;
	private final static int PHRETRIED = 0x400; // internal
	private final static int PHREC = 0x800; // internal

	public final static int MMMeta = 0x01;
	public final static int MMKeep = 0x02;
	public final static int MMFail = 0x04;
	public final static int MMFailw = 0x08;
	public final static int MMSlave = 0x10;
	public final static int MMCache = 0x20;

	/**
	 * The possible hints to splitAt(), joinAt() and truncRegAt()
	 */
	public final static int SplitPlain = 0;
	/**
	 * splitAt accepts only hints 0 through 2 and 9, and joinAt only 3 through 7. TruncData is
	 * private and used only by truncRegAt.
	 */
	public final static int SplitMvLeft = 1;
	public final static int SplitMvRight = 2;
	public final static int JoinPlain = 3;
	public final static int JoinDelLeft = 4;
	public final static int JoinDelRight = 5;
	public final static int JoinDelLeftKeepNP = 6;
	public final static int JoinDelRightKeepNP = 7;
	private final static int TruncData = 8;
	public final static int SplitNewRight = 9;
	public final static int SplitNewLeft = 10;

	public static void useZeroTS(boolean use) {
		zerots = use;
	}

	private native static long ptsstart(long tid, long ts, long xid, long gid,
			int flags);

	/**
	 * Takes or creates the LTM.Trans and lets the ltm hook fill it, unless flag bit 0x2 or 0x40
	 * (the values of TXREC and TXNOTID) is set. It then passes the tid, ts, xid and gid to
	 * ptsstart, whose result is returned as the transaction id.
	 */
	private static long start(LTM.Trans ltmt, int flags) {
	    chkinit();
	    if (ltmt == null) 
	    	ltmt = new LTM.Trans();

	    // The hook's second argument is true unless bit 0x10 (TXNOCHK's value) is set.
	    if ((flags & 0x2) == 0 && (flags & 0x40) == 0) {
	    		ltm.start(ltmt, (flags & 0x10) == 0);
	    }

	    // With zero timestamps, ts is forced to 0 after the hook runs and 0x10 is removed from the
	    // native flags. For example, begin() under zerots passes 0x10: the hook gets false and
	    // ptsstart gets flags 0.
	    if (zerots) {
	    		ltmt.ts = 0;
	    		return ptsstart(ltmt.tid, ltmt.ts, ltmt.xid, ltmt.gid,
					flags & ~0x10);
	    } else {
	    		return ptsstart(ltmt.tid, ltmt.ts, ltmt.xid, ltmt.gid, flags);
	    }
	}
	
	/**
	 * Initiate a begin operation.
	 * A begin operation must be invoked before any operation can be applied on it.
	 * @return tid "transaction id"
	 */
	public static long begin(LTM.Trans ltmtrans, int flags) {
		// Adds 0x10 under zerots, as begin() does, so both entry points reach start alike.
		if (zerots) {
            flags |= 0x10;
		}

		return start(ltmtrans, flags);
	}

	/**
	 * Initiate a begin operation.
	 * A begin operation must be invoked before any operation can be applied on it.
	 * @return tid "transaction id"
	 */
	public static long begin() {
		if (zerots) {
			return start(null, 0x10);
		}
		return start(null, 0);
	}

	/**
	 * Starts a forked transaction of the given one.
	 */
	public static long fork(long tid) {
		// Bypasses the ltm hook. ptsstart gets the parent tid, zero ts, xid and gid, and TXFORK.
		chkinit();
		return ptsstart(tid, 0, 0, 0, TXFORK);
	}

	/**
	 * Drops the transaction natively without telling ltm; abort also calls ltm.abort.
	 */
	public static void discard(long tid) {
		chkinit();
		ptsdiscard(tid, null);
	}
	
	private native static void setbbuf(ByteBuffer gbuf, ByteBuffer lbuf, int cap);
	
	public static void setGlobalTplBuf(ByteBuffer gbuf) {
		// Only direct buffers are accepted because the buffer object itself is handed to native
		// code.
		if (!gbuf.isDirect()) {
			throw new Err("not a direct buffer");
		}
		// Clears any earlier global or per-thread buffer first, so the two modes never coexist in
		// these fields.
		delTplBuf();
		Conn.gbuf = gbuf;
		// Forced to little-endian, as get, scanNext and relopnext also do with the buffers they
		// receive.
		gbuf.order(ByteOrder.LITTLE_ENDIAN);
		setbbuf(gbuf, null, gbuf.capacity());
	}

	public static void setGlobalTplBuf(int size) {
		setGlobalTplBuf(ByteBuffer.allocateDirect(size));
	}
	
	/**
	 * Use a thread local buffer for tuples.
	 */
	public static void setThrTplBuf(ByteBuffer buf) {
		if (!buf.isDirect()) throw new Err("not a direct buffer");
		Conn.gbuf = null;
		// One ThreadLocal is shared and created on first use. Each calling thread stores its own
		// buffer, and setbbuf receives it as the local buffer together with its capacity.
		if (Conn.tbuf == null) Conn.tbuf = new ThreadLocal();
		Conn.tbuf.set(buf);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		setbbuf(null, buf, buf.capacity());
	}
	
	public static void setThrTplBuf(int size) {
		setThrTplBuf(ByteBuffer.allocateDirect(size));
	}
	
	public static void delTplBuf() {
		// Null buffers with capacity 0 detach both kinds natively. Only the calling thread's slot
		// is cleared before the ThreadLocal itself is dropped.
		setbbuf(null, null, 0);
		Conn.gbuf = null;
		if (Conn.tbuf != null) {
			Conn.tbuf.set(null);
			Conn.tbuf = null;
		}
	}
	
	private native static int txflags(long tid);

	public static int flags(long tid){
		chkinit();
		return txflags(tid);
	}

	private native static long txsts(long tid);

	public static long startTS(long tid) {
		chkinit();
		return txsts(tid);
	}

	private native static void txsetsts(long tid, long sts);
	
	public static void setStartTS(long tid, long sts) {	
		chkinit();
		txsetsts(tid, sts);
	}

	private native static long getdssts();

	public static long getSrvStartTS() {
		chkinit();
		return getdssts();
	}

	private native static void txsetxid(long tid, long xid);

	public static void setXid(long tid, long xid) {
	    chkinit();
	    txsetxid(tid, xid);	
	}

	private native static void txsetuid(long tid, String uid);

	public static void setUid(long tid, String uid) {
	    chkinit();
	    txsetuid(tid, uid);
	}

	private native static String txuid(long tid);

	public static String getUid(long tid) {
	    chkinit();
	    return txuid(tid);
	}
	
	private native static void txstats(long tid, long[] stats);

	/**
	 * Allocates NST * 3 = 36 longs for txstats to fill in place.
	 */
	public static long[] stats(long tid) {
		chkinit();

		long[] ret = new long[NST * 3];
		txstats(tid, ret);
		return ret;
	}
	
	private native static void txsizes(long tid, long[] sizes);
	
	public static void sizes(long tid, long[] sizes){
        		chkinit();
        		if(sizes == null){
        	    			throw new Err("bad argument: sizes array must be long[2]");
        	    		}

        		// The caller's array is filled in place by the native txsizes.
        		txsizes(tid, sizes);
	}
	
	private native static String txtimes(long tid, long[] times);

	public static String times(long tid, long[] times){
	    chkinit();
	    // The array must hold at least two slots; txtimes fills it and returns a string alongside.
	    if(times == null || times.length < 2){
		    throw new Err("bad argument: times array must be long[2]");
	    }

	    return txtimes(tid, times);
	}

	private native static void newtplfmt(long mctx, String name,
			String[] fmts, TplFmt.Id id);

	private native static void newsubtplfmt(long mctx, TplFmt.Id parent,
			int nkey, short[] idx, String[] fmts, TplFmt.Id id);

	native static void filltplfmt(TplFmt.Id id, TplFmt tpl);

	native static void deltplfmt(TplFmt.Id id);

	native static String tplfmtstr(TplFmt.Id id);

	native static void gettplfmtptr(TplFmt.Id id);
	
	native static byte[] tplfmtkvfmt(TplFmt.Id id);

	native static void setign(Object ig, Object[] min, Object[] max,
			Object None);

	/**
	 * Each format constructor allocates an empty TplFmt.Id and lets the native call fill it in
	 * place; none of them calls chkinit.
	 */
	public static TplFmt.Id newTplFmt(long mctx, String fmt) {
		TplFmt.Id fmtid = new TplFmt.Id();
		newtplfmt(mctx, fmt, null, fmtid);
		return fmtid;
	}

	public static TplFmt.Id newTplFmt(long mctx, String fmt, String[] names) {
		TplFmt.Id fmtid = new TplFmt.Id();
		newtplfmt(mctx, fmt, names, fmtid);
		return fmtid;
	}

	public static TplFmt.Id newSubTplFmt(long mctx, TplFmt.Id subtpfid,
			int nkey, short[] idx) {
		// nkey 0 is allowed here, unlike newIdxTplFmt.
		if (nkey < 0) {
			throw new Err("nkey < 0");
		}
		TplFmt.Id fmtid = new TplFmt.Id();
		newsubtplfmt(mctx, subtpfid, nkey, idx, null, fmtid);
		return fmtid;
	}

	public static TplFmt.Id newSubTplFmt(long mctx, TplFmt.Id subtpfid,
			int nkey, short[] idx, String[] names) {
		if (nkey < 0) {
			throw new Err("nkey < 0");
		}
		TplFmt.Id fmtid = new TplFmt.Id();
		newsubtplfmt(mctx, subtpfid, nkey, idx, names, fmtid);
		return fmtid;
	}

	/**
	 * Uses the same native call as newSubTplFmt and differs only in sending nkey negated: nkey 2
	 * is sent as -2. nkey 0 is rejected because it would be indistinguishable from the sub-format
	 * case.
	 */
	public static TplFmt.Id newIdxTplFmt(long mctx, TplFmt.Id subtpfid,
			int nkey, short[] idx) {
		if (nkey <= 0) {
			throw new Err("nkey <= 0");
		}
		TplFmt.Id fmtid = new TplFmt.Id();
		newsubtplfmt(mctx, subtpfid, -nkey, idx, null, fmtid);
		return fmtid;
	}

	private native static byte[] newsrgf(int fno, String[] bounds, boolean flags);
	private native static byte[] newmrgf(int fno, byte[][] bounds, boolean flags);
	private native static byte[] newirgf(int fno, long[] bounds, boolean flags);
	private native static byte[] newfrgf(int fno, double[] bounds, boolean flags);

	/**
	 * The four overloads share the same checks: fno >= 0, and bounds non-null with an even length.
	 * Each hands off to the native builder for its bound type and returns the bytes that builder
	 * makes.
	 */
	public static byte[] newRGFilter(int fno, String[] bounds, boolean flags) {
		chkinit();
		// bounds must hold an even number of values, taken as pairs; 4 values make 2 pairs.
		if (fno < 0 || bounds == null || bounds.length %2 != 0) {
			throw new Err("bad argument");
		}
		return newsrgf(fno, bounds, flags);
	}
	
	public static byte[] newRGFilter(int fno, byte[][] bounds, boolean flags) {
		chkinit();
		if (fno < 0 || bounds == null || bounds.length %2 != 0) {
			throw new Err("bad argument");
		}
		return newmrgf(fno, bounds, flags);
	}


	public static byte[] newRGFilter(int fno, long[] bounds, boolean flags) {
		chkinit();
		if (fno < 0 || bounds == null || bounds.length %2 != 0) {
			throw new Err("bad argument");
		}
		return newirgf(fno, bounds, flags);
	}

	public static byte[] newRGFilter(int fno, double[] bounds, boolean flags) {
		chkinit();
		if (fno < 0 || bounds == null || bounds.length %2 != 0) {
			throw new Err("bad argument");
		}
		return newfrgf(fno, bounds, flags);
	}

	native static byte[] packjson(TplFmt.Id fmt, int flags, String json);
	native static String unpackjson(TplFmt.Id fmt, int flags, byte[] data);

	/**
	 * Converts JSON text to packed bytes in fmt through native code; unpackJSON performs the
	 * reverse with the same flags argument.
	 */
	public static byte[] packJSON(TplFmt.Id fmt, int flags, String json) {
		chkinit();
		if (fmt == null || json == null) {
			throw new Err("bad argument");
		}
		return packjson(fmt, flags, json);
	}

	public static String unpackJSON(TplFmt.Id fmt, int flags, byte[] data) {
		chkinit();
		if (fmt == null || data == null) {
			throw new Err("bad argument");
		}
		return unpackjson(fmt, flags, data);
	}
	
	private native static void newprg(long tid, String name, String iname,
			byte[] code, NP np);
	private native static void newtplprg(long tid, TplFmt.Id id,
			TplFmt.Id idx, byte[] code, NP np);

	native static void delprg(long tid, int id);

	native static boolean evalprg(long tid, int prgid, long prgrid,
			TplFmt.Id argfmt, byte[] arg, TplFmt.Id filterfmt,
			byte[] filter);

	native static byte[] j2ctpl(TplFmt.Id fmt, Tpl.Hdr hdr, Object[] vals);
	native static Object[] c2jtpl(TplFmt.Id fmt, Tpl.Hdr hdr, byte[] vals);

	native static void defprgvar(long tid, int prgid, TplFmt.Id fmt,
			byte[] val, int no, int nreg, short[] regs);

	native static void defprgndec(long tid, int prgid, int scale);

	native static void defprgloop(long tid, int prgid, int nloop);

	native static void setprgtext(long tid, int prgid, byte[] code, int len);

	native static int getprgtextsz(long tid, int prgid);

	native static long getprgtext(long tid, int prgid);

	native static long getprgptr(long tid, int prgid);

	native static String prgstr(long tid, int prgid);
	
	native static void mkdec(String cp, int pweight, byte[] dst);

	native static double mktpdec(int coef, int pweight, int off);

	native static String mktpldec(int coef_lo, int coef_hi, int off,
			int pweight, int plen);

	native static void tpdecwords(String dec, int off, int[] dst);

	native static void tpldecwords(String dec, int off, int[] dst);


	/**
	 * Each overload fills a fresh NP through newprg and differs only in which of iname and code it
	 * passes, with null standing for the absent ones.
	 */
	public static NP newPrg(long tid, String tname) {
		chkinit();
		if (tname == null) {
			throw new Err("no tname");
		}
		NP np = new NP();
		newprg(tid, tname, null, null, np);
		return np;
	}

	public static NP newPrg(long tid, String tname, String iname) {
		chkinit();
		if (tname == null || iname == null) {
			throw new Err("no tname/iname");
		}
		NP np = new NP();
		newprg(tid, tname, iname, null, np);
		return np;
	}

	public static NP newPrg(long tid, String tname, byte[] code) {
		chkinit();
		if (tname == null || code == null) {
			throw new Err("no tname/code");
		}
		NP np = new NP();
		newprg(tid, tname, null, code, np);
		return np;
	}

	public static NP newPrg(long tid, String tname, String iname, byte[] code) {
		chkinit();
		if (tname == null || iname == null || code == null) {
			throw new Err("no tname/iname/code");
		}
		NP np = new NP();
		newprg(tid, tname, iname, code, np);
		return np;
	}

	/**
	 * Unlike the name-based overloads, code may be null here; newPrg(tid, fmt) relies on that.
	 */
	public static NP newPrg(long tid, TplFmt.Id fmt, byte[] code) {
		chkinit();
		if (fmt == null) {
			throw new Err("no tpf");
		}
		NP np = new NP();
		newtplprg(tid, fmt, null, code, np);
		return np;
	}
	
	public static NP newPrg(long tid, TplFmt.Id fmt) {
		return newPrg(tid, fmt, null);
	}
	
	private native static void txsetprg(long tid, String name, long prgtid,
			int prgid, long ptr);
	
	public static void setPrg(long tid, String tname, NP np) {
		chkinit();
		if (tname == null || np == null) {
			throw new Err("no tname/prg");
		}
		// The NP's tid, id and ptr are all forwarded to the native side.
		txsetprg(tid, tname, np.tid, np.id, np.ptr);
	}

	/**
	 * Decodes in place and returns the same array. A null rmin or rmax leaves min or max
	 * untouched, and a null array gives null.
	 */
	private static Reg[] unpack(TplFmt.Id fmt, Reg[] regs) {
		if (regs == null ) {
			return null;
		}
		for (int i = 0; i < regs.length; i++) {
			if (regs[i].rmin != null) {
				regs[i].min = Tpl.unpack(fmt, null, regs[i].rmin);
			}
			if (regs[i].rmax != null) {
				regs[i].max = Tpl.unpack(fmt, null, regs[i].rmax);
			}
		}

		return regs;
	}

	private native static Reg[] regsfor(String path, TplFmt.Id fmt, byte[] key);
	
	public static Reg[] regsFor(String path, TplFmt.Id fmt, Object[] vals) {
		chkinit();
		if (path == null || fmt == null || vals == null) {
			throw new Err("bad argument: null argument");
		}
		// The lookup key is packed with fmt, and the returned region bounds are decoded with that
		// same fmt.
		return unpack(fmt, regsfor(path, fmt, Tpl.pack(fmt, null, vals)));
	}

	private native static long serveridfor(String path, TplFmt.Id fmt, byte[] key);

	/**
	 * Returns the id of the data server for the given tuple. 
	 */
	public static long serverIdFor(String path, TplFmt.Id fmt, Object[] vals) {
		chkinit();
		if (path == null || fmt == null || vals == null) {
			throw new Err("bad argument: null argument");
		}
		return serveridfor(path, fmt, Tpl.pack(fmt, null, vals));
	}

	private native static void newptsadd(
		long tid,
		String path,
		TplFmt.Id fmt,
		byte[] data,
		TAdd a,
		int flags,
		long ts
	);

	private native static void ptsadd(long tid, String path, long idx);

	public static void ins(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags) {
		ins(tid, path, fmt, vals, flags, 0);
	}

	/**
	 * An insert takes two native steps with a check between them. newptsadd prepares the add and
	 * fills TAdd, each key goes through ltm.chkConflict, and only then does ptsadd apply the
	 * handle.
	 */
	public static void ins(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags, long ts) {
		chkinit();
		if (path == null || vals == null ||fmt == null || fmt == null) {
			throw new Err("bad argument: null argument");
		}

		TAdd a = new TAdd();
		newptsadd(
			tid,
			path,
			fmt,
			Tpl.pack(fmt, null, vals),
			a, 
			flags,
			ts
		);
		// Null keys means there is nothing to check.
		for (int i = 0; a.keys != null && i < a.keys.length; i++) {
			try {
				ltm.chkConflict(tid, a.keys[i].tname, a.keys[i].hash);
			} catch (Err.Conflict ce) {
				// A conflict is rethrown unchanged; any other hook failure is wrapped in Err.
				throw ce;
			} catch (Exception e) {
				throw new Err("ltm.chkConflict", e);
			}
		}
		ptsadd(tid, path, a.val);
	}

	public static void ins(long tid, String path, TplFmt.Id fmt, Object[] vals) {
		ins(tid, path, fmt, vals, 0, 0);
	}

	public static void del(long tid, String path, TplFmt.Id fmt, Object[] vals) {
		// Only flag 4 and ts 0 are sent; no other caller flags can be combined through this
		// method.
		ins(tid, path, fmt, vals, 4);	// 4: delete
	}

	private native static byte[] txget(
		long tid,
		String path,
		TplFmt.Id fmt,
		byte[] key,
		TplFmt.Id subtpfid,
		long prgtid,
		int prgid,
		long prgrid,
		TplFmt.Id atpfid,
		byte[] arg,
		byte[][] flts,
		boolean forupd,
		boolean mid,
		boolean getblobs,
		ByteBuffer buf,
		int cap,
		long mints
	);
	
	/**
	 * Gets the tuple for the given key.
	 * If a direct buffer is given, the result may be unpacked from it.
	 */
	public static Object[] get(long tid, String path, TplFmt.Id fmt, Object[] vals, GetOpts opts, Tpl.Hdr hdr, ByteBuffer buf) {
		chkinit();
		if (path == null || vals == null || fmt == null) {
			throw new Err("bad argument: null argument");
		}

		// cap stays 0 without a buffer. A given buffer must be direct and is set little-endian,
		// because txget may leave the tuple in it.
		int cap = 0;
		if (buf != null) {
			if (!buf.isDirect()) {
				throw new Err("buffer is not direct");
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			cap = buf.capacity();
		}

		// Format of the result.
		TplFmt.Id rfmt = fmt;
		// subtpfid only changes the unpack format; the key is still packed with fmt.
		if (opts != null && opts.subtpfid != null) {
			rfmt = opts.subtpfid;
		}

		byte[] key = Tpl.pack(fmt, null, vals);
		if (opts == null) {
			byte[] retb = txget(tid,
					path,
					fmt,
					key,
					null, 0, 0, 0,
					null, null,
					null,
					false,
					false,
					false,
					buf,
					cap,
					0);
			// txget has three outcomes. A byte[] is unpacked; Tpl.None, compared by reference,
			// gives null; null means the tuple is unpacked from buf.
			if (retb != null) {
				if (retb == Tpl.None) {
					return null;
				}
				return Tpl.unpack(rfmt, hdr, retb);
			} else {
				return Tpl.unpack(rfmt, hdr, buf);
			}
		} 

		long prgtid = 0;
		long prgrid = 0;
		int prgid = 0;
		TplFmt.Id atpfid = null;
		byte[] arg = null;
		boolean getblobs = false;
		byte[][] flts = null;

		// Program settings, getblobs and flts are sent only with a program.
		if (opts.prg != null) {
			prgtid = opts.prg.tid;
			prgrid = opts.prg.ptr;
			prgid = opts.prg.id;
			atpfid = opts.atpfid;

			// prgarg is packed fresh with atpfid on each call and cached in rprgarg.
			opts.rprgarg = Tpl.pack(atpfid, null, opts.prgarg);
			arg = opts.rprgarg;
			getblobs = opts.getblobs;
			flts = opts.flts;
		}
		// forupd and mid stay false here; getForUpd and getMid set them.
		byte[] retb = txget(tid,
				path,
				fmt,
				key,
				opts.subtpfid,
				prgtid, prgid, prgrid,
				atpfid, arg,
				flts,
				false,
				false,
				getblobs,
				buf,
				cap,
				opts.mints);
		if (retb != null) {
			if (retb == Tpl.None) {
				return null;
			}
			return Tpl.unpack(rfmt, hdr, retb);
		}
		return Tpl.unpack(rfmt, hdr, buf);
	}

	public static Object[] get(long tid, String path, TplFmt.Id fmt, Object[] vals, GetOpts opts, Tpl.Hdr hdr) {
		return get(tid, path, fmt, vals, opts,  hdr, null);
	}
	
	public static Object[] get(long tid, String path, TplFmt.Id fmt, Object[] vals, GetOpts opts) {
		return get(tid, path, fmt, vals, opts, null);
	}

	public static Object[] get(long tid, String path, TplFmt.Id fmt, Object[] vals, Tpl.Hdr hdr) {
		return get(tid, path, fmt, vals, null, hdr);
	}

	/**
	 * Same request as a plain get with mid set to true and no buffer or options.
	 */
	public static Object[] getMid(long tid, String path, TplFmt.Id fmt, Object[] vals) {
		chkinit();
		if (path == null || vals == null ||fmt == null) {
			throw new Err("bad argument: null argument");
		}

		byte[] retb = txget(tid,
				path,
				fmt,
				Tpl.pack(fmt, null, vals),
				null, 0, 0, 0,
				null, null,
				null,
				false,
				true,
				false,
				null,
				0,
				0);
		if (retb != null) {
			if (retb == Tpl.None) {
				return null;
			}
			return Tpl.unpack(fmt, null, retb);
		}
		// The cast selects the ByteBuffer overload of Tpl.unpack for the case where txget returned
		// null.
		return Tpl.unpack(fmt, null, (ByteBuffer)null);
	}

	/**
	 * Returns the value of tuple.
	 */
	public static Object[] get(long tid, String path, TplFmt.Id fmt, Object[] vals) {
		return get(tid, path, fmt, vals, null, null);
	}

	/**
	 * Packs one row per key, keeping the order, so result i belongs to key i.
	 */
	private static byte[][] pack(TplFmt.Id fmt, Object[][] vals) {
		byte[][] res = new byte[vals.length][];
		for (int i = 0; i < vals.length; i++) {
			res[i] = Tpl.pack(fmt, null, vals[i]);
		}
		return res;
	}

	/**
	 * A slot the native call left null is still passed to Tpl.unpack. With hdr present, hdr[i]
	 * receives row i's header.
	 */
	private static void unpack(TplFmt.Id fmt,  byte[][] data, Tpl.Hdr[] hdr, Object[][] res) {
		if (data == null) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			if (hdr != null) {
				res[i] = Tpl.unpack(fmt, hdr[i], data[i]);
			} else {
				res[i] = Tpl.unpack(fmt, null, data[i]);
			}
		}
	}

	private native static void txgets(
		long tid,
		String path,
		byte[][] result,
		TplFmt.Id fmt,
		byte[][] keys,
		TplFmt.Id subtpfid,
		long prgtid,
		int prgid,
		long prgrid,
		TplFmt.Id atpfid,
		byte[] arg,
		byte[][] flts,
		boolean forupd,
		boolean getblobs,
		long mints
	);

	/**
	 * Batching gets of sets of keys. 
	 */
	public static Object[][] get(long tid, String path, TplFmt.Id fmt, Object[][] keys, GetOpts opts, Tpl.Hdr[] hdrs, Object[][] res) {
		chkinit();
		if (path == null || keys == null) {
			throw new Err("bad argument: null argument");
		}
		// Headers, when given, must match the key count one to one.
		if (hdrs != null && hdrs.length != keys.length) {
			throw new Err("bad argument: bad hdr[] length");
		}
		if (res == null) {
			res = new Object[keys.length][];
		} else {
			if (res.length != keys.length) {
				throw new Err("bad argument: bad result[] length");
			}
			for (int i = 0; i < res.length; i++) {
				res[i] = null;
			}
		}

		// data has one slot per key and txgets fills it in place before everything is unpacked
		// with rfmt.
		byte[][] pkeys = pack(fmt, keys);
		byte[][] data  = new byte[keys.length][];
		TplFmt.Id rfmt = fmt;
		if (opts == null) {
			txgets(tid,
				path,
				data,
				fmt,
				pkeys,
				null, 0, 0, 0,
				null, null, null,
				false,
				false,
				0);
		} else {
			if (opts.subtpfid != null) {
				rfmt = opts.subtpfid;
			}
			long prgtid = 0;
			long prgrid = 0;
			int prgid = 0;
			boolean getblobs = false;

			TplFmt.Id atpfid = null;
			byte[] arg = null;
			if (opts.prg != null) {
				prgtid = opts.prg.tid;
				prgrid = opts.prg.ptr;
				prgid = opts.prg.id;
				atpfid = opts.atpfid;

				opts.rprgarg = Tpl.pack(atpfid, null, opts.prgarg);
				arg = opts.rprgarg;
				getblobs = opts.getblobs;
			}
			// The batch call always sends null filters and forupd false, even when opts carries
			// flts.
			txgets(
				tid,
				path, 
				data,
				fmt,
				pkeys,
				opts.subtpfid,
				prgtid, prgid, prgrid,
				atpfid, arg, 
				null,
				false,
				getblobs,
				opts.mints
			);
		}
		unpack(rfmt, data, hdrs, res);
		return res;
	}

	public static Object[][] get(long tid, String path, TplFmt.Id fmt, Object[][] keys, GetOpts opts, Tpl.Hdr[] hdrs) {
		return get(tid, path, fmt, keys, opts, hdrs, null);
	}
	
	/**
	 * [get For Update]
	 */
	public static Object[] getForUpd(long tid, String path, TplFmt.Id fmt, Object[] vals, ByteBuffer buf) {
		chkinit();
		if (path == null || vals == null) {
			throw new Err("bad argument: null argument");
		}
		int cap = 0;
		if (buf != null) {
			if (!buf.isDirect()) {
				throw new Err("buffer is not direct");
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			cap = buf.capacity();
		}

		byte[] key = Tpl.pack(fmt, null, vals);
		// Only forupd is true: no options and no format override, so the tuple is unpacked with
		// fmt.
		byte[] retb = txget(tid,
				path,
				fmt,
				key,
			    null, 0, 0, 0,
			    null, null,
			    null,
			    true,
			    false,
			    false,
			    buf,
			    cap,
			    0);
		if (retb != null) {
			if (retb == Tpl.None) {
				return null;
			}
			return Tpl.unpack(fmt, null, retb);
		} else {
			return Tpl.unpack(fmt, null, buf);
		}
	}

	public static Object[] getForUpd(long tid, String path, TplFmt.Id fmt, Object[] vals) {
		return getForUpd(tid, path, fmt, vals, null);
	}

	private native static int txstartgets(long tid, String path, String path2,
			TplFmt.Id fmt, byte[][] keys, TplFmt.Id subtpfid,
			long prgtid, int prgid, long prgrid, TplFmt.Id atpfid,
			byte[] arg, byte[][] flts, boolean getblobs, long mints);
	
	/**
	 * Starts a batch of gets; results are collected with getsDone().
	 */
	public static int startGets(long tid, String path, String path2,
			TplFmt.Id fmt, Object[][] keys, GetOpts opts) {
		chkinit();
		if (path == null || keys == null) {
			throw new Err("bad argument: null argument");
		}

		// Returns the id from txstartgets for getsDone. getsDone takes the unpack format as a
		// fresh argument, so a caller using subtpfid must pass that format there.
		byte[][] pkeys = pack(fmt, keys);

		if (opts == null) {
			return txstartgets(tid, path, path2, fmt, pkeys,
					null, 0, 0, 0, null, null, null, false, 0);
		}

		TplFmt.Id rfmt = fmt;
		if (opts.subtpfid != null) {
			rfmt = opts.subtpfid;
		}
		long prgtid = 0;
		long prgrid = 0;
		int prgid = 0;
		TplFmt.Id atpfid = null;
		byte[] arg = null;
		boolean getblobs = false;

		if (opts.prg != null) {
			prgtid = opts.prg.tid;
			prgrid = opts.prg.ptr;
			prgid = opts.prg.id;
			atpfid = opts.atpfid;

			opts.rprgarg = Tpl.pack(atpfid, null, opts.prgarg);
			arg = opts.rprgarg;
			getblobs = opts.getblobs;
		}

		return txstartgets(
			tid,
			path,
			path2,
			fmt,
			pkeys,
			opts.subtpfid,
			prgtid, prgid, prgrid,
			atpfid, arg, null, getblobs,
			opts.mints
		);
	}

	private native static int txgetsdone(long tid, int getsid, byte[][] res);

	public static int getsDone(long tid, int getsid, TplFmt.Id fmt, Tpl.Hdr[] hdrs, Object[][] res) {
		chkinit();
		// With res null, the native call runs with no result array and its int is returned
		// directly.
		if (res == null) {
			return txgetsdone(tid, getsid, null);
		}
		// res is cleared before the fmt and hdrs checks, so a rejected call still leaves it
		// emptied.
		for (int i = 0; i < res.length; i++) {
			res[i] = null;
		}

		byte[][] data  = null;
		if (fmt != null) {
			data  = new byte[res.length][];
		} else {
			throw new Err("bad argument");
		}

		if (hdrs != null && hdrs.length != res.length) {
			throw new Err("bad argument: bad hdr[] length");
		}

		// Each result row is unpacked into res at the same index; the returned int comes from
		// txgetsdone.
		int idx = txgetsdone(tid, getsid, data);
		unpack(fmt, data, hdrs, res);
		return idx;
	}

	private native static int ptsaddblob(long tid, String path,
			TplFmt.Id argfmt, byte[] arg, int flags);

	private native static int ptsaddblobdata(long tid, int addid,
			byte[] data, int off, int len);

	private native static void ptsaddblobdone(long tid, int addid);

	private native static void ptsxferblob(long tid, int addid);

	private native static long ptsblobmsg(long tid, int addid, TMsg msg);

	public static int addBlob(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags) {
		chkinit();
		if (path == null || vals == null) {
			throw new Err("bad argument: null argument");
		}

		// Returns the add id that addBlobData and addBlobDone take; the tuple key is packed with
		// fmt.
		return  ptsaddblob(tid, path, fmt,
				Tpl.pack(fmt, null, vals), flags);
	}

	public static void addBlobData(long tid, int addid, byte[] data) {
		chkinit();
		if (data == null) {
			throw new Err("bad argument: null data value");
		}

		int off = 0;
		int len = data.length;
		int n = 0;
		TMsg msg = null;
		long msgid = 0;

		// A native write may take only part of the data, so the loop resubmits the rest from off.
		// For example, 10000 bytes taken as 8192 and then 1808 need two passes.
		while (off < len) {
			int wr = ptsaddblobdata(tid, addid, data, off, len - off);
			msg = new TMsg();
			msgid = ptsblobmsg(tid, addid, msg);
			// A nonzero message id means a blob message is pending. The log hook gets it unless
			// the transaction has TXNOLOG, and ptsxferblob then sends it.
			if (msgid != 0) {
				if ((txflags(tid) & TXNOLOG) == 0) {
					log.sendBlobMsg(tid, msg, msgid);
				}
				ptsxferblob(tid, addid);
			}
			off += wr;
			// n is tested before it is incremented, so from the twelfth pass on, a write that
			// takes 0 bytes throws.
			if (n++ > 10 && wr == 0) {
				throw new RuntimeException("addBlobData: loop BUG?");
			}
		}
	}

	public static void addBlobDone(long tid, int addid) {
		chkinit();
		// 0 and -1 are never accepted as add ids.
		if (addid == 0 || addid == -1) {
			throw new Err("bad argument: bad addblob id");
		}
		ptsaddblobdone(tid, addid);
	}

	/**
	 * Adds the whole blob data at once, 
	 * using addBlob(), addBlobData() and addBlobDone().
	 */
	public static void addFullBlob(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags, byte[] data) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		if (vals == null) {
			throw new Err("bad argument: null tuple value");
		}
		if (data == null) {
			throw new Err("bad argument: null data value");
		}

		int addid = addBlob(tid, path, fmt, vals, flags);
		// If the data fails, addBlobDone still closes the add and its own error is dropped, so the
		// caller sees the original failure.
		try {
			addBlobData(tid, addid, data);
		} catch (RuntimeException e) {
			try {
				addBlobDone(tid, addid);
			} catch (RuntimeException ee) {}
			throw e;
		}
		addBlobDone(tid, addid);
	}

	private native static int txgetblob(long tid, String path,
			TplFmt.Id argfmt, byte[] arg, int flags, int off, int len);

	private native static byte[] txgetblobdata(long tid, int getid, int wantmore);

	private native static void txgetblobdone(long tid, int getid);

	private native static byte[] txgetfullblob(long tid, String path,
			TplFmt.Id argfmt, byte[] arg, int flags);

	public static int getBlob(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags) {
		chkinit();
		// Asks for the whole blob with offset 0 and length -1 for the getid that getBlobData
		// reads.
		return txgetblob(tid, path, fmt, Tpl.pack(fmt, null, vals), flags, 0, -1);
	}

	public static byte[] getBlobData(long tid, int getid, int wantmore) {
		chkinit();
		// 0 and -1 are never accepted as get ids; wantmore is passed through as given.
		if (getid == 0 || getid == -1) {
			throw new Err("bad argument: bad getblob id");
		}
		return txgetblobdata(tid, getid, wantmore);
	}

	public static void getBlobDone(long tid, int getid) {
		chkinit();
		if (getid == 0 || getid == -1) {
			throw new Err("bad argument: bad getblob id");
		}
		txgetblobdone(tid, getid);
	}

	/**
	 * Retrieves the complete blob data at once.
	 */
	public static byte[] getFullBlob(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags) {
		chkinit();

		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		if (vals == null) {
			throw new Err("bad argument: null tuple value");
		}

		return txgetfullblob(tid, path, fmt, Tpl.pack(fmt, null, vals), flags);
	}

	/**
	 * Starts reading len bytes of the blob at off; 
	 * the data is then read with getBlobData().
	 */
	public static int getBlob(long tid, String path, TplFmt.Id fmt, Object[] vals, int flags, int off, int len) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		if (vals == null) {
			throw new Err("bad argument: null tuple value");
		}
		// Negative offsets are clamped to 0; len is passed on unchanged.
		if (off < 0) {
			off = 0;
		}

		return txgetblob(tid, path, fmt, Tpl.pack(fmt, null, vals), flags, off, len);
	}

	/**
	 * Lays intervals out flat as min0, max0, min1, max1 and so on. Each bound gets only its own
	 * bit from the interval flags: flags 0x3 packs min with 0x1 and max with 0x2.
	 */
	private static byte[][] mkivals(TplFmt.Id fmt, ScanIval[] ivals) {
		if (ivals == null) {
			return null;
		}
		byte[][] ivs = new byte[2 * ivals.length][];
		for (int i = 0; i < ivals.length; i++) {
			ivs[2 * i + 0] = Tpl.pack(fmt, 0, 0, ivals[i].flags & ScanExclMin, ivals[i].min);
			ivs[2 * i + 1] = Tpl.pack(fmt, 0, 0, ivals[i].flags & ScanInclMax, ivals[i].max);
		}
		return ivs;
	}

	private native static int txscan(long tid, String path, String path2,
			TplFmt.Id fmt, byte[] rmin, byte[] rmax, byte[] rminpkey,
			byte[] rmaxpkey, byte[][] pkeys, TplFmt.Id fmt2,
			byte[] rminskey, byte[] rmaxskey, byte[][] skeys,
			long prgtid, int prgid, long prgrid, TplFmt.Id atpfid,
			byte[] arg, byte[][] flts, byte[][] flts2, TplFmt.Id subtpfid,
			long nvals, long nskip, long mints, int flags);

	private static int txscan(long tid, String path, String path2, ScanOpts opts, int flags) {
		// Without options, only tid, the paths and flags reach the native scan; everything else is
		// null or zero.
		if (opts == null) {
			return txscan(tid, path, path2,
					null, null, null, null, null, null,
					null, null, null, null,
					0, 0, 0, null,
					null, null, null, null,
					0, 0, 0, flags);
		}

		if (opts.rminpkey == null) {
			opts.rrmin = Tpl.pack(opts.ptpfid, null, opts.rmin);
			opts.rrmax = Tpl.pack(opts.ptpfid, null, opts.rmax);
			opts.rminpkey = Tpl.pack(opts.ptpfid, null, opts.minpkey);
			opts.rmaxpkey = Tpl.pack(opts.ptpfid, null, opts.maxpkey);
			opts.rminskey = Tpl.pack(opts.stpfid, null, opts.minskey);
			opts.rmaxskey = Tpl.pack(opts.stpfid, null, opts.maxskey);
		}
		// Interval lists are packed once and reused from rpkeys and rskeys on later scans with the
		// same options.
		if (opts.pkeys != null && opts.rpkeys == null) {
			opts.rpkeys = mkivals(opts.ptpfid, opts.pkeys);
		}
		if (opts.skeys != null && opts.rskeys == null) {
			opts.rskeys = mkivals(opts.stpfid, opts.skeys);
		}

		long prgtid = 0;
		long prgrid = 0;
		int prgid = 0;
		if (opts.prg != null) {
			prgtid = opts.prg.tid;
			prgrid = opts.prg.ptr;
			prgid = opts.prg.id;
			// Rejected only when tid and ptr are both 0; either one nonzero is accepted.
			if (prgtid == 0 && prgrid == 0) {
				throw new Err("NP not saved into kv");
			}
			// Unlike the bounds, prgarg is repacked on each scan.
			opts.rprgarg = Tpl.pack(opts.atpfid, null, opts.prgarg);
		}
		return txscan(tid, path, path2,
				opts.ptpfid,
				opts.rrmin, opts.rrmax,
				opts.rminpkey, opts.rmaxpkey, opts.rpkeys,
				opts.stpfid,
				opts.rminskey, opts.rmaxskey, opts.rskeys,
				prgtid, prgid, prgrid,
				opts.atpfid, opts.rprgarg,
				opts.pflts, opts.sflts,
				opts.subtpfid,
				opts.nvals, opts.nskip, opts.mints, flags); 
	}

	public static int scan(long tid, String path, ScanOpts opts, int flags) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		// Returns the scan id used by scanNext and scanDone.
		return txscan(tid, path, null, opts, flags);
	}

	public static int scan(long tid, String path, String path2, ScanOpts opts, int flags) {
		chkinit();
		// The two-path form requires both names to be non-null.
		if (path == null || path2 == null) {
			throw new Err("bad argument: null table/index name");
		}
		return txscan(tid, path, path2, opts, flags);
	}

	private native static byte[] txscannext(long tid, int scanid, ByteBuffer buf, int cap);


	public static Object[] scanNext(long tid, int scanid, TplFmt.Id fmt, Tpl.Hdr hdr, ByteBuffer buf) {
		chkinit();
		// 0 and -1 are never valid scan ids.
		if (scanid == 0 || scanid == -1) {
			throw new Err("bad argument: bad scan id");
		}

		int cap = 0;
		if (buf != null) {
			if (!buf.isDirect()) {
				throw new Err("buffer is not direct");
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			cap = buf.capacity();
		}

		// Same three outcomes as txget in get: bytes are unpacked, Tpl.None gives null, and null
		// means the tuple is unpacked from buf.
		byte[] ret = txscannext(tid, scanid, buf, cap);
		if (ret != null) {
			if (ret == Tpl.None) {
				return null;
			}
			return Tpl.unpack(fmt, hdr, ret);
		}
		return Tpl.unpack(fmt, hdr, buf);
	}

	public static Object[] scanNext(long tid, int scanid, TplFmt.Id fmt, Tpl.Hdr hdr) {
		return scanNext(tid, scanid, fmt, hdr, null);
	}

	public static Object[] scanNext(long tid, int scanid, TplFmt.Id fmt, ByteBuffer buf) {
		return scanNext(tid, scanid, fmt, null, buf);
	}

	public static Object[] scanNext(long tid, int scanid, TplFmt.Id fmt) {
		return scanNext(tid, scanid, fmt, null, null);
	}

	private native static int txscannextbuf(long tid, int scanid, ByteBuffer buf,
			int off, int cap, int raw);

	/**
	 * Returns a list of Tuple objects read from the ByteBuffer.
	 */
	public static List<Object[]> scanNext(long tid, int scanid, ByteBuffer buf) {
		// Unpacks every tuple the native call put in buf, and returns null when nothing was
		// written.
		ByteBuffer b = scanNextBuf(tid, scanid, buf);
		if (b == null) {
			return null;
		}
		return Tpl.unpack(b);
	}

	/**
	 * Similar to scanNext except the buffer is filled in raw format.
	 */
	public static List<Object[]> scanNextRaw(long tid, int scanid, ByteBuffer buf) {
		ByteBuffer b = scanNextBufRaw(tid, scanid, buf);
		if (b == null) {
			return null;
		}
		return Tpl.unpack(b);
	}

	/**
	 * Writing starts at buf's current position. On return, position is reset to 0 and limit set to
	 * n, so n is the end offset, for example a view [0, 4096) for n 4096. A result of 0 returns
	 * null and leaves position and limit untouched. The buffer's order and directness are neither
	 * checked nor set here.
	 */
	public static ByteBuffer scanNextBuf(long tid, int scanid, ByteBuffer buf) {
		int cap = buf.capacity();
		int n = txscannextbuf(tid, scanid, buf, buf.position(), cap, 0);
		if (n == 0) {
			return null;
		}
		buf.position(0);
		buf.limit(n);
		return buf;
	}

	public static ByteBuffer scanNextBufRaw(long tid, int scanid, ByteBuffer buf) {
		int cap = buf.capacity();
		// Identical to scanNextBuf except that raw is 1.
		int n = txscannextbuf(tid, scanid, buf, buf.position(), cap, 1);
		if (n == 0) {
			return null;
		}
		buf.position(0);
		buf.limit(n);
		return buf;
	}

	private native static String[] txmacherr(long tid);

	/**
	 * txmacherr returns a flat array of string pairs. Each pair goes to rec.machFailed, whose
	 * errors are printed and ignored, and then to rec.retryRPC. The first pair it refuses, or
	 * whose retryRPC throws, becomes the returned Err. After that, retryRPC is not asked again,
	 * but machFailed still runs for the remaining pairs.
	 */
	private static Err sendmacherrs(long tid, boolean recover) {
		String[] t = txmacherr(tid);
		if (t == null) {
			return null;
		}
		Err err = null;
		// The bound t.length - 1 skips a trailing odd element: five strings give pairs at 0 and 2.
		for (int i = 0; i < t.length - 1; i += 2) {
			try {
				rec.machFailed(tid, t[i], t[i+1]);
			} catch (Exception e) {
				System.err.printf("rec machFailed error (ignored): %s\n", e);
			}
			try {
				if (err == null && !rec.retryRPC(tid, t[i], t[i+1])) {
					err = new Err("can't commit:" + t[i] + ":" + t[i + 1]);
				}
			} catch(Exception e) {
				err = new Err("can't commit:" + t[i] + ":" + t[i + 1]);
			}
		}

		return err;
	}

	private native static long txscandone(long tid, int scanid);

	public static long scanDone(long tid, int scanid) {
		chkinit();
		if (scanid == 0 || scanid == -1) {
			throw new Err("bad argument: bad scan id");
		}
		long ret = txscandone(tid, scanid);
		// Machine failures are still reported to rec, but the returned Err is dropped, so scanDone
		// doesn't fail on them.
		sendmacherrs(tid, false);
		return ret;
	}

	private native static void txclear(long tid);

	public static void clear(long tid) {
		chkinit();
		txclear(tid);
	}

	private native static void txcancel(long tid);

	public static void cancel(long gid) {
		// 0 stands for cancelAll, which sends 0 to txcancel. Neither method calls chkinit.
		if (gid == 0) {
			throw new Err("can't cancel tid 0");
		}
		txcancel(gid);
	}
	
	public static void cancelAll() {
		txcancel(0);
	}
	
	private native static void ptsdiscard(long tid, long[] blobs);

	public static void abort(long tid, long[] blobs) {
		chkinit();
		// If ptsdiscard throws, ltm.abort is not reached.
		ptsdiscard(tid, blobs);
		ltm.abort(tid);
	}

	public static void abort(long tid) {
		abort(tid, null);
	}
	
	/**
	 * Only moves the start timestamp forward. With a current 100 and a hook value of 120, it sets
	 * and returns 120; with a hook value of 90, 100 stays.
	 */
	public static long refreshTS(long tid) {
		chkinit();
		long ts = txsts(tid);
		long nts = ltm.refreshTS(tid);
		if (nts > ts) {
			setStartTS(tid, nts);
			ts = nts;
		}
		return ts;
	}
	
	private native static long ptsseal(long tid, long[] blobs);

	private native static void ptssealed(long tid);

	private native static int ptsmsgs(long tid, long gid);

	private native static void ptsmsg(long tid, int idx, TMsg msg);

	static native boolean ptsmsgnext(TMsg msg);

	private native static void ptsxfer(long tid, long[] errors);

	private native static int ptsxferstart(long tid);

	private native static int ptsxferdone(long tid, boolean block);

	/**
	 * Waits longer as the attempt count grows: n 0 or 1 sleeps 10 ms, 2 to 99 sleeps 100 ms, 100
	 * to 199 sleeps 1 s, and 200 or more sleeps 10 s; callers passing 100 get 1 s. An interruption
	 * ends the sleep with only a message, and the interrupt status stays cleared.
	 */
	private static void commitWait(long tid, int n, String s) {
		try {
			int tmout = 10*1000;
			if (n < 2 ){
				tmout = 10;
			} else if (n < 100) {
				tmout = 100;
			} else if (n < 200) {
				tmout = 1000;
			}
			System.err.printf("Conn: tid %d: %s\n", tid, s);
			System.err.printf("Retrying after %d ms\n", tmout);
			Thread.sleep(tmout);
		} catch(InterruptedException e) {
			System.err.printf("Conn: interrupt in commit\n");
		}
	}

	private static long commitguts(long tid, long[] blobs) {
		// Pending machine failures are checked before sealing. If rec won't retry one, the
		// transaction is discarded, ltm.abort is tried, and the Err is thrown.
		Err err = sendmacherrs(tid, true);
		if (err != null) {
			ptsdiscard(tid, blobs);
			try {
				ltm.abort(tid);
			} catch (Exception e) {}
			throw err;
		}

		int flags = txflags(tid);
		long ts;
		try {
			// NOADDS ends the commit, and ltm.commitFailed is told with null unless flag bit 0x2
			// is set. A seal error is reported to ltm and wrapped.
			ts = ptsseal(tid, blobs);
			if (ts == NOADDS) {
				if ((flags & 0x2) == 0) {
					ltm.commitFailed(tid, null);
				}
				return NOADDS;
			}
		} catch (Exception e) {
			try {
				ltm.commitFailed(tid, e);
			} catch(Exception ee) {}
			throw new Err("commit: " + e.getMessage(), e);
		}
		// A nonzero seal timestamp bypasses ltm: messages are prepared with that ts and
		// transferred once, with no logging, conflict drop, publish or retry.
		boolean iskip = ts != 0;
		if (iskip) {
			ptsmsgs(tid, ts);
			ptsxfer(tid, blobs);
			return ts;
		} else {
			try {
				ptssealed(tid);
			} catch (Exception e) {
				try {
					ltm.commitFailed(tid, e);
				} catch(Exception ee) {}
				throw new Err("can't commit", e);
			}
		}
		
		try {
			int i;
			// ltm.commitStart supplies the commit timestamp, and ptsmsgs receives it and returns
			// the message count. Unless TXNOLOG is set, each message is copied into a TMsg and
			// queued on the log hook, then sent as a batch; any failure drops the queued messages
			// before rethrowing.
			ts = ltm.commitStart(tid);
			int nmsgs = ptsmsgs(tid,ts);
			try {
				for (i = 0; (flags&TXNOLOG)==0 && i<nmsgs; i++) {
					TMsg msg = new TMsg();
					ptsmsg(tid, i, msg);
					log.addMsg(tid, msg, ts);
				}
				if ((flags&TXNOLOG)==0) {
					log.sendMsgs(tid);
				}
			} catch(Exception e) {
				log.dropMsgs(tid);
				throw e;
			} 
		} catch (Err.Conflict ce) {
			try {
				ltm.commitFailed(tid, ce);
			} catch(Exception ee) {}
			throw ce;
		} catch (Exception e) {
			try {
				ltm.commitFailed(tid, e);
			} catch(Exception ee) {}
			throw new Err("can't commit", e);
		}
		
		try {
			// From here on, the timestamp is fixed and conflicts are dropped, so transfer failures
			// are retried rather than aborted. ptsxfer repeats until it succeeds, hits "permission
			// denied", or rec refuses a machine failure.
			ltm.dropConflicts(tid);
			int n;
			
			for (n = 0; err == null; n++) {
				try {
					ptsxfer(tid, blobs);
					blobs = null; 
					break;
				} catch (Err e) {
					if (Err.is(e, "permission denied")) {
						System.err.printf(
							"Conn: tid %s: no-retry error during xfer: %s\n",
							tid,
							e.toString()
						);
						err = e;
						try {
							ltm.commitFailed(tid, e);
						} catch (Exception ee) {}
	
						break;
					}
					err = sendmacherrs(tid, true);
					if (err != null) {
						break;
					}
					System.err.printf(
						"Conn: tid %s: ignored error: %s\n",
						tid,
						e.toString()
					);
					// The first failure (n 0) retries at once; later ones back off through
					// commitWait using the attempt count.
					if (n > 0) {
						commitWait(tid, n, e.toString());
					}
	
					if (err == null) {
						// Before the transfer is retried, ptsmsgs is rerun with the same ts until
						// it succeeds or rec reports a failure. Both loops advance the shared n,
						// so message failures also lengthen later backoffs.
						for (; err == null; n++) {
							try {
								ptsmsgs(tid, ts); 
								break;
							} catch (RuntimeException e2) {
								err = sendmacherrs(tid, true);
							}
						}
						if (err == null) {
							commitWait(tid, 100, e.toString());
						}
					}
				}
			}	
			// Publishing happens even when the loop ended with err set; that error is thrown only
			// after ltm.publish.
			ltm.publish(tid);
		} catch(Exception e) {
			System.err.println("TXN COMMIT: can't happen: " + e.toString());
			try {
				ltm.commitFailed(tid, e);
			} catch(Exception ee) {}
			throw new RuntimeException("BUG: " + e.getMessage(), e);
		}
		if (err != null) {
			throw err;
		}
		return ts ;
	}

	private native static void ptsend(long tid);

	/**
	 * Commits the transaction.
	 * @param tid - transaction id
	 * @return the commit time stamp. 
	 */
	public static long commit(long tid, long[] blobs) {
		chkinit();
		long ts = 0;
		// ptsend runs whether the commit succeeded or failed, and its own errors are dropped.
		try {
			ts = commitguts(tid, blobs);
		} finally {
			try {
				// NOADDS becomes 1 and any other negative result becomes 0, so callers see a
				// non-negative timestamp.
				if (ts == NOADDS) {
					ts = 1;
				}
				ptsend(tid);
			} catch(Exception e) {}
		}
		if (ts < 0) {
			ts = 0;
		}
		return ts;
	}

	/**
	 * Failure cleanup for committing: it tells ltm unless flag bit 0x2 is set, then ends the
	 * native transaction, ignoring errors from both.
	 */
	private static void cfail(long tid, int flags, Exception e) {
		if ((flags & 0x2) == 0) {
			try {
				ltm.commitFailed(tid, e);
			} catch (Exception ee) {}
		}
		try {
			ptsend(tid);
		} catch(Exception eee) {}
	}

	/**
	 * Commits the transaction step by step.
	 * Returns the phase to call again with, or 0 when done.
	 */
	public static int committing(long tid, int phase, boolean mayretry) {
		chkinit();
		int flags;
		// ts is local and starts at 0. Only a PHZERO step in the same call gives it a seal or
		// commitStart value, so a call entering at a later phase works with 0.
		long ts = 0;
		long[] blobs = null;
		int rn=0, ltry=0;
		
		flags = txflags(tid);

		// A negative phase fails the commit: cfail runs and "commit failing" is thrown.
		if (phase < 0) {
			int nnphase = (-phase) & ~PHMASK;
			int nnoxfr = (-phase) & PHREC;
			Err e= new Err("commit failing");
			cfail(tid,flags,e);
			throw e;
		}
		boolean iskip;
		int nphase;
		// On the first call, skipping follows flag bit 0x2. On later calls, the bits above PHMASK
		// are kept as nphase and PHREC restores iskip, so PHREC must survive in each returned
		// phase.
		if (phase == PHZERO) {
			iskip = (flags & 0x2) != 0;
			nphase = 0;
		} else {
			nphase = phase & ~PHMASK;
			iskip = (phase & PHREC) != 0;
		}
		if (iskip) nphase |= PHREC;
		// Steps run until one must return to the caller. continue jumps to the next step in the
		// same call, while break from PHZERO or PHSEALED falls into the logging block after the
		// switch.
		while (true) {
			switch(phase & PHMASK) {
			case PHZERO:
				// Same pre-seal check as commitguts, but the native transaction is also ended
				// before the Err is thrown.
				Err err = sendmacherrs(tid, true);
				if (err != null) {
					try {
						ptsdiscard(tid, null);
					} catch(Exception e) {}
					try {
						ltm.abort(tid);
					} catch (Exception e) {}
					try {
						ptsend(tid);
					} catch(Exception e) {}
					throw err;
				}
				try {
					// NOADDS finishes through cfail and returns 0. A nonzero ts sets PHREC so that
					// later steps skip ltm. Only a zero ts leads to commitStart, whose result
					// replaces it.
					ts = ptsseal(tid, null);
					if(ts == NOADDS){
						cfail(tid, flags, null);
						return 0;
					}
				}  catch (RuntimeException e) {
					cfail(tid, flags, e);
					throw new Err("commit: " + e.getMessage(), e);
				} 
				iskip = iskip || ts != 0;
				if (iskip) {
					nphase |= PHREC;
				}
				
				if (!iskip) {
					try {
						ts = ltm.commitStart(tid);
					} catch(Err.Conflict e) {
						cfail(tid, flags, e);
						throw e;
					} catch (Exception e) {
						cfail(tid, flags, e);
						throw new Err("commit: " + e.getMessage(), e);
					} 
				}
				break;
			
			case PHSEALED:
				break;
			
			// Starts the transfer and returns nphase | PHRECVS, so the caller comes back to
			// collect it. "Permission denied" and refused machine failures are final. Any other
			// error is retried once by returning nphase | PHRETRIED | PHMSGS after a 1 s wait;
			// with PHREC set, that is 0x800 | 0x400 | 0x8 = 0xC08. A failure when PHRETRIED is
			// already set is final.
			case PHSENDS:
				try {
					ptsxferstart(tid);
				} catch (RuntimeException e) {
					if (Err.is(e, "permission denied")) {
						System.err.printf(
							"Conn: tid %s: no-retry error during xfer: %s\n",
							tid,
							e.toString()
						);
						cfail(tid,flags,e);
						throw e;
					}
					err = sendmacherrs(tid, true);
					if (err != null) {
						cfail(tid, flags, err);
						throw err;
					}
					if ((nphase & PHRETRIED) != 0){
						cfail(tid, flags, e);
						throw e;
					}
					int nnphase = nphase | PHRETRIED | PHMSGS;
					commitWait(tid, 100, e.toString());
					return nnphase;
				} 
				return nphase | PHRECVS;

			// Rebuilds the messages with ts and then moves on to PHSENDS within the same call.
			case PHMSGS:
				try {
					ptsmsgs(tid, ts);
				} catch (RuntimeException e) {
					cfail(tid, flags, e);
					throw e;
				}
				phase = nphase | PHSENDS;
				continue;
				
			case PHRECVS:
				try {
					// mayretry is passed as the block argument. When it is true and the call
					// returns 0, the same phase is returned for another call; otherwise the step
					// goes on. Errors are handled as in PHSENDS.
					if (ptsxferdone(tid,mayretry) == 0 &&mayretry) { 
						return phase; 
					}
				} catch (RuntimeException e) {
					if (Err.is(e, "permission denied")) {
						System.err.printf(
							"Conn: tid %s: no-retry error during xfer: %s\n",
							tid,
							e.toString()
						);
						cfail(tid,flags,e);
						throw e;
					}
					err = sendmacherrs(tid, true);
					if (err != null) {
						cfail(tid, flags, err);
						throw err;
					}
					if ( (nphase & PHRETRIED) != 0 ) {
						cfail(tid, flags, e); 
						throw e; 
					}
					int nnphase = nphase | PHRETRIED | PHMSGS;
					commitWait(tid, 100, e.toString());
					return nnphase;
				}
				try {
					// Only transactions that don't skip ltm are published; PHEND then ends the
					// native transaction and returns 0, which means done.
					if (!iskip) {
						ltm.publish(tid);
					}
				} catch (Exception e) {
					cfail(tid,flags,e);
					throw new Err("commit: " + e.getMessage(), e);
				}
				phase = nphase | PHEND;
				continue;
			
			case PHEND:
				try {
				    ptsend(tid);
				} catch (Exception e) {}
				return 0;
			
			default:
				// Unknown step values throw without cfail.
				throw new Err("commit: bad phase");
			}

			// sealed: log the messages and go on with the sends
			try {
				// ptsmsgs runs for skipping transactions too; only the logging is limited to
				// non-skipping ones without TXNOLOG.
				int i, nmsgs;
				nmsgs= ptsmsgs(tid,ts); 

				if (!iskip && (flags&TXNOLOG) == 0) {
					try {
						for (i = 0; i < nmsgs; i++) {
							TMsg msg = new TMsg();
							ptsmsg(tid, i, msg);
							log.addMsg(tid, msg, ts);
						}
						if ((flags&TXNOLOG) == 0) {
							log.sendMsgs(tid);
						}
					} catch (Exception e) {
						log.dropMsgs(tid);
						throw e; 
					}
				}
			} catch (RuntimeException e) {
				cfail(tid, flags, e);
				throw e;
			} catch (Exception e) {
				cfail(tid, flags, e);
				throw new Err("commit: " + e.getMessage(), e);
			}

			// Conflicts are dropped before any transfer, as in commitguts.
			if (!iskip) {
				try {
					ltm.dropConflicts(tid);
				} catch (Exception e) {
					cfail(tid,flags,e);
					throw new Err("commit: " + e.getMessage(), e);
				}
			}
			// Continues to PHSENDS in the same call instead of returning.
			phase = nphase | PHSENDS;
		}
	}

	public static long commit(long tid) {
		return commit(tid, null);
	}
	
	private native static String getowner();
	
	public static String getOwner() {
		chkinit();
		return getowner();
	}
	
	private native static String[] getuids();
	
	public static String[] getUids() {
		chkinit();
		return getuids();
	}
	
	private native static void chguser(long tid, String[] args);
	
	public static void changeUser(long tid, String[] args) {
		chkinit();
		chguser(tid, args);
	}
	
	public static void changeUser(long tid, String arg1, String arg2) {
		changeUser(tid, new String[] {arg1, arg2});
	}

	public static void changeUser(long tid, String arg1, String arg2, String arg3) {
		changeUser(tid, new String[] {arg1, arg2, arg3});
	}

	private native static String[] getuser(String name);
	private native static String[] getuserperms(String name);
	
	public static Usr getUser(String name) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null argument");
		}
		// Combines two native lookups, user fields and permissions, into one Usr.
		return new Usr(getuser(name), getuserperms(name));
	}
	
	private native static boolean metauserenabled(String name);
	
	public static boolean userEnabled(String name) {
		if (name == null) {
			throw new Err("bad argument: null argument");
		}
		return metauserenabled(name);
	}
	
	private native static String[] metamachs(int type);
	
	public static String[] dsMachs() {
		chkinit();
		// metamachs type 0, 1 and 2 select the lists returned by dsMachs, metaMachs and
		// cacheMachs.
		return metamachs(0);
	}
	
	public static String[] metaMachs() {
		chkinit();
		return metamachs(1);
	}

	public static String[] cacheMachs() {
		chkinit();
		return metamachs(2);
	}

	private native static String machaddr(String name);

	public static String machAddr(String name) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null argument");
		}
		return machaddr(name);
	}

	private native static int machflags(String name);

	public static int machFlags(String name) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null argument");
		}
		return machflags(name);
	}


	private native static void metafailed(long tid, String name, boolean write, boolean failure);
	
	public static void hasFailed(long tid, String name, boolean write, boolean failure) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null argument");
		}
		metafailed(tid, name, write, failure);
	}

	/**
	 * Parallel arrays filled by metastats; names[i] pairs with vals[i].
	 */
	private static final class Stats{
		String[] names;
		long[] vals;
	}

	private native static void metastats(String dir, Stats stats);

	public static Map<String, Long> stats(String dir) {
		chkinit();
		if (dir == null) {
			throw new Err("bad argument: null argument");
		}
		
		Stats s = new Stats();
		
		metastats(dir, s);
		Map<String, Long> m = new HashMap<String, Long>();
		// Only nonzero counters enter the map, so a missing key must be read as 0. A repeated name
		// keeps its later value.
		for (int i = 0; i < s.names.length; i++) {
			if (s.vals[i] != 0) {
				m.put(s.names[i], Long.valueOf(s.vals[i]));
			}
		}
		return m;
	}
	
	public static Map<String, Long> dsStats(String machname) {
		chkinit();
		if (machname == null) {
			throw new Err("bad argument: null argument");
		}
		// Reads the stats directory "/srv/" followed by the machine name.
		return stats("/srv/" + machname);
	}

	public static Map<String, Long> libStats() {
		chkinit();
		return stats("/lib");
	}
	
	public static Map<String, Long> seqStats(String seqname, int flags) {
		chkinit();
		if (seqname == null) {
			throw new Err("bad argument: null argument");
		}
		return stats("/seq/" + seqname);
	}
	
	public static Map<String, Long> regStats(String path, String machname, long flags) {
		chkinit();
		if (path == null || machname == null) {
			throw new Err("bad argument: null argument");
		}
		// The directory is "/srv/" + machname + "/reg/" + flags, so flags 3 ends the path in
		// "/reg/3".
		return stats("/srv/" + machname + "/reg/" + flags);
	}

	private native static String[] metawho(String arg);

	public static String[] who(String arg) {
		chkinit();
		if (arg == null) {
			throw new Err("bad argument: null argument");
		}
		return metawho(arg);
	}

	private native static String[] metatbls(String arg);

	public static String[] tbls() {
		chkinit();
		// A null address asks for all tables; tblsAt passes a specific node address.
		return metatbls(null);
	}

	/**
	 * Returns all the tables info of the node.
	 */
	public static String[] tblsAt(String addr) {
		chkinit();
		return metatbls(addr);
	}

	private native static String[] metaseqs();
	
	public static String[] seqs() {
		chkinit();
		return metaseqs();
	}

	private native static Reg[] metaseqregs(String name);
	
	public static Reg[] seqRegs(String name) {
		chkinit();
		return metaseqregs(name);
	}

	private native static void metatblfmt(String path, String path2, TplFmt.Id fmt);

	public static TplFmt.Id tblTplFmt(String path) {
		chkinit();
		TplFmt.Id fmt = new TplFmt.Id();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		// path2 null asks for the table's own format; idxTplFmt passes the index name in path2.
		metatblfmt(path, null, fmt);
		return fmt;
	}

	public static TplFmt.Id idxTplFmt(String path, String path2) {
		chkinit();
		TplFmt.Id fmt = new TplFmt.Id();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		metatblfmt(path, path2, fmt);
		return fmt;
	}

	private native static String[] metatblflds(String path);

	public static String[] tblFlds(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		String[] ret = metatblflds(path);
		// A null reply from the native side becomes an Err instead of being returned.
		if (ret == null) {
			throw new Err("bad argument: no field names");
		}
		return ret;
	}

	private native static String[] metatbljson(String path);

	public static String[] tblJSON(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		String[] ret = metatbljson(path);
		if (ret == null) {
			throw new Err("bad argument: no field names");
		}
		return ret;
	}

	private native static Reg[] metatblregs(String path, boolean getrepl);
	
	public static Reg[] tblRegs(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		// The table format is fetched first so that region bounds can be decoded; tblRegRepls is
		// the same call with getrepl true.
		TplFmt.Id fmt = tblTplFmt(path);
		if (fmt == null) {
			throw new Err("no fmt");
		}
		return unpack(fmt, metatblregs(path, false));
	}

	public static Reg[] tblRegRepls(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		TplFmt.Id fmt = tblTplFmt(path);
		if (fmt == null) {
			throw new Err("no fmt");
		}
		return unpack(fmt, metatblregs(path, true));
	}

	private native static String[] metatblidxlist(String path);

	public static String[] tblIdxList(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metatblidxlist(path);
	}
	
	private native static long metaavgtsz(String path);

	public static long tblTupleSz(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metaavgtsz(path);
	}

	private native static long metabloomsz(String path);

	public static long tblBloomSz(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metabloomsz(path);
	}

	private native static int metatblidxflags(String path, String path2);

	public static int tblFlags(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		// path2 null selects the table's own flags; tblIdxFlags selects an index's flags.
		return metatblidxflags(path, null);
	}
	
	public static int tblIdxFlags(String path, String path2) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metatblidxflags(path, path2);
	}

	public static boolean tblIdxHasUniqKey(String path, String path2) {
		return (tblIdxFlags(path, path2) & IDXUNIQ) != 0;
	}

	public static boolean tblIdxIsGlobal(String path, String path2) {
		return (tblIdxFlags(path, path2) & IDXTBL) != 0;
	}

	private native static void waitmetachanges();

	public static void waitMetaChanges() {
		chkinit();
		waitmetachanges();
	}
	
	private native static void watchmeta(String path, MWatch mw);

	private native static void stopmetawatch(int id);

	public static MWatch watchMeta(String path, int flags) {
		chkinit();
		
		MWatch mw = new MWatch();
		// flags is stored as the watch id before the native call, and any positive flags replaces
		// path with the empty string.
		mw.id = flags;

		if (flags > 0) {
			path = "";
		}
		watchmeta(path, mw);
		return mw;
	}

	public static void stopMetaWatch(int id) {
		stopmetawatch(id);
	}

	private native static long metats();

	public static long metaTS() {
		chkinit();
		return metats();
	}
	
	private native static String[] metaufiles();
	
	public static String[] metaUsrFiles() {
		chkinit();
		return metaufiles();
	}

	private native static void metarecover(String path, long tid, boolean begin, long when);

	public static void recoverOn(String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		// Both recovery calls use tid 0. recoverOn sends begin true and when 0; recoverOff sends
		// begin false and the caller's when.
		metarecover(path, 0, true, 0);
	}

	public static void recoverOff(String path, long when) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		metarecover(path, 0, false, when);
	}

	private native static void txrecmsg(long tid, byte[] data, int off, int len);

	public static void recoverMsg(long tid, byte[] msg, int off, int len) {
		chkinit();
		if (msg == null) {
			throw new Err("bad argument: null argument");
		}
		txrecmsg(tid, msg, off, len);
	}

	public static void recoverMsg(long tid, String path, byte[] msg, int off, int len) {
		recoverMsg(tid, msg, off, len);
	}

	private native static void metanewtbl(long tid, String path,
			TplFmt.Id fmt, String[] flds, long tsz, long bsz,
			String[] ranges, byte[][] splitpts, long prgtid, int prgid,
			byte[] aux, long rwin, long kwin, int fno, int sfno,
			int nrkept, int flags);
	
	public static void newTbl(long tid, String path, TplFmt.Id fmt, TblCfg cfg, int flags) {
		chkinit();
		
		// Dry runs are refused whenever TDRY is set in flags.
		if ((flags & TDRY) != 0) {
			throw new Err("bad argument: can't ask for dry runs");
		}

		if (path == null || cfg == null || fmt == null) {
			throw new Err("bad argument: null argument");
		}

		// Split points must come in an even count. Each one is packed with the table format, so
		// four points give four packed arrays.
		if (cfg.splitPoints != null) {
			if (cfg.splitPoints.length % 2 != 0) {
				throw new Err("bad argument: bad splitpoints length");
			}
			cfg.rsplitPoints = new byte[cfg.splitPoints.length][];
			for (int i = 0; i < cfg.splitPoints.length; i++) {
				cfg.rsplitPoints[i] = Tpl.pack(fmt, null, cfg.splitPoints[i]);
			}
		}

		long prgtid = 0;
		int prgid = 0;
		if (cfg.prg != null) {
			prgtid = cfg.prg.tid;
			prgid = cfg.prg.id;
			// Only the tid is checked here, while scans also accept a nonzero ptr.
			if (prgtid == 0) {
				throw new Err("NP not saved into kv");
			}
		}
		
		metanewtbl(
			tid,
			path,
			fmt,
			cfg.names,
			cfg.avgtsz, cfg.bloomsz, cfg.addrs,
			cfg.rsplitPoints,
			prgtid, prgid,
			cfg.aux,
			cfg.rwin, cfg.kwin,
			cfg.fno, cfg.sfno,
			cfg.nrkept,
			flags
		);
	}

	public static void newTbl(long tid, String path, TplFmt.Id fmt, String[] flds, long avgtsz) {
		// Minimal table: field names and average tuple size, flags 0.
		newTbl(tid, path, fmt, new TblCfg(flds,  avgtsz), 0);
	}

	private native static void metachgtbl(long tid, String path, TplFmt.Id fmt, String[] flds);

	public static void chgTbl(long tid, String path, TplFmt.Id fmt, TblCfg cfg) {
		if (path == null || fmt == null) {
			throw new Err("bad argument: null argument");
		}
		// Only cfg.names is sent, so a null cfg sends null names.
		if (cfg == null) {
			cfg = new TblCfg();
		}
		
		metachgtbl(tid, path, fmt, cfg.names);
	}

	private native static void metadel(long tid, String path);
	
	public static void metaDel(long tid, String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null path");
		}
		metadel(tid, path);

	}

	public static void delTbl(long tid, String path) {
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		// Tables live under "/tbl/" in the paths that metaDel takes.
		metaDel(tid, "/tbl/" + path);
	}
	
	public static void delReg(long tid, String path, String machname, long flags) {
		if (machname == null) {
			throw new Err("bad argument: null sever address name");
		}
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		// Region paths are "/reg/" + table + "/" + machine + "/" + flags.
		metaDel(tid, "/reg/" + path + "/" + machname + "/" + flags);
	}

	private native static void metaren(long tid, String path, String newpath);

	public static void metaRen(long tid, String path, String newpath) {
		chkinit();
		if (path == null || newpath == null) {
			throw new Err("bad argument: null arg");
		}
		metaren(tid, path, newpath);
	}

	public static void renTbl(long tid, String path, String newpath) {
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		// Only the source gets the "/tbl/" prefix; newpath is passed to metaRen as given.
		metaRen(tid, "/tbl/" + path, newpath);
	}
	
	public static void renIdx(long tid, String path, String path2, String dst) {
		if (path == null || path2 == null) {
			throw new Err("bad argument: null table/index name");
		}
		// The index source path is "/tbl/" + table + "/" + index, and dst is passed as given.
		metaRen(tid, "/tbl/" + path + "/" + path2, dst);
	}

	private native static void metatrunc(long tid, String path);

	public static void metaTrunc(long tid, String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null name");
		}
		metatrunc(tid, path);
	}

	public static void truncReg(long tid, String tname, String path2, long flags) {
		// Region path layout matches delReg: "/reg/" + table + "/" + path2 + "/" + flags.
		metaTrunc(tid, "/reg/" + tname + "/" + path2 + "/" + flags);
	}

	public static void truncTbl(long tid, String path) {
		metaTrunc(tid, "/tbl/" + path);
	}

	private native static byte[] metaread(long tid, String path);

	public static byte[] metaRead(long tid, String path) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metaread(tid, path);
	}

	private native static void metawrite(long tid, String path,
			byte[] data, long off);
	
	public static void metaWrite(long tid, String path, byte[] data) {
		metawrite(tid, path, data, -1);
	}

	public static void metaWrite(long tid, String path, byte[] data, long off) {
		chkinit();
		if (path == null || data == null) {
			throw new Err("bad argument: null argument");
		}
		// An explicit offset must be 0 or more.
		if (off < 0) {
			throw new Err("bad argument: bad offset");
		}
		metawrite(tid, path, data, off);
	}

	private native static void metaenum(long tid, String path,
			int kind, String[] names);

	public static void metaEnum(long tid, String path, int kind,
			String[] names) {
		chkinit();
		if (path == null || names == null) {
			throw new Err("bad argument: null argument");
		}
		metaenum(tid, path, kind, names);
	}

	private native static String metaenumstr(String tname, int type, int n);

	private native static int metaenumval(String tname, int type, String val);
	
	public static String metaEnumString(String tname, int type, int n) {
		return metaenumstr(tname, type, n);
	}

	public static int metaEnumVal(String tname, int type, String val) {
		return metaenumval(tname, type, val);
	}

	private native static void metanewidx(
		long tid,
		String path,
		String path2,
		int nkey,
		short[] idxfld,
		long prgtid,
		int prgid,
		byte[] aux,
		long rwin,
		long kwin,
		int fno,
		int sfno,
		int nrkept,
		int flags
	);

	public static void newIdx(long tid, String tname, String iname, IdxCfg cfg, int flags) {
		Conn.chkinit();
		Conn.chkinit();

		if (tname == null) {
			throw new Err("bad argument: null table name");
		}
		if (iname == null) {
			throw new Err("bad argument: null table name");
		}

		if (cfg == null) {
			throw new Err("bad argument: null idx cfg");
		}

		if (cfg.idx == null && cfg.prg == null) {
			throw new Err("bad argument: need idx or prg");
		}

		// nkey is validated only when idx is given, which lets program-only indexes carry nkey 0.
		if (cfg.idx != null) {
			if (cfg.idx.length == 0 || cfg.nkey <= 0 || cfg.nkey > cfg.idx.length) {
				throw new Err("bad argument: weird idx config given");
			}
		}

		long prgtid = 0;
		int prgid = 0;
		if (cfg.prg != null) {
			prgtid = cfg.prg.tid;
			prgid = cfg.prg.id;
			// Only the program's tid is checked, as in newTbl.
			if (prgtid == 0) {
				throw new Err("NP not saved into kv");
			}
		}
		Conn.metanewidx(
			tid,
			tname, iname,
			cfg.nkey, cfg.idx,
			prgtid, prgid,
			cfg.aux,
			cfg.rwin, cfg.kwin,
			cfg.fno, cfg.sfno,
			cfg.nrkept,
			flags
		);
	}

	public static void delIdx(long tid, String path, String path2) {
		if (path == null) {
			throw new Err("bad argument: null table name");
		}
		if (path2 == null) {
			throw new Err("bad argument: null table name");
		}

		// Index path layout: "/tbl/" + table + "/" + index.
		metaDel(tid, "/tbl/" + path + "/" + path2);
	}
	
	private native static void metanewseq(long tid, String path, int inc,
			int seams, long lim, int flags, String[] watchers);
	
	public static void newSeq(long tid, String name, int inc, int cache, long start, int replicas, String[] machs) {
		chkinit();
		
		if (name == null) {
			throw new Err("bad argument: null sequence name");
		}
		
		// Settings are clamped: inc and cache to at least 1, start to at least 0, replicas to at
		// least 1, so newSeq(tid, name) sends 1, 1, 0 and 1. The native parameters are named
		// seams, lim and flags, and cache, start and replicas land in those positions.
		if (inc <= 0) {
			inc = 1;
		}
		
		if (cache <= 0) {
			cache = 1;
		}
		
		if (start < 0) {
			start = 0;
		}
		if (replicas < 1) {
			replicas = 1;
		}
		
		metanewseq(tid, name, inc, cache, start, replicas, machs);
	}
	
	public static void newSeq(long tid, String name) {
		newSeq(tid, name, 0, 0, 0, 0, null);
	}

	private native static long txgetseq(long tid, String name, boolean forupd);
	
	public static long curSeq(long tid, String name) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null sequence name");
		}
		
		// curSeq passes forupd true and getSeq passes false; nothing else differs.
		return txgetseq(tid, name, true);
	}

	public static long getSeq(long tid, String name) {
		chkinit();
		if (name == null) {
			throw new Err("bad argument: null sequence name");
		}
		
		return txgetseq(tid, name, false);
	}

	public static void resetSeq(long tid, String name, long lim) {
		chkinit();
			if (name == null) {
			throw new Err("bad argument: null sequence name");
		}
			// Sends -1 for inc, cache and replicas alongside the new limit, skipping the clamping
			// that newSeq applies.
			metanewseq(tid, name, -1, -1, lim, -1, null);
	}

	public static void delSeq(long tid, String path) {
		if (path == null) {
			throw new Err("bad argument: null sequence name");
		}
		metaDel(tid, "/seq/" + path);
	}

	private native static void metasplitjoin(long tid, String name,
			TplFmt.Id fmt, byte[] key, int how);

	public static void splitAt(long tid, String path, TplFmt.Id fmt, Object[] key, int how) {
		chkinit();
		if (path == null|| fmt == null ||key == null) {
			throw new Err("bad argument: null argument");
		}
		// && binds tighter than ||, so the test reads how < 0 || (how > 2 && how != 9).
		if (how < 0 || how > 2 && how != 9) {
			throw new Err("bad argument: bad hint");
		}
		metasplitjoin(tid, path, fmt, Tpl.pack(fmt, null, key), how);
	}

	public static void joinAt(long tid, String path, TplFmt.Id fmt, Object[] key, int how) {
		chkinit();
		if (path == null|| fmt == null ||key == null) {
			throw new Err("bad argument: null argument");
		}
		if (how < 3 || how > 7) {
			throw new Err("bad argument: bad hint");
		}
		metasplitjoin(tid, path, fmt, Tpl.pack(fmt, null, key), how);
	}

	public static void truncRegAt(long tid, String path, TplFmt.Id fmt, Object[] key, boolean del) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		if (key != null && fmt == null) {
			throw new Err("bad argument: null argument");
		}
		// The key is optional; without one, fmt may be null and the native call gets a null key.
		byte[] k = null;
		if (key != null) {
			k = Tpl.pack(fmt, null, key);
		}
		metasplitjoin(tid, path, fmt, k, TruncData);
	}

	private native static void metamvreg(long tid, String path, String path2,
			long flags, String path3, boolean replicate);
	
	public static void mv(long tid, String path, String path2,
			long flags, String path3) {
		chkinit();
		if (path == null|| path2 == null ||path3 == null) {
			throw new Err("bad argument: null argument");
		}
		// mv and repl share metamvreg and differ only in replicate being false or true.
		metamvreg(tid, path, path2, flags, path3, false);
	}

	public static void repl(long tid, String path, String path2,
			long flags, String path3) {
		chkinit();
		if (path == null|| path2 == null ||path3 == null) {
			throw new Err("bad argument: null argument");
		}
		metamvreg(tid, path, path2, flags, path3, true);
	}

	private native static int metalease(long tid, String path, long lease);

	public static int lease(long tid, String path, long lease) {
		chkinit();
		if (path == null) {
			throw new Err("bad argument: null argument");
		}
		return metalease(tid, path, lease);
	}

	private native static void metarenew(long tid, int id, long lease);

	public static void renew(long tid, int id, long lease) {
		chkinit();
		metarenew(tid, id, lease);
	}

	private native static void setenv(String arg, String arg2);

	public static void setEnv(String key, String val) {
		// The window is after the library is loaded and before dial sets inited.
		if (!loaded) {
			throw new Err("must load the library first");
		}
		if (inited) {
			throw new Err("library already inited; too late");
		}
		setenv(key, val);
	}

	public native static void qeinit(long tid);

	native static void fillropfmt(long mctx, TplFmt.Id id);

	private native static long mkres(long key, byte[] code, int a);

	private native static byte[] resnext(long id, ByteBuffer buf, int sz);

	private native static int resdone(long id);

	public static TplFmt.Id relopFmt(long mctx) {
		chkinit();
		TplFmt.Id fmt = new TplFmt.Id();
		fillropfmt(mctx, fmt);
		return fmt;
	}

	public static long relopbegin(long mctx, Qplan qplan, byte[][] params) {
		chkinit();
		// The plan is updated in place: its entry, then setparams with the plan's nbuf, the point
		// after which the parameter block is appended.
		qplan.setentry(qplan.entry);
		qplan.setparams((short)qplan.buff.nbuf);
		Bytes b = new Bytes();
		// The block starts with one 2-byte offset per parameter, each taken from b.nbuf just
		// before that parameter's bytes are added. With two parameters the table takes 4 bytes, so
		// the first offset written is 4.
		b.grow(params.length * 2);
		b.nbuf = params.length * 2;
		
		for (int i = 0; i < params.length; i++) {
			b.putShort(i * 2, (short)b.nbuf);
			b.putBytes(params[i]);
		}
		
		byte[] next = b.getBytes();
		// The total size is written into the plan before its bytes are copied, so the image handed
		// to mkres carries it.
		int sz = qplan.buff.nbuf + next.length;
		qplan.setsize(sz);
		byte[] code = qplan.buff.getBytes();
		byte[] ntot = new byte[sz];
		System.arraycopy(code, 0, ntot, 0, code.length);
		System.arraycopy(next, 0, ntot, code.length, next.length);
		return mkres(mctx, ntot, ntot.length);
	}

	public static Object[] relopnext(long id, TplFmt.Id fmt, Tpl.Hdr hdr, ByteBuffer buf) {
		chkinit();
		// -1 is the only id rejected; results follow the same three outcomes as scanNext.
		if (id == -1) {
			throw new Err("bad argument: bad relop id");
		}

		int cap = 0;
		if (buf != null) {
			if (!buf.isDirect()) {
				throw new Err("buffer is not direct");
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			cap = buf.capacity();
		}

		byte[] ret = resnext(id, buf, cap);
		if (ret != null) {
			if (ret == Tpl.None) {
				return null;
			}
			return Tpl.unpack(fmt, hdr, ret);
		}
		return Tpl.unpack(fmt, hdr, buf);
	}

	public static void relopdone(long id) {
		chkinit();
		// The int returned by resdone is dropped.
		resdone(id);
	}
		
}
