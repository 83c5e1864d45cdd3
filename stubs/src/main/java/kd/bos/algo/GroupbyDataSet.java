/* Stand-in of the host platform's grouping step of a data set: sum and count per group. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {

    private final String[] groupFields;
    private final Map<List<Object>, List<Map<String, Object>>> groups;
    /** {kind, field, result name} */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(String[] groupFields, Map<List<Object>, List<Map<String, Object>>> groups) {
        this.groupFields = groupFields;
        this.groups = groups;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public DataSet finish() {
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        for (String[] a : aggregates) {
            fields.add(a[2]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                row.put(groupFields[i], g.getKey().get(i));
            }
            for (String[] a : aggregates) {
                if ("count".equals(a[0])) {
                    row.put(a[2], g.getValue().size());
                } else {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Map<String, Object> r : g.getValue()) {
                        sum = sum.add(DynamicObject.toBigDecimal(r.get(a[1])));
                    }
                    row.put(a[2], sum);
                }
            }
            rows.add(row);
        }
        return new DataSet(fields, rows);
    }
}
