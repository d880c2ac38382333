/* Stand-in of the host platform's log. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);
}
