/*
 * Stand-in of the treasury framework's code rule: a number per entity from a counter kept in this
 * process, as the entity name without its app prefix, upper-cased, and a six-digit sequence (for
 * cdm_receivablebill: RECEIVABLEBILL-000001). A number some stored record of the entity already
 * has as billno is skipped.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemStore;

public final class CodeRuleHelper {

    private static final Map<String, Long> COUNTERS = new HashMap<>();

    static {
        MemStore.onReset(COUNTERS::clear);
    }

    public static synchronized String generateNumber(String entityName, DynamicObject bill, String orgId, String ruleId) {
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        while (true) {
            long next = COUNTERS.getOrDefault(entityName, 0L) + 1;
            COUNTERS.put(entityName, next);
            String number = String.format("%s-%06d", prefix, next);
            if (!QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter("billno", "=", number)})) {
                return number;
            }
        }
    }
}
