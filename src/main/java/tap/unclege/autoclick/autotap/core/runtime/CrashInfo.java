package tap.unclege.autoclick.autotap.core.runtime;

/**
 * Where a crash happened: the process, the method that was running and its arguments.
 */
public class CrashInfo {
    public final String process;
    public final String method;
    public final String args;

    public CrashInfo(String process, String method, String args) {
        this.process = process;
        this.method = method;
        this.args = args;
    }
}
