/*
 * ExecuteResponse subtype with no added state, so callers can tell prepare-and-execute replies
 * apart by class.
 */
package org.apache.calcite.avatica.remote;

import java.util.List;

public class KryoPrepareAndExecuteResponse extends Service.ExecuteResponse {

  public KryoPrepareAndExecuteResponse(List<Service.ResultSetResponse> results, boolean missingStatement, Service.RpcMetadataResponse rpcMetadata) {
    super(results, missingStatement, rpcMetadata);
  }
}
