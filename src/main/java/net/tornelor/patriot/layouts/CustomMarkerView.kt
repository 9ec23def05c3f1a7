/*
 * A chart marker that shows the highlighted entry's x value, read as epoch seconds, as local
 * date-time text, and draws itself centered above the point.
 */
package net.tornelor.patriot.layouts

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import net.tornelor.patriot.R
import net.tornelor.patriot.mappers.toLocalDateTimeString

class CustomMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    // Centers the marker horizontally above the highlighted point
    private val mOffset: MPPointF by lazy {
        // The offset is computed once, on first use, from the width and height the view has at
        // that moment.
        MPPointF.getInstance((-(width / 2)).toFloat(), (-height).toFloat())
    }

    public override fun refreshContent(e: Entry, highlight: Highlight) {
        // The x value is truncated to whole seconds. The text is set before calling super, which
        // measures and lays out the marker with it.
        findViewById<TextView>(R.id.markerView).text = e.x.toLong().toLocalDateTimeString()
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        return mOffset
    }
}
