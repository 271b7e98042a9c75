/*
 * Frames messages on a SocketChannel as an 8-byte little-endian header, holding payload size and
 * tag, followed by the payload bytes. A receiving instance keeps one buffer that readmsg fills and
 * grows to a power of two when a frame exceeds it. After readmsg, the payload is readable from
 * position 0 up to sz. A sending instance wraps the caller's array, and writemsg sends header and
 * payload in one gathering write. readid and writeid move a single 8-byte value with no header.
 */
package com.garnolin.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** TCP request */
public class TCPReq {

  public static final Logger log = LoggerFactory.getLogger(TCPReq.class);

  public static final int BUFSZ = 16*1024;
  private static final int HDRSZ = 8;

  public byte[] bytes;
  private ByteBuffer hdr;
  public ByteBuffer buf;
  private ByteBuffer[] msg;
  public int sz, tag;

  public TCPReq() {
    this(BUFSZ);
  }

  public TCPReq(int sz) {
    bytes = new byte[sz];
    buf = ByteBuffer.wrap(bytes);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    sz = 0;
  }

  public void clear() {
    if (buf != null) {
      buf.clear();
    }
    tag = 0;
    sz = 0;
    if (hdr != null) {
      hdr.clear();
    }
  }

  @Override public String toString() {
    if (buf != null) {
      return String.format("Req[%d].%s", tag, buf);
    } else {
      return String.format("Req[%d].[%d]", tag, sz);
    }
  }

  public TCPReq(byte[] bytes, int tag) {
    this.bytes = bytes;
    sz = bytes.length;
    this.tag = tag;
    buf = ByteBuffer.wrap(bytes);
  }

  /**
   * Reads until n more bytes follow the starting position and returns how many arrived. It stops
   * early on end of stream, a zero-byte read or an exception, so a result below n means an
   * incomplete read; the buffer needs room for position plus n.
   */
  public int readn(SocketChannel channel, int n, String who) {
    int pos = buf.position();
    buf.limit(pos + n);
    for (; buf.position() < buf.limit(); ) {
      try {
        int nr;
        nr = channel.read(buf);
        if (nr <= 0) {
          return buf.position() - pos;
        }
      } catch (Exception ex) {
        return buf.position() - pos;
      }
    }
    return n;
  }

  public boolean readmsg(SocketChannel channel, String who) {
    buf.clear();
    int n = readn(channel, HDRSZ, who);
    if (n != HDRSZ) {
      log.debug("readmsg: {} no hdr", who);
      return false;
    }
    log.debug("readmsg: {} {} {} {}", who, sz, tag, buf);
    buf.flip();
    sz = buf.getInt();
    tag = buf.getInt();
    log.debug("readmsg: msg2 sz {} tag {} {}", sz, tag, buf);
    if (sz < 0) {
      log.info("readmsg: {} bad size {}", who, sz);
      return false;
    }
    buf.position(0);
    // Resize buffer
    if (sz > buf.capacity()) {
      log.info("current buffer size is {}. Required bytes value is {}",
          buf.array().length, sz);
      // Rounds sz up to a power of two: for sz 20000, sz-1 has 17 leading zeros, so the exponent
      // is 15 and the new array holds 32768 bytes.
      int roundUpExp = 32 - Integer.numberOfLeadingZeros(sz - 1);
      if (roundUpExp <= 0) {
        bytes = new byte[sz];
      } else {
        try {
          bytes = new byte[(int) Math.pow(2, roundUpExp)]; // round up to power of 2
        } catch (Throwable th) {
          log.error("Too big buffer size: 2^{}", roundUpExp, th);
          try {
            channel.close();
          } catch (IOException e) {
            bytes = new byte[sz]; // Try to allocate the exact byte size, not power of 2
            buf = ByteBuffer.wrap(bytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            return false;
          }
          return false;
        }
      }
      buf = ByteBuffer.wrap(bytes);
      buf.order(ByteOrder.LITTLE_ENDIAN);
      log.info("increasing buffer size to {}", buf.array().length);
    }
    // The payload is read from position 0, overwriting the header, and the final flip leaves
    // position 0 and limit sz for the caller.
    buf.limit(sz);
    if (sz == 0) {
      buf.limit(0);
    } else if (readn(channel, sz, who) != sz) {
      log.info("readmsg: {} short read", who);
      return false;
    }
    buf.flip();
    log.debug("readmsg: msg3 sz {} tag {} {}", sz, tag, buf);
    return true;
  }

  public boolean writemsg(SocketChannel channel, String who) {
    // Header buffer and gather array are created on first use and kept; the payload buffer should
    // hold exactly sz bytes from its position.
    if (hdr == null) {
      hdr = ByteBuffer.allocate(HDRSZ);
      hdr.order(ByteOrder.LITTLE_ENDIAN);
      msg = new ByteBuffer[]{hdr, buf};
    }
    hdr.clear();
    hdr.putInt(sz);
    hdr.putInt(tag);
    hdr.flip();

    log.debug("writemsg {} {} {} {}", who, sz, tag, hdr);

    try {
      // Locking the channel stops frames from concurrent writers interleaving; a write of fewer
      // than header plus payload bytes counts as failure and is not retried.
      synchronized (channel) {
        long nw = channel.write(msg);
        if (nw != HDRSZ + sz) {
          log.debug("writemsg: short write");
          return false;
        }
      }
      log.debug("writemsg: wrote msg sz {}", sz);
      return true;
    } catch (Exception ex) {
      log.info("writemsg: " + ex);
      return false;
    }
  }

  /**
   * Reads at the buffer's current position, while getLong reads from index 0 after the flip, so
   * the buffer should be at position 0.
   */
  public long readid(SocketChannel sc) {
    if (readn(sc, 8, "readid") != 8) {
      throw new RuntimeException("can't read id: short read");
    }
    buf.flip();
    log.debug("readid: buf {}", buf);
    return buf.getLong();
  }

  /**
   * Uses the receive buffer as scratch space, so any payload held there is lost.
   */
  public boolean writeid(SocketChannel sc, long id) {
    buf.clear();
    buf.putLong(id);
    buf.flip();
    try {
      if (sc.write(buf) == 8) {
        return true;
      }
      log.info("writeid: failed");
    } catch (Exception ex) {
      log.info("writeid" + ex);
    }
    return false;
  }
}
