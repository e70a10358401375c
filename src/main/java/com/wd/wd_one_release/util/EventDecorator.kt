/*
 * A day decorator that the calendar asks, day by day, whether to decorate. Matching days are then
 * painted with a dot in the color of the type.
 */
package com.wd.wd_one_release.util

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.wd.wd_one_release.R
import com.wd.wd_one_release.thisApp

/**
 * Marks the given days on the sterilisation calendar with a dot: type 1 sterilised on time,
 * 2 delayed, 3 reserved.
 */
class EventDecorator(private val type: Int, private val dates: ArrayList<CalendarDay>) : DayViewDecorator {

    /**
     * Matches by CalendarDay equality; contains scans the whole list on every check.
     */
    override fun shouldDecorate(day: CalendarDay) = dates.contains(day)

    override fun decorate(view: DayViewFacade) {
        // Any type other than 1 or 2, 0 included, gets the enable color.
        val color = when (type) {
            1 -> R.color.onTime
            2 -> R.color.delay
            else -> R.color.enable
        }
        // Draws a dot with a 5-pixel radius, in a color read from the application context.
        view.addSpan(DotSpan(5f, thisApp.getInstance().getColor(color)))
    }
}
