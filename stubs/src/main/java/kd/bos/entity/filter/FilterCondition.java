/*
 * Stand-in of the host platform's stored filter condition: a list of filter rows. A
 * condition is turned into formula text (buildFormula), which the treasury framework's
 * FormulaGetHandle evaluates against one row, so a stored condition really decides on a record.
 *
 * Formula text: comparisons joined by AND / OR, parentheses; a comparison is
 * field = 'v' (also != <> > >= < <=), field IN ('a', 'b'), field NOT IN (...),
 * field LIKE 'p%', field IS NULL, field IS NOT NULL. Fields are dotted paths
 * (company.number); values are quoted.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** The rows as formula text; empty text when there are no rows. */
    public String buildFormula() {
        StringBuilder sb = new StringBuilder();
        if (filterRow == null) {
            return "";
        }
        for (int i = 0; i < filterRow.size(); i++) {
            SimpleFilterRow row = filterRow.get(i);
            if (i > 0) {
                String logic = filterRow.get(i - 1).getLogic();
                sb.append("or".equalsIgnoreCase(logic) ? " OR " : " AND ");
            }
            if (row.getLeftBracket() != null) {
                sb.append(row.getLeftBracket().trim());
            }
            sb.append(row.getFieldName()).append(' ');
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toUpperCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            if ("IS NULL".equals(op) || "IS NOT NULL".equals(op)) {
                sb.append(op);
            } else if ("IN".equals(op) || "NOT IN".equals(op)) {
                sb.append(op).append(" (");
                for (int j = 0; j < values.size(); j++) {
                    sb.append(j > 0 ? ", " : "").append(quote(values.get(j)));
                }
                sb.append(')');
            } else {
                sb.append(op).append(' ').append(quote(values.isEmpty() ? null : values.get(0)));
            }
            if (row.getRightBracket() != null) {
                sb.append(row.getRightBracket().trim());
            }
        }
        return sb.toString();
    }

    private static String quote(Object value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
