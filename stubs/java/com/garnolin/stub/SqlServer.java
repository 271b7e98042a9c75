/*
 * Stand-in for the product's SQL server, which can't be had here. It hands the SQL work to
 * Avatica's LocalService over avatica-server's JdbcMeta on an in-memory H2 database, and speaks
 * the client's framed TCP (TCPReq): a frame that starts with '{' is JSON (JsonHandler), any other
 * goes through Avatica's ProtobufHandler with the translation named by the second argument.
 *
 *   java ... com.garnolin.stub.SqlServer PORT [KRYO|SIMPLE_PROTOBUF|PROTOBUF]
 */
package com.garnolin.stub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.jdbc.JdbcMeta;
import org.apache.calcite.avatica.metrics.noop.NoopMetricsSystem;
import org.apache.calcite.avatica.remote.JsonHandler;
import org.apache.calcite.avatica.remote.LocalService;
import org.apache.calcite.avatica.remote.ProtobufHandler;
import org.apache.calcite.avatica.remote.Service;

import com.garnolin.client.Driver;
import com.garnolin.client.TCPReq;

public class SqlServer {

  private final ServerSocketChannel listener;
  private final JsonHandler json;
  private final ProtobufHandler protobuf;

  public SqlServer(int port, Driver.CustomSerialization serialization) throws Exception {
    listener = ServerSocketChannel.open();
    listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Service service = new FilledService(new JdbcMeta("jdbc:h2:mem:sql" + port() + ";DB_CLOSE_DELAY=-1"));
    service.setRpcMetadata(new Service.RpcMetadataResponse("127.0.0.1:" + port()));
    json = new JsonHandler(service, NoopMetricsSystem.getInstance());
    protobuf = new ProtobufHandler(service, serialization.translation(), NoopMetricsSystem.getInstance());
  }

  public int port() {
    return listener.socket().getLocalPort();
  }

  /** Accepts until the listener is closed; each client socket gets a thread of its own. */
  public void serve() {
    try {
      for (;;) {
        SocketChannel channel = listener.accept();
        new Thread(() -> session(channel)).start();
      }
    } catch (Exception ex) {
      // closed
    }
  }

  public void close() throws Exception {
    listener.close();
  }

  /** Frames of several tags share one socket; a zero-size frame only closes that tag's channel. */
  private void session(SocketChannel channel) {
    TCPReq req = new TCPReq();
    while (req.readmsg(channel, "srv")) {
      if (req.sz == 0) {
        continue;
      }
      byte[] request = new byte[req.sz];
      req.buf.get(request);
      byte[] reply;
      if (request[0] == '{') {
        reply = json.apply(new String(request, StandardCharsets.UTF_8)).getResponse()
            .getBytes(StandardCharsets.UTF_8);
      } else {
        reply = protobuf.apply(request).getResponse();
      }
      if (!new TCPReq(reply, req.tag).writemsg(channel, "srv")) {
        break;
      }
    }
    try {
      channel.close();
    } catch (Exception ex) {
      // gone
    }
  }

  /**
   * Fills in what the real server's replies carry and JdbcMeta leaves out: the statement type of
   * prepared signatures, and the signature of a prepared statement whose execute comes without it.
   */
  static class FilledService extends LocalService {
    private final Map<String, Meta.Signature> signatures = new ConcurrentHashMap<>();

    FilledService(Meta meta) {
      super(meta);
    }

    @Override public PrepareResponse apply(PrepareRequest request) {
      PrepareResponse response = super.apply(request);
      Meta.StatementHandle h = response.statement;
      Meta.Signature s = h.signature;
      if (s.statementType == null) {
        String word = s.sql.trim().split("\\s+")[0].toUpperCase();
        Meta.StatementType type = Arrays.stream(Meta.StatementType.values())
            .filter(t -> t.name().equals(word)).findFirst()
            .orElse(s.columns.isEmpty() ? Meta.StatementType.OTHER_DML : Meta.StatementType.SELECT);
        s = Meta.Signature.create(s.columns, s.sql, s.parameters, s.cursorFactory, type);
        h = new Meta.StatementHandle(h.connectionId, h.id, s);
        response = new PrepareResponse(h, response.rpcMetadata);
      }
      signatures.put(h.connectionId + "/" + h.id, s);
      return response;
    }

    @Override public ExecuteResponse apply(ExecuteRequest request) {
      Meta.StatementHandle h = request.statementHandle;
      if (h.signature == null) {
        h = new Meta.StatementHandle(h.connectionId, h.id, signatures.get(h.connectionId + "/" + h.id));
        request = new ExecuteRequest(h, request.parameterValues, request.maxRowCount);
      }
      return super.apply(request);
    }

    @Override public CloseStatementResponse apply(CloseStatementRequest request) {
      signatures.remove(request.connectionId + "/" + request.statementId);
      return super.apply(request);
    }
  }

  public static void main(String[] args) throws Exception {
    Driver.CustomSerialization serialization = args.length > 1
        ? Driver.CustomSerialization.valueOf(args[1]) : Driver.CustomSerialization.KRYO;
    SqlServer server = new SqlServer(Integer.parseInt(args[0]), serialization);
    System.out.println("SQL server stand-in on 127.0.0.1:" + server.port() + " (" + serialization + ")");
    server.serve();
  }
}
