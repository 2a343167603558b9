package com.lanmeria.bible;

import android.view.View;

class Search$7 implements android.view.View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        search.setFilter(-3);
    }

    final Search search;

    Search$7(Search searchView)
    {
        search = searchView;
    }
}
