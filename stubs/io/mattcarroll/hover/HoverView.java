// Stand-in for the hover floating-menu library's view (io.mattcarroll.hover); not the real library.
package io.mattcarroll.hover;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.mattcarroll.hover.window.WindowViewController;

/**
 * A floating tab at the screen's left edge in a window of its own. Expanding adds the menu's
 * content in a full-screen window below the tab; a tap on the tab while expanded, or collapse(),
 * collapses it. A long press on the tab expands.
 */
public class HoverView {

    private final Context mContext;
    private final WindowViewController mWindow;
    private HoverMenu mMenu;
    private boolean mTabShown = false;
    private boolean mExpanded = false;

    private HoverView(Context context, WindowViewController window) {
        mContext = context;
        mWindow = window;
    }

    public static HoverView createForWindow(Context context, WindowViewController window) {
        return new HoverView(context, window);
    }

    public void setMenu(HoverMenu menu) {
        mMenu = menu;
        View tab = menu.getTabView();
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpanded) {
                    collapse();
                } else {
                    mMenu.onTabTap(HoverView.this);
                }
            }
        });
        tab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                expand();
                return true;
            }
        });
    }

    /**
     * Shows the tab.
     */
    public void addToWindow() {
        if (!mTabShown) {
            mTabShown = true;
            mWindow.addView(mMenu.getTabView(), layoutParams(false));
        }
    }

    public void expand() {
        if (!mExpanded) {
            mExpanded = true;
            mWindow.addView(mMenu.getContentView(), layoutParams(true));
            if (mTabShown) {
                // Added again so the tab stays above the content.
                mWindow.removeView(mMenu.getTabView());
                mWindow.addView(mMenu.getTabView(), layoutParams(false));
            }
            mMenu.onExpanded();
        }
    }

    /**
     * Collapses the content, keeping the tab.
     */
    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            mMenu.onCollapsed();
            mWindow.removeView(mMenu.getContentView());
        }
    }

    /**
     * Removes the content and the tab.
     */
    public void removeFromWindow() {
        collapse();
        if (mTabShown) {
            mTabShown = false;
            mWindow.removeView(mMenu.getTabView());
        }
    }

    private WindowManager.LayoutParams layoutParams(boolean content) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        if (content) {
            // Focusable, so the content's text fields take input.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.y = mContext.getResources().getDisplayMetrics().heightPixels / 4;
        }
        return params;
    }
}
