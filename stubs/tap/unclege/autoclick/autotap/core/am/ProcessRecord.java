// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.am;

/**
 * The host's record of a started plugin process.
 */
public class ProcessRecord {
    final String packageName;
    final String processName;
    final int startFlag;
    final long startTime = System.currentTimeMillis();

    ProcessRecord(String packageName, String processName, int startFlag) {
        this.packageName = packageName;
        this.processName = processName;
        this.startFlag = startFlag;
    }

    public String dump() {
        return String.format("ProcessRecord{package=%s, process=%s, startFlag=%d, startTime=%d}",
                packageName, processName, startFlag, startTime);
    }
}
