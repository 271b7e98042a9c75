package kv;

import java.math.BigDecimal;

/**
 * Java version of the mini C eval lang.
 */
public final class NP {
    /**
     * First word of every text header, written by beginText.
     */
    private static final int NPVERS = 0x6E707269;

    public static final int NPARG = -2;		/** indicates relative field of the arg tpl. */
    public static final int NPFnone = 0; 	/** dummy is not a function. */
    public static final int NPFpred = 1; 	/** predicate function, used by locators. */
    public static final int NPFipred = 2; 	/** init function for iterators. */
    public static final int NPFsiter = 3; 	/** step function of a viewer/iterator, filters the records in a view. */
    public static final int NPFciter = 4; 	/** clean up function of a viewer/iterator. */
    public static final int NPFterm = 5; 	/** the function that produces the output when the viewer/iterator terminates. */
    public static final int NPFsepred = 6; 	/** predicate function for the search. */
    public static final int NPFcepred = 7; 	/** clean up function for search. */
    public static final int NPFadd = 8; 	/** special function for updates. */

    long tid;
    int id;
    long ptr;
    private byte[] dec;
    private Bytes b;
    private int fnkind;
    private int fnszpc;

    private int nvars;
    private int nargs;
    private boolean hastext = false;
    private int njmps;

    NP() {}


    /** Maximal changes tracking. */
    public final static int NPMONO = 2;

 /** Returns true if op is an opcode for a normal template prog op,
   * false otherwise.
    */
    private static boolean istpl(final int op) {
	// 0x112 is excluded because begin() uses it as the function header op.
	return (op != 0x112) && (
	    ((op) >= 0xBD && (op) <= 0x130) ||
	    ((op) >= 0x14A && (op) <= 0x14B) );
    }

 /** Returns true if op is an opcode for a template op,
   * false otherwise. 
    */
    private static boolean isitpl(final int op) {
	// These ops take their argument through addOp(op, long), and addOp(op, var, value) rejects
	// them.
	return ((op) >= 0xBE && (op) < (0xBE+42)) ||
		((op) >= 0x113 && (op) < 0x122);
    }

   /**
     * Prepares for creating a program in text form by storing the
     * prog header in a buffer.
     */
    public void beginText() {
	beginText(0);	
    }

    /**
     * Prepares for creating a program in text form by storing the
     * prog header in a buffer.
     * @param opts for program: 2=track only monotonic updates.
     */
    public void beginText(final int opts) {
	// The header is four ints (16 bytes). Only the NPMONO bit of opts is kept, so opts 3 is stored
	// as 2.
	b = new Bytes();
	b.putInt(NPVERS);	// 4
	b.putInt(0);			// 4
	b.putInt(opts & NPMONO);
	b.putInt(0);			// 4
    }

    /**
     * Begins defining a function. Nesting functions is not allowed.
     *
     * @param fnkind function kind (NPFxxx).
     * @see kv.NP
     */
    public void begin(final int fnkind) {
	// Call order is beginText, then pairs of begin and end, then endText.
	if (b==null) throw new Err("must call beginText() before");
	if ((fnkind<NPFpred) || (fnkind>NPFadd))
	    throw new Err("bad function type");
	// fnszpc doubles as the "function open" flag. The 16-byte header makes a real size offset
	// always nonzero.
	if (fnszpc != 0)
	    throw new Err("already defining a function");
	// Jumps may not cross a function boundary. begin and end both refuse while any jump is
	// unresolved.
	if (njmps != 0)
	    throw new Err("dangling jmps");

	this.fnkind = fnkind;

	// Function header: op 0x112, the kind byte, two shorts of -1, then a four-byte size
	// placeholder.
	addOp(0x112);
	b.putByte((byte)fnkind);
	b.putShort((short)-1);
	b.putShort((short)-1);
	fnszpc = b.nbuf;
	b.putInt(0);		// size, filled in by end()
    }

    /** ends the function currently being defined. */
    public void end() {
	if (fnszpc == 0)
	    throw new Err("not defining a function");

	if (njmps != 0)
	    throw new Err("dangling jmps");

	// fill in the size
	b.putInt(fnszpc, b.nbuf-fnszpc-4);
	fnkind = 0;
	fnszpc = 0;
    }

    /** Encodes an op code: one 0xFF byte per 255, then the remainder. */
    private void putop(int op) {
	// 0x112 (274) is written as FF 13, and 255 as FF 00. Ops below 255 take one byte.
	while (op >= 0xFF) {
	    b.putByte((byte)0xFF);
	    op -= 0xFF;
	}
	b.putByte((byte)op);
    }

   /**
     * Packs a FLDMiarry representing the values (bs).
     *
     * @return the packed bytes.
     *
     * @param bs the values of the arry.
     */
    public static byte[] packIArry(final long[] bs) {
	return Tpl.packiarry(bs);
    }

   /**
     * Packs a FLDMfarry representing the values (bs).
     *
     * @return the packed bytes.
     *
     * @param bs the values of the arry.
     */
    public static byte[] packFArry(final double[] bs) {
	return Tpl.packfarry(bs);
    }

   /**
     * Packs a Sarry representing the values (bs).
     *
     * @return the packed bytes.
     *
     * @param bs the strings in the arry.
     */
    public static byte[] packSArry(final String[] bs) {
	return Tpl.packsarry(bs);
    }

    /** Add an opcode for an instruction without args. */
    public void addOp(final int op) {
	hastext = true;
	// Ops that need operands are refused here, so the text never holds such an op without its
	// operand.
	switch (op) {
	// ops with args and jump ops have their own methods
	case 0x8:
	case 0x9:
	case 0xa:
	case 0xb:
	case 0xc:
	case 0xd:
	case 0xe:
	case 0xf:
	case 0x10:
	case 0x11:
	case 0x12:
	case 0x13:
	case 0x14:
	case 0x15:
	case 0x16:
	case 0x17:
	case 0x18:
	case 0x19:
	case 0x1a:
	case 0x1b:
	case 0x1c:
	case 0x1d:
	case 0x1e:
	case 0x1f:
	case 0x20:
	case 0x5c:
	case 0x5d:
	case 0x5e:
	    throw new Err("this op can't use addOp for op/0");
	default:
	    if ((op) >= 0xBE && (op) < (0xBE+42))
		throw new Err("this op can't use addOp for op/0");
	    putop(op);
	    break;
	}
    }

    /** Add an opcode for an instruction with a long arg. */
    public void addOp(final int op, final int arg) {
        addOp(op, (long) arg);
    }

    /** Add an opcode for an instruction with a long arg. */
    public void addOp(final int op, final long arg) {
	hastext = true;
	switch (op) {
	case 0x8:
	    throw new Err("loadndec is gone");

	// Followed by an eight-byte little-endian long.
	case 0x9:		// int
	case 0xd:
	case 0x11:
	case 0x15:
	case 0x19:
	case 0x1d:
	    putop(op);
	    b.putLong(arg);
	    break;

	default:
	    if ((op) < 0xBE || (op) >= (0xBE+42))
		throw new Err("this op can't use addOp for op/1");

	    // a 0xFF marker byte followed by the arg as a short
	    putop(op);
	    b.putByte((byte)0xFF);
	    // The arg is truncated to 16 bits, so 70000 is stored as 4464.
	    b.putShort((short)arg);
	    break;
	}
    }

    /** Add an opcode for an instruction with two args. */
    public void addOp(final int op, final int var, final int value) {
	hastext = true;
	if (!istpl(op)) throw new Err("this op can't use addOp for op/2");
	if (isitpl(op)) throw new Err("this op should use addOp for op/1");
	putop(op);
	// NPARG resolves to the slot after all defined vars. That is why vars must be defined before
	// any text.
	if (var == NPARG) {
	    if (op == 0xbd || op == 0x14a)
		throw new Err("can't set/inc arg fld");
	    b.putByte((byte)nvars);
	} else b.putByte((byte)var);
	b.putShort((short)value);
    }

    /** Adds an opcode with a float argument. */
    public void addOp(final int op, final float arg) {
	// A float is widened and stored as an eight-byte double.
	addOp(op, (double) arg);
    }

    /** Adds an opcode with a double argument. */
    public void addOp(final int op, final double arg) {
	hastext = true;
	switch (op) {
	case 0xA:		// float
	case 0xE:		// float
	case 0x12:		// float
	case 0x16:		// float
	case 0x1A:		// float
	case 0x1E:		// float
	    putop(op);
	    b.putDouble(arg);
	    break;
	default:
	    throw new Err("this op can't use addOp for op/1 (double)");
	}
    }

    /** Add an opcode for an instruction with an array of bytes as arg. */
    public void addOp(final int op, final byte[] arg) {
	hastext = true;
	switch (op) {	// byte array
	case 0xB:
	case 0xF:
	case 0x13:
	case 0x17:
	case 0x1B:
	case 0x1F:
	    putop(op);
	    b.putBytes(arg);
	    break;
	default:
	    throw new Err("this op can't use addOp for op/1 (bytes)");
	}
    }

    /**
     * Add an opcode for an instruction with a string as arg.
     */
    public void addOp(final int op, final String val) {	// String as byte array
	hastext = true;
	switch (op) {
	case 0xB:
	case 0xF:
	case 0x13:
	case 0x17:
	case 0x1B:
	case 0x1F:
	    putop(op);
	    b.putString(val);
	    break;
	default:
	    throw new Err("this op can't use addOp for op/1 (bytes)");
	}
    }

    /** Add an opcode for an instruction with a fixed point decimal number as arg.
     *
     * @param op the op code.
     * @param val the fixed point decimal number.
     * @param scale the decimal scale.
     */
    public void addOp(final int op, final String val, int scale) {
	// decimal packed into 20 bytes
	hastext = true;
	if (val==null) throw new Err("null is not a decimal");
	switch (op) {
	case 0xC:
	case 0x10:
	case 0x14:
	case 0x18:
	case 0x1C:
	case 0x20:
	    // The 20-byte buffer is allocated once and refilled by mkdec on each call.
	    if (dec==null) dec = new byte[20];
	    Conn.mkdec(val, scale, dec);
	    putop(op);
	    b.putBytes(dec);
	    break;
	default:
	    throw new Err("this op can't use addZOp for op/1 (dec)");
	}
    }

    /** Add an opcode for an instruction with a fixed point decimal number as arg. */
    public void addOp(final int op, final BigDecimal val, int scale) {
	addOp(op, val.toPlainString(), scale);
    }

    /** Add an opcode for an instruction with a double as fixed point decimal arg. */
    public void addOp(final int op, final double val, int scale) {
	// Double.toString is passed on, so 1e7 arrives as "1.0E7". The BigDecimal overload uses
	// toPlainString instead.
	addOp(op, val+"", scale);
    }

    /** Adds an op with a jump arg.
    @return a pc for setJump.
    */
    public int addJump(final int op) {
	hastext = true;
	switch (op) {
	case 0x5C:		// jmp
	case 0x5D:		// jmp
	case 0x5E:		// jmp
	    // njmps counts jumps whose target is not yet set. setJump decrements it.
	    njmps += 1;
	    putop(op);
	    // The returned pc is the offset of the four-byte target placeholder, to be passed to
	    // setJump.
	    int pc = b.nbuf;
	    b.putInt(0);
	    return pc;
	default:
	    throw new Err("not a jmp op");
	}
    }

    /** Sets the destination of a previously added jump to the
     *  current end of the text.
     */
    public void setJump(final int id) {
	if (njmps<=0) throw new Err("no pending jmps");
	// id must leave room for the four-byte target inside the written text.
	if (id<0 || id > b.nbuf-4) throw new Err("bad jmp id");
	// The target is the current byte offset, header included, so only forward jumps can be made.
	b.putInt(id, b.nbuf);
	njmps -= 1;
    }

    /** Sets the number of decimal digits of the expression.
     *
     * @param n number of decimal digits.
     */
    public void setNumDec(int n) {
	Conn.defprgndec(tid, id, n);
    }

    /** Defines the loop register.
     * @param id the reference to the loop variable.
     */
    public void defLoop(final int id) {
	Conn.defprgloop(tid, this.id, id);
    }

    /** Defines an expression var. Vars may not be defined after text is added.

       @param id Ref to the variable.
       @param data Values of the vars, can be null.
    */
    public void defVar(final TplFmt.Id id, final Object[] data) {
	// Vars must precede text because NPARG is turned into nvars when an op is emitted.
	if (hastext) throw new Err("define vars befor adding text");
	byte[] pk = Tpl.pack(id, null, data);
	Conn.defprgvar(tid, this.id, id, pk, 0, 0, null);
	nvars++;
    }

    /** Defines a table for use by the prog.
       @param id The reference to the table.
     * @param data Values of the vars, can be null.
     */
    public void defTbl(final TplFmt.Id id, final Object[] data) {
	if (hastext) throw new Err("define tbls before adding text");
	byte[] pk = Tpl.pack(id, null, data);
	// defTbl and defIdx both pass 1 where defVar passes 0.
	Conn.defprgvar(tid, this.id, id, pk, 1, 0, null);
	nvars++;
    }

    /** Defines an index to be used by prg.
       @param id The reference to the index.
     * @param icol Values of the vars, can be null.
       @param nent Passed on to the index definition.
       @param data Passed on to the index definition.
       */
    public void defIdx(final TplFmt.Id id, final Object[] icol, int nent, short[] data) {
	if (hastext) throw new Err("define idx before adding text");
	byte[] pk = Tpl.pack(id, null, icol);
	Conn.defprgvar(tid, this.id, id, pk, 1, nent, data);
	nvars++;
    }

    /**
     * Defines the arg template.
     *
     * @param id is the reference to access the args.
     */
    public void defArgs(final TplFmt.Id id) {
	// Only one arg template is allowed. It does not count toward nvars.
	if (nargs > 0) throw new Err("args already defined");
	byte[] pk = null;
	Conn.defprgvar(tid, this.id, id, pk, -1, 0, null);
	nargs++;
    }

    /** finishes adding opcodes to the program. */
    public void endText() {
	// Refuses while a function is still open, since its size would stay 0.
	if (fnszpc != 0)
	    throw new Err("still defining a function");
	Conn.setprgtext(tid, id, b.buf, b.nbuf);
	Conn.setprgtext(tid, id, null, 0);
    }

    /** gets the text of the program in C addressable form.*/
    public long text() {
	return Conn.getprgtext(tid, id);
    }

    /** gets the size of the program in C addressable form.*/
    public int textSize() {
	return Conn.getprgtextsz(tid, id);
    }

    /** gets a byte array with the content of the text()-textSize() of
       the program */
    public byte[] textBytes() {
	long ptr =  text();
	int size = textSize();
	byte[] buf = new byte[size];
	CBytes.read(ptr, buf, 0, size);
	return buf;
    }

    /**
       Copies the text into a buffer.

       @return the size of the prog
    */
    public int copyBytes(final byte[] buf, final int off) {
	long cbuf =  text();
	int size = textSize();
	// Throws Err before copying anything when the text does not fit.
	if (off+size > buf.length) throw new Err("does not fit");
	CBytes.read(cbuf, buf, off, size);
	return size;
    }

    /** applies the program to the arg tpl (data) and returns the result of the eval.
       @param id The reference to the args.
     * @param data Values of the args, can be null.
     * @return The result of evaluating the program on the given args.
     */
    public boolean eval(TplFmt.Id id, Object[] data) {
	byte[] pk = Tpl.pack(id, null, data);
	// ptr is whatever usePtr last fetched, or 0 if it was never called.
	return Conn.evalprg(tid, this.id, ptr, id, pk, null, null);
    }

    /** applies the program to the arg tpl (data) and returns the result of the eval.
       @param id The reference to the args.
     * @param data Values of the args, can be null.
       @param difid The reference to the diff arg.
     * @param dif Values of the diff arg, can be null.

     * @return The result of evaluating the program on the given args.
     */
    public boolean eval(TplFmt.Id id, Object[] data, TplFmt.Id difid, Object[] dif) {
	byte[] pk = Tpl.pack(id, null, data);
	byte[] difk = Tpl.pack(difid, null, dif);
	return Conn.evalprg(tid, this.id, ptr, id, pk, difid, difk);
    }

    /** Frees the resources occupied by the program. */
    public void delete() {
	Conn.delprg(tid, id);
    }

    /** Returns human readable description of the program. Mostly for debugging. */
    public String toString() {
	return Conn.prgstr(tid, id);
    }

    /**
     * Caches the program pointer used by eval. It is refetched only when this is called again.
     */
    public void usePtr() {
	ptr = Conn.getprgptr(this.tid, this.id);
    }
}
