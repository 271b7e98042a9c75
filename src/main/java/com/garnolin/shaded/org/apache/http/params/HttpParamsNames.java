package com.garnolin.shaded.org.apache.http.params;

import java.util.Set;

/**
 * An interface for collections of {@link HttpParams}
 * that can expose names.
 *<br/>
 * This interface is not immutable.
 * It is not <i>thread-safe</i>: Types implementing this interface
 * are free to modify the content of the collection.
 */
@Deprecated
public interface HttpParamsNames {

    /**
     * Names of the parameters held at the time of the call; the collection may change afterwards.
     */
    Set<String> getNames();

}
