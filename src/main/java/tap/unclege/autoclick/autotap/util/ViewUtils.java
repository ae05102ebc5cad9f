/*
 * Shows a view, or hides it so it takes no layout space.
 */
package tap.unclege.autoclick.autotap.util;

import android.view.View;

public class ViewUtils {

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }
}
