package com.garnolin.shaded.org.apache.http.protocol;

import com.garnolin.shaded.org.apache.http.HttpException;
import com.garnolin.shaded.org.apache.http.HttpRequest;
import com.garnolin.shaded.org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * {@link HttpRequestHandler} represents a routine for processing of
 * a specific group of HTTP requests. {@link HttpService} uses
 * {@link HttpRequestHandler}s in order to process incoming
 * HTTP requests. Request handlers are expected to be able to handle
 * multiple requests at a time and therefore have to be implemented
 * in a thread-safe manner.
 */
public interface HttpRequestHandler {

    /**
     * Handles the request and generates an appropriate response. Blocking I/O operations
     * are allowed while processing the request.
     * <p>
     * Please note {@code HttpProcessor} methods may get invoked
     * from multiple threads at a time.
     * Therefore, implementations of this method must be thread-safe
     * if this object is reused by multiple threads.
     *
     * @param request HTTP request.
     * @param response HTTP response.
     * @param context HTTP execution context.
     * @throws HttpException in case of HTTP protocol violation or a processing
     *   problem.
     * @throws IOException in case of an I/O error
     */
    void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException;

}
