/*
 * ScrollView that accepts a ScrollChangeListener through setOnScrollListener and keeps it in
 * scrollListener. Its onScrollChanged override passes the new and old offsets straight to
 * ScrollView.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class RavTrackableScrollView extends ScrollView 
{
    public RavTrackableScrollView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public RavTrackableScrollView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollChangeListener listener) 
    {
        // Replaces any earlier listener; passing null clears it.
        scrollListener = listener;
    } 

    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
    	super.onScrollChanged(l, t, oldl, oldt);
    }

    private ScrollChangeListener scrollListener;
}
