package tap.unclege.autoclick.autotap.process;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's memory figures and releases the memory held by other apps' background
 * processes.
 */
public class MemoryProbe {
    private final ActivityManager activityManager;

    public MemoryProbe(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Bytes (total PSS) held by the processes that releaseMemory stops.
     */
    public long getReleasableMemory() {
        List<ActivityManager.RunningAppProcessInfo> processes = getReleasableProcesses();
        int[] pids = new int[processes.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = processes.get(i).pid;
        }
        long bytes = 0;
        // No figures (null) count as nothing releasable.
        Debug.MemoryInfo[] memoryInfos = pids.length > 0 ? activityManager.getProcessMemoryInfo(pids) : null;
        if (memoryInfos != null) {
            for (Debug.MemoryInfo memoryInfo : memoryInfos) {
                bytes += memoryInfo.getTotalPss() * 1024L;
            }
        }
        return bytes;
    }

    public void releaseMemory() {
        for (ActivityManager.RunningAppProcessInfo process : getReleasableProcesses()) {
            for (String packageName : process.pkgList) {
                activityManager.killBackgroundProcesses(packageName);
            }
        }
    }

    /**
     * Other apps' processes the system may stop: those no more important than a background
     * service (the user sees none of them).
     */
    private List<ActivityManager.RunningAppProcessInfo> getReleasableProcesses() {
        List<ActivityManager.RunningAppProcessInfo> releasable = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> running = activityManager.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                if (process.uid != Process.myUid() && process.pkgList != null
                        && process.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    releasable.add(process);
                }
            }
        }
        return releasable;
    }
}
