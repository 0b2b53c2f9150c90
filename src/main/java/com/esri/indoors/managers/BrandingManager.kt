package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import com.esri.indoors.R
import com.esri.indoors.helpers.AppRestrictionsManager
import com.esri.indoors.helpers.RequestHelper
import java.io.File
import kotlin.math.roundToInt
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.successUi

/**
 * Holds the branding information. Implements the usual singleton pattern.
 */
class BrandingManager private constructor() {

    companion object {
        private val TAG = BrandingManager::class.java.simpleName
        val DEFAULT_PRIMARY_COLOR = "#005E95"
        val DEFAULT_SECONDARY_COLOR = "#FFFFFF"

        /**
         * Returns a color state list for a given color. It supports three possible states: disabled, pressed, and
         * default. Ultimately, this method creates a selector of colors like a selector xml.
         *
         *
         * @param color An Int value representing a primary color used to style a component.
         * @return A color state list that can be applied to properly style a component's color states.
         */
        fun getColorStateList(color: Int): ColorStateList {
            val defaultColor = getLightenedOrDarkenedColor(color)
            val disabledColor = getDisabledColor(color)
            // A ColorStateList returns the color of the first state set that matches, so order
            // matters: disabled is tested before pressed, and the empty set matches every state,
            // so it must stay last as the fallback.
            val colorStates = arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            )

            // Despite its name, defaultColor is the pressed color here; the unshifted color is the
            // one used when neither disabled nor pressed.
            val colorValues = intArrayOf(disabledColor, defaultColor, color)

            return ColorStateList(colorStates, colorValues)
        }

        /**
         * Returns a checked color state list. It creates and returns a state list that is changed only when checked.
         *
         *
         * @param checkedColor The color when a checkable UI component is checked.
         * @param uncheckedColor The color when a checkable UI component is unchecked.
         * @param setDisabledColor If true, set a translucent color when the component is not enabled; otherwise,
         * keep the same color.
         * @return A color state list.
         */
        fun getCheckedColorStateList(checkedColor: Int, uncheckedColor: Int, setDisabledColor: Boolean = true): ColorStateList {
            val pressedColor = getLightenedOrDarkenedColor(checkedColor)
            var disabledColor = checkedColor
            if (setDisabledColor) {
                disabledColor = getDisabledColor(checkedColor)
            }

            // Matching stops at the first hit, so pressed wins over everything, and an unchecked
            // view gets uncheckedColor whether or not it is enabled. Only a checked view that is
            // disabled reaches the disabled entry.
            val colorStates = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )

            val colorValues = intArrayOf(pressedColor, uncheckedColor, disabledColor, checkedColor, uncheckedColor)

            return ColorStateList(colorStates, colorValues)
        }

        /**
         * Returns a switch state list, it creates and returns a state list that applies different colors according to
         * different switch states (checked, unchecked, enabled and disabled).
         *
         * @param checkedColor The color for the checked state of the switch.
         * @param uncheckedColor The color for the unchecked state of the switch.
         * @param disabledColor The color for the disabled state of the switch.
         * @return A color state list.
         */
        fun getSwitchColorStateList(checkedColor: Int, uncheckedColor: Int, disabledColor: Int): ColorStateList {
            val pressedColor = getLightenedOrDarkenedColor(checkedColor)
            // Disabled is tested first, so a disabled switch shows disabledColor even while
            // pressed or checked; pressed then wins over checked.
            val colorStates = arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf()
            )

            val colorValues = intArrayOf(disabledColor, pressedColor, checkedColor, uncheckedColor, uncheckedColor)

            return ColorStateList(colorStates, colorValues)
        }

        /**
         * Returns a basic color state list that accepts a given color for any state.
         *
         *
         * @param color An Int representing a color.
         * @return A color state list for the given color.
         */
        fun getBasicColorStateList(color: Int): ColorStateList {
            // The single empty state set matches every state, so the color applies whether the
            // view is enabled, pressed or checked.
            val colorStates = arrayOf(
                intArrayOf()
            )

            val colorValues = intArrayOf(color)

            return ColorStateList(colorStates, colorValues)
        }

        /**
         * Returns a darker or a lighter version of the given color.
         *
         *
         * @param color An Int representing a color.
         * @param ratio A value between 0.0 and 1.0 indicating how much to blend the color toward white or black.
         * @return A lighter version or a darker version of the given color. 
         */
        fun getLightenedOrDarkenedColor(color: Int, ratio: Float = 0.2F): Int {
            // if the color is dark, return a lighter version of it, otherwise return a darker version of it.
            return if (isColorDark(color)) {
                getLightenedColor(color, ratio)
            } else {
                getDarkenedColor(color, ratio)
            }
        }

        /**
         * Returns a lighter version of the given color.
         *
         *
         * @param color An Int representing a color.
         * @param ratio A value between 0.0 and 1.0 indicating how much to blend the color toward white.
         * @return A lighter version of the given color.
         */
        fun getLightenedColor(color: Int, ratio: Float = 0.2F): Int {
            // get a lighter version of the given color.
            return ColorUtils.blendARGB(color, Color.WHITE, ratio)
        }

        /**
         * Returns a darker version of the given color.
         *
         *
         * @param color An Int representing a color.
         * @param ratio A value between 0.0 and 1.0 indicating how much to blend the color toward black.
         * @return A darker version of the given color.
         */
        fun getDarkenedColor(color: Int, ratio: Float = 0.2F): Int {
            // Blending toward opaque black also moves alpha toward 255.
            return ColorUtils.blendARGB(color, Color.BLACK, ratio)
        }

        /**
         * Returns a disabled version of the given color by setting an alpha greater than 0 and less than 255.
         *
         *
         * @param color An Int representing a color.
         * @return A disabled version of the given color.
         */
        fun getDisabledColor(color: Int): Int {
            // 100 of 255 is about 39% opacity, the same value setButtonEnabled uses as a view
            // alpha for disabled buttons.
            return ColorUtils.setAlphaComponent(color, 100)
        }

        /**
         * Returns a hint version of the given color by setting an alpha greater than 0 and less than 255.
         *
         *
         * @param color An Int representing a color.
         * @return A Hint version of the given color.
         */
        fun getHintColor(color: Int): Int {
            // 150 of 255 is about 59% opacity, so hints stay more visible than disabled colors.
            return ColorUtils.setAlphaComponent(color, 150)
        }

        /**
         * Returns a semi-transparent version of the given color with a specific alpha.
         *
         *
         * @param color An Int representing a color.
         * @param alpha The alpha, between 0.0 and 1.0.
         * @return A semi-transparent version of the given color.
         */
        fun getSemiTransparentColor(@ColorInt color: Int, alpha: Float): Int {
            // For example, 0.5 gives 255 * 0.5 = 127.5, which rounds to 128. setAlphaComponent
            // rejects results outside 0..255, so alpha must stay within 0.0..1.0.
            return ColorUtils.setAlphaComponent(color, (255 * alpha).roundToInt())
        }

        /**
         * Returns an appropriate lighter or darker version of the given color to use as progress color of a progress bar.
         *
         *
         * @param backgroundColor An Int representing the background color.
         * @return An appropriate progress color for progress bars.
         */
        fun getProgressBarColor(backgroundColor: Int): Int {
            // the progress color is based on the background color.
            return getLightenedOrDarkenedColor(backgroundColor, 0.5F)
        }

        /**
         * Returns true if the given color is dark.
         *
         *
         * @param color An Int representing a color.
         * @return True if the luminance of the color is at most 0.5, otherwise false.
         */
        fun isColorDark(color: Int): Boolean {
            // Exactly 0.5 counts as dark, so such a color is lightened rather than darkened.
            return ColorUtils.calculateLuminance(color) <= 0.5
        }

        /**
         * Sets with a tint ColorStateList the given ImageView with the assigned color.
         *
         * @param icon The ImageView that you want to tint.
         * @param color An Int representing a color to tint the icon.
         */
        fun setIconTint(icon: ImageView?, color: Int) {
            icon?.imageTintList = getBasicColorStateList(color)
        }

        /**
         * Sets with a tint ColorStateList the given TextView with the assigned color.
         *
         * @param textView The TextView that you want to tint.
         * @param color An Int representing a color to tint the icon.
         */
        fun setTextViewIconTint(textView: TextView?, color: Int) {
            textView?.let {
                TextViewCompat.setCompoundDrawableTintList(it, getBasicColorStateList(color))
            }
        }

        /**
         * It enables or disables a button based on its state (enabled o disabled), changing its view states.
         *
         *
         * @param enabled If true, activate the button, otherwise deactivate it.
         * @param icon The icon of the button.
         * @param text The textView of the button.
         */
        fun setButtonEnabled(enabled: Boolean, icon: ImageView? = null, text: TextView? = null) {
            icon?.isEnabled = enabled
            // 0.39 matches the alpha of 100/255 used by getDisabledColor.
            icon?.alpha = if (enabled) 1.0F else 0.39F
            text?.isEnabled = enabled
            text?.alpha = if (!enabled) 0.39F else 1.0F
        }

        /**
         * Sets the color of the items that compose a RadioGroup.
         *
         *
         * @param radioGroup The radio group to tint with the given color"
         * @param color An Int representing a color to tint the radio group.
         */
        fun setRadioGroupColor(radioGroup: RadioGroup?, color: Int) {
            // A null group gives zero iterations, and children that are not RadioButtons are
            // skipped by the safe cast.
            val numberOfOptions = radioGroup?.childCount ?: 0
            val colorStateList = getBasicColorStateList(color)
            for (i in 0 until numberOfOptions) {
                val radioButton = radioGroup?.getChildAt(i) as? RadioButton
                radioButton?.buttonTintList = colorStateList
            }
        }

        /**
         * Sets the color of a CheckBox.
         *
         *
         * @param checkBox The CheckBox to tint with the given color.
         * @param color The color to tint the CheckBox.
         */
        fun setCheckboxColor(checkBox: CheckBox?, color: Int) {
            val colorStateList = getBasicColorStateList(color)
            checkBox?.buttonTintList = colorStateList
        }

        /**
         * Sets the color of a RadioButton.
         *
         *
         * @param radioButton The RadioButton to tint with the given color.
         * @param color The color to tint the RadioButton.
         */
        fun setRadioButtonColor(radioButton: RadioButton?, color: Int) {
            val colorStateList = getBasicColorStateList(color)
            radioButton?.buttonTintList = colorStateList
        }

        /**
         * Sets the color of a SwitchCompat.
         *
         *
         * @param switchCompat The Switch compat to tint with the given color.
         * @param checkedThumbColor The checked color of the switch.
         * @param context A context to get the default colors.
         */
        fun setSwitchColor(switchCompat: SwitchCompat?, checkedThumbColor: Int, context: Context?) {
            // this function sets the switch color based on the thumbColor and the track color, so you have to
            // pay attention to the original colors in order to have a proper color scheme.

            if (context == null) return

            // obtaining the light versions for the track colors.
            // you need to play with the ratios to have a good looking result.
            val trackCheckedColor = getLightenedColor(checkedThumbColor, .5F)
            // Track colors are the thumb colors blended halfway to white, so the track stays
            // lighter than its thumb in every state.
            val trackUncheckedColor = getLightenedColor(ContextCompat.getColor(context, R.color.colorGray2), .5F)
            val trackDisabledColor = getLightenedColor(ContextCompat.getColor(context, R.color.colorGray1), .5F)

            switchCompat?.thumbTintList =
                getSwitchColorStateList(checkedThumbColor, ContextCompat.getColor(context, R.color.colorGray2), ContextCompat.getColor(context, R.color.colorGray1))
            switchCompat?.trackTintList = getSwitchColorStateList(trackCheckedColor, trackUncheckedColor, trackDisabledColor)
            switchCompat?.backgroundTintList =
                getSwitchColorStateList(checkedThumbColor, ContextCompat.getColor(context, R.color.colorGray2), ContextCompat.getColor(context, R.color.colorGray1))
        }

        // The singleton instance values

        val instance: BrandingManager by lazy { Holder.INSTANCE }
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * The JVM creates INSTANCE when Holder is first used, and the lazy delegate is synchronized,
     * so one instance exists per process.
     */
    private object Holder {
        val INSTANCE = BrandingManager()
    }

    /*
     * Load an image that was provided in the AppRestrictions with an option to return the previous image.
     */
    private class LoadableImage(val storedFileName: String) {

        /**
         * Stays null when no non-blank URL was configured; loadImage then does nothing and
         * isLoaded stays false.
         */
        var url: String? = null
        var isLoaded = false
        var storedImage: Bitmap? = null
        var image: Bitmap? = null
        /**
         * Promises handed out by getLoadedImage before the request finishes; all of them are
         * resolved and the list emptied once loading ends.
         */
        val waitingOnImage = mutableListOf<Deferred<Bitmap?, Exception>>()

        /** Reads the stored image and fetches the image from the URL, falling back to the stored image on failure. */
        fun loadImage(context: Context) {
            url?.apply {

                // The stored copy is read before the request so it is ready as the fallback when
                // the request fails or returns null.
                getFromDevice(context)

                RequestHelper.getInstance()
                    .sendImageRequest(this)
                    .success {
                        if (it != null) {
                            image = it
                            saveToDevice(context)
                        } else {
                            image = storedImage
                        }
                    }
                    .fail { image = storedImage }
                    .always {
                        // Marked loaded before resolving waiters, so later getLoadedImage calls
                        // resolve at once instead of being queued.
                        synchronized(waitingOnImage) {
                            isLoaded = true
                            for (deferred in waitingOnImage) {
                                // Already completed promises are skipped so none is resolved twice.
                                if (!deferred.promise.isDone()) deferred.resolve(image)
                            }
                            waitingOnImage.clear()
                        }
                    }
            }
        }

        /**
         *  This method returns true only if an image URL was provided.
         */
        fun isProvided() = !url.isNullOrBlank()

        /**
         *  This method apply the loaded image on the image view.
         *
         * @param imageView The ImageView to set a loaded image for some view.
         */
        fun applyImage(imageView: ImageView?) {

            if (isProvided()) {
                if (isLoaded) {
                    // After loading, image may be null when both the request and the stored copy
                    // failed, which clears the view.
                    imageView?.setImageBitmap(image)
                } else {
                    // Until loading ends, the stored copy is shown, or the view is cleared, so an
                    // image from an earlier setup is not left visible.
                    if (storedImage == null) {
                        imageView?.setImageDrawable(null)
                    } else {
                        imageView?.setImageBitmap(storedImage)
                    }
                    // successUi runs the callback on the main thread, which touching the view
                    // requires. A null result keeps the stored copy on screen.
                    getLoadedImage().successUi {
                        if (it != null) {
                            imageView?.setImageBitmap(it)
                        }
                    }
                }
            }
        }

        /** Returns a promise once the loaded image is ready. If the image is already ready, the promise is resolved.
         *
         * @return A promise that can be used to chain to other actions.
         */
        private fun getLoadedImage(): Promise<Bitmap?, Exception> {
            val deferred: Deferred<Bitmap?, Exception> = deferred()

            synchronized(waitingOnImage) {
                if (isLoaded) {
                    deferred.resolve(image)
                } else {
                    waitingOnImage.add(deferred)
                }
            }

            return deferred.promise
        }

        /** Stores the image in the app's files directory.
         *
         */
        private fun saveToDevice(context: Context) {
            if (image == null) return
            try {
                context.openFileOutput(storedFileName, Context.MODE_PRIVATE).use {
                    // PNG is lossless, so the quality argument of 100 has no effect. MODE_PRIVATE
                    // replaces any earlier file of this name.
                    image?.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error storing the image $storedFileName: ${e.message}")
            }
        }

        /** Reads any stored image for this type. Note: this is a non-expiring cache.
         *
         */
        private fun getFromDevice(context: Context) {
            try {
                val outStream = File(context.filesDir, storedFileName)
                // decodeFile returns null when the file is missing or cannot be decoded, so a
                // first run leaves storedImage null without reaching the catch.
                storedImage = BitmapFactory.decodeFile(outStream.absolutePath)
            } catch (e: Exception) {
                Log.e(TAG, "Error getting stored image $storedFileName: ${e.message}")
            }
        }
    }

    /**
     * Set even when no restrictions are returned, so init never reads them again for the life of
     * the process.
     */
    private var isInitialized = false

    var primaryColor = Color.parseColor(DEFAULT_PRIMARY_COLOR)
    var secondaryColor = Color.parseColor(DEFAULT_SECONDARY_COLOR)
    var onWhiteColor = Color.parseColor(DEFAULT_PRIMARY_COLOR) // The color to use when on a white background
    var notOnWhiteColor = Color.parseColor(DEFAULT_SECONDARY_COLOR) // The other color to use when not on white background
    @JvmName("onWhiteColorOf") fun getOnWhiteColor() = onWhiteColor
    @JvmName("notOnWhiteColorOf") fun getNotOnWhiteColor() = notOnWhiteColor
    @JvmName("primaryColorOf") fun getPrimaryColor() = primaryColor
    @JvmName("secondaryColorOf") fun getSecondaryColor() = secondaryColor

    private val menuLoadableImage = LoadableImage("branded_menu_image")
    private val splashScreenLoadableImage = LoadableImage("branded_splash_image")

    fun init(activity: Activity) {

        if (!isInitialized) {

            // The returned values are matched to the requested keys by position; getOrNull yields
            // null when the list is shorter.
            val values: List<String?>? = AppRestrictionsManager.getInstance().getStrings(
                listOf("splashImageURL", "menuImageURL", "primaryColor", "secondaryColor"),
                activity
            )

            if (values != null) {
                // Blank URLs are stored as null so isProvided and loadImage treat them as absent.
                splashScreenLoadableImage.url = values.getOrNull(0).takeIf { it.isNullOrBlank().not() }
                menuLoadableImage.url = values.getOrNull(1).takeIf { it.isNullOrBlank().not() }

                // An unset or unparseable color keeps the current value, which is the default on
                // the first call.
                primaryColor = getColorFromHex(values.getOrNull(2)) ?: primaryColor
                secondaryColor = getColorFromHex(values.getOrNull(3)) ?: secondaryColor

                val primaryColorLuminance = ColorUtils.calculateLuminance(primaryColor)
                val secondaryColorLuminance = ColorUtils.calculateLuminance(secondaryColor)

                // Use the darker color on white backgrounds when the primary color is light
                if (primaryColorLuminance > 0.6 && secondaryColorLuminance < primaryColorLuminance) {
                    onWhiteColor = secondaryColor
                    notOnWhiteColor = primaryColor
                } else {
                    onWhiteColor = primaryColor
                    notOnWhiteColor = secondaryColor
                }

                // Both loads start only when restrictions were returned; without them neither
                // image has a URL.
                splashScreenLoadableImage.loadImage(activity)
                menuLoadableImage.loadImage(activity)
            }

            isInitialized = true
        }
    }

    /**
     * Applies the branded colors to the Toolbar.
     *
     *
     * @param theToolbar The toolbar being applied to.
     */
    fun brandToolbar(theToolbar: Toolbar?) {
        theToolbar?.setBackgroundColor(primaryColor)
        theToolbar?.setTitleTextColor(secondaryColor)
        // setTint changes the drawable objects held by the toolbar; icons that are null are
        // skipped.
        theToolbar?.navigationIcon?.setTint(secondaryColor)
        theToolbar?.overflowIcon?.setTint(secondaryColor)
    }

    /**
     * Changes the state of the Route to button.
     *
     *
     * @param enabled If true, it tints the icon and the background with the branded colors and shows the route
     * arrow. If false, it clears the tints and shows the not available icon.
     * @param routeTo The button being changed.
     */
    fun setRouteButtonEnabled(enabled: Boolean, routeTo: ImageView?) {
        if (enabled) {
            // The arrow uses notOnWhiteColor over an onWhiteColor background, so it contrasts with
            // its own circle.
            setIconTint(routeTo, notOnWhiteColor)
            routeTo?.backgroundTintList = getBasicColorStateList(onWhiteColor)
            routeTo?.setImageResource(R.drawable.ic_route_to_arrow)
        } else {
            // Null tint lists remove any branded tint left from an earlier enabled state.
            routeTo?.imageTintList = null
            routeTo?.backgroundTintList = null
            routeTo?.setImageResource(R.drawable.ic_not_available)
        }
    }

    /**
     * Styles the given button as a right chevron for multiple assignments.
     *
     *
     * @param context A context to get the background color.
     * @param poiDetailOption The button being changed.
     */
    fun setRightChevronButtonForMultipleAssignments(context: Context, poiDetailOption: ImageView?) {
        setIconTint(poiDetailOption, onWhiteColor)
        poiDetailOption?.backgroundTintList = getBasicColorStateList(ContextCompat.getColor(context, R.color.colorGrayPoiListBackground))
        poiDetailOption?.setImageResource(R.drawable.ic_chevron_right_black_24dp)
    }

    /**
     * Styles the given button with the services icon for multiple assignments.
     *
     *
     * @param context A context to get the background color.
     * @param textButton The button being changed.
     */
    fun setHotelIconForMultipleAssignments(context: Context, textButton: ImageView?) {
        setIconTint(textButton, onWhiteColor)
        textButton?.backgroundTintList = getBasicColorStateList(ContextCompat.getColor(context, R.color.colorGrayPoiListBackground))
        textButton?.setImageResource(R.drawable.ic_services_16)
    }

    /**
     * Determines if there is a Splash Screen Url.
     *
     *
     * @return If true, there is a Splash Screen Url; otherwise, false.
     */
    fun hasSplashScreenImageUrl(): Boolean {
        return splashScreenLoadableImage.isProvided()
    }

    /**
     * Applies the branded Splash Screen image to the given ImageView.
     *
     *
     * @param splashScreenLogoImageView The ImageView for the branded Splash Screen logo.
     */
    fun applySplashScreenImage(splashScreenLogoImageView: ImageView?) {
        splashScreenLoadableImage.applyImage(splashScreenLogoImageView)
    }

    /**
     * Determines if there is a Menu Url.
     *
     *
     * @return If true, there is a Menu Url; otherwise, false.
     */
    fun hasMenuImageUrl(): Boolean {
        return menuLoadableImage.isProvided()
    }

    /**
     * Applies the branded menu image to the given ImageView.
     *
     *
     * @param menuLogoImageView The ImageView for the branded menu logo.
     */
    fun applyMenuImage(menuLogoImageView: ImageView?) {
        menuLoadableImage.applyImage(menuLogoImageView)
    }

    private fun getColorFromHex(hexString: String?): Int? {
        if (hexString.isNullOrBlank()) return null
        var color: Int? = null
        try {
            // A leading '#' is added when missing, so "FF0000" and "#FF0000" parse the same.
            // parseColor throws on anything other than #RRGGBB or #AARRGGBB once the '#' is added,
            // and that yields null.
            color = Color.parseColor(if (hexString.startsWith("#")) hexString else "#$hexString")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot parse color $hexString: ${e.message}")
        }
        return color
    }
}
