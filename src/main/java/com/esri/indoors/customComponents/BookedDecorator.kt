/*
 * Marks calendar days that appear in the reassignable days list: the calendar asks shouldDecorate
 * for each day and applies decorate's UnderlineSpan, built from the context and FULL or PARTIAL
 * type, to the days that match.
 */
package com.esri.indoors.customComponents

import android.content.Context
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class BookedDecorator(private val context: Context?, private val type: BookedDecoratorType, days: List<CalendarDay>) :
    DayViewDecorator {
    var days = days

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        return days.contains(day)
    }

    override fun decorate(view: DayViewFacade?) {
        view?.addSpan(UnderlineSpan(context, type))
    }
}
