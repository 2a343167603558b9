package com.lanmeria.bible;

class Search$4$1 implements java.lang.Runnable
{

    @Override
    public void run()
    {
        listener.button.setEnabled(true);
    }

    final Search$4 listener;

    Search$4$1(Search$4 clickListener)
    {
        listener = clickListener;
    }
}
