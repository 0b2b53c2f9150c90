/*
 * Shows a list of saved places, keeping a sorted copy of the points of interest and rendering each
 * row through a recycled holder. updateData replaces that copy, sorting by distance when the map
 * has a valid user position inside the map and by name otherwise, then refreshes the list. Each
 * row's action button opens a small popup, and picking any entry deletes that place from the Realm
 * store. The remaining places for the current map are then reloaded with distances and fed back
 * through updateData.
 */
package com.esri.indoors.adapter

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListPopupWindow
import com.esri.indoors.R
import com.esri.indoors.customComponents.PoiListView
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.MyPlacesManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.Poi
import io.realm.Realm
import nl.komponents.kovenant.ui.successUi

class PlacesAdapter(private val context: Context, private val realm: Realm?) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Stays empty, so getCount returns 0, until updateData is first called; nothing else replaces
     * it.
     */
    private var myPlaces: List<Poi> = emptyList()

    override fun getCount(): Int {
        return myPlaces.size
    }

    override fun getItem(i: Int): Any {
        return myPlaces[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * New rows are inflated without attaching to the parent and store their holder in the tag, so
     * findViewById runs once per row view, and recycled rows just read the tag back.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_my_places, parent, false)
            holder = ViewHolder()
            holder.poiView = view.findViewById<View>(R.id.my_places_poi_view) as? PoiListView
            holder.editButton = view.findViewById<View>(R.id.my_places_action_button) as? ImageView
            holder.poiView?.useGrayBackground = true
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val myPlacesPoiView = holder.poiView
        val editMyPlacesItem = holder.editButton
        val poi = myPlaces[position]
        // Only the first category is shown; it is null when the POI has no categories.
        val category = poi.categories.firstOrNull()

        myPlacesPoiView?.setPoi(poi, category, null, false)

        if (editMyPlacesItem != null) {
            // The listener is set again on every bind, so a recycled row's button acts on the POI
            // now at this position, captured here as poi.
            editMyPlacesItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val editMyPlacePopUpWindow = createPopUpWindow(view)
                    editMyPlacePopUpWindow.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                        // The clicked entry's position is ignored, so every popup entry leads to
                        // the delete path.
                        override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            val poiUniqueId = poi.uniqueId
                            if (poiUniqueId != null) {
                                deleteMyPlace(poiUniqueId)
                            } else {
                                AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                        .setTitle(context.getString(R.string.error))
                                        .setMessage(context.getString(R.string.unique_id_of_poi_null))
                                        .setPositiveButton(context.resources.getString(R.string.ok), null)
                                        .show()
                            }

                            // Runs after either branch, so the popup closes whether the delete
                            // started or the error dialog was shown.
                            editMyPlacePopUpWindow.dismiss()
                        }
                    })
                    editMyPlacePopUpWindow.show()
                }
            })
        }

        return view
    }

    private fun createPopUpWindow(anchorView: View): ListPopupWindow {
        val editMyPlacesPopUpWindow = ListPopupWindow(context)
        editMyPlacesPopUpWindow.setAdapter(ArrayAdapter.createFromResource(context, R.array.my_places_edit_array, android.R.layout.simple_list_item_1))
        editMyPlacesPopUpWindow.anchorView = anchorView
        editMyPlacesPopUpWindow.isModal = true
        // For example, if dpToPx returns 300 and the anchor is 90px wide, horizontalOffset is -300
        // + 45 = -255, moving the popup left of the anchor before centre gravity applies.
        val dpWidth = Utilities.dpToPx(context, 100 /* list view width is 100 */)
        editMyPlacesPopUpWindow.horizontalOffset = -1 * dpWidth + anchorView.width / 2
        editMyPlacesPopUpWindow.setContentWidth(dpWidth)
        editMyPlacesPopUpWindow.setDropDownGravity(Gravity.CENTER_HORIZONTAL)

        return editMyPlacesPopUpWindow
    }

    private fun deleteMyPlace(savedPoiUniqueId: String) {
        // Deletion needs an open store; a null or closed Realm only logs a warning.
        if (realm == null || realm.isClosed) {
            Log.w(TAG, "Realm is not valid anymore. Cannot delete MyPlace.")
            return
        }
        // With no stored map id, the delete stops silently and the list is left unchanged.
        val currentMapId = AppSharedPreferences.getMapItemId(context) ?: return
        val collectionId = PortalManager.getInstance().getMyPlacesId(context)
        val myPlaceItems = MyPlacesManager.findMyPlacesForMapId(realm, collectionId, currentMapId)
        // Matched by poiUniqueId among this map's places; if none matches, nothing is removed and
        // no refresh happens.
        val deletedMyPlace = myPlaceItems.find { it.poiUniqueId == savedPoiUniqueId }

        if (deletedMyPlace != null) {
            MyPlacesManager.removeMyPlace(realm, collectionId, deletedMyPlace)
                    .successUi {
                        // Queried again after removal so the refresh reflects the store; this name
                        // shadows the list found before removal.
                        val myPlaceItems = MyPlacesManager.findMyPlacesForMapId(realm, collectionId, currentMapId)
                        // Places without a poiUniqueId are dropped, and duplicate ids collapse
                        // into the set.
                        val uniqueIds = myPlaceItems.mapNotNull { it.poiUniqueId }.toSet()
                        MyPlacesManager.getMyPlacesWithDistanceUpdate(uniqueIds, context)
                                .successUi {
                                    updateData(it) // Update list view with the new updated My Place
                                }
                                .fail { error ->
                                    Log.e(TAG, "deleteMyPlace: Failed to get new places. (${error.message})")
                                }
                    }
        }
    }

    fun updateData(pois: List<Poi>) {
        // Both sort calls return a new list, so the caller's list keeps its order.
        this.myPlaces = sortPlacesPois(context, pois)
        notifyDataSetChanged()
    }

    private fun sortPlacesPois(context: Context, pois: List<Poi>): List<Poi> {
        // Distance order is used only when both checks pass, so a user located outside the map
        // still gets name order.
        return if (MapManager.getInstance().isValidUserPositionAvailable(context) && MapManager.getInstance().isUserPositionInsideMap()) {
            pois.sortedWith(Poi.distanceComparator)
        } else {
            pois.sortedBy { it.name }
        }
    }

    class ViewHolder {
        var poiView: PoiListView? = null
        var editButton: ImageView? = null
    }

    companion object {

        private val TAG = PlacesAdapter::class.java.simpleName
    }
}
