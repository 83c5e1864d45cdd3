/* Stand-in of the treasury framework's task context: the entity type a formula is evaluated against. */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
