/* Stand-in of the host platform's data set: rows in memory, filtered, grouped and copied there. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.MemSql;

/**
 * Keeps every row in a list in memory, so unlike the platform's data set, which is read once as a
 * stream and needs copy before a second pass, it can be iterated any number of times, and close
 * releases nothing.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(it.next());
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            copy.add(new LinkedHashMap<>(row));
        }
        return new DataSet(fields, copy);
    }

    /** Rows meeting a condition such as "fid in (1,2)" or "amount > 0 and status = 'C'". */
    public DataSet filter(String expression) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (MemSql.test(expression, row)) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    /** One data set per distinct value of the fields, in order of first appearance. */
    public DataSet[] splitByGroup(String[] groupFields) {
        Map<List<Object>, List<Map<String, Object>>> groups = group(groupFields);
        List<DataSet> sets = new ArrayList<>();
        for (List<Map<String, Object>> g : groups.values()) {
            sets.add(new DataSet(fields, g));
        }
        return sets.toArray(new DataSet[0]);
    }

    public List<String> stubFields() {
        return fields;
    }

    public List<Map<String, Object>> stubRows() {
        return rows;
    }

    private Map<List<Object>, List<Map<String, Object>>> group(String[] groupFields) {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    @Override
    public void close() {
    }
}
