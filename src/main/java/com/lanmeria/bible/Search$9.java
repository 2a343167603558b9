package com.lanmeria.bible;

import android.view.View;

class Search$9 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        search.resetResults();
    }

    final Search search;

    Search$9(Search searchView)
    {
        search = searchView;
    }
}
