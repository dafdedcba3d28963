/*
 * Stand-in for RecyclerViewIndicator of the easyviewindicator library, which no registry here serves.
 * It draws one dot per item of the attached RecyclerView's adapter and marks the item under the
 * carousel's centre in another colour, following the carousel as it scrolls. Only the members that
 * the app and its layout use are here.
 */
package com.kingfisher.easyviewindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewIndicator extends View {
    private static final int dotColor = Color.LTGRAY;
    private static final int currentDotColor = Color.DKGRAY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private int count;
    private int current;

    public RecyclerViewIndicator(Context context) {
        super(context);
    }

    public RecyclerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                c();
            }
        });
    }

    /** Recounts the adapter's items, finds the one under the carousel's centre and redraws. */
    public void c() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        count = adapter != null ? adapter.getItemCount() : 0;
        View centre = recyclerView.findChildViewUnder(recyclerView.getWidth() / 2f, recyclerView.getHeight() / 2f);
        int position = centre != null ? recyclerView.getChildAdapterPosition(centre) : RecyclerView.NO_POSITION;
        current = position != RecyclerView.NO_POSITION ? position : Math.min(current, Math.max(count - 1, 0));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.max(getHeight() / 6f, 2f);
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++, x += step) {
            paint.setColor(i == current ? currentDotColor : dotColor);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
