/*
 * Adds two follow-up actions to a list's toolbar operations. After a successful fastphotolog
 * operation it opens the mds_fastphotolog list, and after a successful syncplanlog operation it
 * opens the mds_syncplanlog list. Each list opens in a new main tab. A failed operation, or any
 * other operation key, opens nothing.
 */
package kd.mmc.mds.formplugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class FCPlanDataListPlugin extends AbstractListPlugin {

    private static final String OP_FAST_PHOTO_LOG = "fastphotolog";

    private static final String OP_SYNC_PLAN_LOG = "syncplanlog";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The key is checked before the result, so isSuccess is read only for the two operation
        // keys this plugin handles.
        if (OP_FAST_PHOTO_LOG.equals(operateKey) && operationResult.isSuccess()) {
            showFastPhotoLog();
        } else if (OP_SYNC_PLAN_LOG.equals(operateKey) && operationResult.isSuccess()) {
            showSyncPlanLog();
        }
    }

    private void showFastPhotoLog() {
        // Both show methods build the same parameter and differ only in the bill form id, so the
        // current list stays open beside the new tab.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_fastphotolog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private void showSyncPlanLog() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_syncplanlog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
