package tap.unclege.autoclick.autotap.event;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import io.mattcarroll.hover.HoverMenu;
import io.mattcarroll.hover.HoverView;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.widget.FloatingTabView;

/**
 * The floating tab and, when expanded, the settings view. A tap on the tab goes to the controller,
 * or opens the settings while no setting is active; a long press opens them too.
 */
public class EventControllerMenu extends HoverMenu {

    private final Context mContext;
    private final FloatingTabView mTabView;
    private EventSettingsView mSettingsView;

    public EventControllerMenu(Context context) {
        mContext = new ContextThemeWrapper(context, R.style.AppTheme);
        mTabView = (FloatingTabView) View.inflate(mContext, R.layout.floating_tab_layout, null);
    }

    @Override
    public View getTabView() {
        return mTabView;
    }

    /**
     * Inflated on first use: the settings view asks for the controller, which is still being
     * built when this menu is.
     */
    @Override
    public View getContentView() {
        if (mSettingsView == null) {
            mSettingsView = (EventSettingsView) View.inflate(mContext, R.layout.event_settings_layout, null);
        }
        return mSettingsView;
    }

    @Override
    public void onTabTap(HoverView hoverView) {
        PluginEventController controller = PluginEventController.getInstance(mContext);
        if (controller.hasNoActivatedSetting()) {
            hoverView.expand();
        } else {
            controller.handleFloatingTabTap();
        }
    }

    @Override
    public void onExpanded() {
        mSettingsView.onShown();
    }

    @Override
    public void onCollapsed() {
        mSettingsView.onHidden();
    }

    public void updateTabIcon(int resId) {
        mTabView.setTabIcon(resId);
    }

    public void updateEventName(String name) {
        mTabView.setEventName(name);
    }

    public void updateRemainText(String text) {
        mTabView.setRemainText(text);
    }

    public void getFloatingTabPosition(int[] position) {
        mTabView.getLocationOnScreen(position);
    }
}
