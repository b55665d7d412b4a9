/*
 * Drives forecast-calculation bills of mds_forecastcal from their list. The calculatesetting
 * operation locks the single selected bill and opens the mds_forecastcalset form as a modal
 * dialog. closedCallBack receives that form's return map, saves the settings onto the selected
 * bills and, for the running action, runs them. Running replaces a bill's schedule job and plan,
 * then either dispatches the job at once or enables the schedule, and stores the new ids and
 * statuses on the bill. The suspend operation marks each eligible selected bill STOP and removes
 * its schedule tasks. Each path holds a per-bill lock named by an operation key and releases it
 * before it ends.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 *预测计算列表插件
 */
public class ForecastCalListPlugin extends AbstractListPlugin {

    /**
     * Field keys of the forecast-calculation bill; several are also keys in the map returned by
     * the settings form.
     */
    public final static String CO_TOOLBAR = "toolbarap";
    public final static String CO_DAYSOFMON = "daysofmon";
    public final static String CO_DAYSOFWEEK = "daysofweek";
    public final static String CO_JOBID = "jobid";
    public final static String CO_LOSEDATE = "losedate";
    public final static String CO_NUMBER = "number";
    public final static String CO_BILLNO = "billno";
    public final static String CO_PLANID = "planid";
    public final static String CO_PREDTIME = "predtime";

    public final static String CO_REPEAT = "repeat";
    public final static String CO_REPEATTYPE = "repeattype";
    public final static String CO_RUNNINGTYPE = "runningtype";

    /**
     * OPCALCULATING and OPTERMINATION serve only as lock names for running and stopping;
     * OPCALCULATESETTING names the lock held while the settings dialog is open.
     */
    public final static String OPCALCULATING = "calculating";
    public final static String OPTERMINATION = "tblstop";
    public final static String OPCALCULATESETTING = "calculatesetting";

    public final static String MDS_FORECASTCAL = "mds_forecastcal";
    public final static String MDS_FORECASTCALSET = "mds_forecastcalset";
    /**
     * Key in the settings form's return map whose value is one of the action codes below.
     */
    public final static String OP = "op";
    /**
     * Running-type value that makes runSgl dispatch the job immediately instead of enabling the
     * schedule.
     */
    public final static String RTIMD = "0";

    public final static int RUNNING = 1;
    public final static int SAVE = 0;
    public final static int CANCEL = 2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{CO_TOOLBAR});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operatekey = afterDoOperationEventArgs.getOperateKey();
        // This operation key only refreshes the view.
        if("calculatlistsing".equals(operatekey)){
            this.getView().updateView();
        }else if("calculatesetting".equals(operatekey)){
            setCalculatesetting();
        }else if("suspend".equals(operatekey)){
            // The DAOs come from the executor's object factory and are passed down so each stopped
            // row uses the same pair.
            ScheduleDao scheduleDao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
            TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
            termination(scheduleDao,tdao);
        }
    }

    /**
     * 运算设置
     */
    private void setCalculatesetting(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection srows =
                list.getSelectedRows();
        // No selection does nothing; more than one selected row is refused with an error.
        if(srows != null && !srows.isEmpty()){
            if(srows.size()>1){
                this.getView().showErrorNotification(ResManager.loadKDString("每一次只能选择一行数据进行设置。",
                        "ForecastCalListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                return;
            }
            Object pk =srows.get(0).getPrimaryKeyValue();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, MDS_FORECASTCAL);
            // The lock stays held while the modal is open and is released in closedCallBack; if it
            // cannot be taken, the form is not opened.
            boolean runlock = ForecastCalUtil.createLock(MDS_FORECASTCAL, OPCALCULATESETTING, pk.toString());

            if(runlock){
                this.showForm(this,this.getView(),ForecastCalUtil.getSetParamsByScheme(obj,"1"));
            }

        }
    }

    /**
     * 打开Form表单
     */
    public void showForm(IFormPlugin plugin, IFormView view, Map<String, Object> customParam){
        FormShowParameter form = new FormShowParameter();
        form.setFormId(MDS_FORECASTCALSET);
        form.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key routes the dialog's close to closedCallBack of the given plugin.
        form.setCloseCallBack(new CloseCallBack(plugin, "closedcallback"));
        form.setCustomParams(customParam);
        view.showForm(form);
    }



    private void termination(ScheduleDao scheduleDao, TaskDao tdao){
        disableJobAndPlan(ForecastCalListPlugin.selectedData(this.getView()),scheduleDao,tdao);
    }

    private void disableJobAndPlan(DynamicObject[] query, ScheduleDao scheduleDao, TaskDao tdao){
        if(ForecastCalUtil.isEmpty(query)) {
            return ;
        }
        // Collects one tip per refused row; stopped rows add nothing, and the whole list goes to
        // showStopTip together with the queried rows.
        List<Map<String, String>> operations = new ArrayList<Map<String, String>>(10);
        for (DynamicObject o : query) {
            Map<String, String> tip = disableSingleJob(o,scheduleDao,tdao);
            if(tip !=null){
                operations.add(tip);
            }
        }
        ForecastCalUtil.showStopTip(this.getView(),operations,query);
    }

    private Map<String,String> disableSingleJob(DynamicObject sig, ScheduleDao sdao, TaskDao tdao) {
        if(sig == null){
            return null;
        }
        String billstatus = sig.getString("status");
        String calcstatus = sig.getString("calstatus");
        String number = sig.getString(CO_NUMBER);
        // Holds at most one entry: the bill number mapped to the reason the row was refused.
        Map<String, String> sigtip = new HashMap<String, String>(1);
        String pkValue = sig.getPkValue().toString();
        // Checks run in order: lock, bill status must be PLAN, calc status must be neither STOP
        // nor ERROR. Each refusal after the lock releases it before returning.
        boolean createLock = ForecastCalUtil.createLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
        if(!createLock){
            sigtip.put(number,ResManager.loadKDString("当前单据正在被其他用户编辑，请稍后再试。",
                    "ForecastCalListPlugin_1", "mmc-mds-formplugin", new Object[0]));
            return sigtip;
        }
        if (!ForecastCalUtil.Billstatus.PLAN.getCode().equals(billstatus)) {
            sigtip.put(number,ResManager.loadKDString("非计划状态不能进行终止操作。",
                    "ForecastCalListPlugin_2", "mmc-mds-formplugin", new Object[0]));
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
            return sigtip;
        }
        if (ForecastCalUtil.CalcStatus.STOP.getCode().equals(calcstatus)) {
            sigtip.put(number,ResManager.loadKDString("计算状态为终止时不能进行终止操作。",
                    "ForecastCalListPlugin_3", "mmc-mds-formplugin", new Object[0]));
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
            return sigtip;
        }
        if (ForecastCalUtil.CalcStatus.ERROR.getCode().equals(calcstatus)) {
            sigtip.put(number,ResManager.loadKDString("计算状态为错误时不能进行终止操作。",
                    "ForecastCalListPlugin_4", "mmc-mds-formplugin", new Object[0]));
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
            return sigtip;
        }
        // Stopping writes the calculation status STOP and takes down the runs and the schedule of
        // the row's plan. The list is refreshed after each stopped row.
        sig.set("calstatus", ForecastCalUtil.CalcStatus.STOP.getCode());
        SaveServiceHelper.update(sig);
        String planId = sig.getString(CO_PLANID);
        // Schedule tasks are removed and the schedule disabled only when the bill records a plan
        // id.
        if(!planId.isEmpty()){
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
        }
        ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPTERMINATION, pkValue);
        BillList list = this.getView().getControl("billlistap");
        list.refresh();
        return null;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {

        // Whether the dialog returned settings or not, the setting lock is released for the first
        // selected row. This relies on the list selection still being the row that opened the
        // dialog.
        Map<String,Object> csettings =(Map<String,Object>)closed.getReturnData();
        BillList list = this.getView().getControl("billlistap");
        if(csettings !=null &&!csettings.isEmpty()){
            Integer action = (Integer)csettings.get(OP);
            // SAVE only saves the settings. RUNNING saves and then calls run with null, so runSgl
            // does not save again. Any other action only releases the lock and refreshes.
            switch (action){
                case SAVE:
                    save(csettings);
                    break;
                case RUNNING:
                    save(csettings);
                    run(null);
                    break;
                default:
                    break;
            }
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATESETTING,
                    list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
            this.getView().updateView();
        }else{
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATESETTING,
                    list.getSelectedRows().get(0).getPrimaryKeyValue().toString());
        }
    }

    private void save(Map<String,Object> csetting){
        DynamicObject[] selectedData = ForecastCalListPlugin.selectedData(this.getView());
        // The same settings go onto every selected row, and each row is saved on its own. The week
        // and month expressions exclude each other: whichever is not used is set to an empty
        // string.
        for (DynamicObject o : selectedData) {
            o.set(CO_RUNNINGTYPE,csetting.get(CO_RUNNINGTYPE));
            o.set(CO_PREDTIME,csetting.get(CO_PREDTIME));
            o.set(CO_LOSEDATE,csetting.get(CO_LOSEDATE));
            o.set(CO_REPEATTYPE,csetting.get(CO_REPEATTYPE));
            o.set(CO_REPEAT,csetting.get(CO_REPEAT));
            if(ForecastCalUtil.isWeek(csetting)){
                o.set(CO_DAYSOFWEEK,ForecastCalUtil.createExp(CO_DAYSOFWEEK,csetting));
                o.set(CO_DAYSOFMON,"");
            }else{
                o.set(CO_DAYSOFMON,ForecastCalUtil.createExp(CO_DAYSOFMON,csetting));
                o.set(CO_DAYSOFWEEK,"");
            }
            SaveServiceHelper.save(new DynamicObject []{o});
        }
    }

    private void run(Map<String,Object> csettings){
        DynamicObject[] selData = ForecastCalListPlugin.selectedData(this.getView());
        if (ForecastCalUtil.isEmpty(selData)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ForecastCalListPlugin_5", "mmc-mds-formplugin", new Object[0]));
            return;
        }
        // Null settings mean they were already saved by the caller, so runSgl skips saving.
        boolean saved =false;
        if(csettings ==null){
            saved =true;
        }
        Map<String,String> errors = new HashMap<String, String>();
        for (DynamicObject t : selData) {
            // An empty string means the row ran; any other text is its error, keyed by bill
            // number.
            String runSgl = runSgl(saved, t, csettings);
            if(!"".equals(runSgl)){
                errors.put(t.getString(CO_NUMBER),runSgl);
            }
        }
        ForecastCalUtil.showCalcErr(this.getView(),errors,selData.length);
    }

    /**
     * 对每一条数据进行 执行
     */
    private String runSgl(boolean saved,DynamicObject task,Map<String,Object> csettings) {
        // The run lock is per bill and is released in the finally below, whatever the outcome.
        boolean createLock = ForecastCalUtil.createLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());
        if(!createLock){
            return ResManager.loadKDString("当前单据正在被其他用户编辑，请稍后再试。",
                    "ForecastCalListPlugin_1", "mmc-mds-formplugin", new Object[0]);
        }
        try {
            // When settings are passed, save writes them onto all selected rows, not only this
            // task.
            if(!saved){
                save(csettings);
            }
            String rt = task.getString(CO_RUNNINGTYPE);
            // An empty running type means no settings were ever saved, so the run is refused.
            if(rt != null && !"".equals(rt)){
                Date losedate = task.getDate(CO_LOSEDATE);
                // The expiry date is compared with this moment minus one day through
                // DateUtil.comp; when comp returns true the run is refused before any schedule
                // object is touched.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DAY_OF_MONTH,-1);
                if(losedate != null&&DateUtil.comp(c.getTime(),losedate)){
                    return ResManager.loadKDString("计算请求任务执行失败，任务已失效。",
                            "ForecastCalListPlugin_7", "mmc-mds-formplugin", new Object[0]);
                }
                JobDispatcherProxy jdp = new JobDispatcherProxy();
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
                TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
                String planId = task.getString(CO_PLANID);
                // Any earlier plan's tasks, schedule and plan are taken down before the new job
                // and plan replace it in planid.
                if(!planId.isEmpty()){
                    tdao.deleteTaskByScheduleId(planId);
                    sdao.disableSchedule(planId);
                    jdp.deletePlan(planId);
                }
                JobInfo jobInfo = ForecastCalUtil.initJobInfo(task,0,CO_NUMBER);
                String jobId = jdp.createJob(jobInfo);
                // The job id, plan id and statuses are set on the task in memory and reach the
                // database only through the update at the end.
                task.set(CO_JOBID,jobId);
                PlanInfo planInfo = ForecastCalUtil.initPlanInfo(jobId, task);
                planId = jdp.createPlan(planInfo);
                // createPlan is tried up to three times until the schedule store reports the plan;
                // if it never does, the run ends with an error.
                boolean isSuccess = sdao.existed(planId);
                // Each retry overwrites planId, so only the last created plan id is checked and
                // stored: the first call plus retries at tries 1 and 2 make three attempts.
                for(int tries = 1; !isSuccess && tries < 3; tries++){
                    planId = jdp.createPlan(planInfo);
                    isSuccess = sdao.existed(planId);
                }
                if(!isSuccess){
                    return ResManager.loadKDString("计算请求任务执行失败，调度计划创建失败。",
                            "ForecastCalListPlugin_8", "mmc-mds-formplugin", new Object[0]);
                }
                task.set(CO_PLANID, planId);
                task.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                // Running type 0 marks the calculation RUNNING and dispatches the job now; any
                // other type marks it WAIT and enables the schedule and the job for the scheduler.
                if(!RTIMD.equals(rt)){
                    task.set("calstatus", ForecastCalUtil.CalcStatus.WAIT.getCode());
                }else{
                    task.set("calstatus", ForecastCalUtil.CalcStatus.RUNNING.getCode());
                }
                if(RTIMD.equals(rt)){
                    JobClient.dispatch(jobInfo);
                }else{
                    scheduleManager.enableSchedule(planId);
                    scheduleManager.enableJob(jobId);
                }
                // On any early return before this line the new job and plan ids are not saved on
                // the bill.
                SaveServiceHelper.update(new DynamicObject[]{task});
            }else{
                return ResManager.loadKDString("计算请求任务执行失败，请先进行运算设置。",
                        "ForecastCalListPlugin_6", "mmc-mds-formplugin", new Object[0]);
            }
            return "";
        } finally {
            ForecastCalUtil.releaseLock(MDS_FORECASTCAL, OPCALCULATING, task.getPkValue().toString());
        }
    }

    /**
     * Reloads each selected row by primary key from the list's own entity, one load per row. An
     * empty selection gives an empty array, not null.
     */
    public static DynamicObject[] selectedData(IFormView view) {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        String entityName = list.getEntityType().getName();
        if(!rows.isEmpty()){
            DynamicObject[] cc = new DynamicObject[rows.size()];
            for(int i=0;i<rows.size();i++){
                Object pk =rows.get(i).getPrimaryKeyValue();
                cc[i] = BusinessDataServiceHelper.loadSingle(pk, entityName);
            }
            return cc;
        }

        return new DynamicObject[]{};
    }
}
