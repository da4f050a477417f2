/*
 * A RecyclerView that swaps its adapter for null when it is removed from its window, passing true
 * so existing item views are removed and recycled as well; its three constructors only pass their
 * arguments to RecyclerView.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

	public DetachingRecyclerView(Context context) {
		super(context);
	}

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	//Release the adapter so its views are detached along with this view
    	swapAdapter(null, true);
    }
}
