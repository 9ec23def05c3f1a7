/*
 * Stand-in for the views that the Kotlin Android Extensions compiler plugin generates for
 * res/layout/activity_device_details.xml; that plugin does not load into kotlin-maven-plugin.
 */
package kotlinx.android.synthetic.main.activity_device_details

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import net.tornelor.patriot.R
import net.tornelor.patriot.layouts.SlidingTabLayout

val Activity.details_toolbar: Toolbar get() = findViewById(R.id.details_toolbar)

val Activity.container: ViewPager get() = findViewById(R.id.container)

val Activity.slidingTabLayout: SlidingTabLayout get() = findViewById(R.id.slidingTabLayout)
