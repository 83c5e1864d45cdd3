/* Stand-in of the treasury framework's task context: the formula stand-in needs nothing of it. */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
    }
}
