package kv;

/**
 * The table name in db.table form together with its hash.
 */
public final class TKey {
    public String tname;  // db.table
    long   hash; // tbl-hash
}
