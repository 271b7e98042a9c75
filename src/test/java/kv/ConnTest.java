/*
 * Exercises the kv client through static Conn calls on one connection, dialled once before every
 * test. The tests cover formats, tuple packing, tables, transactions, keyed reads, scans, blobs,
 * sequences, meta files, JSON fields, programs and query plans, plus the Err, LEndian and Bytes
 * helpers. Every test shares the engine and the counter n, which gives each test its own table,
 * sequence or file name. Tables are created inside a transaction that is then aborted, and the
 * tests still use them afterwards. Rows that later transactions must see go through put, which
 * commits. Failures arrive as Err and are matched by their text.
 */
package kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** kv's jobs through Conn, dialled as kv.Example dials, on the engine's stand-in (libkv). */
public class ConnTest {

  /**
   * Shared by every test and bumped on each use, so names such as t0, t1 and seq2 never repeat
   * within a run.
   */
  private static int n;

  @BeforeClass public static void dial() {
    // The connection is dialled once for the whole class and passes the three .None arguments to
    // Ops.
    Conn.dial("127.0.0.1!9766", new Conn.Ops(new LTM.None(), new Log.None(), new Rec.None()));
  }

  /** A fresh table "tN" of format l[k1]s[k0]s, names id, name, val. */
  private static String table() {
    return table("l[k1]s[k0]s", "id", "name", "val");
  }

  /** A fresh table of the given format and names; it outlives the aborted transaction. */
  private static String table(String ufmt, String... names) {
    // For example, the third call yields "t2".
    String t = "t" + n++;
    long tid = Conn.begin();
    Conn.newTbl(tid, t, Conn.newTplFmt(tid, ufmt), names, 64);
    Conn.abort(tid);
    return t;
  }

  private static void put(String t, Object[]... rows) {
    long tid = Conn.begin();
    // All rows go into one transaction with the table's current format and are committed together,
    // so each later transaction sees them.
    for (Object[] r : rows) Conn.ins(tid, t, Conn.tblTplFmt(t), r);
    Conn.commit(tid);
  }

  private static void expectErr(String text, Runnable r) {
    try {
      r.run();
      fail("expected Err " + text);
    } catch (Err e) {
      // Err.is matches text contained in the message, as errLEndianAndBytesRules shows with "no
      // such table: x".
      assertTrue(e.getMessage(), Err.is(e, text));
    }
  }

  @Test public void formatsKeepKeyOrderAndOptions() {
    // Transaction 0 is passed for these format calls, which need no open transaction here.
    TplFmt.Id id = Conn.newTplFmt(0, "l[ks2h]h[ks1H]s[k0i]s[x]r[30.20]");
    TplFmt f = id.getFmt();
    assertEquals(3, f.nkey);
    // The kv order sorts key fields by their k number: the k0 field is user field 2, k1 is field 1
    // and k2 is field 0. Non-key fields 3 and 4 keep their places. This mapping is its own
    // inverse, so kv2u and u2kv are equal.
    assertArrayEquals(new short[] {2, 1, 0, 3, 4}, f.kv2u);
    assertArrayEquals(new short[] {2, 1, 0, 3, 4}, f.u2kv);
    // fld is indexed in kv order, so fld[0] describes the k0 field, and the ndec of 20 checked
    // below comes from the ".20" in the last field.
    assertEquals(FldFmt.Tstr, f.fld[0].typ);
    assertTrue((f.fld[0].flags & FldFmt.TNocase) != 0);
    assertTrue((f.fld[2].flags & FldFmt.THash) != 0);
    assertEquals(FldFmt.Tsblob, f.fld[3].typ);
    assertEquals(FldFmt.Tldec, f.fld[4].typ);
    assertEquals(20, f.fld[4].ndec);
    assertEquals("l[ks2h]h[ks1H]s[k0i]s[x]r[30.20]", f.ufmt);
    // The Id's toString is itself a format text that newTplFmt accepts, and it gives back the same
    // types and flags.
    TplFmt g = Conn.newTplFmt(0, id.toString()).getFmt();
    assertArrayEquals(f.kv2u, g.kv2u);
    for (int i = 0; i < f.nflds; i++) {
      assertEquals(f.fld[i].typ, g.fld[i].typ);
      assertEquals(f.fld[i].flags, g.fld[i].flags);
    }
    // The sub-format keeps user fields 0 and 3 with one key field, and its second slot holds field
    // 3's Tsblob.
    TplFmt sub = Conn.newSubTplFmt(0, id, (short) 1, new short[] {0, 3}).getFmt();
    assertEquals(1, sub.nkey);
    assertEquals(FldFmt.Tsblob, sub.fld[1].typ);
    // The index format puts the listed field first (fld[0] is Tsblob) and has 4 key fields, one
    // more than the table's 3.
    TplFmt idx = Conn.newIdxTplFmt(0, id, (short) 1, new short[] {3}).getFmt();
    assertEquals(4, idx.nkey);
    assertEquals(FldFmt.Tsblob, idx.fld[0].typ);
    // Setting bit 0x80 on a raw type byte gives a field whose flags are exactly TDelta.
    TplFmt kv = new TplFmt.Id(new byte[] {FldFmt.Tstr, FldFmt.Tlong, (byte) (FldFmt.Tint | 0x80)}, 2).getFmt();
    assertEquals(FldFmt.TDelta, kv.fld[2].flags);
    assertEquals("kvfmt<sli>", new TplFmt.Id(new byte[] {FldFmt.Tstr, FldFmt.Tlong, FldFmt.Tint}, 2).toString());
    // An unclosed bracket makes newTplFmt fail with "bad format".
    expectErr("bad format", () -> Conn.newTplFmt(0, "l[k1"));
  }

  @Test public void tuplesRoundTripEveryType() {
    TplFmt.Id id = Conn.newTplFmt(0, "s[k0]bchiftyldwr[10.3]z[30.20]mgqkPRje");
    int date = Tpl.dateToField(2024, 2, 29), time = Tpl.timeToField(13, 5, 7);
    long ts = Tpl.timeStampToField(1700000000L, 5);
    // v holds one value per format field in order, ending with a null, so every type goes through
    // pack and unpack.
    Object[] v = {"k", true, (byte) 7, (short) -3, 42, 1.5f, time, date, 1L << 40, 2.25, ts, 128.123,
        new BigDecimal("1234567891011.12345678000000000000"), new byte[] {1, 2}, new long[] {1, -2},
        new double[] {0.5}, new String[] {"a", ""}, new double[] {1, 2}, new double[] {1, 2, 3, 4},
        "{\"a\":1}".getBytes(), null};
    Tpl.Hdr hdr = new Tpl.Hdr();
    // The 9 passed to pack comes back in hdr.ts on unpack.
    Object[] back = Tpl.unpack(id, hdr, Tpl.pack(id, 0, 9, v));
    assertEquals(9, hdr.ts);
    // deepToString compares nested arrays by their contents, which plain equals on Object[] would
    // not do.
    assertEquals(Arrays.deepToString(v), Arrays.deepToString(back));
    assertEquals(13, Tpl.timeFieldHours((Integer) back[6]));
    assertEquals(1700000000L, Tpl.timeStampFieldSeconds((Long) back[10]));
    // Tpl.Ignore survives the round trip as the same marker.
    Object[] ign = Tpl.unpack(id, null, Tpl.pack(id, null, new Object[] {"k", Tpl.Ignore}));
    assertEquals(Tpl.Ignore, ign[1]);
    // Min and Max are compared by identity, so unpack must return the shared objects themselves.
    assertTrue(Tpl.Min == Tpl.unpack(id, null, Tpl.pack(id, null, Tpl.Min)));
    assertTrue(Tpl.Max == Tpl.unpack(id, null, Tpl.pack(id, null, Tpl.Max)));
    TplFmt.Id kvid = new TplFmt.Id(new byte[] {FldFmt.Tstr, FldFmt.Tlong}, 1);
    byte[] t1 = Tpl.pack(kvid, null, new Object[] {"a", 1L}), t2 = Tpl.pack(kvid, null, new Object[] {"b", 2L});
    // The stream header is 'T', 'F', one byte, a 4-byte int and two type bytes, which makes the 9
    // bytes counted in both the buffer size and the expected return.
    java.nio.ByteBuffer tf = java.nio.ByteBuffer.allocate(9 + t1.length + t2.length + 48 + t1.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    tf.put((byte) 'T').put((byte) 'F').put((byte) 1).putInt(2).put((byte) FldFmt.Tstr).put((byte) FldFmt.Tlong).put(t1).put(t2);
    tf.putInt(48).put(new byte[44]).put(t1); // a tuple of no fields ends the stream
    List<Object[]> list = new ArrayList<>();
    // unpack returns the offset where it stopped: 9 + t1.length + t2.length, just before the
    // 48-byte record that ends the stream.
    assertEquals(9 + t1.length + t2.length, Tpl.unpack(tf.array(), 0, 0, list));
    assertEquals("[[a, 1], [b, 2]]", Arrays.deepToString(list.toArray()));
    // 1e20 is placed at index 11, a decimal field, and does not fit there, so pack fails with "bad
    // decimal".
    expectErr("bad decimal", () -> Tpl.pack(id, null, new Object[] {"k", null, null, null, null, null, null,
        null, null, null, null, 1e20}));
  }

  @Test public void tablesReportAndChange() {
    String t = table();
    assertTrue(Arrays.asList(Conn.tbls()).contains(t));
    assertArrayEquals(new String[] {"id", "name", "val"}, Conn.tblFlds(t));
    assertEquals("l[k1]s[k0]s", Conn.tblTplFmt(t).getFmt().ufmt);
    // A fresh table reports one tblRegs entry and no indexes.
    assertEquals(1, Conn.tblRegs(t).length);
    assertEquals(0, Conn.tblIdxList(t).length);
    long tid = Conn.begin();
    // tblTplFmt takes no transaction, yet it already reports the four fields that chgTbl added in
    // the open one.
    Conn.chgTbl(tid, t, Conn.newTplFmt(tid, "l[k1]s[k0]sl"), new Conn.TblCfg(new String[] {"id", "name", "val", "n"}, 64));
    assertEquals(4, Conn.tblTplFmt(t).getFmt().nflds);
    expectErr("already exists", () -> Conn.newTbl(tid, t, Conn.tblTplFmt(t), new String[] {"a"}, 1));
    Conn.renTbl(tid, t, t + "r");
    // After renTbl, the old name fails with "no such table".
    expectErr("no such table", () -> Conn.tblTplFmt(t));
    Conn.delTbl(tid, t + "r");
    assertTrue(!Arrays.asList(Conn.tbls()).contains(t + "r"));
    Conn.abort(tid);
  }

  @Test public void transactionsCommitAbortForkAndGroups() {
    String t = table();
    TplFmt.Id f = Conn.tblTplFmt(t);
    long tid = Conn.begin();
    Conn.ins(tid, t, f, new Object[] {"gone", 1L, "x"});
    // An insert is visible to its own transaction; after abort, the next transaction reads null
    // for that key.
    assertEquals("x", Conn.get(tid, t, f, new Object[] {"gone", 1L})[2]);
    Conn.abort(tid);
    long other = Conn.begin();
    assertNull(Conn.get(other, t, f, new Object[] {"gone", 1L}));
    Conn.ins(other, t, f, new Object[] {"kept", 1L, "y"});
    // The fork sees its parent's uncommitted insert, and discarding the fork leaves the parent
    // able to commit.
    long fork = Conn.fork(other);
    assertEquals("y", Conn.get(fork, t, f, new Object[] {"kept", 1L})[2]);
    Conn.discard(fork);
    // Commit returns more than 1 for a transaction that wrote rows and exactly 1 for an empty one.
    assertTrue(Conn.commit(other) > 1);
    long empty = Conn.begin();
    assertEquals(1, Conn.commit(empty));
    long bg = Conn.begin();
    Conn.ins(bg, t, f, new Object[] {"bg", 1L, "z"});
    int phase = 0;
    // committing is fed its previous phase until it returns 0, for at most 10 rounds; phase must
    // be 0 afterwards, or the background commit did not finish.
    for (int i = 0; i < 10 && (phase = Conn.committing(bg, phase, true)) != 0; i++) {
      // until done
    }
    assertEquals(0, phase);
    long gid = Conn.beginGrp();
    long g = Conn.begin();
    // A new transaction sees bg's row, which proves the stepped commit took effect.
    assertEquals("z", Conn.get(g, t, f, new Object[] {"bg", 1L})[2]);
    Conn.setStartTS(g, Conn.startTS(g) + 1);
    Conn.abort(g);
    Conn.endGrp(gid);
  }

  @Test public void rowsByKeyWithFlags() {
    String t = table();
    TplFmt.Id f = Conn.tblTplFmt(t);
    put(t, new Object[] {"a", 1L, "one"}, new Object[] {"b", 2L, "two"});
    long tid = Conn.begin();
    // TPLuniq fails on a key that exists, and TPLupd fails on one that does not.
    expectErr("already exists", () -> Conn.ins(tid, t, f, new Object[] {"a", 1L, "x"}, Tpl.TPLuniq));
    expectErr("no such tuple", () -> Conn.ins(tid, t, f, new Object[] {"c", 3L, "x"}, Tpl.TPLupd));
    Conn.del(tid, t, f, new Object[] {"a", 1L});
    assertNull(Conn.get(tid, t, f, new Object[] {"a", 1L}));
    assertEquals("two", Conn.getMid(tid, t, f, new Object[] {"b", 2L})[2]);
    assertEquals("two", Conn.getForUpd(tid, t, f, new Object[] {"b", 2L})[2]);
    Conn.ins(tid, t, f, new Object[] {"c", 3L, "three"});
    // Min and Max used as keys return the first and last rows; because "a" was deleted above in
    // this transaction, the first row is "b".
    assertEquals("two", Conn.get(tid, t, f, Tpl.Min)[2]);
    assertEquals("three", Conn.get(tid, t, f, Tpl.Max)[2]);
    String empty = table();
    assertNull(Conn.get(tid, empty, Conn.tblTplFmt(empty), Tpl.Min));
    // The batch get keeps the key order and leaves null where a key is missing, here the deleted
    // "a".
    Object[][] got = Conn.get(tid, t, f, new Object[][] {{"a", 1L}, {"b", 2L}}, (Conn.GetOpts) null, (Tpl.Hdr[]) null);
    assertNull(got[0]);
    assertEquals("two", got[1][2]);
    int gs = Conn.startGets(tid, t, null, f, new Object[][] {{"b", 2L}}, null);
    Object[][] res = new Object[1][];
    // getsDone returns how many results it filled into res, here 1.
    assertEquals(1, Conn.getsDone(tid, gs, f, null, res));
    assertEquals("two", res[0][2]);
    Conn.commit(tid);
    String nc = table("s[k0i]l", "s", "v");
    put(nc, new Object[] {"\u00d1o\u00f1o", 5L});
    long tid2 = Conn.begin();
    // The lookup key differs from the stored one only in the case of its first letter, and the row
    // is still found through the key field, as with the TNocase flag checked in
    // formatsKeepKeyOrderAndOptions.
    assertEquals(5L, Conn.get(tid2, nc, Conn.tblTplFmt(nc), new Object[] {"\u00f1o\u00f1o"})[1]);
    Conn.abort(tid2);
  }

  private static List<Object> scanKeys(long tid, String t, String idx, Conn.ScanOpts so, int flags) {
    List<Object> keys = new ArrayList<>();
    TplFmt.Id f = Conn.tblTplFmt(t);
    int sid = idx == null ? Conn.scan(tid, t, so, flags) : Conn.scan(tid, t, idx, so, flags);
    // Each row is reduced to its first two fields joined, such as "a1", and after scanDone the
    // same scan id must fail.
    for (Object[] r; (r = Conn.scanNext(tid, sid, f)) != null; ) keys.add(r[0] + "" + r[1]);
    Conn.scanDone(tid, sid);
    final int done = sid;
    expectErr("no such scan", () -> Conn.scanNext(tid, done, f));
    return keys;
  }

  @Test public void scansBoundsIntervalsReverseIndexAndLimits() {
    String t = table();
    TplFmt.Id f = Conn.tblTplFmt(t);
    put(t, new Object[] {"a", 1L, "z"}, new Object[] {"a", 2L, "y"}, new Object[] {"b", 1L, "x"}, new Object[] {"c", 1L, "w"});
    long tid = Conn.begin();
    assertEquals(Arrays.asList("a1", "a2", "b1", "c1"), scanKeys(tid, t, null, null, 0));
    Conn.ScanOpts so = new Conn.ScanOpts(f, new Object[] {"a", 2L}, new Object[] {"c", 1L});
    // By default the lower bound is inclusive and the upper bound exclusive, so a2 to c1 yields a2
    // and b1; with ScanExclMin | ScanInclMax it yields b1 and c1.
    assertEquals(Arrays.asList("a2", "b1"), scanKeys(tid, t, null, so, 0));
    assertEquals(Arrays.asList("b1", "c1"), scanKeys(tid, t, null, so, Conn.ScanExclMin | Conn.ScanInclMax));
    assertEquals(Arrays.asList("c1", "b1", "a2", "a1"), scanKeys(tid, t, null, null, Conn.ScanReverse));
    so = new Conn.ScanOpts(f, new Object[] {"a"}, new Object[] {"b"});
    // Bounds with fewer values than the key act as prefixes, so "a" up to "b" yields both "a"
    // rows.
    assertEquals(Arrays.asList("a1", "a2"), scanKeys(tid, t, null, so, 0));
    so = new Conn.ScanOpts();
    so.ptpfid = f;
    // The first interval, from a2 up to "b", gives a2; the second, from "c" to "c" with
    // ScanInclMax, gives c1.
    so.pkeys = new Conn.ScanIval[] {new Conn.ScanIval(new Object[] {"a", 2L}, new Object[] {"b"}, 0),
        new Conn.ScanIval(new Object[] {"c"}, new Object[] {"c"}, Conn.ScanInclMax)};
    assertEquals(Arrays.asList("a2", "c1"), scanKeys(tid, t, null, so, 0));
    int sid = Conn.scan(tid, t, null, 0);
    // The ByteBuffer overload returns all 4 rows in one batch, and the next call returns null.
    assertEquals(4, Conn.scanNext(tid, sid, java.nio.ByteBuffer.allocateDirect(4096)).size());
    assertNull(Conn.scanNext(tid, sid, java.nio.ByteBuffer.allocateDirect(4096)));
    Conn.scanDone(tid, sid);
    so = new Conn.ScanOpts();
    so.nskip = 1;
    so.nvals = 2;
    // Skipping 1 and taking 2 of a1, a2, b1, c1 leaves a2 and b1.
    assertEquals(Arrays.asList("a2", "b1"), scanKeys(tid, t, null, so, 0));
    Conn.IdxCfg cfg = new Conn.IdxCfg(1, new short[] {2});
    Conn.newIdx(tid, t, "byval", cfg, 0);
    // The index is on field 2, whose values are z, y, x and w, so ascending order of val gives c1,
    // b1, a2, a1.
    assertEquals(Arrays.asList("c1", "b1", "a2", "a1"), scanKeys(tid, t, "byval", new Conn.ScanOpts(f, null, null), 0));
    expectErr("already exists", () -> Conn.newIdx(tid, t, "byval", cfg, 0));
    assertEquals(FldFmt.Tstr, Conn.idxTplFmt(t, "byval").getFmt().fld[0].typ);
    Conn.delIdx(tid, t, "byval");
    assertEquals(0, Conn.tblIdxList(t).length);
    Conn.abort(tid);
  }

  @Test public void blobsInPartsAndWhole() {
    String t = table("s[k0]s[x]", "k", "b");
    TplFmt.Id f = Conn.tblTplFmt(t);
    long tid = Conn.begin();
    Object[] row = {"r", 0L};
    Conn.ins(tid, t, f, row);
    // The blob goes to field 1 of the inserted row, and its two parts are read back joined in
    // write order.
    int add = Conn.addBlob(tid, t, f, row, 1);
    Conn.addBlobData(tid, add, "part one, ".getBytes());
    Conn.addBlobData(tid, add, "part two".getBytes());
    Conn.addBlobDone(tid, add);
    Conn.commit(tid);
    long r = Conn.begin();
    int get = Conn.getBlob(r, t, f, row, 1);
    StringBuilder sb = new StringBuilder();
    // getBlobData returns chunks until it returns null, which ends the read.
    for (byte[] d; (d = Conn.getBlobData(r, get, 0)) != null; ) sb.append(new String(d));
    Conn.getBlobDone(r, get);
    assertEquals("part one, part two", sb.toString());
    // Inside transaction r, addFullBlob replaces the committed blob, and getFullBlob already sees
    // "whole".
    Conn.addFullBlob(r, t, f, row, 1, "whole".getBytes());
    assertEquals("whole", new String(Conn.getFullBlob(r, t, f, row, 1)));
    Conn.abort(r);
    // A blob can only be added to an existing row; a missing key fails with "no such tuple".
    expectErr("no such tuple", () -> Conn.addBlob(Conn.begin(), t, f, new Object[] {"none", 0L}, 1));
  }

  @Test public void sequencesCountAndReset() {
    long tid = Conn.begin();
    String s = "seq" + n++;
    Conn.newSeq(tid, s, 5, 1, 10, 1, null);
    // From the results, the sequence starts at 10 and steps by 5: 10, then 15. curSeq repeats 15
    // without advancing, and after resetSeq to 100 the next value is 100.
    assertEquals(10, Conn.getSeq(tid, s));
    assertEquals(15, Conn.getSeq(tid, s));
    assertEquals(15, Conn.curSeq(tid, s));
    Conn.resetSeq(tid, s, 100);
    assertEquals(100, Conn.getSeq(tid, s));
    Conn.delSeq(tid, s);
    expectErr("no such sequence", () -> Conn.getSeq(tid, s));
    Conn.abort(tid);
  }

  @Test public void metaFilesEnumsAndLeases() {
    String t = table();
    long tid = Conn.begin();
    String u = "/u/f" + n++;
    Conn.metaWrite(tid, u, "hi".getBytes());
    // Writing "yo" at offset 4 after the 2-byte "hi" leaves zero bytes at 2 and 3, and the later
    // write at offset 0 replaces only the first byte.
    Conn.metaWrite(tid, u, "yo".getBytes(), 4);
    assertArrayEquals("hi\0\0yo".getBytes(), Conn.metaRead(tid, u));
    Conn.metaWrite(tid, u, "X".getBytes(), 0);
    assertArrayEquals("Xi\0\0yo".getBytes(), Conn.metaRead(tid, u));
    // metaUsrFiles lists the name without its "/u/" prefix, hence substring(3).
    assertTrue(Arrays.asList(Conn.metaUsrFiles()).contains(u.substring(3)));
    Conn.metaEnum(tid, t, 0, new String[] {"red", "green"});
    // Enum strings get indices in the order given: red is 0 and green is 1.
    assertEquals(1, Conn.metaEnumVal(t, 0, "green"));
    assertEquals("red", Conn.metaEnumString(t, 0, 0));
    int lid = Conn.lease(tid, "/lk" + t, 100);
    long other = Conn.begin();
    // While tid holds the lease, another transaction gets "not now"; once tid renews with 0, the
    // other transaction obtains a non-zero lease id.
    expectErr("not now", () -> Conn.lease(other, "/lk" + t, 100));
    Conn.renew(tid, lid, 0);
    assertNotEquals(0, Conn.lease(other, "/lk" + t, 100));
    Conn.abort(other);
    Conn.abort(tid);
  }

  @Test public void jsonFieldsAndSelectors() {
    String t = table("s[k0]j", "k", "doc");
    TplFmt.Id f = Conn.tblTplFmt(t);
    long tid = Conn.begin();
    byte[] packed = Conn.packJSON(f, 1, "{\"addr\": \"x\", \"n\": 1}");
    // packJSON and unpackJSON give back the text exactly, spacing included.
    assertEquals("{\"addr\": \"x\", \"n\": 1}", Conn.unpackJSON(f, 1, packed));
    Conn.ins(tid, t, f, new Object[] {"k", "{\"addr\": {\"c\": 2}}"});
    TplFmt.Id sub = Conn.newSubTplFmt(tid, f, (short) 1, new short[] {0, 1}, new String[] {"", ".addr"});
    Object[] got = Conn.get(tid, t, f, new Object[] {"k"}, new Conn.GetOpts(sub));
    // The ".addr" selector on field 1 returns only that member, as compact JSON bytes with no
    // spaces.
    assertEquals("{\"c\":2}", new String((byte[]) got[1]));
    Conn.abort(tid);
  }

  @Test public void programTextIsBuiltAndReadBack() {
    String t = table();
    long tid = Conn.begin();
    NP np = Conn.newPrg(tid, t);
    expectErr("must call beginText", () -> np.begin(NP.NPFpred));
    np.beginText();
    expectErr("bad function type", () -> np.begin(0));
    expectErr("not defining a function", np::end);
    np.begin(NP.NPFpred);
    expectErr("already defining a function", () -> np.begin(NP.NPFpred));
    np.addOp(0x9, 7L);
    int j = np.addJump(0x5C);
    expectErr("dangling jmps", np::end);
    np.setJump(j);
    expectErr("no pending jmps", () -> np.setJump(j));
    expectErr("this op can't use addOp", () -> np.addOp(0x8));
    np.end();
    np.endText();
    byte[] text = np.textBytes();
    assertEquals(np.textSize(), text.length);
    assertEquals(0x6E707269, LEndian.getInt(text, 0));
    assertTrue(np.eval(Conn.tblTplFmt(t), new Object[] {"a", 1L, "v"}));
    assertTrue(np.eval(Conn.tblTplFmt(t), new Object[] {"a", 1L, "v"},
        Conn.newTplFmt(tid, "l[k0]"), new Object[] {5L}));
    np.delete();
    Conn.abort(tid);
  }

  @Test public void queryPlanNodesLinkAndParamBlockFollows() {
    Qplan qp = new Qplan();
    Qplan.BaseTbl base = qp.addBaseTbl("t");
    Qplan.HashTbl hash = qp.addHashTbl(base.getStart(), new short[] {0, 1}, 64);
    // codeLen is taken before relopbegin, which appends the parameter block to qp's bytes.
    int codeLen = qp.getBytes().length;
    long id = Conn.relopbegin(0, qp, new byte[][] {{7}, {8, 9}});
    byte[] plan = qp.getBytes();
    assertEquals(Qplan.MAGIC, LEndian.getInt(plan, 4));
    assertEquals(hash.getStart(), LEndian.getShort(plan, 8));
    assertEquals(codeLen, LEndian.getShort(plan, 10));
    // The int at offset 0 totals the code plus the parameter block: 4 bytes, then 4 + 1 and 4 + 2
    // for the parameters {7} and {8, 9}.
    assertEquals(codeLen + 4 + (4 + 1) + (4 + 2), LEndian.getInt(plan, 0));
    int h = hash.getStart();
    // The hash node stores the base node's start at offset 11 and the offset of its key list at
    // 15, and the key list reads 1 at offset 2.
    assertEquals(base.getStart(), LEndian.getShort(plan, h + 11));
    int keys = LEndian.getShort(plan, h + 15);
    assertEquals(1, LEndian.getShort(plan, keys + 2));
    // relopnext returns null here, with no row produced for this plan.
    assertNull(Conn.relopnext(id, Conn.tblTplFmt(table()), null, null));
    Conn.relopdone(id);
  }

  @Test public void errLEndianAndBytesRules() {
    Err e = new Err("no such table: x");
    assertTrue(e.is("no such table"));
    assertTrue(!Err.is(new RuntimeException("other"), "no such table"));
    byte[] b = new byte[16];
    LEndian.putInt(b, 0, 0x01020304);
    // Little-endian puts the lowest byte first, so 0x01020304 starts with 4.
    assertEquals(4, b[0]);
    assertEquals(0x01020304, LEndian.getInt(b, 0));
    LEndian.putLong(b, 8, -2L);
    assertEquals(-2L, LEndian.getLong(b, 8));
    // getDec turns {0, 123} into the text "123".
    assertEquals("123", LEndian.getDec(new int[] {0, 123}, 0));
    Bytes bs = new Bytes();
    for (int i = 0; i < 1000; i++) bs.putInt(i);
    // Bytes grows as needed: 1000 ints take 4000 bytes, and getInt reads by byte offset, so 4 *
    // 999 returns the last int, 999.
    assertEquals(999, bs.getInt(4 * 999));
    assertEquals(4000, bs.getBytes().length);
  }
}
