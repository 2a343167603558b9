/*
 * Runs the library drawer's product list, product detail pane and Bible picker. refresh builds the
 * list from VolumeManager and selects the row matching group. With reload it also fetches the
 * catalogue in the background and lists again when that finishes. Detail panes go in productDetail
 * through the activity's FragmentManager. Previews and Bible choices go to the reader through
 * PageListener. The list field is null whenever no view exists, and refresh checks this before
 * touching it.
 */
package com.lanmeria.bible.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.AppSetup;
import com.lanmeria.bible.DownloadService;
import com.lanmeria.bible.OfflineNotice;
import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.VolumeDownloadTask;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The library drawer: the product catalogue, fetched again each time the drawer opens, in its
 * groups with the installed products marked, and a product's detail over it in productDetail.
 * The group is the catalogue entry the list starts at: a group's negative id, or a product's id,
 * whose detail then opens. In select-bible mode it lists the installed Bibles instead, and the
 * one chosen takes the reader's place.
 */
public class LibraryFragment extends Fragment {
	/**
	 * Set true for the Bible picker; it changes the rows shown and what a tap does.
	 */
	boolean selectBibleMode = false;
	PageListener listener;
	/**
	 * group stays set after it has been used as a heading. A product id is cleared once its detail
	 * opens.
	 */
	int group = 0;
	/**
	 * This is null before onCreateView and after onDestroyView.
	 */
	ListView list;

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public void showGroup(int group) {
		setGroup(group);
		// This lists what is loaded now, with no new catalogue fetch.
		refresh(false);
	}

	public int getDrawerWidth() {
		return AppHelper.isTablet() || AppHelper.isLandscape() ? AppHelper.dpToPx(320) : AppHelper.getScreenWidth();
	}

	// an open product detail closes first, and the library stays
	public boolean canClose() {
		if (getFragmentManager().findFragmentById(R.id.productDetail) != null) {
			// Closing the detail counts as the back step, so the drawer stays open.
			closeDetail();
			return false;
		}
		return true;
	}

	/**
	 * Lists the volumes again; with reload, once the catalogue has been fetched again too.
	 */
	public void refresh(boolean reload) {
		if (reload) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The fetch result is ignored; on failure the last saved products.json stays
					// in place.
					VolumeDownloadTask.fetch(AppSetup.PRODUCTS_URL, new File(AppHelper.getContext().getFilesDir(), "products.json"));
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// This runs on the UI thread after the fetch and lists the new catalogue, if a
					// view still exists.
					refresh(false);
				}
			}.executeOnExecutor(AppHelper.getExecutor());
		}
		// The task above is already started, so a reload still fetches even without a view.
		if (list == null)
			return;

		ArrayList<Volume> volumes = new ArrayList<Volume>();
		if (selectBibleMode) {
			for (Volume v : VolumeManager.getInstalledVolumes().values())
				if (v.isBible())
					volumes.add(v);
		} else {
			// The product list keeps its group heading rows.
			volumes.addAll(VolumeManager.getProducts());
		}

		// selected is the last row whose id equals group, or row 0 when none matches. For example,
		// group -3 selects the heading with id -3.
		int selected = 0;
		for (int i = 0; i < volumes.size(); i++)
			if (volumes.get(i).id == group)
				selected = i;

		list.setAdapter(new ArrayAdapter<Volume>(getActivity(), android.R.layout.simple_list_item_1, volumes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				Volume v = getItem(position);
				// installed products are marked; group rows are headings
				view.setText(v.downloaded && !selectBibleMode ? v.title + " (" + getString(R.string.installed) + ")" : v.title);
				// Group headings have negative ids and are shown bold.
				view.setTypeface(null, v.id < 0 ? Typeface.BOLD : Typeface.NORMAL);
				// Text colours follow night_mode, as the background does in updateTheme.
				view.setTextColor(AppHelper.getBoolPref("night_mode") ? 0xFFEEEEEE : 0xFF222222);
				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				// Only positive ids can be tapped, so headings and id 0 rows never reach the click
				// listener.
				return getItem(position).id > 0;
			}
		});
		list.setSelection(selected);

		// a product's detail opens once
		Volume product = VolumeManager.findVolume(group);
		// A positive group names a product, and it is reset before the detail opens. Later
		// refreshes therefore don't open it again.
		if (group > 0 && product != null) {
			group = 0;
			showDetail(product);
		}
	}

	public void updateBranding() {
		refresh(false);
	}

	public void updateTheme(FragmentActivity activity) {
		if (getView() == null)
			return;

		getView().setBackgroundColor(AppHelper.getBoolPref("night_mode") ? 0xFF555555 : 0xFFFFFFFF);
		// invalidateViews redraws the rows with the current night_mode colours.
		list.invalidateViews();
		// an open detail is made again in the new colours
		Fragment detail = getFragmentManager().findFragmentById(R.id.productDetail);
		if (detail != null)
			getFragmentManager().beginTransaction().detach(detail).attach(detail).commit();
	}

	void showDetail(Volume product) {
		ProductDetail detail = new ProductDetail();
		detail.bind(product, this);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The detail slides in over the list while the list holds still.
		transaction.setCustomAnimations(R.anim.pull_left, R.anim.hold);
		transaction.replace(R.id.productDetail, detail);
		transaction.commit();
	}

	public void closeDetail() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The closing animation pushes the detail out to the right.
		transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
		transaction.remove(fm.findFragmentById(R.id.productDetail));
		transaction.commit();
	}

	public void downloadVolume(int volumeId) {
		Intent i = new Intent(getActivity(), DownloadService.class);
		// The title is looked up by id and passed to the service with the id.
		i.putExtra("title", VolumeManager.findVolume(volumeId).title);
		i.putExtra("volumeID", volumeId);
		getActivity().startService(i);
	}

	/**
	 * Opens the volume in the reader at the current place: an installed one as it is, any other
	 * streamed from the content server, which counts a use towards the reader's prompt to buy it.
	 */
	public void previewVolume(final Volume product) {
		new AsyncTask<Void, Void, Volume>() {
			@Override
			protected Volume doInBackground(Void... params) {
				// The lookup runs on the executor, and a stream may be fetched here.
				if (product.isInstalled())
					return VolumeManager.getVolume(product.id);
				return stream(product);
			}

			@Override
			protected void onPostExecute(Volume volume) {
				// A null volume means it could not be fetched, and the offline notice is shown.
				if (volume == null) {
					OfflineNotice.show(AppHelper.getContext());
					return;
				}

				if (volume.isStreaming())
					AppHelper.setIntPref("streaming_counter_" + volume.id, AppHelper.getIntPref("streaming_counter_" + volume.id) + 1);
				listener.openReference(placeIn(volume), true);
			}
		}.executeOnExecutor(AppHelper.getExecutor());
	}

	// the product streamed from the content server, fetched into the cache folder; null when it can't be had
	public static Volume stream(Volume product) {
		// Each product has one cache file, which is overwritten by the next fetch.
		File file = new File(AppHelper.getContext().getCacheDir(), product.id + ".jet");
		return VolumeDownloadTask.fetch(VolumeDownloadTask.VOLUME_URL + product.id + ".jet", file) ? VolumeManager.openStream(file) : null;
	}

	// the reader's place in the volume, or its first chapter when it lacks that book
	static Reference placeIn(Volume volume) {
		Reference ref = Reference.copy(AppHelper.getCurrentReference());
		ref.volume = volume;
		// A book the volume lacks falls back to chapter 1, verse 1 of the book getNextBook(0)
		// gives.
		if (volume.getBookName(ref.book) == null)
			ref = Reference.create(((OfflineVolume)volume).getNextBook(0), 1, 1, volume);
		return ref;
	}

	// fills an empty product view (a ViewGroup) with the product's title
	public static void setupProductView(View view, Context context, int volumeId) {
		TextView name = new TextView(context);
		// The title comes from findVolume, so the product must be known to VolumeManager.
		name.setText(VolumeManager.findVolume(volumeId).title);
		((ViewGroup)view).addView(name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library, container, false);
		list = (ListView)view.findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Volume volume = (Volume)parent.getItemAtPosition(position);
				if (selectBibleMode) {
					// In picker mode a choice closes the drawer, passing false, and opens the
					// Bible at the reader's place.
					listener.closeDrawerIf(false);
					listener.openReference(placeIn(volume), true);
				} else {
					showDetail(volume);
				}
			}
		});
		// the Bibles button opens the library in select-bible mode in its place
		View bibles = view.findViewById(R.id.btn_bibles);
		// The picker has no Bibles button.
		bibles.setVisibility(selectBibleMode ? View.GONE : View.VISIBLE);
		bibles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LibraryFragment select = new SelectBibleFragment();
				select.setListener(listener);
				// The picker replaces this fragment in drawerFrame and keeps the same listener.
				getFragmentManager().beginTransaction().replace(R.id.drawerFrame, select).commit();
			}
		});
		view.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.openSettings();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		updateTheme(getActivity());
		// This runs each time the view is made, so each opening refetches the catalogue.
		refresh(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing list stops a late refresh from writing to a view that is gone.
		list = null;
	}
}
