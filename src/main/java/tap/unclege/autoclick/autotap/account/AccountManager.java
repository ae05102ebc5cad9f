package tap.unclege.autoclick.autotap.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tap.unclege.autoclick.autotap.AccountActivity;

/**
 * The user's account: the device's Google account, and the way to the account screen.
 */
public class AccountManager {
    private final Context appContext;

    private AccountManager(Context appContext) {
        this.appContext = appContext;
    }

    public static AccountManager getInstance(Context context) {
        return new AccountManager(context.getApplicationContext());
    }

    /**
     * The first Google account the system's account manager gives this app, or null when none.
     */
    public Account getAccount() {
        Account[] accounts = android.accounts.AccountManager.get(appContext).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static void showAccount(Activity activity) {
        activity.startActivity(new Intent(activity, AccountActivity.class));
    }

    /**
     * Opens the account screen, where the plans are bought, from any context.
     */
    public static void startUpgrade(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
