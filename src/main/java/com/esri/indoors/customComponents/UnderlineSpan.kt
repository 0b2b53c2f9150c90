/*
 * Draws a line along the bottom of each text line it spans, inset by the same padding at both
 * ends; for the PARTIAL type the right half is drawn in a second color.
 */
package com.esri.indoors.customComponents

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

import androidx.core.content.ContextCompat

import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities

class UnderlineSpan(context: Context?, private val type: BookedDecoratorType) : LineBackgroundSpan {
    private val color: Int
    private val partialColor: Int
    private val width: Int
    private val padding: Int

    init {
        // Without a context all four values stay zero, so drawing keeps the paint's own color and
        // stroke width and applies no inset.
        if (context != null) {
            color = ContextCompat.getColor(context, R.color.colorCalendarBookedDecorator)
            partialColor = ContextCompat.getColor(context, R.color.colorGray4)
            width = Utilities.dpToPx(context, 2)
            padding = Utilities.dpToPx(context, 6)
        } else {
            color = 0
            partialColor = 0
            width = 0
            padding = 0
        }
    }

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        charSequence: CharSequence,
        start: Int,
        end: Int,
        lineNum: Int
    ) {
        // The paint is also used for the text itself, so its color and stroke width are saved here
        // and restored at the end.
        val originalColor = paint.color
        val originalWidth = paint.strokeWidth

        if (color != 0) {
            paint.color = color
        }

        if (width != 0) {
            paint.strokeWidth = width.toFloat()
        }

        // For example, left 0, right 100 and a padding of 12 px give a line from x 12 to x 88.
        val x1 = (left + padding).toFloat()
        val x2 = (right - padding).toFloat()
        val y = bottom.toFloat()

        if (type == BookedDecoratorType.PARTIAL) {
            // In that example the split falls at 50: the left half uses the booked color and the
            // right half the partial color.
            val middleX = (x1 + x2) / 2

            // Left side
            canvas.drawLine(x1, y, middleX, y, paint)

            // Right side
            if (partialColor != 0) {
                paint.color = partialColor
            }
            canvas.drawLine(middleX, y, x2, y, paint)
        } else {
            canvas.drawLine(x1, y, x2, y, paint)
        }

        paint.color = originalColor
        paint.strokeWidth = originalWidth
    }
}
