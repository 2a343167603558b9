package com.lanmeria.bible.branding;

import android.support.v4.app.Fragment;

public class StudyContentFragment extends Fragment {
	int verse;

	public void syncToVerse(int verse) {
		this.verse = verse;
	}
}
