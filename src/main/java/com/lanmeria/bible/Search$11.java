package com.lanmeria.bible;

import android.view.MotionEvent;
import android.view.View;

import com.lanmeria.bible.model.AppHelper;

class Search$11 implements android.view.View.OnTouchListener
{

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        if(!search.searchBox.isFocused() && motionEvent.getAction() == 0)
        {
            search.resultList.setAdapter(null);
            search.volume = AppHelper.getCurrentReference().volume;
        }
        return false;
    }

    final Search search;

    Search$11(Search searchView)
    {
        search = searchView;
    }
}
