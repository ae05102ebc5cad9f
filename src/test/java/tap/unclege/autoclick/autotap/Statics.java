package tap.unclege.autoclick.autotap;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.event.PluginEventController;

/** Process-wide state that outlives one Robolectric test (each test has a new application). */
public final class Statics {

    private Statics() {
    }

    public static void reset() throws Exception {
        // The controller keeps the first context for the process.
        set(PluginEventController.class, "sInstance", null);
        // Butterknife drops clicks until a posted task re-enables them; a test may end before it runs.
        set(DebouncingOnClickListener.class, "enabled", true);
        // The host stand-in keeps its installed packages for the process.
        PackageHelper.getInstance().setInstalled("com.rockbite.deeptown", false);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
