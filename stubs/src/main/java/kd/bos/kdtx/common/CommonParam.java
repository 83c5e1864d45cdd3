/* Stand-in of the host platform's distributed-transaction parameter: named values. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
