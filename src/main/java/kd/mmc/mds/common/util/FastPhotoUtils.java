package kd.mmc.mds.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Snapshots of a version's plan data: its mds_plandata records copied into the history records
 * (mds_mdsplandatahistory) with a log record (mds_fastphotolog), now or by a schedule. The settings are those the
 * snapshot dialog (mds_fastphotoset) returns: fcvrnnumId (the version), runningtype, and for a schedule predtime,
 * losedate, repeattype and daysofweek or daysofmon.
 */
public class FastPhotoUtils {

    private static final String[] ENTRIES = {"dateentity", "entryentity"};

    public static void runFastPhotoImediatly(Map<String, Object> settings) {
        Object versionId = settings.get("fcvrnnumId");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mds_fastphotolog");
        log.set("fcvrnnum", versionId);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        for (DynamicObject plan : BusinessDataServiceHelper.load("mds_plandata", "billno, fcvrnnum, billstatus, dateentity, entryentity",
                new QFilter[] {new QFilter("fcvrnnum", "=", versionId)})) {
            DynamicObject history = BusinessDataServiceHelper.newDynamicObject("mds_mdsplandatahistory");
            copy(plan, history);
            history.set("fastphotolog", log);
            for (String entry : ENTRIES) {
                DynamicObjectCollection rows = history.getDynamicObjectCollection(entry);
                plan.getDynamicObjectCollection(entry).forEach(row -> copy(row, rows.addNew()));
            }
            SaveServiceHelper.save(new DynamicObject[] {history});
            // the copied rows have their ids now: a copied child's pid becomes the id of its copied parent
            DynamicObjectCollection rows = plan.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection copies = history.getDynamicObjectCollection("entryentity");
            Map<Object, Object> ids = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                ids.put(rows.get(i).getPkValue(), copies.get(i).getPkValue());
            }
            copies.stream().filter(row -> ids.containsKey(row.get("pid"))).forEach(row -> row.set("pid", ids.get(row.get("pid"))));
            SaveServiceHelper.save(new DynamicObject[] {history});
        }
    }

    /**
     * A job that takes the snapshot with the settings (FastPhotoTask); gives its id.
     */
    public static String createJob(Map<String, Object> settings) {
        return new JobDispatcherProxy().createJob(ForecastCalUtil.initJobInfo("fastphoto " + settings.get("fcvrnnumId"),
                FastPhotoTask.class.getName(), new HashMap<>(settings)));
    }

    /**
     * The plan that runs the job by the settings' schedule; gives its id.
     */
    public static String createPlan(String jobId, Map<String, Object> settings) {
        return new JobDispatcherProxy().createPlan(ForecastCalUtil.initPlanInfo(jobId, settings));
    }

    /** Copies the values of the source's fields (entries aside) to the fields of the same name, the id aside. */
    private static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property.getName());
            if (!"id".equals(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                target.set(property.getName(), value);
            }
        }
    }
}
