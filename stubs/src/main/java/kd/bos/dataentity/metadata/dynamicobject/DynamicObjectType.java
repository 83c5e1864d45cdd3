/* Stand-in of the host platform's object type: a name; its properties are those the objects hold. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
    private final DynamicObjectType parent;

    /** The type of an entity: its properties are those of its stored records. */
    public DynamicObjectType(String name) {
        this(name, null, null, null);
    }

    /** The type of rows: its properties are those the given rows hold. */
    public DynamicObjectType(String name, Collection<DynamicObject> samples) {
        this(name, null, samples, null);
    }

    /** The type of the rows of the entry that objects of the parent type hold under the name. */
    public DynamicObjectType(String name, Collection<DynamicObject> samples, DynamicObjectType parent) {
        this(name, null, samples, parent);
    }

    /** The type of flat query rows: exactly the given property names. */
    public DynamicObjectType(String name, List<String> fixed) {
        this(name, fixed, null, null);
    }

    private DynamicObjectType(String name, List<String> fixed, Collection<DynamicObject> samples, DynamicObjectType parent) {
        this.name = name;
        this.fixed = fixed;
        this.samples = samples;
        this.parent = parent;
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
        return fixed == null && objects().anyMatch(row -> row.stubRawValues().get(propName) instanceof DynamicObjectCollection);
    }

    public DynamicObjectType stubParent() {
        return parent;
    }

    /**
     * The stored records of an entity; for rows, these rows, then (read only when these do not
     * answer) the rows of the entry in the objects of the parent type.
     */
    private Stream<DynamicObject> objects() {
        Stream<DynamicObject> own = (samples != null ? samples : MemStore.stored(name)).stream();
        if (samples == null || parent == null) {
            return own;
        }
        return Stream.concat(own, parent.objects().map(holder -> holder.stubRawValues().get(name))
                .filter(DynamicObjectCollection.class::isInstance)
                .flatMap(rows -> ((DynamicObjectCollection) rows).stream()));
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) getProperties().get(propName);
    }
}
