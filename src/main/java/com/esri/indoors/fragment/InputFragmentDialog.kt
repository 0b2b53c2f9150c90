package com.esri.indoors.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.successUi

/**
 * Picks the start (isSource) or the end of the route: the user's location (start only) or one of
 * the recently searched places, or a search for one (the route search). The choice is stored as the route's source or destination POI
 * before the listener is told.
 */
class InputFragmentDialog : DialogFragment() {

    interface InputItemListener {
        fun onPoiSelected(poi: Poi?)
    }

    /**
     * One row of the list; a null poi stands for the user's location.
     */
    private class InputItem(val text: String, val poi: Poi?, val search: Boolean = false) {
        override fun toString() = text
    }

    private var listener: InputItemListener? = null

    private val isSource: Boolean
        get() = arguments?.getBoolean(ARG_IS_SOURCE, true) ?: true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_input_poi, container, false)
        val titleText = view.findViewById<TextView>(R.id.input_poi_title)
        val listView = view.findViewById<ListView>(R.id.input_poi_list)
        val progressBar = view.findViewById<ProgressBar>(R.id.input_poi_progress_bar)
        val emptyText = view.findViewById<TextView>(R.id.input_poi_empty_text)

        titleText?.text = getString(if (isSource) R.string.search_hint_source else R.string.search_hint_destination)
        emptyText?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        listView?.setOnItemClickListener { parent, _, position, _ ->
            val item = parent.getItemAtPosition(position) as? InputItem ?: return@setOnItemClickListener
            // The search row hands over to the route search, which sets the end itself.
            if (item.search) {
                dismiss()
                (if (isSource) RouteSourceClickListener else RouteDestinationClickListener).onClick(listView)
                return@setOnItemClickListener
            }
            if (isSource) {
                MapManager.instance.sourcePoi = item.poi
            } else {
                MapManager.instance.destinationPoi = item.poi
            }
            listener?.onPoiSelected(item.poi)
            dismiss()
        }

        getRecentPois().successUi { pois ->
            val context = context ?: return@successUi
            val items = mutableListOf(InputItem(getString(R.string.search_hint), null, true))
            if (isSource && MapManager.instance.isValidUserPositionAvailable(context) && MapManager.instance.isUserPositionInsideMap()) {
                items.add(InputItem(getString(R.string.my_location), null))
            }
            pois.forEach { items.add(InputItem(it.getTitle(context), it)) }

            progressBar?.visibility = View.GONE
            listView?.emptyView = emptyText
            listView?.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
        }

        return view
    }

    /**
     * The places of the search history that can still be found and routed to.
     */
    private fun getRecentPois(): Promise<List<Poi>, Exception> {
        val context = context
        val uniqueIds = if (context == null) emptyList() else AppSharedPreferences.getSearchHistory(context).toList()

        val poiPromises = uniqueIds.map { uniqueId ->
            val deferred = deferred<Poi?, Exception>()
            val layer = MapManager.instance.indoorsMap?.getLayerByName(Poi.parseUniqueId(uniqueId).first)
            // A place that cannot be loaded is left out.
            MapManager.instance.getRefreshedPoi(layer, uniqueId)
                .success { deferred.resolve(it) }
                .fail { deferred.resolve(null) }
            deferred.promise
        }

        val deferred = deferred<List<Poi>, Exception>()
        if (poiPromises.isEmpty()) {
            deferred.resolve(listOf())
        } else {
            all(poiPromises).success { pois ->
                deferred.resolve(pois.filterNotNull().filter { Utilities.isValidGeometry(it.geometry) })
            }
        }
        return deferred.promise
    }

    companion object {
        private const val ARG_IS_SOURCE = "isSource"

        fun newInstance(isSource: Boolean, listener: InputItemListener): InputFragmentDialog {
            return InputFragmentDialog().apply {
                arguments = Bundle().apply { putBoolean(ARG_IS_SOURCE, isSource) }
                this.listener = listener
            }
        }
    }
}
