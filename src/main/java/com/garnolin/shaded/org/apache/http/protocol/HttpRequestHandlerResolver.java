package com.garnolin.shaded.org.apache.http.protocol;

/**
 * Resolves {@link HttpRequestHandler}s based on a request URI.
 */
@Deprecated
public interface HttpRequestHandlerResolver {

    /**
     * Looks up a handler matching the given request URI.
     *
     * @param requestURI the request URI
     * @return {@link HttpRequestHandler} or {@code null} if no match
     *         is found.
     */
    HttpRequestHandler lookup(String requestURI);

}
