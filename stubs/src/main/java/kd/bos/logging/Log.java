// Stand-in for the host platform's interface: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);
}
