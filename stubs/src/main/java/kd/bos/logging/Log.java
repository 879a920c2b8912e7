// Stands in for the ERP platform's log interface ("{}" placeholders).
package kd.bos.logging;

public interface Log {

    void info(String s);

    void info(String s, Object... args);

    void error(String s);

    void error(String s, Object... args);

    void error(Throwable t);
}
