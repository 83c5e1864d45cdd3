/* Stand-in of the host platform's event args of a push before the row condition is built: plug-ins add row filters. */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {

    private final List<QFilter> custQFilters = new ArrayList<>();

    public void setCustFilterExpression(String custFilterExpression) {
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
