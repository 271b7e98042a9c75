/*
 * Stand-in for the native engine "kv" (libkv with its servers kvds and kvms), which can't be had
 * here. libkv.so's stand-in (stubs/kv) forwards every native of Conn and Tpl to the static method
 * of the same name here. The data lives in this process's memory: tables keep rows by key,
 * transactions keep pending writes that their own reads see, apply them at commit and drop them at
 * abort; meta changes apply at once. What belongs to the engine alone (its program language, query
 * plans, replication, users, logging) gets the plainest answer that lets the Java go on.
 * See shared/kv-natives.md for the contract.
 */
package kv;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.garnolin.shaded.com.fasterxml.jackson.databind.JsonNode;
import com.garnolin.shaded.com.fasterxml.jackson.databind.ObjectMapper;

final class Engine {

  // ---------------------------------------------------------------- state

  private static Object[] minSentinel, maxSentinel;
  private static byte[] none = Tpl.None;
  private static String[] maddrs = new String[0];
  private static final String DS = "mem";
  private static long clock = 100;
  private static long gen = 0;
  private static final Map<Integer, Fmt> fmts = new HashMap<>();
  private static final Map<String, Table> tables = new LinkedHashMap<>();
  private static final Map<Long, Tx> txs = new HashMap<>();
  private static final Map<String, byte[]> ufiles = new TreeMap<>();
  private static final Map<String, Seq> seqs = new TreeMap<>();
  private static final Map<Integer, Prg> prgs = new HashMap<>();
  private static final Map<Integer, Lease> leases = new HashMap<>();
  private static final List<String> changes = new ArrayList<>();
  private static final Map<Integer, Object> handles = new HashMap<>();
  private static final ObjectMapper json = new ObjectMapper();
  private static final sun.misc.Unsafe unsafe = unsafe();

  private static int next() {
    return (int) ++gen;
  }

  /** A format: the layout TplFmt computes, plus where each field comes from in its parent. */
  private static final class Fmt {
    TplFmt tf;
    String[] jdefs;
    int[] src;          // parent kv field of each field (sub and index formats)
    String[] sel;       // JSON selector of each field, or null
  }

  private static final class Row {
    Object[] vals;
    long ts;
    Map<Integer, byte[]> blobs = new HashMap<>();

    Row(Object[] vals, long ts) {
      this.vals = vals;
      this.ts = ts;
    }
  }

  private static final class Index {
    String name;
    int flags;
    Fmt fmt;
    short[] idx;
  }

  private static final class Table {
    String name;
    Fmt fmt;
    String[] names;
    long avgtsz, bloomsz;
    byte[][] splits;
    int flags;
    byte[] aux = new byte[0];
    Map<String, Index> idxs = new LinkedHashMap<>();
    Map<Integer, String[]> enums = new HashMap<>();
    TreeMap<Object[], Row> rows;
  }

  /** A pending add: a row (or its deletion) and the blobs written for it in this transaction. */
  private static final class Add {
    Table t;
    Object[] vals;
    int flags;
    long ts;
    Map<Integer, byte[]> blobs = new HashMap<>();
  }

  private static final class Tx {
    long tid, ts, sts, xid, ctime, atime;
    int flags;
    String uid = "";
    Tx parent;
    List<Add> adds = new ArrayList<>();
    Map<Long, Add> staged = new HashMap<>();
    long[] stats = new long[3 * Conn.NST];
  }

  private static final class Seq {
    long inc, value;
    boolean started;
  }

  private static final class Prg {
    byte[] text = new byte[0];
    long addr;
  }

  private static final class Lease {
    String path;
    long tid;
  }

  private static final class Scan {
    List<byte[]> rows;
    int pos;
    TplFmt.Id fmt;
  }

  /** A blob being added (to add's field fld), or being read (up to done). */
  private static final class BlobOp {
    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    Add add;
    int fld;
    boolean done;
  }

  private static sun.misc.Unsafe unsafe() {
    try {
      Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      return (sun.misc.Unsafe) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void changed(String what) {
    changes.add(what);
    Engine.class.notifyAll();
  }

  private static Tx tx(long tid) {
    Tx t = txs.get(tid);
    if (t == null) {
      throw new Err("no such tid " + tid);
    }
    return t;
  }

  /** A new id ∉ {0, -1} for a gets batch, blob, scan or result. */
  private static int newHandle(Object o) {
    int id = next();
    handles.put(id, o);
    return id;
  }

  /** The object behind id, of class c; remove drops it. */
  private static <T> T handle(long id, Class<T> c, String what, boolean remove) {
    Object o = handles.get((int) id);
    if (!c.isInstance(o)) {
      throw new Err("no such " + what + " " + id);
    }
    if (remove) {
      handles.remove((int) id);
    }
    return c.cast(o);
  }

  private static Table table(String path) {
    String name = path.startsWith("/tbl/") ? path.substring(5) : path;
    Table t = tables.get(name);
    if (t == null) {
      throw new Err("no such table: " + name);
    }
    return t;
  }

  private static Index index(Table t, String name) {
    Index i = t.idxs.get(name);
    if (i == null) {
      throw new Err("no such index: " + name);
    }
    return i;
  }

  // ---------------------------------------------------------------- lifecycle and control

  static synchronized void setnataddr(String nataddr) {
  }

  static synchronized void ptsinit(String version, String[] maddrs, String grpaddr, String grpname, int grpretry) {
    Engine.maddrs = maddrs == null ? new String[0] : maddrs.clone();
  }

  static synchronized void grpinit(String version, String grpaddr, String grpname, int grpretry) {
  }

  static synchronized void grpTerm() {
  }

  static synchronized String[] grpChanges() {
    return new String[0];
  }

  static synchronized void grpSend(String body) {
  }

  static synchronized String[] grpMembers() {
    return new String[] {DS};
  }

  static synchronized void setlogaddr(String addr, long flags) {
  }

  static synchronized String logerr() {
    return "";
  }

  static synchronized String[] txctl(String cmd, String[] args) {
    return new String[0];
  }

  static synchronized void authena(boolean ena) {
  }

  static synchronized void permena(boolean ena) {
  }

  static synchronized void kvclose() {
    tables.clear();
    txs.clear();
    fmts.clear();
    ufiles.clear();
    seqs.clear();
    prgs.clear();
    leases.clear();
    handles.clear();
  }

  static synchronized void setbbuf(ByteBuffer gbuf, ByteBuffer lbuf, int cap) {
  }

  static synchronized void setenv(String name, String value) {
  }

  static synchronized void setign(Object ig, Object[] min, Object[] max, Object none) {
    minSentinel = min;
    maxSentinel = max;
    Engine.none = (byte[]) none;
  }

  // ---------------------------------------------------------------- transactions

  static synchronized long ptsnewgrp(long x) {
    return next();
  }

  static synchronized void ptsdelgrp(long gid) {
  }

  static synchronized long ptsstart(long tid, long ts, long xid, long gid, int flags) {
    Tx t = new Tx();
    t.tid = next();
    if ((flags & 0x100) != 0) {
      t.parent = tx(tid);
    }
    t.ts = t.sts = ts != 0 ? ts : clock;
    t.xid = xid;
    t.flags = flags;
    t.ctime = t.atime = System.currentTimeMillis();
    txs.put(t.tid, t);
    return t.tid;
  }

  static synchronized int txflags(long tid) {
    return tx(tid).flags;
  }

  static synchronized long txsts(long tid) {
    return tx(tid).sts;
  }

  static synchronized void txsetsts(long tid, long sts) {
    tx(tid).sts = sts;
  }

  static synchronized long getdssts() {
    return clock;
  }

  static synchronized void txsetxid(long tid, long xid) {
    tx(tid).xid = xid;
  }

  static synchronized void txsetuid(long tid, String uid) {
    tx(tid).uid = uid;
  }

  static synchronized String txuid(long tid) {
    return tx(tid).uid;
  }

  static synchronized void txstats(long tid, long[] stats) {
    long[] s = tx(tid).stats;
    System.arraycopy(s, 0, stats, 0, Math.min(s.length, stats.length));
  }

  static synchronized void txsizes(long tid, long[] sizes) {
    Tx t = tx(tid);
    long[] v = {t.adds.size(), 0, t.adds.size()};
    for (Add a : t.adds) {
      v[1] += Tpl.pack(idOf(a.t.fmt), null, a.vals).length;
    }
    System.arraycopy(v, 0, sizes, 0, Math.min(v.length, sizes.length));
  }

  static synchronized String txtimes(long tid, long[] times) {
    Tx t = tx(tid);
    times[0] = t.ctime;
    times[1] = t.atime;
    return t.uid;
  }

  static synchronized String[] txmacherr(long tid) {
    return null;
  }

  static synchronized void txclear(long tid) {
  }

  static synchronized void txcancel(long tid) {
  }

  static synchronized void ptsdiscard(long tid, long[] blobs) {
    txs.remove(tid);
  }

  static synchronized long ptsseal(long tid, long[] blobs) {
    Tx t = tx(tid);
    if (t.adds.isEmpty()) {
      return -2;
    }
    return ++clock;
  }

  static synchronized void ptssealed(long tid) {
  }

  static synchronized int ptsmsgs(long tid, long ts) {
    return 0;
  }

  static synchronized void ptsmsg(long tid, int idx, TMsg msg) {
    throw new Err("no such message");
  }

  static synchronized boolean ptsmsgnext(TMsg msg) {
    return false;
  }

  static synchronized void ptsxfer(long tid, long[] blobs) {
    Tx t = tx(tid);
    long ts = ++clock;
    for (Add a : t.adds) {
      if (tables.get(a.t.name) != a.t) {
        continue;
      }
      Object[] key = Arrays.copyOf(a.vals, a.t.fmt.tf.nkey);
      Row old = a.t.rows.get(key);
      if ((a.flags & Tpl.TPLdel) != 0) {
        a.t.rows.remove(key);
        continue;
      }
      Row row = new Row(merge(a.t, old == null ? null : old.vals, a), a.ts != 0 ? a.ts : ts);
      if (old != null) {
        row.blobs.putAll(old.blobs);
      }
      row.blobs.putAll(a.blobs);
      a.t.rows.put(key, row);
    }
    t.adds.clear();
  }

  static synchronized int ptsxferstart(long tid) {
    ptsxfer(tid, null);
    return 0;
  }

  static synchronized int ptsxferdone(long tid, boolean block) {
    return 1;
  }

  static synchronized void ptsend(long tid) {
    txs.remove(tid);
  }

  // ---------------------------------------------------------------- formats

  private static TplFmt.Id idOf(Fmt f) {
    TplFmt.Id id = new TplFmt.Id();
    id.id = register(f);
    return id;
  }

  private static int register(Fmt f) {
    int h = next();
    fmts.put(h, f);
    return h;
  }

  /** The format behind an id: one made here, or one built by TplFmt from kv-format bytes. */
  private static Fmt fmt(TplFmt.Id id) {
    if (id == null) {
      return null;
    }
    if (!id.fromkvfmt) {
      Fmt f = fmts.get(id.id);
      if (f == null) {
        throw new Err("bad format: no such format id");
      }
      return f;
    }
    Fmt f = new Fmt();
    f.tf = id.getFmt();
    return f;
  }

  /** One field of a user format string: its type, options and key position. */
  private static final class UFld {
    int typ, flags, ndec, ssz, keypos = -1, order;
    boolean key;
    String uspec, locale;
  }

  private static int typeOf(char c) {
    for (int t = 0; t < FldFmt.typchars.length; t++) {
      if (t != FldFmt.Tdict && t != FldFmt.Tvlong && FldFmt.typchars[t] == c) {
        return t;
      }
    }
    throw new Err("bad format: unknown type " + c);
  }

  private static List<UFld> parse(String ufmt) {
    List<UFld> flds = new ArrayList<>();
    int i = 0;
    while (i < ufmt.length()) {
      UFld f = new UFld();
      f.typ = typeOf(ufmt.charAt(i++));
      f.order = flds.size();
      int split = -1;
      boolean blob = false;
      if (i < ufmt.length() && ufmt.charAt(i) == '[') {
        int end = ufmt.indexOf(']', i);
        if (end < 0) {
          throw new Err("bad format: missing ]");
        }
        String o = ufmt.substring(i + 1, end);
        i = end + 1;
        for (int j = 0; j < o.length(); ) {
          char c = o.charAt(j++);
          int d = j;
          while (d < o.length() && (Character.isDigit(o.charAt(d)) || o.charAt(d) == '.' || o.charAt(d) == ',')) {
            d++;
          }
          String num = o.substring(j, d);
          switch (c) {
          case 'k':
            f.key = true;
            f.keypos = num.isEmpty() ? -1 : Integer.parseInt(num);
            j = d;
            break;
          case 's':
            f.flags |= FldFmt.TSplit;
            split = num.isEmpty() ? -1 : Integer.parseInt(num);
            j = d;
            break;
          case 'h': f.flags |= FldFmt.THash; break;
          case 'H': f.flags |= FldFmt.THashed; break;
          case 'i': f.flags |= FldFmt.TNocase; break;
          case 'u': f.flags |= FldFmt.TUpcase; break;
          case 'd': f.flags |= FldFmt.TDelta; break;
          case 'D': f.flags |= FldFmt.TGone; break;
          case 'x': blob = true; break;
          case '!':
            f.locale = o.substring(j);
            f.flags |= FldFmt.TLocale;
            j = o.length();
            break;
          default:
            if (!Character.isDigit(c)) {
              throw new Err("bad format: bad option " + c);
            }
            f.uspec = o.substring(j - 1, d);
            j = d;
          }
        }
      }
      if (f.key && f.keypos < 0) {
        f.keypos = split;
      }
      if (blob) {
        f.typ = f.typ == FldFmt.Tstr ? FldFmt.Tsblob : f.typ == FldFmt.Tjson ? FldFmt.Tjblob : FldFmt.Tblob;
      }
      if (f.uspec != null) {
        String[] ps = f.uspec.split("[.,]");
        if (f.typ == FldFmt.Tdec || f.typ == FldFmt.Tldec) {
          f.ndec = ps.length > 1 ? Integer.parseInt(ps[1]) : 0;
          if (Integer.parseInt(ps[0]) > 18) {
            f.typ = FldFmt.Tldec;
          }
        } else {
          f.ssz = Integer.parseInt(ps[0]);
        }
      }
      flds.add(f);
    }
    if (flds.isEmpty()) {
      throw new Err("bad format: no fields");
    }
    return flds;
  }

  /** Builds the TplFmt of fields given in kv order, with TplFmt's own layout. */
  private static TplFmt layout(List<UFld> kv, int nkey, short[] kv2u, String ufmt) {
    byte[] kvbytes = new byte[kv.size()];
    for (int i = 0; i < kvbytes.length; i++) {
      kvbytes[i] = (byte) kv.get(i).typ;
    }
    TplFmt lay = new TplFmt.Id(kvbytes, nkey).getFmt();
    TplFmt tf = new TplFmt();
    tf.nflds = (short) kv.size();
    tf.nuflds = tf.nflds;
    tf.nkey = (short) nkey;
    tf.ufmt = ufmt;
    tf.fld = lay.fld;
    tf.kfldssz = lay.kfldssz;
    tf.ffldssz = lay.ffldssz;
    tf.kmapsz = lay.kmapsz;
    tf.fmapsz = lay.fmapsz;
    tf.kv2u = kv2u;
    tf.u2kv = new short[kv2u.length];
    for (int i = 0; i < kv.size(); i++) {
      UFld u = kv.get(i);
      FldFmt ff = tf.fld[i];
      ff.flags = u.flags;
      ff.ndec = u.ndec;
      ff.ssz = ff.ssz != 0 ? ff.ssz : u.ssz;
      ff.uspec = u.uspec;
      if (u.locale != null) {
        tf.locale = u.locale;
      }
      tf.u2kv[kv2u[i]] = (short) i;
    }
    return tf;
  }

  private static Fmt newFmt(String ufmt) {
    List<UFld> flds = parse(ufmt);
    List<UFld> kv = new ArrayList<>();
    for (UFld f : flds) {
      if (f.key) {
        kv.add(f);
      }
    }
    kv.sort(Comparator.comparingInt((UFld f) -> f.keypos < 0 ? Integer.MAX_VALUE : f.keypos)
        .thenComparingInt(f -> f.order));
    int nkey = kv.size();
    for (UFld f : flds) {
      if (!f.key) {
        kv.add(f);
      }
    }
    short[] kv2u = new short[kv.size()];
    for (int i = 0; i < kv2u.length; i++) {
      kv2u[i] = (short) kv.get(i).order;
    }
    Fmt f = new Fmt();
    f.tf = layout(kv, nkey, kv2u, ufmt);
    return f;
  }

  static synchronized void newtplfmt(long mctx, String name, String[] jdefs, TplFmt.Id id) {
    Fmt f = newFmt(name);
    f.jdefs = jdefs;
    id.id = register(f);
  }

  static synchronized void newsubtplfmt(long mctx, TplFmt.Id parent, int nkey, short[] idx, String[] sels, TplFmt.Id id) {
    Fmt p = fmt(parent);
    id.id = register(subFmt(p, nkey, idx, sels));
  }

  /** Fields idx[] of p, the first nkey of them keys; a negative nkey makes an index format. */
  private static Fmt subFmt(Fmt p, int nkey, short[] idx, String[] sels) {
    List<Integer> src = new ArrayList<>();
    int nk = nkey;
    for (short i : idx) {
      if (i < 0 || i >= p.tf.nflds) {
        throw new Err("bad format: bad field number " + i);
      }
    }
    if (nkey < 0) {
      nk = -nkey;
      for (int i = 0; i < nk; i++) {
        src.add((int) idx[i]);
      }
      for (int i = 0; i < p.tf.nkey; i++) {
        if (!src.contains(i)) {
          src.add(i);
        }
      }
      nk = src.size();
      for (int i = -nkey; i < idx.length; i++) {
        src.add((int) idx[i]);
      }
    } else {
      for (short i : idx) {
        src.add((int) i);
      }
    }
    if (nk > src.size()) {
      throw new Err("bad format: bad key count");
    }
    List<UFld> kv = new ArrayList<>();
    short[] kv2u = new short[src.size()];
    StringBuilder ufmt = new StringBuilder();
    for (int i = 0; i < src.size(); i++) {
      FldFmt pf = p.tf.fld[src.get(i)];
      UFld u = new UFld();
      u.typ = pf.typ;
      u.flags = pf.flags;
      u.ndec = pf.ndec;
      u.ssz = pf.ssz;
      u.uspec = pf.uspec;
      u.key = i < nk;
      u.keypos = i;
      kv.add(u);
      kv2u[i] = (short) i;
    }
    Fmt f = new Fmt();
    f.src = src.stream().mapToInt(Integer::intValue).toArray();
    f.sel = new String[src.size()];
    for (int i = 0; sels != null && i < sels.length && i < f.sel.length; i++) {
      f.sel[i] = sels[i] == null || sels[i].isEmpty() ? null : sels[i];
    }
    f.tf = layout(kv, nk, kv2u, null);
    f.tf.nidx = nkey < 0 ? (short) idx.length : 0;
    f.tf.ufmt = fmtstr(f.tf);
    return f;
  }

  static synchronized void filltplfmt(TplFmt.Id id, TplFmt tpl) {
    TplFmt tf = fmt(id).tf;
    tpl.vers = tf.vers;
    tpl.nflds = tf.nflds;
    tpl.nuflds = tf.nuflds;
    tpl.nkey = tf.nkey;
    tpl.ufmt = tf.ufmt;
    tpl.fld = new FldFmt[tf.nflds];
    for (int i = 0; i < tf.nflds; i++) {
      FldFmt s = tf.fld[i], d = new FldFmt();
      d.typ = s.typ;
      d.off = s.off;
      d.flags = s.flags;
      d.fno = s.fno;
      d.sz = s.sz;
      d.ssz = s.ssz;
      d.ndec = s.ndec;
      d.uspec = s.uspec;
      tpl.fld[i] = d;
    }
    tpl.kv2u = tf.kv2u.clone();
    tpl.u2kv = tf.u2kv.clone();
    tpl.nidx = tf.nidx;
    tpl.locale = tf.locale;
    tpl.kfldssz = tf.kfldssz;
    tpl.ffldssz = tf.ffldssz;
    tpl.kmapsz = tf.kmapsz;
    tpl.fmapsz = tf.fmapsz;
  }

  static synchronized void deltplfmt(TplFmt.Id id) {
    fmts.remove(id.id);
  }

  static synchronized void gettplfmtptr(TplFmt.Id id) {
    fmt(id);
    id.ptr = id.id;
  }

  /** A format string that newtplfmt parses back to the same types, flags and key order. */
  private static String fmtstr(TplFmt tf) {
    StringBuilder sb = new StringBuilder();
    for (int u = 0; u < tf.nuflds; u++) {
      int k = tf.u2kv[u];
      FldFmt f = tf.fld[k];
      int typ = f.typ == FldFmt.Tblob ? FldFmt.Tmem : f.typ == FldFmt.Tsblob ? FldFmt.Tstr
          : f.typ == FldFmt.Tjblob ? FldFmt.Tjson : f.typ;
      sb.append(FldFmt.typchars[typ]).append('[');
      if (k < tf.nkey) {
        sb.append('k').append(k);
      }
      if ((f.flags & FldFmt.TSplit) != 0) sb.append('s');
      if ((f.flags & FldFmt.THash) != 0) sb.append('h');
      if ((f.flags & FldFmt.THashed) != 0) sb.append('H');
      if ((f.flags & FldFmt.TNocase) != 0) sb.append('i');
      if ((f.flags & FldFmt.TUpcase) != 0) sb.append('u');
      if ((f.flags & FldFmt.TDelta) != 0) sb.append('d');
      if ((f.flags & FldFmt.TGone) != 0) sb.append('D');
      if (typ != f.typ) sb.append('x');
      if (f.typ == FldFmt.Tldec && f.uspec == null) {
        sb.append("36.").append(f.ndec);
      } else if (f.uspec != null) {
        sb.append(f.uspec);
      }
      if ((f.flags & FldFmt.TLocale) != 0 && tf.locale != null) sb.append('!').append(tf.locale);
      sb.append(']');
    }
    return sb.toString().replace("[]", "");
  }

  static synchronized String tplfmtstr(TplFmt.Id id) {
    return fmtstr(fmt(id).tf);
  }

  static synchronized byte[] tplfmtkvfmt(TplFmt.Id id) {
    TplFmt tf = fmt(id).tf;
    byte[] b = new byte[tf.nflds];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) (tf.fld[i].typ | ((tf.fld[i].flags & FldFmt.TDelta) != 0 ? 0x80 : 0));
    }
    return b;
  }

  static synchronized void fillropfmt(long mctx, TplFmt.Id id) {
    throw new Err("bad format: query plans belong to the engine");
  }

  static synchronized byte[] j2ctpl(TplFmt.Id id, Tpl.Hdr hdr, Object[] vals) {
    return Tpl.pack(id, hdr, vals);
  }

  static synchronized Object[] c2jtpl(TplFmt.Id id, Tpl.Hdr hdr, byte[] vals) {
    return Tpl.unpack(id, hdr, vals);
  }

  static synchronized byte[] fetchtpl(TplFmt.Id id, long rda, ByteBuffer rba, int rbasiz) {
    byte[] b = new byte[unsafe.getInt(rda)];
    for (int i = 0; i < b.length; i++) {
      b[i] = unsafe.getByte(rda + i);
    }
    if (rba == null) {
      return b;
    }
    rba.clear();
    rba.put(b);
    return null;
  }

  static synchronized byte[] packjson(TplFmt.Id fmt, int fld, String text) {
    try {
      json.readTree(text);
    } catch (Exception e) {
      throw new Err("bad json: " + e.getMessage());
    }
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static synchronized String unpackjson(TplFmt.Id fmt, int fld, byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  // ---------------------------------------------------------------- decimals

  private static int[] decwords(String dec, int ndec, int n) {
    BigInteger u;
    try {
      u = new BigDecimal(dec).setScale(ndec, RoundingMode.HALF_UP).unscaledValue();
    } catch (NumberFormatException e) {
      throw new Err("bad decimal: " + dec);
    }
    BigInteger base = BigInteger.valueOf(1000000000);
    if (ndec > 9 * n || u.abs().compareTo(base.pow(n)) >= 0) {
      throw new Err("bad decimal precision or scale");
    }
    int[] w = new int[n];
    BigInteger a = u.abs();
    for (int i = n - 1; i >= 0; i--) {
      BigInteger[] qr = a.divideAndRemainder(base);
      w[i] = qr[1].intValue();
      a = qr[0];
    }
    if (u.signum() < 0) {
      w[0] |= 0x80000000;
    }
    return w;
  }

  static synchronized void tpdecwords(String dec, int ndec, int[] dst) {
    System.arraycopy(decwords(dec, ndec, 2), 0, dst, 0, 2);
  }

  static synchronized void tpldecwords(String dec, int ndec, int[] dst) {
    System.arraycopy(decwords(dec, ndec, 4), 0, dst, 0, 4);
  }

  static synchronized double mktpdec(int ndec, int w0, int w1) {
    return Double.valueOf(LEndian.getDec(new int[] {w0, w1}, ndec));
  }

  static synchronized String mktpldec(int ndec, int w0, int w1, int w2, int w3) {
    return LEndian.getDec(new int[] {w0, w1, w2, w3}, ndec);
  }

  /** A program's decimal constant: the four words of tpldecwords, then the scale. */
  static synchronized void mkdec(String cp, int scale, byte[] dst) {
    int[] w = decwords(cp, scale, 4);
    ByteBuffer b = ByteBuffer.wrap(dst).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    for (int x : w) {
      b.putInt(x);
    }
    b.putInt(scale);
  }

  // ---------------------------------------------------------------- programs (not evaluated)

  private static Prg prg(int id) {
    Prg p = prgs.get(id);
    if (p == null) {
      throw new Err("no such program " + id);
    }
    return p;
  }

  private static void newPrg(long tid, byte[] code, NP np) {
    Prg p = new Prg();
    if (code != null) {
      p.text = code.clone();
    }
    np.tid = tid != 0 ? tid : -1;
    np.id = next();
    prgs.put(np.id, p);
  }

  static synchronized void newprg(long tid, String name, String grammar, byte[] code, NP np) {
    Table t = table(name);
    if (grammar != null) {
      index(t, grammar);
    }
    newPrg(tid, code, np);
  }

  static synchronized void newtplprg(long tid, TplFmt.Id id, TplFmt.Id idx, byte[] code, NP np) {
    fmt(id);
    newPrg(tid, code, np);
  }

  private static void freeText(Prg p) {
    if (p.addr != 0) {
      unsafe.freeMemory(p.addr);
      p.addr = 0;
    }
  }

  static synchronized void delprg(long tid, int id) {
    Prg p = prgs.remove(id);
    if (p != null) {
      freeText(p);
    }
  }

  static synchronized boolean evalprg(long tid, int prgid, long prgrid, TplFmt.Id argfmt, byte[] arg, TplFmt.Id filterfmt, byte[] filter) {
    return true;
  }

  static synchronized void defprgvar(long tid, int prgid, TplFmt.Id fmt, byte[] val, int no, int nreg, short[] regs) {
    prg(prgid);
  }

  static synchronized void defprgndec(long tid, int prgid, int scale) {
    prg(prgid);
  }

  static synchronized void defprgloop(long tid, int prgid, int nloop) {
    prg(prgid);
  }

  /** A null code ends the text without clearing it. */
  static synchronized void setprgtext(long tid, int prgid, byte[] code, int len) {
    Prg p = prg(prgid);
    if (code != null) {
      freeText(p);
      p.text = Arrays.copyOf(code, len);
    }
  }

  static synchronized int getprgtextsz(long tid, int prgid) {
    return prg(prgid).text.length;
  }

  /** The text at a native address, kept until the program changes or is deleted. */
  static synchronized long getprgtext(long tid, int prgid) {
    Prg p = prg(prgid);
    if (p.addr == 0) {
      p.addr = unsafe.allocateMemory(Math.max(1, p.text.length));
      for (int i = 0; i < p.text.length; i++) {
        unsafe.putByte(p.addr + i, p.text[i]);
      }
    }
    return p.addr;
  }

  static synchronized long getprgptr(long tid, int prgid) {
    prg(prgid);
    return prgid;
  }

  static synchronized String prgstr(long tid, int prgid) {
    return "prg " + prgid + ": " + prg(prgid).text.length + " bytes";
  }

  static synchronized void txsetprg(long tid, String name, long prgtid, int prgid, long ptr) {
    table(name);
    prg(prgid);
  }

  static synchronized void qeinit(long tid) {
  }

  static synchronized long mkres(long key, byte[] code, int a) {
    return newHandle("relop");
  }

  static synchronized byte[] resnext(long id, ByteBuffer buf, int sz) {
    handle(id, String.class, "result", false);
    return none;
  }

  static synchronized int resdone(long id) {
    handle(id, String.class, "result", true);
    return 0;
  }

  // ---------------------------------------------------------------- range filters (opaque)

  private static byte[] rgf(char typ, int fld, Object vals, boolean flag) {
    return (typ + " " + fld + " " + flag + " " + vals).getBytes(StandardCharsets.UTF_8);
  }

  static synchronized byte[] newsrgf(int fld, String[] vals, boolean flag) {
    return rgf('s', fld, Arrays.toString(vals), flag);
  }

  static synchronized byte[] newmrgf(int fld, byte[][] vals, boolean flag) {
    return rgf('m', fld, Arrays.deepToString(vals), flag);
  }

  static synchronized byte[] newirgf(int fld, long[] vals, boolean flag) {
    return rgf('i', fld, Arrays.toString(vals), flag);
  }

  static synchronized byte[] newfrgf(int fld, double[] vals, boolean flag) {
    return rgf('f', fld, Arrays.toString(vals), flag);
  }

  // ---------------------------------------------------------------- values and keys

  @SuppressWarnings("unchecked")
  private static int cmp(Object a, Object b, boolean nocase) {
    if (a == b) return 0;
    if (a == null || a == Tpl.Ignore) return -1;
    if (b == null || b == Tpl.Ignore) return 1;
    if (a instanceof String && b instanceof String) {
      return nocase ? String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b) : ((String) a).compareTo((String) b);
    }
    if (a instanceof byte[] && b instanceof byte[]) return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
    if (a instanceof BigDecimal || b instanceof BigDecimal) {
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }
    if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof Number && b instanceof Number) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    if (a instanceof long[]) return Arrays.compare((long[]) a, (long[]) b);
    if (a instanceof double[]) return Arrays.compare((double[]) a, (double[]) b);
    if (a instanceof String[]) return Arrays.compare((String[]) a, (String[]) b);
    if (a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  /** Compares a and b on the first n fields of tf, n at most the shorter of the two. */
  private static int cmpFlds(TplFmt tf, int[] flds, Object[] a, Object[] b) {
    for (int i = 0; i < flds.length && i < a.length && i < b.length; i++) {
      int f = flds[i];
      int c = cmp(a[f], b[f], (tf.fld[f].flags & FldFmt.TNocase) != 0);
      if (c != 0) return c;
    }
    return 0;
  }

  private static int[] range(int n) {
    int[] r = new int[n];
    for (int i = 0; i < n; i++) r[i] = i;
    return r;
  }

  private static Comparator<Object[]> keyOrder(TplFmt tf) {
    int[] keys = range(tf.nkey);
    return (a, b) -> cmpFlds(tf, keys, a, b);
  }

  private static Object[] unpackVals(TplFmt.Id fmt, Tpl.Hdr hdr, byte[] data) {
    Object[] v = Tpl.unpack(fmt, hdr, data);
    if (v == null) {
      throw new Err("bad argument: no tuple");
    }
    return v;
  }

  private static boolean isMinMax(Object[] v) {
    return v == Tpl.Min || v == Tpl.Max || v == minSentinel || v == maxSentinel;
  }

  private static Object[] merge(Table t, Object[] old, Add a) {
    TplFmt tf = t.fmt.tf;
    Object[] v = Arrays.copyOf(a.vals, Math.max(a.vals.length, old == null ? 0 : old.length));
    for (int i = 0; i < v.length; i++) {
      Object o = old != null && i < old.length ? old[i] : null;
      if (v[i] == Tpl.Ignore || (i >= a.vals.length && o != null)) {
        v[i] = o;
      } else if ((a.flags & Tpl.TPLdelta) != 0 && i < tf.nflds && (tf.fld[i].flags & FldFmt.TDelta) != 0
          && o instanceof Number && v[i] instanceof Number) {
        v[i] = add((Number) o, (Number) v[i]);
      }
    }
    return v;
  }

  private static Object add(Number a, Number b) {
    if (a instanceof Integer) return a.intValue() + b.intValue();
    if (a instanceof Short) return (short) (a.shortValue() + b.shortValue());
    if (a instanceof Byte) return (byte) (a.byteValue() + b.byteValue());
    if (a instanceof Long) return a.longValue() + b.longValue();
    if (a instanceof Float) return a.floatValue() + b.floatValue();
    if (a instanceof Double) return a.doubleValue() + b.doubleValue();
    return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
  }

  /**
   * The rows of t that tid sees: the committed ones, then the pending adds of its parents and its
   * own, in order.
   */
  private static TreeMap<Object[], Row> view(Tx tx, Table t) {
    TreeMap<Object[], Row> v = new TreeMap<>(t.rows.comparator());
    v.putAll(t.rows);
    List<Tx> chain = new ArrayList<>();
    for (Tx x = tx; x != null; x = x.parent) chain.add(0, x);
    for (Tx x : chain) {
      for (Add a : x.adds) {
        if (a.t != t) continue;
        Object[] key = Arrays.copyOf(a.vals, t.fmt.tf.nkey);
        Row old = v.get(key);
        if ((a.flags & Tpl.TPLdel) != 0) {
          v.remove(key);
        } else {
          Row r = new Row(merge(t, old == null ? null : old.vals, a), a.ts);
          if (old != null) r.blobs.putAll(old.blobs);
          r.blobs.putAll(a.blobs);
          v.put(key, r);
        }
      }
    }
    return v;
  }

  private static Row find(Tx tx, Table t, Object[] key) {
    if (isMinMax(key) || key.length < t.fmt.tf.nkey) {
      return null;
    }
    return view(tx, t).get(Arrays.copyOf(key, t.fmt.tf.nkey));
  }

  /** A get's row: the key Tpl.Min or Tpl.Max asks for the first or last row that tx sees. */
  private static Row get(Tx tx, Table t, Object[] key) {
    if (!isMinMax(key)) return find(tx, t, key);
    Map.Entry<Object[], Row> e = key == Tpl.Min || key == minSentinel ? view(tx, t).firstEntry() : view(tx, t).lastEntry();
    return e == null ? null : e.getValue();
  }

  /** The row's values in format r: a sub or index format picks (and selects into) its fields. */
  private static Object[] project(Table t, Row row, Fmt r) {
    if (r == null || r.src == null) {
      int n = r == null ? row.vals.length : Math.min(row.vals.length, r.tf.nflds);
      return Arrays.copyOf(row.vals, n);
    }
    Object[] v = new Object[r.src.length];
    for (int i = 0; i < v.length; i++) {
      Object o = r.src[i] < row.vals.length ? row.vals[r.src[i]] : null;
      if (r.sel[i] != null && o instanceof byte[]) {
        o = select((byte[]) o, r.sel[i]);
      }
      v[i] = o;
    }
    return v;
  }

  private static byte[] select(byte[] doc, String sel) {
    try {
      JsonNode n = json.readTree(doc).at(sel.replace('.', '/'));
      return n.isMissingNode() ? null : json.writeValueAsBytes(n);
    } catch (Exception e) {
      throw new Err("bad json: " + e.getMessage());
    }
  }

  private static byte[] packRow(Table t, Row row, TplFmt.Id rid) {
    Fmt r = rid == null ? t.fmt : fmt(rid);
    return Tpl.pack(rid == null ? idOf(t.fmt) : rid, 0, row.ts, project(t, row, r));
  }

  // ---------------------------------------------------------------- adds and gets

  static synchronized void newptsadd(long tid, String path, TplFmt.Id fmt, byte[] data, Conn.TAdd a, int flags, long ts) {
    Tx tx = tx(tid);
    Table t = table(path);
    Object[] v = unpackVals(fmt, null, data);
    if (isMinMax(v) || v.length < t.fmt.tf.nkey) {
      throw new Err("bad argument: missing key fields");
    }
    Row old = find(tx, t, v);
    if ((flags & Tpl.TPLuniq) != 0 && old != null) {
      throw new Err("already exists");
    }
    if ((flags & Tpl.TPLupd) != 0 && old == null) {
      throw new Err("no such tuple");
    }
    Add add = new Add();
    add.t = t;
    add.vals = v;
    add.flags = flags;
    add.ts = ts;
    a.val = next();
    tx.staged.put(a.val, add);
  }

  static synchronized void ptsadd(long tid, String path, long idx) {
    Tx tx = tx(tid);
    Add add = tx.staged.remove(idx);
    if (add == null) {
      throw new Err("no such add");
    }
    tx.adds.add(add);
    tx.stats[0 * Conn.NST + Conn.STnr]++;
  }

  static synchronized byte[] txget(long tid, String path, TplFmt.Id fmt, byte[] key, TplFmt.Id subtpfid, long prgtid, int prgid, long prgrid, TplFmt.Id atpfid, byte[] arg, byte[][] flts, boolean forupd, boolean mid, boolean getblobs, ByteBuffer buf, int cap, long mints) {
    Tx tx = tx(tid);
    Table t = table(path);
    Row r = get(tx, t, unpackVals(fmt, null, key));
    tx.stats[1 * Conn.NST + Conn.STnr] += r == null ? 0 : 1;
    return r == null ? none : packRow(t, r, subtpfid != null ? subtpfid : fmt);
  }

  static synchronized void txgets(long tid, String path, byte[][] result, TplFmt.Id fmt, byte[][] keys, TplFmt.Id subtpfid, long prgtid, int prgid, long prgrid, TplFmt.Id atpfid, byte[] arg, byte[][] flts, boolean forupd, boolean getblobs, long mints) {
    Tx tx = tx(tid);
    Table t = table(path);
    for (int i = 0; i < keys.length; i++) {
      Row r = keys[i] == null ? null : get(tx, t, unpackVals(fmt, null, keys[i]));
      result[i] = r == null ? null : packRow(t, r, subtpfid != null ? subtpfid : fmt);
    }
  }

  static synchronized int txstartgets(long tid, String path, String path2, TplFmt.Id fmt, byte[][] keys, TplFmt.Id subtpfid, long prgtid, int prgid, long prgrid, TplFmt.Id atpfid, byte[] arg, byte[][] flts, boolean getblobs, long mints) {
    byte[][] res = new byte[keys.length][];
    txgets(tid, path, res, fmt, keys, subtpfid, prgtid, prgid, prgrid, atpfid, arg, flts, false, getblobs, mints);
    return newHandle(res);
  }

  static synchronized int txgetsdone(long tid, int getsid, byte[][] res) {
    byte[][] got = handle(getsid, byte[][].class, "gets", true);
    int n = 0;
    for (int i = 0; i < got.length; i++) {
      if (res != null && i < res.length) res[i] = got[i];
      if (got[i] != null) n++;
    }
    return n;
  }

  static synchronized Conn.Reg[] regsfor(String path, TplFmt.Id fmt, byte[] key) {
    Table t = table(path);
    Object[] k = unpackVals(fmt, null, key);
    List<Conn.Reg> in = new ArrayList<>();
    for (Conn.Reg r : regs(t)) {
      Object[] lo = r.rmin == null ? null : unpackVals(idOf(t.fmt), null, r.rmin);
      Object[] hi = r.rmax == null ? null : unpackVals(idOf(t.fmt), null, r.rmax);
      if (inside(t.fmt.tf, range(t.fmt.tf.nkey), k, lo, hi, Conn.ScanInclMax)) in.add(r);
    }
    return in.toArray(new Conn.Reg[0]);
  }

  static synchronized long serveridfor(String path, TplFmt.Id fmt, byte[] key) {
    table(path);
    return 1;
  }

  // ---------------------------------------------------------------- blobs

  static synchronized int ptsaddblob(long tid, String path, TplFmt.Id argfmt, byte[] arg, int fld) {
    Tx tx = tx(tid);
    Table t = table(path);
    Object[] v = unpackVals(argfmt, null, arg);
    if (fld < 0 || fld >= t.fmt.tf.nflds || !t.fmt.tf.fld[fld].isBlob()) {
      throw new Err("bad argument: not a blob field " + fld);
    }
    if (find(tx, t, v) == null) {
      throw new Err("no such tuple");
    }
    Add a = new Add();
    a.t = t;
    a.vals = Arrays.copyOf(v, t.fmt.tf.nkey);
    BlobOp op = new BlobOp();
    op.add = a;
    op.fld = fld;
    return newHandle(op);
  }

  static synchronized int ptsaddblobdata(long tid, int addid, byte[] data, int off, int len) {
    handle(addid, BlobOp.class, "blob", false).data.write(data, off, len);
    return len;
  }

  static synchronized long ptsblobmsg(long tid, int addid, TMsg msg) {
    return 0;
  }

  static synchronized void ptsxferblob(long tid, int addid) {
  }

  /** The blob becomes pending in the transaction and is applied at commit. */
  static synchronized void ptsaddblobdone(long tid, int addid) {
    BlobOp op = handle(addid, BlobOp.class, "blob", true);
    op.add.blobs.put(op.fld, op.data.toByteArray());
    tx(tid).adds.add(op.add);
  }

  private static byte[] blobOf(long tid, String path, TplFmt.Id argfmt, byte[] arg, int fld) {
    Table t = table(path);
    Row r = arg == null ? null : find(tx(tid), t, unpackVals(argfmt, null, arg));
    byte[] b = r == null ? null : r.blobs.get(fld);
    if (b == null) {
      throw new Err("no such blob");
    }
    return b;
  }

  static synchronized int txgetblob(long tid, String path, TplFmt.Id argfmt, byte[] arg, int fld, int off, int len) {
    byte[] b = blobOf(tid, path, argfmt, arg, fld);
    BlobOp op = new BlobOp();
    int from = Math.min(Math.max(off, 0), b.length);
    op.data.write(b, from, len < 0 ? b.length - from : Math.min(len, b.length - from));
    return newHandle(op);
  }

  /** The blob's data, then null. */
  static synchronized byte[] txgetblobdata(long tid, int getid, int wantmore) {
    BlobOp op = handle(getid, BlobOp.class, "blob", false);
    if (op.done) {
      return null;
    }
    op.done = true;
    return op.data.toByteArray();
  }

  static synchronized void txgetblobdone(long tid, int getid) {
    handle(getid, BlobOp.class, "blob", true);
  }

  static synchronized byte[] txgetfullblob(long tid, String path, TplFmt.Id argfmt, byte[] arg, int fld) {
    return blobOf(tid, path, argfmt, arg, fld).clone();
  }

  // ---------------------------------------------------------------- scans

  private static boolean inside(TplFmt tf, int[] flds, Object[] v, Object[] lo, Object[] hi, int flags) {
    if (lo != null && lo != Tpl.Min && lo != minSentinel && lo.length > 0) {
      int c = cmpFlds(tf, flds, v, expand(lo, flds, v.length));
      if (c < 0 || (c == 0 && (flags & Conn.ScanExclMin) != 0)) return false;
    }
    if (hi != null && hi != Tpl.Max && hi != maxSentinel && hi.length > 0) {
      int c = cmpFlds(tf, flds, v, expand(hi, flds, v.length));
      if (c > 0 || (c == 0 && (flags & Conn.ScanInclMax) == 0)) return false;
    }
    return true;
  }

  /** A bound given in the order of flds, spread to where those fields sit in a row. */
  private static Object[] expand(Object[] bound, int[] flds, int n) {
    Object[] r = new Object[n];
    int m = Math.min(bound.length, flds.length);
    for (int i = 0; i < m; i++) r[flds[i]] = bound[i];
    return Arrays.copyOf(r, Math.max(m == 0 ? 0 : flds[m - 1] + 1, 0));
  }

  private static Object[] bound(TplFmt.Id fmt, byte[] b) {
    return b == null ? null : Tpl.unpack(fmt, null, b);
  }

  private static boolean inIvals(TplFmt tf, int[] flds, Object[] v, TplFmt.Id fmt, byte[][] ivals) {
    if (ivals == null) return true;
    for (int i = 0; i + 1 < ivals.length; i += 2) {
      int flags = LEndian.getInt(ivals[i], 12) | LEndian.getInt(ivals[i + 1], 12);
      if (inside(tf, flds, v, bound(fmt, ivals[i]), bound(fmt, ivals[i + 1]), flags)) return true;
    }
    return false;
  }

  static synchronized int txscan(long tid, String path, String path2, TplFmt.Id fmt, byte[] rmin, byte[] rmax, byte[] rminpkey, byte[] rmaxpkey, byte[][] pkeys, TplFmt.Id fmt2, byte[] rminskey, byte[] rmaxskey, byte[][] skeys, long prgtid, int prgid, long prgrid, TplFmt.Id atpfid, byte[] arg, byte[][] flts, byte[][] flts2, TplFmt.Id subtpfid, long nvals, long nskip, long mints, int flags) {
    Tx tx = tx(tid);
    Table t = table(path);
    TplFmt tf = t.fmt.tf;
    Index ix = path2 == null ? null : index(t, path2);
    TplFmt.Id pid = fmt != null ? fmt : idOf(t.fmt);
    int[] keys = range(tf.nkey);
    int[] sflds = ix == null ? keys : ix.fmt.src;
    TplFmt.Id sid = fmt2 != null ? fmt2 : ix != null ? idOf(ix.fmt) : pid;
    Object[] lo = bound(pid, rminpkey), hi = bound(pid, rmaxpkey);
    Object[] slo = bound(sid, rminskey), shi = bound(sid, rmaxskey);
    int sflags = (flags & Conn.ScanExclMin2) != 0 ? Conn.ScanExclMin : 0;
    sflags |= (flags & Conn.ScanInclMax2) != 0 ? Conn.ScanInclMax : 0;
    List<Row> rows = new ArrayList<>();
    for (Row r : view(tx, t).values()) {
      if (inside(tf, keys, r.vals, lo, hi, flags) && inIvals(tf, keys, r.vals, pid, pkeys)
          && inside(tf, sflds, r.vals, slo, shi, sflags) && inIvals(tf, sflds, r.vals, sid, skeys)) {
        rows.add(r);
      }
    }
    if (ix != null) {
      rows.sort((a, b) -> cmpFlds(tf, sflds, a.vals, b.vals));
    }
    if ((flags & Conn.ScanReverse) != 0) {
      java.util.Collections.reverse(rows);
    }
    TplFmt.Id rid = subtpfid != null ? subtpfid : fmt != null ? fmt : ix != null ? idOf(ix.fmt) : idOf(t.fmt);
    List<byte[]> out = new ArrayList<>();
    for (Row r : rows) {
      if (nskip > 0) {
        nskip--;
      } else if (nvals == 0 || out.size() < nvals) {
        out.add(packRow(t, r, rid));
      }
    }
    tx.stats[2 * Conn.NST + Conn.STns]++;
    tx.stats[2 * Conn.NST + Conn.STnr] += out.size();
    Scan s = new Scan();
    s.rows = out;
    s.fmt = rid;
    return newHandle(s);
  }

  static synchronized byte[] txscannext(long tid, int scanid, ByteBuffer buf, int cap) {
    Scan s = handle(scanid, Scan.class, "scan", false);
    return s.pos < s.rows.size() ? s.rows.get(s.pos++) : none;
  }

  /**
   * A "TF" block at off: 'T','F', the key count, the number of fields and their kv types, then
   * the tuples that fit; 0 when the scan is done.
   */
  static synchronized int txscannextbuf(long tid, int scanid, ByteBuffer buf, int off, int cap, int raw) {
    Scan s = handle(scanid, Scan.class, "scan", false);
    if (raw != 0) {
      throw new Err("not supported: raw tuples");
    }
    if (s.pos >= s.rows.size()) {
      return 0;
    }
    byte[] kv = tplfmtkvfmt(s.fmt);
    ByteBuffer b = buf.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.limit(cap).position(off);
    b.put((byte) 'T').put((byte) 'F').put((byte) fmt(s.fmt).tf.nkey).putInt(kv.length).put(kv);
    int first = s.pos;
    while (s.pos < s.rows.size() && s.rows.get(s.pos).length <= b.remaining()) {
      b.put(s.rows.get(s.pos++));
    }
    if (s.pos == first) {
      throw new Err("buffer too small for a tuple");
    }
    return b.position();
  }

  static synchronized long txscandone(long tid, int scanid) {
    return handle(scanid, Scan.class, "scan", true).pos;
  }

  // ---------------------------------------------------------------- meta: tables, indexes

  static synchronized void metanewtbl(long tid, String path, TplFmt.Id fmt, String[] flds, long tsz, long bsz, String[] ranges, byte[][] splitpts, long prgtid, int prgid, byte[] aux, long rwin, long kwin, int fno, int sfno, int nrkept, int flags) {
    String name = path.startsWith("/tbl/") ? path.substring(5) : path;
    if (tables.containsKey(name)) {
      throw new Err("already exists: " + name);
    }
    Table t = new Table();
    t.name = name;
    t.fmt = fmt(fmt);
    t.names = flds;
    t.avgtsz = tsz;
    t.bloomsz = bsz;
    t.splits = splitpts;
    t.flags = flags;
    if (aux != null) {
      t.aux = aux.clone();
    }
    t.rows = new TreeMap<>(keyOrder(t.fmt.tf));
    tables.put(name, t);
    changed("newtbl /tbl/" + name);
  }

  static synchronized void metachgtbl(long tid, String path, TplFmt.Id fmt, String[] flds) {
    Table t = table(path);
    Fmt f = fmt(fmt);
    if (f.tf.nkey != t.fmt.tf.nkey) {
      throw new Err("bad format: the key can't change");
    }
    t.fmt = f;
    t.names = flds;
    changed("chgtbl /tbl/" + t.name);
  }

  static synchronized void metanewidx(long tid, String path, String path2, int nkey, short[] idxfld, long prgtid, int prgid, byte[] aux, long rwin, long kwin, int fno, int sfno, int nrkept, int flags) {
    Table t = table(path);
    if (t.idxs.containsKey(path2)) {
      throw new Err("already exists: " + path2);
    }
    Index ix = new Index();
    ix.name = path2;
    ix.flags = flags;
    ix.idx = idxfld == null ? new short[0] : idxfld;
    ix.fmt = subFmt(t.fmt, -Math.max(nkey, 1), ix.idx, null);
    t.idxs.put(path2, ix);
    changed("newidx /tbl/" + t.name + "/" + path2);
  }

  static synchronized void metadel(long tid, String path) {
    String[] p = path.split("/");
    if (path.startsWith("/tbl/") && p.length == 3) {
      tables.remove(table(p[2]).name);
    } else if (path.startsWith("/tbl/") && p.length == 4) {
      Table t = table(p[2]);
      index(t, p[3]);
      t.idxs.remove(p[3]);
    } else if (path.startsWith("/seq/") && seqs.remove(path.substring(5)) != null) {
      // gone
    } else if (path.startsWith("/u/") && ufiles.remove(path) != null) {
      // gone
    } else if (path.startsWith("/reg/") && p.length == 5) {
      throw new Err("no such region: " + path);
    } else {
      throw new Err("no such file: " + path);
    }
    changed("del " + path);
  }

  static synchronized void metaren(long tid, String path, String newpath) {
    String[] p = path.split("/");
    String to = newpath.substring(newpath.lastIndexOf('/') + 1);
    if (path.startsWith("/tbl/") && p.length == 3) {
      Table t = table(p[2]);
      if (tables.containsKey(to)) {
        throw new Err("already exists: " + to);
      }
      tables.remove(t.name);
      t.name = to;
      tables.put(to, t);
    } else if (path.startsWith("/tbl/") && p.length == 4) {
      Table t = table(p[2]);
      Index ix = index(t, p[3]);
      if (t.idxs.containsKey(to)) {
        throw new Err("already exists: " + to);
      }
      t.idxs.remove(ix.name);
      ix.name = to;
      t.idxs.put(to, ix);
    } else {
      throw new Err("no such file: " + path);
    }
    changed("ren " + path + " " + newpath);
  }

  static synchronized void metatrunc(long tid, String path) {
    table(path).rows.clear();
    changed("trunc " + path);
  }

  static synchronized void metatblfmt(String path, String path2, TplFmt.Id fmt) {
    Table t = table(path);
    fmt.id = register(path2 == null ? t.fmt : index(t, path2).fmt);
  }

  static synchronized String[] metatbls(String addr) {
    return tables.keySet().toArray(new String[0]);
  }

  static synchronized String[] metatblflds(String path) {
    Table t = table(path);
    return t.names == null ? null : t.names.clone();
  }

  static synchronized String[] metatbljson(String path) {
    Table t = table(path);
    return t.fmt.jdefs == null ? null : t.fmt.jdefs.clone();
  }

  private static Conn.Reg[] regs(Table t) {
    int n = t.splits == null ? 0 : t.splits.length / 2;
    Conn.Reg[] r = new Conn.Reg[Math.max(n, 1)];
    for (int i = 0; i < r.length; i++) {
      r[i] = new Conn.Reg();
      r[i].addr = DS;
      r[i].id = i + 1;
      if (n > 0) {
        r[i].rmin = t.splits[2 * i];
        r[i].rmax = t.splits[2 * i + 1];
      }
    }
    return r;
  }

  static synchronized Conn.Reg[] metatblregs(String path, boolean getrepl) {
    Table t = table(path);
    return getrepl ? new Conn.Reg[0] : regs(t);
  }

  static synchronized String[] metatblidxlist(String path) {
    return table(path).idxs.keySet().toArray(new String[0]);
  }

  static synchronized long metaavgtsz(String path) {
    return table(path).avgtsz;
  }

  static synchronized long metabloomsz(String path) {
    return table(path).bloomsz;
  }

  static synchronized int metatblidxflags(String path, String path2) {
    Table t = table(path);
    return path2 == null ? t.flags : index(t, path2).flags;
  }

  // ---------------------------------------------------------------- meta: files, enums, watches

  static synchronized byte[] metaread(long tid, String path) {
    if (path.startsWith("/tbl/")) {
      return table(path).aux.clone();
    }
    byte[] b = ufiles.get(path);
    if (b == null) {
      throw new Err("no such file: " + path);
    }
    return b.clone();
  }

  /** off -1 replaces the whole file; off >= 0 writes there, zero-filling a gap, keeping the tail. */
  static synchronized void metawrite(long tid, String path, byte[] data, long off) {
    byte[] old;
    if (path.startsWith("/tbl/")) {
      old = table(path).aux;
    } else if (path.startsWith("/u/")) {
      old = ufiles.getOrDefault(path, new byte[0]);
    } else {
      throw new Err("permission denied: " + path);
    }
    byte[] b;
    if (off < 0) {
      b = data.clone();
    } else {
      b = Arrays.copyOf(old, (int) Math.max(old.length, off + data.length));
      System.arraycopy(data, 0, b, (int) off, data.length);
    }
    if (path.startsWith("/tbl/")) {
      table(path).aux = b;
    } else {
      ufiles.put(path, b);
    }
    changed("write " + path);
  }

  static synchronized String[] metaufiles() {
    return ufiles.keySet().stream().map(f -> f.substring(3)).toArray(String[]::new);
  }

  static synchronized void metaenum(long tid, String path, int kind, String[] names) {
    table(path).enums.put(kind, names.clone());
    changed("enum " + path);
  }

  private static String[] enumOf(String tname, int type) {
    String[] e = table(tname).enums.get(type);
    if (e == null) {
      throw new Err("no such enum " + type);
    }
    return e;
  }

  static synchronized String metaenumstr(String tname, int type, int n) {
    String[] e = enumOf(tname, type);
    if (n < 0 || n >= e.length) {
      throw new Err("no such enum value " + n);
    }
    return e[n];
  }

  static synchronized int metaenumval(String tname, int type, String val) {
    int i = Arrays.asList(enumOf(tname, type)).indexOf(val);
    if (i < 0) {
      throw new Err("no such enum value " + val);
    }
    return i;
  }

  /** Waits for the next meta change, or one second. */
  static synchronized void waitmetachanges() {
    int seen = changes.size();
    try {
      if (changes.size() == seen) Engine.class.wait(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  static synchronized void watchmeta(String path, Conn.MWatch mw) {
    if (mw.id <= 0) {
      mw.id = next();
    }
    waitmetachanges();
    mw.change = changes.isEmpty() ? "" : changes.get(changes.size() - 1);
  }

  static synchronized void stopmetawatch(int id) {
  }

  static synchronized long metats() {
    return changes.size();
  }

  static synchronized void metarecover(String path, long tid, boolean begin, long when) {
  }

  static synchronized void txrecmsg(long tid, byte[] data, int off, int len) {
  }

  static synchronized void metasplitjoin(long tid, String name, TplFmt.Id fmt, byte[] key, int how) {
  }

  static synchronized void metamvreg(long tid, String path, String path2, long id, String to, boolean repl) {
  }

  // ---------------------------------------------------------------- machines, users, stats

  static synchronized String[] metamachs(int type) {
    return type == 0 ? new String[] {DS} : type == 1 ? maddrs.clone() : new String[0];
  }

  static synchronized String machaddr(String name) {
    return name;
  }

  static synchronized int machflags(String name) {
    return 0;
  }

  static synchronized void metafailed(long tid, String name, boolean write, boolean failure) {
  }

  static synchronized String[] metawho(String arg) {
    return txs.values().stream().map(t -> t.tid + " " + t.uid).toArray(String[]::new);
  }

  static synchronized void metastats(String dir, Object stats) {
    Map<String, Long> m = new LinkedHashMap<>();
    if (dir.startsWith("/seq/")) {
      Seq s = seqs.get(dir.substring(5));
      m.put("value", s == null ? 0 : s.value);
    } else {
      long n = 0;
      for (Table t : tables.values()) n += t.rows.size();
      m.put("tables", (long) tables.size());
      m.put("tuples", n);
      m.put("tids", (long) txs.size());
      m.put("commits", clock);
    }
    try {
      Field names = stats.getClass().getDeclaredField("names");
      Field vals = stats.getClass().getDeclaredField("vals");
      names.setAccessible(true);
      vals.setAccessible(true);
      names.set(stats, m.keySet().toArray(new String[0]));
      vals.set(stats, m.values().stream().mapToLong(Long::longValue).toArray());
    } catch (ReflectiveOperationException e) {
      throw new Err("stats: " + e);
    }
  }

  static synchronized String getowner() {
    return System.getProperty("user.name");
  }

  static synchronized String[] getuids() {
    return new String[] {getowner()};
  }

  static synchronized void chguser(long tid, String[] args) {
  }

  static synchronized String[] getuser(String name) {
    return new String[] {name};
  }

  static synchronized String[] getuserperms(String name) {
    return new String[0];
  }

  static synchronized boolean metauserenabled(String name) {
    return true;
  }

  // ---------------------------------------------------------------- sequences, leases

  static synchronized void metanewseq(long tid, String path, int inc, int seams, long lim, int flags, String[] watchers) {
    String name = path.startsWith("/seq/") ? path.substring(5) : path;
    Seq s = seqs.get(name);
    if (inc == -1) {
      if (s == null) {
        throw new Err("no such sequence: " + name);
      }
      s.value = lim;
      s.started = false;
      return;
    }
    if (s != null) {
      throw new Err("already exists: " + name);
    }
    s = new Seq();
    s.inc = inc;
    s.value = lim;
    seqs.put(name, s);
    changed("newseq /seq/" + name);
  }

  /** The next value from start by inc; forupd gives the current one. */
  static synchronized long txgetseq(long tid, String name, boolean forupd) {
    Seq s = seqs.get(name);
    if (s == null) {
      throw new Err("no such sequence: " + name);
    }
    if (!forupd) {
      if (s.started) {
        s.value += s.inc;
      }
      s.started = true;
    }
    return s.value;
  }

  static synchronized String[] metaseqs() {
    return seqs.keySet().toArray(new String[0]);
  }

  static synchronized Conn.Reg[] metaseqregs(String name) {
    if (!seqs.containsKey(name)) {
      throw new Err("no such sequence: " + name);
    }
    Conn.Reg r = new Conn.Reg();
    r.addr = DS;
    r.id = 1;
    return new Conn.Reg[] {r};
  }

  static synchronized int metalease(long tid, String path, long lease) {
    for (Lease l : leases.values()) {
      if (l.path.equals(path) && l.tid != tid && txs.containsKey(l.tid)) {
        throw new Err("not now: " + path + " is leased");
      }
    }
    Lease l = new Lease();
    l.path = path;
    l.tid = tid;
    int id = next();
    leases.put(id, l);
    return id;
  }

  /** Lease 0 releases it. */
  static synchronized void metarenew(long tid, int id, long lease) {
    if (!leases.containsKey(id)) {
      throw new Err("no such lease " + id);
    }
    if (lease == 0) {
      leases.remove(id);
    }
  }
}
