/* Stand-in of the host platform's eventual-consistency service: run by the distributed transaction after it commits. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object extraParam) throws Exception;
}
