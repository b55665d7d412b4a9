package kd.mmc.mds.formplugin;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;

import kd.bos.host.Shell;

/**
 * A shell session on a fresh in-memory database: runs commands as a user would and gives what the host showed.
 */
public class HostSession {

    private final Shell shell = new Shell(new PrintStream(OutputStream.nullOutputStream()));

    public HostSession() {
        System.setProperty("mds.db.url", "jdbc:h2:mem:t" + UUID.randomUUID());
    }

    /** Runs the commands; gives the shown lines of all of them, one a line. */
    public String run(String... commands) {
        StringBuilder shown = new StringBuilder();
        for (String command : commands) {
            shell.execute(command).forEach(line -> shown.append(line).append('\n'));
        }
        return shown.toString();
    }

    public Shell shell() {
        return shell;
    }
}
