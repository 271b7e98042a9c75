package org.apache.calcite.avatica.remote;

import java.io.Closeable;
import java.io.IOException;

/**
  Extends RemoteProtobufService to be able to close connection. */
public class LxRemoteProtobufService extends RemoteProtobufService implements Closeable {

  /**
   * Held so that close() can reach the client.
   */
  private final AvaticaHttpClient client;

  /**
   * Constructs a new ProtobufService with the given client and translation class.
   *
   * @param client Http client for Connection.
   * @param translation Protobuf translation handler to use.
   */
  public LxRemoteProtobufService(AvaticaHttpClient client,
                               ProtobufTranslation translation) {
    super(client, translation);
    this.client = client;
  }

  @Override
  public void close() throws IOException {
    // Clients that are not Closeable are left open.
    if (client instanceof Closeable)
      ((Closeable)client).close();
  }

  @Override
  public Service.Response _apply(Service.Request request) {
    Service.Response response = super._apply(request);
    // A null reply is accepted only for open, close, commit, rollback and statement close; for any
    // other request it is treated as a closed channel.
    if (null == response && !(request instanceof Service.OpenConnectionRequest)
        && !(request instanceof Service.CloseConnectionRequest)
        && !(request instanceof Service.CommitRequest)
        && !(request instanceof Service.RollbackRequest)
        && !(request instanceof Service.CloseStatementRequest)) {
      throw new RuntimeException("No reply. Channel has been closed.");
    }
    return response;
  }
}

// End LxRemoteProtobufService.java
