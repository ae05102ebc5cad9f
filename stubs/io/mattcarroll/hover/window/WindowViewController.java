// Stand-in for the hover floating-menu library's window controller (io.mattcarroll.hover); not the
// real library.
package io.mattcarroll.hover.window;

import android.view.View;
import android.view.WindowManager;

/**
 * Adds and removes the hover views as windows of their own.
 */
public class WindowViewController {

    private final WindowManager mWindowManager;

    public WindowViewController(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    public void addView(View view, WindowManager.LayoutParams params) {
        mWindowManager.addView(view, params);
    }

    public void removeView(View view) {
        mWindowManager.removeView(view);
    }
}
