/*
 * Robolectric test that reaches the account screen from the home screen's account action. It
 * checks what the screen shows for a basic user and how the plan buttons select a product and
 * relabel the buy button. It also covers a purchase that fails with no store present, and the
 * switch to the premium view when a purchases-updated broadcast arrives. Every click helper drains
 * the main looper afterwards, so work the activity posts has run before the next assertion.
 */
package tap.unclege.autoclick.autotap;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private AccountActivity activity;

    @Before
    public void freshStatics() throws Exception {
        Statics.reset();
    }

    @Test
    public void accountScreenFromHome() {
        Context app = RuntimeEnvironment.getApplication();
        // A Google account on the shadow AccountManager is what the profile email row shows
        // further down.
        shadowOf(android.accounts.AccountManager.get(app))
                .addAccount(new Account("player@example.com", "com.google"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.action_account);
        // getNextStartedActivity pops the intent MainActivity started, so the account screen is
        // built from exactly that intent, extras included.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        idle();

        assertBasic();
        assertEquals("1.0", text(R.id.version));
        assertEquals("player@example.com", text(R.id.profile_email));
        assertPlan(R.id.plan_alllife, "Buy");
        assertPlan(R.id.plan_1week, "Subscribe");
        assertPlan(R.id.plan_1month, "Subscribe");
        // All-life is checked again after the other two, so selection must move back to it rather
        // than only forward.
        assertPlan(R.id.plan_alllife, "Buy");

        // The store is absent: the purchase of the chosen product fails and nothing is owned.
        click(activity, R.id.plan_1week);
        // Clearing the log makes index 0 the first IabHelper line written by this buy attempt.
        ShadowLog.clear();
        click(activity, R.id.subscribeOrBuy);
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains("cannot buy 1weeks (subs"));
        idle();
        assertBasic();
        assertFalse(IabHelper.getInstance(app).isPremium());

        // Premium (set by the test) shows once the store says purchases changed.
        IabHelper.getInstance(app).setPremiumForTest(true);
        // The flag is set directly, and the screen is checked only after this billing broadcast
        // has been delivered and the looper drained.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals("Premium", text(R.id.account_type));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscribeOrBuy).getVisibility());

        click(activity, R.id.startGuide);
        assertEquals(GuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertBasic() {
        assertEquals("Basic", text(R.id.account_type));
        assertEquals(View.GONE, activity.findViewById(R.id.premium_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plans).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribeOrBuy).getVisibility());
    }

    /**
     * Clicks one plan, then requires exactly that plan of the three to be selected and the action
     * button to read the given label.
     */
    private void assertPlan(int id, String label) {
        click(activity, id);
        for (int plan : new int[]{R.id.plan_1week, R.id.plan_1month, R.id.plan_alllife}) {
            assertEquals(plan == id, activity.findViewById(plan).isSelected());
        }
        assertEquals(label, ((Button) activity.findViewById(R.id.subscribeOrBuy)).getText().toString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the listener at once; idling afterwards also runs anything the listener
     * posted.
     */
    private static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
