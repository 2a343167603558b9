package com.lanmeria.bible;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.bible.navigation.NavigationListener;

import java.util.ArrayList;

/**
 * Navigates within a resource or devotional volume, starting at a position in it: the volume's
 * chapters in a list, scrolled to the position's item; a tap loads one through the activity.
 */
public class NavigationFragment extends Fragment {
	ReadingPosition position;

	public void setPosition(ReadingPosition position) {
		this.position = position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ArrayList<Reference> chapters = new ArrayList<Reference>();
		ArrayList<String> titles = new ArrayList<String>();
		for (Reference ref = Reference.create(1, 1, 1, VolumeManager.getVolume(position.volumeId)); ref != null; ref = ref.getNext()) {
			chapters.add(ref);
			titles.add(ref.getTitle());
		}

		ListView list = new ListView(getActivity());
		list.setBackgroundColor(0xFFFFFFFF);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setSelection(position.verse);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				AppHelper.recordNavigation(2, 0);
				((NavigationListener)getActivity()).loadReferenceSafely(chapters.get(index));
			}
		});

		return list;
	}
}
