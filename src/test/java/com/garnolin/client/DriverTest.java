/*
 * Runs the registered driver end to end against three in-process SqlServer instances, one per
 * custom serialization, each started on its own thread before any test runs. Most tests use
 * DriverManager against the KRYO server with plain JDBC calls. They check that the connection,
 * service and result set are the client's own classes and that values survive the round trip. One
 * test loops over every serialization and transport. The last test drives MuxedTcpClient and
 * TCPReq directly against a raw server socket.
 */
package com.garnolin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.apache.calcite.avatica.remote.LxRemoteProtobufService;
import org.apache.calcite.avatica.remote.RemoteService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garnolin.stub.SqlServer;

/** The driver against the SQL server's stand-in, one server per translation; KRYO is the default. */
public class DriverTest {

  private static SqlServer kryo, simple, protobuf;

  @BeforeClass public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which connect reads back through port().
    kryo = new SqlServer(0, Driver.CustomSerialization.KRYO);
    simple = new SqlServer(0, Driver.CustomSerialization.SIMPLE_PROTOBUF);
    protobuf = new SqlServer(0, Driver.CustomSerialization.PROTOBUF);
    for (SqlServer server : new SqlServer[] {kryo, simple, protobuf}) {
      // Each server runs on its own thread, so start returns and the tests can dial all three;
      // close in stop shuts them down.
      new Thread(server::serve).start();
    }
  }

  @AfterClass public static void stop() throws Exception {
    kryo.close();
    simple.close();
    protobuf.close();
  }

  private static Connection connect(SqlServer server, String props) throws SQLException {
    // props is appended right after the port, so any non-empty value must begin with ";", as the
    // strings in everySerializationAndTransport do.
    return DriverManager.getConnection("jdbc:garnolin:url=127.0.0.1:" + server.port() + props);
  }

  @Test public void connectsAndCloses() throws Exception {
    Connection c = connect(kryo, "");
    assertTrue(c instanceof ClientConnection);
    // With no serialization property the driver takes the custom path, so even the plain URL gets
    // an LxRemoteProtobufService.
    assertTrue(((ClientConnection) c).getService() instanceof LxRemoteProtobufService);
    assertFalse(c.isClosed());
    c.close();
    assertTrue(c.isClosed());
  }

  @Test public void statementReadsVarbinary() throws Exception {
    try (Connection c = connect(kryo, ""); Statement s = c.createStatement()) {
      s.execute("create table bin(id int primary key, b varbinary(8))");
      // executeUpdate returns the affected row count, which is 1 for the insert and 1 for the
      // update.
      assertEquals(1, s.executeUpdate("insert into bin values (1, X'414243')"));
      assertEquals(1, s.executeUpdate("update bin set b = X'616263' where id = 1"));
      ResultSet r = s.executeQuery("select id, b from bin");
      assertTrue(r instanceof ClientResultSet);
      assertTrue(r.next());
      // The read must see the updated bytes rather than the inserted ones. It also checks that one
      // value comes back through getBytes, a lookup by the upper-case label "B", a Blob read from
      // position 1, and getString.
      assertArrayEquals("abc".getBytes(), r.getBytes(2));
      assertArrayEquals("abc".getBytes(), r.getBytes("B"));
      assertArrayEquals("abc".getBytes(), r.getBlob(2).getBytes(1, 3));
      assertEquals("abc", r.getString(2));
      assertFalse(r.next());
    }
  }

  @Test public void preparedStatementTakesStreamsAndLobs() throws Exception {
    try (Connection c = connect(kryo, ""); Statement s = c.createStatement()) {
      s.execute("create table lobs(id int primary key, a varchar(20), b varchar(20), c varbinary(8),"
          + " d varchar(20), e varbinary(8), f varchar(20), g decimal(30, 2))");
      PreparedStatement p = c.prepareStatement("insert into lobs values (?, ?, ?, ?, ?, ?, ?, ?)");
      p.setInt(1, 1);
      p.setCharacterStream(2, new StringReader("reader"));
      // The length 7 cuts "limited!" down to "limited", which the select checks in column 2.
      p.setCharacterStream(3, new StringReader("limited!"), 7L);
      p.setBinaryStream(4, new ByteArrayInputStream(new byte[] {1, 2, 3}));
      p.setClob(5, new SerialClob("clob".toCharArray()));
      p.setBlob(6, new SerialBlob(new byte[] {4, 5}));
      p.setNString(7, "nstring");
      // The unscaled value 12345678901234567891 is larger than Long.MAX_VALUE
      // (9223372036854775807), so this decimal cannot travel as a scaled long without loss.
      p.setBigDecimal(8, new BigDecimal("123456789012345678.91"));
      assertEquals(1, p.executeUpdate());
      PreparedStatement q = c.prepareStatement("select a, b, c, d, e, f, g from lobs where id = ?");
      q.setInt(1, 1);
      ResultSet r = q.executeQuery();
      assertTrue(r.next());
      assertEquals("reader", r.getString(1));
      assertEquals("limited", r.getString(2));
      assertArrayEquals(new byte[] {1, 2, 3}, r.getBytes(3));
      assertEquals("clob", r.getString(4));
      assertArrayEquals(new byte[] {4, 5}, r.getBytes(5));
      assertEquals("nstring", r.getString(6));
      assertEquals(new BigDecimal("123456789012345678.91"), r.getBigDecimal(7));
    }
  }

  @Test public void commitRollbackAndServerErrors() throws Exception {
    try (Connection c = connect(kryo, ""); Statement s = c.createStatement()) {
      s.execute("create table acct(id int primary key)");
      // With autocommit off, commit keeps row 1 and rollback drops row 2, so count(*) must read 1.
      c.setAutoCommit(false);
      s.executeUpdate("insert into acct values (1)");
      c.commit();
      s.executeUpdate("insert into acct values (2)");
      c.rollback();
      ResultSet r = s.executeQuery("select count(*) from acct");
      assertTrue(r.next());
      assertEquals(1, r.getInt(1));
      try {
        s.executeQuery("select * from missing_table");
        fail("a missing table must fail");
      } catch (SQLException e) {
        // The server's error text must reach the SQLException message, with the table name in
        // upper case.
        assertTrue(e.getMessage(), e.getMessage().contains("MISSING_TABLE"));
      }
    }
  }

  /** Each serialization, against the server that speaks it, and each transport carry the same round trip. */
  @Test public void everySerializationAndTransport() throws Exception {
    // Each row holds a server, a property suffix and the expected service class. Only the first
    // row forces SimpleTcpClient; the others use the default MuxedTcpClient, and the JSON row is
    // sent to the KRYO server.
    Object[][] ways = {
        {kryo, ";customSerialization=KRYO;httpclient_impl=" + SimpleTcpClient.class.getName(), LxRemoteProtobufService.class},
        {protobuf, ";customSerialization=PROTOBUF", LxRemoteProtobufService.class},
        {simple, ";customSerialization=SIMPLE_PROTOBUF", LxRemoteProtobufService.class},
        {kryo, ";serialization=json", RemoteService.class},
    };
    int n = 0;
    for (Object[] way : ways) {
      // Each way gets its own table, way0 to way3, so no two ways create the same table on a
      // shared server.
      String t = "way" + n++;
      try (Connection c = connect((SqlServer) way[0], (String) way[1]); Statement s = c.createStatement()) {
        // The property string is the assertion message, so a failure names the way that broke.
        assertEquals(way[1].toString(), way[2], ((ClientConnection) c).getService().getClass());
        s.execute("create table " + t + "(id int primary key, name varchar(10))");
        PreparedStatement p = c.prepareStatement("insert into " + t + " values (?, ?)");
        p.setInt(1, 7);
        p.setString(2, "seven");
        assertEquals(1, p.executeUpdate());
        PreparedStatement q = c.prepareStatement("select name from " + t + " where id = ?");
        q.setInt(1, 7);
        ResultSet r = q.executeQuery();
        assertTrue(way[1].toString(), r.next());
        assertEquals("seven", r.getString(1));
      }
    }
  }

  /**
   * A dropped connection ends the call that waits on it, the next client dials again, a request
   * that can't be written fails, and with no second connection there is no extra reply to wait for.
   */
  @Test(timeout = 20000) public void muxedClientAfterADroppedConnection() throws Exception {
    // The channel is opened but never connected, so writemsg must report false rather than
    // succeed.
    assertFalse(new TCPReq(new byte[] {1}, 1).writemsg(SocketChannel.open(), "test"));
    try (ServerSocketChannel server = ServerSocketChannel.open()) {
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      // The thread accepts twice: it reads one message on the first connection and closes it
      // without replying, then echoes every message on the second connection with its tag until
      // reading fails.
      new Thread(() -> {
        try (SocketChannel dropped = server.accept()) {
          new TCPReq().readmsg(dropped, "test");
        } catch (Exception e) {
          // the test ends
        }
        try (SocketChannel echo = server.accept()) {
          TCPReq req = new TCPReq();
          while (req.readmsg(echo, "test")) {
            byte[] b = new byte[req.sz];
            req.buf.get(b);
            new TCPReq(b, req.tag).writemsg(echo, "test");
          }
        } catch (Exception e) {
          // the test ends
        }
      }).start();
      String url = "127.0.0.1:" + server.socket().getLocalPort();
      // The first client's connection is dropped before any reply comes, so send returns null
      // instead of hanging past the timeout.
      assertNull(new MuxedTcpClient(url).send(new byte[] {1}));
      // A new client dials the second accept, and its one byte comes back unchanged.
      MuxedTcpClient again = new MuxedTcpClient(url);
      assertArrayEquals(new byte[] {2}, again.send(new byte[] {2}));
      // recvExtra is static, so it answers for the state shared by every client.
      assertNull(MuxedTcpClient.recvExtra(1));
      again.close();
    }
  }
}
