package com.esri.indoors.customComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IndoorsPoint

// Banner asking the user to pull down for new nearest results after moving away or changing floor.
class NearestResultsRefreshBanner : LinearLayout {
    private var textView: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(getContext()).inflate(R.layout.nearest_results_refresh_banner, this, true)
        textView = findViewById(R.id.nearest_results_refresh_text)
    }

    /**
     * With a null context the text keeps its previous value, but the banner still becomes visible.
     */
    fun show(context: Context?, isDifferentFloor: Boolean) {
        // Get the string for text only when shown.
        context?.let { context ->
            if (isDifferentFloor) {
                textView?.text = context.getString(R.string.pull_down_floor_changed)
            } else {
                // Moved away from the source point of the results. Show banner for user to pull down to refresh.
                val distanceText =
                    // Metric shows 30 m, otherwise 30.48 m, which is 100 ft.
                    if (Utilities.useMetric(context)) Utilities.formatRouteLength(30.0, context) else
                        Utilities.formatRouteLength(30.48, context)

                textView?.let {
                    it.text =
                        String.format(context.getString(R.string.pull_down_for_nearest_results), distanceText)
                }
            }
        }

        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    // Checks possible conditions for showing the "Pull down to refresh results message".
    fun update(context: Context?, sourcePoint: IndoorsPoint?) {
        // This only ever shows the banner; with a null context, source point or position, or no
        // relevant change, the current visibility is kept and hiding is left to the caller.
        if (context != null && sourcePoint != null) {
            // Compare the valid user position in the current extent with the source point of the results.
            val userInSamePositionAsSource = MapManager.getInstance().getValidUserPositionInCurrentExtent(context)
            val sourcePointPosition = sourcePoint.point

            if (userInSamePositionAsSource != null && sourcePointPosition != null) {
                val shouldShow = MapManager.getInstance().hasPointRelevantDistance(userInSamePositionAsSource, sourcePointPosition)

                // The source point has a floor and it is not the blue dot floor.
                val differentFloorNeedsChange = sourcePoint.floor != null && !sourcePoint.isOnBlueDotFloor

                // Show banner if the distance is relevant or the floor differs.
                if (shouldShow || differentFloorNeedsChange) {
                    show(context, differentFloorNeedsChange)
                }
            }
        }
    }
}
