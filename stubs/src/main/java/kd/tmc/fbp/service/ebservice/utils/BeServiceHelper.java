/* Stand-in of the treasury framework's bank-channel helper: serial numbers for request batches. */
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.stub.MemStore;

public class BeServiceHelper {

    public static String generateSerialNumber() {
        return "EB" + MemStore.newId();
    }
}
