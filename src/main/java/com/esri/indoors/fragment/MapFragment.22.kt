package com.esri.indoors.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.esri.indoors.R
import com.esri.indoors.managers.BrandingManager

class MapFragment : Fragment() {

    // route selection controls
    var routeSelectionLayout: RelativeLayout? = null

    // top position controls
    private var routingTop: RelativeLayout? = null

    // direction controls
    private var directionIconImageView: ImageView? = null
    private var directionTextView: TextView? = null

    // title controls
    private var destinationTitle: TextView? = null
    private var poiLocationChangeTitle: TextView? = null

    private var btnPrevDirection: ImageView? = null
    private var btnNextDirection: ImageView? = null
    // audio
    private var audioBtn: ImageView? = null

    /**
     * Both the ringer receiver and the volume observer write this flag, and the last event wins.
     */
    private var isAudioOn = true
    private var isFirstVolumeChangedEvent = true

    private var previousRingerMode = 0



    /**
     * Every view lookup is null-safe, so a view that is missing or not yet assigned is skipped
     * without error. This must run after the layouts are set for the colors to take effect.
     */
    private fun applyBrandingToDirections() {
        var primaryColor = BrandingManager.getInstance().getPrimaryColor()
        var secondaryColor = BrandingManager.getInstance().getSecondaryColor()
        var onWhiteColor = BrandingManager.getInstance().getOnWhiteColor()


        val basicIconColor = BrandingManager.getProgressBarColor(primaryColor)
        val progressBarTint = BrandingManager.getBasicColorStateList(basicIconColor)

        val iconTint = BrandingManager.getColorStateList(secondaryColor)
        val hintColor= BrandingManager.getHintColor(secondaryColor)


        // route selection
        val backRouteSelectionIcon =
            this.routeSelectionLayout?.findViewById<ImageView>(R.id.back_route_selection)
        val swapImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.swap_image)
        val routeSelectionProgressBar =
            this.routeSelectionLayout?.findViewById<ProgressBar>(R.id.route_selection_progress)
        val inputFromText = this.routeSelectionLayout?.findViewById<TextView>(R.id.input_from_text)

        val inputToText = this.routeSelectionLayout?.findViewById<TextView>(R.id.input_to_text)

        val inputFromTextUnderline =
            this.routeSelectionLayout?.findViewById<View>(R.id.input_from_text_underline)

        val inputToTextUnderline =
            this.routeSelectionLayout?.findViewById<View>(R.id.input_to_text_underline)

        val inputFromImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_image)
        val inputFromDot1 = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_dot1)
        val inputFromDot2 = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_from_dot2)
        val inputToImage = this.routeSelectionLayout?.findViewById<ImageView>(R.id.input_to_image)


        // Backgrounds use the primary color, while icons and text on them use the secondary color.
        this.routeSelectionLayout?.setBackgroundColor(primaryColor)

        backRouteSelectionIcon?.setImageTintList(iconTint)
        swapImage?.setImageTintList(iconTint)

        routeSelectionProgressBar?.setIndeterminateTintList(progressBarTint)
        inputFromText?.setTextColor(secondaryColor)
        inputToText?.setTextColor(secondaryColor)

        inputFromText?.setHintTextColor(hintColor)
        inputToText?.setHintTextColor(hintColor)

        inputFromTextUnderline?.setBackgroundColor(secondaryColor)
        inputToTextUnderline?.setBackgroundColor(secondaryColor)

        BrandingManager.setIconTint(inputFromImage,secondaryColor)
        BrandingManager.setIconTint(inputFromDot1,secondaryColor)
        BrandingManager.setIconTint(inputFromDot2,secondaryColor)
        BrandingManager.setIconTint(inputToImage,secondaryColor)

        // routing top
        this.routingTop?.setBackgroundColor(primaryColor)

        BrandingManager.setIconTint(directionIconImageView,secondaryColor)
        directionTextView?.setTextColor(secondaryColor)

        btnPrevDirection?.setImageTintList(iconTint)
        btnNextDirection?.setImageTintList(iconTint)

        // The titles use onWhiteColor rather than the secondary color.
        destinationTitle?.setTextColor(onWhiteColor)
        poiLocationChangeTitle?.setTextColor(onWhiteColor)


    }
    inner class VolumeChangedReceiver : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            if (intent.action == "android.media.RINGER_MODE_CHANGED") {

                println("ringer mode changed")


                val audio = contxt.getSystemService(Context.AUDIO_SERVICE) as AudioManager


                // the first event is ignored
                if (isFirstVolumeChangedEvent) {
                    // Registering for this sticky broadcast delivers the current mode at once, so
                    // that first event is not a change. previousRingerMode is not updated on it.
                    isFirstVolumeChangedEvent = false
                    return
                }


                // previousRingerMode starts at 0, the value of RINGER_MODE_SILENT, so a silent
                // event counts as already seen until another mode has been recorded.
                if (previousRingerMode == audio.ringerMode) return
                when (audio.ringerMode) {
                    AudioManager.RINGER_MODE_SILENT -> {

                        println("Volume mute")
                        isAudioOn = false

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                    // Vibrate is treated the same as silent, so both mute the audio.
                    AudioManager.RINGER_MODE_VIBRATE -> {

                        println("Volume mute")
                        isAudioOn = false

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                    AudioManager.RINGER_MODE_NORMAL -> {

                        println("Volume unmute")
                        isAudioOn = true

                        toggleAudioMode(audioBtn, isAudioOn)

                    }
                }

                // This is reached only when the mode differs from the last one recorded. Modes
                // outside the three above are recorded without toggling.
                previousRingerMode = audio.ringerMode
            }

        }
    }

    inner class SettingsContentObserver : ContentObserver {
        var audioManager: AudioManager
        var previousVolume: Int

        constructor(audioManager: AudioManager,handler: Handler?) : super(handler) {
            this.audioManager = audioManager
            // The baseline is the music stream volume when this is built, so the first onChange
            // compares against it.
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }

        override fun deliverSelfNotifications(): Boolean {
            return super.deliverSelfNotifications()
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // A positive delta means the volume went down: previous 5 and current 3 give a delta
            // of 2.
            val delta = previousVolume - currentVolume
            if (delta > 0) {
                Log.d(TAG, "Decreased")
                // A drop to a volume above zero leaves isAudioOn as it is. Only reaching 0 mutes.
                if(currentVolume == 0){
                    isAudioOn = false

                    toggleAudioMode(audioBtn, isAudioOn)
                }
                // The baseline moves only when the volume changed. Settings changes that leave the
                // music volume alone give a delta of 0 and change nothing.
                previousVolume = currentVolume
            } else if (delta < 0) {

                Log.d(TAG, "Increased")

                if(currentVolume != 0){
                    isAudioOn = true

                    toggleAudioMode(audioBtn, isAudioOn)
                }


                previousVolume = currentVolume
            }
        }
    }

    companion object {
        val TAG: String = MapFragment::class.java.simpleName
        fun newInstance() = MapFragment()
    }
}
