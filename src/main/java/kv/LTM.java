/*
 * Defines status code constants, a Trans record and the Ops callbacks that hand transaction ids
 * and timestamps to callers, with three implementations. None returns fixed values, Plain draws
 * ids, commit stamps and refreshed stamps from one per-instance counter, and Example does the same
 * while tracing each call to standard output. start fills the caller's Trans in place rather than
 * returning a new one. Each implementation guards its counter with a static lock shared by all
 * instances of that class.
 */
package kv;

/** LTM specifics. */
public final class LTM {
    public static final int CSOk   	= 0;
    public static final int CSChecks  	= 1;
    public static final int CSStart  	= 2;
    public static final int CSMsgs  	= 3;
    public static final int CSReqs  	= 4;


    /** Callbacks for the start/commit/abort events of transactions. */
    public static interface Ops {
	public long id();
	public void start(Trans t, boolean ro);
	public void chkConflict(long tid, String nm, long key);
	public long commitStart(long tid, boolean ro);
	public long commitStart(long tid);
	public void dropConflicts(long tid);
	public void publish(long tid);
	public void commitFailed(long tid, Exception e);
	public void abort(long tid);
	public long refreshTS(long tid);
	public long snapshot();
	public void close();
    }

    private LTM() {
    }

    /**
     * Mutable holder that start writes tid and ts into; no shown code sets xid or gid.
     */
    public final static class Trans {
	public long tid;
	public long ts;
	public long xid;
	public long gid;
    }

    static class None implements Ops {
	/**
	 * Static, so every None instance synchronizes on the same object, though start only writes
	 * constants under it.
	 */
	protected static Object lock = new Object();
	public long id() {
	    return 1;
	}

	public void start(Trans t, boolean ro) {
	    if (t==null) throw new Err("start: null trans");
	    synchronized (lock) {
		// Every transaction gets tid 0 and ts 1, so none can be told apart.
		t.tid = 0;
		t.ts = 1;
	    }
	}

	public void chkConflict(long tid, String nm, long key) {}

	public long commitStart(long tid, boolean ro) {
	    return 1;
	}

	public long commitStart(long tid) {
	    return 1;
	}

	public void dropConflicts(long tid) {}

	public void publish(long tid) {}

	public void commitFailed(long tid, Exception e) {
	}

	public void abort(long tid) {}

	public long refreshTS(long tid) {
	    return 1;
	}

	public long snapshot() {
	    return 1;
	}

	public void close() {
	}
    }

    /** Hands out tids and timestamps from a local counter. */
    public static class Plain implements Ops {
	/**
	 * The lock is static but tidgen is per instance, so two Plain instances serialize on one lock
	 * while counting separately.
	 */
	protected static Object lock = new Object();
	private long tidgen;
	boolean testing = true;

	public long id() {
	    return 1;
	}

	public void start(Trans t, boolean ro) {
	    if (t==null) throw new Err("start: null trans");
	    synchronized (lock) {
		// Tid and ts take the same next value: the first start yields tid 1 and ts 1, and a later
		// commitStart returns 2.
		t.tid = ++tidgen;
		t.ts = t.tid;
	    }
	}

	public void chkConflict(long tid, String nm, long key) {}

	/**
	 * Commit stamps come from the same counter as tids, so each exceeds every earlier ts; ro is
	 * ignored.
	 */
	public long commitStart(long tid, boolean ro) {
	    synchronized (lock) {
		return ++tidgen;
	    }
	}

	public long commitStart(long tid) {
	    return commitStart(tid, true);
	}

	public void dropConflicts(long tid) {}

	public void publish(long tid) {
	}

	public void commitFailed(long tid, Exception e) {
	}

	public void abort(long tid) {
	}

	/**
	 * Reads without incrementing: after start (1) and commitStart (2), this returns 2.
	 */
	public long refreshTS(long tid) {
	    synchronized (lock) {
		return tidgen;
	    }
	}

	public long snapshot() {
	    synchronized (lock) {
		return tidgen;
	    }
	}

	public void close() {
	}
    }

    public static class Example implements Ops {

	protected static Object lock = new Object();
	private long tidgen;

	/**
	 * When set, start throws after tid and ts are assigned, and commitStart throws before taking a
	 * number.
	 */
	boolean failed = false;

	public long id() {
	    return 1;
	}

	public void start(final Trans t, final boolean ro) {
	    if (t==null) throw new Err("start: null trans");
	    // Prints the caller's incoming ts, before it is overwritten below.
	    System.out.printf("LTM start() ts %d\n", t.ts);
	    synchronized (lock) {
		t.tid = ++tidgen;
		t.ts = t.tid;
	    }
	    System.out.printf("start tid %d\n", t.tid);
	    if (failed) throw new Err("LTM start failed");
	}

	public void chkConflict(long tid, String nm, long key) {
	    System.out.printf("chkConflict for tid %d table %s t %d\n", tid, nm, key);
	}

        public long commitStart(long tid, boolean ro) {
	    if (failed) throw new Err("LTM commit failed");
	    System.out.printf("commit for tid %d\n", tid);
            long next;
            synchronized (lock) {
                next = ++tidgen;
            }
            return next;
        }

        public long commitStart(long tid) {
            return commitStart(tid, true);
        }

	public void dropConflicts(long tid) {
	    System.out.printf("conflicts dropped for tid %d\n", tid);
	}

	public void publish(long tid) {
	    System.out.printf("txn %d published\n", tid);
	}

	public void commitFailed(long tid, Exception e) {
	    System.out.printf("error in commit phase for tid %d: %s\n",
		tid, e.toString());
	}

	public void abort(long tid) {
	    System.out.printf("java LTM abort for tid %d\n", tid);
	}

	public long refreshTS(long tid) {
	    System.out.printf("java LTM refreshTs for tid %d\n", tid);
	    synchronized (lock) {
		return tidgen;
	    }
	}

	/**
	 * Unlike Plain, always returns 1 rather than the counter.
	 */
	public long snapshot() {
	    return 1;
	}

	public void close() {
	    System.out.printf("java LTM close\n");
	}
    }
}
