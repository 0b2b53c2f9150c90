/*
 * Feeds a list with two kinds of rows: one row per PoiDetail from dataSource, followed by rows for
 * the Pois related to the given poi, which MapManager fetches asynchronously. The constructor
 * starts that fetch, and the success and failure callbacks update relatedItems and
 * doneQueryingRelatedItems, then call notifyDataSetChanged so the list redraws. getView reuses a
 * recycled row only when its ViewHolder was built for the same ItemType. It then fills a detail
 * row, where a long press copies the text to the clipboard, or a related row, where only the first
 * one shows the section header and progress bar.
 */
package com.esri.indoors.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.esri.indoors.R
import com.esri.indoors.customComponents.PoiListView
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi
import com.esri.indoors.models.PoiDetail

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class PoiDetailsAdapter(
    context: Context,
    poi: Poi?,
    private val dataSource: List<PoiDetail>
): BaseAdapter() {

    enum class ItemType {
        DETAILS,
        RELATED
    }
    /**
     * Starts as a single null entry so the related section owns one row, its header, before any
     * results arrive; getCount includes it, and init empties it when poi is null.
     */
    private var relatedItems: List<Poi?> = listOf(null)
    /**
     * While false, the first related row shows a progress bar instead of hiding it.
     */
    private var doneQueryingRelatedItems = true

    private val inflater = context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private class ViewHolder {
        var type: ItemType? = null


        var labelTextView: TextView? = null
        var displayTextView: TextView? = null


        var relatedItemsTitleLayout: View? = null
        var relatedItemsTitleProgressBar: ProgressBar? = null
        var poiListView: PoiListView? = null
    }

    override fun getCount(): Int {
        // For example, 3 details plus the null placeholder give 4 rows: positions 0 to 2 are
        // details and position 3 is the related header.
        return dataSource.size + relatedItems.size
    }

    override fun getItem(position: Int): Any? {
        return if (position < dataSource.size) {
            dataSource[position]
        } else {
            relatedItems[position - dataSource.size]
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The returned ordinal must stay below getViewTypeCount, and both values come from ItemType.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < dataSource.size) {
            ItemType.DETAILS.ordinal
        } else {
            ItemType.RELATED.ordinal
        }
    }

    override fun getViewTypeCount(): Int {
        return ItemType.values().size
    }

    var clipboard = context
        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * One Toast instance is reused by every long press; only its text is set before showing.
     */
    val toast = Toast.makeText(context, "", Toast.LENGTH_LONG)

    val toastString = context.getString(R.string.copy)
    val selectedColor = context.getColor(R.color.colorGray2)
    val unselectedColor = context.getColor(R.color.colorWhite)

    init {

        if (poi != null) {
            doneQueryingRelatedItems = false

            MapManager.getInstance()
                .getAllRelatedItems(poi)

                .successUi { pois ->
                    this.relatedItems = pois
                    // The flag is set before the notify call, so the redraw already hides the
                    // progress bar.
                    this.doneQueryingRelatedItems = true
                    this.notifyDataSetChanged()

                }
                .failUi { exception ->
                    this.doneQueryingRelatedItems = true
                    // On failure relatedItems keeps its null placeholder, so the header row stays
                    // with its progress bar hidden and no POI list.
                    this.notifyDataSetChanged()
                    Log.e("PoiDetailsAdapter", "Error: " + exception.message)
                }
        } else {
            doneQueryingRelatedItems = true
            relatedItems = emptyList()
        }
    }

    private fun getItemLayout(type: ItemType): Int {
        return when (type) {
            ItemType.DETAILS -> R.layout.list_item_poi_detail
            ItemType.RELATED -> R.layout.list_item_related_item
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Turns the int view type back into an ItemType through its ordinal.
        val type = ItemType.values()[getItemViewType(position)]
        val rowView: View?
        val holder: ViewHolder?


        if (convertView == null || (convertView.tag as ViewHolder).type != type) {


            // A row is inflated when there is no recycled view or the recycled one holds the other
            // type's holder, since the two layouts and their holder fields differ.
            rowView = inflater.inflate(getItemLayout(type), parent, false)
            holder = ViewHolder()
            holder.type = type

            if (type == ItemType.DETAILS) {
                holder.labelTextView =
                    rowView.findViewById(R.id.detail_label) as? TextView
                holder.displayTextView =
                    rowView.findViewById(R.id.detail_text) as? TextView

            } else {

                holder.relatedItemsTitleLayout =
                    rowView.findViewById(R.id.related_items_title_layout)

                holder.relatedItemsTitleProgressBar =
                    rowView.findViewById(R.id.related_items_progress_bar) as? ProgressBar

                holder.poiListView =
                    rowView.findViewById(R.id.related_items_poi_view) as? PoiListView


            }
            rowView.tag = holder

        } else {

            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        if (type == ItemType.DETAILS) {

            showPoiDetails(getItem(position) as? PoiDetail, holder)

        } else {

            // Position equal to dataSource.size is the first related row, and only that row
            // carries the section header.
            showRelatedItemsPoi(getItem(position) as? Poi, holder, position == dataSource.size)
        }

        return rowView!!

    }


    private fun showPoiDetails(poiDetail: PoiDetail?, holder: ViewHolder) {

        val labelTextView = holder.labelTextView
        val displayTextView = holder.displayTextView

        labelTextView?.apply {
            text = poiDetail?.label ?: ""
        }

        displayTextView?.apply {
            text = poiDetail?.displayText ?: ""
        }

        displayTextView?.apply {
            // The listener is set again on every bind, so it captures this row's current poiDetail
            // rather than the detail a recycled view showed before.
            setOnLongClickListener(object : View.OnLongClickListener {

                override fun onLongClick(p0: View?): Boolean {
                    displayTextView.setBackgroundColor(selectedColor)
                    toast.setText(toastString)
                    toast.show()
                    // Restores the background on the main looper after a delay equal to the
                    // toast's duration value plus 600 ms.
                    Handler(Looper.getMainLooper()).postDelayed(
                        object : Runnable {
                            override fun run() {
                                displayTextView.setBackgroundColor(unselectedColor)
                            }
                        }, toast.duration.toLong() + 600
                    )

                    // The detail label becomes the clip's label and the display text becomes its
                    // copied content.
                    val clip = ClipData.newPlainText(poiDetail?.label, poiDetail?.displayText)
                    clipboard.setPrimaryClip(clip)

                    return true
                }
            })
        }
    }


    private fun showRelatedItemsPoi(poi: Poi?, holder: ViewHolder, isFirstPosition: Boolean) {

        if (isFirstPosition) {
            holder.relatedItemsTitleLayout?.visibility = View.VISIBLE

            // Branding tint is applied only on the path where the progress bar becomes visible.
            if (this.doneQueryingRelatedItems) {
                holder.relatedItemsTitleProgressBar?.visibility = View.GONE
            } else {
                applyRelatedItemsBranding(holder)
                holder.relatedItemsTitleProgressBar?.visibility = View.VISIBLE
            }
        } else {
            holder.relatedItemsTitleLayout?.visibility = View.GONE
        }

        // A null poi is the placeholder row, so only the header can show and the POI list is
        // hidden.
        if (poi == null) {
            holder.poiListView?.visibility = View.GONE

        } else {

            holder.poiListView?.visibility = View.VISIBLE

            // Falls back to an empty layer name when the poi has no layer.
            val layerName = poi.layer?.name ?: ""
            holder.poiListView?.visibility = View.VISIBLE
            holder.poiListView?.hideRouteLayout = true
            holder.poiListView?.setPoi(poi, null, layerName,false)

        }
    }

    private fun applyRelatedItemsBranding(holder: ViewHolder) {

        // The progress bar tint comes from the branding's on-white color, turned into a progress
        // color and then into a color state list.
        val baseColor = BrandingManager.getInstance().onWhiteColor
        val progressBarColor = BrandingManager.getProgressBarColor(baseColor)
        val colorStateList = BrandingManager.getBasicColorStateList(progressBarColor)

        holder.relatedItemsTitleProgressBar?.indeterminateTintList = colorStateList
    }
}
