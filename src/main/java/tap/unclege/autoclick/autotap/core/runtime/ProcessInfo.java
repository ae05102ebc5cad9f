package tap.unclege.autoclick.autotap.core.runtime;

import android.app.Application;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;

import tap.unclege.autoclick.autotap.core.ActivityProvider;

/**
 * The name and kind of this process. The main process carries the app's own package name, the
 * app's other processes "package:suffix", and a process the host started for a plugin carries the
 * plugin's process name (for example "com.rockbite.deeptown").
 */
public class ProcessInfo {

    public static String getProcessName() {
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Process.myProcessName() : null;
        if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name)) {
            name = readCmdline();
        }
        return name;
    }

    public static boolean isMainProcess() {
        return ActivityProvider.getInstance().getPackageName().equals(getProcessName());
    }

    public static boolean isPluginProcess() {
        String appPackage = ActivityProvider.getInstance().getPackageName();
        String name = getProcessName();
        return !TextUtils.isEmpty(name) && !name.equals(appPackage) && !name.startsWith(appPackage + ":");
    }

    private static String readCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            int len = in.read(buf);
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end);
        } catch (IOException e) {
            return "";
        }
    }
}
