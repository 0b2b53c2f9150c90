/*
 * Shows a diagnostic screen for indoor positioning. It displays version strings, map scale, the
 * location data source comment and global id from MapManager, plus the current floor, heading and
 * a block of debug text. While resumed, it takes map and location events from EventBus on the main
 * thread and sends each action to a matching update method. ELSS positions start a debug bridge,
 * created once, whose key/value callbacks fill the debug text. The bridge listener is detached in
 * onStop and reattached in onStart, and the bridge is destroyed in onDestroy.
 */
package com.esri.indoors.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norlavik.library.IndoorsFactory
import com.norlavik.library.bridges.IndoorsDebugBridge
import com.esri.indoors.R
import com.esri.indoors.helpers.LocationUpdateEvent
import com.esri.indoors.helpers.MapUpdateEvent
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.IPSPosition
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DebugFragment : Fragment(), IndoorsDebugBridge.DebugInfoListener {
    private var ipsVersionTextView: TextView? = null
    private var appVersionTextView: TextView? = null
    private var agsProVersionTextView: TextView? = null
    private var agsRuntimeVersionTextView: TextView? = null
    private var indoorsDebugTextView: TextView? = null
    private var ipsFloorTextView: TextView? = null
    private var ipsHeadingTextView: TextView? = null
    private var indoorsMapScale: TextView? = null
    private var ipsGlobalIdTextView: TextView? = null
    private var ipsCommentTextView: TextView? = null

    private var indoorsDebugBridge: IndoorsDebugBridge? = null

    /**
     * Holds the latest value for each key reported by the bridge, so repeated keys overwrite
     * rather than duplicate; cleared in onStop so values from a previous session do not reappear.
     */
    private val debugValues = HashMap<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // View lookups happen only here, so every later write uses safe calls and does nothing
        // before the view exists.
        val view = inflater.inflate(R.layout.fragment_debug, container, false)

        // configure text fields...
        ipsVersionTextView = view?.findViewById(R.id.version_ips)
        appVersionTextView = view?.findViewById(R.id.version_app)
        agsProVersionTextView = view?.findViewById(R.id.version_ags_pro)
        agsRuntimeVersionTextView = view?.findViewById(R.id.version_ags)
        indoorsDebugTextView = view?.findViewById(R.id.indoors_debug)
        ipsFloorTextView = view?.findViewById(R.id.ips_floor)
        ipsHeadingTextView = view?.findViewById(R.id.ips_heading)
        indoorsMapScale = view?.findViewById(R.id.map_scale)
        ipsGlobalIdTextView = view?.findViewById(R.id.ips_global_id)
        ipsCommentTextView = view?.findViewById(R.id.ips_comment)

        return view
    }

    override fun onStart() {
        super.onStart()
        // updateVersions also clears the floor, heading and debug text, so each start begins with
        // empty live readouts.
        updateVersions()

        // re-attach to a bridge that survived the last onStop...
        indoorsDebugBridge?.registerDebugInfoListener(this)
    }

    override fun onResume() {
        super.onResume()

        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume, so events reach this fragment only between
        // onResume and onPause.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().removeAllStickyEvents()
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMapUpdateMainThread(event: MapUpdateEvent) {
        // Only the map scale action is acted on; any other action is ignored.
        when (event.action) {
            "MAP_SCALE_UPDATE" -> updateMapScale()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationUpdateMainThread(event: LocationUpdateEvent) {
        when (event.action) {
            "LOCATION_ACTION_POSITION_UPDATE" -> {
                // A null position is ignored; otherwise the floor is updated for both ELSS and
                // non-ELSS positions.
                event.position?.let { position ->
                    if (position.isELSS) {
                        // For ELSS positions the debug text is left to the bridge's valueAdded
                        // callbacks instead of showing this position's fields.
                        initializeDebugStream()
                    } else {
                        updateDebugInfo(position)
                    }

                    updateFloor(position.floor)
                }
            }

            "LOCATION_ACTION_HEADING_UPDATE" -> {
                event.heading?.let { heading ->
                    updateHeading(heading)
                }
            }

            "LOCATION_ACTION_LOADING_FINISHED",
            "LOCATION_ACTION_LOADING_ERROR",
            "LOCATION_ACTION_INITIALIZATION_ERROR",
            "ACTION_START_LOCATION_SERVICE_AND_DEVICE_TRACKING",
            "START_LOCATION_SERVICE_ACTION",
            "ACTION_START_DEVICE_TRACKING" -> updateVersions()
        }
    }

    /**
     * Initializes the debug stream, if not already initialized.
     */
    private fun initializeDebugStream() {
        // check if the indoors debug bridge is initialized...
        if (indoorsDebugBridge != null) {
            // The early return keeps a single bridge and a single listener registration however
            // many ELSS positions arrive.
            return
        }

        // get a reference to the indoors object...
        val indoors = IndoorsFactory.getInstance()

        // create a new instance of the indoors debug bridge...
        indoorsDebugBridge = IndoorsDebugBridge()
        // The bridge is initialized with the indoors instance before the listener is registered on
        // it.
        indoorsDebugBridge?.initialize(indoors)

        // add this as a listener...
        indoorsDebugBridge?.registerDebugInfoListener(this)
    }

    private fun updateVersions() {
        ipsVersionTextView?.text = MapManager.getInstance().versionIPS
        appVersionTextView?.text = MapManager.getInstance().versionApp
        agsRuntimeVersionTextView?.text = MapManager.getInstance().versionAgsRuntime
        agsProVersionTextView?.text = MapManager.getInstance().versionAgsPro

        updateMapScale()

        // check if we have a comment...
        val comment = MapManager.getInstance().indoorsLocationDataSourceComment
        // A null comment hides the line; otherwise the comment fills the placeholder in the
        // ips_comment string resource.
        if (comment != null) {
            ipsCommentTextView?.visibility = View.VISIBLE
            ipsCommentTextView?.let {
                val strDebug = getString(R.string.ips_comment)
                val strFormattedScale = String.format(strDebug, comment)
                it.text = strFormattedScale
            }
        } else {
            ipsCommentTextView?.visibility = View.GONE
        }

        // check if we have a global id...
        val globalId = MapManager.getInstance().indoorsLocationDataSourceGlobalId
        if (globalId != null) {
            ipsGlobalIdTextView?.visibility = View.VISIBLE
            ipsGlobalIdTextView?.let {
                val strDebug = getString(R.string.ips_global_id)
                val strFormattedScale = String.format(strDebug, globalId)
                it.text = strFormattedScale
            }
        } else {
            ipsGlobalIdTextView?.visibility = View.GONE
        }

        // Clearing last means version-related events also wipe any live floor, heading and debug
        // text until new updates arrive.
        clearDebugInfo()
    }

    private fun updateMapScale() {
        indoorsMapScale?.let {
            val strDebug = getString(R.string.debug_map_scale)
            // The scale is turned into a string first, so the resource placeholder receives text.
            val strFormattedScale = String.format(strDebug, MapManager.getInstance().currentMapScale.toString())
            it.text = strFormattedScale
        }
    }

    /**
     * Adds the given debug values to an internal hash map.
     *
     * @param key   Map Key.
     * @param value Map Value.
     */
    override fun valueAdded(key: String?, value: String?) {
        // Stays empty if the key or value is null; the map is then left untouched and the debug
        // view is blanked.
        var strResult = ""

        // check if they are both valid...
        if (key != null && value != null) {
            // add the result...
            debugValues[key] = value

            // construct the string result...
            for (entry in debugValues.entries) {
                // Example: after ("a","1") and then ("b","2"), the text is "\na:1\nb:2", in
                // HashMap iteration order rather than arrival order.
                val str = entry.key + ":" + entry.value

                strResult += "\n$str"
            }
        }

        // check if we have an activity...
        activity?.runOnUiThread {
            // update the text view...
            val strFinalResult = strResult
            indoorsDebugTextView?.text = strFinalResult
        }
    }

    /**
     * Updates the debug info on the screen.
     *
     * @param position Position object for updating UI.
     */
    private fun updateDebugInfo(position: IPSPosition) {
        // The leading "\n" element plus the join separator makes the text start with two newlines,
        // e.g. "\n\nsource: x\nvertical order: 2...".
        val debugInfo = ArrayList<String>()

        debugInfo.add("\n")
        debugInfo.add("source: " + position.source)
        debugInfo.add("vertical order: " + position.floor)
        debugInfo.add("lat: " + position.latitude)
        debugInfo.add("lon: " + position.longitude)
        debugInfo.add("h accuracy: " + position.horizontalAccuracy)
        debugInfo.add("v accuracy: " + position.verticalAccuracy)
        debugInfo.add("course: " + position.course)
        debugInfo.add("velocity: " + position.velocity)

        val str = debugInfo.joinToString("\n")
        // If the fragment has no activity, the update is silently dropped.
        activity?.runOnUiThread {
            indoorsDebugTextView?.text = str
        }
    }

    private fun clearDebugInfo() {
        activity?.runOnUiThread {
            indoorsDebugTextView?.text = ""
            ipsFloorTextView?.text = ""
            ipsHeadingTextView?.text = ""
        }
    }

    fun updateFloor(floor: Int) {
        activity?.runOnUiThread {
            ipsFloorTextView?.let {
                // The floor number fills the ips_floor format string on the UI thread.
                val debugFloor = String.format(resources.getString(R.string.ips_floor), floor)
                it.text = debugFloor
            }
        }
    }

    fun updateHeading(heading: Double) {
        activity?.runOnUiThread {
            ipsHeadingTextView?.let {
                val debugHeading = String.format(resources.getString(R.string.ips_heading), heading)
                it.text = debugHeading
            }
        }
    }

    override fun onStop() {
        super.onStop()

        try {
            // A failure here is only logged, so debugValues is still cleared below.
            indoorsDebugBridge?.unregisterDebugInfoListener(this)
        } catch (exc: Exception) {
            Log.e(TAG, "IndoorsDebugBridge can not be unregistered \n $exc")
        }

        debugValues.clear()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Destroying and nulling the bridge means a later ELSS position builds a fresh one through
        // initializeDebugStream.
        indoorsDebugBridge?.destroy()
        indoorsDebugBridge = null
    }

    companion object {

        /**
         * Tag used for the log message when unregistering the listener fails.
         */
        private val TAG = DebugFragment::class.java.simpleName

        fun newInstance(): DebugFragment {
            return DebugFragment()
        }
    }
}
