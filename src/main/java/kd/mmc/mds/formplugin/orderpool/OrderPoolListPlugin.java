/*
 * Drives the order pool list page: before toolbar operations run it opens dialogs or adjusts
 * options, and after they run it updates the mds_orderpooldata rows that succeeded, opens
 * follow-up forms or builds Excel downloads. Dialogs opened here carry an action id in their close
 * callback, and closedCallBack dispatches on that id to refresh the list, generate order pool
 * rows, save and run get settings, or rerun an operation. The return flow spans three handlers:
 * beforeDoOperation cancels the first attempt and asks for a reason, closedCallBack caches the
 * reason and reinvokes return with an afterconfirm flag, and afterDoOperation writes the return
 * records. The page cache links steps across requests, holding the data source id and the entered
 * return reason.
 */
package kd.mmc.mds.formplugin.orderpool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.orderpool.custom.ext.IOrderPoolAddFilter;
import kd.mmc.mds.common.orderpool.custom.ext.OrderPoolAddFilterImpl;
import kd.mmc.mds.common.orderpool.task.OrderPoolDataOp;
import kd.mmc.mds.common.orderpool.util.OrderPoolGetSettingUtils;
import kd.mmc.mds.common.orderpool.util.OrderPoolUtil;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * List plugin for the order pool; it declares no instance fields, so values that must survive
 * between requests go through the page cache.
 */
public class OrderPoolListPlugin extends AbstractListPlugin {
    /**
     * Used to log template close failures and manual generation failures.
     */
    private final static Log log = LogFactory.getLog(OrderPoolListPlugin.class);
    /**
     * Operation keys; most branches compare them case-insensitively, but data export,
     * invalidation, recovery and the import template use equals in afterDoOperation, so those keys
     * must match exactly.
     */
    private static final String GETSETTINGS = "getsettings";
    private static final String GETORDERIMEDIATLY = "getorderimediatly";
    private static final String GETORDERMANUAL = "getordermanual";
    //数据导出
    private static final String DATAEXPORT = "dataexport";
    private static final String REFRESH = "refresh";
    private final static String DATAINVALID = "datainvalid";
    private final static String RECOVERY = "recovery";
    //设置生产交货日期
    private final static String SETPRODELIVERYDATE = "setprodeliverydate";
    //approveaccess
    private final static String APPROVEACCESS = "approveaccess";

    //unapproveaccess
    private final static String UNAPPROVEACCESS = "unapproveaccess";

    //资源检查
    private final static String RESOURCECHECK = "resourcecheck";

    //数据引入模板
    private final static String DATAIMPORTTPL = "dataimporttpl";

    private static final String EXCEPTIONDETAIL = "exceptiondetail";
    //查看记录
    private static final String RETURNRECORD = "returnrecord";
    private static final String EXCEPTIONVIEW = "exceptionview";
    //设置排程日期
    private static final String SETUNSCHEDULEDDATE = "setunscheduleddate";

    private static final String SETSPECIALPLAN = "setspecialplan";
    private static final String CANELSPECIALPLAN = "canelspecialplan";
    private static final String CONFDETAIL = "confdetail";
    /**
     * Action id on the get-settings dialog so closedCallBack can tell its return data apart from
     * other dialogs.
     */
    private final static String CLOSEDCALLBACK_GETSETTING = "closedcallback_getsetting";
    /**
     * Form id of the modal dialog that collects the return reason.
     */
    private final static String MDS_RETURNREASON = "mds_returnreason";

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Runs before each list operation; get settings, immediate run, refresh and manual get are
     * handled here directly, while return is cancelled and deferred to a reason dialog.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (GETSETTINGS.equalsIgnoreCase(operateKey)) {
            showGetSetting();

        } else if (GETORDERIMEDIATLY.equalsIgnoreCase(operateKey)) {
            OrderPoolGetSettingUtils.runImediatly(this.getView());
        } else if (REFRESH.equalsIgnoreCase(operateKey)) {
            // billlistap is the list control key used throughout this plugin.
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        } else if (GETORDERMANUAL.equalsIgnoreCase(operateKey)) {
            orderManual();

        } else if (DATAINVALID.equalsIgnoreCase(operateKey)) {
            //必须有选中值
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist
                    .getSelectedRows();
            // Returning here only leaves this handler; args is not cancelled, so the operation
            // itself still proceeds.
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (RECOVERY.equalsIgnoreCase(operateKey)) {
            //必须有选中值
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist
                    .getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (SETPRODELIVERYDATE.equalsIgnoreCase(operateKey)) {
            //必须有选中值
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist
                    .getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (APPROVEACCESS.equalsIgnoreCase(operateKey)) {
            //必须有选中值
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist
                    .getSelectedRows();
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
        } else if (RESOURCECHECK.equalsIgnoreCase(operateKey)) {
            //必须有选中值

            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist
                    .getSelectedRows();

            // The batch size of 20 is set before the selection is checked, so the option is
            // applied even when nothing is selected.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(20));
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }

        } else if ("return".equalsIgnoreCase(operateKey) && !operate.getOption().containsVariable("afterconfirm")) {
            // The first return attempt has no afterconfirm variable, so it is cancelled and the
            // reason dialog opened; closedCallBack then reinvokes return with afterconfirm set,
            // which skips this branch.
            args.setCancel(true);
            FormShowParameter form = new FormShowParameter();
            form.setFormId(MDS_RETURNREASON);
            form.getOpenStyle().setShowType(ShowType.Modal);
            // The reason action id routes the dialog result to the reason branch of
            // closedCallBack.
            form.setCloseCallBack(new CloseCallBack(this, "reason"));
            this.getView().showForm(form);
        }
    }

    /**
     * Runs after an operation completes and applies follow-up work only to the keys in
     * successPkIds, so rows that failed the operation are left untouched. The selected ids are
     * gathered first and used both to compare against the success count for notifications and as
     * the export scope.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        BillList billlist = this.getControl("billlistap");
        OperationResult operationResult = args.getOperationResult();

        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // An empty selection ends processing for every key except data export, where it means
        // exporting every row, since writeSheet adds no id filter for an empty list.
        if ((selectedRows == null || selectedRows.size() == 0) && !DATAEXPORT.equals(operateKey)) {
            return;
        }
        final List<Object> ids = new ArrayList<>(100);
        // selectedRows can be null here only on the export path.
        if (selectedRows != null) {
            for (ListSelectedRow s : selectedRows) {
                ids.add(s.getPrimaryKeyValue());
            }
        }

        if (SETSPECIALPLAN.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Only id and isspecialplan are loaded for the succeeded rows; the flag is set and the
            // rows saved. Cancel special plan mirrors this with false.
            DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,isspecialplan", new QFilter[]{new QFilter("id", "in", successPkIds)});
            for (DynamicObject data : datas) {
                data.set("isspecialplan", true);
            }
            SaveServiceHelper.save(datas);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("指定专项计划成功。", "OrderPoolListPlugin_11", "mmc-mds-formplugin", new Object[0]), 2000);
            billlist.refresh();
        } else if (CONFDETAIL.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Configuration detail opens only for a single succeeded row; showConfDetailForm
            // rejects more than one.
            showConfDetailForm(successPkIds);

        } else if (CANELSPECIALPLAN.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,isspecialplan", new QFilter[]{new QFilter("id", "in", successPkIds)});
            for (DynamicObject data : datas) {
                data.set("isspecialplan", false);
            }
            SaveServiceHelper.save(datas);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消专项计划成功。", "OrderPoolListPlugin_10", "mmc-mds-formplugin", new Object[0]), 2000);
            billlist.refresh();
        } else if (DATAINVALID.equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }

            String json = SerializationUtils.toJsonString(successPkIds);
            // Clears any cached value under the datainvalid key before the reason dialog opens.
            getPageCache().remove("datainvalid");
            FormShowParameter form = new FormShowParameter();
            form.setFormId("mds_invalidreason");
            form.getOpenStyle().setShowType(ShowType.Modal);
            // The ids are passed as a list here, whereas the delivery date and unscheduled date
            // dialogs receive a JSON string.
            form.setCustomParam("ids", successPkIds);
            // On close, closedCallBack only refreshes the list for this action id.
            form.setCloseCallBack(new CloseCallBack(this, DATAINVALID));
            this.getView().showForm(form);
        } else if (RECOVERY.equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            DynamicObject[] dosource = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,invalidstatus,invalidreason", new QFilter[]{new QFilter("id", "in", successPkIds)});
            for (DynamicObject dataOrder : dosource) {
                // Recovery blanks both the invalid status and its reason on each succeeded row.
                dataOrder.set("invalidstatus", "");
                dataOrder.set("invalidreason", "");
            }
            SaveServiceHelper.save(dosource);
            // Success is announced only when every selected row succeeded: with 5 selected and 5
            // succeeded the notice appears; with 5 selected and 4 succeeded the 4 rows are still
            // saved but no notice is shown.
            if (ids.size() == successPkIds.size()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("恢复成功。", "OrderPoolListPlugin_9", "mmc-mds-formplugin", new Object[0]), 2000);
            }
            billlist.refresh();
        } else if (DATAEXPORT.equals(operateKey)) {
            // Export columns come from the list's fields, minus entry-entity fields and bare base
            // data columns.
            List<ListField> listFields = billlist.getListFields();
            Iterator<ListField> iterator = listFields.iterator();
            while (iterator.hasNext()) {
                ListField next = iterator.next();
                IDataEntityProperty srcFieldProp = next.getSrcFieldProp();

                if (next.getFieldName().contains("entryentity")) {
                    iterator.remove();
                    continue;
                }
                // 子字段导出问题
                if (srcFieldProp instanceof BasedataProp
                        && next.getFieldName().split("\\.").length < 2) {
                    iterator.remove();
                }
            }

            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            // try-with-resources closes the workbook even if writing fails; any exception is
            // wrapped in KDBizException with the stack trace text as the error code message.
            try (SXSSFWorkbook newExcel = createExcelTemp(listFields);) {

                // Sheet构造输出数据
                writeSheet(newExcel, listFields, ids);

                outStream = new ByteArrayOutputStream();
                newExcel.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                // The workbook is serialized to bytes and stored in the temporary file cache with
                // a timeout of 7200; the returned URL is handed to the view for download.
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                int timeout = 7200;
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("订单池.xlsx", "OrderPoolListPlugin_8", "mmc-mds-formplugin", new Object[0]), inStream, timeout);
                this.getView().download(tempUrl);
                outStream.close();
                inStream.close();
                newExcel.close();
            } catch (Exception e) {
                throw new KDBizException(e,
                        new ErrorCode("OrderPoolQueryPlugin",
                                ExceptionUtils.getExceptionStackTraceMessage(e)));

            }
        } else if (SETPRODELIVERYDATE.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Opens the delivery date dialog with the succeeded ids as a JSON string; its return
            // value is a list of error messages handled in closedCallBack.
            FormShowParameter form = new FormShowParameter();
            form.setFormId("mds_setspecialplan");
            form.getOpenStyle().setShowType(ShowType.Modal);
            String jsonStr = SerializationUtils.toJsonString(successPkIds);
            form.setCustomParam("ids", jsonStr);
            form.setCloseCallBack(new CloseCallBack(this, SETPRODELIVERYDATE));
            this.getView().showForm(form);
        } else if ("unaudit".equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Unaudit clears resource status, check status and resource exception on succeeded
            // rows and deletes their mds_orderpoolres rows matched by orderpoolid; the delete runs
            // before the cleared rows are saved.
            DynamicObject[] dosource = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,resourcesexception,resourcesstatus,checkstatus", new QFilter[]{new QFilter("id", "in", successPkIds)});
            for (DynamicObject dataOrder : dosource) {
                dataOrder.set("resourcesstatus", "");
                dataOrder.set("checkstatus", "");
                dataOrder.set("resourcesexception", "");
            }
            if (successPkIds.size() > 0) {
                DeleteServiceHelper.delete("mds_orderpoolres", new QFilter[]{new QFilter("orderpoolid", "in", successPkIds)});
            }

            SaveServiceHelper.save(dosource);
        } else if (APPROVEACCESS.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            DynamicObject[] dosource = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,approveaccessmans,approveaccess,approveaccesstime", new QFilter[]{new QFilter("id", "in", successPkIds)});
            // One timestamp is taken before the loop, so all rows approved in one operation share
            // the same approval time, stored with the current user as approver.
            Date now = new Date();
            for (DynamicObject dataOrder : dosource) {
                dataOrder.set("approveaccess", true);
                dataOrder.set("approveaccessmans", RequestContext.get().getCurrUserId());
                dataOrder.set("approveaccesstime", now);
            }

            SaveServiceHelper.save(dosource);
            if (ids.size() == successPkIds.size()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("准入成功。", "OrderPoolListPlugin_6", "mmc-mds-formplugin", new Object[0]), 2000);
            }

            billlist.refresh();
        } else if (UNAPPROVEACCESS.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            DynamicObject[] dosource = BusinessDataServiceHelper.load("mds_orderpooldata",
                    "id,approveaccessmans,approveaccess,approveaccesstime", new QFilter[]{new QFilter("id", "in", successPkIds)});
            for (DynamicObject dataOrder : dosource) {
                dataOrder.set("approveaccess", false);
                // Unapproval resets the approver to 0 and the approval time to null.
                dataOrder.set("approveaccessmans", 0L);
                dataOrder.set("approveaccesstime", null);
            }

            SaveServiceHelper.save(dosource);
            if (ids.size() == successPkIds.size()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("取消准入成功。", "OrderPoolListPlugin_7", "mmc-mds-formplugin", new Object[0]), 2000);
            }

            billlist.refresh();
        } else if (EXCEPTIONDETAIL.equalsIgnoreCase(operateKey)) {

            // Exception detail uses only the focused row, not the whole selection, and opens that
            // row's resource records in a bos_list list form.
            Object focusRowPkId = billlist.getFocusRowPkId();
            QFilter qFilter = new QFilter("orderpoolid", "in", focusRowPkId);
            ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_orderpoolres",
                    true, 3, false);
            lsp.setFormId("bos_list");

            lsp.setCloseCallBack(new CloseCallBack(this, EXCEPTIONVIEW));
            lsp.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(lsp);
        } else if (RETURNRECORD.equalsIgnoreCase(operateKey)) {

            Object focusRowPkId = billlist.getFocusRowPkId();
            QFilter qFilter = new QFilter("orderpoolid", "in", focusRowPkId);
            // Return records for the focused row are listed the same way, filtered by orderpoolid.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_returnrecord",
                    true, 3, false);
            lsp.setFormId("bos_list");

            lsp.setCloseCallBack(new CloseCallBack(this, RETURNRECORD));
            lsp.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(lsp);
        } else if (EXCEPTIONVIEW.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            // Unlike exception detail, this shows resource records for every succeeded row.
            QFilter qFilter = new QFilter("orderpoolid", "in", successPkIds);
            ListShowParameter lsp = ShowFormHelper.createShowListForm("mds_orderpoolres",
                    true, 3, false);
            lsp.setFormId("bos_list");

            lsp.setCloseCallBack(new CloseCallBack(this, EXCEPTIONVIEW));
            lsp.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(lsp);
        } else if (RESOURCECHECK.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("检查完成。", "OrderPoolListPlugin_5", "mmc-mds-formplugin", new Object[0]), 2000);
            // After the check, the list is refreshed and the selection captured at the start of
            // this handler is put back, then the list view is reactivated for this page id.
            getView().invokeOperation("refresh");
            //重新选中
            billlist.putSelectedRows(selectedRows);
            billlist.activeView(this.getView().getPageId());
        } else if (SETUNSCHEDULEDDATE.equalsIgnoreCase(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                return;
            }
            FormShowParameter form = new FormShowParameter();
            form.setFormId("mds_setunscheduledprodate");
            form.getOpenStyle().setShowType(ShowType.Modal);
            String jsonStr = SerializationUtils.toJsonString(successPkIds);
            form.setCustomParam("ids", jsonStr);
            form.setCloseCallBack(new CloseCallBack(this, SETUNSCHEDULEDDATE));
            this.getView().showForm(form);
        } else if (DATAIMPORTTPL.equals(operateKey)) {
            //1、获取单据列表字段
            //2、根据字段属性生成特定的Excel
            List<ListField> listFields = dealListFields(billlist);

            // The import template reuses createExcelTemp with the reduced field list but writes no
            // data rows, so only the four header rows are downloaded.
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            SXSSFWorkbook newExcel = null;
            try {
                newExcel = createExcelTemp(listFields);
                outStream = new ByteArrayOutputStream();
                newExcel.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                int timeout = 7200;
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("订单池引入模板.xlsx", "PlanCalendarerList_63", "mmc-mrp-formplugin", new Object[0]), inStream, timeout);

                this.getView().download(tempUrl);

            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            } finally {
                // Streams and workbook are closed in finally; a close failure is only logged, so
                // it does not replace the download result with an exception.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (newExcel != null) {
                        newExcel.close();
                    }
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                    log.error("下载订单池引入模板异常", e);
                }
            }
        } else if ("return".equalsIgnoreCase(operateKey)) {
            // Runs on the confirmed return, after afterconfirm is set: each succeeded order pool
            // id gets one mds_returnrecord carrying the reason that closedCallBack cached under
            // nowreason.
            List<DynamicObject> records = new ArrayList<>();
            for (Object pk : operationResult.getSuccessPkIds()) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mds_returnrecord");
                record.set("orderpoolid", pk);
                record.set("reason", getPageCache().get("nowreason"));
                records.add(record);
            }
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Picks, in the order of getListFields, the first list field matching each wanted name, so
     * template column order follows that list rather than the list layout. A match means the
     * wanted name contains the list field name, or for base data the part before the dot; base
     * data subfields other than name and number are skipped. Example: for material,
     * material.number is taken and material.model skipped.
     */
    private List<ListField> dealListFields(BillList billlist) {
        List<ListField> listFields0 = billlist.getListFields();
        List<ListField> listfields = new ArrayList<>();
        List<String> fields = getListFields();
        //只导出需要的字段
        for (String field : fields) {
            for (ListField listField : listFields0) {
                String fieldName = listField.getFieldName();
                IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();

                if (srcFieldProp instanceof BasedataProp) {
                    String[] split = fieldName.split("\\.");
                    if (split.length == 2) {
                        if (!"name".equals(split[1]) && !"number".equals(split[1])) {
                            continue;
                        }
                    }
                    if (field.contains(split[0])) {
                        listfields.add(listField);
                        break;
                    }

                } else {
                    if (field.contains(fieldName)) {
                        listfields.add(listField);
                        break;
                    }
                }


            }
        }
        return listfields;
    }

    /**
     * Names consulted by dealListFields; an entry yields a template column only if some list field
     * matches it.
     */
    private List<String> getListFields() {
        List<String> fields = new ArrayList<>(20);
        fields.add("id");
        //公式销售订单编号
        fields.add("salbillno");
        //物料
        fields.add("material");
        //物料配置
        //公式物料配置编码
        fields.add("configuredcode");
        //公式组织
        fields.add("proorg");
        //基本单位
        fields.add("baseunit");

        //追踪号
        fields.add("tracknumber");
        //未排程数量
        fields.add("unscheduledproqty");
        //公式生产订单期望交货日期
        fields.add("unscheduledprodate");
        //公式指定类型
        fields.add("setdesignation");

        return fields;
    }

    /**
     * Applies a default sort, newest id first and then the entry's scheduled date descending, only
     * when the list supplies no order by; a sort the user chose is left as is.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orderBy = e.getOrderBy();
        if (orderBy == null) {
            e.setOrderBy("id desc,billentry.entrysheduledate desc");
        }
    }

    /**
     * write orderPool data.
     *
     * @param newExcel
     * @param listFields  book settion
     * @param ids
     */
    private void writeSheet(SXSSFWorkbook newExcel, List<ListField> listFields, List<Object> ids) {

        //使用orm
        ORM orm = ORM.create();
        // Builds the select list from export field names, skipping entry-entity fields and fseq,
        // and always appends billtype and id; for example salbillno and material.number give
        // salbillno,material.number,billtype,id.
        StringBuilder selectList = new StringBuilder();
        for (ListField listField : listFields) {
            if (listField.getFieldName() == null || listField.getFieldName().contains("entryentity")) {
                continue;
            }
            if ("fseq".equals(listField.getFieldName())) {
                continue;
            }
            selectList.append(listField.getFieldName()).append(',');
        }
        selectList.append("billtype,id");
        List<QFilter> qFilters = new ArrayList<>(1);
        // With no ids the query has no filter and returns every order pool row.
        if (!ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }

        // Data rows are appended after the header rows created by createExcelTemp, so the first
        // one lands at index 4 because rows 0 to 3 already exist.
        SXSSFSheet newSheet = newExcel.getSheetAt(0);
        try (DataSet dataSet = orm.queryDataSet(this.getClass().getName(), "mds_orderpooldata", selectList.toString(), qFilters.toArray(new QFilter[0]))) {
            while (dataSet.hasNext()) {
                Row daterow = dataSet.next();
                int num = newSheet.getLastRowNum() + 1;
                SXSSFRow row = newSheet.createRow(num);
                // Column 0 always holds the id, matching the id header; list field n goes to
                // column n + 1 so data lines up with the key and name rows.
                row.createCell(0).setCellValue(daterow.getString("id"));


                for (int n = 0; n < listFields.size(); n++) {
                    ListField listField = listFields.get(n);
                    // fseq is skipped without shifting later columns, which leaves its column
                    // empty.
                    if ("fseq".equals(listField.getFieldName())) {
                        continue;
                    }
                    String fieldName = listField.getFieldName();
                    IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();

                    // Cell type follows the field's property type: integers, booleans and
                    // quantities stay numeric or boolean, dates become formatted text, and
                    // everything else is written as a string.
                    if (srcFieldProp instanceof IntegerProp) {
                        row.createCell(n + 1).setCellValue(daterow.getInteger(fieldName));

                    } else if (srcFieldProp instanceof BooleanProp) {
                        row.createCell(n + 1).setCellValue(daterow.getBoolean(fieldName));
                    } else if (srcFieldProp instanceof DateProp) {
                        Date date = daterow.getDate(fieldName);
                        String dateStr = null;
                        if (date != null) {
                            dateStr = DateUtil.formatDateTime(date);
                        }

                        row.createCell(n + 1).setCellValue(dateStr);
                    } else if (srcFieldProp instanceof BillStatusProp) {
                        BillStatusProp billStausProp = (BillStatusProp) srcFieldProp;
                        List<ValueMapItem> comboItems = billStausProp.getComboItems();
                        String value = daterow.getString(fieldName);
                        for (ValueMapItem comboItem : comboItems) {
                            String valueStr = comboItem.getValue();
                            if (valueStr.equals(value)) {
                                row.createCell(n + 1).setCellValue(comboItem.getName().getLocaleValue());
                                break;
                            }
                        }
                    } else if (srcFieldProp instanceof ComboProp) {
                        ComboProp billStausProp = (ComboProp) srcFieldProp;
                        List<ValueMapItem> comboItems = billStausProp.getComboItems();
                        String value = daterow.getString(fieldName);
                        for (ValueMapItem comboItem : comboItems) {
                            String valueStr = comboItem.getValue();
                            if (valueStr.equals(value)) {
                                row.createCell(n + 1).setCellValue(comboItem.getName().getLocaleValue());
                                break;
                            }
                        }
                    } else if (srcFieldProp instanceof TextProp) {
                        row.createCell(n + 1).setCellValue(daterow.getString(fieldName));
                    } else if (srcFieldProp instanceof QtyProp) {
                        // A null quantity is written as 0.
                        row.createCell(n + 1).setCellValue(daterow.getDouble(fieldName) == null ? 0d : (daterow.getDouble(fieldName).doubleValue()));
                    } else if (srcFieldProp instanceof BasedataProp) {
                        row.createCell(n + 1).setCellValue(daterow.getString(fieldName));

                    } else if (srcFieldProp instanceof ISimpleProperty) {
                        row.createCell(n + 1).setCellValue(daterow.getString(fieldName));

                    } else {
                        row.createCell(n + 1).setCellValue(daterow.getString(fieldName));
                    }

                }
            }
        }
    }

    /**
     * 创建导出Excel的sheet
     *
     * @param listFields 需要导出的列头集合
     * @return newExcel newBookName
     */
    public SXSSFWorkbook createExcelTemp(List<ListField> listFields) {
        // Builds a one-sheet workbook with four header rows, holding a title, input instructions,
        // field keys and display names; callers either append data rows from index 4 or download
        // it empty as an import template.
        SXSSFWorkbook newExcel = new SXSSFWorkbook();
        SXSSFSheet newExcelSheet = newExcel.createSheet();
        SXSSFDrawing drawing = newExcelSheet.createDrawingPatriarch();
        // Widths are in 1/256 of a character: the id column gets 10240, about 40 characters, and
        // each field column 5120, about 20.
        newExcelSheet.setColumnWidth(0, 10240);
        for (int i = 1; i <= listFields.size(); i++) {
            newExcelSheet.setColumnWidth(i, 5120);
        }

        SXSSFRow row1 = newExcelSheet.createRow(0);
        SXSSFRow row2 = newExcelSheet.createRow(1);
        SXSSFRow row3 = newExcelSheet.createRow(2);
        SXSSFRow row4 = newExcelSheet.createRow(3);

        row1.createCell(0).setCellValue(
                ResManager.loadKDString("订单池 # mds_orderpooldata", "OrderPoolListPlugin_12", "mmc-mds-formplugin", new Object[0]));

        // The three placeholders are each filled with CRLF, so the instructions break into
        // separate lines inside the wrapping cell.
        row2.createCell(0).setCellValue(String.format(ResManager.loadKDString(
                "1、请将鼠标移到灰色标题行查看字段录入要求%1$s2、红色带星号（*）的字段为必录字段%2$s3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段%3$s",
                "OrderPoolListPlugin_13", "mmc-mds-formplugin", new Object[0]),
                "\r\n", "\r\n", "\r\n"));
        CellStyle wrapTextstyle = newExcel.createCellStyle();
        wrapTextstyle.setWrapText(true);
        row2.getCell(0).setCellStyle(wrapTextstyle);

        // 加入style，为了，标识，灰颜色底色，必填的字段。
        CellStyle style = newExcel.createCellStyle();
        // One style, red font on a solid 25% grey fill, is shared by every cell of the name row.
        Font font = newExcel.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        DataFormat format = newExcel.createDataFormat();
        CellStyle columnStyle = newExcel.createCellStyle();
        columnStyle.setDataFormat(format.getFormat("@"));

        // The key row gets no style; the name row gets the shared grey style.
        addLineKeyCell(row3, listFields, null);

        addLineNameCell(row4, listFields, style);
        // The style taken from column 4 is the shared header style, so turning on wrap here
        // affects every styled name cell; column 4 must exist, which needs at least four fields
        // with a source property.
        CellStyle cellStyle = row4.getCell(4).getCellStyle();
        cellStyle.setWrapText(true);
        row4.getCell(4).setCellStyle(cellStyle);
        // 生产交货日期的批注
        Comment temp = getCellComment(drawing,
                new XSSFRichTextString(ResManager.loadKDString("示例：2020/10/1",
                        "OrderPoolListPlugin_14", "mmc-mds-formplugin", new Object[0])), (short) (listFields.size() - 1), 3,
                (short) listFields.size(), 6);
        // The example-date note sits on column 6 of the name row, which must exist; its anchor
        // spans from the column before the last field column to the last field column, rows 3 to
        // 6, so with 10 fields it covers columns 9 to 10.
        row4.getCell(6).setCellComment(temp);

        return newExcel;

    }

    /**
     * create comment
     *
     * @param drawing
     * @param xssfRichTextString comment content
     * @param line               col index
     * @param column             row index
     * @param width
     * @param height
     * @return
     */
    private Comment getCellComment(SXSSFDrawing drawing,
                                   XSSFRichTextString xssfRichTextString, short line, int column,
                                   short width, int height) {
        // The anchor takes four zero offsets, then first column, first row, second column and
        // second row, so width and height act as the end column and end row, not as sizes.
        Comment temp = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0,
                0, line, column, width, height));
        temp.setString(xssfRichTextString);
        return temp;
    }

    /**
     * Writes id in column 0 and each field's localized display name in column i + 1; a field
     * without a source property gets no cell, so its column stays empty in this row.
     */
    private void addLineNameCell(org.apache.poi.ss.usermodel.Row row, List<ListField> listFields,
                                 CellStyle style) {

        row.createCell(0).setCellValue("id");
        if (style != null) {
            row.getCell(0).setCellStyle(style);
        }
        for (int i = 0; i < listFields.size(); i++) {

            ListField attr = listFields.get(i);
            if (attr.getSrcFieldProp() != null) {
                row.createCell(i + 1).setCellValue(
                        attr.getSrcFieldProp().getDisplayName()
                                .getLocaleValue());
                if (style != null) {
                    row.getCell(i + 1).setCellStyle(style);
                }
            }
        }
    }

    /**
     * Writes id in column 0 and each field's key in column i + 1, creating a cell for every field,
     * including those without a source property.
     */
    private void addLineKeyCell(org.apache.poi.ss.usermodel.Row row, List<ListField> listFields,
                                CellStyle style) {

        row.createCell(0).setCellValue("id");
        for (int i = 0; i < listFields.size(); i++) {
            ListField attr = listFields.get(i);
            row.createCell(i + 1).setCellValue(attr.getFieldName());
            if (style != null) {
                row.getCell(i + 1).setCellStyle(style);
            }
        }
    }

    /**
     * Opens a selection list of source documents for manual order pool generation. Each check
     * shows an error and stops: no setting with status C and a data source, no data source record,
     * a disabled data source, or no field mapping. The chosen rows return to closedCallBack under
     * the manual get action id.
     */
    private void orderManual() {
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata", "id,dataconf", new QFilter[]{new QFilter("status", "=", "C")});
        if (datas == null || datas.length == 0 || datas[0].getDynamicObject("dataconf") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在“获取设置”中设置数据源。", "OrderPoolListPlugin_15", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        DynamicObject data = datas[0];
        // The data source's primary key is converted through its string form to Long.
        Long dataSouceid = Long.valueOf(data.getDynamicObject("dataconf").getPkValue().toString());

        // Cached so the manual branch of closedCallBack reads the same data source through
        // getDataSouce.
        getPageCache().put("dataconf", dataSouceid.toString());
        //数据源
        QFilter qfiltersor = new QFilter("id", "=", dataSouceid);
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,billfieldtransfer,filter_tag,enable", new QFilter[]{qfiltersor});
        if (sourfield == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在“获取设置”中设置数据源。", "OrderPoolListPlugin_15", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        boolean enable = sourfield.getBoolean("enable");
        if (!enable) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据源已禁用，请先在“获取设置”中启用数据源。", "OrderPoolListPlugin_16", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        QFilter qfilter = new QFilter("id", "=", sourfield.getLong("billfieldtransfer"));
        DynamicObjectCollection billfieldentry = QueryServiceHelper.query("mrp_billfieldtransfer", "id,srcbill.id", new QFilter[]{qfilter});


        if (billfieldentry == null || billfieldentry.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据源未设置实体字段映射，请先在[获取设置]中重新设置数据源。"
                    , "OrderPoolListPlugin_17", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        // Only the first mapping row is read; its source bill id is the entity shown in the
        // selection list.
        String entityNumber = billfieldentry.get(0).getString("srcbill.id");
        //自定义条件过滤
        String filter = sourfield.getString("filter_tag");
        FilterCondition filterCondition = new FilterCondition();
        if (!StringUtils.isBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        // Extension point under MDS_ORDER_POOL_EXT_FILTER with OrderPoolAddFilterImpl as the
        // default; the filters it returns are combined with the built filter below.
        PluginProxy<IOrderPoolAddFilter> pluginProxy = PluginProxy.create(new OrderPoolAddFilterImpl(),
                IOrderPoolAddFilter.class, "MDS_ORDER_POOL_EXT_FILTER", null);
        filterCondition.setFilter(filter);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
        // The saved condition is compiled against the source entity's metadata into a QFilter.
        fb.buildFilter(false);
        QFilter qFilter = fb.getQFilter();

        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNumber, true, 2);
        //增加组织过滤权限校验
        long currUserId = RequestContext.get().getCurrUserId();
        String mainOrg = mainType.getMainOrg();
        String orgViewScheme = OrderPoolUtil.getPermOrgViewSchemeByOrgField(mainType, mainOrg);
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId,
                orgViewScheme, BizAppServiceHelp.getAppIdByFormNum(entityNumber), entityNumber, "47150e89000000ac");
        // Without permission over every organization, the main organization field is limited to
        // the organizations the user is permitted for this form.
        if (!allPermOrgs.hasAllOrgPerm()) {
            qFilter.and(new QFilter(mainOrg, "in", allPermOrgs.getHasPermOrgs()));
        }
        List<QFilter> results = pluginProxy.callReplaceIfPresent((addFilter)->addFilter.getOrderListFilter());
        if (results != null && !results.isEmpty()) {
            for (QFilter result : results) {
                // Null filters returned by extensions are skipped.
                if (result == null) {
                    continue;
                }
                qFilter.and(result);
            }
        }
        // The list opens as mds_saleorderlistf7 with the combined filter preset.
        lsp.setFormId("mds_saleorderlistf7");
        lsp.setCloseCallBack(new CloseCallBack(this, GETORDERMANUAL));
        lsp.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(lsp);
    }


    /**
     * Opens the get-settings dialog, passing the current setting id when one exists; without one
     * the dialog opens with no id.
     */
    private void showGetSetting() {
        FormShowParameter form = new FormShowParameter();
        DynamicObject getSet = getGetSet();
        form.setFormId("mds_orderpoolsets");
        form.getOpenStyle().setShowType(ShowType.Modal);
        if (getSet != null) {
            form.setCustomParam("id", getSet.getLong("id"));
        }

        form.setCloseCallBack(new CloseCallBack(this, CLOSEDCALLBACK_GETSETTING));
        this.getView().showForm(form);
    }

    /**
     * Dispatches dialog results by action id: get settings with op 1 saves and runs the schedule,
     * manual get generates order pool rows, delivery date reports errors, invalid and unscheduled
     * date refresh, and reason reruns return with the reason cached.
     */
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSEDCALLBACK_GETSETTING.equals(actionId)) {
            Map<String, Object> csettings = (Map<String, Object>) closedCallBackEvent
                    .getReturnData();
            if (csettings == null || csettings.isEmpty()) {
                return;
            }

            Object dataConfId = csettings.get("dataconf");

            // op is read as an Integer; only 1 triggers work, and other values fall through the
            // switch.
            Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 1:
                    runGetSetting(csettings, dataConfId);
                    break;

            }
        } else if (GETORDERMANUAL.equals(actionId)) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) closedCallBackEvent
                    .getReturnData();
            if (col != null && !col.isEmpty()) {
                //调用通用方法进行订单池数据的生成
                Long dataconf = getDataSouce();

                // Selected primary keys are converted through their string form to Long ids for
                // OrderPoolDataOp.
                List<Long> ids = new ArrayList<>(col.size());
                for (ListSelectedRow data : col) {
                    ids.add(Long.valueOf(data.getPrimaryKeyValue().toString()));
                }

                // Order pool rows are generated in their own new transaction. The orders that
                // failed are shown; the list refreshes only when generation finishes without an
                // exception.
                try (TXHandle txHandle = TX.requiresNew()) {
                    OrderPoolDataOp dataOp = new OrderPoolDataOp();
                    Set<Long> successIds = new HashSet<>(ids.size());
                    Map<Long, String> errors = new HashMap<>(ids.size());
                    dataOp.start(dataconf, ids, successIds, errors);
                    if (!errors.isEmpty()) {
                        OrderPoolGetSettingUtils.showOutcome(getView(), successIds, errors);
                    }
                    getView().invokeOperation(REFRESH);
                } catch (Exception ex) {
                    String errorinfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
                    // Stack traces are cut to their first 999 characters. A KDException logs just
                    // its message. The failure is logged and shown to the user.
                    if (errorinfo != null && errorinfo.length() >= 1000) {
                        errorinfo = errorinfo.substring(0, 999);
                    }
                    if (ex instanceof KDException) {
                        errorinfo = ex.getMessage();
                    }
                    log.error(errorinfo);
                    getView().showErrorNotification(errorinfo);
                    return;
                }


            }
        } else if (SETPRODELIVERYDATE.equals(actionId)) {
            // The delivery date dialog returns its error messages; none means success and triggers
            // a refresh.
            List<String> errmsg = (List<String>) closedCallBackEvent.getReturnData();
            if (errmsg == null || errmsg.isEmpty()) {
                getView().invokeOperation(REFRESH);

            } else {
                // A single error becomes a notification; several are joined with CRLF into one
                // message box titled as a failed change.
                if (errmsg.size() <= 1) {
                    getView().showErrorNotification(errmsg.get(0));
                } else if (errmsg.size() > 1) {
                    StringBuilder errsb = new StringBuilder();
                    for (String error : errmsg) {
                        errsb.append(error).append("\r\n");
                    }
                    getView().showMessage(ResManager.loadKDString("修改失败", "OrderPoolListPlugin_18", "mmc-mds-formplugin", new Object[0]),
                            errsb.toString(), MessageTypes.Default);
                }
            }

        } else if (DATAINVALID.equals(actionId) || SETUNSCHEDULEDDATE.equals(closedCallBackEvent.getActionId())) {
            // Both the invalid reason and the unscheduled date dialogs only need the list
            // refreshed.
            getView().invokeOperation(REFRESH);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "reason") && null != closedCallBackEvent.getReturnData()) {
            // The reason is cached because the reinvoked return runs as a new operation;
            // afterDoOperation reads it back under nowreason.
            HashMap<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            getPageCache().put("nowreason", returnData.get("reason"));
            OperateOption operateOption = OperateOption.create();
            // afterconfirm lets beforeDoOperation pass the second return without opening the
            // dialog again.
            operateOption.setVariableValue("afterconfirm", "true");
            getView().invokeOperation("return", operateOption);
        }
    }


    /**
     * 展示子表单
     *
     * @param successPkIds
     */
    private void showConfDetailForm(List<Object> successPkIds) {

        // More than one row is rejected with a tip; the caller has already returned on an empty
        // list.
        if (successPkIds.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条数据。", "OrderPoolListPlugin_19", "mmc-mds-formplugin", new Object[0]));
            return;
        }

        Object pk = successPkIds.get(0);

        QFilter qFilter = new QFilter("id", "=", pk);
        DynamicObject obj = QueryServiceHelper.queryOne("mds_orderpooldata", "configuredcode", qFilter.toArray());
        // configuredcode is read as a long id; a missing row or 0 means the order has no
        // configuration, and a tip is shown instead of the form.
        long confId = 0;
        Set<Long> confIds = new HashSet<>(1);
        if (obj != null) {
            confId = obj.getLong("configuredcode");
        }
        if (confId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("无配置信息。", "OrderPoolListPlugin_20", "mmc-mds-formplugin", new Object[0]));
            return;

        }
        confIds.add(confId);

        FormShowParameter formShowParameter = new FormShowParameter();

        // The configuration view receives a one-element id set.
        formShowParameter.setFormId("mps_schsortviewconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 配置编码的ID集合
        formShowParameter.setCustomParam("configurecodeIDSet", confIds);
        getView().showForm(formShowParameter);

    }


    /**
     * Returns the first mds_orderpoolsetdata row with status C that has a data source, else null;
     * orderManual performs the same lookup inline.
     */
    private DynamicObject getGetSet() {

        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata",
                "id,dataconf",
                new QFilter[]{new QFilter("status", "=", "C")});
        if (datas == null || datas.length == 0 || datas[0].getDynamicObject("dataconf") == null) {
            return null;
        }
        return datas[0];


    }

    /**
     * Prefers the data source id cached by orderManual; without it, falls back to the saved
     * setting, and returns 0 when neither exists. Example: a cached 123 returns 123 without a
     * query.
     */
    private Long getDataSouce() {

        Long dataconfid = 0L;
        String dataconfStr = getPageCache().get("dataconf");
        if (StringUtils.isBlank(dataconfStr)) {
            DynamicObject getSet = getGetSet();
            if (getSet == null || getSet.getDynamicObject("dataconf") == null) {
                return dataconfid;
            }
            return getSet.getDynamicObject("dataconf").getLong("id");
        }
        dataconfid = Long.valueOf(dataconfStr);

        return dataconfid;

    }

    /**
     * 设置之前复制从前端向后端获取载体
     *
     * @param o
     * @param csetting
     * @param dataConfId
     */
    public void setCalSettings(DynamicObject o, Map<String, Object> csetting, Object dataConfId) {

        // Copies the dialog's schedule fields onto the setting record. CalcuColumns.isWeek picks
        // weekly or monthly: the chosen day expression is built and the other blanked. Status is
        // forced to C so getGetSet and orderManual find this record.
        o.set("runningtype", csetting.get("runningtype"));

        o.set("predtime", csetting.get("predtime"));
        o.set("losedate", csetting.get("losedate"));
        o.set("repeattype", csetting.get("repeattype"));
        o.set("repeat", csetting.get("repeat"));


        o.set("dataconf", dataConfId);
        if (CalcuColumns.isWeek(csetting)) {
            o.set("daysofweek", CalcuColumns.createExp("daysofweek", csetting));
            o.set("daysofmon", "");
        } else {
            o.set("daysofmon", CalcuColumns.createExp("daysofmon", csetting));
            o.set("daysofweek", "");
        }
        o.set("status", "C");

    }

    /**
     * Saves the dialog's settings and dispatches the get task. The data source is checked for
     * existence and enablement before anything is written; the first status C setting is updated,
     * or a new one is created when none exists.
     */
    private void runGetSetting(Map<String, Object> csetting, Object dataConfId) {
        DynamicObject[] datas = BusinessDataServiceHelper.load("mds_orderpoolsetdata",
                OrderPoolGetSettingUtils.getSelectProperties(),
                new QFilter[]{new QFilter("status", "=", "C")});
        DynamicObject data = null;
        //增加数据源禁用启用判断
        QFilter qfiltersor = new QFilter("id", "=", dataConfId);
        DynamicObject sourfield = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,enable", new QFilter[]{qfiltersor});
        if (sourfield == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先在“获取设置”中设置数据源。",
                    "OrderPoolListPlugin_15", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        boolean enable = sourfield.getBoolean("enable");
        if (!enable) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据源已禁用，请先在“获取设置”中启用数据源。",
                    "OrderPoolListPlugin_16", "mmc-mds-formplugin", new Object[0]));
            return;

        }

        if (datas == null || datas.length == 0) {
            //新增
            data = BusinessDataServiceHelper.newDynamicObject("mds_orderpoolsetdata");
        } else {
            data = datas[0];
        }

        setCalSettings(data, csetting, dataConfId);
        SaveServiceHelper.save(new DynamicObject[]{data});

        runSgl(data);
    }

    /**
     * The utility returns an error text, blank on success; an error is shown without refreshing,
     * otherwise a success notice is followed by a list refresh.
     */
    private void runSgl(DynamicObject data) {
        String result = OrderPoolGetSettingUtils.runSgl(data);
        if (StringUtils.isNotBlank(result)) {
            this.getView().showErrorNotification(result);
            return;
        }
        getView().showSuccessNotification(
                ResManager.loadKDString("获取任务分发成功。", "OrderPoolListPlugin_21", "mmc-mds-formplugin", new Object[0]));
        getView().invokeOperation(REFRESH);

    }
}
