package com.lanmeria.bible;

import android.view.View;
import android.widget.ImageButton;

import com.lanmeria.bible.model.AppHelper;

class Search$4 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(final View v)
    {
        AppHelper.logStudyEvent(search.getContext(), "studyMode", "search", "");
        v.setEnabled(false);
        search.performSearch();
        v.postDelayed(new Search$4$1(this), 250);
    }

    final Search search;

    final ImageButton button;

    Search$4(Search searchView, ImageButton imageButton)
    {
        search = searchView;
        button = imageButton;
    }
}
