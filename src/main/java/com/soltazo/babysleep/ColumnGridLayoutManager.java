package com.soltazo.babysleep;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} sublass that determines the optimal column
 * span based on the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	// The span count given to the constructor, used as the starting point
	// each time the span count is computed
	protected int spanCount; 

    public ColumnGridLayoutManager(Context context, int spanCount) {
    	super(context, spanCount);
    	this.spanCount = spanCount;
    }
    
    /**
     * Returns defaultSpanCount when detached, not yet laid out, or not on a large screen.
     * defaultSpanCount must be at least 1 because it is used as a divisor.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
    	RecyclerView recycler = recyclerViewRef.get();
    	if (recycler == null) return defaultSpanCount;

    	// First get the width of the RecyclerView, in pixels.
    	// Nb. if the layout hasn't been computed yet, add a
    	// layout listener that will detect when it has.
    	// We compute when the width is available!
		int width = recycler.getWidth();
		// Width is 0 before the first layout; the listener recomputes once a width exists. Each
		// such call adds another listener, and each one removes itself when it fires.
		if (width == 0) {
			ViewTreeObserver vto = recycler.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recycler)); 
			return defaultSpanCount;
		}
        
    	Context context = recycler.getContext();
    	if (ScreenUtils.isLargeScreen(context)) {
    		int deviceWidth = ScreenUtils.getScreenWidth(context);
    		int targetColumnWidth = deviceWidth / defaultSpanCount;
    		int spancount = defaultSpanCount;
			int proposedSpanCount;
			int newWidthDiff;
			int minWidthDiff = Integer.MAX_VALUE;
			int endWidthDiff = Integer.MAX_VALUE;
    		// Tries at most nine counts and stops at the first rise after the best so far.
    		// Example: screen 1200, default 3, target 400, width 1600: counts 3, 4 and 5 give
    		// diffs 133, 0 and 80, so the result is 4.
    		for (proposedSpanCount = defaultSpanCount; proposedSpanCount < defaultSpanCount + 9; proposedSpanCount++) {
				newWidthDiff = Math.abs(width / proposedSpanCount - targetColumnWidth);
				if (newWidthDiff < minWidthDiff) {
					// New minimum!
					spancount = proposedSpanCount;
					minWidthDiff = newWidthDiff;
					
				} else if (newWidthDiff > endWidthDiff) {
					// Reached a local minimum!
					break;
				}
				endWidthDiff = newWidthDiff;
			}
        	return spancount;
    		
    	} else {
    		return defaultSpanCount;
    	}
    }

    @Override
	public void onAttachedToWindow(RecyclerView recycler) {
		super.onAttachedToWindow(recycler);
    	recyclerViewRef = new WeakReference<RecyclerView>(recycler);
    	// Starts from the constructor argument, not the last span count set.
    	setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view,
				recycler);
        // Clearing the reference makes computeSpanCount fall back to its default while detached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
	}

	// When the layout is finished ("global layout"),
	// we set the span count to the value computed by computeSpanCount()
	protected final class ColumnLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// the old way to get this done was seen as deprecated with api, so we check the API-versions
			// removeOnGlobalLayoutListener only exists from API 16. Removing the listener first
			// keeps the layout pass triggered by setSpanCount from running it again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
			    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
	    	GridLayoutManager glm;
			// Assumes the RecyclerView still uses a GridLayoutManager; any other type throws
			// ClassCastException.
			glm = (GridLayoutManager) recyclerView.getLayoutManager();
	    	glm.setSpanCount(computeSpanCount(spanCount));
	    	
		}
	}

}
