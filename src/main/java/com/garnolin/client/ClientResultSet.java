/*
 * Customises Avatica's result set for VARBINARY and OTHER columns. getObject, getBytes and
 * getString first inspect the column's declared type id and the accessor's raw value, convert
 * Blob, ByteString, Clob or String values themselves, and fall back to the inherited getter
 * whenever their own conversion yields null. getClob and getBlob route through getObject and wrap
 * the result with toClob or toBlob. The static helpers hold the conversions between strings, large
 * objects and byte arrays.
 */
package com.garnolin.client;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.apache.calcite.avatica.AvaticaResultSet;
import org.apache.calcite.avatica.AvaticaStatement;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.util.ByteString;

public class ClientResultSet extends AvaticaResultSet {
	public ClientResultSet(AvaticaStatement statement, QueryState state, Meta.Signature signature, ResultSetMetaData resultSetMetaData,
			TimeZone timeZone, Meta.Frame firstFrame) throws SQLException {
		super(statement, state, signature, resultSetMetaData, timeZone, firstFrame);
	}

	/**
	 * Returns null for null input. Strings and Clob text are encoded with the platform default
	 * charset, and numbers are written big-endian, which is ByteBuffer's default, so Integer 1
	 * becomes {0, 0, 0, 1}. Any other type raises IllegalArgumentException.
	 */
	public static byte[] to_bytearray(Object object) throws SQLException {
		if (null == object) {
			return null;
		} else {
			byte[] result;
			if (object instanceof String) {
				result = ((String) object).getBytes();
			} else if (object instanceof Blob) {
				Blob blob = (Blob) object;
				result = blob.getBytes(1, (int) blob.length());
			} else if (object instanceof Clob) {
				Clob clob = (Clob) object;
				result = clob.getSubString(1, (int) clob.length()).getBytes();
			} else if (object instanceof Long) {
				result = ByteBuffer.allocate(8).putLong((Long) object).array();
			} else if (object instanceof Integer) {
				result = ByteBuffer.allocate(4).putInt((Integer) object).array();
			} else if (object instanceof Short) {
				result = ByteBuffer.allocate(2).putShort((Short) object).array();
			} else if (object instanceof Double) {
				result = ByteBuffer.allocate(8).putDouble((Double) object).array();
			} else if (object instanceof Float) {
				result = ByteBuffer.allocate(4).putFloat((Float) object).array();
			} else {
				throw new IllegalArgumentException(String.format("Cannot convert %s to byte array", object));
			}
			return result;
		}
	}

	/**
	 * Any type other than Clob or String, including null, yields null, which getString takes as
	 * its cue to use the inherited conversion.
	 */
	public static String otherToString(Object obj) throws SQLException {
		String result = null;
		if (obj instanceof Clob) {
			long len = ((Clob) obj).length();
			result = ((Clob) obj).getSubString(1, (int) len);
		} else if (obj instanceof String) {
			result = (String) obj;
		}
		return result;
	}

	public static byte[] otherToBytes(Object obj) throws SQLException {
		byte[] result = null;
		if (obj instanceof Blob) {
			result = toBytes((Blob) obj);
		} else if (obj instanceof String) {
			result = ((String) obj).getBytes();
		}
		return result;
	}

	public static Clob toClob(Object obj) throws SQLException {
		if (obj instanceof String) {
			// Strings and char arrays are copied into serializable in-memory Clobs. Null passes
			// through the cast as null, while any other non-Clob value fails with
			// ClassCastException.
			return new SerialClob(((String) obj).toCharArray());
		} else if (obj instanceof char[]) {
			return new SerialClob((char[]) obj);
		} else
			return (Clob) obj;
	}

	public static Blob toBlob(Object obj) throws SQLException {
		if (obj instanceof ByteString) {
			return new SerialBlob(((ByteString) obj).getBytes());
		} else if (obj instanceof ByteBuffer) {
			// array() returns the whole backing array regardless of the buffer's position and
			// limit, and fails for buffers without an accessible array.
			return new SerialBlob(((ByteBuffer) obj).array());
		} else if (obj instanceof byte[]) {
			return new SerialBlob((byte[]) obj);
		} else if (obj instanceof String) {
			return new SerialBlob(((String) obj).getBytes());
		} else
			return (Blob) obj;
	}

	public static byte[] toBytes(Blob b) throws SQLException {
		if (null == b)
			return null;
		else
			return b.getBytes(1, (int) b.length());
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		Object result = null;

		// Column indexes are 1-based while signature.columns is 0-based, hence the minus one.
		// Types other than VARBINARY and OTHER go straight to the inherited getObject.
		switch (this.signature.columns.get(columnIndex - 1).type.id) {
		case Types.VARBINARY:
			result = getBytes(columnIndex);
			break;
		case Types.OTHER:
			result = getString(columnIndex);
			break;
		}

		// Reached when the typed getter returned null, for example for a SQL NULL, so the
		// inherited getObject has the final say.
		if (null == result)
			result = super.getObject(columnIndex);

		return result;
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return toClob(getObject(columnIndex));
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return toClob(getObject(columnLabel));
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return toBlob(getObject(columnIndex));
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return toBlob(getObject(columnLabel));
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		byte[] result = null;

		switch (this.signature.columns.get(columnIndex - 1).type.id) {
		case Types.VARBINARY: {
			// The accessor's raw object is used instead of the inherited conversion so that a Blob
			// or ByteString can be unwrapped directly; anything else falls through to
			// super.getBytes.
			Object obj = this.accessorList.get(columnIndex - 1).getObject();
			if (obj instanceof Blob) {
				result = toBytes((Blob) obj);
			} else if (obj instanceof ByteString) {
				result = ((ByteString) obj).getBytes();
			}
			break;
		}
		case Types.OTHER:
			result = otherToBytes(this.accessorList.get(columnIndex - 1).getObject());
			break;
		}

		if (null == result)
			result = super.getBytes(columnIndex);

		return result;
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		String result = null;

		switch (this.signature.columns.get(columnIndex - 1).type.id) {
		case Types.VARBINARY: {
			Object object = this.accessorList.get(columnIndex - 1).getObject();
			// Blob content is decoded with the platform default charset; other values, such as a
			// ByteString, are left to the inherited getString.
			if (object instanceof Blob)
				result = new String(toBytes((Blob) object));
			break;
		}
		case Types.OTHER:
			result = otherToString(this.accessorList.get(columnIndex - 1).getObject());
			break;
		}

		if (null == result)
			result = super.getString(columnIndex);

		return result;
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

}
