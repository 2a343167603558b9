/*
 * Builds a list of the volumes that follow the app's own volume in VolumeManager's ordering, and
 * starts a SelectProductTask for the volume the user taps.
 */
package com.lanmeria.bible.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;

import java.util.ArrayList;

public class SelectProduct extends RelativeLayout {
	public SelectProduct(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs once the children are inflated so findViewById can find the list; the layout editor
		// skips it because it has no volume data.
		if (!isInEditMode()) {
			ArrayList<Volume> localVolumes = new ArrayList<Volume>();
			// Collect the volumes that follow the app's own volume, up to the first one with a negative id
			Iterable<Volume> purchasableProducts = VolumeManager.getVolumes().values();

			boolean paid = false;
			// With ids 5, 10 (the app's own), 12, 14, -1, 20 the list gets 12 and 14. If the app's
			// id is never found, the list stays empty.
			for (Volume v : purchasableProducts) {
				if (paid && v.id < 0) {
					break;
				}
				if (paid) {
					localVolumes.add(v);
				}
				if (v.id == AppHelper.getAppVolumeId()) {
					paid = true;
				}
			}

			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(new SelectProductAdapter(this, getContext(), localVolumes.toArray(new Volume[0])));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listview, View itemView, int position, long id) {
					// The item comes from the adapter by position, so it matches the array order
					// built above.
					new SelectProductTask(SelectProduct.this, (Volume) list.getAdapter().getItem(position)).executeOnExecutor(AppHelper.getExecutor());
				}
			});
		}
	}
}
