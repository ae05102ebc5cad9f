/*
 * Connects an AccountActivity's view fields and click handlers to the views inside a source view.
 * The constructor looks up each required view by id, casts it and assigns it to the matching field
 * of target. It keeps the five clickable views so that unbind can detach their listeners later.
 * Clicks on subscribeOrBuy go to onClick(), and the other four clickable views all go to
 * updatePlanSelection(View), which tells them apart by id.
 */
package tap.unclege.autoclick.autotap;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tap.unclege.autoclick.autotap.deeptown.R;

public class AccountActivity_ViewBinding implements Unbinder {
	/**
	 * Cleared in unbind so the binding no longer holds the activity.
	 */
	private AccountActivity target;

	/**
	 * Only views with listeners are kept here; the plain views need no cleanup.
	 */
	private View subscribeOrBuyView;
	private View startGuideView;
	private View plan1monthView;
	private View plan1weekView;
	private View planAlllifeView;

	@UiThread
	public AccountActivity_ViewBinding(AccountActivity target, View source) {
		this.target = target;

		View subscribeOrBuy;

		// The description string names the field and the method; it is used in the error raised if
		// the view is missing or has the wrong type.
		subscribeOrBuy = Utils.findRequiredView(source, R.id.subscribeOrBuy, "field 'mSubscribeOrBuy' and method 'onClick'");
		target.mSubscribeOrBuy = Utils.castView(subscribeOrBuy, R.id.subscribeOrBuy, "field 'mSubscribeOrBuy'", Button.class);
		subscribeOrBuyView = subscribeOrBuy;
		// DebouncingOnClickListener ignores repeat clicks until the first one has been handled on
		// the main thread, which keeps a double tap from launching two purchase flows.
		subscribeOrBuy.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.onClick();
			}
		});

		View startGuide;

		startGuide = Utils.findRequiredView(source, R.id.startGuide, "field 'mStartGuide' and method 'updatePlanSelection'");
		target.mStartGuide = Utils.castView(startGuide, R.id.startGuide, "field 'mStartGuide'", TextView.class);
		startGuideView = startGuide;
		// The guide link shares updatePlanSelection with the plan rows; that method's switch sends
		// this id to openGuide.
		startGuide.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.updatePlanSelection(p0);
			}
		});
		// Views with no click handler are looked up and cast in one step.
		target.mAccountType = Utils.findRequiredViewAsType(source, R.id.account_type, "field 'mAccountType'", TextView.class);
		target.mEmail = Utils.findRequiredViewAsType(source, R.id.profile_email, "field 'mEmail'", TextView.class);
		target.mVersion = Utils.findRequiredViewAsType(source, R.id.version, "field 'mVersion'", TextView.class);
		target.mPremiumInfo = Utils.findRequiredViewAsType(source, R.id.premium_info, "field 'mPremiumInfo'", TableLayout.class);
		target.mPlans = Utils.findRequiredViewAsType(source, R.id.plans, "field 'mPlans'", TableLayout.class);
		target.mChoosePlans = Utils.findRequiredViewAsType(source, R.id.choosePlans, "field 'mChoosePlans'", RelativeLayout.class);

		View plan1month;

		plan1month = Utils.findRequiredView(source, R.id.plan_1month, "field 'mPlan1month' and method 'updatePlanSelection'");
		target.mPlan1month = Utils.castView(plan1month, R.id.plan_1month, "field 'mPlan1month'", LinearLayout.class);
		plan1monthView = plan1month;
		// The clicked view p0 is passed on so that updatePlanSelection can switch on its id.
		plan1month.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.updatePlanSelection(p0);
			}
		});

		View plan1week;

		plan1week = Utils.findRequiredView(source, R.id.plan_1week, "field 'mPlan1week' and method 'updatePlanSelection'");
		target.mPlan1week = Utils.castView(plan1week, R.id.plan_1week, "field 'mPlan1week'", LinearLayout.class);
		plan1weekView = plan1week;
		plan1week.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.updatePlanSelection(p0);
			}
		});

		View planAlllife;

		planAlllife = Utils.findRequiredView(source, R.id.plan_alllife, "field 'mPlanAlllife' and method 'updatePlanSelection'");
		target.mPlanAlllife = Utils.castView(planAlllife, R.id.plan_alllife, "field 'mPlanAlllife'", LinearLayout.class);
		planAlllifeView = planAlllife;
		planAlllife.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View p0) {
				target.updatePlanSelection(p0);
			}
		});
		target.mOrgOneMonthPrice = Utils.findRequiredViewAsType(source, R.id.orgOneMonthPrice, "field 'mOrgOneMonthPrice'", TextView.class);
		target.mOrgAllLifePrice = Utils.findRequiredViewAsType(source, R.id.orgAllLifePrice, "field 'mOrgAllLifePrice'", TextView.class);
		target.mSaveplan1 = Utils.findRequiredViewAsType(source, R.id.save_plan1, "field 'mSaveplan1'", TextView.class);
		target.mSaveplan2 = Utils.findRequiredViewAsType(source, R.id.save_plan2, "field 'mSaveplan2'", TextView.class);
	}

	// Releases the click listeners and view references set up by the constructor
	@Override
	public void unbind() {
		// The null checks make a second unbind call do nothing.
		target = null;

		if (subscribeOrBuyView != null) {
			subscribeOrBuyView.setOnClickListener(null);
			subscribeOrBuyView = null;
		}
		if (startGuideView != null) {
			startGuideView.setOnClickListener(null);
			startGuideView = null;
		}
		if (plan1monthView != null) {
			plan1monthView.setOnClickListener(null);
			plan1monthView = null;
		}
		if (plan1weekView != null) {
			plan1weekView.setOnClickListener(null);
			plan1weekView = null;
		}
		if (planAlllifeView != null) {
			planAlllifeView.setOnClickListener(null);
			planAlllifeView = null;
		}
	}
}
