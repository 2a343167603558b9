package com.lanmeria.bible;

import android.view.View;

class Search$6 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        search.setFilter(-2);
    }

    final Search search;

    Search$6(Search searchView)
    {
        search = searchView;
    }
}
