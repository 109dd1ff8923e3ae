// Stand-in for the host platform's Log: a logger taking "{}" placeholders and a trailing Throwable.
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    boolean isInfoEnabled();

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
