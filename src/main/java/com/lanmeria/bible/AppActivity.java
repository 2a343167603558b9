/*
 * Base reader activity that owns a BillingHelper and registers itself as SizeListener on its root
 * FrameLayoutNotifier. A subclass builds its screen through createWithLayout, which ends in the
 * subclass's setupStudyMode, and it must implement onScrollSettled. purchase goes through the
 * activity's own helper.
 */
package com.lanmeria.bible;

import android.support.v4.app.FragmentActivity;

import com.billing.iab.util.BillingHelper;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;

/**
 * Base of the reader activity. Its layout's root is a FrameLayoutNotifier, which reports width
 * changes here.
 */
public abstract class AppActivity extends FragmentActivity implements SizeListener {
	BillingHelper billingHelper = new BillingHelper();

	/**
	 * Does the work of onCreate for a subclass whose onCreate calls only this: the
	 * FragmentActivity's onCreate, the layout, then setupStudyMode.
	 */
	public void createWithLayout(int layoutId) {
		// super here is FragmentActivity, and it is given no saved state, so fragments are not
		// restored from an earlier instance.
		super.onCreate(null);

		FrameLayoutNotifier root = (FrameLayoutNotifier)getLayoutInflater().inflate(layoutId, null);
		setContentView(root);
		root.setListener(this);

		// setupStudyMode runs last, once the content view and the size listener are in place.
		setupStudyMode();
	}

	public abstract void setupStudyMode();

	/**
	 * Lays the screen out again after a load or a drawer change.
	 */
	public void refreshViews() {
		// requestLayout schedules a new measure and layout pass from the decor view down, and
		// invalidate schedules a redraw.
		getWindow().getDecorView().requestLayout();
		getWindow().getDecorView().invalidate();
	}

	/**
	 * A chapter's scroll view came to rest.
	 */
	public abstract void onScrollSettled();

	@Override
	public void onLayoutInflated() { }

	public BillingHelper getBillingHelper() {
		return billingHelper;
	}

	public void purchase(Volume product) {
		// Only the result's isSuccess is checked, and any failure just shows a toast.
		if (!billingHelper.purchase(product.getSku().sku).isSuccess())
			AppHelper.showToast(this, "Purchase failed");
	}
}
