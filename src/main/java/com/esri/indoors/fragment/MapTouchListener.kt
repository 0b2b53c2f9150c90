/*
 * Hands every touch straight to the view's own touch handling; when the view is null, the event is
 * reported as consumed.
 */
package com.esri.indoors.fragment

import android.view.MotionEvent
import android.view.View

class MapTouchListener internal constructor() : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
            }
        }

        return v?.onTouchEvent(event) ?: true
    }
}
