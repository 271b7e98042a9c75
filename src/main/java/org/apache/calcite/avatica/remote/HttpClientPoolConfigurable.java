/*
 * Lets an HTTP client take a pooling connection manager supplied from outside.
 */
package org.apache.calcite.avatica.remote;

import com.garnolin.shaded.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public interface HttpClientPoolConfigurable {
    void setHttpClientPool(PoolingHttpClientConnectionManager httpClientPool);
}
