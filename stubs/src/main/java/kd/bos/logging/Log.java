// Stand-in for the host platform's interface: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    /** A message whose {} placeholders take the arguments in turn. */
    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);

    /** A message whose {} placeholders take the arguments in turn. */
    void error(String format, Object... args);
}
