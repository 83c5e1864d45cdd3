/* Stand-in of the host platform's stored filter condition of a rule: it keeps the formula text it was given. */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
