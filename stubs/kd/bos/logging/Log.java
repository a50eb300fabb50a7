package kd.bos.logging;

/**
 * Stand-in for the platform's log: writes to standard error.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Always true in this stub; the platform's log answers by its configured level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String text) {
        System.err.println("INFO " + name + " - " + text);
    }

    /** Each "{}" in the pattern takes the next argument. */
    public void info(String pattern, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        info(text.append(pattern.substring(from)).toString());
    }

    public void error(String text, Throwable e) {
        System.err.println("ERROR " + name + " - " + text + ": " + e);
    }
}
