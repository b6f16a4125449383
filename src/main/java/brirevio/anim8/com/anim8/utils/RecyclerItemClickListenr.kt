/*
 * Passes every touch the list sees to one GestureDetector while never intercepting, so rows still
 * scroll and get their own touches. A tap is detected inside onInterceptTouchEvent; a long press
 * arrives through the detector's callback.
 */
package brirevio.anim8.com.anim8.utils

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Reports a tap on a row as onItemClick and a long press as onItemLongClick, with the row's
 * position.
 */
class RecyclerItemClickListenr(context: Context, recyclerView: RecyclerView, private val listener: OnItemClickListener)
    : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes onTouchEvent report the up event that ends a tap, which is what
        // triggers onItemClick.
        override fun onSingleTapUp(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) {
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if (child != null) listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // A row with no adapter position, such as one being removed, is reported with
        // RecyclerView.NO_POSITION.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child))
        }
        // False leaves the whole gesture to the list and its rows.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
