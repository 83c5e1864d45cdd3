/* Stand-in of the host platform's distributed-transaction service response. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
