/*
 * Customises an Avatica connection in two ways. config() hands out an LxConfig that reads an extra
 * customSerialization choice from the connection properties alongside the standard ones. commit
 * and rollback turn server failures whose reported exceptions mention SQLException into checked
 * SQLExceptions, and let other runtime failures propagate unchanged.
 */
package com.garnolin.client;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.AvaticaClientRuntimeException;
import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.AvaticaFactory;
import org.apache.calcite.avatica.AvaticaStatement;
import org.apache.calcite.avatica.BuiltInConnectionProperty;
import org.apache.calcite.avatica.ConnectionConfig;
import org.apache.calcite.avatica.ConnectionConfigImpl;
import org.apache.calcite.avatica.UnregisteredDriver;

public class ClientConnection extends AvaticaConnection {

	public ClientConnection(UnregisteredDriver driver, AvaticaFactory factory, String url, Properties info) {
		super(driver, factory, url, info);
	}

	@Override
	public ConnectionConfig config() {
		// A fresh LxConfig is built from the connection's info properties on each call, so it
		// reflects whatever those properties hold at that moment.
		return new LxConfig(info);
	}

	public class LxConfig extends ConnectionConfigImpl {

		private Driver.CustomSerialization customSerialization;

		public LxConfig(Properties properties) {
			super(properties);
			// An absent key yields KRYO. A present value must be a String that matches a constant
			// name exactly, because valueOf throws IllegalArgumentException otherwise.
			String customSerializationString = (String) properties.getOrDefault("customSerialization", Driver.CustomSerialization.KRYO.name());
			if (customSerializationString != null)
				this.customSerialization = Driver.CustomSerialization.valueOf(customSerializationString);
		}

		public Driver.CustomSerialization customSerialization() {
			return customSerialization;
		}

		@Override
		public String serialization() {
			// With no serialization property, the translation that customSerialization names is used.
			return BuiltInConnectionProperty.SERIALIZATION.wrap(properties).getString("protobuf");
		}

	}

	@Override
	public AvaticaStatement createStatement() throws SQLException {
		return super.createStatement();
	}

	@Override
	public void commit() throws SQLException {
		try {
			super.commit();
		} catch (AvaticaClientRuntimeException e) {
			// Server exceptions arrive as strings. The text SQLException appearing anywhere in any
			// one of them is enough to surface the failure as a checked SQLException wrapping the
			// original.
			if (e.getServerExceptions().stream().anyMatch(serverException -> serverException.contains("SQLException"))) {
				throw new SQLException(e);
			} else {
				throw e;
			}
		}
	}

	@Override
	public void rollback() throws SQLException {
		try {
			super.rollback();
		} catch (AvaticaClientRuntimeException e) {
			if (e.getServerExceptions().stream().anyMatch(serverException -> serverException.contains("SQLException"))) {
				throw new SQLException(e);
			} else {
				throw e;
			}
		}
	}

}
