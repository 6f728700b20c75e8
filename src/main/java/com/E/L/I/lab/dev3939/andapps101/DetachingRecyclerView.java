/*
 * A RecyclerView whose only change is on detach from its window: it swaps in a null adapter with
 * existing views removed, so a detached list keeps neither its adapter nor its item views.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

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

        // Drop the adapter and recycle its existing views once detached.
        swapAdapter(null, true);

    }

}
