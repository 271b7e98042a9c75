/*
 * Adapts rows of an array result set to Avatica's cursor accessors. The outer getter reads the
 * element value from column 2, and the nested index getter reads the position through getInx().
 * The Long, String and Double accessors convert whatever their getter returns. Getters read the
 * result set on each call, so values follow its current row, and null is detected by comparing the
 * getter's object to null.
 */
package org.apache.calcite.avatica.util;

import com.garnolin.jdbc.LxArrayResultSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

public class LxArrayGetter implements AbstractCursor.Getter {

    /**
     * Shared with the caller; each getObject call reads whatever row the result set is currently
     * on.
     */
    public final LxArrayResultSet resultSet;

    public LxArrayGetter(LxArrayResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override public Object getObject() throws SQLException {
        // Column 2 holds the element value; the index comes separately from LxIndexArrayGetter
        // through getInx().
        return resultSet.getObject(2);
    }

    @Override public boolean wasNull() throws SQLException {
        // Re-reads the value instead of remembering the last read, so null is judged for the
        // current row.
        return null == getObject();
    }

    public static class LxIndexArrayGetter implements AbstractCursor.Getter {
        public final LxArrayResultSet resultSet;
        public LxIndexArrayGetter(LxArrayResultSet resultSet) {
            this.resultSet = resultSet;
        }
        /**
         * Applies the same null rule as the outer getter, but to the index.
         */
        @Override public Object getObject() throws SQLException { return resultSet.getInx(); }
        @Override public boolean wasNull() throws SQLException { return null == getObject(); }
    }

    public static class LongAccessor extends AbstractCursor.AccessorImpl {

        public LongAccessor(AbstractCursor.Getter getter) {
            super(getter);
        }

        @Override
        public BigDecimal getBigDecimal(int scale) throws SQLException {
            long v = getLong();
            // getLong maps null to 0, so only a 0 needs the getter's null check to tell SQL NULL
            // from a real zero.
            if ( v == 0 && getter.wasNull() ) { // Handle nullable
                return null;
            }
            // DOWN truncates toward zero, which matters only for a negative scale, e.g. 1234 at
            // scale -2 gives 1.2E+3.
            return BigDecimal.valueOf(v).setScale(scale, RoundingMode.DOWN);
        }
        @Override public BigDecimal getBigDecimal() throws SQLException {
            long val = getLong();
            if ( val == 0 && getter.wasNull() ) { // Handle nullable
                return null;
            }
            return BigDecimal.valueOf(val);
        }
        @Override public double getDouble() throws SQLException {
            // A null value reads as 0.0, because getLong maps null to 0.
            return getLong();
        }
        @Override public float getFloat() throws SQLException {
            return getLong();
        }
        @Override public long getLong() throws SQLException {
            Object o = super.getObject();
            // Any Number subtype is accepted and narrowed through longValue; a non-Number value
            // throws ClassCastException.
            return o == null ? 0 : ((Number) o).longValue();
        }
        @Override public int getInt() throws SQLException {
            // The plain cast keeps only the low 32 bits, e.g. 4294967297 becomes 1.
            return (int) getLong();
        }

    }

    public static class StringAccessor extends AbstractCursor.AccessorImpl {

        public StringAccessor(AbstractCursor.Getter getter) {
            super(getter);
        }

        @Override public String getString() throws SQLException {
            Object obj = getObject();
            if (obj instanceof String) {
                return (String) obj;
            }
            // Non-string values fall back to toString, e.g. an Integer 5 gives "5".
            return null == obj ? null : obj.toString();
        }
        @Override public byte[] getBytes() throws SQLException { return super.getBytes(); }

    }

    public static class DoubleAccessor extends AbstractCursor.AccessorImpl {

        public DoubleAccessor(AbstractCursor.Getter getter) {
            super(getter);
        }

        @Override
        public BigDecimal getBigDecimal(int scale) throws SQLException {
            double v = getDouble();
            if ( v == 0 && getter.wasNull() ) {
                return null;
            }
            // BigDecimal.valueOf goes through Double.toString, so 2.789 at scale 2 truncates to
            // 2.78 rather than picking up binary noise.
            return BigDecimal.valueOf(v).setScale(scale, RoundingMode.DOWN);
        }
        @Override public BigDecimal getBigDecimal() throws SQLException {
            double v = getDouble();
            if ( v == 0 && getter.wasNull() ) {
                return null;
            }
            return BigDecimal.valueOf(v);
        }

        @Override public long getLong() throws SQLException {
            // The cast truncates toward zero, e.g. -2.7 becomes -2.
            return (long)getDouble();
        }
        @Override public double getDouble() throws SQLException {
            Object obj = getObject();
            if ( null == obj ) {
                return 0;
            } else if ( obj instanceof BigDecimal ) {
                return ((BigDecimal)obj).doubleValue();
            } else {
                // Any other non-null value must be a Double, or the cast throws
                // ClassCastException.
                return (Double) obj;
            }
        }

    }

}
