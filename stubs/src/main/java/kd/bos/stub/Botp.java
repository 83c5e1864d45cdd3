/*
 * Stand-in plumbing of bill conversion (push): for each source bill a target object of the target
 * entity gets the source's header fields of the same name (not id and bill number; a bill status
 * starts at A) and copies of the entry rows that pass the row filters the plug-ins add; the
 * conversion plug-ins registered for the (source, target) pair run through their events; the
 * targets are saved and each source-target link is stored as a botp_link record.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Botp {

    public static final String LINK_ENTITY = "botp_link";

    private Botp() {
    }

    /** Pushes the stored source bills with the ids. */
    public static DynamicObject[] push(String source, String target, Object[] ids, OperateOption option) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(source));
        return push(source, target, sources, option);
    }

    public static DynamicObject[] push(String source, String target, DynamicObject[] sources, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String spec : Registration.conversions(source, target)) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Registration.create(spec, new ArrayList<>());
            plugin.initialize(srcType, tgtType, opt);
            plugins.add(plugin);
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs();
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(queryArgs);
            plugin.beforeBuildRowCondition(rowArgs);
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject src : sources) {
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(target);
            for (Map.Entry<String, Object> e : src.stubValues().entrySet()) {
                String name = e.getKey();
                fldProperties.putIfAbsent(name, new DynamicProperty(name));
                if ("id".equals(name) || "billno".equals(name)) {
                    continue;
                }
                if ("billstatus".equals(name)) {
                    tgt.set(name, "A");
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    copyRows((DynamicObjectCollection) e.getValue(), tgt.getDynamicObjectCollection(name), rowArgs.getCustQFilters());
                } else {
                    tgt.set(name, e.getValue());
                }
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt, targets.size());
            ext.setValue("ConvertSource", Collections.singletonList(src));
            set.add(target, ext);
            targets.add(tgt);
        }
        AfterFieldMappingEventArgs mapArgs = new AfterFieldMappingEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(mapArgs);
        }
        DynamicObject[] saved = targets.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(saved);
        List<DynamicObject> links = new ArrayList<>();
        for (int i = 0; i < saved.length; i++) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
            link.set("srcentity", source);
            link.set("srcid", sources[i].getPkValue());
            link.set("tgtentity", target);
            link.set("tgtid", saved[i].getPkValue());
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        HostLog.add("push " + source + " -> " + target + " "
                + targets.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.toList()));
        return saved;
    }

    /** Entity -> ids linked to the given bills, as targets (downstream) or as sources (upstream). */
    public static Map<String, HashSet<Long>> linked(String entity, Set<Long> ids, boolean downstream) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (DynamicObject link : MemStore.all(LINK_ENTITY)) {
            String from = downstream ? "src" : "tgt";
            String to = downstream ? "tgt" : "src";
            if (entity.equals(link.getString(from + "entity")) && ids.contains(link.getLong(from + "id"))) {
                map.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
            }
        }
        return map;
    }

    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to, List<QFilter> filters) {
        for (DynamicObject row : from) {
            if (!filters.stream().allMatch(f -> f.stubTest(row))) {
                continue;
            }
            DynamicObject copy = to.addNew();
            for (Map.Entry<String, Object> e : row.stubValues().entrySet()) {
                if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                    copy.set(e.getKey(), e.getValue());
                }
            }
        }
    }
}
