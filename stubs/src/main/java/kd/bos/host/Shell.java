// Stand-in of the host platform (not the platform): the shell that does the host's part. It reads commands (one a
// line, '#' starts a comment) from a file or standard input, opens forms and lists with their registered plug-ins,
// performs the user's actions, runs scheduled tasks (and the jobs a command dispatched, once it is done), fires plans
// and prints what the host shows. The README lists the commands.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.DateProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.ScheduleStore;

public class Shell {

    private static final Pattern NUMBERED = Pattern.compile("(\\D+)(\\d+)(.*)");

    private final PrintStream out;
    private FormView current;

    public Shell(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0 && !"-".equals(args[0])
                ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Shell shell = new Shell(System.out);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            shell.execute(line);
        }
    }

    public FormView getCurrent() {
        return current;
    }

    /** Runs one command, as the host serves a request, on a thread of its own; prints it with what the host showed. */
    public List<String> execute(String line) {
        String text = line.trim();
        List<String> shown = new ArrayList<>();
        if (text.isEmpty() || text.startsWith("#")) {
            return shown;
        }
        out.println("> " + text);
        Exception[] failure = new Exception[1];
        Thread request = new Thread(() -> {
            try {
                run(text);
                ScheduleStore.get().runDispatched();
            } catch (RuntimeException | IOException | ReflectiveOperationException e) {
                failure[0] = e;
            }
        });
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failure[0] = e;
        }
        if (failure[0] != null) {
            if (Boolean.getBoolean("mds.trace")) {
                failure[0].printStackTrace();
            }
            FormView.emit("failed: " + (failure[0].getMessage() == null ? failure[0].toString() : failure[0].getMessage()));
        }
        shown.addAll(FormView.drainOutput());
        shown.forEach(s -> out.println("  " + s.replace("\n", "\n  ")));
        return shown;
    }

    private void run(String text) throws IOException, ReflectiveOperationException {
        String[] head = text.split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        List<String> args = tokens(rest);
        switch (head[0]) {
            case "sql":
                sql(rest);
                break;
            case "sqlfile":
                for (String statement : new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                    if (!statement.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                        sql(statement);
                    }
                }
                break;
            case "query":
                query(rest);
                break;
            case "open":
                open(rest);
                break;
            case "list":
                ListView list = new ListView(EntityMetadataCache.getDataEntityType(rest), new ListShowParameter());
                current = list;
                list.open();
                FormView.emit("list of " + rest + ": " + ((BillList) list.getControl("billlistap")).getRows().size() + " rows");
                break;
            case "set":
                set(args.get(0), value(args.get(1)), args.size() > 2 ? Integer.parseInt(args.get(2)) : null);
                break;
            case "newrow":
                FormView.emit("new row " + bill().getModel().createNewEntryRow(rest) + " of " + rest);
                bill().setActiveEntry(rest);
                break;
            case "select":
            case "focus":
                select(args);
                break;
            case "click":
                Control control = current.getControl(rest);
                current.fire(p -> {
                    if (((AbstractFormPlugin) p).getClickKeys().contains(rest)) {
                        p.click(new EventObject(control));
                    }
                });
                break;
            case "f7":
                f7(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : null);
                break;
            case "op":
                current.invokeOperation(rest);
                break;
            case "close":
                Object data;
                if (rest.startsWith("rows")) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    args.subList(1, args.size()).forEach(pk -> rows.add(new ListSelectedRow(pk)));
                    data = rows;
                } else {
                    data = rest.isEmpty() ? null : plain(JSON.parse(rest, Feature.OrderedField));
                }
                FormView.emit("closed " + FormView.closeShown(data).getFormId());
                break;
            case "import":
                ImportDataEventArgs importArgs = new ImportDataEventArgs(current);
                current.fire(p -> p.afterImportData(importArgs));
                FormView.emit(importArgs.isCancel() ? "import cancelled: " + importArgs.getCancelMessages() : "import done");
                break;
            case "task":
                String className = args.get(0).contains(".") ? args.get(0) : "kd.mmc.mds.formplugin.basedata.task." + args.get(0);
                AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
                String json = rest.substring(args.get(0).length()).trim();
                @SuppressWarnings("unchecked")
                Map<String, Object> params = json.isEmpty() ? new HashMap<>() : (Map<String, Object>) plain(JSON.parse(json));
                task.execute(RequestContext.get(), params);
                FormView.emit("task done: " + className);
                break;
            case "fire":
                ScheduleStore.get().fire(rest);
                break;
            case "show":
                show(rest);
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(rest));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + head[0]);
        }
    }

    private void sql(String statement) {
        if (statement.trim().toLowerCase().startsWith("select")) {
            query(statement);
        } else {
            FormView.emit(DB.update(statement) + " rows");
        }
    }

    private static void query(String sql) {
        for (Map<String, Object> row : DB.query(sql, null, null)) {
            StringBuilder sb = new StringBuilder();
            row.forEach((k, v) -> sb.append(sb.length() > 0 ? " " : "").append(k).append('=').append(AbstractFormDataModel.display(v)));
            FormView.emit(sb.toString());
        }
    }

    private void open(String rest) {
        String json = null;
        int brace = rest.indexOf('{');
        if (brace >= 0) {
            json = rest.substring(brace);
            rest = rest.substring(0, brace).trim();
        }
        List<String> args = tokens(rest);
        MainEntityType type = EntityMetadataCache.getDataEntityType(args.get(0));
        Object pk = args.size() > 1 && !"new".equals(args.get(1)) && !"view".equals(args.get(1)) ? ORM.normalizePk(type, args.get(1)) : null;
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(type.getName());
        parameter.setPkId(pk);
        parameter.setStatus(args.contains("view") ? OperationStatus.VIEW : pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (json != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) plain(JSON.parse(json, Feature.OrderedField));
            parameter.setCustomParams(params);
        }
        BillView view = new BillView(type, parameter);
        current = view;
        view.open(pk);
        FormView.emit("opened " + type.getName() + " " + (pk == null ? "new" : pk));
    }

    private void set(String field, Object value, Integer row) {
        BillView view = bill();
        view.getModel().setValue(field, value, rowOf(field, row));
    }

    private int rowOf(String field, Integer row) {
        BillView view = bill();
        EntryType entry = view.getModel().getType().findEntryOf(field);
        if (entry == null) {
            return -1;
        }
        int index = row != null ? row : view.getModel().getEntryCurrentRowIndex(entry.getName());
        view.getModel().setEntryCurrentRowIndex(entry.getName(), index);
        return index;
    }

    private void select(List<String> args) {
        if (current instanceof ListView) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            MainEntityType type = ((ListView) current).getEntityType();
            args.subList(1, args.size()).forEach(pk -> rows.add(new ListSelectedRow(ORM.normalizePk(type, pk))));
            ((BillList) current.getControl("billlistap")).setSelectedRows(rows);
            return;
        }
        int[] rows = args.subList(1, args.size()).stream().mapToInt(Integer::parseInt).toArray();
        ((EntryGrid) bill().getControl(args.get(0))).setSelectRows(rows);
        bill().setActiveEntry(args.get(0));
        if (rows.length > 0) {
            bill().getModel().setEntryCurrentRowIndex(args.get(0), rows[rows.length - 1]);
        }
    }

    private void f7(String field, String pk, Integer row) {
        BillView view = bill();
        int index = rowOf(field, row);
        Control control = view.getControl(field);
        BasedataProp prop = (BasedataProp) view.getModel().getProperty(field);
        DynamicObject owner = index < 0 ? view.getModel().getDataEntity() : view.getModel().getEntryEntity(view.getModel().getType().findEntryOf(field).getName()).get(index);
        String entity = prop.getBaseEntityId(owner);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(control, prop, list, index);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                l.beforeF7Select(before);
            }
        }
        QFilter[] filters = list.getListFilterParameter().all();
        List<Object> listed = new ArrayList<>();
        ORM.load(EntityMetadataCache.getDataEntityType(entity), filters).forEach(o -> listed.add(o.getPkValue()));
        FormView.emit("f7 list " + entity + (filters.length > 0 ? " filter " + java.util.Arrays.toString(filters) : "") + ": " + listed);
        Object value = value(pk);
        if (value != null && !listed.contains(ORM.normalizePk(EntityMetadataCache.getDataEntityType(entity), value))) {
            throw new IllegalArgumentException(pk + " is not in the list");
        }
        view.getModel().setValue(field, value, index);
        if (control instanceof BasedataEdit) {
            for (AfterF7SelectListener l : ((BasedataEdit) control).getAfterF7SelectListeners()) {
                l.afterF7Select(new AfterF7SelectEvent(control));
            }
        }
    }

    private void show(String field) {
        if (current instanceof ListView) {
            BillList list = current.getControl("billlistap");
            for (DynamicObject row : list.getRows()) {
                FormView.emit(row.getPkValue() + ":" + describe(row, false));
            }
            return;
        }
        BillView view = bill();
        DynamicObject data = view.getModel().getDataEntity();
        if (view.getModel().getType().getEntries().containsKey(field)) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(field);
            for (int i : shownRows(view, field)) {
                FormView.emit(field + "[" + i + "]:" + describe(rows.get(i), false));
            }
        } else if (!field.isEmpty()) {
            EntryType entry = view.getModel().getType().findEntryOf(field);
            if (entry == null) {
                FormView.emit(field + " = " + AbstractFormDataModel.display(data.get(field)));
            } else {
                DynamicObjectCollection rows = view.getModel().getEntryEntity(entry.getName());
                for (int i : shownRows(view, entry.getName())) {
                    FormView.emit(field + "[" + i + "] = " + AbstractFormDataModel.display(rows.get(i).get(field)));
                }
            }
        } else {
            showAll(view);
        }
    }

    private void showAll(BillView view) {
        DynamicObject data = view.getModel().getDataEntity();
        FormView.emit(view.getFormId() + " " + data.getPkValue() + ":" + describe(data, true));
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                List<Integer> shown = shownRows(view, p.getName());
                FormView.emit(p.getName() + ": " + rows.size() + " rows" + (shown.size() < rows.size() ? ", " + shown.size() + " shown" : ""));
                for (int i : shown) {
                    FormView.emit("  [" + i + "]" + describe(rows.get(i), false));
                }
            }
        }
        if (!view.getVisibility().isEmpty()) {
            FormView.emit("visible: " + compact(view.getVisibility()));
        }
        if (!view.getEnablement().isEmpty()) {
            FormView.emit("enabled: " + compact(view.getEnablement()));
        }
        if (!view.getCaptions().isEmpty()) {
            FormView.emit("captions: " + view.getCaptions());
        }
        if (!view.getControlMethods().isEmpty()) {
            FormView.emit("control: " + view.getControlMethods());
        }
    }

    /** The indexes of the entry's rows that the view lists (all but those its filter hides). */
    private static List<Integer> shownRows(BillView view, String entry) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryEntity(entry).size(); i++) {
            if (view.getModel().isRowShown(entry, i)) {
                shown.add(i);
            }
        }
        return shown;
    }

    /** "key=value" pairs; keys numbered in a run with one value (qty3, qty4, … qty150) as one, "qty3..150". */
    private static String compact(Map<String, Boolean> values) {
        Map<String, TreeSet<Integer>> runs = new TreeMap<>();
        for (Map.Entry<String, Boolean> e : values.entrySet()) {
            Matcher m = NUMBERED.matcher(e.getKey());
            boolean numbered = m.matches();
            runs.computeIfAbsent(numbered ? m.group(1) + "#" + m.group(3) + "=" + e.getValue() : e.getKey() + "=" + e.getValue(),
                    k -> new TreeSet<>()).add(numbered ? Integer.parseInt(m.group(2)) : -1);
        }
        List<String> items = new ArrayList<>();
        runs.forEach((run, numbers) -> {
            Integer first = numbers.first();
            while (first != null) {
                int last = first;
                while (numbers.contains(last + 1)) {
                    last++;
                }
                items.add(first < 0 ? run : run.replace("#", first == last ? String.valueOf(first) : first + ".." + last));
                first = numbers.higher(last);
            }
        });
        return items.toString();
    }

    /** The fields of a record or row with a value, as "name=value". */
    private static String describe(DynamicObject obj, boolean all) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectType type = obj.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || p instanceof EntryProp) {
                continue;
            }
            Object v = obj.get(name);
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)
                    || (v instanceof Number && !(v instanceof BigDecimal) && ((Number) v).longValue() == 0)
                    || (v instanceof Collection && ((Collection<?>) v).isEmpty());
            if (all || !empty) {
                sb.append(' ').append(name).append('=').append(AbstractFormDataModel.display(v));
            }
        }
        return sb.toString();
    }

    private BillView bill() {
        if (!(current instanceof BillView)) {
            throw new IllegalStateException("no form is open");
        }
        return (BillView) current;
    }

    private static Object value(String text) {
        return "null".equals(text) ? null : text;
    }

    /** JSON as plain Java: objects as HashMaps, arrays as ArrayLists, day or time texts as Dates. */
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((JSONObject) json).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return DateProp.toDate(json);
        }
        return json;
    }

    /** Splits on blanks; "double quotes" keep blanks inside a value. */
    private static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(text);
        while (m.find()) {
            result.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return result;
    }
}
