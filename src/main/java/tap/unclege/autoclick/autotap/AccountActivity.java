/*
 * Shows the account screen, with the account name, the app version and three premium plans the
 * user can buy through in-app billing. onCreate binds the views, selects the lifetime plan by
 * default and then calls setupBilling, which registers a receiver for store purchase-update
 * broadcasts and starts an inventory query. Every inventory query, whether at start, after a
 * purchase flow returns or on a broadcast, ends in inventoryListener. That listener reads premium
 * from the helper, switches the layout through updateAccountView and broadcasts a billing-updated
 * intent. selectedPlan, set by plan taps, decides which purchase flow onClick launches.
 */
package tap.unclege.autoclick.autotap;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tap.unclege.autoclick.autotap.account.AccountManager;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.PackageUtils;
import tap.unclege.autoclick.autotap.util.iab.IabBroadcastReceiver;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;
import tap.unclege.autoclick.autotap.util.iab.Inventory;
import tap.unclege.autoclick.autotap.util.iab.IabResult;

public class AccountActivity extends BaseActivity implements IabBroadcastReceiver.BillingListener {
	private static final String TAG = AccountActivity.class.getSimpleName();
	/**
	 * These fields are filled by ButterKnife.bind in onCreate through AccountActivity_ViewBinding,
	 * so they are null until that call has run.
	 */
	@BindView(R.id.startGuide) TextView mStartGuide;
	@BindView(R.id.account_type) TextView mAccountType;
	@BindView(R.id.profile_email) TextView mEmail;
	@BindView(R.id.version) TextView mVersion;
	@BindView(R.id.premium_info) TableLayout mPremiumInfo;
	@BindView(R.id.plans) TableLayout mPlans;
	@BindView(R.id.choosePlans) RelativeLayout mChoosePlans;
	@BindView(R.id.plan_1month) LinearLayout mPlan1month;
	@BindView(R.id.plan_1week) LinearLayout mPlan1week;
	@BindView(R.id.plan_alllife) LinearLayout mPlanAlllife;
	@BindView(R.id.subscribeOrBuy) Button mSubscribeOrBuy;
	@BindView(R.id.orgOneMonthPrice) TextView mOrgOneMonthPrice;
	@BindView(R.id.orgAllLifePrice) TextView mOrgAllLifePrice;
	@BindView(R.id.save_plan1) TextView mSaveplan1;
	@BindView(R.id.save_plan2) TextView mSaveplan2;

	/**
	 * Set in onCreate; onResume dereferences it without a check, which works because onCreate
	 * always runs before onResume.
	 */
	protected AccountManager accountManager = null;
	IabHelper iabHelper;
	IabBroadcastReceiver purchaseReceiver;
	/**
	 * Written by inventoryListener from iabHelper.isPremium() and read by the runnable in
	 * updateAccountView; it stays false until an inventory query succeeds.
	 */
	boolean premium = false;
	/**
	 * Product id passed to the purchase flow: "alllife" is the one-time purchase, while "1weeks"
	 * and "1months" are subscriptions. It is set in onCreate, so onClick never sees it null.
	 */
	private String selectedPlan = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		ButterKnife.bind(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(String.format(getString(R.string.title_main), "Deep Town: Mining Factory"));
		mVersion.setText(PackageUtils.getAppVersionName(this));
		mSubscribeOrBuy.setEnabled(true);
		mSubscribeOrBuy.setText(R.string.buy);
		// The default selection is the lifetime plan, in the same state updatePlanSelection gives
		// for plan_alllife: the Buy label, and save_plan2 shown in white.
		selectedPlan = "alllife";
		mPlanAlllife.setSelected(true);
		mSaveplan2.setTextColor(ContextCompat.getColor(this, R.color.white));
		// OR-ing STRIKE_THRU_TEXT_FLAG into the existing flags strikes through the original prices
		// and keeps any other paint flags.
		mOrgAllLifePrice.setPaintFlags(mOrgAllLifePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		mOrgOneMonthPrice.setPaintFlags(mOrgOneMonthPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		accountManager = AccountManager.getInstance(getApplicationContext());
		// Billing starts last because its listener calls updateAccountView, which touches views
		// that must already be bound.
		setupBilling();
	}

	@Override protected void onResume() {
		super.onResume();

		// When no account is available, the email view keeps its layout text. This runs on every
		// resume, so an account change made elsewhere shows up on return.
		if (accountManager.getAccount() != null) {
			mEmail.setText(accountManager.getAccount().name);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Guards against onCreate failing before setupBilling registered the receiver.
		if (purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action-bar Up arrow acts the same as the back button.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Request code 36001 is the value onActivityResult matches to route the result back to the
	 * helper. Launch failures are only logged, so the screen stays as it was.
	 */
	@OnClick public void onClick() {
		try {
			// The lifetime plan is a one-time purchase, the others are subscriptions
			if (selectedPlan.equals("alllife")) {
				iabHelper.launchPurchaseFlow(this, selectedPlan, 36001, null);
			} else {
				iabHelper.launchSubscriptionPurchaseFlow(this, selectedPlan, 36001, null);
			}
		} catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
			Logger.warn(TAG, "purchase fail: " + e);
		} catch (Exception e) {
			Logger.warn(TAG, "purchase unknown fail: " + e);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored. After the helper handles the result,
		// the inventory is queried again so that premium and the layout reflect the purchase.
		if (iabHelper != null && requestCode == 36001) {
			// Pass on the activity result to the helper for handling
			iabHelper.handleActivityResult(requestCode, resultCode, data);
			try {
				iabHelper.queryInventoryAsync(inventoryListener);
			} catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
				Logger.warn(TAG, "Error querying inventory: " + e);
			} catch (Exception e) {
				Logger.warn(TAG, "Unknown error querying inventory: " + e);
			}

		}
	}

	/**
	 * Gets the shared helper, listens for store updates and starts the first inventory query; each
	 * query result arrives in inventoryListener.
	 */
	private void setupBilling() {
		Logger.debug(TAG, "Creating IAB helper.");
		iabHelper = IabHelper.getInstance(this);

		purchaseReceiver = new IabBroadcastReceiver(this);
		// Store broadcasts about changed purchases trigger receivedBroadcast, which queries
		// inventory again.
		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		// This registration is undone in onDestroy.
		registerReceiver(purchaseReceiver, filter);

		try {
			iabHelper.queryInventoryAsync(inventoryListener);
		} catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
			Logger.warn(TAG, "Error querying inventory: " + e);
		}
	}

	/**
	 * Called by purchaseReceiver through BillingListener. If another async helper operation is
	 * running, this refresh is skipped and only logged.
	 */
	@Override public void receivedBroadcast() {
		Logger.debug(TAG, "receivedBroadcast");
		try {
			iabHelper.queryInventoryAsync(inventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Logger.warn(TAG, "Error querying inventory. Another async operation in progress.");
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.debug(TAG, "Query inventory finished.");

			// Quit if there is no helper.
			if (iabHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				Logger.warn(TAG, "Failed to query inventory: " + result);
				return;
			}
			// The premium state comes from the helper rather than from the inventory argument. The
			// broadcast afterwards lets other components react to the change.
			premium = iabHelper.isPremium();
			updateAccountView();
			sendBroadcast(new Intent("com.clonemaster.iab.BILLING_UPDATED"));
		}
	};

	/**
	 * The listener may be called off the main thread, so the view changes are posted with
	 * runOnUiThread. When premium is true, the plans and the buy button are hidden, and the
	 * account-type label is centred and styled as premium.
	 */
	private synchronized void updateAccountView() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (premium) {
					mPremiumInfo.setVisibility(View.VISIBLE);
					mPlans.setVisibility(View.GONE);
					mChoosePlans.setVisibility(View.GONE);
					mSubscribeOrBuy.setVisibility(View.GONE);
					mAccountType.setAllCaps(true);
					mAccountType.setText(getText(R.string.premium));
					mAccountType.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					mAccountType
							.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPremiumText));
					mAccountType
							.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.premium_background));
				} else {
					mPremiumInfo.setVisibility(View.GONE);
					mPlans.setVisibility(View.VISIBLE);
					mChoosePlans.setVisibility(View.VISIBLE);
					mSubscribeOrBuy.setVisibility(View.VISIBLE);
					mAccountType.setAllCaps(false);
					mAccountType.setText(getText(R.string.basic));
					mAccountType.setGravity(Gravity.START);
					mAccountType.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBasicText));
					mAccountType
							.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.color.colorBasicBackground));
				}
			}
		});
	}

	/**
	 * Opens the guide as single-top; a failure is only logged.
	 */
	private void openGuide() {
		try {
			Intent openGuide = new Intent(this, GuideActivity.class);
			openGuide.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(openGuide);
		} catch (Exception e) {
			Logger.error(TAG, "navigateToGuide fail: " + e);
		}
	}

	/**
	 * Handles the guide link and the three plan rows. Each plan case selects only its own row,
	 * labels the button Subscribe or Buy, and whitens the matching save label: save_plan1 for the
	 * month plan, save_plan2 for the lifetime plan, neither for the week plan. It also records the
	 * product id that onClick will buy.
	 */
	@OnClick public void updatePlanSelection(View v) {
		switch (v.getId()) {
		case R.id.startGuide:
			openGuide();
			break;

		case R.id.plan_1week:
			mPlan1week.setSelected(true);
			mPlan1month.setSelected(false);
			mPlanAlllife.setSelected(false);
			mSubscribeOrBuy.setText(R.string.subscribe);
			mSubscribeOrBuy.setEnabled(true);
			mSaveplan1.setTextColor(ContextCompat.getColor(this, R.color.colorTableTextSecondary));
			mSaveplan2.setTextColor(ContextCompat.getColor(this, R.color.colorTableTextSecondary));
			selectedPlan = "1weeks";
			break;
		case R.id.plan_1month:
			mPlan1week.setSelected(false);
			mPlan1month.setSelected(true);
			mPlanAlllife.setSelected(false);
			mSubscribeOrBuy.setText(R.string.subscribe);
			mSubscribeOrBuy.setEnabled(true);
			mSaveplan1.setTextColor(ContextCompat.getColor(this, R.color.white));
			mSaveplan2.setTextColor(ContextCompat.getColor(this, R.color.colorTableTextSecondary));
			selectedPlan = "1months";
			break;
		case R.id.plan_alllife:
			mPlan1week.setSelected(false);
			mPlan1month.setSelected(false);
			mPlanAlllife.setSelected(true);
			mSubscribeOrBuy.setText(R.string.buy);
			mSubscribeOrBuy.setEnabled(true);
			mSaveplan1.setTextColor(ContextCompat.getColor(this, R.color.colorTableTextSecondary));
			mSaveplan2.setTextColor(ContextCompat.getColor(this, R.color.white));
			selectedPlan = "alllife";
			break;
		default:
			// Clicks from any other view are only logged.
			Logger.warn(TAG, "unknown %s(%d): ", v, v.getId());
		}
	}
}
