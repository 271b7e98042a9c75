package com.garnolin.shaded.org.apache.http.protocol;

import com.garnolin.shaded.org.apache.http.HttpRequestInterceptor;
import com.garnolin.shaded.org.apache.http.HttpResponseInterceptor;

/**
 * The {@code com.garnolin.shaded.org.apache.http.protocol.HttpProcessor} interface represents a
 * collection of protocol interceptors.
 * An {@link HttpProcessor HTTP processor} is an API construct
 * that represents a specialized {@link HttpRequestInterceptor HTTP request}
 * and {@link HttpResponseInterceptor HTTP response} interceptor chain
 * in which interceptors can be added and removed as if in a list.
 * There should be no difference between the order in which
 * {@link HttpRequestInterceptor HTTP request interceptors} are executed and
 * the order in which {@link HttpResponseInterceptor HTTP response interceptors}
 * are executed. Both orders should be consistent with the order of
 * interceptors set up in the <i>protocol interceptor list</i> of the processor.
 */
public interface HttpProcessor extends HttpRequestInterceptor, HttpResponseInterceptor {

}
