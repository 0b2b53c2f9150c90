/*
 * Renders route directions as a list in which each DirectionManeuver becomes a row with a
 * direction icon tinted with colorText, a label and a formatted length. The last row uses a
 * separate layout that can also show the destination POI image, read from the MapManager
 * singleton. getItemViewType picks the row kind, and getView uses it both to choose the layout and
 * to decide whether a recycled view fits. ViewHolder caches the child views in each view's tag.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager

class DirectionsAdapter
constructor(private val context: Context, private val dataSource: List<DirectionManeuver>) : BaseAdapter() {
    private val inflater : LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // The ordinals double as the adapter's view-type ids, so getViewTypeCount returns 2 and
    // getItemViewType stays within 0..1, as the list widget expects.
    enum class ItemType {NORMAL, FINAL }

    private class ViewHolder {
        var iconImageView: ImageView? = null
        var labelTextView: TextView? = null
        var distanceTextView: TextView? = null
        var poiImageView: ImageView? = null
        /**
         * Records which layout this holder was built for, so getView can compare it before reusing
         * the view.
         */
        var type: ItemType? = null
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return ItemType.values().size
    }

    private fun getItemLayout(type: ItemType): Int {
        return when (type) {
            ItemType.NORMAL ->
                R.layout.list_item_direction
            ItemType.FINAL ->
                R.layout.list_item_direction_final
        }
    }

    // Only the last position is FINAL. With 5 maneuvers, position 4 gives 5 == 4 + 1 and returns
    // FINAL's ordinal 1, while positions 0 to 3 return NORMAL's ordinal 0. A single maneuver is
    // both the first and the final row.
    override fun getItemViewType(position: Int): Int {
        return if(dataSource.size == position + 1) {
            ItemType.FINAL.ordinal
        } else {
            ItemType.NORMAL.ordinal
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val maneuver = dataSource[position]
        val type = ItemType.values()[getItemViewType(position)]
        var view: View
        val holder: ViewHolder
        // Reuse the recycled view only if it was inflated for the same item type
        if (convertView != null && (convertView.tag as ViewHolder).type == type) {
            view = convertView
            holder = view.tag as ViewHolder
        } else {
            view = inflater.inflate(getItemLayout(type), parent, false)
            holder = ViewHolder()
            holder.iconImageView = view.findViewById(R.id.poi_detail_icon) as ImageView
            holder.labelTextView= view.findViewById(R.id.detail_label) as TextView
            holder.distanceTextView = view.findViewById(R.id.detail_text) as TextView

            if (type == ItemType.FINAL) {
                // Only the final layout is looked up for poi_image; normal rows keep a null
                // reference, so the later visibility calls do nothing for them.
                holder.poiImageView = view.findViewById(R.id.poi_image)
            } else {
                holder.poiImageView = null
            }
            view.tag = holder
        }

        val iconImageView = holder.iconImageView
        val labelTextView = holder.labelTextView
        val distanceTextView = holder.distanceTextView


        iconImageView?.setImageResource(MapManager.getInstance().getDrawableForDirection(maneuver.maneuverType))
        iconImageView?.setColorFilter(ContextCompat.getColor(context, R.color.colorText), PorterDuff.Mode.SRC_ATOP)
        // The first row always shows the fixed start text instead of its maneuver text, even when
        // it is also the final row.
        labelTextView?.text = if(position == 0) Utilities.getFixedStartTextForDirections(context) else Utilities.getManeuverTextForDirections(maneuver)
        distanceTextView?.text = Utilities.formatRouteLength(maneuver.getLength(), context)
        val destinationPoi = MapManager.getInstance().destinationPoi
        // Visibility is set in both branches because a recycled final view may still show the
        // image from its previous binding.
        if (type == ItemType.FINAL && (destinationPoi?.image != null)) {
            holder.poiImageView?.visibility = View.VISIBLE
            holder.poiImageView?.setImageBitmap(destinationPoi?.image)
        } else {
            holder.poiImageView?.visibility = View.GONE
        }

        return view
    }
}
