package com.garnolin.shaded.org.apache.http.pool;

/**
 * Callback interface for inspecting pool entries at any given time.
 */
public interface PoolEntryCallback<T, C> {

    /**
     * Receives one pool entry to inspect, typed by the same route and connection types as the
     * pool.
     */
    void process(PoolEntry<T, C> entry);

}
