/*
 * Stateless helpers for an indoor-mapping Android app, gathered in one singleton object: they
 * format route lengths, durations, data sizes and dates, do Calendar arithmetic, build SQL where
 * clauses for time ranges, project ArcGIS geometries and find Z values, and launch system intents
 * for sharing, dialing, email, calendars and settings. Many helpers accept nullable inputs and
 * return null, an empty string or false instead of throwing, and many catch exceptions and log
 * them. Unit-dependent formatters read the unit system from AppSharedPreferences on every call.
 * The where-clause helpers chain copyCalendar, the beginning- and end-of-day setters and
 * formatCalendarForWhereClause. Dialog helpers hand an AlertDialog.Builder to a runnable on the UI
 * thread and, where an answer is needed, return a Kovenant promise.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.esri.arcgisruntime.LicenseResult
import com.esri.arcgisruntime.UnitSystem
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.ImmutablePart
import com.esri.arcgisruntime.geometry.Multipart
import com.esri.arcgisruntime.geometry.Multipoint
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.io.HttpResponseException
import com.esri.arcgisruntime.io.JsonEmbeddedException
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver
import com.esri.indoors.R
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.CalendarEvent
import com.esri.indoors.models.Poi

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutionException

import kotlin.math.roundToInt

import kotlin.jvm.internal.Ref

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task

import org.json.JSONArray
import org.json.JSONObject

object Utilities {
    /**
     * Log tag taken from the object's simple class name; several methods log with the literal
     * "Utilities" instead, so both tags appear in logs.
     */
    internal var TAG = Utilities::class.java.simpleName

    /**
     * Ensures the directory tree exists and returns the path. mkdirs creates any missing parents,
     * and its boolean result is ignored, so the path comes back even when creation fails. Null
     * input returns null.
     */
    fun createFolder(path: String?): String? {
        if (path == null) {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        return path
    }

    /**
     * Builds <filesDir>/<name> without touching the file system and returns null when the context
     * or its files directory is unavailable; pair it with createFolder to actually create the
     * folder.
     */
    fun getFolderInFilesDir(context: Context?, name: String): String? {
        val filesDirPath = context?.filesDir?.absolutePath
        return if (filesDirPath != null) {
            filesDirPath + File.separator + name
        } else {
            null
        }
    }

    /**
     * Blocks the calling thread on the future from createAsync until the symbol is built.
     * Interruption or a failed build is logged and yields null, as does a result that is not a
     * PictureMarkerSymbol.
     */
    fun createPictureMarkerSymbol(bitmapDrawable: BitmapDrawable): PictureMarkerSymbol? {
        try {
            val pictureMarkerSymbolFuture = PictureMarkerSymbol.createAsync(bitmapDrawable)
            return pictureMarkerSymbolFuture.get() as? PictureMarkerSymbol
        } catch (e: InterruptedException) {
            Log.e("Utilities", "Picture Marker Symbol create error: " + e.message)
        } catch (e: ExecutionException) {
            Log.e("Utilities", "Picture Marker Symbol create error: " + e.message)
        }
        return null
    }

    fun clearGraphicsFromOverlay(overlay: GraphicsOverlay?, graphics: Collection<Graphic>?) {
        // Null or empty collections and a null overlay are ignored, so callers can pass whatever
        // they tracked without checking it first.
        if (graphics.isNullOrEmpty() || overlay == null) return
        overlay.graphics?.removeAll(graphics)
    }

    fun clearGraphicFromOverlay(overlay: GraphicsOverlay?, graphic: Graphic?) {
        if (graphic == null || overlay == null) return
        overlay.graphics?.remove(graphic)
    }

    /**
     * Registers the runtime license key together with a list that holds the same analysis
     * extension key licenseCount times. The LicenseResult from ArcGISRuntimeEnvironment is
     * returned unchecked for the caller to inspect.
     */
    fun licenseAGSRuntimeApp(): LicenseResult {
        val licenseCount = 2
        val licenseString = "<RUNTIME_LICENSE_KEY>"
        val analysisLicenseKeys = ArrayList<String>(licenseCount)
        repeat(licenseCount) {
            analysisLicenseKeys.add("<ANALYSIS_LICENSE_KEY>")
        }

        return ArcGISRuntimeEnvironment.setLicense(licenseString, analysisLicenseKeys)
    }

    fun setLayoutHeight(view: View?, height: Int) {
        if (view == null) return

        // The params object is assigned back and requestLayout is called because changing the
        // height field alone does not start a new layout pass.
        val lp = view.layoutParams
        lp.height = height
        view.layoutParams = lp
        view.requestLayout()
    }

    /**
     * Fills a fresh DisplayMetrics from the activity's default display, giving pixel sizes and
     * density for the current screen.
     */
    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    fun setButtonDrawableLeftTint(button: TextView?, color: Int) {
        button?.let {
            // compoundDrawablesRelative is ordered start, top, end, bottom, so index 0 is the
            // start-side drawable; wrapping it lets DrawableCompat apply the tint across API
            // levels.
            val drawableList = button.compoundDrawablesRelative
            drawableList?.let {
                val buttonDrawable = DrawableCompat.wrap(drawableList[0])
                buttonDrawable?.let {
                    DrawableCompat.setTint(buttonDrawable, color)
                }
            }
        }
    }

    fun setButtonDrawableRightTint(button: TextView?, color: Int) {
        button?.let {
            val drawableList = button.compoundDrawablesRelative
            drawableList?.let {
                // Same as the start-side variant, except that index 2 selects the end-side
                // drawable.
                val buttonDrawable = DrawableCompat.wrap(drawableList[2])
                buttonDrawable?.let {
                    DrawableCompat.setTint(buttonDrawable, color)
                }
            }
        }
    }

    fun setStatusBarColor(window: Window?, color: Int) {
        // Translucency must be cleared and system bar backgrounds enabled, or statusBarColor has
        // no visible effect.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = color
        // A dark colour resets the visibility flags so the status icons stay light, and a light
        // colour sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark icons. Assigning 0 also clears any
        // other systemUiVisibility flags on the decor view.
        if (BrandingManager.isColorDark(color)) {
            window?.decorView?.systemUiVisibility = 0
        } else {
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Takes the duration in minutes. From 60 up it rounds once and splits into hours and minutes,
     * so 125.4 rounds to 125 and gives "2 h 5 min". Below an hour the value is rounded up into
     * minute_short, so 12.2 shows 13, and anything under one minute is shown as one minute.
     */
    fun formatRouteDuration(duration: Double, context: Context, addLessThanOneMinute: Boolean = false): String {
        val hours = duration/60.0;
        if (hours >= 1.0) {
            return "${Math.round(duration) / 60} h ${Math.round(duration) % 60} min"
        } else {
            return if (duration >= 1.0) {
                String.format(context.getString(R.string.minute_short), Math.ceil(duration).toInt())
            } else {
                String.format(context.getString(R.string.minute_short), "1")
            }
        }
    }

    /**
     * Takes the length in meters, and a null length gives an empty string. The unit system is read
     * again from AppSharedPreferences on every call.
     */
    fun formatRouteLength(length: Double?, context: Context, return0: Boolean = false): String {
        val lengthFtStr: String
        if (length == null)
            return ""
        if (AppSharedPreferences.getUnitSystem(context) == UnitSystem.IMPERIAL) {
            // Imperial example: 500 m is about 1640.4 ft, which is over 999, so it prints as
            // miles, "0.31 mi". 200 m is about 656 ft and goes into greaterThan1ft as 656. Lengths
            // under 0.1 ft give "" unless return0 asks for a zero reading.
            val lengthFt = length * 3.2808398950131
            val lengthMi = length * 0.00062137119223733

            lengthFtStr = if (lengthFt > 999) {
                String.format("%.2f mi", lengthMi)
            } else if(lengthFt >= 1) {
                String.format(context.getString(R.string.greaterThan1ft), lengthFt.roundToInt())
            } else if (lengthFt >= 0.1) {
                String.format(context.getString(R.string.lessThan1ft))
            } else if (return0) {
                String.format(context.getString(R.string.greaterThan1ft), 0)
            } else {
                ""
            }
        } else {
            // Metric example: 1500 m gives "1.50 km", 42.6 m rounds to 43 for greater1m, and 0.5 m
            // yields "< " followed by the lessThan1m text. The km branch starts at exactly 1000 m,
            // while the mile branch needs more than 999 ft. String.format uses the default locale,
            // so the decimal separator follows the device.
            lengthFtStr = if (length / 1000 >= 1) {
                String.format("%.2f km", length / 1000)
            } else if(length >= 1) {
                String.format(context.getString(R.string.greater1m), length.roundToInt())
            } else if (length >= 0.1) {
                "< ${String.format(context.getString(R.string.lessThan1m))}"
            } else if (return0) {
                String.format(context.getString(R.string.greater1m), 0)
            } else ""
        }

        return lengthFtStr
    }

    /**
     * Prints whole feet or meters with a unit label and never switches to a larger unit: 10 m
     * shows 33 feet in imperial (32.8 rounded) or 10 meters in metric. Zero returns "" early, and
     * negative lengths also give "" through the value > 0 checks.
     */
    fun formatRouteLengthForMetersAndFeet(length: Double, context: Context): String {
        val units: String
        val value: Double
        if (length == 0.0) {
            return ""
        }
        if (AppSharedPreferences.getUnitSystem(context) == UnitSystem.IMPERIAL) {
            units = context.resources.getString(R.string.feet)
            value = length * 3.2808398950131
            return if (value > 0) "${value.roundToInt()} $units" else ""
        } else {
            units = context.resources.getString(R.string.meters)
            value = length

            return if (value > 0) "${value.roundToInt()} $units" else ""
        }
    }

    /**
     * Any unit system other than IMPERIAL counts as metric.
     */
    fun useMetric(context: Context): Boolean {
        return AppSharedPreferences.getUnitSystem(context).let {
            it != UnitSystem.IMPERIAL
        }
    }

    /**
     * Rasterizes a drawable, vector ones included, at its intrinsic size into an ARGB_8888 bitmap.
     * The bounds must be set to the canvas size before draw, because a drawable with empty bounds
     * draws nothing. Returns null when the resource cannot be loaded.
     */
    fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, drawableId)

        drawable?.let {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        return null
    }

    fun dpToPx(context: Context?, dp: Int): Int{
        return dpToPx(context, dp.toFloat())
    }

    /**
     * Scales by the display density and rounds to the nearest pixel: 8 dp at density 2.0 gives 16,
     * and 2.5 dp at density 1.5 gives 4 (3.75 rounded). Without a context it returns 1 whatever dp
     * is, so the 160 fallback in getDisplayDensity never reaches the result here.
     */
    fun dpToPx(context: Context?, dp: Float): Int {
        val density = getDisplayDensity(context)
        return if(context != null)
            Math.round(dp * density)
        else
            1;
    }

    /**
     * Reads DisplayMetrics.density, the scale factor relative to a 160 dpi baseline, and falls
     * back to 160f when no metrics can be reached.
     */
    private fun getDisplayDensity(context: Context?): Float {
        val configuration = context?.resources?.displayMetrics
        return  configuration?.density ?: 160.0f
    }

    /**
     * Computes value * (2 - panelWeight) and then shifts it by screen density bucket. Example:
     * value 0.5 and panelWeight 0.6 give 0.5 * 1.4 = 0.7, which becomes 0.74 at 160 dpi or 0.68 at
     * 480 dpi. With no context the input value is returned unchanged.
     */
    fun getAnchorHeightFromDensity(context: Context?, value: Float, panelWeight: Float): Float {
        if(context == null) return value

        var height = (value * (1 - panelWeight + 1))

        // Modify Margin based on DPI
        val dpi = context.resources.displayMetrics.densityDpi.toFloat()
        // Lower densities get a larger added margin, 320 dpi is left as is, and anything above 480
        // dpi gets the largest reduction.
        if(dpi <= 120.0f){
            height += 0.06f
        } else if(dpi <= 160.0f){
            height += 0.04f
        } else if(dpi <= 240.0f){
            height += 0.02f
        } else if(dpi <= 320.0f){
            // No change at this density
        } else if(dpi <= 480.0f){
            height -= 0.02f
        } else{
            height -= 0.04f
        }

        return height
    }

    /**
     * Null input and strings shorter than maxLength come back as they are. Otherwise the first
     * maxLength characters are kept and "..." is appended, so "abcdef" with 3 becomes "abc...",
     * three characters longer than maxLength.
     */
    fun ellipsize(input: String?, maxLength: Int): String? {
        if (input == null || input.length < maxLength) return input
        return input.substring(0, maxLength) + "..."
    }

    /**
     * Being inline, the callback may use non-local returns. It runs only for a non-null input and
     * its result becomes the return value; a null input gives null.
     */
    inline fun <T, R> whenNotNull(input: T?, callback: (T)-> R): R? {
        return input?.let(callback)
    }

    fun hideKeyboard(activity: Activity?, dialog: Dialog? = null) {
        // A focused view inside the dialog is preferred over the activity's, because the dialog
        // has its own window and the input method is told which window token to hide from.
        val view = dialog?.currentFocus ?: activity?.currentFocus

        if (activity != null && view != null) {
            val service = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Does nothing without a focused view. toggleSoftInput flips the keyboard's visibility, so
     * calling this while the keyboard is already shown can hide it.
     */
    fun showKeyboard(activity: Activity?) {
        if (activity != null && activity.currentFocus != null) {
            val service = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = service as? InputMethodManager
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    /**
     * Divides by 1024 step by step and picks the largest unit whose value exceeds 1, shown with
     * one decimal. Example: 1536 bytes gives 1.5 KB, 3,221,225,472 bytes gives exactly 3.0 GB, and
     * exactly 1024 bytes is not above 1 KB, so it shows as 1024.0 Bytes. With noKBShown, anything
     * under one MB is shown in MB, so 1536 bytes becomes "0.0 MB", and a size of 0 reaches the
     * literal "0.0 MB".
     */
    fun displayDataSize(size: Long, noKBShown: Boolean = false): String {
        val format = DecimalFormat("0.0")
        val sizeKb = size / 1024.0
        val sizeMb = sizeKb / 1024.0
        val sizeGb = sizeMb / 1024.0
        val sizeTerra = sizeGb / 1024.0

        return if (sizeTerra > 1) {
            String.format("%s TB", format.format(sizeTerra))
        } else if (sizeGb > 1) {
            String.format("%s GB", format.format(sizeGb))
        } else if (sizeMb > 1) {
            String.format("%s MB", format.format(sizeMb))
        } else if (sizeMb > 0 && noKBShown) {
            String.format("%s MB", format.format(sizeMb))
        } else if (!noKBShown) {
            if (sizeKb > 1) {
                String.format("%s KB", format.format(sizeKb))
            } else {
                String.format("%s Bytes", format.format(size))
            }
        } else {
            "0.0 MB"
        }
    }

    /**
     * XORs each byte of the input with a byte of the key, cycling through the key, and appends
     * each result as one Char. byteCounter wraps to 0 once it reaches key.length, so with a
     * two-character key the input bytes 0, 1 and 2 use key bytes 0, 1 and 0.
     */
    @Suppress("LocalVariableName")
    fun crypto(inputText: String, key: String): String {
        val _inputText = inputText.toByteArray()
        val _keyText = key.toByteArray()

        var byteCounter = 0
        var _outputText = ""
        for (i in _inputText.indices) {
            _outputText += (_inputText[i].toInt() xor _keyText[byteCounter].toInt()).toChar()
            byteCounter = if (++byteCounter >= key.length)
                0
            else
                byteCounter
        }
        return _outputText
    }

    /**
     * Fades from fully transparent to opaque over time milliseconds; getOutAnimation below runs
     * the same fade in reverse. The caller attaches it to a view and starts it.
     */
    fun getInAnimation(time: Long): AlphaAnimation {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = time
        return anim
    }

    fun getOutAnimation(time: Long): AlphaAnimation {
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = time
        return anim
    }

    fun showInfoAlert(activity: AppCompatActivity, message: String) {
        MessageHelper.showMessage(activity, message)
    }

    /**
     * Returns true only when the active network advertises Wi-Fi, cellular, Ethernet or VPN
     * transport. This shows that a link exists, not that a given server answers; isHostAvailable
     * tests that. A null context, no active network, missing capabilities or any thrown exception
     * all give false.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        try {
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

            if (connectivityManager != null) {
                val activeNetwork = connectivityManager.activeNetwork ?: return false
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                return when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                    else -> false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to check if network is available: ${e.message}")
        }
        return false
    }

    /**
     * Tests reachability by opening a real TCP connection to the URL's host, on port 443 for https
     * and port 80 for any other scheme; timeout is the connect timeout in milliseconds. The name
     * lookup in InetAddress.getByName is not covered by that timeout, and the network access means
     * this must not run on the main thread.
     */
    fun isHostAvailable(portalUrl: String, timeout: Int): Boolean {
        try {
            val uri = Uri.parse(portalUrl)
            val hostName = uri?.host
            val port = if (uri?.scheme == "https") 443 else 80

            if(hostName.isNullOrBlank()) {
                Log.w("Utilities", "Host is not available because host is blank for portal '$portalUrl'")
                return false
            }

            val socket = Socket()
            val inetSocketAddress = InetSocketAddress(InetAddress.getByName(hostName), port)

            // use closes the socket whether connect succeeds or throws; a refused or timed-out
            // connect lands in the catch and returns false.
            socket.use { it.connect(inetSocketAddress, timeout) }
            return true
        } catch (e: Exception) {
            Log.w("Utilities", "Host is not available for '$portalUrl': ${e.message}")
            return false
        }
    }

    /**
     * Null, NaN and both infinities all become 0.0, so the result can be used in arithmetic or
     * shown directly.
     */
    fun checkNullInfiniteAndNan(value: Double?): Double {
        return if (value == null || value.isInfinite() || value.isNaN()) 0.0 else value
    }

    /**
     * Produces "<day>, <short month> <day of month>", where day is the localized short weekday or
     * the today string for the current date. A null context or calendar gives an empty string.
     */
    fun formatDayDatePickerText(context: Context?, calendar: Calendar?): String {
        return if (context != null && calendar != null) {
            val day = getDayString(context, calendar)
            val month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault() ?: Locale.US)
            val dateOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

            return "$day, $month $dateOfMonth"
        } else {
            ""
        }
    }

    /**
     * Uses the today resource for the current date; otherwise returns the weekday name in the
     * requested style, or "" if the calendar has no name for it.
     */
    private fun getDayString(context: Context, calendar: Calendar, style: Int = Calendar.SHORT): String {
        return if(isDateToday(calendar)) context.getString(R.string.today) else calendar.getDisplayName(Calendar.DAY_OF_WEEK, style, Locale.getDefault() ?: Locale.US) ?: ""
    }

    /**
     * Compares against a fresh Calendar.getInstance(), so the answer depends on the device's
     * default time zone at call time.
     */
    fun isDateToday(calendar: Calendar): Boolean {
        return isSameDay(calendar, Calendar.getInstance())
    }

    /**
     * Compares year, month and day of month field by field, so each calendar is judged in its own
     * time zone. Two nulls count as the same day, while one null does not.
     */
    fun isSameDay(calendar1: Calendar?, calendar2: Calendar?): Boolean {
        return if (calendar1 != null && calendar2 != null) {
            calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                    && calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE)
        } else calendar1 == null && calendar2 == null
    }

    /**
     * Uses the same null rules as isSameDay but compares only year and month.
     */
    fun isSameMonth(calendar1: Calendar?, calendar2: Calendar?): Boolean {
        return if (calendar1 != null && calendar2 != null) {
            calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                    && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
        } else calendar1 == null && calendar2 == null
    }

    /**
     * True when calendar falls in a later month than month. The year decides first, then the
     * month, so January of the following year is after any month of the year before, December
     * included.
     */
    fun isAfterMonth(month: Calendar, calendar: Calendar): Boolean {
        val compareMonth = month.get(Calendar.MONTH)
        val compareYear = month.get(Calendar.YEAR)
        val calendarMonth = calendar.get(Calendar.MONTH)
        val calendarYear = calendar.get(Calendar.YEAR)

        return if (calendarYear == compareYear) {
            calendarMonth > compareMonth
        } else {
            calendarYear > compareYear
        }
    }

    /**
     * Mirror of isAfterMonth; the same month of the same year is neither before nor after.
     */
    fun isBeforeMonth(month: Calendar, calendar: Calendar): Boolean {
        val compareMonth = month.get(Calendar.MONTH)
        val compareYear = month.get(Calendar.YEAR)
        val calendarMonth = calendar.get(Calendar.MONTH)
        val calendarYear = calendar.get(Calendar.YEAR)

        return if (calendarYear == compareYear) {
            calendarMonth < compareMonth
        } else {
            calendarYear < compareYear
        }
    }

    /**
     * Calendar.after compares exact instants, so isSameDay is needed to also accept an earlier
     * time on the same date as day.
     */
    fun isAfterOrSameDay(day: Calendar, calendar: Calendar): Boolean {
        return calendar.after(day) || isSameDay(day,calendar)
    }

    /**
     * Seconds and milliseconds are ignored, so 00:00:59 still counts as midnight.
     */
    fun isMidnight(calendar: Calendar): Boolean {
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
    }

    /**
     * Follows the device's 12/24-hour setting rather than the locale. time is in epoch
     * milliseconds.
     */
    fun formatEventTime(context: Context, time: Long): String {
        val timeFormat = if (android.text.format.DateFormat.is24HourFormat(context)) {
            "HH:mm"
        } else {
            "h:mm a"
        }

        return android.text.format.DateFormat.format(timeFormat, time).toString()
    }

    /**
     * Formats the date only, in the default locale; Japanese locales always get the LONG style,
     * whatever the caller asked for.
     */
    fun formatDate(calendar: Calendar?, style: Int = DateFormat.LONG): String {
        if (calendar == null)
            return ""
        return SimpleDateFormat.getDateInstance(getDateStyleIfJapaneseLocale(style)).format(calendar.timeInMillis)
    }

    /**
     * Only exact equality with Locale.JAPAN or Locale.JAPANESE matches, so a Japanese locale with
     * a variant keeps the requested style.
     */
    private fun getDateStyleIfJapaneseLocale(style: Int): Int {
        if (Locale.getDefault() == Locale.JAPAN || Locale.getDefault() == Locale.JAPANESE)
        {
            return DateFormat.LONG
        }
        return style
    }

    /**
     * Passes the weekday (or the today string) first and the formatDate output second into the
     * weekday_and_date pattern.
     */
    fun formatDateWithWeekday(context: Context, calendar: Calendar, dateStyle: Int = DateFormat.LONG, weekdayStyle: Int = Calendar.LONG): String {
        val date = formatDate(calendar, dateStyle)
        val dayOfWeek = getDayString(context, calendar, weekdayStyle)

        return String.format(context.getString(R.string.weekday_and_date), dayOfWeek, date)
    }

    fun formatTime(calendar: Calendar?, style: Int = DateFormat.SHORT): String {
        if (calendar == null) return ""
        return SimpleDateFormat.getTimeInstance(style).format(calendar.timeInMillis)
    }

    fun formatDateTime(calendar: Calendar?, dateStyle: Int = DateFormat.MEDIUM, timeStyle: Int = DateFormat.SHORT): String {
        if (calendar == null) return ""

        return SimpleDateFormat.getDateTimeInstance(dateStyle, timeStyle).format(calendar.timeInMillis)
    }

    /**
     * Picks one of three layouts. All-day events show one date or a date span inside
     * hotel_all_day_avail, timed events on one day show the date and then the start and end times,
     * and events spanning days show full start and end date-times on two lines. The all-day branch
     * needs a context, so an all-day request with a null context falls through to the timed
     * layouts.
     */
    fun formatDateRange(context: Context?, startDate: Calendar?, endDate: Calendar?, isAllDay: Boolean): String {
        var timeText: String?

        if (isAllDay && context != null) {
            val dateText = if (isSameDay(startDate, endDate)) {
                formatDate(startDate, DateFormat.MEDIUM)
            } else {
                "${formatDate(startDate, DateFormat.MEDIUM)} - ${formatDate(endDate, DateFormat.MEDIUM)}"
            }
            timeText = String.format(context.getString(R.string.hotel_all_day_avail), dateText)
        } else if (isSameDay(startDate, endDate)) {
            timeText =  "${formatDate(startDate, DateFormat.MEDIUM)} ${formatTime(startDate)} - ${formatTime(endDate)}"
        } else {
            timeText = "${formatDateTime(startDate)}\n${formatDateTime(endDate)}"
        }

        return timeText
    }

    /**
     * A point is used as it is; any other geometry uses the centre of its envelope, which for a
     * concave or L-shaped polygon can lie outside the shape. When sr is given, the centre is
     * projected into it.
     */
    fun getGeometryCenterPoint(geometry: Geometry?, sr: SpatialReference?): Point? {
        var centerPoint: Point? = null

        if (geometry != null) {
            if (geometry.geometryType == GeometryType.POINT) {
                centerPoint = geometry as Point
            } else {
                centerPoint = geometry.extent.center
            }
        }

        if (sr != null && centerPoint != null) {
            val geom = GeometryEngine.project(centerPoint, sr)
            centerPoint = geom as Point
        }

        return centerPoint
    }

    /**
     * Reads the POI's labelPointWithZ and rebuilds it through JSON to get a standalone Geometry.
     * Returns null for a missing POI or label point, a result that is not a point, or a projection
     * that does not yield a Point.
     */
    fun getGeometryLabelPoint(poi: Poi?, sr: SpatialReference?): Point? {
        val geomJson = poi?.labelPointWithZ?.toJson() ?: return null
        val geom = Geometry.fromJson(geomJson)
        var labelPoint = geom as? Point

        if (sr != null && labelPoint != null) {
            val prjGeom = GeometryEngine.project(labelPoint, sr)
            labelPoint = prjGeom as? Point
        }

        return labelPoint
    }

    /**
     * Joins two optional parts with ", " and drops null or empty ones: ("A", "B") gives "A, B",
     * (null, "B") gives "B", and two empty parts give "".
     */
    fun makeSubTitleText(text1: String?, text2: String?): String {
        var finalText = ""

        if (!text1.isNullOrEmpty())
            finalText += text1

        if (finalText.isNotEmpty() && !text2.isNullOrEmpty()) {
            finalText += String.format(", %s", text2)
        } else if (finalText.isEmpty() && !text2.isNullOrEmpty()) {
            finalText += text2
        }

        return finalText
    }

    /**
     * Returns null instead of throwing when either argument is null or the engine rejects the
     * projection, so callers must handle null even for valid input.
     */
    fun projectGeometry(geometry: Geometry?, sr: SpatialReference?): Geometry? {
        var projectedGeometry: Geometry? = null

        if(geometry != null && sr != null) {
            try {
                projectedGeometry =  GeometryEngine.project(geometry, sr)
            } catch (e: Exception) {
                Log.e("Utilities", "Unable to project geometry: ${e.message}")
            }
        }

        return projectedGeometry
    }

    /**
     * A null message is shared as empty text. The inner catch handles the case where no app
     * accepts ACTION_SEND and tells the user; the outer catch only logs failures.
     */
    fun shareMessage(activity: Activity?, message: String?, subject: String? = null) {
        if(activity == null) {
            return
        }

        try {
            val sharedText = message ?: ""

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText)
            if(subject != null) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            }

            try {
                activity.startActivity(sendIntent)
            } catch (e: Exception) {
                MessageHelper.showMessage(activity, activity.getString(R.string.no_messaging_app))
            }
        } catch (e: Exception) {
            Log.e("Utilities", "Unable to share message: ${e.message}")
        }
    }

    /**
     * Based on the device locale's country code, not its language: Liberia, Myanmar and the United
     * States map to imperial, and every other code maps to metric.
     */
    val defaultUnitSystem: UnitSystem get() {
        return when (Locale.getDefault().country.toUpperCase(Locale.US)) {
            "LR", "MM", "US" -> UnitSystem.IMPERIAL  // Countries that use Imperial system
            else -> UnitSystem.METRIC
        }
    }

    /**
     * Appends key=value to the query, adding & first when the query is not empty. A null or empty
     * value returns the query unchanged. Example: "a=1", "q" and "x y" give "a=1&q=x%20y"; with
     * skipEncode the value is inserted as it is, so it must already be encoded.
     */
    fun addQueryParameter(query: String?, newKey: String, newValue: String?, skipEncode: Boolean = false) : String? {
        return if(newValue == null || newValue.isEmpty())
        {
            query
        } else (if (query != null && query.isNotEmpty()) "$query&" else "") + "$newKey=" + if(!skipEncode) Uri.encode(newValue) else newValue

    }

    /**
     * Opens the system details page for this package in its own task, because of
     * FLAG_ACTIVITY_NEW_TASK. Failures are only logged.
     */
    fun openApplicationSettings(activity: Activity?) {
        if(activity == null) {
            return
        }

        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${activity.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to open application settings: ${e.message}")
        }
    }

    /**
     * setPackage limits resolution to that one store package, so the intent fails instead of
     * opening some other handler when that app is missing; the failure is then shown to the user.
     */
    fun openPlayStore(url: String, activity: AppCompatActivity) {
        val playStoreIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            setPackage("com.android.vending")
        }

        try {
            activity.startActivity(playStoreIntent)
        } catch (e: Exception) {
            Utilities.showInfoAlert(activity, activity.getString(R.string.error_opening_play_store))
        }
    }

    @Suppress("UNUSED_EXPRESSION")
    fun contact(email: String?, phoneNumber: String?, extension: String?, activity: Activity?) {
        if (activity != null) {

            val dialog: Ref.ObjectRef<AlertDialog?> = Ref.ObjectRef();
            dialog.element = null

            val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.title_contact)
                .setNegativeButton(R.string.cancel, null)
                .setView(R.layout.dialog_contact)

            // The builder and the still-empty dialog reference go to ContactDialogRunnable, and
            // the row setup below reads dialog.element right after runOnUiThread returns.
            // Activity.runOnUiThread runs the action at once only on the UI thread and otherwise
            // posts it, so from another thread the element may still be null and both rows are
            // skipped.
            activity.runOnUiThread(ContactDialogRunnable(dialog, builder))

            dialog.element?.findViewById<ViewGroup>(R.id.dialog_contact_call)?.let {
                if (phoneNumber.isNullOrBlank()) {
                    setActionButtonEnabled(it, false)
                } else {
                    setActionButtonEnabled(it, true)
                    it.setOnClickListener(ContactCallClickListener(dialog, phoneNumber.toString(), extension, activity))
                }
            }

            dialog.element?.findViewById<ViewGroup>(R.id.dialog_contact_email)?.let {
                if (email.isNullOrBlank()) {
                    setActionButtonEnabled(it, false)
                } else {
                    setActionButtonEnabled(it, true)
                    it.setOnClickListener(ContactEmailClickListener(dialog, email.toString(), activity))
                }
            }
        }
    }

    /**
     * An extension is joined to the number with a comma, and the combined string is URI-encoded
     * into the tel: URI, so "555" with extension "12" becomes tel:555%2C12. Both failure paths
     * cast the activity to AppCompatActivity for showInfoAlert, so callers must pass one.
     */
    fun callNumber(phoneNumber: String?, extension: String?,  activity: Activity?) {
        if(activity != null) {
            try {
                val dialNumber = if (extension.isNullOrBlank()) phoneNumber.toString() else "$phoneNumber,$extension"
                // Dial, don't call. If call, then THIS app will need this permission
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:"+ Uri.encode(dialNumber))
                }

                Log.d(TAG, "Dial: ${callIntent.data}")

                try {
                    activity.startActivity(callIntent)
                } catch (e: Exception) {
                    showInfoAlert(activity as AppCompatActivity, activity.getString(R.string.error_dialing_number))
                }
            } catch (e: Exception) {
                showInfoAlert(activity as AppCompatActivity, activity.getString(R.string.error_dialing_number))
                Log.e(TAG, "Could not call number: ${e.message}")
            }
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to email apps, and the recipient goes
     * in as a one-element EXTRA_EMAIL array. A null address or activity returns silently, and a
     * missing mail app shows error_sending_email, which again needs an AppCompatActivity.
     */
    fun sendEmail(sendTo: String?, activity: Activity?) {
        if(sendTo == null) {
            return
        }

        if(activity == null) {
            return
        }

        Log.d(TAG, "Email to: $sendTo")

        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(sendTo))

        try {
            activity.startActivity(emailIntent)
        } catch (e: Exception) {
            showInfoAlert(activity as AppCompatActivity, activity.getString(R.string.error_sending_email))
        }
    }

    /**
     * Builds the calendar provider's time URI and appends the date in epoch milliseconds when one
     * is given, so the calendar app opens at that moment. A finishing or destroyed activity
     * returns early.
     */
    fun openCalendarApp(date: Calendar?, activity: Activity?) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }

        var builder: Uri.Builder? = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
        if (date != null) {
            ContentUris.appendId(builder, date.timeInMillis)
        }

        val intent = Intent(Intent.ACTION_VIEW).setData(builder?.build())
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("Utilities", "Unable to open calendar intent.")
        }
    }

    /**
     * Opens the calendar app's insert screen filled in from the arguments; nothing is written to
     * the provider directly. Begin, end, all-day, description, title and availability extras are
     * added only when supplied, so the calendar app's defaults apply to the rest, while location
     * and email are always sent, as "" when null.
     */
    fun createEvent(startTime: Calendar?, endTime: Calendar?, location: String?, locationEmail: String?, activity: Activity?, isAllDay: Boolean = false, eventDescription: String = "",  eventTitle: String? = "", calendarStatus: CalendarStatus? = null) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }

        val calIntent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, location ?: "")
            .putExtra(Intent.EXTRA_EMAIL, locationEmail ?: "")

        if(startTime != null) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.timeInMillis)
        }

        if(endTime != null) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.timeInMillis)
        }

        if(isAllDay) {
            calIntent.putExtra(CalendarContract.Events.ALL_DAY, isAllDay)
        }
        if (eventDescription != "") {
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, eventDescription)
        }
        if (eventTitle != "") {
            calIntent.putExtra(CalendarContract.Events.TITLE, eventTitle)
        }
        if (calendarStatus != null) {
            calIntent.putExtra(CalendarContract.Events.AVAILABILITY, calendarStatus.raw)
        }

        try {
            activity.startActivity(calIntent)
        } catch (e: Exception) {
            Log.e("Utilities", "Unable to start a new calendar event intent.")
        }
    }

    /**
     * Opens the existing event whose provider id is eventId; failures are only logged.
     */
    fun viewEvent(activity: Activity?, eventId: Long){
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val calIntent = Intent(Intent.ACTION_VIEW).setData(uri)

        try {
            activity.startActivity(calIntent)
        } catch (e: Exception) {
            Log.e("Utilities", "Unable to start a new calendar event intent.")
        }
    }

    /**
     * Queries CalendarContract.Instances, which expands recurring events into one row per
     * occurrence between beginTime and endTime (epoch milliseconds), limited to the given calendar
     * ids and sorted by DTSTART. Calendar read permission is required; without it the provider's
     * SecurityException reaches the caller. An empty id list or a null cursor gives an empty list.
     */
    @Throws(SecurityException::class)
    fun getAllCalendarEvents(context: Context, calendarIds: List<Long>, beginTime: Long, endTime: Long): List<CalendarEvent> {
        if(calendarIds.isEmpty()){
            return listOf()
        }

        val projection: Array<String> = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Events.CALENDAR_COLOR)

        // Specify the date range you want to search for recurring event instances
        val startDate = beginTime
        val endDate = endTime
        val selectionArgs = calendarIds.map { it.toString() }.toTypedArray()

        // Construct the query with the desired date range.
        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The instances URI takes the range as two appended path segments, begin first and end
        // second, so the order of these calls matters.
        ContentUris.appendId(builder, startDate)
        ContentUris.appendId(builder, endDate)

        // One ? placeholder is made per id, so the selection string and selectionArgs always have
        // the same length.
        val selection = buildCalendarIdQueryString(selectionArgs.size)
        val cursor = context.contentResolver.query(builder.build(), projection, selection, selectionArgs, "${CalendarContract.Instances.DTSTART} ASC")

        if(cursor != null) {
            val list = arrayListOf<CalendarEvent>()
            with(cursor) {
                if(moveToFirst()){
                    do {
                        // Column indices follow the order of the projection above; reordering the
                        // projection means updating these reads.
                        val eventId = cursor.getString(0)
                        val eventTitle = cursor.getString(1)
                        val eventStart = cursor.getLong(2)
                        val eventEnd = cursor.getLong(3)
                        val eventLocation = cursor.getString(4)
                        val eventTimezone = cursor.getString(5)
                        // ALL_DAY is stored as an integer, and any positive value counts as
                        // all-day.
                        val allDay = getInt(6) > 0
                        val eventColor = getInt(7)
                        list.add(CalendarEvent(eventId, eventTitle, eventStart, eventEnd, eventTimezone, allDay, eventLocation, color = eventColor))
                    } while (cursor.moveToNext())
                } else {
                    Log.d(TAG,"No events available")
                }
            }
            cursor.close()
            return list
        }

        return listOf()
    }

    /**
     * Produces one CALENDAR_ID = ? term per calendar, joined by OR, and wraps the whole in an
     * extra pair of parentheses only when there is more than one. For 2 it gives "(  (calendar_id
     * = ?)  OR (calendar_id = ?)  )". Zero calendars give an empty string, but
     * getAllCalendarEvents returns before that case.
     */
    private fun buildCalendarIdQueryString(numCalendars: Int): String
    {
        var selection = ""
        for(i in 0 until numCalendars) {
            if(i == 0) {
                selection += " (${CalendarContract.Instances.CALENDAR_ID} = ?) "
            } else {
                selection += " OR (${CalendarContract.Instances.CALENDAR_ID} = ?) "
            }
        }
        if(numCalendars > 1){
            selection = "( $selection )"
        }

        return selection
    }

    /**
     * Expects the row layout's first child to be the icon and its second the label; a missing
     * child or one of another type is passed on as null. How the enabled state looks is left to
     * BrandingManager.setButtonEnabled.
     */
    fun setActionButtonEnabled(layout: ViewGroup?, enabled: Boolean){
        if(layout == null) return

        val icon = layout.getChildAt(0) as? ImageView
        val text = layout.getChildAt(1) as? TextView

        layout.isEnabled = enabled

        BrandingManager.setButtonEnabled(enabled, icon, text)
    }

    /**
     * Draws the bitmap through an SRC_IN colour filter, so every non-transparent pixel takes color
     * while the original alpha is kept. The input bitmap is left unchanged and a new ARGB_8888
     * bitmap is returned.
     */
    fun tintImage(image: Bitmap, color: Int): Bitmap {
        val paint = Paint()
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(image, 0F, 0F, paint)
        return bitmap
    }

    fun isUnauthorizedOrRemovedError(errorCause: Throwable?): Boolean {
        return isRemovedError(errorCause) || isUnauthorizedError(errorCause)
    }

    fun isRemovedError(errorCause: Throwable?): Boolean {
        // The code comes from JsonEmbeddedException.code or HttpResponseException.statusCode; any
        // other throwable, null included, has no code and gives false. isUnauthorizedError below
        // extracts the code the same way.
        val errorCode = when(errorCause) {
            is JsonEmbeddedException -> errorCause.code
            is HttpResponseException -> errorCause.statusCode
            else -> null
        }

        return errorCode == 400 // 400 = removed error
    }

    fun isUnauthorizedError(errorCause: Throwable?): Boolean {
        val errorCode = when(errorCause) {
            is JsonEmbeddedException -> errorCause.code
            is HttpResponseException -> errorCause.statusCode
            else -> null
        }

        return errorCode == 499 || errorCode == 403 || errorCode == 401 // 499, 403 & 401 = unauthorized error
    }

    /**
     * From API 24 (N) on, the overload with flags is used; legacy mode matches what the deprecated
     * single-argument call does on older versions.
     */
    fun fromHtml(source: String): Spanned {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            return Html.fromHtml(source)
        }
    }

    /**
     * The disclaimer string must hold two format placeholders: the first receives the
     * documentation link and the second the license link, each shown bold inside an anchor.
     */
    fun getDisclaimerHtmlText(act: Activity) : Spanned {
        val preFormattedString = act.getString(R.string.disclaimer)
        val docLink = "<a href=\"${act.getString(R.string.disclaimer_doc_link)}\"><b>${act.getString(R.string.disclaimer_doc_link_text)}</b></a>"
        val licenseLink = "<a href=\"${act.getString(R.string.disclaimer_license_link)}\"><b>${act.getString(R.string.disclaimer_license_link_text)}</b></a>"
        return Utilities.fromHtml(String.format(preFormattedString, docLink, licenseLink))
    }

    /**
     * Either fine or coarse location counts as access, and a null context gives false.
     */
    fun hasPermissionToAccessLocation(context: Context?): Boolean {
        if(context != null) {
            val hasFineLocationPermission = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            return hasFineLocationPermission || hasCoarseLocationPermission
        }

        return false
    }

    /**
     * Asks the user whether to continue despite an invalid certificate for url and returns a
     * promise for the answer. The dialog cannot be cancelled, so it closes only through its
     * buttons, whose listeners receive the deferred. The title shows the host, or the whole url
     * when it has none.
     */
    fun shouldWeTrustSslCertificate(activity: Activity, url: String): Promise<Boolean, Exception> {
        // Return a promise that awaits an input
        val deferred = deferred<Boolean, Exception>()

        val host = Uri.parse(url)?.host
        val hostText = if(host.isNullOrBlank()) url else host

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(String.format(activity.getString(R.string.invalid_ssl_cert_title), hostText))
            .setMessage(R.string.invalid_ssl_cert_message)
            .setCancelable(false)
            .setPositiveButton(R.string.button_continue, TrustCertificateClickListener(deferred))
            .setNegativeButton(R.string.cancel, DoNotTrustCertificateClickListener(deferred))

        // The dialog is shown through runOnUiThread, and the promise is returned at once, before
        // the user answers.
        activity.runOnUiThread(ShowSslDialogRunnable(activity, builder))

        return deferred.promise
    }

    /**
     * Shows the credential dialog and returns the promise for the entered values together with the
     * dialog. The positive, negative, cancel and dismiss listeners all hold the deferred, and the
     * positive one also gets the dialog reference, so the triple's contents are decided by those
     * listeners.
     */
    fun getCredential(activity: Activity, url: String, showInvalidMessage: Boolean = false): Pair<Promise<Triple<String?, String?, Boolean>, Exception>, Dialog?> {
        // Return a promise that awaits an input
        val deferred = deferred<Triple<String?, String?, Boolean>, Exception>()

        val dialog: Ref.ObjectRef<AlertDialog?> = Ref.ObjectRef()
        dialog.element = null

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(R.string.credential_required)
            .setPositiveButton(R.string.credential_dialog_positive_button_text, CredentialPositiveClickListener(dialog, deferred))
            .setNegativeButton(R.string.credential_dialog_negative_button_text, CredentialNegativeClickListener(deferred))
            .setOnCancelListener(CredentialCancelListener(deferred))
            .setOnDismissListener(CredentialDismissListener(deferred))
            .setView(R.layout.dialog_credential)

        // As in contact, dialog.element is read right after runOnUiThread. Off the UI thread it
        // may still be null, and then the host name is not filled in and the returned Dialog is
        // null.
        activity.runOnUiThread(CredentialDialogRunnable(dialog, builder, showInvalidMessage))

        dialog.element?.findViewById<TextView>(R.id.credential_hostname_text_view)?.let {
            it.text = activity.getString(R.string.credential_dialog_hostname, url)
        }

        return Pair(deferred.promise, dialog.element)
    }

    /**
     * Makes the first occurrence of subString in the view's current text clickable and runs
     * handler on a tap. subString must be present, because its index sets the span range.
     * LinkMovementMethod is needed for taps to reach a ClickableSpan, and the transparent
     * highlight hides the press highlight.
     */
    fun setSpanOfTextSelectable(textView: TextView?, subString: String, handler: () -> Unit, drawUnderline: Boolean = true) {
        if(textView == null) {
            return
        }

        val str = textView.text
        val startIndexOfLink = str.indexOf(subString)

        val spanableText = SpannableString(str)
        spanableText.setSpan(SpanOfTextSelectableHandler(handler, drawUnderline), startIndexOfLink, startIndexOfLink + subString.length , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.linksClickable = true
        textView.highlightColor = Color.TRANSPARENT
        textView.isClickable = true
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spanableText)
    }

    /**
     * Any exception from getField is mapped to null, the same result as for an unknown field.
     */
    fun getTableField(table: FeatureTable, fieldName: String): Field? {
        return try {
            table.getField(fieldName)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Drains the iterator, so it is exhausted afterwards; the result is a mutable ArrayList
     * returned as List.
     */
    fun <T> iteratorToList(iterator: Iterator<T>): List<T>
    {
        val list = java.util.ArrayList<T>()
        while (iterator.hasNext())
        {
            list.add(iterator.next())
        }

        return list
    }

    /**
     * The typed lookups share getJSONProperty, so a missing key and a value of another type both
     * give null; a number stored under name, for example, returns null from getJSONString.
     */
    fun getJSONObject(name: String, jsonObject: JSONObject?): JSONObject? {
        return getJSONProperty(name, jsonObject) as? JSONObject
    }

    fun getJSONString(name: String, jsonObject: JSONObject?): String? {
        return getJSONProperty(name, jsonObject) as? String
    }

    fun getJSONArray(name: String, jsonObject: JSONObject?): JSONArray? {
        return getJSONProperty(name, jsonObject) as? JSONArray
    }

    /**
     * Converts each element with JSONArray.getString, which coerces values that are not strings
     * into text, and returns a read-only copy. A null array gives null rather than an empty list.
     */
    fun getStringListFromJsonArray(jsonArr: JSONArray?): List<String>? {
        if(jsonArr == null) return null

        val list = arrayListOf<String>()
        for (i in 0 until jsonArr.length()) {
            jsonArr.getString(i)?.let { list.add(it) }
        }
        return list.toList()
    }

    /**
     * JSONObject's get throws for a missing name, and that exception is turned into null.
     */
    private fun getJSONProperty(name: String, jsonObject: JSONObject?): Any? {
        if (jsonObject == null) return null

        return try {
            jsonObject[name]
        } catch (e: Exception) {
            null
        }
    }

    fun isIntegerField(field: Field?): Boolean {
        if (field == null)
        {
            return false
        }

        val fieldType = field.fieldType
        return isIntegerField(fieldType)
    }

    /**
     * OID counts as an integer type alongside INTEGER and SHORT.
     */
    fun isIntegerField(fieldType: Field.Type): Boolean {
        val integerFieldTypes: List<Field.Type> = listOf(
            Field.Type.INTEGER,
            Field.Type.SHORT,
            Field.Type.OID
        )
        return integerFieldTypes.contains(fieldType)
    }

    fun isDecimalField(field: Field): Boolean {
        val fieldType = field.fieldType
        return isDecimalField(fieldType)
    }

    /**
     * Only DOUBLE and FLOAT count as decimal.
     */
    fun isDecimalField(fieldType: Field.Type): Boolean {
        val decimalFieldTypes: List<Field.Type> = listOf(
            Field.Type.DOUBLE,
            Field.Type.FLOAT
        )
        return decimalFieldTypes.contains(fieldType)
    }

    fun isValidURL(url: String): Boolean {
        return if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            URLUtil.isValidUrl(url)
        } else {
            URLUtil.isValidUrl(url.replaceBefore(':', "https"))
        }
    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal: it's becomes
     * it''s.
     */
    fun escapeSql(str: String): String = str.replace("'", "''")

    /**
     * Parses a 24-hour "HH:mm:ss" string; only the time fields come from the input, and any parse
     * failure gives null.
     */
    fun getTimeFromString(time: String) : Date? {
        return try {
            val sdf = SimpleDateFormat("HH:mm:ss")
            return sdf.parse(time)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * If either side is null or blank, the other is returned unchanged. Otherwise both sides are
     * parenthesised so the operators inside each keep their grouping: "a=1 OR b=2" and "c=3" give
     * "(a=1 OR b=2) AND (c=3)".
     */
    fun appendToWhereClause(originalWhereClause: String?, appendWhereClause: String?, appendWith: String = "AND"): String? {
        return if(originalWhereClause.isNullOrBlank())
            appendWhereClause
        else if(appendWhereClause.isNullOrBlank())
            originalWhereClause
        else
            "($originalWhereClause) ${appendWith} ($appendWhereClause)"

    }

    /**
     * Renders a SQL TIMESTAMP literal in the form 'yyyy-MM-dd HH:mm:ss' with Locale.US digits.
     * With utc the fields are converted to UTC first; otherwise the device time zone is used.
     * Milliseconds are dropped.
     */
    fun formatCalendarForWhereClause(calendar: Calendar, utc: Boolean = false): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        if(utc) {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
        }
        return "TIMESTAMP '${sdf.format(calendar.timeInMillis)}'"
    }

    /**
     * For today the range starts at the current time instead of midnight, so records that ended
     * earlier today drop out; other days run from midnight through 23:59:59.999. Both bounds are
     * copies, so day itself is not changed.
     */
    fun getDayWhereClause(day: Calendar, startTimeFieldName: String, endTimeFieldName: String) : String {
        val beginDate = if(isDateToday(day)) Calendar.getInstance() else getCalendarAtBeginningOfDay(day)
        val endDate = getCalendarAtEndOfDay(day)
        return getDateRangeWhereClause(beginDate, endDate, startTimeFieldName, endTimeFieldName)
    }

    fun getDateRangeWhereClause(startTime: Calendar, endTime: Calendar, startTimeFieldName: String, endTimeFieldName: String) : String {
        // Records overlapping the range; missing start or end times are included
        val startString = formatCalendarForWhereClause(startTime, true)
        // A record overlaps when it starts before the range end and ends after the range start.
        // Both comparisons are strict, so a record that ends exactly at startTime is left out.
        // Both bounds are rendered in UTC.
        return "(($startTimeFieldName < ${formatCalendarForWhereClause(endTime, true)} OR ${startTimeFieldName} IS NULL) AND (${endTimeFieldName} > $startString OR ${endTimeFieldName} IS NULL))"
    }

    /**
     * Only the language code is checked; iw is the legacy code Java may report for Hebrew.
     */
    fun isPhoneSetToRTL(): Boolean {
        val locale = Locale.getDefault()

        return when (locale.language) {
            "he", "iw", "ar" -> true
            else -> false
        }
    }

    /**
     * If building the span throws, the view still gets the plain text.
     */
    fun setUnderlinedText(text: String, textView: TextView?) {
        if(textView != null) {
            try {
                val content = SpannableString(text)
                content.setSpan(UnderlineSpan(), 0, text.length, 33)
                textView.text = content
            } catch (e: Exception) {
                textView.text = text
            }
        }
    }

    /**
     * Today's date at the given time of day, in the default time zone.
     */
    fun getCalendarAtTime(hour24: Int = 0, minute:Int = 0, second: Int = 0, millisecond: Int = 0): Calendar {
        val calendar = Calendar.getInstance()
        setCalendarTime(calendar, hour24, minute, second, millisecond)
        return calendar
    }

    /**
     * A new Calendar in the default time zone, set to the given epoch milliseconds.
     */
    fun getCalendarAtEpoc(milliseconds: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliseconds
        return calendar
    }

    fun copyCalendarOrNull(cal: Calendar?): Calendar? {
        return if (cal == null) {
            null
        } else {
            copyCalendar(cal)
        }
    }

    /**
     * Copies only the instant; the copy uses the default time zone and locale, not those of cal.
     */
    fun copyCalendar(cal: Calendar): Calendar {
        return getCalendarAtEpoc(cal.timeInMillis)
    }

    /**
     * Takes year, month and day of month from date and keeps calendar's time of day. Mutates
     * calendar and returns it.
     */
    fun setCalendarDate(calendar: Calendar, date: Calendar): Calendar {
        return setCalendarDate(
            calendar,
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH),
            date.get(Calendar.DATE)
        )
    }

    /**
     * The fields are resolved later by a lenient Calendar, so a dayOfMonth of 31 in a 30-day month
     * resolves to the 1st of the following month.
     */
    fun setCalendarDate(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int): Calendar {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        return calendar
    }

    fun setCalendarTime(calendar: Calendar, time: Calendar): Calendar {
        return setCalendarTime(
            calendar,
            time.get(Calendar.HOUR_OF_DAY),
            time.get(Calendar.MINUTE),
            time.get(Calendar.SECOND),
            time.get(Calendar.MILLISECOND)
        )
    }

    /**
     * Mutates calendar in place and returns the same instance for chaining; the date fields are
     * kept.
     */
    fun setCalendarTime(
        calendar: Calendar,
        hour24: Int,
        minute: Int = 0,
        second: Int = 0,
        millisecond: Int = 0
    ): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, hour24)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, millisecond)

        return calendar
    }

    fun setCalendarTimeToBeginningOfDay(calendar: Calendar): Calendar {
        return setCalendarTime(calendar, 0, 0, 0, 0)
    }

    /**
     * 23:59:59.999 is the last millisecond of the day, so range queries that end here include the
     * whole day.
     */
    fun setCalendarTimeToEndOfDay(calendar: Calendar): Calendar {
        return setCalendarTime(calendar, 23, 59, 59, 999)
    }

    /**
     * Copies first, so the caller's calendar is untouched, unlike the set* variants, which mutate
     * their argument.
     */
    fun getCalendarAtBeginningOfDay(calendar: Calendar): Calendar {
        return setCalendarTimeToBeginningOfDay(copyCalendar(calendar))
    }

    fun getCalendarAtEndOfDay(calendar: Calendar): Calendar {
        return setCalendarTimeToEndOfDay(copyCalendar(calendar))
    }

    /**
     * Mutates calendar to midnight on the 1st of its month.
     */
    fun setCalendarToBeginningOfMonth(calendar: Calendar): Calendar {
        val beginning = setCalendarTimeToBeginningOfDay(calendar)
        beginning.set(Calendar.DAY_OF_MONTH, 1)
        return beginning
    }

    /**
     * getActualMaximum gives the month's real length, for example 29 for February in a leap year.
     */
    fun setCalendarToEndOfMonth(calendar: Calendar): Calendar {
        val end = setCalendarTimeToEndOfDay(calendar)
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH))
        return end
    }

    fun getCalendarAtBeginningOfMonth(calendar: Calendar): Calendar {
        return setCalendarToBeginningOfMonth(copyCalendar(calendar))
    }

    fun getCalendarAtEndOfMonth(calendar: Calendar): Calendar {
        return setCalendarToEndOfMonth(copyCalendar(calendar))
    }

    /**
     * Only hour and minute are checked, as in isMidnight, and null is never the beginning of a
     * day.
     */
    fun isCalendarBeginningOfDay(calendar: Calendar?): Boolean {
        if (calendar == null) {
            return false
        }

        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
    }

    /**
     * Any time from 23:59:00 on counts as end of day, and null never does.
     */
    fun isCalendarEndOfDay(calendar: Calendar?): Boolean {
        if (calendar == null) {
            return false
        }

        return calendar.get(Calendar.HOUR_OF_DAY) == 23 && calendar.get(Calendar.MINUTE) == 59
    }

    /**
     * An event is all-day when it starts at midnight and either ends at 23:59 or ends at midnight
     * on another day. 00:00 to 23:59 on one day is all-day, 00:00 to 00:00 the next day is
     * all-day, and 00:00 to 00:00 on the same day is not.
     */
    fun isAllDay(startTime: Calendar?, endTime: Calendar?): Boolean {
        return isCalendarBeginningOfDay(startTime) && (isCalendarEndOfDay(endTime) || (!isSameDay(startTime, endTime) && isCalendarBeginningOfDay(endTime)))
    }

    /**
     * Snaps minutes to 0, 30 or 60 and clears seconds and milliseconds: 10:14 becomes 10:00, 10:15
     * becomes 10:30, and 10:45 becomes 11:00, because a lenient Calendar rolls minute 60 into the
     * next hour. Null is ignored.
     */
    fun roundToNearestHalfHour(calendar: Calendar?) {
        if(calendar == null)
            return

        val minute = calendar.get(Calendar.MINUTE)
        val minuteNew = when {
            minute < 15 -> 0
            minute < 45 -> 30
            else -> 60
        }

        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, minuteNew)
    }

    /**
     * Moves up to the next half-hour boundary and clears seconds and milliseconds: 10:10 becomes
     * 10:30 and 10:40 becomes 11:00. Times already on :00 or :30 stay put unless roundAtHour is
     * set, in which case 10:00 becomes 10:30 and 10:30 becomes 11:00.
     */
    fun roundToNextHalfHour(calendar: Calendar, roundAtHour:Boolean = false) {
        val minute = calendar.get(Calendar.MINUTE)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)

        if(roundAtHour || minute != 0 && minute != 30) {
            val minuteNew = if (minute < 30) 30 else 60
            calendar.set(Calendar.MINUTE, minuteNew)
        }
    }

    fun clearWebViewCookies()
    {
        try{
            // Removes every WebView cookie asynchronously; the null callback means completion is
            // not reported.
            CookieManager.getInstance().removeAllCookies(null)
        } catch (e: Exception) {
            Log.w("Utilities", "Unable to clear cookies. ${e.message}")
        }
    }

    /**
     * Case-insensitive substring match on "/FeatureServer" anywhere in the URL, the query string
     * included.
     */
    fun isFeatureServiceURL(url: String): Boolean {
        return url.contains("/FeatureServer",true)
    }

    /**
     * Uses the shared MapManager's source POI when one is set and puts its title into start_route;
     * otherwise the your_location text is returned.
     */
    fun getFixedStartTextForDirections(context: Context) : String {
        val fixedStartText: String
        val sourcePoi = MapManager.getInstance().sourcePoi

        if(sourcePoi != null) {
            Log.d("Utilities", "Source POI name is ${sourcePoi.name}")
            fixedStartText = String.format(context.resources.getString(R.string.start_route), sourcePoi.getTitle(context))
        } else {
            fixedStartText = context.resources.getString(R.string.your_location)
        }
        return fixedStartText
    }

    /**
     * Each direction event's text is followed by ". " and the maneuver's own text comes last, so
     * events "A" and "B" with the text "Turn left" give "A. B. Turn left".
     */
    fun getManeuverTextForDirections(maneuver: DirectionManeuver): String {
        var directionsText = ""

        for (event in maneuver.directionEvents) {
            directionsText += event.eventText + ". "
        }
        directionsText += maneuver.directionText

        return directionsText
    }

    /**
     * Upper-cases the first character and lower-cases the rest in the given locale: "hELLO"
     * becomes "Hello".
     */
    fun capitalizeString(str: String, locale: Locale): String {
        if (str.isEmpty()) return str
        else return str.substring(0, 1).uppercase(locale) + str.substring(1).lowercase(locale)
    }

    /**
     * Uri.Builder encodes the value and keeps the existing parameters; on any exception the URL is
     * returned unchanged.
     */
    fun appendQueryParameterToUrl(url: String, parameterName: String, parameterValue: String): String {
        return try {
            val uri =
                Uri.parse(url).buildUpon().appendQueryParameter(parameterName, parameterValue)
                    .build()
            uri.toString()
        } catch (e: Exception) {
            url
        }
    }

    /**
     * Null or blank gives null. Otherwise only a case-insensitive "true" gives true, so "yes"
     * gives false.
     */
    fun stringToBooleanOrNull(str: String?): Boolean? {
        return if(str.isNullOrBlank())
            null
        else
            str.toBoolean()
    }

    /**
     * Falls back to defaultValue for a null map, a missing key, and also a key that is present but
     * mapped to null.
     */
    fun <K, V> mapGetOrDefault(map: Map<K, V>?, key: K, defaultValue: V): V {
        if(map == null)
            return defaultValue

        return if(map.containsKey(key))
            map[key] ?: defaultValue
        else
            defaultValue
    }

    /**
     * All three MapManager conditions must hold, and evaluation stops at the first false one.
     */
    fun shouldShowEtaDistance(context: Context): Boolean {
        val mapManager = MapManager.getInstance()
        return mapManager.hasTransportationNetwork && mapManager.isValidUserPositionAvailable(context) && mapManager.isUserPositionInsideMap()
    }

    /**
     * Z-value test used by getFirstValidZValue: null and NaN always fail, and 0.0 fails unless
     * zeroIsAValidZValue is set.
     */
    private class ZValueFilter(private val zeroIsAValidZValue: Boolean) : (Double?) -> Boolean {
        override fun invoke(zValue: Double?): Boolean {
            return if (zeroIsAValidZValue) {
                (zValue != null) && (!zValue.isNaN())
            } else {
                (zValue != null) && (!zValue.isNaN()) && (zValue != 0.0)
            }
        }
    }

    /**
     * Scans the points in order and returns the first Z that passes the filter, or null when none
     * passes or points is null.
     */
    private class ZValueFromPoints(private val isValidZValueFilter: ZValueFilter) : (Iterable<Point>?) -> Double? {
        override fun invoke(points: Iterable<Point>?): Double? {
            var zValue: Double? = null
            if(points != null) {
                for(point in points) {
                    val pointZValue = point.z
                    if (isValidZValueFilter.invoke(pointZValue)) {
                        zValue = pointZValue
                        break
                    }
                }
            }

            return zValue
        }
    }

    /**
     * Returns the first usable Z in geometry order: a point's own Z, the first valid vertex of a
     * multipoint, or for other multipart geometries the first valid vertex of the first part that
     * has one. Null, empty or Z-less geometries give null.
     */
    fun getFirstValidZValue(geometry: Geometry?, zeroIsAValidZValue: Boolean = false): Double? {

        if(geometry == null) {
            return null
        }

        var outZValue: Double? = null

        val isValidZValueFilter = ZValueFilter(zeroIsAValidZValue)

        val getZValueFromPoints: (Iterable<Point>?) -> Double? = ZValueFromPoints(isValidZValueFilter)

        if(geometry.isEmpty || !geometry.hasZ()) {
            outZValue = null
        } else if (geometry.geometryType == GeometryType.POINT) {
            val pointZ = (geometry as? Point)?.z
            if(isValidZValueFilter.invoke(pointZ)) {
                outZValue = pointZ
            }
        } else if (geometry.geometryType == GeometryType.MULTIPOINT) {
            val multiPoint = geometry as? Multipoint
            val points = multiPoint?.points
            outZValue = getZValueFromPoints.invoke(points)
        } else {
            val multiPart = geometry as? Multipart
            if(multiPart != null)
            {
                val parts = multiPart.parts
                if(parts != null)
                {
                    for(part in parts)
                    {
                        if(part is ImmutablePart)
                        {
                            val partPoints = part.points
                            val pointZValue = getZValueFromPoints.invoke(partPoints)
                            // The inner lookup has already filtered the points, so this check only
                            // rejects a null result and moves on to the next part.
                            if(isValidZValueFilter.invoke(pointZValue))
                            {
                                outZValue = pointZValue
                                break
                            }
                        }
                    }
                }
            }
        }

        return outZValue
    }

    /**
     * True only for a point at exactly x 0.0 and y 0.0, whatever its spatial reference; other
     * geometry types never match.
     */
    fun isNullIslandPoint(geometry: Geometry?): Boolean {
        if(geometry?.geometryType == GeometryType.POINT) {
            val point = geometry as? Point
            if(point != null && point.x == 0.0 && point.y == 0.0) {
                return true
            }
        }

        return false
    }

    /**
     * Rejects null geometries, empty ones and points sitting at zero x and y.
     */
    fun isValidGeometry(geometry: Geometry?): Boolean {
        return geometry != null && !geometry.isEmpty && !isNullIslandPoint(geometry)
    }

    /**
     * Asks the package manager whether any activity can handle a VIEW intent for url. Any
     * exception, or a null activity, url or package manager, gives false.
     */
    fun canLaunchURLIntent(activity: Activity?, url: String?): Boolean {
        try {
            if (activity != null && url != null) {
                val packageManager = activity.baseContext?.packageManager
                if(packageManager != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    intent.resolveActivity(packageManager)?.let {
                        return true
                    }
                }
            }
        } catch (e: Exception){}

        return false
    }

    /**
     * Returns the point untouched when it is null or already uses spatialReference; a failed
     * projection or a result that is not a point gives null.
     */
    fun projectToSpecifiedSpatialReference(point: Point?, spatialReference: SpatialReference?): Point? {
        var projectedPoint = point

        if(point != null && point.spatialReference != spatialReference) {
            try {
                val geometry = GeometryEngine.project(point, spatialReference)
                projectedPoint = geometry as? Point
            } catch (e: Exception) {
                Log.e(TAG, "Cannot project point to specified spatial reference: ${e.message}")
                projectedPoint = null
            }
        }

        return projectedPoint
    }

    /**
     * Runs DistanceForPointsLambda on a Kovenant background task and returns the promise at once;
     * it settles only when the lambda resolves or rejects the deferred it was given.
     */
    fun getDistanceForPoints(sourcePoint: Point?, points: List<Point?>): Promise<List<Double?>, Exception> {
        val deferredPoints = deferred<List<Double?>, Exception>()
        task(body = DistanceForPointsLambda(sourcePoint, points, deferredPoints))

        return deferredPoints.promise
    }

    /**
     * Accepts whole-number boxes of any width. A Long outside the Int range keeps only its low 32
     * bits through toInt, and floating-point or other values give null.
     */
    fun getIntFieldValue(value: Any?): Int? {
        return ((value as? Byte) ?: (value as? Short) ?: (value as? Int) ?: (value as? Long))?.toInt()
    }

    /**
     * Exact match with 60 * 60 * 1000 ms, so a duration one millisecond off does not count.
     */
    fun isOneHour(milliseconds: Long): Boolean {
        return milliseconds == 3600000L
    }

    /**
     * Exact match with 30 * 60 * 1000 ms.
     */
    fun isThirtyMinutes(milliseconds: Long): Boolean {
        return milliseconds == 1800000L
    }

    /**
     * Exact match with 2 * 60 * 60 * 1000 ms.
     */
    fun isTwoHours(milliseconds: Long): Boolean {
        return milliseconds == 7200000L
    }

    /**
     * Wraps the CalendarContract availability constants so createEvent can pass raw as the
     * AVAILABILITY extra.
     */
    enum class CalendarStatus(val raw: Int) {
        AVAILABILITY_BUSY(CalendarContract.Events.AVAILABILITY_BUSY),
        AVAILABILITY_FREE(CalendarContract.Events.AVAILABILITY_FREE),
        AVAILABILITY_TENTATIVE(CalendarContract.Events.AVAILABILITY_TENTATIVE)
    }

    /**
     * Clickable span used by setSpanOfTextSelectable: a tap runs handler, and the draw state
     * either keeps the default underline in BrandingManager's primary colour or turns underlining
     * off.
     */
    class SpanOfTextSelectableHandler(private val handler: () -> Unit, private val drawUnderline: Boolean): ClickableSpan() {
        override fun onClick(widget: View) {
            handler()
        }

        override fun updateDrawState(ds: TextPaint) {
            if(drawUnderline) {
                super.updateDrawState(ds)  // default behavior is to draw underline but not in specified color
                ds.color = BrandingManager.getInstance().primaryColor // get underline color to match text color etc
            } else {
                ds.isUnderlineText = false
            }
        }
    }
}
