/*
 * Checks that SimpleProtobufTranslation's serialize and parse calls undo each other for a prepare
 * request and a prepare response. The request is compared whole with equals. The response is
 * compared field by field, once with a null cursor class and once with Object.class and two field
 * names.
 */
package com.garnolin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.avatica.AvaticaParameter;
import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.remote.Service;
import org.junit.Test;

/** SimpleProtobufTranslation's own wire form of prepares, through TranslationUtils. */
public class SimpleProtobufTranslationTest {

  private final SimpleProtobufTranslation translation = new SimpleProtobufTranslation();

  @Test public void prepareRequestRoundTrips() throws Exception {
    Service.PrepareRequest req = new Service.PrepareRequest("conn-1", "select ? from t", 50);
    // serializeRequest's output goes straight into parseRequest, so any difference in field order
    // or width between writer and reader shows up as a failed equals.
    Service.PrepareRequest back = (Service.PrepareRequest) translation.parseRequest(translation.serializeRequest(req));
    assertEquals(req, back);
  }

  private Service.PrepareResponse response(Class<?> clazz, List<String> fieldNames) {
    ColumnMetaData.ScalarType type = ColumnMetaData.scalar(Types.VARCHAR, "VARCHAR", ColumnMetaData.Rep.STRING);
    // The same column is used twice in the signature, so a list of two columns has to be written
    // and read back in order.
    ColumnMetaData col = new ColumnMetaData(0, false, true, true, false, 1, true, 20, "NAME", "NAME",
        null, 20, 0, "T", null, type, true, false, false, "java.lang.String");
    AvaticaParameter param = new AvaticaParameter(true, 10, 0, Types.INTEGER, "INTEGER", "java.lang.Integer", "?1");
    Meta.Signature sig = Meta.Signature.create(Arrays.asList(col, col), "select name from t where id = ?",
        Collections.singletonList(param), Meta.CursorFactory.create(Meta.Style.LIST, clazz, fieldNames),
        Meta.StatementType.SELECT);
    // Connection "conn-1" and statement id 3 travel with the signature, and the RPC metadata rides
    // alongside; each is checked separately after parsing.
    return new Service.PrepareResponse(new Meta.StatementHandle("conn-1", 3, sig),
        new Service.RpcMetadataResponse("127.0.0.1:1"));
  }

  @Test public void prepareResponseRoundTripsWithAndWithoutClass() throws Exception {
    // The two responses cover both encodings of the cursor factory: first a null class with null
    // field names, then Object.class with the names "a" and "b".
    for (Service.PrepareResponse res : Arrays.asList(response(null, null),
        response(Object.class, Arrays.asList("a", "b")))) {
      Service.PrepareResponse back = (Service.PrepareResponse) translation.parseResponse(translation.serializeResponse(res));
      Meta.Signature s = res.statement.signature, b = back.statement.signature;
      assertEquals(res.rpcMetadata, back.rpcMetadata);
      assertEquals(res.statement.connectionId, back.statement.connectionId);
      assertEquals(res.statement.id, back.statement.id);
      assertEquals(s.sql, b.sql);
      assertEquals(s.columns, b.columns);
      assertEquals(s.parameters, b.parameters);
      assertEquals(s.cursorFactory.clazz, b.cursorFactory.clazz);
      assertEquals(s.cursorFactory.fieldNames, b.cursorFactory.fieldNames);
      assertEquals(s.statementType, b.statementType);
    }
    // Confirms that the first case really had a null class, so the loop tested the null path
    // rather than two equal non-null classes.
    assertNull(response(null, null).statement.signature.cursorFactory.clazz);
  }
}
