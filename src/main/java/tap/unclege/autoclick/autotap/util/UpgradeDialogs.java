/*
 * Builds confirmation dialogs from the shared dialog_confirm layout: an upgrade prompt whose text
 * comes from an UpgradeType, and a plugin-install prompt. Views are looked up and bound in an
 * OnShowListener, after the dialog has created its content; if any of the three views is missing,
 * the dialog shows with no text or click handlers. Both buttons dismiss and report the choice to
 * AppAnalytics. The InWindow variants attach the dialog to a given window token instead of showing
 * it normally.
 */
package tap.unclege.autoclick.autotap.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import tap.unclege.autoclick.autotap.account.AccountManager;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.fragment.eventlist.EventListHelper;
import tap.unclege.autoclick.autotap.widget.Dialogs;

public class UpgradeDialogs {

    /**
     * Passes null listeners, so only the built-in upgrade start, dismissal and analytics run.
     */
    public static void showUpgradeDialogInWindow(@NonNull Context context, UpgradeType upgradeType,
                                                 @NonNull IBinder token) {
        showUpgradeDialogInWindowWithListeners(context, upgradeType, null, null, token);
    }

    public static void showUpgradeDialog(@NonNull Context context, UpgradeType upgradeType) {
        showUpgradeDialogWithListeners(context, upgradeType, null, null);
    }

    public static void showUpgradeDialogWithListeners(Context context, @NonNull UpgradeType upgradeType,
                                                      @Nullable View.OnClickListener upgradeNowListener,
                                                      @Nullable View.OnClickListener upgradeLaterListener) {
        Dialog dialog = createUpgradeDialog(context, upgradeType, upgradeNowListener, upgradeLaterListener);
        dialog.show();
    }

    public static void showUpgradeDialogInWindowWithListeners(Context context, @NonNull UpgradeType upgradeType,
                                                              @Nullable View.OnClickListener upgradeNowListener,
                                                              @Nullable View.OnClickListener upgradeLaterListener,
                                                              @NonNull IBinder token) {
        Dialog dialog = createUpgradeDialog(context, upgradeType, upgradeNowListener, upgradeLaterListener);
        showDialogWithToken(token, dialog);
    }

    /**
     * Returns the dialog unshown; the caller decides how to show it. The message string is
     * resolved now, but the buttons are bound only on show. Because it is cancelable, back or an
     * outside tap dismisses it without running either listener or recording analytics.
     */
    public static Dialog createUpgradeDialog(Context context, @NonNull UpgradeType upgradeType,
                                             @Nullable View.OnClickListener upgradeNowListener,
                                             @Nullable View.OnClickListener upgradeLaterListener) {
        String message = context.getResources().getString(upgradeType.getMessageId());

        Dialogs.ButtonStyleDialogBuilder builder = new Dialogs.ButtonStyleDialogBuilder(context);
        builder.setView(R.layout.dialog_confirm);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView messageText = dialog.findViewById(R.id.message);
                TextView okButton = dialog.findViewById(R.id.buttonOk);
                TextView cancelButton = dialog.findViewById(R.id.buttonCancel);
                if (messageText != null && okButton != null && cancelButton != null) {
                    messageText.setText(message);
                    okButton.setText(context.getText(R.string.button_upgrade_now));
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The upgrade starts before dismissal, and the caller's listener runs
                            // afterwards, followed by the analytics event with true.
                            AccountManager.startUpgrade(context);
                            dialog.dismiss();
                            if (upgradeNowListener != null) {
                                upgradeNowListener.onClick(view);
                            }
                            AppAnalytics.INSTANCE.trackPremiumFor(upgradeType, true);
                        }
                    });
                    cancelButton.setText(context.getText(R.string.button_upgrade_later));
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (upgradeLaterListener != null) {
                                upgradeLaterListener.onClick(view);
                            }
                            AppAnalytics.INSTANCE.trackPremiumFor(upgradeType, false);
                        }
                    });
                }
            }
        });
        return dialog;
    }

    /**
     * Sets the token and makes the window a TYPE_APPLICATION_ATTACHED_DIALOG, so it attaches to
     * the window that owns the token rather than to the context's own. A null window means the
     * dialog is never shown. Exceptions from show, such as a bad token, are swallowed, so a failed
     * show is silent.
     */
    private static void showDialogWithToken(IBinder token, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.token = token;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            try {
                dialog.show();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Each constant selects the string resource shown as the upgrade message; the same value is
     * passed to analytics with the user's choice.
     */
    public enum UpgradeType {
        Event(R.string.message_upgrade_event_amount),
        Speed(R.string.message_upgrade_speed),
        Repeat(R.string.message_upgrade_repeat_times),;

        @StringRes
        private int messageId;

        UpgradeType(int messageId) {
            this.messageId = messageId;
        }

        int getMessageId() {
            return messageId;
        }
    }


    /**
     * Builds and shows the dialog immediately. OK installs the plugin named by
     * GmsInstaller.pluginPackage through EventListHelper. Cancel runs cancelListener before
     * dismissing, the reverse of the upgrade dialog's order; back or an outside tap runs neither.
     */
    public static void showInstallConfirmDialog(Context context, String message, String cancelText,
                                                final Runnable cancelListener) {
        Dialogs.ButtonStyleDialogBuilder builder = new Dialogs.ButtonStyleDialogBuilder(context);
        builder.setView(R.layout.dialog_confirm);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView messageText = dialog.findViewById(R.id.message);
                TextView okButton = dialog.findViewById(R.id.buttonOk);
                TextView cancelButton = dialog.findViewById(R.id.buttonCancel);
                if (messageText != null && okButton != null && cancelButton != null) {
                    messageText.setText(message);
                    okButton.setText(context.getText(R.string.button_upgrade_install_now));
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventListHelper.installPlugin(context, GmsInstaller.pluginPackage);
                            dialog.dismiss();
                            AppAnalytics.INSTANCE.trackHostPluginDialog(true);
                        }
                    });
                    cancelButton.setText(cancelText);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cancelListener != null) {
                                cancelListener.run();
                            }
                            dialog.dismiss();
                            AppAnalytics.INSTANCE.trackHostPluginDialog(false);
                        }
                    });
                }
            }
        });
        dialog.show();
    }
}
