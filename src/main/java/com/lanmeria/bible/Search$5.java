package com.lanmeria.bible;

import android.view.View;

class Search$5 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        search.setFilter(-1);
    }

    final Search search;

    Search$5(Search searchView)
    {
        search = searchView;
    }
}
