/*
 * Turns a ViewPager's pages into a row of equal-width tappable TextView tabs, then draws an
 * underline under the selected tab and thin dividers between tabs. setViewPager builds the tabs
 * and registers a page listener. Both tab taps, which go through the pager, and swipes end in
 * select, which records the position and invalidates the view so onDraw repaints it. Nothing is
 * painted until setCustomTabColorizer supplies the colours.
 */
package net.tornelor.patriot.layouts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A strip of tabs over a ViewPager, one tab per page titled by the adapter's getPageTitle. Tapping
 * a tab shows its page, and the selected tab follows the pager.
 */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Answers colour resource ids: the selected tab's indicator and the dividers between tabs.
     */
    interface TabColorizer {
        fun getIndicatorColor(position: Int): Int
        fun getDividerColor(position: Int): Int
    }

    private var colorizer: TabColorizer? = null
    private var selectedPosition = 0
    private val paint = Paint()
    /**
     * This is 3 dp in pixels and sets the underline's thickness; tab padding is four times it and
     * a divider's width is a third of it. On a density-2 screen that is 6 px, giving 24 px padding
     * and a 2 px divider.
     */
    private val lineWidth = 3 * resources.displayMetrics.density

    init {
        // A LinearLayout normally skips its own onDraw, so without this call the indicator and the
        // dividers would never be painted.
        setWillNotDraw(false)
    }

    fun setCustomTabColorizer(colorizer: TabColorizer) {
        this.colorizer = colorizer
        invalidate()
    }

    fun setViewPager(pager: ViewPager) {
        // Clearing first means a second call does not double the tabs. A pager without an adapter
        // leaves the strip empty.
        removeAllViews()
        val adapter = pager.adapter ?: return
        for (position in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(position)
            tab.gravity = Gravity.CENTER
            tab.setPadding(0, lineWidth.toInt() * 4, 0, lineWidth.toInt() * 4)
            // The tap only moves the pager; the highlight changes when the pager reports the new
            // page through onPageSelected.
            tab.setOnClickListener { pager.currentItem = position }
            // Zero width with weight 1 splits the strip evenly; for example, two tabs on a 600 px
            // strip get 300 px each.
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        // The listener reports only later changes, so the pager's current page is marked here
        // straight away.
        select(pager.currentItem)
    }

    private fun select(position: Int) {
        selectedPosition = position
        for (i in 0 until childCount) getChildAt(i).isSelected = i == position
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The colorizer answers resource ids, which ContextCompat resolves to colours on every
        // draw.
        val colorizer = colorizer ?: return
        for (i in 0 until childCount) {
            val tab = getChildAt(i)
            if (i == selectedPosition) {
                paint.color = ContextCompat.getColor(context, colorizer.getIndicatorColor(i))
                // The underline spans the tab's full width along the bottom lineWidth pixels of
                // the strip.
                canvas.drawRect(tab.left.toFloat(), height - lineWidth, tab.right.toFloat(), height.toFloat(), paint)
            }
            // A divider sits at the left edge of each tab after the first and covers the middle
            // half of the height; a 100 px tall strip gets one from y 25 to y 75.
            if (i > 0) {
                paint.color = ContextCompat.getColor(context, colorizer.getDividerColor(i))
                canvas.drawRect(tab.left.toFloat(), height / 4f, tab.left + lineWidth / 3, height * 3 / 4f, paint)
            }
        }
    }
}
