/*
 * Prepare-and-execute request whose accept() runs the normal request and rewraps its reply as a
 * KryoPrepareAndExecuteResponse; serialization is inherited unchanged.
 */
package org.apache.calcite.avatica.remote;

import com.garnolin.shaded.com.google.protobuf.Message;

import org.apache.calcite.avatica.proto.Requests;

public class KryoPrepareAndExecuteRequest extends Service.PrepareAndExecuteRequest {

  public KryoPrepareAndExecuteRequest(String connectionId, int statementId, String sql,
      long maxRowCount, int maxRowsInFirstFrame) {
    super(connectionId, statementId, sql, maxRowCount, maxRowsInFirstFrame);
  }

  @Override
  public Service.ExecuteResponse accept(Service service) {
    // Only the results list, the missingStatement flag and rpcMetadata are carried into the new
    // response.
    Service.ExecuteResponse res = super.accept(service);
    return new KryoPrepareAndExecuteResponse(res.results, res.missingStatement, res.rpcMetadata);
  }

  /**
   * These overrides only delegate, so the protobuf form matches that of the plain request.
   */
  @Override
  public Service.PrepareAndExecuteRequest deserialize(Message genericMsg) {
    return super.deserialize(genericMsg);
  }

  @Override
  public Requests.PrepareAndExecuteRequest serialize() {
    return super.serialize();
  }
}
