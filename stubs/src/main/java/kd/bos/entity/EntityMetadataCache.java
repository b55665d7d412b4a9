// Stand-in of the host platform (not the platform): reads the entity metadata files metadata/<number>.json from the
// class path (format in the README) and keeps the types.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(number, readMerged(number));
            TYPES.put(number, type);
        }
        return type;
    }

    public static boolean exists(String number) {
        return number != null && EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The numbers of every entity whose metadata is on the class path. */
    public static List<String> allNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> jarEntries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (jarEntries.hasMoreElements()) {
                        String name = jarEntries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json")) {
                            numbers.add(name.substring(9, name.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File file : files == null ? new File[0] : files) {
                        numbers.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the metadata", e);
        }
        return new ArrayList<>(numbers);
    }

    /** The file's JSON with the entity it extends merged under it: what the file itself says wins. */
    private static JSONObject readMerged(String number) {
        JSONObject own = read(number);
        String base = own.getString("extends");
        if (base == null) {
            return own;
        }
        JSONObject merged = readMerged(base);
        for (Map.Entry<String, Object> e : own.entrySet()) {
            if ("fields".equals(e.getKey())) {
                merged.getJSONObject("fields").putAll((JSONObject) e.getValue());
            } else if ("entries".equals(e.getKey())) {
                JSONObject entries = merged.getJSONObject("entries");
                for (Map.Entry<String, Object> entry : ((JSONObject) e.getValue()).entrySet()) {
                    JSONObject target = entries.getJSONObject(entry.getKey());
                    if (target == null) {
                        entries.put(entry.getKey(), entry.getValue());
                    } else {
                        JSONObject ownEntry = (JSONObject) entry.getValue();
                        for (String key : ownEntry.keySet()) {
                            if ("fields".equals(key)) {
                                target.getJSONObject("fields").putAll(ownEntry.getJSONObject("fields"));
                            } else {
                                target.put(key, ownEntry.get(key));
                            }
                        }
                    }
                }
            } else if (!"extends".equals(e.getKey())) {
                merged.put(e.getKey(), e.getValue());
            }
        }
        return merged;
    }

    private static JSONObject read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + number);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (json.getJSONObject("fields") == null) {
                json.put("fields", new JSONObject(true));
            }
            if (json.getJSONObject("entries") == null) {
                json.put("entries", new JSONObject(true));
            }
            return json;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String number, JSONObject json) {
        MainEntityType type = new MainEntityType(number);
        type.setDisplayName(new LocaleString(json.getString("name")));
        String table = json.getString("table") == null ? "t_" + number : json.getString("table");
        type.setTable(table);
        type.setTextPk("text".equals(json.getString("pktype")));
        type.setVirtual(json.getBooleanValue("virtual"));
        type.setMainOrg(json.getString("mainorg"));
        addAll(type.getPlugins(), json.getJSONArray("plugins"));
        addAll(type.getListPlugins(), json.getJSONArray("listplugins"));
        addAll(type.getListColumns(), json.getJSONArray("listcolumns"));
        addAll(type.getDoNothingOperations(), json.getJSONArray("donothing"));
        if (json.getJSONObject("statusonly") != null) {
            json.getJSONObject("statusonly").forEach((op, status) -> type.getStatusOnlyOperations().put(op, (String) status));
        }
        add(type, type.isTextPk() ? new TextProp() : new LongProp(), "id", "ID", "fid");
        addFields(type, table, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        for (String key : entries.keySet()) {
            JSONObject entryJson = entries.getJSONObject(key);
            EntryType entry = new EntryType(key);
            entry.setDisplayName(new LocaleString(entryJson.getString("name") == null ? key : entryJson.getString("name")));
            entry.setTable(entryJson.getString("table") == null ? table + "_" + key : entryJson.getString("table"));
            entry.setTree(entryJson.getBooleanValue("tree"));
            entry.setParent(type);
            add(entry, new LongProp(), "id", "ID", "fentryid");
            add(entry, new IntegerProp(), "seq", "序号", "fseq");
            if (entry.isTree()) {
                add(entry, new LongProp(), "pid", "上级", "fpid");
            }
            addFields(entry, entry.getTable(), entryJson.getJSONObject("fields"));
            EntryProp prop = new EntryProp();
            prop.setItemType(entry);
            add(type, prop, key, entry.getDisplayName().getLocaleValue(), null);
            type.getEntries().put(key, entry);
        }
        return type;
    }

    private static void addFields(DynamicObjectType owner, String table, JSONObject fields) {
        for (String name : fields.keySet()) {
            String[] tokens = fields.getString(name).trim().split("\\s+");
            String kind = tokens[0];
            String arg = null;
            int colon = kind.indexOf(':');
            if (colon > 0) {
                arg = kind.substring(colon + 1);
                kind = kind.substring(0, colon);
            }
            String caption = tokens.length > 1 ? tokens[1] : name;
            String column = tokens.length > 2 ? tokens[2] : null;
            DynamicProperty prop;
            switch (kind) {
                case "text": prop = new TextProp(); break;
                case "integer": prop = new IntegerProp(); break;
                case "long": prop = new LongProp(); break;
                case "decimal": prop = new DecimalProp(); break;
                case "qty": prop = new QtyProp(); break;
                case "date": prop = new DateProp(); break;
                case "boolean": prop = new BooleanProp(); break;
                case "billstatus": prop = new BillStatusProp(); break;
                case "combo":
                    ComboProp combo = new ComboProp();
                    combo.setItems(arg);
                    prop = combo;
                    break;
                case "basedata":
                    BasedataProp ref = new BasedataProp();
                    ref.setBaseEntityId(arg);
                    prop = ref;
                    break;
                case "org":
                    OrgProp org = new OrgProp();
                    org.setViewScheme(arg);
                    prop = org;
                    break;
                case "itemclass":
                    ItemClassProp item = new ItemClassProp();
                    item.setTypePropName(arg);
                    prop = item;
                    break;
                case "mulbasedata":
                    MulBasedataProp mul = new MulBasedataProp();
                    DynamicObjectType itemType = new DynamicObjectType(owner.getName() + "." + name);
                    itemType.setTable(column == null ? table + "_" + name : column);
                    itemType.setParent(owner);
                    add(itemType, new LongProp(), "id", "ID", "fpkid");
                    BasedataProp target = new BasedataProp();
                    target.setBaseEntityId(arg);
                    add(itemType, target, "fbasedataid", caption, "fbasedataid");
                    mul.setItemType(itemType);
                    add(owner, mul, name, caption, null);
                    continue;
                default:
                    throw new IllegalArgumentException("unknown field type " + kind + " of " + owner.getName() + "." + name);
            }
            boolean reference = prop instanceof BasedataProp;
            add(owner, prop, name, caption, column != null ? column : "f" + name + (reference ? "id" : ""));
        }
    }

    private static void add(DynamicObjectType owner, DynamicProperty prop, String name, String caption, String column) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        prop.setAlias(column);
        prop.setParent(owner);
        owner.addProperty(prop);
        prop.setOrdinal(owner.getProperties().indexOf(prop));
    }

    private static void addAll(List<String> target, List<Object> values) {
        if (values != null) {
            values.forEach(v -> target.add(v.toString()));
        }
    }
}
