package com.garnolin.shaded.org.apache.http.pool;

import java.io.IOException;

/**
 * Factory for creating new connections for the pool.
 *
 * @param <T> the route type that represents the opposite endpoint of a pooled
 *   connection.
 * @param <C> the connection type.
 */
public interface ConnFactory<T, C> {

    /**
     * Opens a new connection for the given route; an I/O failure is passed to the caller as
     * IOException.
     */
    C create(T route) throws IOException;

}
