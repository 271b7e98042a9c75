package com.garnolin.shaded.org.apache.http.protocol;

import com.garnolin.shaded.org.apache.http.HttpRequest;

/**
 * Looks up the {@link HttpRequestHandler} for a given request.
 */
public interface HttpRequestHandlerMapper {

    /**
     * Picks the handler from the whole request, whereas the resolver sees only the URI string.
     */
    HttpRequestHandler lookup(HttpRequest request);

}
