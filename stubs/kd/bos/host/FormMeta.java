/*
 * Platform stand-in internals: one form's metadata, read from metadata/<formId>.json on the
 * class path: its entity type (fields, entries, sub-entries), its plugins and its controls.
 *
 * File shape: {"entity": "<entity id, default the form id>", "plugins": [...],
 * "fields": {"name": "text" | {"type": "...", "entity": "<base entity>", "default": ...,
 * "items": {"value": "caption"}}}, "entries": {"<entry>": {"fields": {...}, "entries": {...}}},
 * "controls": {"<key>": "<control class simple name>"}, "toolbars": {"<toolbar>": {"<item>":
 * "<operation key or empty>"}}, "buttons": {"<button>": "<operation key it runs after its click>"}, "entryimport": {"<entry>": "<handler class>"}, "operations":
 * {"<key>": {"type": "NewEntry", "entry": "<entry>", "name": "<operation name>"}} (or "SetRowValue" with
 * "field" and "value": the field of the entry's selected rows is set to the value; also
 * {"type": "Push", "target": "<entity>", "rule": "<conversion rule id, else the source's rule to the target>"}),
 * "rules": {"<target entity>": "<conversion rule id>"},
 * "mainorg": "<org field a new record starts with the current org in>", "filtercolumns" (a list's
 * filter bar: {"<field>": [default values]})}; an entry may give a "caption". A field of type
 * "itemclass" refers to a record of the entity named by its "typefield". A form whose file names
 * another entity takes that entity's fields and entries (with their default rows), and its records are that entity's records.
 * A form with "mobile": true opens as a mobile bill view. Where raw SQL names the database tables
 * of an entity, "table" gives its header's table (and "tables" the further tables the header is
 * stored in), and an entry's "table" the entry's. A field may
 * give a "caption" (its display name), and an entry the "defaultrows" a new record starts with.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.EntryGridOperate;
import kd.bos.form.operate.formop.SetRowValue;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final String formId;
    private final MainEntityType entityType;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> itemToolbars = new LinkedHashMap<>();
    private final Map<String, String> itemOperations = new LinkedHashMap<>();
    private final Map<String, String> entryImport = new LinkedHashMap<>();
    private final Map<String, JSONObject> operations = new LinkedHashMap<>();
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final Map<String, String> tables = new LinkedHashMap<>();
    private final JSONObject json;
    private final Map<String, Integer> defaultRows = new LinkedHashMap<>();

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
        String entityId = json.getString("entity");
        if (entityId != null && !entityId.equals(formId)) {
            this.entityType = get(entityId).entityType;
            defaultRows.putAll(get(entityId).defaultRows);
        } else {
            this.entityType = new MainEntityType(formId);
            fill(entityType, json);
        }
        if (entityId == null || entityId.equals(formId)) {
            readTables(json, "");
        }
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        JSONObject imports = json.getJSONObject("entryimport");
        if (imports != null) {
            imports.forEach((k, v) -> entryImport.put(k.toLowerCase(), v.toString()));
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((k, v) -> operations.put(k.toLowerCase(), (JSONObject) v));
        }
        JSONObject rls = json.getJSONObject("rules");
        if (rls != null) {
            rls.forEach((k, v) -> rules.put(k.toLowerCase(), v.toString()));
        }
        JSONObject entryDefs = json.getJSONObject("entries");
        if (entryDefs != null) {
            entryDefs.forEach((k, v) -> {
                Integer rows = ((JSONObject) v).getInteger("defaultrows");
                if (rows != null) {
                    defaultRows.put(k, rows);
                }
            });
        }
        JSONObject ctl = json.getJSONObject("controls");
        if (ctl != null) {
            ctl.forEach((k, v) -> controls.put(k.toLowerCase(), v.toString()));
        }
        JSONObject buttons = json.getJSONObject("buttons");
        if (buttons != null) {
            buttons.forEach((button, op) -> {
                controls.putIfAbsent(button.toLowerCase(), "Control");
                itemOperations.put(button.toLowerCase(), op.toString());
            });
        }
        JSONObject bars = json.getJSONObject("toolbars");
        if (bars != null) {
            bars.forEach((bar, items) -> {
                controls.put(bar.toLowerCase(), "Toolbar");
                ((JSONObject) items).forEach((item, op) -> {
                    itemToolbars.put(item.toLowerCase(), bar.toLowerCase());
                    itemOperations.put(item.toLowerCase(), op.toString());
                });
            });
        }
    }

    private void readTables(JSONObject def, String entry) {
        if (def.getString("table") != null) {
            tables.put(def.getString("table").toUpperCase(), entry);
        }
        if (def.getJSONArray("tables") != null) {
            def.getJSONArray("tables").forEach(t -> tables.put(t.toString().toUpperCase(), entry));
        }
        JSONObject entries = entry.isEmpty() ? def.getJSONObject("entries") : null;
        if (entries != null) {
            entries.forEach((name, d) -> readTables((JSONObject) d, name));
        }
    }

    /** The metadata of a form or entity, or null when no file describes it. */
    public static FormMeta find(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta meta = CACHE.get(formId);
        if (meta == null) {
            JSONObject json = read(formId);
            if (json == null) {
                return null;
            }
            meta = new FormMeta(formId, json);
            CACHE.put(formId, meta);
        }
        return meta;
    }

    /** The metadata of a form, or a bare form (loose entity, no plugins) when no file describes it. */
    public static FormMeta get(String formId) {
        FormMeta meta = find(formId);
        return meta != null ? meta : new FormMeta(formId, new JSONObject());
    }

    private static JSONObject read(String formId) {
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + formId, e);
        }
    }

    private static void fill(EntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", "long", 0L));
        }
        if (fields != null) {
            fields.forEach((name, def) -> {
                DynamicProperty property = property(name, def);
                if (def instanceof JSONObject) {
                    property.setDisplayName(((JSONObject) def).getString("caption"));
                }
                type.addProperty(property);
            });
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((name, def) -> {
                EntryType rowType = new EntryType(name);
                rowType.addProperty(new DynamicProperty("seq", "integer", 0));
                fill(rowType, (JSONObject) def);
                EntryProp entryProp = new EntryProp(name, rowType);
                entryProp.setDisplayName(((JSONObject) def).getString("caption"));
                type.addProperty(entryProp);
            });
        }
    }

    private static DynamicProperty property(String name, Object def) {
        JSONObject d = def instanceof JSONObject ? (JSONObject) def : new JSONObject(Map.of("type", def.toString()));
        String kind = d.getString("type");
        if ("mulbasedata".equals(kind)) {
            return new MulBasedataProp(name, d.getString("entity"));
        }
        if ("itemclass".equals(kind)) {
            return new ItemClassProp(name, d.getString("typefield"));
        }
        if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
            return new BasedataProp(name, kind, d.getString("entity"));
        }
        if ("combo".equals(kind)) {
            List<ValueMapItem> items = new ArrayList<>();
            JSONObject map = d.getJSONObject("items");
            if (map != null) {
                map.forEach((value, caption) -> items.add(new ValueMapItem(value, new LocaleString(caption.toString()))));
            }
            return new ComboProp(name, d.get("default"), items);
        }
        return new DynamicProperty(name, kind, d.get("default"));
    }

    public String getFormId() {
        return formId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Whether the form is shown on a mobile client ("mobile": true). */
    public boolean isMobile() {
        return json.getBooleanValue("mobile");
    }

    /** The rows a new record starts with per entry ("defaultrows" of an entry). */
    public Map<String, Integer> getDefaultRows() {
        return Collections.unmodifiableMap(defaultRows);
    }

    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** The class of the import handler declared for an entry ("entryimport"), or null. */
    public String getEntryImportHandler(String entry) {
        return entryImport.get(entry.toLowerCase());
    }

    /**
     * A new operation of the type that "operations" declares for the key ({"type": "NewEntry" or
     * "DeleteEntry", "entry": "<entry>"}, or "Push"), or null when none is declared.
     */
    public FormOperate newOperation(String operateKey) {
        JSONObject op = operations.get(operateKey.toLowerCase());
        if (op == null || op.getString("type") == null) {
            return null;
        }
        try {
            String type = op.getString("type");
            FormOperate operate = (FormOperate) Class.forName(("Push".equals(type) ? "kd.bos.form.operate.botp." : "kd.bos.form.operate.formop.") + type)
                    .getDeclaredConstructor().newInstance();
            if (operate instanceof EntryGridOperate) {
                ((EntryGridOperate) operate).setEntryKey(op.getString("entry"));
            }
            if (operate instanceof SetRowValue) {
                ((SetRowValue) operate).setFieldValue(op.getString("field"), op.get("value"));
            }
            return operate;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("unknown operation type " + op, e);
        }
    }

    /** The name that "operations" gives an operation, else its key. */
    public String getOperationName(String operateKey) {
        JSONObject op = operations.get(operateKey.toLowerCase());
        return op != null && op.getString("name") != null ? op.getString("name") : operateKey;
    }

    /** The target entity of an operation declared {"type": "Push", "target": "<entity>"}, or null. */
    public String getPushTarget(String operateKey) {
        JSONObject op = operations.get(operateKey.toLowerCase());
        return op != null && "Push".equals(op.getString("type")) ? op.getString("target") : null;
    }

    /** The conversion rule that a push operation declares ("rule"), or null: the source's rule to the target. */
    public String getPushRule(String operateKey) {
        JSONObject op = operations.get(operateKey.toLowerCase());
        return op != null ? op.getString("rule") : null;
    }

    /** The org field that a new record starts with the current org in, or null. */
    public String getMainOrg() {
        return json.getString("mainorg");
    }

    /** The conversion rule that "rules" names for pushing or drawing this entity into a target, or null. */
    public String getRuleTo(String targetEntity) {
        return rules.get(targetEntity.toLowerCase());
    }

    /** What a database table of this entity stores: "" its header, an entry's name, or null (not its table). */
    public String getTableEntry(String table) {
        return tables.get(table.toUpperCase());
    }

    /** A value the form's file gives at top level ("caption", "filtercolumns", ...), or null. */
    public Object getAttribute(String name) {
        return json.get(name);
    }

    /** The control class declared for a key (lower case), or null. */
    public String getControlClass(String key) {
        return controls.get(key.toLowerCase());
    }

    /** The toolbar that holds an item, or null. */
    public String getToolbarOf(String item) {
        return itemToolbars.get(item.toLowerCase());
    }

    /** The operation bound to a toolbar item or a button, or null. */
    public String getItemOperation(String item) {
        return itemOperations.get(item.toLowerCase());
    }

    /** The type that declares a field: the main type, an entry type, or null. */
    public DynamicObjectType typeOf(String field) {
        return typeOf(entityType, field);
    }

    private static DynamicObjectType typeOf(DynamicObjectType type, String field) {
        if (type.getProperty(field) != null) {
            return type;
        }
        for (Object p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType found = typeOf(((EntryProp) p).getItemType(), field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
