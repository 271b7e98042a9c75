/*
 * Holds a table name together with a native tuple pointer and buffer size; next stops on a zero
 * pointer and otherwise delegates to Conn.ptsmsgnext.
 */
package kv;

public final class TMsg {
    public String tname; // [db.table]
    public long   ptr;  // tpl* ptr
    public int    msz;  // tpl* buf sz

    public TMsg() {}

    public TMsg(String tname, long ptr, int msz) {
        this.tname = tname;
        this.ptr = ptr;
        this.msz = msz;
    }

    public boolean next() {
        if (this.ptr == 0)
            return false;
        return Conn.ptsmsgnext(this);
    }
}
