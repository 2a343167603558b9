package com.lanmeria.bible.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.DownloadService;
import com.lanmeria.bible.PageListener;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;

/**
 * The library drawer: the product catalogue, with a product's detail over it in productDetail.
 * The group is the catalogue entry the list starts at: a product's id or a group's negative id.
 */
public class LibraryFragment extends Fragment {
	boolean selectBibleMode = false;
	PageListener listener;
	int group = 0;
	ListView list;

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public void showGroup(int group) {
		setGroup(group);
		refresh(false);
	}

	public int getDrawerWidth() {
		return AppHelper.isTablet() || AppHelper.isLandscape() ? AppHelper.dpToPx(320) : AppHelper.getScreenWidth();
	}

	// an open product detail closes first, and the library stays
	public boolean canClose() {
		if (getFragmentManager().findFragmentById(R.id.productDetail) != null) {
			closeDetail();
			return false;
		}
		return true;
	}

	public void refresh(boolean reload) {
		if (list == null)
			return;

		ArrayList<String> titles = new ArrayList<String>();
		int selected = 0;
		for (Volume v : VolumeManager.getProducts()) {
			if (v.id == group)
				selected = titles.size();
			titles.add(v.title);
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setSelection(selected);
	}

	public void updateBranding() {
		refresh(false);
	}

	public void updateTheme(FragmentActivity activity) {
		if (getView() != null)
			getView().setBackgroundColor(AppHelper.getBoolPref("night_mode") ? 0xFF555555 : 0xFFFFFFFF);
	}

	public void closeDetail() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
		transaction.remove(fm.findFragmentById(R.id.productDetail));
		transaction.commit();
	}

	public void downloadVolume(int volumeId) {
		Intent i = new Intent(getActivity(), DownloadService.class);
		i.putExtra("title", VolumeManager.findVolume(volumeId).title);
		i.putExtra("volumeID", volumeId);
		getActivity().startService(i);
	}

	public void previewVolume(Volume product) {
		listener.openReference(Reference.create(1, 1, 1, product), true);
	}

	// fills an empty product view (a ViewGroup) with the product's title
	public static void setupProductView(View view, Context context, int volumeId) {
		TextView name = new TextView(context);
		name.setText(VolumeManager.findVolume(volumeId).title);
		((ViewGroup)view).addView(name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library, container, false);
		list = (ListView)view.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		updateTheme(getActivity());
		refresh(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		list = null;
	}
}
