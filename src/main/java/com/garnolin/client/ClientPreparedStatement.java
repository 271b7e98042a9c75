/*
 * Adapts Avatica's prepared statement so that large-object and stream parameters are bound as
 * plain values. Readers, Clobs and NClobs are drained into a String for setString, while input
 * streams and Blobs are drained into a byte array for setBytes. The helpers toString and
 * inputStreamToBytes do the draining, and treat a length of zero or less as read to end of input.
 * setArray flattens exception chains into a single SQLException, and getCalendar picks the
 * calendar used for date and time conversions.
 */
package com.garnolin.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.AvaticaPreparedStatement;
import org.apache.calcite.avatica.Meta;

public class ClientPreparedStatement extends AvaticaPreparedStatement {

	private Calendar calendar = null;
	/**
	 * Read only when getCalendar first builds the calendar; changing it afterwards has no effect
	 * because the calendar is then cached.
	 */
	public boolean timezonedTimestamps = false;

	public ClientPreparedStatement(AvaticaConnection connection, Meta.StatementHandle h, Meta.Signature signature,
			int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		super(connection, h, signature, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	protected synchronized Calendar getCalendar() {
		if (calendar == null) {
			if (timezonedTimestamps)
				calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			else
				calendar = Calendar.getInstance(connection.getTimeZone(), Locale.ROOT);
		}
		return calendar;
	}

	@Override
	public Meta.Signature getSignature() {
		return super.getSignature();
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		getSite(parameterIndex).setRowId(x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		setString(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setString(parameterIndex, toString(reader, length));
	}

	@Override
	public void setNClob(int parameterIndex, NClob clob) throws SQLException {
		long len = clob.length();
		// Clob positions start at 1 and the length is narrowed to int, so the whole content is
		// read into memory in one call.
		String text = clob.getSubString(1, (int) len);
		super.setString(parameterIndex, text);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setString(parameterIndex, toString(reader, length));
	}

	@Override
	public void setBlob(int parameterIndex, InputStream is, long length) throws SQLException {
		try {
			super.setBytes(parameterIndex, inputStreamToBytes(is, length));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setString(parameterIndex, toString(reader, length));
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		getSite(parameterIndex).setSQLXML(xmlObject);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setString(parameterIndex, toString(reader, length));
	}

	@Override
	public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
		// Routes to the single-argument setBlob, so the stream is read to its end and bound as
		// bytes.
		this.setBlob(parameterIndex, x);
	}

	/**
	 * Reads up to length chars, or to end of input when length is zero or negative, in chunks of
	 * at most 8192 chars, then closes the reader. Example: length 10000 reads 8192, shrinks the
	 * next request to the remaining 1808, reads that and stops.
	 */
	public static String toString(Reader reader, long length) throws SQLException {
		char[] chars = new char[8192];
		StringBuilder buffer = new StringBuilder();
		long totalCharsLeft = length;
		int maxCharsRead = chars.length;

		if (0 < length && maxCharsRead > totalCharsLeft)
			maxCharsRead = (int) totalCharsLeft;

		try {
			for (int numCharsRead; (numCharsRead = reader.read(chars, 0, maxCharsRead)) != -1; ) {
				totalCharsLeft -= numCharsRead;
				buffer.append(chars, 0, numCharsRead);
				// The stop must come before the cap is recomputed: otherwise maxCharsRead would
				// drop to zero, and a zero-length read can return 0 instead of -1, so the loop
				// would never end.
				if ((0 < length) && (0 >= totalCharsLeft)) {
					break;
				}
				if ((0 < length) && (maxCharsRead > totalCharsLeft)) {
					maxCharsRead = (int) totalCharsLeft;
				}
			}
			reader.close();
		} catch (IOException ex) {
			throw new SQLException(ex);
		}

		return buffer.toString();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setString(parameterIndex, toString(reader, 0));
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setString(parameterIndex, toString(value, 0));
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setString(parameterIndex, toString(reader, 0));
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setString(parameterIndex, toString(reader, 0));
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			super.setArray(parameterIndex, x);
		} catch (Throwable ex) {
			SQLException last = null;

			StringBuilder msg = new StringBuilder();
			// Walks the full cause chain, so last ends up as the deepest SQLException and the
			// message joins every level's text, for example " - outer - inner".
			for (Throwable cause = ex; null != cause; cause = cause.getCause()) {
				msg.append(" - ").append(cause.getMessage());
				if (cause instanceof SQLException)
					last = (SQLException) cause;
			}
			// A SQLException found anywhere in the chain is rethrown as is; only a chain without
			// one gets the joined message, with the original throwable as cause.
			if (null != last)
				throw last;
			else
				throw new SQLException(msg.toString(), ex);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob clob) throws SQLException {
		long len = clob.length();
		String text = clob.getSubString(1, (int) len);
		super.setString(parameterIndex, text);
	}

	@Override
	public void setBlob(int parameterIndex, Blob blob) throws SQLException {
		// As with the Clob case, the whole Blob is copied into memory from position 1, with its
		// length narrowed to int.
		byte[] bytes = blob.getBytes(1, (int) blob.length());
		super.setBytes(parameterIndex, bytes);
	}

	/**
	 * Byte counterpart of toString, with 16384-byte chunks and the same rule that zero or a
	 * negative length means read to end; unlike toString it leaves the stream open for the caller.
	 */
	public static byte[] inputStreamToBytes(InputStream is, long length) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		byte[] data = new byte[16384];
		long totalLeft = length;
		int nRead;
		int maxRead = data.length;

		if (0 < length && maxRead > totalLeft)
			maxRead = (int) totalLeft;

		while ((nRead = is.read(data, 0, maxRead)) != -1) {
			totalLeft -= nRead;
			buffer.write(data, 0, nRead);
			if ((0 < length) && (0 >= totalLeft)) {
				break;
			}
			if ((0 < length) && (maxRead > totalLeft)) {
				maxRead = (int) totalLeft;
			}
		}

		return buffer.toByteArray();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream is) throws SQLException {
		try {
			super.setBytes(parameterIndex, inputStreamToBytes(is, 0));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			// The bytes are decoded with the platform default charset.
			this.setString(parameterIndex, new String(inputStreamToBytes(x, 0)));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	@Override public void setBinaryStream(int parameterIndex, InputStream is, long length) throws SQLException {
		try {
			super.setBytes(parameterIndex, inputStreamToBytes(is, length));
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

}
