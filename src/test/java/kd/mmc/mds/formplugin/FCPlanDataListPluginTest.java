/*
 * Checks that the plan data list opens the snapshot log and the sync plan log lists as new tabs
 * once those operations succeed, and opens nothing when an operation fails. Each test opens the
 * list in a fresh HostSession, then either runs operations as shell commands or calls the list's
 * first plugin directly with a failed result.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.FormView;

/**
 * The plan data list opens the snapshot and sync logs after their operations.
 */
class FCPlanDataListPluginTest {

    private final HostSession host = new HostSession();

    @Test
    void logOperationsOpenTheirListsInANewTab() {
        host.run("list mds_plandata");
        String shown = host.run("op fastphotolog", "op syncplanlog", "op refresh");
        assertTrue(shown.contains("form shown: list mds_fastphotolog (MainNewTabPage)"), shown);
        assertTrue(shown.contains("form shown: list mds_syncplanlog (MainNewTabPage)"), shown);
        // Two "form shown" lines split the text into three parts, so this proves the refresh
        // operation opened no third form.
        assertEquals(2, shown.split("form shown").length - 1, shown);
    }

    @Test
    void failedOperationOpensNothing() {
        host.run("list mds_plandata");
        FormView list = host.shell().getCurrent();
        // The plugin is called directly so that the operation result can be a failure, which the
        // shell's op command does not produce here.
        list.getPlugins().get(0).afterDoOperation(
                new AfterDoOperationEventArgs(new FormOperate("fastphotolog", null), OperationResult.failure("refused")));
        assertEquals(List.of(), FormView.drainOutput());
    }
}
