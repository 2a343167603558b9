/*
 * WebView that draws no background of its own, so whatever lies behind it shows through. Each
 * constructor applies the same transparent setup.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class TransparentWebView extends WebView
{
    public TransparentWebView(Context context)
    {
        super(context);
        setTransparentBackground();
    }
    
    public TransparentWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setTransparentBackground();
    }
    
    public TransparentWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setTransparentBackground();
    }
    
    /**
     * Always false in both directions, so parents never treat the view as scrollable sideways.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        return false;
    }
    
    protected void setTransparentBackground()
    {
    	setBackgroundColor(Color.TRANSPARENT);
    	setBackground(null);
    	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
