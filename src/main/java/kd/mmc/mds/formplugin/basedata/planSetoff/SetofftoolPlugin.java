/*
 * Starts set-off for the records that a successful setoff operation returns. After entry edits it
 * marks the form changed, so a later setoff asks for a save first.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;

public class SetofftoolPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs ae) {
		super.afterDoOperation(ae);
		if ("setoff".equals(ae.getOperateKey())) {
			// Unsaved changes stop the run: the operation has already succeeded, but no set-off is
			// executed.
			if (this.getModel().getDataChanged()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存，再开始冲减。", "SetofftoolPlugin_0", "mmc-mds-formplugin"));
				return;
			}
			final List<Long> ids = new ArrayList<>(100);
			for (final Object objid: ae.getOperationResult().getSuccessPkIds()) {
				// Success primary keys are cast to Long, and nothing runs when none succeeded.
				ids.add((Long)objid);
			}
			if (!ids.isEmpty()) {
				FNSetoffExecUtil.exec(ids, this.getView());
			}

		} else if ("newentry".equals(ae.getOperateKey())
				|| "insertentry".equals(ae.getOperateKey())
				|| "deleteentry".equals(ae.getOperateKey())) {
			this.getModel().setDataChanged(true);
		}
	}
}
