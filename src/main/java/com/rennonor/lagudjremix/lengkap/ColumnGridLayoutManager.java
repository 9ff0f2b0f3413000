package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recomputed from the RecyclerView's laid-out width when adaptive
 * columns are on.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the span count through the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The span count given at construction, fed into every calculateSpanCount, so that attaching
     * the same grid again gives the same count.
     */
    private final int initialSpanCount;
    /**
     * Weak, so this manager never keeps a RecyclerView alive. It is empty until attached and again
     * after detach.
     */
    @NonNull
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * @param spanCount The desired span count.
     * @return The new span count, based on available column width.
     */
    protected final int calculateSpanCount(int spanCount)
    {
        // If we don't have a RecyclerView yet, stop the calculation; it will resume when available
        final RecyclerView recyclerView = recyclerViewRef.get();
        // Unattached: the input is returned unchanged.
        if (recyclerView == null)
        {
            return spanCount;
        }

        // Defer the span count calculation until the view is laid out -- its width hasn't been
        // calculated yet, but we have an observer set up for when it is ready
        if (recyclerView.getWidth() == 0)
        {
            // A width of 0 means no layout yet. Each such call adds a listener, and each listener
            // removes itself after firing once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
        }
        else
        {
            final Context context = recyclerView.getContext();
            // spanCount must be at least 1, since it divides the target width here and the width
            // below.
            if(ThemeUtils.useAdaptiveColumns(context)) {
                // Adjust the size constraints based on the actual/final width of the RecyclerView
                final int maxGridSpan = recyclerView.getWidth();

                // Determine the desired grid item width
                final int desiredColumnWidth =
                        ThemeUtils.getTargetGridWidth(context) / spanCount;

                // Try different span counts (e.g. setting spanCount = 2 or 3 or more) to see if
                // we'd get a better actual column width for our grid cells, which might give us
                // a better result than the initial configuration.
                int correctSpanCount = spanCount;
                int minimumDifference = Integer.MAX_VALUE;
                int difference;
                int previousDifference = Integer.MAX_VALUE;
                // Tries spanCount up to spanCount + 8 and never goes lower. Example: width 1080
                // with desired 400 gives 360 at span 3 (diff 40) and 270 at span 4 (diff 130), so
                // the search stops at 3.
                for (int i = 0; i < 9; i++)
                {
                    int candidateSpanCount = spanCount + i;
                    int columnWidth = maxGridSpan / candidateSpanCount;
                    difference = Math.abs(columnWidth - desiredColumnWidth);
                    if (difference < minimumDifference)
                    {
                        correctSpanCount = candidateSpanCount;
                        minimumDifference = difference;
                    }
                    else if (difference > previousDifference)
                    {
                        // The difference is growing again, so the best span count was found
                        spanCount = correctSpanCount;
                        break;
                    }
                    previousDifference = difference;
                }

                spanCount = correctSpanCount;
            } else {
                recyclerView.getWidth();
            }
        }
        return spanCount;
    }
    /*
     * When the layout manager is first attached to the RecyclerView, RecyclerView can determine the
     * number of grid columns, based on available width, and initial band size.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Now we have a reference to RecyclerView, so can calculate span count in line with
        // available width and initial grid item size, and redraw with new span count.
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    /**
     * Respond when parent RecyclerView is removed from the Window.
     * @param recyclerView The parent RecyclerView which this LayoutManager is attached to.
     * @param recycler The RecyclerView's associated Recycler.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, calculateSpanCount returns its input until the next attach.
        recyclerViewRef = new WeakReference<>(null);
    }


    /*
 * Respond to changes in GridLayoutManager configuration, i.e. by setting the span count.
 */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the superclass span count for later recalculations.
        this.spanCount = spanCount;
    }

    /**
     * Once a RecyclerView's layout has been completed, the global layout listener can determine
     * the RecyclerView's dimensions and calculate the effect of redefining the span count.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Strong reference, held until the listener fires and removes itself.
         */
        private RecyclerView recyclerView;

        /**
         * Construct the global layout listener
         * @param recyclerView The grid view which we're monitoring
         */
        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        /**
         * When the recycler view has been rendered, and thus received its effective/actual width and
         * height, the actual width can be compared to the desired column width.
         * Based on the desired column width, the layout manager will redefine the span count, and
         * redraw the view.
         */
        @Override
        public final void onGlobalLayout()
        {
            // The listener is only needed once, so it removes itself.
            final RecyclerView recyclerView = this.recyclerView;
            // Removed before setSpanCount triggers a new layout, so it fires only once.
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Redefine span count and redraw the view (many cells per row).
            ((GridLayoutManager) this.recyclerView
                    .getLayoutManager())
                    .setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }

}
