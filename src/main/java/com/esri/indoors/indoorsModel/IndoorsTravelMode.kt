/*
 * Converts an ArcGIS Runtime TravelMode into a display model holding a localized name, a drawable
 * icon and a flag telling whether the icon is one of the mode-specific ones. createFromTravelMode
 * makes a new instance, which reads all localized mode names into allModes. It then walks a fixed
 * if-else chain of mode keys, using isMode to compare the runtime mode's uppercased name with each
 * key and with that key's localized name. The first match sets name and icon; when nothing
 * matches, the runtime name is kept with a generic icon. The runtime TravelMode itself is stored
 * on the instance.
 */
package com.esri.indoors.indoorsModel

import android.content.Context
import android.util.Log
import com.esri.arcgisruntime.tasks.networkanalysis.TravelMode
import com.esri.indoors.R
import java.util.Locale

/**
 * The constructor only loads allModes from context; the display fields keep their defaults until
 * createFromTravelMode sets them.
 */
class IndoorsTravelMode(context: Context) {
    companion object {
        private val TAG = IndoorsTravelMode::class.java.simpleName

        /**
         * Never returns null, because the instance is returned even when the lookup throws. Each
         * call builds a new instance, so all 25 localized strings are read from context on every
         * call, even when an early key matches.
         */
        fun createFromTravelMode(runtimeTravelMode: TravelMode, context: Context): IndoorsTravelMode {
            val indoorsTravelMode = IndoorsTravelMode(context)

            // This is assigned before the try block, so the returned object carries the runtime
            // mode even if the name lookup fails.
            indoorsTravelMode.runtimeTravelMode = runtimeTravelMode

            try {
                // Both sides of every isMode comparison are uppercased with the same root
                // locale, so matching ignores case. For example, "walking" matches "WALKING".
                val upperCaseName = runtimeTravelMode.name.uppercase(Locale.ROOT)

                // Keys are tested in this order and the first match wins. Matching compares whole
                // names: a mode named "Walking" becomes "WALKING", equals the key and gets the
                // walking string and ic_walking. "Walking Time" matches no key and reaches the
                // final else.
                if (isMode("WALKING", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.walking_travel_mode_name)
                    // Several keys share one icon: WALKING, PEDESTRIAN and WALK all use
                    // ic_walking, so the icon alone does not identify the key.
                    indoorsTravelMode.icon = R.drawable.ic_walking
                }
                else if (isMode("PEDESTRIAN", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.pedestrian_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_walking
                }
                else if (isMode("WALK", upperCaseName, indoorsTravelMode)) {
                    // WALK is tested after WALKING and PEDESTRIAN, unlike its place in allModes.
                    // With whole-name matching, order decides the result only when two keys have
                    // the same uppercased localized string, and then the earlier key wins.
                    indoorsTravelMode.name = context.getString(R.string.walk_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_walking
                }
                else if (isMode("WHEELCHAIR", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.wheelchair_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_wheelchair_24
                }
                else if (isMode("ACCESSIBLE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.accessible_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_wheelchair_24
                }
                else if (isMode("BIKING", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.biking_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_biking_32
                }
                else if (isMode("BIKE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.bike_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_biking_32
                }
                else if (isMode("CYCLING", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.cycling_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_biking_32
                }
                else if (isMode("BICYCLE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.bicycle_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_biking_32
                }
                else if (isMode("DRIVING", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.driving_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_car_24px
                }
                else if (isMode("AUTOMOBILE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.automobile_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_car_24px
                }
                else if (isMode("CAR", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.car_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_car_24px
                }
                else if (isMode("MOTORCYCLE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.motorcycle_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_motorcycle24px
                }
                else if (isMode("MOPED", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.moped_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_moped_24px
                }
                else if (isMode("SCOOTER", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.scooter_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_scooter_24px
                }
                else if (isMode("TRAM", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.tram_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_tram
                }
                else if (isMode("TRAIN", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.train_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_train
                }
                else if (isMode("BUS", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.bus_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_bus
                }
                else if (isMode("TRUCK", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.truck_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_truck
                }
                else if (isMode("SHUTTLE", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.shuttle_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_shuttle_24px
                }
                else if (isMode("EMERGENCY", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.emergency_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_emergency
                }
                else if (isMode("EVACUATION", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.evacuation_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_run
                }
                else if (isMode("STROLLER", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.stroller_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_stroller
                }
                else if (isMode("BUGGY", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.buggy_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_stroller
                }
                else if (isMode("PRAM", upperCaseName, indoorsTravelMode)) {
                    indoorsTravelMode.name = context.getString(R.string.pram_travel_mode_name)
                    indoorsTravelMode.icon = R.drawable.ic_stroller
                }
                else {
                    // No key matched, so the name stays the runtime mode's own text, not
                    // uppercased, with the generic directions icon. This is the only branch that
                    // sets isPartOfIndoorsIcons to false.
                    indoorsTravelMode.name = runtimeTravelMode.name
                    indoorsTravelMode.icon = R.drawable.ic_directions_24px
                    indoorsTravelMode.isPartOfIndoorsIcons = false
                }
            }
            catch (e: Exception) {
                // The exception is logged and swallowed, and the object keeps whatever was set
                // before the throw. For example, if the throw comes before any branch runs, name
                // is null, the icon is the default and isPartOfIndoorsIcons is still true.
                Log.e(TAG, "Couldn't convert to indoor travel mode " + e.message)
            }

            return indoorsTravelMode
        }

        /**
         * Returns true when modeName equals the key itself or the key's localized name from
         * allModes, uppercased with the root locale. The caller passes modeName already
         * uppercased, since both values it is compared with are uppercase. A key missing from
         * allModes gives null and equals(null) is false, so only the exact key could match; every
         * key tested above is present.
         */
        private fun isMode(mode: String, modeName: String, indoorsTravelMode: IndoorsTravelMode): Boolean {
            return (modeName == mode || modeName.equals(indoorsTravelMode.allModes[mode]?.uppercase(Locale.ROOT)))
        }
    }

    /**
     * Maps each of the 25 mode keys to its localized display name, read from context when the
     * instance is built. isMode uses these values, uppercased, as the second way to recognize a
     * mode. Order here does not affect matching, which follows the chain in createFromTravelMode.
     */
    val allModes = mapOf("WALKING" to context.getString(R.string.walking_travel_mode_name)
            , "PEDESTRIAN" to context.getString(R.string.pedestrian_travel_mode_name)
            , "WHEELCHAIR" to context.getString(R.string.wheelchair_travel_mode_name)
            , "ACCESSIBLE" to context.getString(R.string.accessible_travel_mode_name)
            , "WALK" to context.getString(R.string.walk_travel_mode_name)
            , "BIKING" to context.getString(R.string.biking_travel_mode_name)
            , "BIKE" to context.getString(R.string.bike_travel_mode_name)
            , "CYCLING" to context.getString(R.string.cycling_travel_mode_name)
            , "BICYCLE" to context.getString(R.string.bicycle_travel_mode_name)
            , "DRIVING" to context.getString(R.string.driving_travel_mode_name)
            , "AUTOMOBILE" to context.getString(R.string.automobile_travel_mode_name)
            , "CAR" to context.getString(R.string.car_travel_mode_name)
            , "MOTORCYCLE" to context.getString(R.string.motorcycle_travel_mode_name)
            , "MOPED" to context.getString(R.string.moped_travel_mode_name)
            , "SCOOTER" to context.getString(R.string.scooter_travel_mode_name)
            , "TRAM" to context.getString(R.string.tram_travel_mode_name)
            , "TRAIN" to context.getString(R.string.train_travel_mode_name)
            , "BUS" to context.getString(R.string.bus_travel_mode_name)
            , "TRUCK" to context.getString(R.string.truck_travel_mode_name)
            , "SHUTTLE" to context.getString(R.string.shuttle_travel_mode_name)
            , "EMERGENCY" to context.getString(R.string.emergency_travel_mode_name)
            , "EVACUATION" to context.getString(R.string.evacuation_travel_mode_name)
            , "STROLLER" to context.getString(R.string.stroller_travel_mode_name)
            , "BUGGY" to context.getString(R.string.buggy_travel_mode_name)
            , "PRAM" to context.getString(R.string.pram_travel_mode_name)
    )


    /**
     * Holds the localized display name, or the runtime name for unknown modes. It is null until
     * createFromTravelMode assigns it, and stays null if that method throws first.
     */
    var name: String? = null
    /**
     * Drawable resource id; it starts as the generic directions icon, which is also what unmatched
     * modes get.
     */
    var icon = R.drawable.ic_directions_24px
    /**
     * Stays true for every matched key and is set to false only by the fallback branch.
     */
    var isPartOfIndoorsIcons = true
    /**
     * Holds an empty TravelMode until createFromTravelMode stores the runtime mode the instance
     * was built from.
     */
    var runtimeTravelMode: TravelMode = TravelMode()
}
