package com.lanmeria.bible;

import android.view.View;
import android.widget.AdapterView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;

class Search$2 implements android.widget.AdapterView.OnItemClickListener
{

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        if(i > 0)
        {
            if(search.bookDialog != null)
            {
                search.bookDialog.dismiss();
                search.bookDialog = null;
            }
            search.hideKeyboard();
            SearchResult searchResult = (SearchResult)search.resultList.getAdapter().getItem(i);
            Reference reference = Reference.create(searchResult.book, searchResult.chapter, searchResult.verse, AppHelper.getCurrentReference().volume);
            MainActivity mainActivity = (MainActivity)search.getContext();
            mainActivity.openReference(reference, true);
        }
    }

    final Search search;

    Search$2(Search searchView)
    {
        search = searchView;
    }
}
