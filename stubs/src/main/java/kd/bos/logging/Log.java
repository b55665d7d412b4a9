// Stand-in of the host platform (not the platform): a log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
