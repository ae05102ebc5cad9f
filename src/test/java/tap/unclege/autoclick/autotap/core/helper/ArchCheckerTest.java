/*
 * Builds small apks on the fly and checks ArchChecker's answers against them, with ShadowBuild
 * setting the device's ABI list.
 */
package tap.unclege.autoclick.autotap.core.helper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The apk ABI rules behind the 64-bit prompts and the x86 GMS choice. */
@RunWith(RobolectricTestRunner.class)
public class ArchCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a zip holding classes.dex plus one empty entry per given path; only the entry names
     * matter to these checks.
     */
    private String apk(String... entries) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
        return file.getPath();
    }

    @Test
    public void requires64BitOnlyWhenAllLibrariesAre64Bit() throws IOException {
        assertTrue(ArchChecker.requires64Bit(apk("lib/arm64-v8a/a.so", "lib/x86_64/a.so")));
        // One 32-bit library is enough to make 64-bit optional.
        assertFalse(ArchChecker.requires64Bit(apk("lib/arm64-v8a/a.so", "lib/armeabi-v7a/a.so")));
        // A library path outside the top-level lib folder does not count.
        assertFalse(ArchChecker.requires64Bit(apk("assets/lib/arm64-v8a/a.so")));
        // An unreadable apk needs nothing.
        assertFalse(ArchChecker.requires64Bit(tmp.newFile().getPath()));
        assertFalse(ArchChecker.requires64Bit(null));
    }

    @Test
    public void compatibleApkMatchesOneOfTheDeviceAbis() throws IOException {
        ShadowBuild.setSupportedAbis(new String[]{"x86", "armeabi-v7a"});
        assertTrue(ArchChecker.isX86Device());
        assertTrue(ArchChecker.isCompatibleApk(apk("lib/armeabi-v7a/a.so")));
        // An apk without native libraries, or an unreadable one, fits any device.
        assertTrue(ArchChecker.isCompatibleApk(apk()));
        assertTrue(ArchChecker.isCompatibleApk(tmp.newFile().getPath()));
        // Neither arm64-v8a nor mips is among x86 and armeabi-v7a, so no library matches.
        assertFalse(ArchChecker.isCompatibleApk(apk("lib/arm64-v8a/a.so", "lib/mips/a.so")));

        // An arm64-only list makes the device non-x86, and arm64 libraries then match.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        assertFalse(ArchChecker.isX86Device());
        assertTrue(ArchChecker.isCompatibleApk(apk("lib/arm64-v8a/a.so")));
    }
}
