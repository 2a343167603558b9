package com.lanmeria.bible;

import android.view.MotionEvent;
import android.view.View;

class Search$1 implements android.view.View.OnTouchListener
{

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        return true;
    }

    final Search search;

    Search$1(Search searchView)
    {
        search = searchView;
    }
}
