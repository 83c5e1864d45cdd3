/*
 * Stand-in plumbing of bill conversion (push). For each source bill (or, when the registered rule
 * says merge, for all of them) a target object of the target entity gets the source's header
 * fields of the same name (not id and bill number; a bill status starts at A). When source and
 * target are one entity, the entry rows that pass the row filters the plug-ins add are copied too.
 * When the rule names an entry, each source (or each row of the rule's source entry that matches
 * its row filter) adds one row to it with the rule's row fields (source field "id" gives the
 * source bill itself). A rule that names a split entry makes one target per row of that entry
 * (rows matching its row filter), whose
 * entry gets the one row; its header fields map source paths (the split row's, when the path starts
 * with the split entry's name), its constants set fixed values on each target and its variables
 * copy operation variables (such as the business type an operation is run with). A header path
 * may step into an entry (its first row) and name alternatives ("a|b": the first that gives a
 * value). The rules and
 * conversion plug-ins are those registered for the (source, target) pair, or for the key of the
 * push operation (see Registration); the plug-ins run through their events. The targets are saved
 * (one without a bill number gets one, as by the save operation) - by a push operation through
 * the target's registered save operation, whose refusals go into the push operation's result -
 * and each source-target link is stored as a botp_link record.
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

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Botp {

    public static final String LINK_ENTITY = "botp_link";

    /** Pushes the stored source bills with the ids. */
    public static DynamicObject[] push(String source, String target, Object[] ids, OperateOption option) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(source));
        return push(source, target, sources, option);
    }

    public static DynamicObject[] push(String source, String target, DynamicObject[] sources, OperateOption option) {
        return push(source, target, sources, option, null, null);
    }

    /** Pushes as the push operation with the key does, reporting refusals of the targets' save in its result. */
    public static DynamicObject[] push(String source, String target, DynamicObject[] sources, OperateOption option,
            String opKey, OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONObject rule = new JSONObject();
        for (JSONObject conv : Registration.conversions(source, target, opKey)) {
            if (conv.getString("plugin") != null) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Registration.create(conv.getString("plugin"), new ArrayList<>());
                plugin.initialize(srcType, tgtType, opt);
                plugins.add(plugin);
            }
            rule = conv;
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs();
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(queryArgs);
            plugin.beforeBuildRowCondition(rowArgs);
        }
        QFilter[] rowFilters = rowArgs.getCustQFilters().toArray(new QFilter[0]);

        List<List<DynamicObject>> groups = new ArrayList<>();
        List<DynamicObject> splitRows = new ArrayList<>();
        String splitEntry = rule.getString("splitEntry");
        for (DynamicObject src : sources) {
            if (splitEntry != null) {
                for (DynamicObject row : src.getDynamicObjectCollection(splitEntry)) {
                    if (rowMatches(rule.getJSONObject("rowFilter"), row) && MemQuery.passes(row, rowFilters)) {
                        groups.add(new ArrayList<>(Collections.singletonList(src)));
                        splitRows.add(row);
                    }
                }
                continue;
            }
            if (groups.isEmpty() || !rule.getBooleanValue("merge")) {
                groups.add(new ArrayList<>());
                splitRows.add(null);
            }
            groups.get(groups.size() - 1).add(src);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        List<DynamicObject> targets = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            List<DynamicObject> group = groups.get(g);
            DynamicObject splitRow = splitRows.get(g);
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(target);
            for (Map.Entry<String, Object> e : group.get(0).stubValues().entrySet()) {
                String name = e.getKey();
                if ("id".equals(name) || "billno".equals(name)) {
                    continue;
                }
                if ("billstatus".equals(name)) {
                    tgt.set(name, "A");
                } else if (e.getValue() instanceof DynamicObjectCollection) {
                    if (source.equals(target)) {
                        copyRows((DynamicObjectCollection) e.getValue(), tgt.getDynamicObjectCollection(name), rowFilters);
                    }
                } else {
                    tgt.set(name, e.getValue());
                }
            }
            mapHeader(rule, group.get(0), splitEntry, splitRow, tgt, opt);
            for (DynamicObject src : group) {
                for (String name : src.stubValues().keySet()) {
                    fldProperties.putIfAbsent(name, new DynamicProperty(name));
                }
                if (rule.getString("entry") != null) {
                    DynamicObjectCollection rows = tgt.getDynamicObjectCollection(rule.getString("entry"));
                    for (DynamicObject srcRow : splitRow != null ? Collections.singletonList(splitRow)
                            : sourceRows(rule, src, rowFilters)) {
                        addRow(rule.getJSONObject("rowFields"), src, srcRow, rows);
                    }
                }
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt);
            ext.setValue("ConvertSource", group);
            set.add(target, ext);
            targets.add(tgt);
        }
        AfterFieldMappingEventArgs mapArgs = new AfterFieldMappingEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(mapArgs);
        }
        DynamicObject[] saved = targets.toArray(new DynamicObject[0]);
        List<Object> stored;
        if (opKey != null && Registration.operation(target, "save") != null) {
            OperationResult saveResult = Operations.execute("save", target, saved, opt);
            result.getValidateResult().getValidateErrors().addAll(saveResult.getValidateResult().getValidateErrors());
            result.getAllErrorInfo().addAll(saveResult.getAllErrorInfo());
            stored = saveResult.getSuccessPkIds();
        } else {
            Operations.number(saved);
            SaveServiceHelper.save(saved);
            stored = Operations.pks(saved);
        }
        List<DynamicObject> links = new ArrayList<>();
        for (int i = 0; i < saved.length; i++) {
            if (!stored.contains(saved[i].getPkValue())) {
                continue;
            }
            for (DynamicObject src : groups.get(i)) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
                link.set("srcentity", source);
                link.set("srcid", src.getPkValue());
                link.set("tgtentity", target);
                link.set("tgtid", saved[i].getPkValue());
                links.add(link);
            }
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        HostLog.add("push " + source + " -> " + target + " " + stored);
        return saved;
    }

    /** Entity -> ids linked to the given bills, as targets (downstream) or as sources (upstream). */
    public static Map<String, HashSet<Long>> linked(String entity, Set<Long> ids, boolean downstream) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        String from = downstream ? "src" : "tgt";
        String to = downstream ? "tgt" : "src";
        for (DynamicObject link : MemStore.all(LINK_ENTITY)) {
            if (entity.equals(link.getString(from + "entity")) && ids.contains(link.getLong(from + "id"))) {
                map.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
            }
        }
        return map;
    }

    /** What target rows a source gives: itself, or the rows of the rule's source entry that pass its row filter and the filters. */
    private static List<DynamicObject> sourceRows(JSONObject rule, DynamicObject src, QFilter[] filters) {
        String sourceEntry = rule.getString("sourceEntry");
        if (sourceEntry == null) {
            return Collections.singletonList(src);
        }
        List<DynamicObject> srcRows = new ArrayList<>();
        for (DynamicObject srcRow : src.getDynamicObjectCollection(sourceEntry)) {
            if (rowMatches(rule.getJSONObject("rowFilter"), srcRow) && MemQuery.passes(srcRow, filters)) {
                srcRows.add(srcRow);
            }
        }
        return srcRows;
    }

    private static void addRow(JSONObject rowFields, DynamicObject src, DynamicObject srcRow, DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        for (String field : rowFields == null ? new ArrayList<String>() : rowFields.keySet()) {
            String from = rowFields.getString(field);
            if ("id".equals(from)) {
                row.set(field, src);
            } else {
                row.set(field, srcRow.containsProperty(from) ? srcRow.get(from) : src.get(from));
            }
        }
    }

    /**
     * The rule's header fields (target field -> source path; a path that starts with the split
     * entry's name reads the split row), constants (target field -> value) and variables (target
     * field -> operation variable, set when the operation carries it).
     */
    private static void mapHeader(JSONObject rule, DynamicObject src, String splitEntry, DynamicObject splitRow,
            DynamicObject tgt, OperateOption opt) {
        JSONObject headerFields = rule.getJSONObject("headerFields");
        if (headerFields != null) {
            for (String field : headerFields.keySet()) {
                String from = headerFields.getString(field);
                if (splitRow != null && from.startsWith(splitEntry + ".")) {
                    tgt.set(field, splitRow.get(from.substring(splitEntry.length() + 1)));
                } else {
                    tgt.set(field, value(src, from));
                }
            }
        }
        JSONObject constants = rule.getJSONObject("constants");
        if (constants != null) {
            for (String field : constants.keySet()) {
                tgt.set(field, constants.get(field));
            }
        }
        JSONObject variables = rule.getJSONObject("variables");
        if (variables != null) {
            for (String field : variables.keySet()) {
                if (opt.containsVariable(variables.getString(field))) {
                    tgt.set(field, opt.getVariableValue(variables.getString(field)));
                }
            }
        }
    }

    /** The value at the source path: a step into an entry reads its first row; of "a|b", the first path that gives a value. */
    private static Object value(DynamicObject src, String path) {
        for (String alternative : path.split("\\|")) {
            Object v = src;
            for (String name : alternative.split("\\.")) {
                if (v instanceof DynamicObjectCollection) {
                    v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
                }
                v = v instanceof DynamicObject ? ((DynamicObject) v).get(name) : null;
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static boolean rowMatches(JSONObject rowFilter, DynamicObject row) {
        if (rowFilter == null) {
            return true;
        }
        for (String field : rowFilter.keySet()) {
            if (!MemQuery.eq(rowFilter.get(field), row.get(field))) {
                return false;
            }
        }
        return true;
    }

    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to, QFilter[] filters) {
        for (DynamicObject row : from) {
            if (!MemQuery.passes(row, filters)) {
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
