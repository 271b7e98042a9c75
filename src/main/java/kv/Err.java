package kv;

/**
 * This class captures error situations arising from operations.
 *
 * <p>In general, all errors are exceptions because in the great majority of the cases those errors involve unsuccessfully setting up an
 * operation and, as such, involve an exceptional behavior. Oddly enough, this includes too errors occurring while getting a non-existing entry.
 * At any rate, since this inherits from {@link RuntimeException}, they don't generally require to be caught, thus simplifying code.
 *
 * <p>Since there's usually about one of these per operation, instances of this class are not managed with a cache because that would more
 * complicate code than the clutter put on the heap.
 *
 */
public class Err extends RuntimeException {

	/**
	 * ABORT is reported for operations directly set-up or implicitly aborted by a server when the user connection was terminated.
	 */
	public static final String ABORT = "aborted by user";

	/**
	 * ADDR complains about a situation in which a KE.KV.addr is invalid as a data source or target and may produce this and some more
	 * specific arg, bad and ranges.
	 */
	public static final String ADDR = "bad address";

	/**
	 * ALREADY tells that some requested new thing already exists;
	 * that is, exactly the information that was expected to be returned only if the thing does not exist.
	 */
	public static final String ALREADY = "already exists";

	/**
	 * ARG is reported when some argument to a function or a part of it--generally in an operation string or a format syntax--makes no
	 * sense having parsed it or does not parse with expectations.
	 */
	public static final String ARG = "bad argument";

	/**
	 * AUTH is reported when an operation to a secure backend fails to authenticate.
	 */
	public static final String AUTH = "auth failed";

	/**
	 * BAD is interpreted as the Kive data was left in an insane state that cannot be reverted and any further access would be disastrous.
	 * Kive will probably systematically crash if left like that.
	 */
	public static final String BAD = "corrupt";

	/**
	 * BADFLAG tells that the used options combination doesn't make any sense.
	 */
	public static final String BADFLAG = "bad request flags";

	/**
	 * BADREGS tells that a region argument didn't match the regions updated
	 */
	public static final String BADREGS = "bad set of regions";

	/**
	 * BIGKEY tells that a tuple might be there but it's too large and interferes with the black magic in the backend.
	 */
	public static final String BIGKEY = "tuple or key too large";

	/**
	 * BIGSTR tells that a string too large was being stored in the backend.
	 */
	public static final String BIGSTR = "string too large";

	/**
	 * BUG is the police call when shit happens
	 */
	public static final String BUG = "program alarm: 1202";

	/**
	 * MASTER is reported when an operation that can only go to a master replica region is attempted on a slave region.
	 */
	public static final String MASTER = "not master";

	/**
	 * SLAVES is reported when a region is set to support faults but there are not up and running slaves, so no safe decision can be made
	 * commitlessly in such replica.
	 */
	public static final String SLAVES = "missing slaves";

	/**
	 * CHANGE is reported when an argument to Kive tells it to perform an illegal change to data structures.
	 */
	public static final String CHANGE = "invalid change";

	/**
	 * CHANGED is reported when an updating operation on a given resource--a table or an existing tuple--is resolved upon the surviving
	 * version of such resource, and it's format or very identity has been retired or workflifted at the commit phase.
	 */
	public static final String CHANGED = "resource removed or format changed";

	/**
	 * CLOSED complains about the conection being closed or the pool finalized.
	 */
	public static final String CLOSED = "stream closed";

	/**
	 * CONN complains about a Kive server being inaccessible.
	 */
	public static final String CONN = "no connection";

	/**
	 * CTL is reported for a bad control request.
	 */
	public static final String CTL = "bad control request";

	/**
	 * DEC complains about a string argument which is supposed to be a decimal in decimal notation ((sign) (digit)+)\.0*(digit)+ not parseable
	 * as such number
	 */
	public static final String DEC = "bad decimal";

	/**
	 * DEL could sound dumb: This is not the actual error sent to the user upon a deleted tuple. Instances of this error are used as seen in
	 * {@link #is(Exception,String)} when tight performance is intended and the user doesn't wants errors to be produced implicitly.
	 */
	public static final String DEL = "deleted";

	/**
	 * DELTA is a generic error on an operation that involved deltas but aborted because of being finally delta-free.
	 */
	public static final String DELTA = "bad delta";

	/**
	 * DISKIO is reported at ins-disk-full and some other cases, insidewards.
	 */
	public static final String DISKIO = "disk i/o error";

	/**
	 * EMPTY is reported when a min/max aggregate operation on a column+region was performed without any field value set for the priority
	 * column there. It can be simply discarded.
	 */
	public static final String EMPTY = "empty range";

	/**
	 * EMPTYFMT is something meaningless in an interactive shell, but a proper fenceposting error reported by a minion
	 * to its high tier in order to regularize the numbering.
	 */
	public static final String EMPTYFMT = "empty format";

	/**
	 * EOF warns about an input stream or conversation coming to an unexpected premature end in which the subject was expected to go over a
	 * specific set of steps or enumeration.
	 */
	public static final String EOF = "unexpected EOF";

	/**
	 * EPOCH is reported when a file is to be opened but a recent failure at the primary site has caused at least one replica to be inaccessible,
	 * so the file is opened at a fracture in the epochs of the replica fault. A file needs to be opened always through the primary site.
	 */
	public static final String EPOCH = "bad epoch";

	/**
	 * EXISTS is reported when an operation to create something finds a colliding thing already created.
	 */
	public static final String EXISTS = "already exists";

	/**
	 * FEWKEYS is reported when a operation is defined for a key but the new table is created with less than two fields, which is the
	 * minimum required for a key: Any tuple must implicitly carry its key in all the size of the value.
	 */
	public static final String FEWKEYS = "not enough keys";

	/**
	 * FMT is enough of a bad format.
	 */
	public static final String FMT = "bad format";

	/**
	 * FORKED is reported when a join or split operation was made for a tid forked but not finished as such
	 */
	public static final String FORKED = "not for a forked tid";

	/**
	 * FROGUID is called in an aborted operation on a file minion in which instead of a frog creek, deleted, locked or whatever, a file not
	 * in a frog state was found for a frog uid
	 */
	public static final String FROGUID = "uid is frog";

	/**
	 * FULL is a copout error for a failed memory allocation no matter how big or small, at the moment.
	 */
	public static final String FULL = "resource full";

	/**
	 * HALT is reported by minions in the cluster when a shutdown is requested from the client for them to shut down smoothly.
	 */
	public static final String HALT = "system is halting";

	/**
	 * INTR is reported when an operation was interrupted while performing before completion, no matter how much unrelated is it to memory.
	 */
	public static final String INTR = "interrupted";

	/**
	 * INUSE is reported when something you want to take is already taken and needs to step aside.
	 */
	public static final String INUSE = "already in use";

	/**
	 * INVAL is about something being unexpected or impossible in the arguments (but not bad) of a request, or a request which doesn't
	 * make any sense in the uncorrupted state of Kive.
	 */
	public static final String INVAL = "invalid";

	/**
	 * IO is related to an {@link java.io.IOException}
	 */
	public static final String IO = "i/o error";

	/**
	 * ISDELTA is reported when an operation that doesn't know about deltas workflifting was tried upon a table with delta-prone fields.
	 */
	public static final String ISDELTA = "tuple is delta";

	/**
	 * ISSPLIT is reported when a file creek was tried to be opened but it was in the middle of a tid split/join
	 */
	public static final String ISSPLIT = "file is split/join";

	/**
	 * JAVA is a complain about something else bad failing in Java code instead of Kive minions, and it's not a null pointer exception or a
	 * corrupted stack overflow. Or a protocol error. Or a transient i/o error.
	 */
	public static final String JAVA = "java error";

	/**
	 * KEY is reported when a value to search for or add upon a given table is not formatted as expected, and it's not an argument but
	 * instead a field in the made-up tuple.
	 */
	public static final String KEY = "bad key";

	/**
	 * LEN is reported when a given input was expected to meet some requisite in its size but it didn't.
	 */
	public static final String LEN = "bad length";

	/**
	 * LOG is reported when an operation was aborted to recover the logged changes in some transactional structure, such
	 * as a dictionary.
	 */
	public static final String LOG = "Log error";

	/**
	 * LOW is reported when a region leader can't safely commit any more data to the region's persistence, so rollback should not surprise
	 * any client while they still have data to send.
	 */
	public static final String LOW = "low on resources";

	/**
	 * LTM is a failure of any sort within minion "ltm". this error usually involves complaining about something in the manipulation of
	 * logical hashes, which are part of the tid request operations.
	 */
	public static final String LTM = "LTM error";

	/**
	 * MAN is the default answer to unknown errors, or whatever shit happens
	 */
	public static final String MAN = "please, read the manual";

	/**
	 * MANYARGS is used to complain about a number of arguments of a request surpassing a limit identified in the request type
	 */
	public static final String MANYARGS = "too many arguments";

	/**
	 * MANYKEYS is reported when a table tried to be created for a key
	 * which is too large for the tuple to be mapped, since there's usually a reserve formula applied to the size which cuts this limit anyway.
	 */
	public static final String MANYKEYS = "too many keys";

	/**
	 * MOVING is reported when 1) a file to be opened has been created but not committed yet,
	 * or 2) a file to be opened is under a moving procedure.
	 */
	public static final String MOVING = "file moving";

	/**
	 * NAME is reported when a name is not valid.
	 */
	public static final String NAME = "bad name";

	/**
	 * NOADDR is reported when no addres is found on an instance of {@link net.Conn} being instantiated or similar issues
	 */
	public static final String NOADDR = "no address";

	/**
	 * NOADDRS is reported when no addresses are available.
	 */
	public static final String NOADDRS = "no addresses";

	/**
	 * NOARG is reported when not enough arguments are given.
	 */
	public static final String NOARG = "missing argument";

	/**
	 * NOAUTH is reported when an authentication method is used in a not-configured source, so it cannot be done
	 */
	public static final String NOAUTH = "auth disabled";

	/**
	 * NOBLK is reported when a block is missing.
	 */
	public static final String NOBLK = "no block";

	/**
	 * NOBLKS is reported when no more blocks can be sacrificed from specific files to increase the size of a requested mem file.
	 */
	public static final String NOBLKS = "no more mem blocks";

	/**
	 * NOBLOB is reported when a blob cannot be opened for the file named in a value of the first and only blob field in a tuple
	 * because the accessed file is not a blob.
	 */
	public static final String NOBLOB = "no such blob";

	/**
	 * NOBUFS is an out of mem error for transitive buffers, even perfect for being dismissed.
	 */
	public static final String NOBUFS = "out of buffers";

	/**
	 * NODICT is reported when a dictionary is used on a table that has none.
	 */
	public static final String NODICT = "no such dictionary";

	/**
	 * NOFID is used when a fid is reported as offline on the cluster while a KF or LTM operation was to be performed on it.
	 * It's not possible for the faults to be caught otherwise.
	 */
	public static final String NOFID = "no such fid";

	/**
	 * NOFIELD is reported when a field name in a table or view is not recognized in the argument.
	 */
	public static final String NOFIELD = "no such field";

	/**
	 * NOFILES is a copout error for a full file map, especially when being opened a file to back old versions.
	 */
	public static final String NOFILES = "no more files";

	/**
	 * NOFMT is reported when a format expected is not found in a dictionary.
	 */
	public static final String NOFMT = "no such format";

	/**
	 * NOGRP is reported when many tids were requested to be unified in a group but one of them didn't exist, so no group was created and no new tid was returned.
	 */
	public static final String NOGRP = "no such tid group";

	/**
	 * NOID is reported when the requested id does not exist.
	 */
	public static final String NOID = "no such id";

	/**
	 * NOIDX is reported when an operation expected to succeed upon an index was nevertheless performed for a table without index.
	 */
	public static final String NOIDX = "no such index";

	/**
	 * NOJOIN is a copout error for a split/join request, especially when it's from a recovering master and it's not a given at all.
	 */
	public static final String NOJOIN = "can't split/join";

	/**
	 * NOKEY is reported when a tuple was requested to be deleted but it was not there.
	 */
	public static final String NOKEY = "no such tuple";

	/**
	 * NOMETA is reported when metadata was not defined for a file, so all the packets should be generally accepted.
	 */
	public static final String NOMETA = "no metadata";

	/**
	 * NOOLDS is reported when an old version was requested and the old versions file does not exists (no update/commit was performed on the file).
	 */
	public static final String NOOLDS = "no old versions file";

	/**
	 * NOPRG is reported when the requested program does not exist.
	 */
	public static final String NOPRG = "no such program";

	/**
	 * NORECOVER is reported when the system is not recovering.
	 */
	public static final String NORECOVER = "system is not recovering";

	/**
	 * NOREG is reported when operations are attempted in specific regions of a partitioned table
	 * but they don't exist in the backend.
	 */
	public static final String NOREG = "no such region";

	/**
	 * NOREPLY is reported when an operation expecting a reply was issued and no it finally didn't come.
	 */
	public static final String NOREPLY = "no reply";

	/**
	 * NOREQ is reported when there is no request.
	 */
	public static final String NOREQ = "no request";

	/**
	 * NOSEQ is reported when a sequence number used in KF operations was not opened via {@link KV#seqx(String,String,int[])}.
	 * Since that operation never fails, this error shall be found in group fail lists for {@link KV#seq(KV_Ctx,String,long)} or similar operations.
	 */
	public static final String NOSEQ = "no such sequence";

	/**
	 * NOSERVER is reported when the userdata addr provided is not resolved into a valid, known server at cluster initialization
	 * nor via KF access.
	 */
	public static final String NOSERVER = "no server";

	/**
	 * NOSTR is related to {@link KVDic} operations not returning the expected results, no matter who's at fault.
	 */
	public static final String NOSTR = "no such string in dictionary";

	/**
	 * NOTAVAIL is a warning that can be generated when an access to KF is performed while it is not yet ready to perform and has been
	 * rejected--for that case, NOTAVAIL would be generated if asynchronous operations would be waited for such ready station.
	 * It cannot happen for synchronous operations.
	 */
	public static final String NOTAVAIL = "not available";

	/**
	 * NOTBL is reported when the specified table doesn't exist or another error is produced.
	 */
	public static final String NOTBL = "no such table";

	/**
	 * NOTBLIDX is reported when an operation expecting a table to come by name or name4 was, on the way, identified as an index.
	 */
	public static final String NOTBLIDX = "table is not an index";

	/**
	 * NOTCACHED is not a real error--not even a warning, like E.NOTAVAIL is--but stands in the fail list of file operations
	 * when the file was a dry-cached one and the operation has to continue upon a real file.
	 */
	public static final String NOTCACHED = "not cached";

	/**
	 * NOTDELTA is reported when an operation that required deltas was performed upon a value without any.
	 */
	public static final String NOTDELTA = "not a delta";

	/**
	 * NOTDIR is reported when a directory was expected in a name but it's not.
	 */
	public static final String NOTDIR = "not a directory";

	/**
	 * NOTEXISTS is something of NOTAVAIL flavour in the sense of talking about what is not, but it doesn't expect to get it done later.
	 */
	public static final String NOTEXISTS = "does not exist";

	/**
	 * NOTID is reported when an operation required to be run on a file according to a given tid, but the request tid was
	 * either not set as a child for any tid, or it wasn't found in the registry.
	 */
	public static final String NOTID = "no such tid";

	/**
	 * NOTOP is reported when an operation is not defined for a tid.
	 */
	public static final String NOTOP = "no such tid operation";

	/**
	 * NOTUNIQ is reported when a table is ought to be unique--for example when creating it with a named format--and it's not.
	 */
	public static final String NOTUNIQ = "key not unique";

	/**
	 * NOTUPLE is reported when an operation was performed which expected the record to be there... and it didn't, for example in a single
	 * tuple operation. But in a group issue there's generally no use in reporting it as a fail.
	 */
	public static final String NOTUPLE = "no such tuple";

	/**
	 * NOTUPLES is reported when an operation upon a creek with format is run upon a file creek that has no tuples.
	 */
	public static final String NOTUPLES = "no tuples";

	/**
	 * NOUSR is reported when the user is not known.
	 */
	public static final String NOUSR = "no such user";

	/**
	 * NOVAR is a generic error about no environment variable being found while scanning up and downwards for clusterdata.
	 */
	public static final String NOVAR = "no such var";

	/**
	 * NOW is a true copout error. That something that's either not yet the time to call it, or it's far too late.
	 */
	public static final String NOW = "not now";

	/**
	 * ONCE is reported when some operation was simply tried too many times over already
	 */
	public static final String ONCE = "once is enough";

	/**
	 * OUT is copout error for Java reporting an absence of memory.
	 */
	public static final String OUT = "out of resources";

	/**
	 * PERM is reported when an attempt to authenticate referred users which are not granted with the actually invoked request.
	 */
	public static final String PERM = "permission denied";

	/**
	 * PREC is reported when a table with invalid parameters on a decimal field type tries to be created.
	 * Each database handles this differently, so we should go with the crossing, yet not complained situation.
	 * Check in {@link KVFmt} to be aware of what's specifically invalid.
	 */
	public static final String PREC = "bad decimal precision or scale";

	/**
	 * PROTO complains about something not being found or performed explicitly by a protocol requestor or responder.
	 */
	public static final String PROTO = "protocol error";

	/**
	 * RANGE complains about an integer value or similar having an absurd range ({@link #KEY} not being allowed) and thus can be
	 * patently tested and reported as being so in the entire origin/destination axis of representation.
	 */
	public static final String RANGE = "out of range";

	/**
	 * RDONLY is reported when a newtid is tried upon a tid which does not agree on writings.
	 */
	public static final String RDONLY = "read only";

	/**
	 * REC is reported for a Rec error.
	 */
	public static final String REC = "Rec error";

	/**
	 * RECOVER is reported when the system is recovering.
	 */
	public static final String RECOVER = "system is recovering";

	/**
	 * RECOVERED is mostly used as a new epoch-like version number after a fault has been recovered from--as far as KV is concerned.
	 */
	public static final String RECOVERED = "system recovered";

	/**
	 * RECYCLED is reported when a new file opening was tried but already present in the file manager, but the version
	 * was too old and the file was flushed back to disk for re-reading from the backend.
	 */
	public static final String RECYCLED = "we recycle";

	/**
	 * REPL is reported for a replica error.
	 */
	public static final String REPL = "replica error";

	/**
	 * REPLY is reported by llk when a remote procedure reply gets to it wrong, but it's about a protocol protection, nothing else.
	 * Not even about the format, any unknown version, or similar case, is reported like this, but only "bad version" and things alike.
	 */
	public static final String REPLY = "bad reply";

	/**
	 * ROUND is reported by the low level KV commit sequence when consensus failed even if all the group was up and running.
	 */
	public static final String ROUND = "round failed";

	/**
	 * SERVER is a genericity for something wrong at the server which can't be directly identified--possibly a corruption
	 */
	public static final String SERVER = "server";

	/**
	 * SIZE complains about a value being too small or too large for the request being answered.
	 * Technically similar to RANGE but applicable to blobs and other variable size fields.
	 */
	public static final String SIZE = "bad size";

	/**
	 * SUBTPF is reported when a subscript or a space separated format in a pseudo format has an unknown type name or similar error.
	 * Same as TYPE but for the utterly infamous PF c-strings.
	 */
	public static final String SUBTPF = "bad sub tpl format";

	/**
	 * TBLIDX means this table is an index and the operation is not allowed.
	 */
	public static final String TBLIDX = "table is an index";

	/**
	 * TOOLARGE represents the impossibility of allocating something too large for KF to go with.
	 */
	public static final String TOOLARGE = "too large for me";

	/**
	 * TOOLATE is reported when it is too late for the operation.
	 */
	public static final String TOOLATE = "now it's too late";

	/**
	 * TOOMANY is, again, reported as the lack of resources for KF or something alike, like the ltm request. Only things like requests are
	 * managed by Kive so a TOOMANY speaks of either leaked or too many memory chunks to handle the requests count.
	 */
	public static final String TOOMANY = "too many for me";

	/**
	 * TOOOLD is reported when a file is tried to be opened, already present in the file manager, and with a version that only has meaning to
	 * a stale or inferior replica controlled by a recently active, recent-past master.
	 */
	public static final String TOOOLD = "version too old";

	/**
	 * TOUT is copout error for execution time exceeded.
	 */
	public static final String TOUT = "timed out";

	/**
	 * TRUNC complains about an incomplete data packet or header that comes short on its expectations.
	 */
	public static final String TRUNC = "truncated";

	/**
	 * TYPE complains about a constant string or symbol being unexpected for the situation.
	 */
	public static final String TYPE = "bad type";

	/**
	 * VERS is complained about by a request which contains encoded information unknown to the receiver.
	 */
	public static final String VERS = "wrong version";

	/**
	 * WALK is reported for a bad walk.
	 */
	public static final String WALK = "bad walk";

	/**
	 * WRITE is received when there's data left to be written by a given fd and the user reported failure.
	 */
	public static final String WRITE = "write failed";

        /**
         * is() matches by substring, so a message built on one of the constants above stays
         * recognisable even with detail appended.
         */
        public Err(final String msg) {
                super(msg);
        }

        /**
         * Keeps t as the cause while the message remains the matchable text.
         */
        public Err(final String msg, final Throwable t) {
                super(msg, t);
        }

	/**
	 * RuntimeException(Throwable) uses t.toString() as the message, so is() then matches against
	 * the cause's class name and message. A null t leaves the message null.
	 */
	public Err(final Throwable t) {
		super(t);
	}

	/**
	 * is will tell whether the obj is not null and also the message is matched to the given e message
	 * @param e the object to evaluate with the given message
	 * @param msg the message that may be in the message obtained
	 * @return true if the obj is not null and the given message contains the message in the obj
	 */
	public static boolean is(final Exception e, final String msg) {
		// Returns false for a null exception, a null msg or a null message. The match is a
		// substring test, so some constants are indistinguishable: ALREADY and EXISTS are both
		// "already exists", and NOKEY and NOTUPLE are both "no such tuple". Some constants also
		// sit inside others. is(e, INVAL) matches a CHANGE error ("invalid change"), is(e, NOADDR)
		// matches NOADDRS ("no addresses"), and is(e, SERVER) matches NOSERVER ("no server").
		return e != null && msg != null && e.getMessage() != null && e.getMessage().contains(msg);
	}

	public boolean is(final String msg) {
		// Unlike the static form, this has no null checks: a null message, such as one from a null
		// cause, or a null msg throws NullPointerException.
		return getMessage().contains(msg);
	}

	/**
	 * A subtype, so conflicts can be caught apart from other Err by type; message matching with
	 * is() works as for any Err.
	 */
	public static class Conflict extends Err {
		public Conflict(final String msg) {
			super(msg);
		}

                public Conflict(final String msg, final Throwable t) {
                        super(msg, t);
                }

		public Conflict(final Throwable t) {
			super(t);
		}
	}
}
