/*
 * Runs a fixed sequence of demonstrations against a key-value store client: main kills and
 * restarts the servers through the inherited Test helpers, dials one address, then calls each
 * example method in turn and kills the servers again in a finally block. Nearly every example
 * opens a transaction with Conn.begin, passes the returned id to each Conn call, and ends it with
 * commit or abort; on Err most of them abort and rethrow, so main's catch prints the trace and
 * stops the run. Examples find tables, formats and metadata paths by name, so several depend on
 * tables created, renamed or deleted by examples that main runs before them. The two watcher
 * threads started early keep running alongside the later examples.
 */
package kv;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

/**
 * Extends Test for the kills, starts and sleep helpers and the test field that main uses
 * unqualified.
 */
public class Example extends Test
{
   /**
    * Counts metadata changes seen by the first watcher thread of exampleWaitForChangesInMeta; it
    * is written from that thread only and never reset.
    */
   private static int nchanges;
   
   /**
    * Connects the client before any other example runs; every later Conn call in main depends on
    * this dial having succeeded. Each of the three option objects is a None variant, and a failed
    * dial is printed and rethrown so main stops at once.
    */
   public static void exampleInit()
   {
      try {
         LTM.Ops ltm = new LTM.None();
         Log.Ops log = new Log.None();
         Rec.Ops rec = new Rec.None();
         Conn.Ops opts = new Conn.Ops(ltm, log, rec);
         // The same host!port string is used again as a control target in exampleDebugMachs.
         Conn.dial("127.0.0.1!9766", opts);
      } catch(Err err) {
         System.err.printf("can't dial: %s\n", err);
         throw err;
      }
   }
   
   /**
    * Sends debug control strings to the local client, the metadata and datastore servers and the
    * dialed address, then prints each datastore and metadata machine name with the address
    * Conn.machAddr resolves for it.
    */
   public static void exampleDebugMachs()
   {
      Conn.ctl("local", "debug", "DONMMPPJJ");
      Conn.ctl("local", "debug", "-I");
      Conn.ctl("meta", "debug", "+D");
      Conn.ctl("ds", "debug", "+DPPOO");
      Conn.ctl("127.0.0.1!9766", "debug", "!dump");
      
      // The array variable is reused for the metadata list below, so the datastore names are
      // printed first.
      String[] machs = Conn.dsMachs();
      for(String m : machs){
         System.err.printf("datastore server %s\n", m);
         System.err.printf("addr %s\n", Conn.machAddr(m));
      }
      machs = Conn.metaMachs();
      for(String m : machs){
         System.err.printf("metadata server %s\n", m);
         System.err.printf("addr %s\n", Conn.machAddr(m));
      }
   }
   
   /**
    * Starts two background threads and returns at once without joining them, so their output
    * interleaves with the examples main runs next. The first blocks in waitMetaChanges three
    * times, counting each return in nchanges; the second opens a watch on the root path, waits for
    * one more change through the same watch id, and then stops the watch.
    */
   public static void exampleWaitForChangesInMeta()
   {
      (new Thread(){ public void run(){
         for(int i = 0; i < 3; i++){
            Conn.waitMetaChanges();
            System.err.println("meta change #" + i);
            nchanges++;
         }
      }}).start();
      
      (new Thread(){ public void run(){
         // The first call passes the root path with id -1; the id it returns is kept and passed
         // back with a null path in the loop, so each later call refers to this watch by its id
         // alone.
         Conn.MWatch w = Conn.watchMeta("/", -1);
         int wid = w.id;
         System.err.println("meta watch: " + w.change);
         // The loop body runs once, so this thread reports two watch results in all before
         // stopMetaWatch releases the id.
         for(int i = 0; i < 1; i++){
            w = Conn.watchMeta(null, wid);
            System.err.println("meta watch: " + w.change);
         }
         Conn.stopMetaWatch(wid);
      }}).start();
   }
   
   /**
    * Prints a stats array laid out as three groups of twelve longs, for add, get and scan in that
    * order, so the caller's array must hold at least 36 entries. Group j starts at j*12; for the
    * scan group j is 2, so its first counter is stats[24] and its last is stats[35].
    */
   public static void exampleStatDump(long[] stats)
   {
      final String names[] = new String[]{ "add", "get", "scan", };
      for(int j = 0; j < 3; j++){
         int b = j*12;
         System.err.printf("%s stats after commit:\n", names[j]);
         System.err.printf("%d nc\n",     stats[b+0]);
         System.err.printf("%d ns\n",     stats[b+1]);
         System.err.printf("%d nr\n",     stats[b+2]);
         System.err.printf("%d nhit\n",   stats[b+3]);
         System.err.printf("%d nmiss\n",  stats[b+4]);
         System.err.printf("%d ttot\n",   stats[b+5]);
         // The tsrv counter sits at offset 9 of its group but is printed right after offset 5,
         // ahead of offsets 6 to 8, so the printed order is not the array order.
         System.err.printf("%d tsrv\n",   stats[b+9]);
         System.err.printf("%d tusr\n",   stats[b+6]);
         System.err.printf("%d tsys\n",   stats[b+7]);
         System.err.printf("%d nio\n",    stats[b+8]);
         System.err.printf("%d nvtpl\n",  stats[b+10]);
         System.err.printf("%d nxtpl\n",  stats[b+11]);
      }
   }
   
   /**
    * Opens an outer transaction, then a second, independent one that is committed with a stats
    * array the commit fills, and dumps that array; the outer transaction is aborted afterwards. A
    * failure inside the inner part is printed and rethrown, so the abort below runs only when the
    * inner commit succeeds.
    */
   public static void exampleTransaction()
   {
      long tid = Conn.begin();
      try {
         long tid2 = Conn.begin();
         // Sized 36 to match the three groups of twelve that exampleStatDump reads.
         long[] stats = new long[36];
         Conn.commit(tid2, stats);
         exampleStatDump(stats);
      } catch(Err err){
         System.err.printf("2nd transaction failed: %s\n", err);
         throw err;
      }
      Conn.abort(tid);
   }
   
   /**
    * Builds a three-field format from a type string, prints the parsed TplFmt with both field
    * mappings, creates the table with auxiliary bytes in its config, reads the table's metadata
    * entry back, and aborts.
    */
   public static void exampleCreateTable()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "location", };
      String ttpfs = "l[k1]s[k0!foo bar]s[15]";
      int mode = 128;
      // newTplFmt parses the string within the transaction; getFmt on the returned id gives the
      // parsed fields, counts and mapping arrays printed below.
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      TplFmt tpf = tpfid.getFmt();
      System.err.printf("user fmt string: %s\n", tpf.ufmt);
      System.err.printf("%d fields; %d key fieds\n", tpf.nflds, tpf.nkey);
      // kv2u is indexed by store field number and holds a user field number, while u2kv is indexed
      // the other way; the two loops print both so the numberings can be compared side by side.
      for(int k = 0; k < tpf.nflds; k++){
         System.err.printf("kv field %d is user field %d\n", k, tpf.kv2u[k]);
         // Only fields whose parsed spec kept a user spec string print it; the others hold null
         // there and are skipped.
         if(tpf.fld[k].uspec != null)
            System.err.printf("\tfld user spec is %s\n", tpf.fld[k].uspec);
      }
      for(int k = 0; k < tpf.u2kv.length; k++){
         System.err.printf("user field %d is kv field %d\n", k, tpf.u2kv[k]);
      }

      Conn.TblCfg cfg = new Conn.TblCfg(flds, mode);
      // getBytes with a charset name declares UnsupportedEncodingException, which the empty catch
      // swallows, leaving aux unset only if that is thrown.
      try {
         cfg.aux = "hi there".getBytes("UTF-8");
      } catch(Exception e) {
      }
      
      // The last argument is 0 here; other examples pass 2, 4 or 8 in this position.
      Conn.newTbl(tid, "example table", tpfid, cfg, 0);
      
      /* show how metadata user data works */
      
      byte[] data = Conn.metaRead(tid, "/tbl/example table");
      // new String with no charset decodes with the platform default, so non-ASCII user data may
      // print differently on different machines.
      System.err.printf("got table user data '%s'\n", new String(data));
      
      Conn.abort(tid);
   }
   
   /**
    * Creates a two-field table, defines three enum names for field 0 with metaEnum, aborts, and
    * then looks up the ordinal of one name and the name for that ordinal outside any transaction.
    */
   public static void exampleCreateTableWithEnumNoOlds()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", };
      String ttpfs = "l[k1]e[k0]";
      int mode = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      TplFmt tpf = tpfid.getFmt();
      System.err.printf("user fmt string: %s\n", tpf.ufmt);
      System.err.printf("%d fields; %d key fieds\n", tpf.nflds, tpf.nkey);
      for(int k = 0; k < tpf.nflds; k++){
         System.err.printf("kv field %d is user field %d\n", k, tpf.kv2u[k]);
      }
      for(int k = 0; k < tpf.u2kv.length; k++){
         System.err.printf("user field %d is kv field %d\n", k, tpf.u2kv[k]);
      }

      Conn.TblCfg cfg = new Conn.TblCfg(flds, mode);
      
      // Passes 2 as the final argument, where exampleCreateTable passes 0.
      Conn.newTbl(tid, "enum table", tpfid, cfg, 2);
      Conn.metaEnum(tid, "enum table", 0, new String[]{ "Jupiter", "Saturn", "Venus", });
      Conn.abort(tid);
      
      // metaEnumVal and metaEnumString take no transaction id, so they can run after the abort;
      // the second call feeds back the ordinal the first returned, a round trip from name to
      // number and back to name.
      int ord = Conn.metaEnumVal("enum table", 0, "Jupiter");
      System.err.printf("Jupiter ord %d\n", ord);
      String nam = Conn.metaEnumString("enum table", 0, ord);
      System.err.printf("name for ord %d is %s\n", ord, nam);
   }
   
   /**
    * Runs five writes in one transaction: insert val, delete it, insert it again with option bit
    * 5, insert val2, and insert val2 again with bit 6. Any Err aborts the transaction and is
    * rethrown; only when all five succeed is the transaction committed.
    */
   public static void exampleAddDelTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      // Value arrays hold a string, a long and a string; the key arrays used by the get examples
      // hold just the first two of these, such as foo and 128L.
      Object[] val = new Object[]{ "foo", 128L, "bar", };
      Object[] val2 = new Object[]{ "foo2", 128L, "bar2", };
      
      long tid = Conn.begin();
      try {
         Conn.ins(tid, "example table", tpfid, val);
         Conn.del(tid, "example table", tpfid, val);
         // 1<<5 is 32 and the 1<<6 below is 64; these flag words are passed straight to ins, which
         // decides their effect.
         Conn.ins(tid, "example table", tpfid, val,  1<<5);
         Conn.ins(tid, "example table", tpfid, val2);
         Conn.ins(tid, "example table", tpfid, val2, 1<<6);
      } catch (Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }
   
   /**
    * Inserts one tuple and then drives the commit by calling committing repeatedly until it
    * returns 0; an Err during the insert aborts and rethrows before any commit call.
    */
   public static void exampleBackgroundCommit()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Object[] val = new Object[]{ "xfoo", 128L, "bar", };
      
      long tid = Conn.begin();
      try {
         Conn.ins(tid, "example table", tpfid, val);
      } catch (Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      int ct = 0;
      boolean wf = false;
      // Each return value is fed back as the next ct, starting from 0, while wf stays false; every
      // nonzero return prints one line, so the number of lines shows how many extra rounds were
      // needed.
      while((ct = Conn.committing(tid, ct, wf)) != 0)
         System.err.printf("commit cntd.\n");
      System.err.printf("commit done.\n");
   }

   /**
    * Reads by a two-element key with getMid; a null result is printed as no such tuple, and the
    * transaction is committed either way.
    */
   public static void exampleGetMiddle()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] key = new Object[]{ "foo", 128L, };
      Object[] val = Conn.getMid(tid, "example table", tpfid, key);
      if(val == null)
         System.err.printf("no such tuple\n");
      else
         System.err.printf("got: %s\n", Tpl.toString(val));
      Conn.commit(tid);
   }
   
   /**
    * Builds a program for the table's format with two variables of that format, installs it on the
    * table with setPrg, and then inserts a row after installing it, all in one committed
    * transaction.
    */
   public static void exampleNPAdd()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      
      NP np = Conn.newPrg(tid, tpfid);
      np.defVar(tpfid, null);
      np.defVar(tpfid, null);
      // The ops sit inside begin/end, which sits inside beginText/endText; the numbers are opcodes
      // and operands handed to NP unchanged.
      np.beginText();
      np.begin(8);
      np.addOp(271,	0, 2);
      np.addOp(272,	1, 2);
      np.addOp(150);
      np.addOp(189,	0, 2);
      np.end();
      np.endText();
      
      Conn.setPrg(tid, "example table", np);
      
      // Long.valueOf(128) and the literal 128L used elsewhere both give a boxed Long.
      Object[] row = new Object[]{ "foo", Long.valueOf(128), "zz", };
      Conn.ins(tid, "example table", tpfid, row);
      
      Conn.commit(tid);
   }
   
   /**
    * Creates dec table with a name key and two further fields, the price and value named in flds,
    * inserts three rows that mix Double and BigDecimal values in those fields, and commits.
    */
   public static void exampleDecimals()
   {
      long tid = Conn.begin();
      String[] flds = new String[]{ "name", "price", "value" };
      String ttpfs = "s[k0]r[10.3]r[30.20]";
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      // This second format is only parsed and printed; the table and every insert use tpfid.
      TplFmt.Id tpfid2 = Conn.newTplFmt(tid, "s[k0]rr");
      System.err.printf("other format: %s\n", tpfid2.toString());
      
      int mode = 128;
      Conn.newTbl(tid, "dec table", tpfid, flds, mode);
      // A double could not hold all twenty-one digits of this BigDecimal exactly, so the value
      // goes in as BigDecimal while 128.123 goes in as Double.
      Object val[] = new Object[]{ "foo", Double.valueOf(128.123), new BigDecimal("1234567891011.12345678") };
      Conn.ins(tid, "dec table", tpfid, val);
      // This row and the next share the name foo1 in the key field; what the second insert does
      // with that depends on ins.
      val = new Object[]{ "foo1", Double.valueOf(129.123), Double.valueOf(130.123) };
      Conn.ins(tid, "dec table", tpfid, val);
      val = new Object[]{ "foo1", new BigDecimal("4.5"), new BigDecimal("7.32") };
      Conn.ins(tid, "dec table", tpfid, val);
      
      Conn.commit(tid);
   }
   
   /**
    * Creates a two-field table whose second field holds JSON with a default document, inserts one
    * row as a JSON string and one as bytes packed beforehand by packJSON, then reads the first row
    * back, casts its field 1 to byte[] and unpacks that into a string.
    */
   public static void exampleJSONTable()
   {
      long tid = Conn.begin();
      String[] flds = new String[]{ "name", "form" };
      String ttpfs = "s[k0]j";
      // One entry for each of the two fields, in field order; field 1 gets a JSON document.
      String[] jdefs = new String[]{ "", "{\"addr\": \"any\", \"val\": 3.3}" };
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs, jdefs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      int mode = 128;
      Conn.newTbl(tid, "json table", tpfid, flds, mode);
      String json = "{\"addr\": \"xxx\", \"val\": 33}";
      Object val[] = new Object[]{ "foo", json };
      Conn.ins(tid, "json table", tpfid, val);
      
      // packJSON encodes the string for field 1 of this format, so the second row can be inserted
      // with bytes instead of text.
      byte[] bytes = Conn.packJSON(tpfid, 1, json);
      System.err.printf("got %d packed bytes\n", bytes.length);
      val = new Object[]{ "bar", bytes };
      Conn.ins(tid, "json table", tpfid, val);
      
      Object[] key = new Object[]{ "foo", };
      val = Conn.get(tid, "json table", tpfid, key);
      bytes = (byte[])val[1];
      System.err.printf("got %d packed bytes\n", bytes.length);
      json = Conn.unpackJSON(tpfid, 1, bytes);
      System.err.printf("got %s\n", json);
      
      System.err.printf("val was %s\n", Tpl.toString(val));
      
      Conn.commit(tid);
   }
   
   /**
    * Derives a sub-format from the JSON table's format, passing field numbers 0 and 1 with one
    * path string each, and reads key foo through it as the get option format, then commits.
    */
   public static void exampleGetJSONFlds()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("json table");
      long tid = Conn.begin();
      
      // jsubs pairs with the short array below by position: entry 0 belongs to field 0 and .addr
      // to field 1.
      String[] jsubs = new String[]{ "", ".addr", };
      TplFmt.Id jtpfid = Conn.newSubTplFmt(tid, tpfid, (short)1, new short[]{ 0, 1 }, jsubs);
      
      Conn.GetOpts opts = new Conn.GetOpts(jtpfid);
      Object[] key = new Object[]{ "foo", };
      Object[] val = Conn.get(tid, "json table", tpfid, key, opts);
      
      System.err.printf("got: %s\n", Tpl.toString(val));
      
      Conn.commit(tid);
   }
   
   /**
    * Asks which regions hold the given tuple and prints each region's address and id; no
    * transaction is opened.
    */
   public static void exampleRegFor()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      // Unlike the two-element keys passed to get, this passes all three values of the tuple.
      Object[] key = new Object[]{ "foo", Long.valueOf(128), "bar", };
      Conn.Reg[] regs = Conn.regsFor("example table", tpfid, key);
      for(Conn.Reg reg : regs)
         System.err.printf("reg at %s id %d\n", reg.addr, reg.id);
   }
   
   /**
    * Parses a three-field format, creates example 2D table with it, and aborts.
    */
   public static void exampleCreateTable2DSplits()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "location", };
      String ttpfs = "l[ks1]s[k0]s";
      int mode = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.newTbl(tid, "example 2D table", tpfid, flds, mode);
      
      Conn.abort(tid);
   }
   
   /**
    * Same steps as exampleCreateTable2DSplits with a four-field format; exampleHashSplitAddGet and
    * exampleChgTbl refer to this table by name.
    */
   public static void exampleCreateTable3DHashSplits()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "location", "address" };
      String ttpfs = "l[ks2h]h[ks1H]s[k0]s";
      int mode = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.newTbl(tid, "example 3D table", tpfid, flds, mode);
      
      Conn.abort(tid);
   }
   
   /**
    * Inserts one tuple in its own committed transaction and then reads it back in a second
    * transaction by its first three values, so the read runs only after the insert has committed.
    * Each transaction aborts and rethrows on Err.
    */
   public static void exampleHashSplitAddGet()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example 3D table");
      // (short)-1 is boxed as Short; the key below repeats the same three leading values in the
      // same order.
      Object[] val = new Object[]{ "foo", (short)-1, 128L, "bar", };
      
      long tid = Conn.begin();
      try {
         Conn.ins(tid, "example 3D table", tpfid, val);
      } catch (Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
      
      
      tid = Conn.begin();
      Object[] key = new Object[]{ "foo", (short)-1, 128L, };
      try {
         val = (Object[]) Conn.get(tid, "example 3D table", tpfid, key);
         // A null result is printed as no such tuple rather than thrown, and the commit below
         // still runs.
         if(val == null)
            System.err.printf("no such tuple\n");
         else
            System.err.printf("got: %s\n", Tpl.toString(val));
      } catch (Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }
   
   /**
    * Parses a five-field format that repeats the 3D table's format with a marker added to its
    * fourth field and one more field at the end, calls chgTbl with a matching five-name config,
    * then aborts.
    */
   public static void exampleChgTbl()
   {
      String[] flds = new String[]{ "id", "name", "location", "oldaddress", "zip" };
      String ttpfs = "l[ks2h]h[ks1H]s[k0]s[D]l";
      int mode = 128;
      long tid = Conn.begin();
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.chgTbl(tid, "example 3D table", tpfid, new Conn.TblCfg(flds, mode));
      
      Conn.abort(tid);
   }

   /**
    * Writes the table's metadata user data, reads it back, overwrites it with shorter data, writes
    * once more with a fourth argument, and finally writes an empty array, reading back after each
    * step; the transaction is aborted at the end.
    */
   public static void exampleWriteReadMeta()
   {
      long tid = Conn.begin();

      Conn.metaWrite(tid, "/tbl/example table", "hi there".getBytes());
      byte bytes[] = Conn.metaRead(tid, "/tbl/example table");
      System.err.printf("got metadata user data '%s'\n", new String(bytes));
      
      Conn.metaWrite(tid, "/tbl/example table", "hi".getBytes());
      bytes = Conn.metaRead(tid, "/tbl/example table");
      System.err.printf("got metadata user data '%s'\n", new String(bytes));
      
      // fresh is passed as the fourth argument of metaWrite; the escaped dump below shows the
      // bytes that come back after that call, including any below 0x20.
      final long fresh = 10;
      Conn.metaWrite(tid, "/tbl/example table", "hi".getBytes(), fresh);
      
      bytes = Conn.metaRead(tid, "/tbl/example table");
      System.err.printf("got metadata user data: ");
      for(int i = 0; i < bytes.length; i++){
         // Java bytes are signed, so bytes 0x80 and above are negative and fall to the hex branch
         // along with control bytes; %02x on a Byte prints its unsigned two-digit value, such as
         // ff for -1.
         if(bytes[i] >= 0x20)
            System.err.printf("%c", bytes[i]);
         else
            System.err.printf("\\%02x", bytes[i]);
      }
      System.err.println("");
      
      /* write empty user data and read it back */
      Conn.metaWrite(tid, "/tbl/example table", new byte[0]);
      // Reads back after the empty write; the printed length shows what the store returns for zero
      // bytes.
      bytes = Conn.metaRead(tid, "/tbl/example table");
      System.err.printf("got metadata user data %d bytes\n", bytes.length);
      
      Conn.abort(tid);
   }

   /**
    * Exercises user files under /u: writes and rereads /u/data, writes /u/actl and then writes it
    * again with a fourth argument of 0, dumps the bytes with newlines escaped, and lists the user
    * file names before aborting.
    */
   public static void exampleFiles()
   {
      long tid = Conn.begin();
      
      /* open and use */
      Conn.metaWrite(tid, "/u/data", "hi there".getBytes());
      byte bytes[] = Conn.metaRead(tid, "/u/data");
      System.err.printf("got metadata user data '%s'\n", new String(bytes));
      
      Conn.metaWrite(tid, "/u/data", "hi".getBytes());
      bytes = Conn.metaRead(tid, "/u/data");
      System.err.printf("got metadata user data '%s'\n", new String(bytes));
      
      Conn.metaWrite(tid, "/u/actl", "a=xxx\nb=yyy".getBytes());
      // The (long) cast selects the four-argument metaWrite, the same overload
      // exampleWriteReadMeta calls with fresh.
      Conn.metaWrite(tid, "/u/actl", "a=zzz".getBytes(), (long)0);
      bytes = Conn.metaRead(tid, "/u/actl");
      System.err.printf("got metadata user data: ");
      for(int i = 0; i < bytes.length; i++){
         // A newline is 0x0a, below 0x20, so it misses the first branch and is caught by the check
         // below before the generic hex escape.
         if(bytes[i] >= 0x20)
            System.err.printf("%c", bytes[i]);
         else if(bytes[i] == '\n')
            System.err.printf("\\n");
         else
            System.err.printf("\\%02x", bytes[i]);
      }
      System.err.println("");

      // The loop prefixes each returned name with /u/ when printing it.
      String[] users = Conn.metaUsrFiles();
      for(String usr : users)
         System.err.println("ufile: -> /u/" + usr);
      
      Conn.abort(tid);
   }

   /**
    * Creates example delta table, inserts a five-value tuple, reads it back with getForUpd,
    * changes value 3, and reinserts it with option bit 3, all in one committed transaction.
    */
   public static void exampleCreateDeltaTable()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "delta1", "val", "delta2", };
      int mode = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, "l[k1]s[k0]i[d]i[d]i");
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.newTbl(tid, "example delta table", tpfid, flds, mode);
      
      // Entry 4 is null; the tuple is printed before the insert and again after getForUpd so the
      // two can be compared.
      Object[] val = new Object[]{ "var", 128L, Integer.valueOf(0), Integer.valueOf(3), null, };
      System.err.printf("d. tuple val = %s\n", Tpl.toString(val));
      Conn.ins(tid, "example delta table", tpfid, val);
      
      Object[] key = new Object[]{ "var", 128L, };
      val = Conn.getForUpd(tid, "example delta table", tpfid, key);
      System.err.printf("got delta tuple = %s\n", Tpl.toString(val));
      
      // Index 3 is the fourth value, and 1<<3 below is 8.
      val[3] = Integer.valueOf(66);
      System.err.printf("adjusted tuple = %s\n", Tpl.toString(val));
      Conn.ins(tid, "example delta table", tpfid, val, 1<<3);
      
      Conn.commit(tid);
   }

   /**
    * Creates a table with given region boundaries and commits it; the format and mapping printouts
    * follow the same steps as exampleCreateTable.
    */
   public static void exampleCreateTableRegions()
   {
      long tid = Conn.begin();
                     
      String[] flds = new String[]{ "id", "name", "location", };
      String ttpfs = "l[k1]s[k0]s";
      int mode = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      TplFmt tpf = tpfid.getFmt();
      System.err.printf("user fmt string: %s\n", tpf.ufmt);
      System.err.printf("%d fields; %d key fieds\n", tpf.nflds, tpf.nkey);
      for(int k = 0; k < tpf.nflds; k++)
         System.err.printf("kv field %d is user field %d\n", k, tpf.kv2u[k]);
      for(int k = 0; k < tpf.u2kv.length; k++)
         System.err.printf("user field %d is kv field %d\n", k, tpf.u2kv[k]);

      Object[] lo = new Object[]{ "start of 2nd", Long.valueOf(100), };
      String machs[] = null;
      // Four entries: Tpl.Min, the two-value lo tuple twice, then Tpl.Max; machs is null, so no
      // machine list is passed to the config.
      Object[][] splits = new Object[][]{ Tpl.Min, lo, lo, Tpl.Max };
      Conn.TblCfg cfg = new Conn.TblCfg(flds, mode, machs, splits);
      
      Conn.newTbl(tid, "example split table", tpfid, cfg, 0);
      
      Conn.commit(tid);
   }

   /**
    * Creates an index, checks that creating one with the same name again fails with Err, creates a
    * second index with the same config under another name, and aborts.
    */
   public static void exampleCreateTableIndexes()
   {
      long tid = Conn.begin();
      
      short[] order = new short[]{ 2 };
      Conn.IdxCfg cfg = new Conn.IdxCfg(order);
      
      Conn.newIdx(tid, "example table", "example index", cfg, 0);
      
      try {
         Conn.newIdx(tid, "example table", "example index", cfg, 0);
         // Reached only if the duplicate newIdx returned normally; a plain RuntimeException is not
         // an Err, so it escapes the catch below and ends main's run.
         throw new RuntimeException("idx bug");
      } catch(Err err){
         // expected
         System.err.printf("expected error %s\n", err);
      }
      
      // The same IdxCfg object is reused here, so both indexes are built over field order {2}.
      Conn.newIdx(tid, "example table", "another index", cfg, 0);
      
      Conn.abort(tid);
   }

   /**
    * Derives an index format from the table format with field order {2}, reparses its string form
    * as a new table format, creates table gindex with it, and then creates an index of the same
    * name on example table with 8192 as last argument; the transaction is aborted.
    */
   public static void exampleCreateGlobalIndex()
   {
      short[] order = new short[]{ 2 };
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      TplFmt.Id itpfid = Conn.newIdxTplFmt(tid, tpfid, (short)1, order);
      System.err.printf("index format: %s\n", itpfid.toString());
      
      // toString on the id yields a format string that newTplFmt parses again, so the index format
      // becomes the format of the gindex table.
      TplFmt.Id gtpfid = Conn.newTplFmt(tid, itpfid.toString());
      String[] flds = new String[]{ "fld1", "fld2", "fld3", };
      long tcls = 100;
      Conn.TblCfg tcfg = new Conn.TblCfg(flds, tcls);
      Conn.newTbl(tid, "gindex", gtpfid, tcfg, 4);
      
      Conn.IdxCfg cfg = new Conn.IdxCfg(order);
      Conn.newIdx(tid, "example table", "gindex", cfg, 8192);
      
      Conn.abort(tid);
   }

   /**
    * Deletes example index in a transaction that is then aborted.
    */
   public static void exampleRemoveTableIndexes()
   {
      long tid = Conn.begin();
      
      Conn.delIdx(tid, "example table", "example index");
      
      Conn.abort(tid);
   }

   /**
    * Creates a five-field table whose last three fields carry an x marker;
    * exampleAddBlobTransaction and exampleGetBlobTransaction write and read blobs in fields 2, 3
    * and 4 of a table with this name. The transaction is aborted.
    */
   public static void exampleCreateBlobTable()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "location", "home", "data", };
      String ttpfs = "l[k1]s[k0]s[x]s[x]s[x]";
      long tcls = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.newTbl(tid, "example blob table", tpfid, flds, tcls);
      
      Conn.abort(tid);
   }

   /**
    * Builds a program with the same structure as exampleNPAdd's but different first two opcodes,
    * attaches it through cfg.prg so it is supplied at table creation rather than by setPrg, and
    * aborts.
    */
   public static void exampleCreateNPTable()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", "location", };
      String ttpfs = "l[k]s[k]s";
      long tcls = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      NP np = Conn.newPrg(tid, tpfid);
      np.defVar(tpfid, null);
      np.defVar(tpfid, null);
      np.beginText();
      np.begin(8);
      np.addOp(253, 0, 2);
      np.addOp(254, 1, 2);
      np.addOp(150);
      np.addOp(189, 0, 2);
      np.end();
      np.endText();   

      Conn.TblCfg cfg = new Conn.TblCfg(flds, tcls);
      cfg.prg = np;
      
      Conn.newTbl(tid, "NP table", tpfid, cfg, 0);
      
      Conn.abort(tid);
   }

   /**
    * Inserts a tuple whose key starts with an upper-case letter and looks it up by the same key
    * with that letter in lower case; a miss throws Err, so the example succeeds only if the
    * table's key matching treats the two as equal.
    */
   public static void exampleUpOrNoCaseTable()
   {
      long tid = Conn.begin();
      
      String[] flds = new String[]{ "id", "name", };
      String ttpfs = "s[k0i]s[u]";
      long tcls = 128;
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      System.err.printf("format: %s\n", tpfid.toString());
      
      Conn.newTbl(tid, "upcase table", tpfid, flds, tcls);
      
      String key = "\u00d1o\u00f1o\u263a!";
      Object[] tpl = new Object[]{ key, "aren't you?", };
      Conn.ins(tid, "upcase table", tpfid, tpl);
      
      tpl = new Object[]{ "\u00f1o\u00f1o\u263a!", };
      tpl = Conn.get(tid, "upcase table", tpfid, tpl);
      if(tpl == null)
         throw new Err("no such tuple");
      System.err.printf("got %s\n", Tpl.toString(tpl));
      
      Conn.commit(tid);
   }
   
   /**
    * Prints, for each datastore machine, the tables it holds, and then for each table its flags,
    * tuple size, parsed format, per-field details, secondary indexes, regions and region replicas.
    * main turns one local debug flag off around this call and back on afterwards.
    */
   public static void exampleListTables()
   {
      for(String addr : Conn.dsMachs()){
         System.err.printf("datastore server %s tables:\n", addr);
         String[] tbls = Conn.tblsAt(addr);
         System.err.printf("\t%d tables\n", tbls.length);
         for(String tbl : tbls)
            System.err.printf("\t%s\n", tbl);
      }

      for(String tbl : Conn.tbls()){
         System.err.printf("\ntable %s\n", tbl);
         
         int flags = Conn.tblFlags(tbl);
         System.err.printf("\tflags = %x\n", flags);
         
         String[] flds = Conn.tblFlds(tbl);
         // flds is indexed by user field number, so store field j is named through kv2u[j] below.
         TplFmt tpf = Conn.tblTplFmt(tbl).getFmt();
         
         long tcls = (long)Conn.tblTupleSz(tbl);
         System.err.printf("\tuser tsz = %d\n", tcls);

         System.err.printf("\tuser format = '%s'\n", tpf.ufmt);
         System.err.printf("\t%d fields, %d key fields\n", tpf.nflds, tpf.nkey);
         for(int k = 0; k < tpf.nflds; k++)
            System.err.printf("\t\t\tkv field %d is user field %d\n", k, tpf.kv2u[k]);
         for(int k = 0; k < tpf.u2kv.length; k++)
            System.err.printf("\t\t\tuser field %d is kv field %d\n", k, tpf.u2kv[k]);
         System.err.printf("\tfield info:\n");
         for(int j = 0; j < tpf.nflds; j++){
            // Fields with bit 0x40 set print no name and skip the flds lookup; the other bits are
            // then tested one by one with the labels printed.
            if((tpf.fld[j].flags & 0x40) != 0)
               System.err.println("\t\t\tgone field");
            else
               System.err.printf("\t\t%d = %s\n", j, flds[tpf.kv2u[j]]);
            System.err.printf("\t\t\ttype=%d\n", tpf.fld[j].typ);
            flags = tpf.fld[j].flags;
            System.err.printf("\t\t\tflags=0x%x\n", flags);
            // The first nkey store fields are the key fields.
            if(j < tpf.nkey)
               System.err.println("\t\t\tkey");
            if((flags & 2) != 0)
               System.err.println("\t\t\tsplit field");
            if((flags & 0x80) != 0)
               System.err.println("\t\t\tsplit hash field");
            if((flags & 8) != 0)
               System.err.println("\t\t\tdelta field");
            if((flags & 0x10) != 0)
               System.err.println("\t\t\tdelta min");
            if((flags & 0x20) != 0)
               System.err.println("\t\t\tdelta max");
            System.err.printf("\t\t\tfno=%d\n", tpf.fld[j].fno);
            System.err.printf("\t\t\tsz=%d\n",  tpf.fld[j].ssz);
            System.err.printf("\t\t\tndec=%d\n",tpf.fld[j].ndec);
         }
         
         String[] idxes = Conn.tblIdxList(tbl);
         System.err.printf("\tsecondary indexes:\n");
         for(String idx : idxes){
            System.err.printf("\t\tindex %s\n", idx);
            TplFmt.Id ftpfid = Conn.idxTplFmt(tbl, idx);
            System.err.printf("\t\tidx tpf: %s\n", ftpfid.toString());
            flags = Conn.tblIdxFlags(tbl, idx);
            System.err.printf("\t\tflags = %x\n", flags);
            if((flags & 0x2000) != 0)
               System.err.println("\t\t\tglobal index");
            if((flags & 0x1000) != 0)
               System.err.println("\t\t\tuniq key index");
            tpf = ftpfid.getFmt();
            // This loop is bounded by nidx of the index format rather than nflds.
            for(int k = 0; k < tpf.nidx; k++)
               System.err.printf("\t\t\tindex fld %d: tpl fld %d",
                  k, tpf.kv2u[k]);
         }
         
         Conn.Reg[] reg = Conn.tblRegs(tbl);
         System.err.printf("\t%d regions:\n", reg.length);
         // i numbers regions from 1 for display and is reset before the replica list.
         int i = 1;
         for(Conn.Reg r : reg){
            System.err.printf("\t\tregion #%d at %s", i, r.addr);
            System.err.printf(" rid "+r.id+"\n");
            System.err.printf("\t\t\tmin = [%s]\n", Tpl.toString(r.min));
            System.err.printf("\t\t\tmax = [%s]\n", Tpl.toString(r.max));
            i++;
         }
         
         reg = Conn.tblRegRepls(tbl);
         System.err.printf("\t%d region replicas:\n", reg.length);
         i = 1;
         for(Conn.Reg r : reg){
            System.err.printf("\t\trepl. #%d at %s", i, r.addr);
            System.err.printf(" rid "+r.id+"\n");
            System.err.printf("\t\t\tmin = [%s]\n", Tpl.toString(r.min));
            System.err.printf("\t\t\tmax = [%s]\n", Tpl.toString(r.max));
            i++;
         }
      }
   }

   /**
    * Opens a transaction group, begins one transaction in it by setting the group id on an
    * LTM.Trans, runs an independent transaction alongside, aborts the grouped one and then ends
    * the group.
    */
   public static void exampleTransactionGroup()
   {
      long gid = Conn.beginGrp();
      System.err.printf("new grp %d\n", gid);

      LTM.Trans trans = new LTM.Trans();
      trans.gid = gid;
      
      long tid = Conn.begin(trans, 0);
      try {
         long tid2 = Conn.begin();
         Conn.commit(tid2);
      } catch(Err err){
         System.err.printf("2nd transaction failed: %s\n", err);
         throw err;
      }
      Conn.abort(tid);
      
      Conn.endGrp(gid);
   }

   /**
    * Cancels a freshly begun transaction and then still aborts it, so the id is ended by abort
    * after cancel.
    */
   public static void exampleCancel()
   {
      long tid = Conn.begin();
      Conn.cancel(tid);
      Conn.abort(tid);
   }

   public static void exampleGcAndSetCTS()
   {
      // String concatenation turns the long into its decimal text before it is sent to the
      // datastore servers as the gc argument.
      Conn.ctl("ds", "gc", ""+1152921504875282432L);
   }

   /**
    * Retries Conn.lease once a second until it succeeds, treating only an exception that Err.is
    * matches to not now as a reason to retry; any other exception is rethrown. Once the lease id
    * is held it is renewed with 100 and then with 0, and the transaction is aborted.
    */
   public static void exampleLease()
   {
      long tid = Conn.begin();
      boolean got = false;
      int lid = 0;
      
      // got is set only after lease returns, so a refused attempt leaves it false and the loop
      // sleeps and tries again; the loop has no retry limit.
      while(true){
         try {
            lid = Conn.lease(tid, "/foo/bar", 100L);
            got = true;
         } catch (Exception e){
            if(Err.is(e, "not now"))
               System.err.println("acquired, retrying");
            else
               throw e;
         }
         if(got)
            break;
         sleep(1);
      }
      /* at this point, lid is current */
      Conn.renew(tid, lid, (long)100);
      // Two renewals in a row: first with 100, the value lease was given, then with 0.
      Conn.renew(tid, lid, 0L);
      Conn.abort(tid);
   }

   /**
    * Prints sizes and times of a fresh transaction, then fetches its stats array and dumps it,
    * commits a second transaction into the same array and dumps again, and finally aborts the
    * first transaction into that array and dumps a third time.
    */
   public static void exampleTransactionStats()
   {
      long tid = Conn.begin();
      long[] nums = new long[3];
      // sizes fills three longs, printed as a tuple count, a byte count and a RYOW tuple total.
      Conn.sizes(tid, nums);
      System.err.printf("%d tuples %d bytes\n", nums[0], nums[1]);
      System.err.printf("%d RYOW tuples total\n", nums[2]);
      nums = new long[2];
      // times fills two longs and returns a string, printed as ctime, atime and who.
      String who = Conn.times(tid, nums);
      System.err.printf("ctime %d atime %d who %s\n", nums[0], nums[1], who);
      nums = new long[36];
      long[] stats = null;
      try {
         // The array from Conn.stats is reused as the output array of commit and abort below, so
         // each dump shows what the latest call left in it; exampleStatDump needs it to hold 36
         // entries.
         stats = Conn.stats(tid);
         exampleStatDump(stats);
         long tid2 = Conn.begin();
         Conn.commit(tid2, stats);
         exampleStatDump(stats);
      } catch(Err err){
         System.err.printf("2nd transaction failed: %s\n", err);
         throw err;
      }
      Conn.abort(tid, stats);
      exampleStatDump(stats);
   }
   
   /**
    * Reads the start timestamp of a new transaction, sets it to one more than that, and commits.
    */
   public static void exampleGetAndSetStartTS()
   {
      long tid = Conn.begin();
      long sts = Conn.startTS(tid);
      System.err.printf("start TS = %d\n", sts);
      Conn.setStartTS(tid, sts+1);
      Conn.commit(tid);
   }

   /**
    * Builds a one-block predicate program for the table, evaluates it locally against a literal
    * tuple, then rebuilds a second program from the first one's text bytes and evaluates the same
    * tuple again, so the two results can be compared. The transaction is begun with null options
    * and 64, and aborted at the end.
    */
   public static void examplePredEval()
   {
      long tid = Conn.begin(null, 64);
      
      /* make example program, bind columns to a values */
      
      System.err.println("creating example pred...\n");
      NP np = Conn.newPrg(tid, "example table");
      // A program for the index is created and deleted at once; nothing below uses it.
      Conn.newPrg(tid, "example table", "example index").delete();
      np.beginText();
      np.begin(1);
      // Opcode 199 with operand 1, a constant 128L, then opcode 77; exampleGetPredTransaction
      // builds the same three ops, and exampleScanWithPrgTransaction's first program starts with
      // 199 and 13 as well.
      np.addOp(199, 1);
      np.addOp(13,  128L);
      np.addOp(77);
      np.end();
      np.endText();   
      System.err.printf("prg has %d bytes\n", np.textSize());
      // textBytes is captured here, before the first eval, and handed to newPrg below.
      byte[] bytes = np.textBytes();
      
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      // The tuple's second value, 128L, is the same number the program pushes with op 13.
      Object[] tpl = new Object[]{ "foo", 128L, "bar", };
      if(np.eval(tpfid, tpl))
         System.err.printf("matches\n");
      else
         System.err.printf("does not match\n");
      
      if(false)
         np.delete();
      /* rebuild the program from its text bytes */
      NP np2 = Conn.newPrg(tid, "example table", bytes);
      // usePtr is called on the rebuilt program before it is evaluated.
      np2.usePtr();
      if(np2.eval(tpfid, tpl))
         System.err.printf("matches\n");
      else
         System.err.printf("does not match\n");

      Conn.abort(tid);
   }

   /**
    * Builds a program that compares field 1 of dec table against the constant string 128.123 with
    * three decimal places; the tuple passed has 128.123 there, so the code requires a match,
    * deleting the program and aborting on success and throwing Err otherwise.
    */
   public static void exampleDecimalPredEval()
   {
      long tid = Conn.begin();
      
      /* make example program, bind columns to a values */
      
      System.err.println("creating example pred for decimal eval...\n");
      NP np = Conn.newPrg(tid, "dec table");
      np.beginText();
      // The 3 given here matches the 3 passed with the constant below.
      np.setNumDec(3);
      np.begin(1);
      np.addOp(220, 1);
      np.addOp(16,  "128.123", 3);
      np.addOp(134);
      np.end();
      np.endText();   
      System.err.printf("prg has %d bytes\n", np.textSize());
      np.textBytes();
      
      TplFmt.Id tpfid = Conn.tblTplFmt("dec table");
      Object[] tpl = new Object[]{ "foo", Double.valueOf(128.123), new BigDecimal("1234567891011.12345678") };
      boolean b;
      // The assignment inside the condition keeps the result in b for the cleanup branch below.
      if(b = np.eval(tpfid, tpl))
         System.err.printf("matches\n");
      else
         System.err.printf("does not match\n");
      
      if(b){
         np.delete();
         Conn.abort(tid);
      } else
         throw new Err("should match");
   }

   /**
    * Inserts two new tuples in a transaction begun with an LTM.Trans and 48, passing 0 and 1L as
    * two extra arguments to each ins, and commits; an Err aborts and rethrows.
    */
   public static void exampleLoad()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Object[] tpl = new Object[]{ "xfoo", 1281L, "xbar", };
      Object[] tpl2 = new Object[]{ "xfoo2", 1282L, "xbar2", };
      LTM.Trans trans = new LTM.Trans();
      long tid;
      tid = Conn.begin(trans, 48);
      try {
         Conn.ins(tid, "example table", tpfid, tpl, 0, 1L);
         Conn.ins(tid, "example table", tpfid, tpl2, 0, 1L);
      } catch (Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Creates datetbl, converts a time of day, a calendar date and the current instant into field
    * values with the Tpl helpers, inserts them as one row and commits; exampleDelRegion, which
    * main runs next, uses this table.
    */
   public static void exampleDate()
   {
      long tid;
      String[] flds = new String[]{ "date", "time", "timestamp" };
      String ttpfs = "y[k1]t[k0]w";
      
      tid = Conn.begin();
      
      TplFmt.Id tpfid = Conn.newTplFmt(tid, ttpfs);
      Conn.newTbl(tid, "datetbl", tpfid, flds, 100);
      int time = Tpl.timeToField(16,4,5);
      int date = Tpl.dateToField(2001, 12, 15);
      // Instant.now makes the stored timestamp differ on every run.
      long tstamp = Tpl.timeStampToField(Instant.now());
      
      Object[] val = new Object[]{ time, date, tstamp };
      Conn.ins(tid, "datetbl", tpfid, val);

      Conn.commit(tid);
   }

   /**
    * Deletes the first region replica of datetbl, or prints a message and returns early when
    * tblRegRepls reports none; the address and id both come from that array entry.
    */
   public static void exampleDelRegion()
   {
      Conn.Reg[] regs = Conn.tblRegRepls("datetbl");
      if(regs.length == 0){
         System.err.println("no region (replicas)");
         return;
      }
      System.err.printf("removing %s %d\n", regs[0].addr, regs[0].id);
      long tid = Conn.begin();
      Conn.delReg(tid, "datetbl", regs[0].addr, regs[0].id);
      Conn.commit(tid);
   }
   
   /**
    * Inserts a row with zeros in its blob fields, streams two parts into field 2 through addBlob,
    * addBlobData and addBlobDone, then writes empty full blobs into fields 3 and 4, all in one
    * transaction. Any Err prints the stack, aborts and rethrows; otherwise the transaction
    * commits.
    */
   public static void exampleAddBlobTransaction()
   {
      long tid = Conn.begin();
      try {
         TplFmt.Id tpfid = Conn.tblTplFmt("example blob table");
         Object[] val = new Object[]{ "foo", 128L, Long.valueOf(0),
                                      Long.valueOf(0), Long.valueOf(0), };
         Conn.ins(tid, "example blob table", tpfid, val);
         
         byte[] part1 = "this is ".getBytes(), part2 = "the blob data".getBytes();
         String tbl = "example blob table";
         // The id returned here ties the data and done calls to field 2 of this row; addBlobDone
         // is called on success and on Err, so the id is closed on both paths.
         int blobid = Conn.addBlob(tid, tbl, tpfid, val, 2);
         try {
            Conn.addBlobData(tid, blobid, part1);
            Conn.addBlobData(tid, blobid, part2);
         } catch (Err err){
            System.err.printf("add blob failed: %s\n", err);
            Conn.addBlobDone(tid, blobid);
            throw err;
         }
         Conn.addBlobDone(tid, blobid);
         
         byte[] bytes = new byte[]{};
         // The empty array is what exampleGetBlobTransaction later checks for when it reads field
         // 4.
         Conn.addFullBlob(tid, "example blob table", tpfid, val, 3, bytes);
         Conn.addFullBlob(tid, "example blob table", tpfid, val, 4, bytes);
         
      } catch(Err err){
         err.printStackTrace();
         System.err.printf("trans. failed: %s\n", err);
         Conn.abort(tid);
         System.err.printf("trans. aborted\n");
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Reads one tuple with a header, prints it, packs header and values into raw bytes, unpacks
    * them into a new header, clears the transaction and commits; any Err aborts and rethrows.
    */
   public static void exampleGetTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Object[] key = new Object[]{ "foo", 128L, };
      long tid = Conn.begin();
      try {
         Tpl.Hdr hdr = new Tpl.Hdr();
         Object[] val = Conn.get(tid, "example table", tpfid, key, hdr);
         if(val == null)
            System.err.printf("no such tuple\n");
         else
            System.err.printf("got %s\n", Tpl.toString(hdr, val));
         byte[] raw = Tpl.pack(tpfid, hdr, val);
         System.err.printf("raw tpl has %d bytes\n", raw.length);
         Tpl.unpack(tpfid, new Tpl.Hdr(), raw);
         System.err.printf("unpacked: %s\n", Tpl.toString(hdr, val));
         Conn.clear(tid);
      } catch(Err err){
         System.err.printf("had an error: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   public static void exampleMultiGetTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      // Three keys are read in one call; keys 0 and 2 are equal and key 1 has a different name.
      Object[][] keys = new Object[3][];
      keys[0] = new Object[]{ "foo", 128L, };
      keys[1] = new Object[]{ "foob", 128L, };
      keys[2] = new Object[]{ "foo", 128L, };

      // One header per key, filled by get in the same order as the keys.
      Tpl.Hdr[] des = new Tpl.Hdr[] { new Tpl.Hdr(), new Tpl.Hdr(), new Tpl.Hdr() };

      long tid = Conn.begin();
      
      // The sub-format is built from field numbers 0 and 1 with 2 as its count argument, and
      // GetOpts carries it so the results use it.
      TplFmt.Id ntpfid = Conn.newSubTplFmt(tid, tpfid, (short)2, new short[]{ 0, 1 });
      Conn.GetOpts go = new Conn.GetOpts(ntpfid);

      try {
         Object[][] vals = Conn.get(tid, "example table", tpfid, keys, go, des);
         // A null array means nothing was found; otherwise slot i is null for a missing key and is
         // printed with header des[i].
         if(vals == null)
            System.err.printf("no such tuples\n");
         else {
            System.err.printf("got %d vals\n", vals.length);
            for(int i = 0; i < vals.length; i++){
               if(vals[i] == null)
                  System.err.printf("[%d] is not there\n", i);
               else
                  System.err.printf("[%d] is %s\n", i, Tpl.toString(des[i], vals[i]));
            }
         }
         // clear runs before commit on the success path, while the error path aborts instead.
         Conn.clear(tid);
      } catch(Err err){
         System.err.printf("had an error: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Starts the same three-key read in the background with startGets, which returns an id, then
    * collects the results with getsDone into the arrays made here; the returned count is printed
    * before the slots are checked one by one.
    */
   public static void exampleBgGetFldsTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Object[][] keys = new Object[3][];
      keys[0] = new Object[]{ "foo", 128L, };
      keys[1] = new Object[]{ "foob", 128L, };
      keys[2] = new Object[]{ "foo", 128L, };

      long tid = Conn.begin();
      TplFmt.Id ntpfid = Conn.newSubTplFmt(tid, tpfid, (short)2, new short[]{ 0, 1 });
      Conn.GetOpts go = new Conn.GetOpts(ntpfid);
      int id = Conn.startGets(tid, "example table", null, tpfid, keys, go);
      System.err.printf("gets id %d\n", id);
      
      // vals and des each need one slot per key, since getsDone fills them in place rather than
      // returning new arrays.
      Object[][] vals = new Object[][] { null, null, null };
      Tpl.Hdr[] des = new Tpl.Hdr[] { new Tpl.Hdr(), new Tpl.Hdr(), new Tpl.Hdr() };
      
      int nv = Conn.getsDone(tid, id, ntpfid, des, vals);
      System.err.printf("got %d values\n", nv);
      for(int i = 0; i < vals.length; i++){
         if(vals[i] == null)
            System.err.printf("[%d] is not there\n", i);
         else
            System.err.printf("[%d] is %s\n", i, Tpl.toString(des[i], vals[i]));
      }
      Conn.clear(tid);
      Conn.commit(tid);
   }

   /**
    * Same three-key read as exampleMultiGetTransaction, but GetOpts carries a predicate program
    * instead of a sub-format, so results come back in the full table format with the program
    * passed alongside the keys.
    */
   public static void exampleGetPredTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Object[][] keys = new Object[3][];
      keys[0] = new Object[]{ "foo", 128L, };
      keys[1] = new Object[]{ "foob", 128L, };
      keys[2] = new Object[]{ "foo", 128L, };

      Tpl.Hdr[] des = new Tpl.Hdr[] { new Tpl.Hdr(), new Tpl.Hdr(), new Tpl.Hdr() };

      long tid = Conn.begin();

      NP np = Conn.newPrg(tid, "example table");
      np.beginText();
      np.begin(1);
      np.addOp(199, 1);
      np.addOp(13,  128L);
      np.addOp(77);
      np.end();
      np.endText();
      System.err.printf("prg has %d bytes\n", np.textSize());
      Conn.GetOpts go = new Conn.GetOpts();
      go.prg = np;

      try {
         Object[][] vals = Conn.get(tid, "example table", tpfid, keys, go, des);
         if(vals == null)
            System.err.printf("no such tuples\n");
         else {
            System.err.printf("got %d vals\n", vals.length);
            for(int i = 0; i < vals.length; i++){
               if(vals[i] == null)
                  System.err.printf("[%d] is not there\n", i);
               else
                  System.err.printf("[%d] is %s\n", i, Tpl.toString(des[i], vals[i]));
            }
         }
         Conn.clear(tid);
      } catch(Err err){
         System.err.printf("had an error: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Reads the single key fooa through the two-field sub-format; a miss is printed rather than
    * treated as an error.
    */
   public static void exampleGetFldsTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();

      TplFmt.Id ntpfid = Conn.newSubTplFmt(tid, tpfid, (short)2, new short[]{ 0, 1 });
      Conn.GetOpts go = new Conn.GetOpts(ntpfid);

      Object[] key = new Object[]{ "fooa", 128L, };
      try {
         Object[] val = Conn.get(tid, "example table", tpfid, key, go);
         if(val == null)
            System.err.printf("no such tuple\n");
         else
            System.err.printf("got: %s\n", Tpl.toString(val));
         Conn.clear(tid);
      } catch(Err err){
         System.err.printf("had an error: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Reads the blob row, then streams field 2 chunk by chunk until getBlobData returns null,
    * requiring the joined text to equal the two parts exampleAddBlobTransaction wrote, and reads
    * field 4 whole, requiring it to be empty. Any Err aborts and rethrows.
    */
   public static void exampleGetBlobTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example blob table");
      Object[] key = new Object[]{ "foo", 128L, };
      long tid = Conn.begin();
      Object[] val = null;
      try {
         val = Conn.get(tid, "example blob table", tpfid, key);
         int blobid = Conn.getBlob(tid, "example blob table", tpfid, val, 2);
         byte[] data;
         String dstr = "";
         int ct = 0;
         while((data = Conn.getBlobData(tid, blobid, ct)) != null){
            String pstr = new String(data);
            System.err.printf("got <%s>\n", pstr);
            dstr += pstr;
         }
         // The expected text is this is followed by the blob data, the two parts written in that
         // order by exampleAddBlobTransaction.
         if(!"this is the blob data".equals(dstr))
            throw new Err("bad blob data");
         Conn.getBlobDone(tid, blobid);
      
         data = Conn.getFullBlob(tid, "example blob table", tpfid, val, 4);
         System.err.printf("got %d blob bytes\n", data.length);
         // Field 4 was written with an empty array, so any returned byte counts as bad data.
         if(data.length != 0)
            throw new Err("bad blob data");
      } catch(Err err){
         System.err.printf("get blob: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Gets the tuples stored under the Tpl.Min and Tpl.Max keys; an Err is printed as not found,
    * the transaction aborted and the error rethrown.
    */
   public static void exampleGetLimitsTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      try {
         Object[] val = Conn.get(tid, "example table", tpfid, Tpl.Min);
         System.err.printf("got min tuple: %s\n", Tpl.toString(val));
         val = Conn.get(tid, "example table", tpfid, Tpl.Max);
         System.err.printf("got max tuple: %s\n", Tpl.toString(val));
      } catch(Err err){
         System.err.printf("tuple not found: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Runs three scans of one key range in a transaction: a default one, one with mode bits 3 that
    * the code prints as a (min,max] scan, and one with bit 4 printed as a reverse scan. Between
    * the first two it checks that scanNext on a finished scan id throws. Each scan ends with
    * scanDone, and the transaction is aborted at the end.
    */
   public static void exampleScanTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] lo = new Object[]{ "a", Long.valueOf(0) };
      Object[] hi = new Object[]{ "zz", Long.valueOf(9999) };
      
      Conn.ScanOpts so = new Conn.ScanOpts(tpfid, lo, hi);
      // nvals is set to 0 on the options before any scan uses them.
      so.nvals = 0;
      final int maxr = 0, gm = 0;
      Object[] val;
      int ct = 0;
      int sid;
      try {
         sid = Conn.scan(tid, "example table", so, gm);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
               ct++;
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      /* the scan is done, so this must fail */
      try {
         // sid still holds the id released by scanDone above, so this call is made on a finished
         // scan.
         Conn.scanNext(tid, sid, tpfid);
         throw new Err("scanNext should not work here");
      } catch(Err err){
         System.err.printf("expected scan error: %s\n", err);
      }
      
      /* try a (min,max] scan */
      System.err.printf("(min,max] scan...\n");
      try {
         // gm is 0, so gm|3 is 3 and gm|4 below is 4; the same ScanOpts and range are reused for
         // all three scans.
         sid = Conn.scan(tid, "example table", so, gm|3);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
               ct++;
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      
      System.err.printf("reverse scan...\n");
      try {
         sid = Conn.scan(tid, "example table", so, gm|4);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
               ct++;
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }

      /* cleanup */
      Conn.abort(tid);
   }

   /**
    * Scans two intervals in one call, a to kk and kk to zz, sharing the mid tuple as a boundary
    * and passing 1 and 0 as third arguments; mode is 2.
    */
   public static void exampleScanRangesTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] lo = new Object[]{ "a", Long.valueOf(0) };
      Object[] mid = new Object[]{ "kk", Long.valueOf(9999) };
      Object[] hi = new Object[]{ "zz", Long.valueOf(9999) };
      Conn.ScanIval[] ivals = new Conn.ScanIval[]{
	 new Conn.ScanIval(lo, mid, 1),
	 new Conn.ScanIval(mid, hi, 0),
      };
      Conn.ScanOpts so = new Conn.ScanOpts(tpfid, ivals);
      // maxr is 0, so gm|maxr is just 2.
      final int maxr = 0, gm = 2;
      
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", so, gm|maxr);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.abort(tid);
   }
   
   /**
    * Scans with one-element bounds holding only the first key value, a to zz, where the other
    * scans give both key values.
    */
   public static void examplePartialScanTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] lo = new Object[]{ "a" };
      Object[] hi = new Object[]{ "zz" };
      
      Conn.ScanOpts so = new Conn.ScanOpts(tpfid, lo, hi);
      final int maxr = 0, gm = 2;
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", so, gm|maxr);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.abort(tid);
   }

   /**
    * Builds a program with two constants and deletes it, then builds a second one whose constants
    * come from scan arguments, and scans the table with that one. The argument format is parsed
    * first so defArgs can bind it before the program text is written.
    */
   public static void exampleScanWithPrgTransaction()
   {
      long tid = Conn.begin();

      System.err.printf("\n\n==== prg#1\n");
      NP np = Conn.newPrg(tid, "example table");
      np.beginText();
      np.begin(1);
      np.addOp(199, 1);
      np.addOp(13, 2L);
      np.addOp(61);
      np.addOp(13, 0L);
      np.addOp(77);
      np.end();
      np.endText();
      np.delete();

      /* second program takes its constants from scan arguments */
      TplFmt.Id atpfid = Conn.newTplFmt(tid, "l[k0]l[k1]");
      System.err.printf("\n\n==== prg#2\n");
      NP np2 = Conn.newPrg(tid, "example table");
      np2.defArgs(atpfid);
      np2.beginText();
      np2.begin(1);
      np2.addOp(199, 1);
      // Each 242 op sits where the first program had op 13: position 0 where 2L was and position 1
      // where 0L was, and args supplies 2L and 0L in that order.
      np2.addOp(242, -2, 0);
      np2.addOp(61);
      np2.addOp(242, -2, 1);
      np2.addOp(77);
      np2.end();
      np2.endText();

      Object[] args = new Object[]{ 2L, 0L, };
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      Conn.ScanOpts so = new Conn.ScanOpts();
      so.prg = np2;
      // The argument format is set on the scan options as well as on the program, and prgarg holds
      // the values in that format's field order.
      so.atpfid = atpfid;
      so.prgarg = args;
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", so, 0);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Scans the whole table with null options and mode 8, reading a header with each tuple and
    * printing its ts value beside the tuple.
    */
   public static void exampleHistTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", null, 8);
         Tpl.Hdr hdr = new Tpl.Hdr();
         try {
            while((val = Conn.scanNext(tid, sid, tpfid, hdr)) != null){
               System.err.printf("about %d for %s\n", hdr.ts, Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * The same mode 8 scan run over example index, reading tuples in the index's own format.
    */
   public static void exampleIdxHistTransaction()
   {
      TplFmt.Id xtpfid = Conn.idxTplFmt("example table", "example index");
      long tid = Conn.begin();
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", "example index", null, 8);
         Tpl.Hdr hdr = new Tpl.Hdr();
         try {
            while((val = Conn.scanNext(tid, sid, xtpfid, hdr)) != null){
               System.err.printf("about %d tuples for %s\n", hdr.ts, Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }
   
   /**
    * Scans the table through example index with every bound null; tuples come back in the table's
    * format itpfid, while xtpfid describes the index.
    */
   public static void exampleScanIdxTransaction()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] lo = null, hi = null;
      Object[] idxlo = null, idxhi = null;
      TplFmt.Id itpfid = tpfid;		/* scan using user's tpl fmt */
      TplFmt.Id xtpfid = Conn.idxTplFmt("example table", "example index");
      Conn.ScanOpts so = new Conn.ScanOpts(itpfid, lo, hi, xtpfid, idxlo, idxhi);
      final int maxr = 0, gm = 0;
      Object[] val;
      try {
         int sid = Conn.scan(tid, "example table", "example index", so, gm|maxr);
         try {
            while((val = Conn.scanNext(tid, sid, itpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Scans through the index with two range filters attached: one built from four longs and placed
    * in pflts, and one from two strings placed in sflts; both name field 1, with true and false as
    * last argument.
    */
   public static void exampleScanRangeFilters()
   {
      TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      Object[] lo = null, hi = null;
      Object[] idxlo = null, idxhi = null;
      TplFmt.Id itpfid = tpfid;		/* scan using user's tpl fmt */
      TplFmt.Id xtpfid = Conn.idxTplFmt("example table", "example index");

      /* create filter for long field in range 0 ... 300	*/

      byte[] intFilt = Conn.newRGFilter(1, new long[]{ 0, 300, -10, 200 }, true);

      Conn.ScanOpts so = new Conn.ScanOpts(itpfid, lo, hi, xtpfid, idxlo, idxhi);

      /* create filter for string field 1 between "a" amd z	*/

      byte[] strFilt = Conn.newRGFilter(1, new String[]{ "a", "z" }, false);

      /* assign filters to scan filter fields	*/

      so.pflts = new byte[][]{ intFilt };
      so.sflts = new byte[][]{ strFilt };

      int gm = 0;
      Object[] val;

      try {
         int sid = Conn.scan(tid, "example table", "example index", so, gm);
         try {
            while((val = Conn.scanNext(tid, sid, itpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Creates example mem table with two fields and inserts one row whose first value is a byte
    * array, then commits; exampleScanMemRangeFilters calls it before scanning.
    */
   private static void makeMemFilterTable()
   {
      long tid = Conn.begin();
      
      TplFmt.Id tpfid = Conn.newTplFmt(tid, "m[k0]l[k1]");
      System.err.printf("format: %s\n", tpfid.toString());
      
      String[] fnam = new String[]{ "fld0", "fld1" };

      Conn.newTbl(tid, "example mem table", tpfid, fnam, 100L);

      // The try covers building the tuple and the insert, so an exception from either is caught
      // here and the commit below still runs.
      try {
         Object[] tpl = new Object[]{ "foo".getBytes("UTF-8"), Long.valueOf(128) };
         Conn.ins(tid, "example mem table", tpfid, tpl);
      } catch(Exception e) {
      }
      Conn.commit(tid);
   }

   /**
    * Creates the table through makeMemFilterTable, then scans it with a range filter on field 0
    * whose bounds are the UTF-8 bytes of a and z.
    */
   public static void exampleScanMemRangeFilters()
   {
      makeMemFilterTable();
      long tid = Conn.begin();
      TplFmt.Id tpfid = Conn.tblTplFmt("example mem table");
      byte[] lob = null, hib = null;
      try {
         lob = "a".getBytes("UTF-8");
         hib = "z".getBytes("UTF-8");
      } catch(Exception e) {
      }
      // Here the bounds are byte arrays, matching the byte-array first field, where
      // exampleScanRangeFilters built its filters from longs and strings.
      byte[] filt = Conn.newRGFilter(0, new byte[][]{ lob, hib }, true);
      Conn.ScanOpts so = new Conn.ScanOpts();
      so.pflts = new byte[][]{ filt };
      int gm = 0;
      Object[] val;

      try {
         int sid = Conn.scan(tid, "example mem table", so, gm);
         try {
            while((val = Conn.scanNext(tid, sid, tpfid)) != null){
               System.err.printf("got: %s\n", Tpl.toString(val));
            }
         } catch(Err err){
            System.err.printf("scan next failed: %s\n", err);
            throw err;
         }
         Conn.scanDone(tid, sid);
      } catch(Err err){
         System.err.printf("transaction failed: %s\n", err);
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   private static int bloomsz = 64;

   /**
    * Forks the transaction, reads the Tpl.Min tuple through the forked id on a new thread, waits
    * for it, and discards the fork in a finally block before committing the parent; any Err aborts
    * the parent and rethrows.
    */
   public static void exampleForkTid()
   {
      final TplFmt.Id tpfid = Conn.tblTplFmt("example table");
      long tid = Conn.begin();
      try {
         // ftid and tpfid are final so the anonymous thread can capture them.
         final long ftid = Conn.fork(tid);
         Thread t = new Thread(){ public void run(){
            Object[] val = Conn.get(ftid, "example table", tpfid, Tpl.Min);
            System.err.printf("got min tuple: %s\n", Tpl.toString(val));         
         }};
         try {
            t.start();
            t.join();
         } catch(Exception e){
            // join declares the checked InterruptedException, so exceptions here are wrapped in
            // Err to join the Err handling below.
            throw new Err(e);
         } finally {
            Conn.discard(ftid);
         }
      } catch(Err err){
         Conn.abort(tid);
         throw err;
      }
      Conn.commit(tid);
   }

   /**
    * Prints each datastore's stats map and connected users, each table's per-region stats, and the
    * client library's own stats map.
    */
   public static void exampleStats()
   {
      for(String mach : Conn.dsMachs()){
         System.err.printf("mach %s:\n", mach);
         Map map = Conn.dsStats(mach);
         // The maps are raw, so the key set is cast to Set<String>; values are printed with %d,
         // which needs integer values.
         for(String k : (Set<String>)map.keySet())
            System.err.printf("\t%5d\t%s\n", map.get(k), k);
         /* check to see whoz on */
         for(String who : Conn.who(mach))
            System.err.printf("\tuser %s\n", who);
      }
      for(String tbl : Conn.tbls()){
         System.err.printf("table %s stats:\n", tbl);
         Conn.Reg[] regs = Conn.tblRegs(tbl);
         // regs is checked for null before use here, unlike in exampleListTables.
         for(int i = 0; regs != null && i < regs.length; i++){
            Map map = Conn.regStats(tbl, regs[i].addr, regs[i].id);
            System.err.println("region "+(i+1)+" stats:");
            for(String k : (Set<String>)map.keySet())
               System.err.printf("%30s\t%d\n", k, map.get(k));
         }
      }
      Map map = Conn.libStats();
      for(String k : (Set<String>)map.keySet())
         System.err.printf("\t%5d\t%s\n", map.get(k), k);
   }

   public static void exampleGetSTS()
   {
       long sts = Conn.getSrvStartTS();
       System.err.printf("last seen sts %d\n", sts);
   }

   /**
    * Renames example table to renamed in one committed transaction, then renames the metadata path
    * /tbl/renamed back to example table in a second, so exampleDelTable, which main runs next,
    * finds the table under its first name.
    */
   public static void exampleRename()
   {
      long tid = Conn.begin();
      Conn.renTbl(tid, "example table", "renamed");
      Conn.commit(tid);
      tid = Conn.begin();
      Conn.metaRen(tid, "/tbl/renamed", "example table");
      Conn.commit(tid);
   }

   /**
    * Deletes example table and commits.
    */
   public static void exampleDelTable()
   {
      long tid = Conn.begin();
      Conn.delTbl(tid, "example table");
      Conn.commit(tid);
   }


   /**
    * Creates two sequences, deletes one, draws ten values from the other, then checks that getSeq
    * on a missing name throws; the commit sits in the catch block of that check. Any exception
    * reaching the outer catch is printed and rethrown.
    */
   public static void exampleSeqUsage()
   {
      try {
         long tid, now;
         tid = Conn.begin();
         Conn.newSeq(tid, "seq0");
         Conn.newSeq(tid, "seq1");
         Conn.delSeq(tid, "seq0");
         for(int i = 0; i < 10; i++){
            now = Conn.getSeq(tid, "seq1");
            System.err.printf("got %d\n", now);
         }
         try {
            now = Conn.getSeq(tid, "noseq");
            throw new Err("bug: should have failed");
         } catch(Exception e){
            System.err.printf("fail as expected: %s\n", e);
            Conn.commit(tid);
         }
      } catch(Exception e){
         System.err.printf("failed: %s\n", e);
         throw e;
      }
   }

   /**
    * Prints each sequence's regions and then one stats map per region; seqStats is given the loop
    * index i, not the region id.
    */
   public static void exampleListSeqs()
   {
      for(String seq : Conn.seqs()){
         System.err.printf("\nseq %s\n", seq);
         Conn.Reg[] regs = Conn.seqRegs(seq);
         for(int i = 0; i < regs.length; i++)
            System.err.printf("\treg %s %d\n", regs[i].addr, regs[i].id);
         for(int i = 0; i < regs.length; i++){
            Map map = Conn.seqStats(seq, i);
            for(String k : (Set<String>)map.keySet())
               System.err.printf("\t\t%5d\t%s\n", map.get(k), k);
         }
      }
   }


   public static void exampleSyncUpdates()
   {
      // Passes a free-form reason string to syncUpdates.
      Conn.syncUpdates("because I want to");
   }


   /**
    * Restarts the servers, dials, sets debug flags on every machine and then runs each example in
    * a fixed order, printing a header line before each. Tables are created, used, renamed and
    * deleted across calls, so reordering the calls can make lookups by name fail. Any exception is
    * printed after a five-second pause and rethrown, and the finally block kills the servers
    * whenever main leaves.
    */
   public static void main(String[] argv)
   {
      // -s exits with status 0 before anything starts, so short runs skip this test entirely.
      if(argv.length > 0 && "-s".equals(argv[0])){
         System.err.printf("short tests: not this one\n");
         System.exit(0);
      }
      test = "Example";
      try {
         // Servers are killed before they are started so none remain from an earlier run; the
         // one-second sleeps separate the steps.
         kills();
         sleep(1);
         starts();
         sleep(1);

         System.err.println("\n***** exampleInit");
         exampleInit();
         Conn.ctl("all", "debug", "+JDOM");
         Conn.ctl("all", "debug", "testxmsgs");
         sleep(3);
         
         System.err.println("\n***** exampleWaitForChangesInMeta");
         exampleWaitForChangesInMeta();

         System.err.println("\n***** exampleDebugMachs");
         exampleDebugMachs();

         System.err.println("\n***** exampleTransaction");
         exampleTransaction();

         System.err.println("\n***** exampleCreateTable");
         exampleCreateTable();

         System.err.println("\n***** exampleCreateTableWithEnumNoOlds");
         exampleCreateTableWithEnumNoOlds();

         System.err.println("\n***** exampleAddDelTransaction");
         exampleAddDelTransaction();

         System.err.println("\n***** exampleBackgroundCommit");
         exampleBackgroundCommit();

         System.err.println("\n***** exampleGetMiddle");
         exampleGetMiddle();

         System.err.println("\n***** exampleNPAdd");
         exampleNPAdd();

         System.err.println("\n***** exampleDecimals");
         exampleDecimals();

         System.err.println("\n***** exampleJSONTable");
         exampleJSONTable();

         System.err.println("\n***** exampleGetJSONFlds");
         exampleGetJSONFlds();

         System.err.println("\n***** exampleRegFor");
         exampleRegFor();

         System.err.println("\n***** exampleCreateTable2DSplits");
         exampleCreateTable2DSplits();

         System.err.println("\n***** exampleCreateTable3DHashSplits");
         exampleCreateTable3DHashSplits();

         System.err.println("\n***** exampleHashSplitAddGet");
         exampleHashSplitAddGet();

         System.err.println("\n***** exampleChgTbl");
         exampleChgTbl();

         System.err.println("\n***** exampleWriteReadMeta");
         exampleWriteReadMeta();
         
         System.err.println("\n***** exampleFiles");
         exampleFiles();
         
         System.err.println("\n***** exampleCreateDeltaTable");
         exampleCreateDeltaTable();
         
         System.err.println("\n***** exampleCreateTableRegions");
         exampleCreateTableRegions();
                        
         System.err.println("\n***** exampleCreateTableIndexes");
         exampleCreateTableIndexes();
         
         System.err.println("\n***** exampleCreateGlobalIndex");
         exampleCreateGlobalIndex();
         
         System.err.println("\n***** exampleCreateBlobTable");
         exampleCreateBlobTable();
         
         System.err.println("\n***** exampleCreateNPTable");
         exampleCreateNPTable();
         
         System.err.println("\n***** exampleUpOrNoCaseTable");
         exampleUpOrNoCaseTable();
         
	 // The J debug flag is turned off only for the table listing and restored right after it.
	 Conn.ctl("local", "debug", "-J");
         System.err.println("\n***** exampleListTables");
         exampleListTables();
	 Conn.ctl("local", "debug", "+J");
         
         System.err.println("\n***** exampleTransactionGroup");
         exampleTransactionGroup();
         
         System.err.println("\n***** exampleTransactionStats");
         exampleTransactionStats();
         
         System.err.println("\n***** exampleGetAndSetStartTS");
         exampleGetAndSetStartTS();
         
         System.err.println("\n***** examplePredEval");
         examplePredEval();

         System.err.println("\n***** exampleDecimalPredEval");
         exampleDecimalPredEval();

         System.err.println("\n***** exampleLoad");
         exampleLoad();
         
         System.err.println("\n***** exampleGetTransaction");
         exampleGetTransaction();
         
         System.err.println("\n***** exampleMultiGetTransaction");
         exampleMultiGetTransaction();
         
         System.err.println("\n***** exampleGetFldsTransaction");
         exampleGetFldsTransaction();
         
         System.err.println("\n***** exampleBgGetFldsTransaction");
         exampleBgGetFldsTransaction();
         
         System.err.println("\n***** exampleGetPredTransaction");
         exampleGetPredTransaction();
         
         System.err.println("\n***** exampleGetLimitsTransaction");
         exampleGetLimitsTransaction();
         
         System.err.println("\n***** exampleScanTransaction");
         exampleScanTransaction();
         
         System.err.println("\n***** exampleScanRangesTransaction");
         exampleScanRangesTransaction();
         
         System.err.println("\n***** examplePartialScanTransaction");
         examplePartialScanTransaction();
         
         System.err.println("\n***** exampleScanIdxTransaction");
         exampleScanIdxTransaction();
         
         System.err.println("\n***** exampleScanRangeFilters");
         exampleScanRangeFilters();

         System.err.println("\n***** exampleScanMemRangeFilters");
         exampleScanMemRangeFilters();

         System.err.println("\n***** exampleScanWithPrgTransaction");
         exampleScanWithPrgTransaction();

         System.err.println("\n***** exampleHistTransaction");
         exampleHistTransaction();

         System.err.println("\n***** exampleRemoveTableIndexes");
         exampleRemoveTableIndexes();

         System.err.println("\n***** exampleForkTid");
         exampleForkTid();
         
         System.err.println("\n***** exampleDate");
         exampleDate();
         
         System.err.println("\n***** exampleDelRegion");
         exampleDelRegion();
         
         System.err.println("\n***** exampleRename");
         exampleRename();
         
         System.err.println("\n***** exampleDelTable");
         exampleDelTable();
         
         System.err.println("\n***** exampleAddBlobTransaction");
         exampleAddBlobTransaction();

         System.err.println("\n***** exampleGetBlobTransaction");
         exampleGetBlobTransaction();
         
         System.err.println("\n***** exampleSeqUsage");
         exampleSeqUsage();
         
         System.err.println("\n***** exampleListSeqs");
         exampleListSeqs();
         
         System.err.println("\n***** exampleSyncUpdates");
         exampleSyncUpdates();
         
         System.err.println("\n***** exampleCancel");
         exampleCancel();
         
         System.err.println("\n***** exampleGcAndSetCTS");
         exampleGcAndSetCTS();
        
         System.err.println("\n***** exampleLease");
         exampleLease();
        
         System.err.println("\n***** exampleStats");
         exampleStats();
        
         System.err.println("\n***** exampleGetSTS");
         exampleGetSTS();


         // noleaks is sent after the last example, followed by a three-second pause before waiting
         // or exiting.
         Conn.ctl("local", "debug", "noleaks");
         sleep(3);

         // -w keeps the process alive after the examples, sleeping an hour at a time in an endless
         // loop.
         if(argv.length > 0 && "-w".equals(argv[0])){
            System.err.printf("\n***** waiting forever...");
            do { sleep(3600000); } while(true);
         }
         System.err.println("*** done with examples");
         // Once System.err is closed, later writes to it from this process are lost.
         System.err.close();
      } catch(Exception e){
         sleep(5);
         e.printStackTrace();
         throw e;
      } finally {
         kills();
      }
   }
}
