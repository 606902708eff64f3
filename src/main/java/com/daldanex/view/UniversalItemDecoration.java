package com.daldanex.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An item decoration whose offsets and colour each position chooses through getItemOffsets.
 */
public abstract class UniversalItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public abstract Decoration getItemOffsets(int position);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Decoration d = getItemOffsets(parent.getChildAdapterPosition(view));
        if (d != null) outRect.set(d.left, d.top, d.right, d.bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Decoration d = getItemOffsets(parent.getChildAdapterPosition(child));
            if (d instanceof ColorDecoration) {
                paint.setColor(((ColorDecoration) d).decorationColor);
                c.drawRect(child.getLeft() - d.left, child.getTop() - d.top, child.getLeft(), child.getBottom() + d.bottom, paint);
                c.drawRect(child.getRight(), child.getTop() - d.top, child.getRight() + d.right, child.getBottom() + d.bottom, paint);
                c.drawRect(child.getLeft(), child.getTop() - d.top, child.getRight(), child.getTop(), paint);
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + d.bottom, paint);
            }
        }
    }

    public static class Decoration {
        public int left, top, right, bottom;
    }

    public static class ColorDecoration extends Decoration {
        public int decorationColor;
    }
}
