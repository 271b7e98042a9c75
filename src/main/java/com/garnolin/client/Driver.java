/*
 * Registers a JDBC driver for the "jdbc:garnolin:" prefix on top of LxDriver, names the factory
 * that builds the client's connection classes, and takes its version from kv.Vers. For each
 * connection, createService first gets a TCP client from getHttpClient. It then wraps that client
 * in a RemoteService when serialization=json, and otherwise in an LxRemoteProtobufService that
 * uses the translation of the connection's customSerialization.
 */
package com.garnolin.client;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.ConnectionConfig;
import org.apache.calcite.avatica.DriverVersion;
import org.apache.calcite.avatica.remote.AvaticaHttpClient;
import org.apache.calcite.avatica.remote.LxDriver;
import org.apache.calcite.avatica.remote.LxProtobufTranslationImpl;
import org.apache.calcite.avatica.remote.LxRemoteProtobufService;
import org.apache.calcite.avatica.remote.ProtobufTranslation;
import org.apache.calcite.avatica.remote.RemoteService;
import org.apache.calcite.avatica.remote.Service;

import kv.Vers;

/**
 * JDBC driver over framed TCP: "jdbc:garnolin:url=host:port;..." with Avatica's key=value
 * properties. The translation is the connection's customSerialization, or Avatica's JSON when
 * serialization=json.
 */
public class Driver extends LxDriver {

  public static final String CONNECT_STRING_PREFIX = "jdbc:garnolin:";

  static {
    // Registering in the static initializer means that loading this class is enough for
    // DriverManager to accept the prefix.
    new Driver().register();
  }

  public enum CustomSerialization {
    KRYO, SIMPLE_PROTOBUF, PROTOBUF;

    /**
     * Each call builds a fresh translation, and KRYO is served by the default branch.
     */
    public ProtobufTranslation translation() {
      switch (this) {
      case SIMPLE_PROTOBUF:
        return new SimpleProtobufTranslation();
      case PROTOBUF:
        return new LxProtobufTranslationImpl();
      default:
        return new KryoTranslation();
      }
    }
  }

  @Override
  protected String getConnectStringPrefix() {
    return CONNECT_STRING_PREFIX;
  }

  @Override
  protected String getFactoryClassName(JdbcVersion jdbcVersion) {
    // The same factory name is returned for every JDBC version, so it must keep matching
    // LxJdbc41Factory's package and class.
    return "org.apache.calcite.avatica.LxJdbc41Factory";
  }

  @Override
  protected DriverVersion createDriverVersion() {
    // Vers.vers needs at least two dot-separated numeric parts: "1.4.2" gives major 1 and minor 4,
    // while "1" would throw an ArrayIndexOutOfBoundsException.
    String[] parts = Vers.vers.split("\\.");
    int major = Integer.parseInt(parts[0]);
    int minor = Integer.parseInt(parts[1]);
    return new DriverVersion("Garnolin JDBC Driver", Vers.vers, "Garnolin", Vers.vers, true,
        major, minor, major, minor);
  }

  @Override
  protected Service createService(AvaticaConnection connection, ConnectionConfig config) {
    AvaticaHttpClient client = getHttpClient(connection, config);
    if (getSerialization(config) == Serialization.JSON) {
      return new RemoteService(client);
    }
    // The cast holds only when the config came from a ClientConnection, which the factory named
    // above always builds.
    CustomSerialization custom = ((ClientConnection.LxConfig) config).customSerialization();
    return new LxRemoteProtobufService(client, custom.translation());
  }

  @Override
  protected AvaticaHttpClient getHttpClient(AvaticaConnection connection, ConnectionConfig config) {
    // Only the exact class name of SimpleTcpClient selects it; any other httpclient_impl value,
    // including the default, gets a MuxedTcpClient.
    if (SimpleTcpClient.class.getName().equals(config.httpClientClass())) {
      return new SimpleTcpClient(config.url());
    }
    return new MuxedTcpClient(config.url());
  }
}
