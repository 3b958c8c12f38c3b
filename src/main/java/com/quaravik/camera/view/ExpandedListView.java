package com.quaravik.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView inside a ScrollView: it is measured as tall as all of its rows, so every row is laid
 * out and the ScrollView scrolls them.
 */
public class ExpandedListView extends ListView {

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At-most with a huge size makes ListView measure every row. MeasureSpec keeps the size in
        // 30 bits, so the value is shifted right by 2 (536,870,911) to leave the two mode bits
        // free.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
