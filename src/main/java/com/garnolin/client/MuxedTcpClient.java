/*
 * Implements Avatica's client transport by carrying many logical channels over one TCP socket per
 * server address. Conns.dial caches one Conn per address, each client takes a tagged Chan from it,
 * and send writes the request stamped with that tag. The caller then blocks on the channel's
 * monitor until the Conn's reader thread reads a message with the same tag and hands it over
 * through rpcsignal. Reply buffers are TCPReq objects recycled through the shared Conns.freereps
 * pool. Closing a channel sends an empty tagged message and parks the channel for reuse, and
 * closing a Conn wakes its registered channels.
 */
package com.garnolin.client;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.calcite.avatica.remote.AvaticaHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxedTcpClient implements AvaticaHttpClient {
    private static final Logger log = LoggerFactory.getLogger(TCPReq.class);

    /**
     * When true, message buffers are taken from and returned to the shared Conns.freereps pool
     * instead of being allocated for each message.
     */
    public static final boolean Reuse = true;

    private Chan ch;

    /**
     * Records, per calling thread, the connection its last send used, so the static recvExtra can
     * find it without a client reference.
     */
    public static ThreadLocal<Conn> reqconn =  new ThreadLocal<Conn>();

    /**
     * One logical request/reply stream, identified on the wire by its tag; rpc holds the channel
     * monitor from send until the reply is taken, so each channel has at most one request
     * outstanding.
     */
    private static class Chan {
        final public Conn c;
        final public int tag;
        /**
         * Set once the channel cannot carry requests (close, interrupt, failed send or connection
         * close); send checks it and chan() clears it on reuse.
         */
        public boolean done;
        /**
         * Non-null only while a caller is blocked in rpcwait; rpcsignal uses it to decide whether
         * anyone will consume the reply.
         */
        public TCPReq req;
        public TCPReq rep;

        public Chan(Conn _c, int _tag) {
            log.debug("new chan tag {}", _tag);
            this.c = _c;
            this.tag = _tag;
        }

        public String toString() {
            return String.format("%s.Chan[%d]",c,tag);
        }

        /**
         * Marks the channel done and hands it to the Conn, which unregisters it, tells the server
         * and queues it for reuse if it was still registered.
         */
        public void close() {
            log.debug("close chan tag {}", tag);
            done = true;
            c.closeChan(this);
        }

        /**
         * Runs inside the synchronized rpc, so wait() releases the channel monitor and lets the
         * reader thread enter rpcsignal. The loop repeats on wakeups that bring neither a reply
         * nor done.
         */
        public void rpcwait(TCPReq buf) {
            log.debug("rpcwait chan {} buf {}", tag, buf);
            req = buf;
            while (!done && rep == null) {
                try {
                    wait();
                    log.debug("rpcwait chan {} wakeup rep {}", tag, rep);
                } catch (InterruptedException ex) {
                    done = true;
                    req = null;
                    log.debug("rpcwait chan {} intr", tag);
                    return;
                }
            }

            log.debug("rpcwait chan {} rep {}", tag, rep != null ? rep.buf : null);
            req = null;
            // Woken with done but no reply, as when the connection closes, so the channel is
            // closed and the caller gets null.
            if (rep == null) {
                done = true;
                close();
            }
        }

        /**
         * Called by the reader thread with the Conn lock held; it stamps the reply with this
         * channel's tag before handing it over.
         */
        public synchronized void rpcsignal(TCPReq _rep) {
            rep = _rep;
            rep.tag = tag;
            log.debug("rpcsignal chan {} req {} rep {}", tag, req!=null?req.buf:null, _rep);
            if (req!=null) {
                log.debug("rpcsignal chan {} rep {}", tag, rep!=null?rep.buf:null);
                notify();
            } else {
                // No caller is waiting, for example after an interrupt, so the reply is dropped
                // and its buffer goes back to the pool.
                Conn.putrep(_rep);
                rep = null;
            }
        }

        public synchronized byte[] rpc(byte[] request) {
            // Clears any leftover reply so rpcwait waits only for the answer to this request.
            rep = null;
            TCPReq req = new TCPReq(request, tag);
            log.debug("rpc {} req {}", this, req);
            if (!c.sendReq(this, req)) {
                // On a failed write sendReq has already unregistered the channel, so close only
                // marks it done and closeChan returns early.
                close();
                return null;
            }
            rpcwait(req);
            if (rep == null) {
                log.debug("rpc {} no rep", this);
                return null;
            }
            log.debug("rpc {} rep {}", this, rep);
            // Only the first sz bytes of the pooled buffer belong to this reply; for sz = 5 the
            // array receives buffer bytes 0 to 4.
            rep.buf.position(0);
            rep.buf.limit(rep.sz);
            byte[] response = new byte[rep.sz];
            rep.buf.get(response);
            // The buffer is returned to the pool and rep cleared before returning, so this channel
            // never reads a buffer that was handed to someone else.
            Conn.putrep(rep);
            rep = null;
            return response;
        }
    }

   /**
    * Meeting point between the second reader and recvExtra for one reply number: whichever side
    * arrives first leaves an entry in reps2 under the tag, and the other removes it.
    */
   private static class RepWait {
       public TCPReq rep;
       public int tag;
       /**
        * True while recvExtra is blocked on this object, telling the reader it must notify.
        */
       public boolean waiting;
       public RepWait(int tag) {
           this.tag = tag;
           this.waiting = false;
       }
       public RepWait(TCPReq rep) {
           this.tag = rep.tag;
           this.rep = rep;
           this.waiting = false;
       }
  }

  private static class Conn {
        SocketChannel sc;
        SocketChannel sc2;
        /**
         * Set first by close; the reader loop stops on it, and Conns.dial replaces a Conn that has
         * it set.
         */
        public boolean closing;
        /**
         * Shared by every Conn, so each newly created channel gets the next tag, starting at 1.
         */
        private static int taggen;
        /**
         * Channels that can receive replies, by tag; close sets it to null, after which closeChan
         * returns early.
         */
        private HashMap<Integer, Chan> chans;
        private HashMap<Integer, RepWait> reps2;
        private LinkedList<Chan> freechans;
        private Thread thr;
        private Thread thr2;
        private String name;

        Conn(InetSocketAddress addr) {
            this(addr,false);
        }

        @SuppressWarnings("unchecked")
        Conn(InetSocketAddress addr, boolean use2) {
            use2=false; // the second connection is always disabled
            try  {
                this.sc = SocketChannel.open();
                this.sc.connect(addr);
                // Nagle's algorithm is turned off so small tagged requests are sent at once.
                this.sc.socket().setTcpNoDelay(true);

                this.name = String.format("Conn[%s]",addr);

                // Because use2 is cleared above, the id exchange and second socket are not set up,
                // so sc2 and thr2 stay null.
                if (use2) {
                    this.sendid(this.sc, 0);
                    long id = this.getid(this.sc);

                    log.info("conn: use2: addr {}  id{}", addr, id);
                    try {
                        this.sc2 = SocketChannel.open();
                        this.sc2.connect(addr);
                        this.sc2.socket().setTcpNoDelay(true);
                        this.sendid(this.sc2, id);
                    } catch (Exception ex) {
                        this.sc2 = closesc(this.sc2);
                        log.info("Conn: use2: addr {} can't dial (using one) ", addr);
                    }
                }

                this.chans = new HashMap<>();
                this.reps2 = new HashMap<>();
                this.freechans = new LinkedList<>();

                // One reader thread delivers every reply on this socket; it starts after the maps
                // exist because it reads them.
                thr = new Thread(this::readloop);
                thr.start();

                if (use2) {
                    if (this.sc2!=null) {
                        thr2 = new Thread(this::readloop2);
                        thr2.start();
                    }
                }
            } catch (UnknownHostException ex) {
                // On failure the partly opened sockets are closed and the error reaches the caller
                // of dial as an unchecked exception.
                this.close();
                throw new RuntimeException("server not found", ex);
            } catch (Exception ex) {
                this.close();
                throw new RuntimeException("I/O error", ex);
            }
        }

        private long getid(SocketChannel sc) {
            TCPReq rep = newrep();
            long id = rep.readid(sc);
            Conn.putrep(rep);
            log.info("getid {} {}", name, id);
            return id;
        }

        private boolean sendid (SocketChannel sc, long id) {
            TCPReq rep = newrep();
            boolean r = rep.writeid(sc, id);
            Conn.putrep(rep);
            return r;
        }

        public String toString() {
            return name;
        }

        /**
         * Takes a buffer from the shared pool when one is free and resets its contents, tag and
         * size, otherwise allocates; the pool exists because Conns.dial creates it before building
         * any Conn.
         */
        private TCPReq newrep() {
            TCPReq req = null;
            if (Reuse) {
                synchronized (Conns.freereps) {
                    if (!Conns.freereps.isEmpty()) {
                        req = Conns.freereps.remove();
                        req.buf.clear();
                        req.tag = 0;
                        req.sz = 0;
                    }
                }
            }
            if (req == null) {
                req = new TCPReq();
            }
            return req;
        }

        /**
         * A null buffer is ignored; callers must not touch req afterwards, since newrep may give
         * it to another thread.
         */
        public static void putrep(TCPReq req) {
            if (Reuse) {
                if (req != null) {
                    synchronized (Conns.freereps) {
                        Conns.freereps.addLast(req);
                    }
                }
            }
        }

        private void readloop() {
            readloop(this.sc, this.chans, null);
            this.thr = null;
        }

        private void readloop2() {
            readloop(this.sc2, null, this.reps2);
            this.thr2 = null;
        }

        private void readloop(SocketChannel sc, HashMap<Integer, Chan> chans, HashMap<Integer, RepWait> reps2) {
            String s = "";
            String who = "clird";
            if (sc==sc2) { s+="2"; who+=s; }
            log.info("conn{} reading...", s);
            for (;;) {
                // Checked only between messages; a blocked read ends when close shuts the socket
                // and readmsg fails.
                if (closing || Thread.interrupted()) {
                    break;
                }
                TCPReq rep = newrep();
                // A failed read, including the one caused by close, closes the whole connection
                // and so wakes the registered channels.
                if (!rep.readmsg(sc, who)) {
                    log.info("conn{} !readmsg: close & exit", s);
                    close(); /* yes, we close everything */
                    return;
                }
                log.debug("conn did read");
                if (reps2 != null) { /* handle 2-sided rpcs (read from one read thread) */
                    log.debug("conn{}: rep {} saved", s, rep.tag);
                    RepWait w = null;
                    synchronized (this) {
                        w = reps2.get(rep.tag);
                        // No waiter yet, so the reply is parked in a new entry for recvExtra to
                        // collect and the loop reads the next message.
                        if (w == null) {
                            w = new RepWait(rep);
                            reps2.put(w.tag, w);
                            rep = null; /* w.rep owns the reply at this point */
                            continue;
                        } else {
                            reps2.remove(rep.tag);
                        }
                    }
                    synchronized (w) {
                        // Any buffer already held by the entry is returned to the pool before the
                        // new reply replaces it.
                        Conn.putrep(w.rep);
                        w.rep = rep;
                        if (w.waiting) {
                            w.waiting = false;
                            w.notify();
                        }
                    }
                } else { /* handle 1-sided rpcs (read from multiple app conn threads) */
                    // The channel is looked up and signalled under the Conn lock; rpcsignal then
                    // takes the Chan lock, so the order is Conn before Chan.
                    synchronized (this) {
                        Chan ch = chans.get(rep.tag);
                        log.debug("conn{} ch lookup ch {}", s, ch != null ? ch.tag : -1);
                        // A reply whose tag has no registered channel, such as one already closed,
                        // is dropped and its buffer recycled.
                        if (ch == null) {
                            Conn.putrep(rep);
                        } else {
                            log.debug("conn{}: clird: signal..", s);
                            ch.rpcsignal(rep);
                        }
                    }
                }
            }
            close(); /* main reader thread, we close everything on anything unclean */
            log.info("conn{} reader exiting", s);
        }

        /**
         * Shuts down both directions before closing and ignores errors; returning null lets
         * callers clear the field in the same assignment.
         */
        private SocketChannel closesc(SocketChannel sc) {
            if (sc!=null) {
                try {
                    sc.shutdownInput();
                    sc.shutdownOutput();
                    sc.close();
                } catch (Exception ignore) {
                }
            }
            return null;
        }

        public void close() {
            log.info("conn close..");
            // Set before taking the lock so the reader loop stops on its next check even while
            // close waits for the monitor.
            this.closing = true;
            HashMap<Integer, Chan> chs = null;
            Collection<RepWait> vals = null;
            synchronized (this) {
                this.sc = closesc(this.sc);
                this.sc2 = closesc(this.sc2);
                // Detaching the map makes the closeChan calls below find chans null, so they send
                // no close messages and free no channels.
                chs = this.chans;
                this.chans = null;
                if (this.reps2 != null) {
                    vals = this.reps2.values();
                }
                if (thr!=null) {
                    thr.interrupt();
                    thr = null;
                }
                if (thr2!=null) {
                    thr2.interrupt();
                    thr2 = null;
                }
            }
            // Each channel is marked done and notified outside the Conn lock, so a thread in
            // rpcwait wakes, sees done with no reply and returns null.
            if (chs!=null) {
                for (Chan ch : chs.values()) {
                    if (ch != null) {
                        ch.close();
                        synchronized (ch) {
                            ch.notify();
                        }
                    }
                }
            }
            // Waiters in recvExtra are woken with no reply, and parked replies are returned to the
            // pool.
            if (vals != null) {
                for (RepWait w: vals) {
                    synchronized (w) {
                        if (w.rep!=null) {
                            Conn.putrep(w.rep);
                            w.rep = null;
                        }
                        if (w.waiting) {
                            w.waiting = false;
                            w.notify();
                        }
                    }
                }
            }
            log.debug("conn closed.");
        }

        /**
         * Registers the channel under its tag before writing, so the reader can route a reply that
         * comes back quickly.
         */
        public boolean sendReq(Chan ch, TCPReq req) {
            boolean r = false;

            log.debug("conn ch {} send req {}", ch.tag, req .buf);

            synchronized (this) {
                this.chans.put(ch.tag, ch);
            }

            req.tag = ch.tag;

            r = req.writemsg(this.sc, "clisnd");

            log.debug("conn ch {} sent req {}", ch.tag, req.buf);
            if (!r) {
                log.debug("sndreq {} false: repl.", ch.tag);
                // On failure the channel is unregistered, marked done and notified; the notify
                // needs the channel monitor, which rpc holds when it calls this.
                this.chans.remove(ch.tag);
                ch.done = true;
                ch.notify();
            }
            return r;
        }

        /**
         * Takes a parked reply for number no at once, or registers a waiting entry and blocks
         * until the reader or close notifies it; returns null when no second reader runs.
         */
        public TCPReq recvExtra(int no) {
            RepWait w = null;
            RepWait rw = null;
            synchronized (this) {
                // Only the second connection's reader fills reps2; without it no reply can come.
                if (this.reps2 == null || this.thr2 == null) {
                    return null;
                }
                w = rw = reps2.get(no);
                if (w != null) { // its in the table
                    reps2.remove(no); /* so this waker removes */
                } else { /* so the sender puts it later */
                    w = new RepWait(no);
                    reps2.put(no, w);
                }
            }

            if (rw != null) {
                synchronized (rw) {
                    log.debug("rcvextra: got rep {}", no);
                    return rw.rep;
                }
            } else {
                synchronized (w) {
                    w.waiting = true;
                    log.debug("rcvextra: wait rep {}", no);
                    try {
                        w.wait();
                        // Still waiting after the wake means neither the reader nor close handed
                        // over a reply, so the entry is removed here and w.rep may be null.
                        if (w.waiting) {
                            reps2.remove(no);
                        }
                        return w.rep;
                    } catch (InterruptedException ex) {
                        if (w.waiting) {
                            reps2.remove(no);
                        }
                        return w.rep;
                    } catch (Throwable th) {
                        if (w.waiting) {
                            reps2.remove(no);
                        }
                        return w.rep;
                    }
                }
            }
        }

        synchronized Chan chan() {
            Chan c;
            // Freed channels are reused with their old tag and registered again; done is cleared so
            // send accepts them again.
            if (!this.freechans.isEmpty()) {
                c = this.freechans.remove();
                c.done = false;
                this.chans.put(c.tag, c);
            } else {
                taggen++;
                c = new Chan(this, taggen);
                this.chans.put(taggen, c);
                log.debug("chan: {} chans", this.chans.size());
            }
            return c;
        }

        synchronized void closeChan(Chan ch) {
            ch.done = true;
            log.debug("closechan {}", ch.tag);
            // Only a registered channel is freed: one that a failed send or a closed connection
            // already dropped must not enter the free list a second time.
            if (this.chans == null || this.chans.remove(ch.tag) == null) {
                return;
            }

            // The empty message carries only the tag and tells the server the channel is closed.
            if (this.sc != null) { // send short (chan closed!) message
                TCPReq zreq = new TCPReq(new byte[]{}, ch.tag);
                zreq.writemsg(this.sc, "cliclose");
            }

            // Appended at the end, so chan() reuses the channel that was closed first.
            this.freechans.addLast(ch);
        }
  }

  private static class Conns {
        /**
         * One Conn per address, shared by every client of that address.
         */
        private static HashMap<InetSocketAddress, Conn> cache;
        public static LinkedList<TCPReq> freereps;

        public static Conn dial(InetSocketAddress addr) {
            return dial(addr, false);
        }

        /**
         * Class-synchronized, so callers for the same address share one Conn; a constructor
         * failure propagates before the cache is updated.
         */
        public synchronized static Conn dial(InetSocketAddress addr, boolean use2) {
            if (cache == null) {
                cache = new HashMap<>();
            }
            if (freereps == null) {
                freereps = new LinkedList<>();
            }
            Conn c = cache.get(addr);
            // A closed connection is dialled again.
            if (c != null && !c.closing) {
                return c;
            }
            c = new Conn(addr, use2);
            cache.put(addr, c);
            return c;
        }
  }

  /**
   * Returns this client's channel to its Conn while the shared connection stays open; setting ch
   * to null makes a second close do nothing.
   */
  public synchronized void close() {
     if(this.ch != null) {
         ch.close();
         ch = null;
     }
  }
  
  private InetSocketAddress url2addr(String url) {
      String HTTPPREFIX = "http://";
      String lxUrl = url;
      if(url.startsWith(HTTPPREFIX))
        lxUrl = url.substring(HTTPPREFIX.length());

      String hostname = lxUrl.split(":")[0];
      String porttxt = lxUrl.split(":")[1];
      int port = Integer.parseInt(porttxt);
      return new InetSocketAddress(hostname, port);
  }

    public MuxedTcpClient(String url) {
        this(url, false);
    }

    /**
     * Each client owns one channel for its lifetime; dialling reuses an open Conn for the same
     * address.
     */
    public MuxedTcpClient(String url, boolean use2) {
        Conn c = Conns.dial(url2addr(url), use2);
        this.ch = c.chan();
        log.info("muxedtcp: chan:" + ch.tag);
    }

  @Override
  public byte[] send(byte[] request) {
      // A channel marked done sends nothing and returns an empty array rather than null.
      if (ch.done) {
          log.debug("cli ch {} done: ret []", ch.tag);
          return new byte[0];
      }
      // Recorded before the call so a later recvExtra on this thread targets the same connection.
      reqconn.set(ch.c);
      // Blocks until the reply arrives; null means the send failed or the channel ended without a
      // reply.
      byte[] r = ch.rpc(request);
      log.debug("cli ch {} got {}", ch.tag, r);
      return r;
  }

  /**
   * Needs an earlier send on the same thread; returns null when that socket is closed or no reply
   * is delivered, otherwise copies the reply's sz bytes and recycles the buffer.
   */
  public static byte[] recvExtra(int replno) {
      Conn c = reqconn.get();
      if (c == null) {
          throw new RuntimeException("no channel set");
      }
      if (c.sc == null) {
          return null;
      }
      TCPReq rep = c.recvExtra(replno);
      if (rep == null) {
          return null;
      }
      rep.buf.position(0);
      rep.buf.limit(rep.sz);
      byte[] response = new byte[rep.sz];
      rep.buf.get(response);
      Conn.putrep(rep);
      return response;
  }
}
