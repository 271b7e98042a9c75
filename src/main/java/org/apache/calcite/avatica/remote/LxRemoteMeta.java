package org.apache.calcite.avatica.remote;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.NoSuchStatementException;

/**
 * Implementation of Meta which sends requests to an Avatica server running in a seperate process.
 */
public class LxRemoteMeta extends RemoteMeta {

  public LxRemoteMeta(AvaticaConnection connection, Service service) {
    super(connection, service);
  }

  @Override public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues,
                                               int maxRowsInFirstFrame) throws NoSuchStatementException {
    // Drops the signature from the handle, so execute sends only the connection id and the
    // statement id.
    StatementHandle onlyIdHandle = new StatementHandle(h.connectionId, h.id, null);
    return super.execute(onlyIdHandle, parameterValues, maxRowsInFirstFrame);
  }

  @Override
  public void closeConnection(ConnectionHandle ch) {
    // The service is closed after the close request is sent, even when that request fails; a
    // failure while closing surfaces as a RuntimeException.
    try {
      super.closeConnection(ch);
    } finally {
      if(service instanceof Closeable) {
        try {
          ((Closeable)service).close();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}

// End LxRemoteMeta.java
