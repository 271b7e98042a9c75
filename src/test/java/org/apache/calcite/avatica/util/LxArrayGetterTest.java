/*
 * Checks that accessors read the current row of an array result set: the plain getter gives the
 * element converted to the accessor's type, and the index getter gives its 1-based position.
 */
package org.apache.calcite.avatica.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import com.garnolin.jdbc.LxArrayResultSet;

/** LxArrayGetter's accessors reading an array's elements, row by row. */
public class LxArrayGetterTest {

  @Test public void accessorsReadElementsAndIndex() throws Exception {
    LxArrayResultSet longs = new LxArrayResultSet(new Object[] {157L, null});
    LxArrayGetter.LongAccessor l = new LxArrayGetter.LongAccessor(new LxArrayGetter(longs));
    LxArrayGetter.LongAccessor inx = new LxArrayGetter.LongAccessor(new LxArrayGetter.LxIndexArrayGetter(longs));
    assertTrue(longs.next());
    assertEquals(157L, l.getLong());
    // Scale -1 on 157 is expected as 1.5E+2, not 1.6E+2, so the dropped digit is cut off rather
    // than rounded.
    assertEquals(new BigDecimal("1.5E+2"), l.getBigDecimal(-1));
    assertEquals(1, inx.getInt());
    assertTrue(longs.next());
    // A null element reads as 0 from getLong and as null from getBigDecimal.
    assertEquals(0L, l.getLong());
    assertNull(l.getBigDecimal());
    assertEquals(2, inx.getInt());
    assertFalse(longs.next());

    LxArrayResultSet strings = new LxArrayResultSet(new Object[] {"a", 5});
    LxArrayGetter.StringAccessor s = new LxArrayGetter.StringAccessor(new LxArrayGetter(strings));
    strings.next();
    assertEquals("a", s.getString());
    strings.next();
    assertEquals("5", s.getString());

    LxArrayResultSet doubles = new LxArrayResultSet(new Object[] {-2.9, new BigDecimal("1.239"), null});
    LxArrayGetter.DoubleAccessor d = new LxArrayGetter.DoubleAccessor(new LxArrayGetter(doubles));
    doubles.next();
    // -2.9 as a long is expected as -2, cut toward zero; likewise 1.239 at scale 2 below gives
    // 1.23, not 1.24.
    assertEquals(-2L, d.getLong());
    doubles.next();
    assertEquals(new BigDecimal("1.23"), d.getBigDecimal(2));
    doubles.next();
    assertEquals(0.0, d.getDouble(), 0);
    assertNull(d.getBigDecimal());
  }
}
