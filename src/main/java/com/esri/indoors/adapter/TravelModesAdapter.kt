/*
 * Shows the travel modes as a RecyclerView list. Each row shows an ETA text and an icon, and its
 * colours depend on whether RouteManager has a route for that mode and whether it is the selected
 * mode. RouteManager.instance holds the shared state: routes, the default mode, the selected mode
 * and the selected position. The list stays empty until updateData is called. Clicking a routable
 * row asks RouteManager to show that mode, records it as selected, and then redraws every row.
 */
package com.esri.indoors.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.NetworkAnalysisHelper
import com.esri.indoors.indoorsModel.IndoorsTravelMode
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.RouteManager
import java.util.Locale

class TravelModesAdapter(val activity: FragmentActivity) : RecyclerView.Adapter<TravelModesAdapter.ViewHolder>() {
    /**
     * The order of this list is the display order; updateData moves the default mode to index 0.
     */
    private val indoorsTravelModes = mutableListOf<IndoorsTravelMode>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.list_item_travel_mode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val travelMode = indoorsTravelModes[position]
        val travelModeLayout = holder.travelModeLayout
        val travelModeTime = holder.travelModeTime
        val travelModeIcon = holder.travelModeIcon

        // Routability decides both the disabled colours and whether the row gets a click listener.
        val isRoutable = RouteManager.instance.doesRouteExist(travelMode)

        travelModeTime?.text = getTravelModeTimeText(travelMode)
        travelModeIcon?.setImageResource(travelMode.icon)

        // Holders are recycled, so styling is reset first; otherwise a row could keep the
        // highlight of an item bound to it earlier.
        resetStylingToDefault(holder, isRoutable)

        val selectedTravelModeName = RouteManager.instance.selectedTravelMode?.name?.toUpperCase(Locale.US)
        val currentItemTravelModeName = travelMode.name?.toUpperCase(Locale.US)
        if (selectedTravelModeName == currentItemTravelModeName) {
            adjustStylingToSelectedTravelMode(holder)
        }
        if (isRoutable) {
            travelModeLayout?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    if (RouteManager.instance.tryToShowTravelMode(travelMode, false)) {
                        // Uses the position captured when the row was bound.
                        RouteManager.instance.currentTravelModePositionInList = position
                        RouteManager.instance.setTravelModeAsSelected(travelMode)
                        adjustStylingToSelectedTravelMode(holder)
                        // Rebinds every row so the previously selected row loses its highlight.
                        notifyDataSetChanged()
                    }
                    else {
                        val message = NetworkAnalysisHelper.getNoRouteMessage(activity)
                        MessageHelper.showMessage(activity, message)
                    }
                }
            })
        }
        else {
            // Clears any listener left over from a routable item that used this recycled holder
            // before.
            travelModeLayout?.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        return indoorsTravelModes.size
    }

    fun updateData(travelModes: List<IndoorsTravelMode>) {
        // Appends to the items already held; nothing is cleared first.
        indoorsTravelModes.addAll(travelModes)
        val travelModeDefault = RouteManager.instance.defaultTravelMode
        travelModeDefault?.let {
            // Example: with incoming [Walk, Wheelchair, Drive] and default Wheelchair, the first
            // match is removed and reinserted at 0, giving [Wheelchair, Walk, Drive]; with no
            // match or no default, the order stays as received.
            val travelModesDefault = travelModes.filter { it.name == travelModeDefault.name }
            travelModesDefault.firstOrNull()?.let{ indoorsTravelModes.remove(it) }
            travelModesDefault.firstOrNull()?.let {
                indoorsTravelModes.add(0, it)
            }
        }
        notifyDataSetChanged()
    }

    private fun resetStylingToDefault(holder: ViewHolder, isRoutable: Boolean) {
        val primaryColor = BrandingManager.instance.primaryColor
        var secondaryColor = BrandingManager.instance.secondaryColor
        // Non-routable rows use a disabled variant of the secondary colour for the icon and text,
        // and a basic colour state list for the background.
        if (!isRoutable) { secondaryColor = BrandingManager.getDisabledColor(secondaryColor) }

        val colorStateList = if (isRoutable) { BrandingManager.getColorStateList(primaryColor) }
        else { BrandingManager.getBasicColorStateList(primaryColor) }

        holder.travelModeLayout?.setBackgroundTintList(colorStateList)
        BrandingManager.setIconTint(holder.travelModeIcon, secondaryColor)
        holder.travelModeTime?.setTextColor(secondaryColor)
    }

    /**
     * Resets as routable first so no disabled colour remains, then swaps the roles of the two
     * colours: the background is tinted with the secondary colour, and the icon and text use the
     * primary colour.
     */
    private fun adjustStylingToSelectedTravelMode(holder: ViewHolder) {
        resetStylingToDefault(holder, true)
        val primaryColor = BrandingManager.instance.primaryColor
        val secondaryColor = BrandingManager.instance.secondaryColor
        val colorStateList = BrandingManager.getColorStateList(secondaryColor)

        holder.travelModeLayout?.setBackgroundTintList(colorStateList)
        BrandingManager.setIconTint(holder.travelModeIcon, primaryColor)
        holder.travelModeTime?.setTextColor(primaryColor)
    }

    private fun getTravelModeTimeText(indoorsTravelMode: IndoorsTravelMode): String {
        // Modes outside the indoor icon set show their name with the ETA through a format string;
        // the others show only the ETA.
        return if (!indoorsTravelMode.isPartOfIndoorsIcons) {
            // apply time and name for Other special travel modes
            val formatString = activity.getString(R.string.other_travel_mode_time_name_text)
            val name = indoorsTravelMode.name
            val eTA = RouteManager.instance.getEtaTimeText(indoorsTravelMode)
            String.format(formatString, name, eTA,)
        }
        else {
            RouteManager.instance.getEtaTimeText(indoorsTravelMode)
        }
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * The safe casts leave a field null if the view is missing or of another type, and the
         * binding code then skips it.
         */
        val travelModeLayout : RelativeLayout? = view.findViewById(R.id.travel_mode_layout) as? RelativeLayout
        val travelModeTime : TextView? = view.findViewById(R.id.travel_mode_title) as? TextView
        val travelModeIcon : ImageView? = view.findViewById(R.id.travel_mode_image) as? ImageView
    }
}
