package com.lanmeria.bible;

import android.view.KeyEvent;
import android.widget.TextView;

class Search$10 implements android.widget.TextView.OnEditorActionListener
{

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
    {
        search.performSearch();
        return true;
    }

    final Search search;

    Search$10(Search searchView)
    {
        search = searchView;
    }
}
