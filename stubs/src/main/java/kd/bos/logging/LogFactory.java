// Stand-in of the host platform (not the platform): logs to standard error; info lines only with -Dmds.log=true.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        boolean verbose = Boolean.getBoolean("mds.log");
        return new Log() {
            @Override
            public void info(String message) {
                if (verbose) {
                    System.err.println("INFO " + name + ": " + message);
                }
            }

            // Throwables print as their toString only, without the stack trace the platform's log
            // records.
            @Override
            public void info(String message, Throwable t) {
                info(message + " " + t);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                error(message + " " + t);
            }
        };
    }
}
