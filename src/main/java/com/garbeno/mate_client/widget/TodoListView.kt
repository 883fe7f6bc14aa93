/*
 * ListView that measures itself with an unbounded height, so it takes the full height of all its
 * rows instead of scrolling.
 */
package com.garbeno.mate_client.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

class TodoListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ListView(context, attrs, defStyleAttr) {

    // Measure with a practically unbounded height so every row is laid out.
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Shifting right by two keeps the size inside the bits MeasureSpec reserves for the size
        // value.
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
