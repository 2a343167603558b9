package com.lanmeria.bible;

import android.view.View;

import com.lanmeria.bible.model.AppHelper;

class Search$8 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        try
        {
            search.setFilter(AppHelper.getCurrentReference().book);
        }
        catch(Exception e) { }
    }

    final Search search;

    Search$8(Search searchView)
    {
        search = searchView;
    }
}
