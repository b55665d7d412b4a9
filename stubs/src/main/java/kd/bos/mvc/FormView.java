// Stand-in of the host platform (not the platform): what every form and list view does. What the host would show the
// user (notifications, shown forms, downloads, operation results, values set) is written to one output that the
// shell prints.
package kd.bos.mvc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public abstract class FormView implements IFormView, IClientViewProxy {

    private static final List<String> OUTPUT = new ArrayList<>();
    private static final Deque<Object[]> SHOWN = new ArrayDeque<>();

    protected final FormShowParameter showParameter;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, String> captions = new LinkedHashMap<>();
    private final Map<String, String> controlMethods = new TreeMap<>();

    protected FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public static void emit(String line) {
        OUTPUT.add(line);
    }

    /** What was shown since the last call. */
    public static List<String> drainOutput() {
        List<String> lines = new ArrayList<>(OUTPUT);
        OUTPUT.clear();
        return lines;
    }

    /** Closes the form shown last with the return data: the plug-in its close callback names hears closedCallBack. */
    public static FormShowParameter closeShown(Object returnData) {
        Object[] shown = SHOWN.poll();
        if (shown == null) {
            throw new IllegalStateException("no form is shown");
        }
        FormView owner = (FormView) shown[0];
        FormShowParameter parameter = (FormShowParameter) shown[1];
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(owner, callBack.getActionId(), returnData);
            owner.fire(p -> {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(event);
                }
            });
        }
        return parameter;
    }

    public void addPlugin(String className) {
        try {
            IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public abstract IDataModel getModel();

    protected abstract Control createControl(String key);

    protected abstract OperationResult doOperation(String operateKey, OperateOption option);

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = createControl(k);
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /**
     * Nothing opens here: the form is only recorded until closeShown closes it, whereas the
     * platform opens the form on the client and fires the close callback when the user closes it.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        SHOWN.push(new Object[] {this, parameter});
        StringBuilder line = new StringBuilder("form shown: ");
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            line.append(list.getFormId() != null ? list.getFormId() + " list of " : "list ").append(list.getBillFormId());
            if (list.getListFilterParameter().all().length > 0) {
                line.append(" filter ").append(java.util.Arrays.toString(list.getListFilterParameter().all()));
            }
        } else {
            line.append(parameter.getFormId());
        }
        line.append(" (").append(parameter.getOpenStyle().getShowType()).append(')');
        if (!parameter.getCustomParams().isEmpty()) {
            line.append(' ').append(JSON.toJSONStringWithDateFormat(new TreeMap<>(parameter.getCustomParams()), "yyyy-MM-dd HH:mm:ss"));
        }
        if (parameter.getCloseCallBack() != null) {
            line.append(" callback ").append(parameter.getCloseCallBack().getActionId());
        }
        emit(line.toString());
    }

    @Override
    public void showTipNotification(String message) {
        emit("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        emit("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        emit("success: " + message);
    }

    /**
     * The display time is ignored in this stub, while the platform keeps the notification up for
     * that many milliseconds.
     */
    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        showSuccessNotification(message);
    }

    /**
     * The message type is ignored here, while the platform picks the message box's kind from it.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        emit("message: " + message + (detail == null || detail.isEmpty() ? "" : "\n" + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        emit("operation result: " + result);
    }

    /**
     * Does nothing in this stub; the platform refreshes the whole form on the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    /**
     * Does nothing in this stub; the platform refreshes that row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** Fires beforeDoOperation, does the platform's part unless a plug-in cancelled, then fires afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            emit("op " + operateKey + ": cancelled");
            return OperationResult.failure("cancelled");
        }
        OperationResult result = doOperation(operateKey, operate.getOption());
        emit("op " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public void download(String url) {
        emit("download: " + url);
    }

    /**
     * Visibility and enablement are only kept in maps for the shell here, whereas the platform
     * sends each change to the client.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", value);
        }
    }

    /**
     * Only this view comes back here, and only for a type it implements, while the platform also
     * hands out other services, such as the page cache, through this call.
     */
    @Override
    public Object getService(Class<?> type) {
        return type.isInstance(this) ? this : null;
    }

    /** Records the call (the last of each method on each control), as the client would get it. */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        controlMethods.put(key + "." + methodName, java.util.Arrays.deepToString(args));
    }

    public Map<String, String> getControlMethods() {
        return controlMethods;
    }

    public void setCaption(String key, String caption) {
        captions.put(key, caption);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    public Map<String, Boolean> getEnablement() {
        return enabled;
    }

    public Map<String, String> getCaptions() {
        return captions;
    }
}
