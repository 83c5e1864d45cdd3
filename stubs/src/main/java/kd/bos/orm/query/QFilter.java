/* Stand-in of the host platform's query filter: evaluated on data objects in memory. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemQuery;

/** and/or add to this filter and return it; the parts combine left to right. */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in plumbing: does the object (with entry rows fixed by ctx) pass this filter. */
    public boolean stubTest(DynamicObject obj, Map<String, Object> ctx) {
        boolean result = false;
        for (Object v : MemQuery.values(obj, property, ctx)) {
            if (MemQuery.test(v, cp, value)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).stubTest(obj, ctx);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public boolean stubTest(DynamicObject obj) {
        return stubTest(obj, Collections.<String, Object>emptyMap());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(MemQuery.show(value));
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
