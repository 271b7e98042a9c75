/*
 * Sends each Avatica request over one TCP connection, opened when the client is built, and waits
 * for the reply, using TCPReq for size-and-tag framing. The reply buffer rep is kept across calls,
 * and a failed write or read closes the connection.
 */
package com.garnolin.client;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.apache.calcite.avatica.remote.AvaticaHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Simple TCP client */
public class SimpleTcpClient implements AvaticaHttpClient, Closeable {

  private final static Logger log = LoggerFactory.getLogger(TCPReq.class);

  private SocketChannel channel;
  private final TCPReq rep;

  @Override public synchronized void close() {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception ex) {
      }
      channel = null;
    }
  }

  private InetSocketAddress url2addr(String url) {
    String HTTPPREFIX = "http://";
    String lxUrl = url.startsWith(HTTPPREFIX) ?
        url.substring(HTTPPREFIX.length()) : url;

    String hostname = lxUrl.split(":")[0];
    String porttxt = lxUrl.split(":")[1];
    int port = Integer.parseInt(porttxt);

    return new InetSocketAddress(hostname, port);
  }

  public SimpleTcpClient(String url) {
    log.debug("Initializing SimpleTcpClient with url: {}", url);

    try {
      channel = SocketChannel.open();
      channel.connect(url2addr(url));

    } catch (UnknownHostException ex) {
      close();
      throw new RuntimeException("server not found", ex);
    } catch (Exception ex) {
      close();
      throw new RuntimeException("I/O error", ex);
    }

    rep = new TCPReq();
  }

  /**
   * Synchronized because every call uses the same channel and reply buffer. The reply is copied
   * out of rep.buf so the next call can overwrite it, and null is returned after closing the
   * channel on failure.
   */
  @Override
  public synchronized byte[] send(byte[] request) {
    TCPReq req = new TCPReq(request, 0);
    if (!req.writemsg(channel, "clisnd1")) {
      log.debug("send: write failed");
      close();
      return null;
    }

    log.debug("Client SENT: " + request.length);

    if (!rep.readmsg(channel, "clirecv1")) {
      log.debug("Client: no reply");
      close();
      return null;
    }
    byte[] response = new byte[rep.sz];
    rep.buf.get(response);
    log.debug("cli snd1 got " + rep.sz);
    return response;
  }
}
