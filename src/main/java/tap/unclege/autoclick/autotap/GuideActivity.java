/*
 * Shows the guide screen, where tapping the guide_video view opens a video. start and
 * navigateToGuide are static entry points that open this activity as single-top. navigateToGuide
 * retries with a new task if the first start fails, while start only logs the failure.
 */
package tap.unclege.autoclick.autotap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;

public class GuideActivity extends BaseActivity {
	private static final String TAG = GuideActivity.class.getSimpleName();

	/**
	 * Tries only once, and failures are logged, not thrown.
	 */
	public static void start(Context ctx) {
		try {
			Intent i = new Intent(ctx, GuideActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ctx.startActivity(i);
		} catch (Exception e) {
			Logger.error(TAG, "start guilde fail: " + e);
		}
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		ButterKnife.bind(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The layout must contain guide_video, because the result of findViewById is used without
		// a null check.
		findViewById(R.id.guide_video).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				playVideo();
			}
		});
		setTitle(R.string.guide_title);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	// Opens the guide video in the YouTube app, falling back to the browser
	private void playVideo() {
		try {
			// Any exception from this start, such as no app handling the vnd.youtube scheme, leads
			// to the https fallback.
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://0KfPX4bVOgk")));
		} catch (Exception e) {
			this.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=0KfPX4bVOgk")));
		}
	}

	/**
	 * The first attempt keeps the caller's task. If it fails, the start is retried with
	 * FLAG_ACTIVITY_NEW_TASK added. A second failure is logged and never thrown to the caller.
	 */
	public static void navigateToGuide(Context ctx) {
		try {
			Intent openGuide = new Intent(ctx, GuideActivity.class);
			openGuide.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ctx.startActivity(openGuide);
		} catch (Exception e) {
			Logger.error(TAG, "navigateToGuide fail: ctx=%s, ex=%s", ctx, e);
			// Retry in a new task, e.g. when started from outside an activity
			try {
				Intent openGuide = new Intent(ctx, GuideActivity.class);
				openGuide.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ctx.startActivity(openGuide);
			} catch (Exception fe) {
				Logger.error(TAG, "navigateToGuide retry fail: ctx=%s, ex=%s", ctx, fe);
			}
		}

	}
}
