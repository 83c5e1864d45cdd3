/* Stand-in of the host platform's object type: a name; its properties are those the objects hold. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.MemStore;

public class DynamicObjectType {

    private final String name;
    private final List<String> fixed;
    private final Collection<DynamicObject> samples;
    /** For rows: the type of the objects that hold them. */
    private DynamicObjectType parent;

    /** The type of an entity: its properties are those of its stored records. */
    public DynamicObjectType(String name) {
        this(name, (List<String>) null);
    }

    /** The type of rows: its properties are those the given rows hold. */
    public DynamicObjectType(String name, Collection<DynamicObject> samples) {
        this(name, null, samples);
    }

    /** The type of the rows of the entry that objects of the parent type hold under the name. */
    public DynamicObjectType(String name, Collection<DynamicObject> samples, DynamicObjectType parent) {
        this(name, null, samples);
        this.parent = parent;
    }

    /** The type of flat query rows: exactly the given property names. */
    public DynamicObjectType(String name, List<String> fixed) {
        this(name, fixed, null);
    }

    private DynamicObjectType(String name, List<String> fixed, Collection<DynamicObject> samples) {
        this.name = name;
        this.fixed = fixed;
        this.samples = samples;
    }

    public String getName() {
        return name;
    }

    /** The table name of the entity. */
    public String getAlias() {
        return MemStore.tableOf(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        if (fixed != null) {
            for (String p : fixed) {
                props.add(new DynamicProperty(p));
            }
            return props;
        }
        Map<String, Object> seen = new LinkedHashMap<>();
        Collection<DynamicObject> rows = samples != null ? samples : MemStore.stored(name);
        for (DynamicObject row : rows) {
            for (Map.Entry<String, Object> e : row.stubRawValues().entrySet()) {
                if (seen.get(e.getKey()) == null) {
                    seen.put(e.getKey(), e.getValue());
                }
            }
        }
        for (Map.Entry<String, Object> e : seen.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObjectType refType = ((DynamicObject) v).getDynamicObjectType();
                props.add(new BasedataProp(e.getKey(), refType != null ? refType
                        : new DynamicObjectType(null, new ArrayList<DynamicObject>())));
            } else {
                props.add(new DynamicProperty(e.getKey()));
            }
        }
        return props;
    }

    /** Whether an object of this type (a stored record, a row of the entry in any of them) holds entry rows under the name. */
    public boolean stubHoldsEntry(String propName) {
        if (fixed != null) {
            return false;
        }
        for (DynamicObject row : objects()) {
            if (row.stubRawValues().get(propName) instanceof DynamicObjectCollection) {
                return true;
            }
        }
        return false;
    }

    public DynamicObjectType stubParent() {
        return parent;
    }

    /** The stored records of an entity; for rows, these rows and the rows of the entry in the objects of the parent type. */
    private Collection<DynamicObject> objects() {
        if (samples == null || parent == null) {
            return samples != null ? samples : MemStore.stored(name);
        }
        List<DynamicObject> all = new ArrayList<>(samples);
        for (DynamicObject holder : parent.objects()) {
            Object rows = holder.stubRawValues().get(name);
            if (rows instanceof DynamicObjectCollection) {
                all.addAll((DynamicObjectCollection) rows);
            }
        }
        return all;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) getProperties().get(propName);
    }
}
