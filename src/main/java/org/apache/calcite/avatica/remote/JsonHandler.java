/*
 * Turns JSON request text into a Service.Request, lets AbstractHandler run it against the service,
 * and turns the response back into JSON, using the lenient mapper shared with JsonService.
 */
package org.apache.calcite.avatica.remote;

import com.garnolin.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.calcite.avatica.metrics.MetricsSystem;
import org.apache.calcite.avatica.metrics.Timer;

/** Implementation of {@link org.apache.calcite.avatica.remote.Handler} that
 * encodes request and response objects using JSON. */
public class JsonHandler extends AbstractHandler<String> {
  /** Jackson JSON mapper. */
  protected static final ObjectMapper MAPPER = JsonService.MAPPER;

  final MetricsSystem metrics;
  /** Keeps track of overall serialization times. */
  final Timer serializationTimer;

  public JsonHandler(Service service, MetricsSystem metrics) {
    super(service);
    this.metrics = metrics;
    // A single timer, named from this class, times both decoding and encoding, so its readings mix
    // both directions.
    this.serializationTimer =
        this.metrics.getTimer(MetricsHelper.concat(JsonHandler.class, "Handler.Serialization"));
  }

  @Override public HandlerResponse<String> apply(String jsonRequest) {
    return super.apply(jsonRequest);
  }

  @Override Service.Request decode(String request) throws IOException {
    // The timer context closes even when Jackson throws, so failed parses are still timed.
    try (Timer.Context ctx = serializationTimer.start()) {
      return MAPPER.readValue(request, Service.Request.class);
    }
  }

  @Override String encode(Service.Response response) throws IOException {
    try (Timer.Context ctx = serializationTimer.start()) {
      StringWriter w = new StringWriter();
      MAPPER.writeValue(w, response);
      return w.toString();
    }
  }
}

// End JsonHandler.java
