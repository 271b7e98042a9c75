package kv;

/**
 * Thin interface for logging transaction messages.
 * <p>
 * A standard class is supplied that implements no logging.
 * Applications can supply their own logging classes if desired.
 */
public final class Log {

    /**
     * For usage example see class None.
     */
    public static interface Ops {
	/**
	 * Log a message.
	 *
	 * @param tid transaction id
	 * @param msg transaction message.
	 * @param mid message id within msg.
	 * */
	public void addMsg(long tid, TMsg msg, long mid);

	/** Sends the logged messages of a transaction. */
	public void sendMsgs(long tid);

	/**
	 * Log a blob message.
	 *
	 * @param tid transaction id
	 * @param msg transaction message.
	 * @param mid message id within msg.
	 */
	public void sendBlobMsg(long tid, TMsg msg, long mid);

	/** Drops the logged messages of a transaction. */
	public void dropMsgs(long tid);

	public void close();

	/**
	 * Log a meta message
	 *
	 * @param tid The transaction id
	 * @param fnm the table name
	 * @param seg number of the updated segment.
	 * @param buf the new data.
	 */
	public void addMetaMsg(long tid, String fnm, long seg, byte buf[]);
    }

    /** Log that does not log. */
    public static class None implements Ops {
	/**
	 * Every method of None is empty, so all messages, blob messages and meta messages are
	 * discarded.
	 */
	public void addMsg(long tid, TMsg msg, long mid) {
	}

	public void sendMsgs(long tid) {
	}

	public void sendBlobMsg(long tid, TMsg msg, long mid) {
	}

	public void dropMsgs(long tid) {
	}

	public void close() {
	}

	/**
	 * buf is ignored.
	 */
	public void addMetaMsg(long tid, String fnm, long seg, byte buf[]) {
	}
    }
}
