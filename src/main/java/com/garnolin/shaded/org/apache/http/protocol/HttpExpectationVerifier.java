package com.garnolin.shaded.org.apache.http.protocol;

import com.garnolin.shaded.org.apache.http.HttpException;
import com.garnolin.shaded.org.apache.http.HttpRequest;
import com.garnolin.shaded.org.apache.http.HttpResponse;

/**
 * {@code HttpExpectationVerifier}
 */
public interface HttpExpectationVerifier {

    /**
     * Verifies the given request, if it is expecting a response.
     * <p/>
     * Note that the request cannot be completely evaluated as the request has not
     * been fully received yet at this moment. We can only verify the {@code Expect: 100-continue}
     * request header field and the {@code Content-Length} header. It is also important to
     * keep in mind that if the response returned by this method is an ultimate (non 1xx) response,
     * then the request body will never be received by the server and the connection will get
     * terminated.
     *
     * @param request the request to verify and respond to.
     * @param response the response, which is modifable and will be sent if not an 1xx code.
     * @param context the actual context
     * @throws HttpException in case of HTTP protocol violation or a processing
     *   problem.
     */
    void verify(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException;

}
