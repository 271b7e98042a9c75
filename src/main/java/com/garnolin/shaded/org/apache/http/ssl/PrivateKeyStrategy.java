package com.garnolin.shaded.org.apache.http.ssl;

import java.net.Socket;
import java.util.Map;

/**
 * Strategy to be used into order to elect an alias for a {@code PrivateKey} to
 * be used with an {@code SSLContext}.
 */
public interface PrivateKeyStrategy {

    /**
     * Chooses one key alias from the given details; the socket identifies the connection the key
     * is for.
     */
    String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket);

}
