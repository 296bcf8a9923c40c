/*
 * Platform stand-in internals: the conversion (push and draw) engine. A rule is the file
 * metadata/botp/<rule id>.json:
 *   {"source": "<entity>", "target": "<entity>", "plugins": ["<convert plugin class>", ...],
 *    "entry": "<source entry whose rows are the conversion rows; none: one row per bill>",
 *    "groupby": ["<source header field>", ...]   pushed bills with equal values go into one target
 *                                                 (none: one target per source bill),
 *    "condition": {"<source field>": value},      bills that differ are refused,
 *    "fields": {"<target header field>": "<source field>"},
 *    "values": {"<target header field>": value},   set on every target bill,
 *    "entries": {"<target entry>": {"source": "<the conversion rows' entry, another entry of the
 *                source (each of its rows) or empty: one row per source bill>",
 *                "fields": {"<target field>": "<source field>"}, "values": {"<target field>": value}}}}
 * Besides the listed fields the plainest mapping applies: same-named header fields (not id,
 * billno, billstatus, formid); target entries fed by a source entry take its
 * same-named fields; a rule without "entries" maps that entry into the same-named target entry. A source field is a header field, a field of the conversion rows'
 * entry (or of the source entry a target entry is fed by), "id" (the bill), "<entry>.id" or a dotted path through base data. A draw keeps the
 * header of the bill drawn into and puts every source row into one target.
 * Events: afterBuildQueryParemeter, beforeBuildRowCondition, afterFieldMapping (each target
 * bill's "ConvertSource" holds its source rows), then the link rows <entry>_lk (_stableid,
 * _sbillid, _sid) are made for the mapped rows still present (not those of another source
 * entry), then afterCreateLink. A business error from a plugin fails the whole conversion with
 * its message.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public final class Conversion {
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "formid", "seq"));

    private final JSONObject rule;
    private final MainEntityType srcType;
    private final MainEntityType tgtType;
    private final String srcEntry;
    private final Map<DynamicObject, Object[]> origins = new IdentityHashMap<>();

    private Conversion(JSONObject rule) {
        this.rule = rule;
        this.srcType = EntityMetadataCache.getDataEntityType(rule.getString("source"));
        this.tgtType = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        String entry = rule.getString("entry");
        this.srcEntry = entry == null || entry.isEmpty() ? null : entry;
    }

    /**
     * Converts the selected source bills (rows) by the rule, or by the rule that the source
     * entity's metadata names for the target. drawTarget is the bill drawn into (null on a push).
     */
    public static ConvertOperationResult run(String ruleId, String source, String target, ConvertOpType opType,
            List<ListSelectedRow> selectedRows, DynamicObject drawTarget, Map<String, String> params) {
        ConvertOperationResult result = new ConvertOperationResult();
        String id = ruleId != null ? ruleId : FormMeta.get(source).getRuleTo(target);
        JSONObject rule = id == null ? null : read(id);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage(String.format("没有从 %s 到 %s 的转换规则。", source, target));
            return result;
        }
        OperateOption option = OperateOption.create();
        params.forEach(option::setVariableValue);
        try {
            new Conversion(rule).convert(opType, selectedRows, drawTarget, option, result);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getTargetDataObjects().clear();
        }
        return result;
    }

    private static JSONObject read(String ruleId) {
        try (InputStream in = Conversion.class.getClassLoader().getResourceAsStream("metadata/botp/" + ruleId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read conversion rule " + ruleId, e);
        }
    }

    private void convert(ConvertOpType opType, List<ListSelectedRow> selectedRows, DynamicObject drawTarget,
            OperateOption option, ConvertOperationResult result) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : rule.getJSONArray("plugins") == null ? new ArrayList<String>()
                : rule.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.initContext(srcType, tgtType, opType, option);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create convert plugin " + className, e);
            }
        }
        Set<String> srcFields = new LinkedHashSet<>(sourceFields());
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs(srcFields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs(selectedRows);
        plugins.forEach(p -> p.beforeBuildRowCondition(rowArgs));

        List<String> refused = new ArrayList<>();
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        Map<Object, Set<Object>> pickedRows = new HashMap<>();
        for (ListSelectedRow selected : selectedRows) {
            Object pk = Values.pk(selected.getPrimaryKeyValue());
            if (selected.getEntryPrimaryKeyValue() != null) {
                pickedRows.computeIfAbsent(pk, k -> new HashSet<>()).add(Values.pk(selected.getEntryPrimaryKeyValue()));
            }
            if (bills.containsKey(pk) || refused.contains(String.valueOf(pk))) {
                continue;
            }
            DynamicObject bill = Store.load(srcType.getName(), pk);
            if (bill == null) {
                refused.add(String.valueOf(pk));
                result.setMessage(join(result.getMessage(), String.format("所选单据（%s）不存在或已被删除。", pk)));
            } else if (!meetsCondition(bill)) {
                refused.add(String.valueOf(pk));
                result.setMessage(join(result.getMessage(), String.format("单据%s不满足转换规则的条件。", bill.getString("billno"))));
            } else {
                bills.put(pk, bill);
            }
        }

        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String f : srcFields) {
            fldProperties.put(f, new DynamicProperty(f, "text", null));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills.values()) {
            List<Object> key = groupKey(opType, bill);
            List<Object[]> rows = groups.computeIfAbsent(key, k -> new ArrayList<>());
            if (srcEntry == null) {
                rows.add(new Object[]{bill, null, flatRow(bill, null, srcFields)});
                continue;
            }
            Set<Object> picked = pickedRows.get(Values.pk(bill.getPkValue()));
            for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                if (picked == null || picked.contains(Values.pk(row.getPkValue()))) {
                    rows.add(new Object[]{bill, row, flatRow(bill, row, srcFields)});
                }
            }
        }

        List<ExtendedDataEntity> targets = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            if (rows.isEmpty()) {
                continue;
            }
            DynamicObject target = newTarget(rows, drawTarget);
            ExtendedDataEntity ext = new ExtendedDataEntity(target);
            List<DynamicObject> convertSource = new ArrayList<>();
            rows.forEach(r -> convertSource.add((DynamicObject) r[2]));
            ext.setValue("ConvertSource", convertSource);
            targets.add(ext);
        }
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet(tgtType.getName(), targets);
        AfterFieldMappingEventArgs mappingArgs = new AfterFieldMappingEventArgs(targetSet, fldProperties);
        plugins.forEach(p -> p.afterFieldMapping(mappingArgs));
        for (ExtendedDataEntity target : targets) {
            createLinks(target.getDataEntity());
        }
        AfterCreateLinkEventArgs linkArgs = new AfterCreateLinkEventArgs(targetSet);
        plugins.forEach(p -> p.afterCreateLink(linkArgs));

        targets.forEach(t -> result.getTargetDataObjects().add(t.getDataEntity()));
        if (!refused.isEmpty()) {
            result.setSuccess(false);
        } else if (targets.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("没有可转换的源单数据。");
        }
    }

    private static String join(String text, String more) {
        return text == null ? more : text + "\n" + more;
    }

    private boolean meetsCondition(DynamicObject bill) {
        JSONObject condition = rule.getJSONObject("condition");
        if (condition != null) {
            for (Map.Entry<String, Object> c : condition.entrySet()) {
                if (!Values.same(read(bill, null, c.getKey()), c.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The source fields the mapping reads: id, billno, the rows' entry id, then the mapped fields. */
    private Set<String> sourceFields() {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billno"));
        if (srcEntry != null) {
            fields.add(srcEntry + ".id");
        }
        for (Map.Entry<String, String> m : headerMapping().entrySet()) {
            fields.add(m.getValue());
        }
        for (Object[] entry : entryMappings()) {
            for (String source : ((Map<String, String>) entry[2]).values()) {
                fields.add(source);
            }
        }
        return fields;
    }

    /** Target header field to source field. */
    private Map<String, String> headerMapping() {
        Map<String, String> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : tgtType.getProperties()) {
            if (!(p instanceof EntryProp) && !SYSTEM_FIELDS.contains(p.getName().toLowerCase())) {
                IDataEntityProperty s = srcType.getProperty(p.getName());
                if (s != null && !(s instanceof EntryProp)) {
                    out.put(p.getName(), p.getName());
                }
            }
        }
        JSONObject fields = rule.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> out.put(k, v.toString()));
        }
        return out;
    }

    /** Each target entry mapping as {target entry, source entry or null, target field to source field}. */
    private List<Object[]> entryMappings() {
        List<Object[]> out = new ArrayList<>();
        JSONObject entries = rule.getJSONObject("entries");
        if (entries == null) {
            if (srcEntry != null && tgtType.getProperty(srcEntry) instanceof EntryProp) {
                out.add(new Object[]{srcEntry, srcEntry, sameNamed(srcEntry, srcEntry), null});
            }
            return out;
        }
        entries.forEach((name, def) -> {
            JSONObject d = (JSONObject) def;
            String source = d.getString("source") == null || d.getString("source").isEmpty() ? null : d.getString("source");
            Map<String, String> fields = source != null ? sameNamed(name, source) : new LinkedHashMap<>();
            if (d.getJSONObject("fields") != null) {
                d.getJSONObject("fields").forEach((k, v) -> fields.put(k, v.toString()));
            }
            out.add(new Object[]{name, source, fields, d.getJSONObject("values")});
        });
        return out;
    }

    private Map<String, String> sameNamed(String targetEntry, String sourceEntry) {
        Map<String, String> out = new LinkedHashMap<>();
        EntityType rowType = ((EntryProp) tgtType.getProperty(targetEntry)).getItemType();
        EntityType srcRowType = srcType.getAllEntities().get(sourceEntry);
        for (IDataEntityProperty p : rowType.getProperties()) {
            if (!(p instanceof EntryProp) && !SYSTEM_FIELDS.contains(p.getName().toLowerCase())
                    && srcRowType.getProperty(p.getName()) != null && !(srcRowType.getProperty(p.getName()) instanceof EntryProp)) {
                out.put(p.getName(), p.getName());
            }
        }
        return out;
    }

    private List<Object> groupKey(ConvertOpType opType, DynamicObject bill) {
        List<Object> key = new ArrayList<>();
        if (opType == ConvertOpType.Draw) {
            return key;
        }
        if (rule.getJSONArray("groupby") == null) {
            key.add(Values.pk(bill.getPkValue()));
            return key;
        }
        for (String field : rule.getJSONArray("groupby").toJavaList(String.class)) {
            key.add(Values.pk(read(bill, null, field)));
        }
        return key;
    }

    /** One source row as the plugins see it: each source field under its key. */
    private DynamicObject flatRow(DynamicObject bill, DynamicObject row, Set<String> fields) {
        DynamicObject flat = new DynamicObject(new DynamicObjectType(srcType.getName()));
        for (String f : fields) {
            flat.set(f, read(bill, row, f));
        }
        return flat;
    }

    private Object read(DynamicObject bill, DynamicObject row, String field) {
        int dot = field.indexOf('.');
        if (dot > 0 && srcEntry != null && field.substring(0, dot).equalsIgnoreCase(srcEntry)) {
            return row == null ? null : row.get(field.substring(dot + 1));
        }
        if (dot < 0 && row != null && srcType.getProperty(field) == null && row.getDataEntityType().getProperty(field) != null) {
            return row.get(field);
        }
        return bill.get(field);
    }

    private DynamicObject newTarget(List<Object[]> rows, DynamicObject drawTarget) {
        DynamicObject target = new DynamicObject(tgtType);
        DynamicObject firstBill = (DynamicObject) rows.get(0)[0];
        if (drawTarget != null) {
            drawTarget.rawValues().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    target.set(k, v);
                }
            });
        } else {
            headerMapping().forEach((t, s) -> target.set(t, read(firstBill, (DynamicObject) rows.get(0)[1], s)));
            if (rule.getJSONObject("values") != null) {
                rule.getJSONObject("values").forEach(target::set);
            }
        }
        for (Object[] mapping : entryMappings()) {
            DynamicObjectCollection entry = target.getDynamicObjectCollection((String) mapping[0]);
            Map<String, String> fields = (Map<String, String>) mapping[2];
            Set<Object> billsDone = new HashSet<>();
            boolean otherEntry = mapping[1] != null && !mapping[1].equals(srcEntry);
            for (Object[] r : rows) {
                DynamicObject bill = (DynamicObject) r[0];
                if ((mapping[1] == null || otherEntry) && !billsDone.add(Values.pk(bill.getPkValue()))) {
                    continue;
                }
                List<DynamicObject> srcRows = otherEntry ? bill.getDynamicObjectCollection((String) mapping[1])
                        : Collections.singletonList(mapping[1] == null ? null : (DynamicObject) r[1]);
                for (DynamicObject srcRow : srcRows) {
                    DynamicObject added = entry.addNew();
                    added.set("seq", entry.size());
                    fields.forEach((t, s) -> added.set(t, read(bill, srcRow, s)));
                    if (mapping[3] != null) {
                        ((JSONObject) mapping[3]).forEach(added::set);
                    }
                    if (!otherEntry) {
                        origins.put(added, new Object[]{bill, srcRow});
                    }
                }
            }
        }
        return target;
    }

    /** Link rows from each mapped target row that is still in the bill to its source row (or bill). */
    private void createLinks(DynamicObject target) {
        for (IDataEntityProperty p : tgtType.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            String key = p.getName();
            for (DynamicObject row : target.getDynamicObjectCollection(key)) {
                Object[] origin = origins.get(row);
                if (origin == null) {
                    continue;
                }
                DynamicObject bill = (DynamicObject) origin[0];
                DynamicObject srcRow = (DynamicObject) origin[1];
                DynamicObjectCollection links = row.getDynamicObjectCollection(key + "_lk");
                DynamicObject link = links.addNew();
                link.set("seq", links.size());
                link.set(key + "_lk_stableid", TableDefine.tableIdOf(srcType.getName(), srcRow == null ? srcType.getName() : srcEntry));
                link.set(key + "_lk_sbillid", Values.toLong(bill.getPkValue()));
                link.set(key + "_lk_sid", Values.toLong(srcRow == null ? bill.getPkValue() : srcRow.getPkValue()));
            }
        }
    }
}
