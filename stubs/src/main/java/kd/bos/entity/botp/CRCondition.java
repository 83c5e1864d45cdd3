/*
 * Stand-in of the host platform's stored condition of a rule: a filter condition (rows) and,
 * optionally, formula text. The full formula is the rows' formula, joined with AND to the text.
 */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition;
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String buildFullFormula(MainEntityType entityType) {
        String rows = filterCondition == null ? "" : filterCondition.buildFormula();
        String text = expression == null ? "" : expression.trim();
        if (rows.isEmpty() || text.isEmpty()) {
            return rows.isEmpty() ? text : rows;
        }
        return "(" + rows + ") AND (" + text + ")";
    }
}
