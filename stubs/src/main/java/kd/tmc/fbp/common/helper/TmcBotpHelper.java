/* Stand-in of the treasury framework's conversion helper: push through the stand-in conversion, source lookups from its links. */
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Botp;

public class TmcBotpHelper {

    /**
     * Pushes the given source bill to the target entity. Like the platform, the conversion reads a
     * stored source bill by its id: the given values are laid over the stored bill's.
     */
    public static DynamicObject[] push(DynamicObject source, String targetEntity) {
        String entity = source.getDataEntityType().getName();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity);
        if (stored != null) {
            stored.stubValues().putAll(source.stubValues());
            source = stored;
        }
        return Botp.push(entity, targetEntity, new DynamicObject[]{source}, OperateOption.create());
    }

    /**
     * Bill id -> source entity -> source ids. sourceEntity, when given, keeps that entity only;
     * excludedEntities, when given, are left out; allLevels follows the links up through the
     * sources' own sources.
     */
    public static Map<Long, Map<String, Set<Long>>> getSourceBillIdMap(String entityName, Collection<Long> ids,
            String sourceEntity, Set<String> excludedEntities, boolean allLevels) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Long id : ids) {
            Map<String, Set<Long>> sources = new HashMap<>();
            collect(entityName, id, sources, allLevels);
            if (sourceEntity != null) {
                sources.keySet().retainAll(Collections.singleton(sourceEntity));
            }
            if (excludedEntities != null) {
                sources.keySet().removeAll(excludedEntities);
            }
            result.put(id, sources);
        }
        return result;
    }

    private static void collect(String entityName, Long id, Map<String, Set<Long>> into, boolean allLevels) {
        Map<String, HashSet<Long>> direct = Botp.linked(entityName, Collections.singleton(id), false);
        for (Map.Entry<String, HashSet<Long>> e : direct.entrySet()) {
            for (Long srcId : e.getValue()) {
                if (into.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(srcId) && allLevels) {
                    collect(e.getKey(), srcId, into, true);
                }
            }
        }
    }
}
