// Stand-in for the hover floating-menu library's menu (io.mattcarroll.hover); not the real library.
package io.mattcarroll.hover;

import android.view.View;

/**
 * What a HoverView shows: the floating tab, and the content shown while expanded.
 */
public abstract class HoverMenu {

    public abstract View getTabView();

    public abstract View getContentView();

    /**
     * A tap on the collapsed tab; expands by default.
     */
    public void onTabTap(HoverView hoverView) {
        hoverView.expand();
    }

    public void onExpanded() {
    }

    public void onCollapsed() {
    }
}
