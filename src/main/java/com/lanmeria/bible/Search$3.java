package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

class Search$3 implements java.lang.Runnable
{

    @Override
    public void run()
    {
        if(search.searchInProgress)
            AppHelper.showToast(search.getContext(), search.getContext().getString(R.string.searching));
    }

    final Search search;

    Search$3(Search searchView)
    {
        search = searchView;
    }
}
