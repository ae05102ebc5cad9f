package tap.unclege.autoclick.autotap.core.helper;

import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads which ABIs an apk's native libraries (lib/&lt;abi&gt;/...) are built for.
 */
public class ArchChecker {

    private static final Set<String> ABIS_64 = new HashSet<>(Arrays.asList("arm64-v8a", "x86_64", "mips64"));

    /**
     * True when the apk has native libraries for 64-bit ABIs only. An apk without native
     * libraries, or one that cannot be read, needs nothing.
     */
    public static boolean requires64Bit(String apkPath) {
        Set<String> abis = readAbis(apkPath);
        return !abis.isEmpty() && ABIS_64.containsAll(abis);
    }

    /**
     * True when the apk has no native libraries, cannot be read, or has libraries for one of this
     * device's ABIs.
     */
    public static boolean isCompatibleApk(String apkPath) {
        Set<String> abis = readAbis(apkPath);
        if (abis.isEmpty()) {
            return true;
        }
        for (String abi : deviceAbis()) {
            if (abis.contains(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the device's primary ABI is an x86 one.
     */
    public static boolean isX86Device() {
        return deviceAbis()[0].startsWith("x86");
    }

    private static String[] deviceAbis() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS : new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    private static Set<String> readAbis(String apkPath) {
        Set<String> abis = new HashSet<>();
        try (ZipFile zip = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String[] parts = entries.nextElement().getName().split("/");
                if (parts.length == 3 && parts[0].equals("lib")) {
                    abis.add(parts[1]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // unreadable apk: no native libraries known
        }
        return abis;
    }
}
