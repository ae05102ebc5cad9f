/*
 * Keeps one Dagger AppComponent per process, built from a Context by init; getComponent returns
 * null until init has run, and a second init replaces the component.
 */
package tap.unclege.autoclick.autotap.di;

import android.content.Context;

import dagger.BindsInstance;
import dagger.Component;
import tap.unclege.autoclick.autotap.event.PluginEventController;

/**
 * Holds the process's Dagger component; MainApplication builds it in the main and plugin
 * processes.
 */
public enum AppInitializer {
    INSTANCE;

    private AppComponent mComponent;

    public void init(Context context) {
        mComponent = DaggerAppInitializer_AppComponent.factory().create(context);
    }

    public AppComponent getComponent() {
        return mComponent;
    }

    @Component
    public interface AppComponent {

        void inject(PluginEventController controller);

        @Component.Factory
        interface Factory {
            AppComponent create(@BindsInstance Context context);
        }
    }
}
