/* Stand-in of the host platform's reference (base data) property. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final DynamicObjectType complexType;

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return complexType.getName();
    }
}
