/*
 * Holds two AlertDialog builders that finish setting up their dialog only once it is shown.
 * ConfirmBuilder fills a custom two-button layout with a message and labels resolved from string
 * resources. It reports a click as 0 for OK or 1 for cancel, then dismisses the dialog.
 * ButtonStyleDialogBuilder applies per-button text colour, size and typeface to the standard
 * positive and negative buttons.
 */
package tap.unclege.autoclick.autotap.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import tap.unclege.autoclick.autotap.deeptown.R;

public interface Dialogs {
    interface OnDialogButtonListener {
        /**
         * OK  0
         * CANCEL 1
         *
         * @param which
         */
        void onClick(int which);
    }

    /**
     * Each with-method resolves its string resource at once through the builder's context and
     * stores it. A message or label left unset keeps whatever the layout itself shows.
     */
    class ConfirmBuilder extends AlertDialog.Builder {
        private String message;
        private String positiveText;
        private String negativeText;
        private OnDialogButtonListener positiveListener;
        private OnDialogButtonListener negativeListener;

        public ConfirmBuilder(Context context) {
            super(context);
            initLayout();
        }

        private void initLayout() {
            // The layout must hold views with the ids message, buttonOk and buttonCancel, or the
            // show listener leaves everything untouched.
            setView(R.layout.dialog_confirm);
        }

        public ConfirmBuilder withMessage(@StringRes int message) {
            this.message = getContext().getString(message);
            return this;
        }

        public ConfirmBuilder withPositiveButton(@StringRes int positiveText, OnDialogButtonListener listener) {
            this.positiveText = getContext().getString(positiveText);
            positiveListener = listener;
            return this;
        }

        public ConfirmBuilder withNegativeButton(@StringRes int negativeText, OnDialogButtonListener listener) {
            this.negativeText = getContext().getString(negativeText);
            this.negativeListener = listener;
            return this;
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            // Lookup and wiring wait for the show listener because the dialog's content views are
            // not guaranteed to exist before it is shown. Showing the dialog again repeats the
            // lookup and rewires the buttons.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final TextView message = dialog.findViewById(R.id.message);
                    final TextView positiveButton = dialog.findViewById(R.id.buttonOk);
                    final TextView negativeButton = dialog.findViewById(R.id.buttonCancel);

                    // If any of the three views is missing, nothing is filled or wired and the
                    // layout's buttons get no click handling from here.
                    if (message == null || positiveButton == null || negativeButton == null) {
                        return;
                    }
                    if (ConfirmBuilder.this.message != null) {
                        message.setText(ConfirmBuilder.this.message);
                    }

                    if (positiveText != null) {
                        positiveButton.setText(positiveText);
                    }
                    // The listener is optional, and the dialog is dismissed after the click either
                    // way.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (positiveListener != null) {
                                positiveListener.onClick(0);
                            }
                            dialog.dismiss();
                        }
                    });
                    if (negativeText != null) {
                        negativeButton.setText(negativeText);
                    }
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (negativeListener != null) {
                                negativeListener.onClick(1);
                            }
                            dialog.dismiss();
                        }
                    });
                }
            });
            return dialog;
        }
    }

    /**
     * Keeps one style per dialog button, keyed by the DialogInterface button constants. A colour
     * or size of -1, or the null default typeface, leaves that property as the theme set it.
     */
    class ButtonStyleDialogBuilder extends AlertDialog.Builder {
        private static class ButtonStyle {
            @ColorRes
            int color = -1;
            float textSize = -1;
            Typeface typeface = defaultTypeface;

            static ButtonStyle of(@ColorRes int color, float textSize, Typeface typeface) {
                ButtonStyle s = new ButtonStyle();
                s.color = color;
                s.textSize = textSize;
                s.typeface = typeface;
                return s;
            }
        }

        private HashMap<Integer, ButtonStyle> buttonStyles = new HashMap<>();
        /**
         * Null serves as the marker for keeping the button's own typeface.
         */
        public static final Typeface defaultTypeface = null;

        public ButtonStyleDialogBuilder(Context context) {
            super(context);
            initButtonStyles();
        }

        private void initButtonStyles() {
            // Both buttons start with only the accent colour set; size and typeface keep their
            // defaults.
            buttonStyles.put(DialogInterface.BUTTON_POSITIVE, ButtonStyle.of(R.color.colorAccent, -1, defaultTypeface));
            buttonStyles.put(DialogInterface.BUTTON_NEGATIVE, ButtonStyle.of(R.color.colorAccent, -1, defaultTypeface));
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            // Styling waits for show because getButton can give null before the dialog's views are
            // built.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    applyButtonStyle(dialog, DialogInterface.BUTTON_POSITIVE);
                    applyButtonStyle(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            return dialog;
        }

        private void applyButtonStyle(AlertDialog dialog, int which) {
            final Button button = dialog.getButton(which);
            ButtonStyle style = buttonStyles.get(which);
            // A button the dialog lacks, or one with no style entry, is skipped.
            if (button == null || style == null) {
                return;
            }
            if (style.color != -1) {
                button.setTextColor(dialog.getContext().getResources().getColorStateList(style.color));
            }
            if (style.textSize != -1) {
                // The stored size is taken as raw pixels, not scaled units.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
            }
            if (style.typeface != defaultTypeface) {
                button.setTypeface(style.typeface);
            }
        }

    }
}
