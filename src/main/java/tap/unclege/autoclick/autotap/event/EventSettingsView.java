/*
 * Lets the user manage a set of recorded tap events in a tabbed pager, with one page per setting
 * where the setting's name, repeat count and replay speed are edited. onShown loads the stored
 * settings and the premium flag in a task, then builds SettingsPageAdapter over them. Switching
 * pages calls setCurrent, which rewires the shared header and action button and activates that
 * setting with PluginEventController. Page edits go straight into the in-memory setting objects,
 * and save() writes them back through the controller before recording and in onHidden. The premium
 * flag, set only once loading finishes, gates adding settings, repeat counts outside 1 to 100 or
 * infinite, and speeds of 8x and above.
 */
package tap.unclege.autoclick.autotap.event;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tap.unclege.autoclick.autotap.GuideActivity;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.UpgradeDialogs;
import tap.unclege.autoclick.autotap.widget.Dialogs;

/**
 * Expects to be inflated from a layout holding the pager, tabs, header and buttons looked up in
 * onFinishInflate, and expects its host to call onShown and onHidden in pairs each time it appears
 * and goes away.
 */
public class EventSettingsView extends FrameLayout {
    Button mActionButton;
    private LoadEventSettingsTask mTask;
    TextView mTitle;
    ImageButton mResetButton;
    ImageView actionImageView;
    ImageButton mAdd;
    ViewPager mViewPager;
    TabLayout mTabs;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already valid
     * here and the controller is fetched once per view.
     */
    PluginEventController mController = PluginEventController.getInstance(getContext());
    SettingsPageAdapter mAdapter;
    PopupWindow mTeachingGuidePopup;
    /**
     * Stays false until the load task in onShown reports the real value, so the add button, repeat
     * field and speed buttons treat the user as non-premium until then.
     */
    private boolean mIsPremium = false;

    public EventSettingsView(Context context) {
        this(context, null);
    }

    public EventSettingsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups must wait until inflation has finished, because the child views do not exist
        // yet in the constructor.
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.requestLayout();
        mTabs = findViewById(R.id.tabs);
        // Linking the tabs to the pager makes the tab strip take its labels from the adapter's
        // getPageTitle whenever the adapter is set or changed.
        mTabs.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page switch makes the newly shown setting the current one;
                // showEventSettings assigns mAdapter before handing it to the pager, so it is set
                // whenever a page can be selected.
                setCurrent(mAdapter.getItem(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTitle = findViewById(R.id.title);
        mResetButton = findViewById(R.id.reset);
        actionImageView = findViewById(R.id.image_action);
        mAdd = findViewById(R.id.add);
        mAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding another setting is premium-only; otherwise an upgrade prompt of the Event
                // kind is shown in this view's window.
                if (mIsPremium) {
                    createNewEventSettings();
                } else {
                    UpgradeDialogs.showUpgradeDialogInWindow(getContext(), UpgradeDialogs.UpgradeType.Event, getWindowToken());
                }
            }
        });
        mActionButton = findViewById(R.id.button_action);
    }

    public void onShown() {
        // Each showing starts a fresh load; mTask is kept so onHidden can cancel it, and it is
        // cleared once the result has been handled.
        mTask = new LoadEventSettingsTask(mController) {
            @Override
            protected void onPostExecute(Object[] params) {
                super.onPostExecute(params);
                // params[0]: the stored settings, params[1]: whether the user is premium
                List<EventRecordUtil.EventSetting> list = (List<EventRecordUtil.EventSetting>) params[0];
                // The premium flag is stored before the cancellation check and must be set before
                // showEventSettings, so that the pages it builds colour the speed buttons for the
                // right tier.
                mIsPremium = (Boolean) params[1];
                if (!isCancelled()) {
                    showEventSettings(list);
                }
                mTask = null;
            }
        };
        mTask.execute();
        // The controller is told the settings screen was entered as soon as the load starts, not
        // when it finishes, and the hint popup is shown right away.
        mController.onEnterSetting();
        showHintPopup();
    }

    public void onHidden() {
        // Cancelling stops a result that arrives after hiding from rebuilding the pages, because
        // the isCancelled check in onPostExecute then skips showEventSettings.
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        // Detaching the adapter removes the page views; save() still works afterwards because it
        // reads the mAdapter field, not the pager's adapter.
        mViewPager.setAdapter(null);
        // Writing every setting back here persists the name, repeat and speed edits, which
        // otherwise live only in the in-memory setting objects.
        save();
        mController.onLeaveSetting();
        dismissTeachingGuidePopup();
    }


    private void showEventSettings(List<EventRecordUtil.EventSetting> list) {
        // The adapter copies the list, so list below stays as loaded even after
        // createNewEventSettings appends to the adapter.
        mAdapter = new SettingsPageAdapter(list, getContext(), mTabs);
        mViewPager.setAdapter(mAdapter);
        // With nothing stored, a first empty setting is created and made current directly, because
        // selecting page 0 on a pager already at page 0 does not fire onPageSelected.
        if (list.isEmpty()) {
            setCurrent(createNewEventSettings());
        }
        // Reopens the page of the setting the controller reports as active. For an empty list
        // indexOf gives -1 and this step is skipped. If the active setting is missing from a
        // non-empty list, no page is made current here and the header keeps its previous state.
        int index = list.indexOf(mController.getActivateEventSetting());
        if (index >= 0) {
            mViewPager.setCurrentItem(index);
            // An index above 0 changes the page and so reaches setCurrent through onPageSelected,
            // but index 0 leaves the pager where setAdapter put it, so setCurrent is called by
            // hand.
            if (index == 0) {
                setCurrent(list.get(0));
            }
        }
    }

    private EventRecordUtil.EventSetting createNewEventSettings() {
        // The first setting created in an empty adapter gets true for createEmpty's flag, and
        // every later one gets false. This needs mAdapter to be set, which happens only once
        // loading has finished.
        EventRecordUtil.EventSetting settings = EventRecordUtil.EventSetting.createEmpty(mAdapter.getCount() == 0);
        mAdapter.append(settings);
        // Moving to the new last page fires onPageSelected, and so setCurrent, only when the pager
        // was on a different page. For a first setting the pager stays on page 0, which is why
        // showEventSettings uses the returned value.
        mViewPager.setCurrentItem(mAdapter.getCount() - 1);
        return settings;
    }


    /**
     * Reconfigures the shared header for the given setting and activates it with the controller.
     * The same title, image, action button and reset button serve every page, so their listeners
     * are replaced on each call and capture the setting passed in.
     */
    private void setCurrent(final EventRecordUtil.EventSetting current) {
        if (current != null) {
            // A setting with no recording gets the record mode, in which the action button records
            // into it and the reset button is hidden.
            if (isEmptyRecord(current)) {
                mTitle.setText(R.string.title_new_events);
                actionImageView.setImageResource(R.drawable.icon_add_rec_rest);
                mActionButton.setText(R.string.button_record);
                mActionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // save runs before recording so that edits made on any page reach the
                        // controller before the recording starts.
                        save();
                        record(current);
                    }
                });
                mResetButton.setVisibility(INVISIBLE);
            } else {
                // For a setting that already has a recording, the title becomes its creation time,
                // formatted with short date and short time styles in the default locale.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                String date = df.format(new Date(current.mCreateTime));
                mTitle.setText(date);
                actionImageView.setImageResource(R.drawable.icon_add_start_rest);
                mActionButton.setText(R.string.button_save);
                mActionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The save button only asks the controller to close; persisting the
                            // values is left to save(), which onHidden calls.
                            close();
                    }
                });
                mResetButton.setVisibility(VISIBLE);
                mResetButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetSetting(current);
                    }
                });
            }
            // Every non-null setting passed here becomes the controller's active one, which
            // showEventSettings later looks up through getActivateEventSetting.
            activateSetting(current);
        } else {
            // With null nothing is activated and only the title is cleared; the buttons keep their
            // last listeners.
            mTitle.setText("");
        }
    }

    private void save() {
        // Before the first load mAdapter is null and this does nothing. Otherwise it iterates the
        // copy from getItems and passes each setting to updateSettings once.
        if (mAdapter != null) {
            List<EventRecordUtil.EventSetting> list = mAdapter.getItems();
            if (list != null) {
                for (EventRecordUtil.EventSetting settings : list) {
                    mController.updateSettings(settings);
                }
            }
        }
    }

    private void resetSetting(final EventRecordUtil.EventSetting current) {
        // Reset asks for confirmation first; only the OK button calls reset, and cancel leaves the
        // setting untouched.
        showDialog(new Dialogs.ConfirmBuilder(getContext())
                .withMessage(R.string.message_confirm_delete)
                .withPositiveButton(android.R.string.ok, new Dialogs.OnDialogButtonListener() {
                    @Override
                    public void onClick(int which) {
                        reset(current);
                    }
                })
                .withNegativeButton(android.R.string.cancel, null)
                .create());


    }

    private void activateSetting(EventRecordUtil.EventSetting settings) {
        mController.activateSetting(settings);
    }

    private boolean isEmptyRecord(EventRecordUtil.EventSetting settings) {
        // A null setting counts as empty; otherwise the controller decides emptiness from the
        // profile id alone.
        return settings == null || mController.isEmptyRecord(settings.mProfileId);
    }

    private void reset(EventRecordUtil.EventSetting settings) {
        // Restores the defaults: an empty name, a repeat count of 1 and 1x speed. The creation
        // time moves to now, so the header title changes as well. The settings are written before
        // the recording for the same profile id is cleared.
        settings.mProfileName = "";
        settings.mRepeatTimes = 1;
        settings.mForwardSpeed = 1;
        settings.mCreateTime = System.currentTimeMillis();
        mController.updateSettings(settings);
        mController.clearRecord(settings.mProfileId);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page so the edit
        // fields show the reset values. setCurrent then re-evaluates the header now that the
        // recording is gone.
        mAdapter.notifyDataSetChanged();
        setCurrent(settings);
    }

    private void play(EventRecordUtil.EventSetting settings) {
        mController.startReplay(settings.mProfileId);
    }

    private void record(EventRecordUtil.EventSetting settings) {
        // Only the profile id is handed to the controller, the same id that reset passes to
        // clearRecord.
        mController.startRecord(settings.mProfileId);
    }

    private void close() {
        mController.closeSetting();
    }

    // Attaches the dialog to this view's window so it can be shown from an overlay
    private void showDialog(Dialog dialog) {
        // If the view has no window yet, or the dialog has no window, the dialog is not shown and
        // nothing is reported.
        final IBinder token = getWindowToken();
        if (token != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Tying the dialog to this view's window token as an attached-dialog window lets
                // it appear over whatever window hosts this view.
                params.token = token;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(params);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.show();
            }
        }
    }

    private void showHintPopup() {

        // A fresh hint view and link listener are made on each call, but the popup takes its
        // content only when it is first created, so later views are not displayed.
        View teachingGuideView = View.inflate(getContext(), R.layout.toast_new_event_hint, null);
        View tryGuideNow = teachingGuideView.findViewById(R.id.teaching_link);

        tryGuideNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the link in the hint opens the guide screen from this view's context.
                GuideActivity.navigateToGuide(getContext());
            }
        });
        if (mTeachingGuidePopup == null) {
            mTeachingGuidePopup = new PopupWindow(getContext());
            mTeachingGuidePopup.setContentView(teachingGuideView);
            mTeachingGuidePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mTeachingGuidePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            // The placement gravity comes from an integer resource, with no offset. Any failure to
            // show, for example when the view is not attached to a window yet, is swallowed and
            // the hint simply does not appear.
            mTeachingGuidePopup.showAtLocation(this,
                    getContext().getResources().getInteger(R.integer.SHOW_LOCATION), 0, 0);
        } catch (Exception e) {
        }
    }

    private void dismissTeachingGuidePopup() {
        try {
            // Dismissing is skipped when the popup was never created or is not showing. Errors are
            // swallowed so that onHidden and the focus listeners cannot fail here.
            if (mTeachingGuidePopup != null && mTeachingGuidePopup.isShowing()) {
                mTeachingGuidePopup.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds its own list, but of the same setting objects that were loaded. The page views edit
     * those objects in place, so they are exactly what save() writes back. Each page's root view
     * serves as its own key.
     */
    private class SettingsPageAdapter extends PagerAdapter {
        private List<EventRecordUtil.EventSetting> mEventSettings = new ArrayList<>();
        private Context mContext;
        private TabLayout mTabLayout;

        public SettingsPageAdapter(List<EventRecordUtil.EventSetting> list, Context context, TabLayout layout) {
            mContext = context;
            mTabLayout = layout;
            mEventSettings.addAll(list);
        }


        @Override
        public int getCount() {
            return mEventSettings.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page root itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The listeners below capture position and settings. position stays correct for the
            // tab update because every data change rebuilds all pages through POSITION_NONE.
            final EventRecordUtil.EventSetting settings = mEventSettings.get(position);
            View root = LayoutInflater.from(container.getContext()).inflate(R.layout.event_settings_page, container, false);
            // The page is added to the container here and removed again in destroyItem.
            container.addView(root, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final EditText nameEdit = root.findViewById(R.id.eventName);
            nameEdit.setText(settings.mProfileName);
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke writes the name straight into the setting and relabels this
                    // page's tab; an empty name labels the tab with the hint text from
                    // getPageTitle.
                    settings.mProfileName = s.toString();
                    TabLayout.Tab tab = mTabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.setText(getPageTitle(position));
                    }
                }
            });
            nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Focusing the name field, like the repeat field below, dismisses the hint
                        // popup.
                        dismissTeachingGuidePopup();
                    }
                }
            });

            final EditText repeat = root.findViewById(R.id.repeat);
            // A repeat count of 0 means "repeat forever" and is shown as the infinity symbol
            if (settings.mRepeatTimes == 0) {
                repeat.setText(mContext.getText(R.string.infinity_symbol));
            } else {
                repeat.setText(Integer.toString(settings.mRepeatTimes));
            }
            repeat.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // The text is matched in order against the infinity symbol, then the empty
                        // string, then a number. For example, a non-premium user typing 150 gets
                        // 150 from parseInt, which is outside 1 to 100, so the upgrade dialog
                        // opens. Either of its buttons sets 100, and that setText fires this
                        // watcher again with "100", which is then stored.
                        String infinitySymbol = mContext.getString(R.string.infinity_symbol);
                        if (s.toString().equals(infinitySymbol)) {
                            if (mIsPremium) {
                                settings.mRepeatTimes = 0;
                            } else {
                                handleNonPremiumSetting();
                            }
                        } else if (s.toString().equals("")) {
                            // Empty text only flags an error on the field; the previous repeat
                            // count is kept.
                            repeat.setError(mContext.getString(R.string.error_repeat_empty));
                        } else {
                            int value = Integer.parseInt(s.toString());
                            if (mIsPremium || (value <= 100 && value > 0)) {
                                // For a premium user, 0 is replaced by the infinity symbol. That
                                // setText re-enters this watcher, which stores 0 through the
                                // symbol branch, and the outer call then stores 0 as well.
                                if (value == 0) {
                                    repeat.setText(infinitySymbol);
                                }
                                settings.mRepeatTimes = value;
                            } else {
                                handleNonPremiumSetting();
                            }
                        }
                    } catch (Throwable e) {
                        // Text that is not a whole number, such as "12a" or a value beyond int
                        // range, makes parseInt throw. The exception is only logged and the stored
                        // count stays unchanged.
                        e.printStackTrace();
                    }
                }

                // Both dialog buttons clamp the count to the non-premium maximum of 100 and write
                // it back into the field, whichever one the user picks.
                private void handleNonPremiumSetting() {
                    UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Repeat, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settings.mRepeatTimes = 100;
                            repeat.setText(Integer.toString(100));
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            settings.mRepeatTimes = 100;
                            repeat.setText(Integer.toString(100));
                        }
                    }, getWindowToken());
                }
            });
            repeat.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dismissTeachingGuidePopup();
                    }
                }
            });
            final TextView speedx1 = root.findViewById(R.id.speed_1x);
            final TextView speedx2 = root.findViewById(R.id.speed_2x);
            final TextView speedx4 = root.findViewById(R.id.speed_4x);
            final TextView speedx8 = root.findViewById(R.id.speed_8x);
            final TextView speedx16 = root.findViewById(R.id.speed_16x);
            final TextView speedx32 = root.findViewById(R.id.speed_32x);
            final TextView speedx64 = root.findViewById(R.id.speed_64x);
            final TextView speedx128 = root.findViewById(R.id.speed_128x);

            // The colours are set once when the page is built, using the premium flag as it stands
            // at that moment.
            updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);

            // Speeds of 1x, 2x and 4x are open to all users; each click stores the multiplier and
            // recolours the row.
            speedx1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.mForwardSpeed = 1;
                    updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                }
            });
            speedx2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.mForwardSpeed = 2;
                    updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);

                }
            });
            speedx4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.mForwardSpeed = 4;
                    updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                }
            });
            speedx8.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From 8x up, a click by a non-premium user only shows the Speed upgrade
                    // dialog, whose buttons do nothing, so the stored speed stays as it was.
                    if (mIsPremium) {
                        settings.mForwardSpeed = 8;
                        updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                    } else {
                        UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Speed, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getWindowToken());
                    }
                }
            });
            speedx16.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same premium gate as 8x, storing 16 when allowed.
                    if (mIsPremium) {
                        settings.mForwardSpeed = 16;
                        updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                    } else {
                        UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Speed, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getWindowToken());
                    }
                }
            });
            speedx32.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPremium) {
                        settings.mForwardSpeed = 32;
                        updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                    } else {
                        UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Speed, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getWindowToken());

                    }
                }
            });
            speedx64.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPremium) {
                        settings.mForwardSpeed = 64;
                        updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                    } else {
                        UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Speed, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getWindowToken());
                    }
                }
            });
            speedx128.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPremium) {
                        settings.mForwardSpeed = 128;
                        updateTextColor(speedx1, speedx2, speedx4, speedx8, speedx16, speedx32, speedx64, speedx128, settings);
                    } else {
                        UpgradeDialogs.showUpgradeDialogInWindowWithListeners(getContext(), UpgradeDialogs.UpgradeType.Speed, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getWindowToken());
                    }
                }
            });
            return root;
        }

        // Speeds of 8x and above are shown disabled for non-premium users; the selected speed is highlighted
        private void updateTextColor(TextView speedx1, TextView speedx2, TextView speedx4, TextView speedx8, TextView speedx16, TextView speedx32, TextView speedx64, TextView speedx128, EventRecordUtil.EventSetting settings) {
            // Every label is first reset to its base colour, then the one matching mForwardSpeed
            // is painted with the accent. For example, a non-premium setting already stored at 16
            // shows 16x in the accent colour despite the disabled colouring, because the highlight
            // runs last. A speed outside the eight listed values highlights none of them.
            speedx1.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
            speedx2.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
            speedx4.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
            if (mIsPremium) {
                speedx16.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                speedx32.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                speedx64.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                speedx128.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
                speedx8.setTextColor(ContextCompat.getColor(mContext, R.color.textColorPrimary));
            } else {
                speedx16.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDisabled));
                speedx32.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDisabled));
                speedx64.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDisabled));
                speedx128.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDisabled));
                speedx8.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDisabled));
            }

            if (settings.mForwardSpeed == 1) {
                speedx1.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 2) {
                speedx2.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 4) {
                speedx4.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 8) {
                speedx8.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 16) {
                speedx16.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 32) {
                speedx32.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 64) {
                speedx64.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            } else if (settings.mForwardSpeed == 128) {
                speedx128.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the root view that instantiateItem returned, which is the object passed in
            // here.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-create all
            // pages. append and reset rely on this to show new or reset values.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = mEventSettings.get(position).mProfileName;
            // TextUtils.isEmpty treats both null and "" as empty, so either falls back to the hint
            // string.
            return TextUtils.isEmpty(title) ? mContext.getResources().getString(R.string.event_name_hint) : title;
        }

        public EventRecordUtil.EventSetting getItem(int position) {
            return mEventSettings.get(position);
        }

        public List<EventRecordUtil.EventSetting> getItems() {
            // Returns a copy, so callers that iterate it are not affected by later appends.
            return new ArrayList<>(mEventSettings);
        }

        public void append(EventRecordUtil.EventSetting settings) {
            mEventSettings.add(settings);
            // Notifying adds the new page and tab; createNewEventSettings then moves the pager to
            // it.
            notifyDataSetChanged();
        }

    }

}
