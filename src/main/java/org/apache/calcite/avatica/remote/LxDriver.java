package org.apache.calcite.avatica.remote;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.ConnectionConfig;
import org.apache.calcite.avatica.Meta;

/**
 * Remote JDBC driver that creates an {@link LxRemoteMeta} for each connection.
 */
public class LxDriver extends Driver {

  /**
   * Only createMeta differs from Driver; the other overrides just delegate.
   */
  @Override
  protected Service createService(AvaticaConnection connection, ConnectionConfig config) {
    return super.createService(connection, config);
  }

  @Override
  public Meta createMeta(AvaticaConnection connection) {
    final ConnectionConfig config = connection.config();

    // Perform Kerberos login if need be before we create the service in createService()
    KerberosConnection kerberosUtil = createKerberosUtility(config);
    if (null != kerberosUtil) {
      kerberosUtil.login();
      connection.setKerberosConnection(kerberosUtil);
    }
    Service service = createService(connection, config);
    // The service is set on the connection before LxRemoteMeta wraps it; closing the connection
    // through LxRemoteMeta also closes the service when it is Closeable.
    connection.setService(service);
    return new LxRemoteMeta(connection, service);
  }

  @Override
  protected AvaticaHttpClient getHttpClient(AvaticaConnection connection, ConnectionConfig config) {
    return super.getHttpClient(connection, config);
  }

  @Override
  protected Serialization getSerialization(ConnectionConfig config) {
    return super.getSerialization(config);
  }
}

// End LxDriver.java
