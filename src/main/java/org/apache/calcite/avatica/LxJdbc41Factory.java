package org.apache.calcite.avatica;

import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;

import com.garnolin.client.ClientConnection;
import com.garnolin.client.ClientPreparedStatement;
import com.garnolin.client.ClientResultSet;

/**
 * Factory of com.garnolin.client.Driver: its own connection, prepared statement and result set,
 * Avatica's classes for the rest.
 */
public class LxJdbc41Factory extends AvaticaJdbc41Factory {

  @Override
  public AvaticaConnection newConnection(UnregisteredDriver driver, AvaticaFactory factory,
      String url, Properties info) {
    return new ClientConnection(driver, factory, url, info);
  }

  @Override
  public AvaticaPreparedStatement newPreparedStatement(AvaticaConnection connection,
      Meta.StatementHandle h, Meta.Signature signature, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return new ClientPreparedStatement(connection, h, signature, resultSetType,
        resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public AvaticaResultSet newResultSet(AvaticaStatement statement, QueryState state,
      Meta.Signature signature, TimeZone timeZone, Meta.Frame firstFrame) throws SQLException {
    // A prepared statement's result set takes the statement's own signature: KRYO's execute reply
    // leaves it out, and RemoteMeta then makes one with no columns.
    if (statement instanceof ClientPreparedStatement) {
      signature = ((ClientPreparedStatement) statement).getSignature();
    }
    return new ClientResultSet(statement, state, signature,
        newResultSetMetaData(statement, signature), timeZone, firstFrame);
  }
}
