/*
 * Client-side Service that turns each typed request into JSON, hands the string to the abstract
 * apply(String) for transport, and parses the reply back into the expected response type. Every
 * typed apply follows the same encode, apply, decode chain. IOExceptions are wrapped by handle(),
 * and error replies are rethrown as exceptions by decode. Subclasses supply only apply(String).
 */
package org.apache.calcite.avatica.remote;

import com.garnolin.shaded.com.fasterxml.jackson.core.JsonParser;
import com.garnolin.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.garnolin.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Implementation of {@link Service} that reads and writes objects as JSON.
 */
public abstract class JsonService extends AbstractService {
  /**
   * Shared with JsonHandler, so both ends parse with the same lenient settings.
   */
  public static final ObjectMapper MAPPER;

  static {
    MAPPER = new ObjectMapper();
    // Accepts input such as {sql:'select 1'}, with unquoted names and single-quoted strings, which
    // strict JSON would reject.
    MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    MAPPER.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    // Floating numbers are read as BigDecimal rather than double, so decimal values keep their
    // exact digits.
    MAPPER.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
  }
  /**
   * Converts a request string to a response string.
   *
   * @param request serialized request
   *
   * @return serialized response
   */
  public abstract String apply(String request);

  AbstractService.SerializationType getSerializationType() {
    return AbstractService.SerializationType.JSON;
  }

  /**
   * Reads the reply as any Response subtype first, so a server ErrorResponse is thrown as its
   * exception before the type check; a reply of the wrong kind fails with ClassCastException
   * instead of being returned.
   */
  protected static <T> T decode(String response, Class<T> valueType)
      throws IOException {
    Service.Response resp = MAPPER.readValue(response, Service.Response.class);
    if (resp instanceof Service.ErrorResponse) {
      throw ((Service.ErrorResponse) resp).toException();
    }

    // isAssignableFrom also admits subclasses of valueType, such as KryoPrepareAndExecuteResponse
    // when an ExecuteResponse is expected.
    if (!valueType.isAssignableFrom(resp.getClass())) {
      throw new ClassCastException("Cannot cast " + resp.getClass()
          + " into " + valueType);
    }

    return valueType.cast(resp);
  }

  protected static <T> String encode(T request) throws IOException {
    StringWriter w = new StringWriter();
    MAPPER.writeValue(w, request);
    return w.toString();
  }

  /**
   * Subclasses may override this to map I/O failures to other runtime exceptions; every apply
   * below throws what it returns.
   */
  protected RuntimeException handle(IOException e) {
    return new RuntimeException(e);
  }

  /**
   * ResultSetResponse, PrepareResponse and ExecuteResponse replies pass through finagle before
   * returning; the other request kinds return the decoded response as it is.
   */
  public ResultSetResponse apply(CatalogsRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ResultSetResponse apply(SchemasRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ResultSetResponse apply(TablesRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ResultSetResponse apply(TableTypesRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ResultSetResponse apply(TypeInfoRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ResultSetResponse apply(ColumnsRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ResultSetResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public PrepareResponse apply(PrepareRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.PrepareResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ExecuteResponse apply(PrepareAndExecuteRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ExecuteResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  /**
   * Fetch replies skip finagle, unlike the execute paths around it.
   */
  public FetchResponse apply(FetchRequest request) {
    try {
      return decode(apply(encode(request)), Service.FetchResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ExecuteResponse apply(ExecuteRequest request) {
    try {
      return finagle(decode(apply(encode(request)), Service.ExecuteResponse.class));
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public CreateStatementResponse apply(CreateStatementRequest request) {
    try {
      return decode(apply(encode(request)), Service.CreateStatementResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public CloseStatementResponse apply(CloseStatementRequest request) {
    try {
      return decode(apply(encode(request)), Service.CloseStatementResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public OpenConnectionResponse apply(OpenConnectionRequest request) {
    try {
      return decode(apply(encode(request)), Service.OpenConnectionResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public CloseConnectionResponse apply(CloseConnectionRequest request) {
    try {
      return decode(apply(encode(request)), Service.CloseConnectionResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ConnectionSyncResponse apply(ConnectionSyncRequest request) {
    try {
      return decode(apply(encode(request)), Service.ConnectionSyncResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public DatabasePropertyResponse apply(DatabasePropertyRequest request) {
    try {
      return decode(apply(encode(request)), Service.DatabasePropertyResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public SyncResultsResponse apply(SyncResultsRequest request) {
    try {
      return decode(apply(encode(request)), Service.SyncResultsResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public CommitResponse apply(CommitRequest request) {
    try {
      return decode(apply(encode(request)), Service.CommitResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public RollbackResponse apply(RollbackRequest request) {
    try {
      return decode(apply(encode(request)), Service.RollbackResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  /**
   * Both batch requests expect an ExecuteBatchResponse, and neither passes through finagle.
   */
  public ExecuteBatchResponse apply(PrepareAndExecuteBatchRequest request) {
    try {
      return decode(apply(encode(request)), Service.ExecuteBatchResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }

  public ExecuteBatchResponse apply(ExecuteBatchRequest request) {
    try {
      return decode(apply(encode(request)), Service.ExecuteBatchResponse.class);
    } catch (IOException e) {
      throw handle(e);
    }
  }
}

// End JsonService.java
