/*
 * Works in two passes: getItemOffsets leaves headerHeight pixels empty above each row that starts
 * a section, and onDrawOver paints a header into that space after the rows are drawn. A single
 * header view is inflated and laid out once, then relabelled and drawn again for each header,
 * without ever being attached to the list.
 */
package brirevio.anim8.com.anim8.ui.adapter

import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import brirevio.anim8.com.anim8.R

/**
 * Draws the header of a section above each row where one starts. When sticky, the current
 * section's header stays at the top while its rows scroll under it.
 */
class RecyclerSelectionItemDecoration(private val headerHeight: Int, private val sticky: Boolean, private val sectionCallback: SectionCallback)
    : RecyclerView.ItemDecoration() {

    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): CharSequence
    }

    private var headerView: View? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Inflated on the first draw because measuring needs the parent's width; it keeps that
        // width afterwards.
        val header = headerView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false).also {
            it.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, it.measuredWidth, headerHeight)
            headerView = it
        }
        var previousHeader: CharSequence = ""
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val title = sectionCallback.getSectionHeader(position)
            // The first visible row always gets a header, since previousHeader starts empty, and
            // so does each row that starts a section.
            if (title != previousHeader || sectionCallback.isSection(position)) {
                header.findViewById<TextView>(R.id.tvSectionHeader).text = title
                // Example: headerHeight 40 and child top 20 give top -20; sticky clamps it to 0,
                // so the header stays fully visible at the top.
                drawHeader(c, header, if (sticky) Math.max(0, child.top - headerHeight) else child.top - headerHeight)
                previousHeader = title
            }
        }
    }

    private fun drawHeader(c: Canvas, header: View, top: Int) {
        // Save and restore keep the translation from moving later drawing on the canvas.
        c.save()
        c.translate(0f, top.toFloat())
        header.draw(c)
        c.restore()
    }
}
