/* Stand-in of the host platform's data-set row: values by field name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : (int) DynamicObject.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null ? null : DynamicObject.toBigDecimal(v);
    }

    public Boolean getBoolean(String field) {
        Object v = values.get(field);
        return v == null ? null : DynamicObject.toBoolean(v);
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(values.get(field));
    }

    /** Stand-in plumbing: the row's values. */
    public Map<String, Object> stubValues() {
        return values;
    }
}
