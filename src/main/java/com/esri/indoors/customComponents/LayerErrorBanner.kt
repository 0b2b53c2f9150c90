package com.esri.indoors.customComponents

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.IndoorsLayer
import com.esri.indoors.managers.CategoriesManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.models.BaseCategory

// Shows a banner with the error text; clicking it shows an error dialog with all the unavailable layer/category names.
class LayerErrorBanner : LinearLayout {
    val bannerHeightDP = 23

    // This text will change depending on the settings below.
    private var textView: TextView? = null
    private var closeBtn: ImageView? = null

    // Layers to check; when null, the layers of the current map are checked.
    var layersToCheck: List<IndoorsLayer>? = null
    // When no layers to check are set, also report the map's layers that are not a feature service.
    var includeNotAFeatureServiceLayers = false

    // Categories to check; when null, the categories of the map category group are checked.
    var categoriesToCheck: List<BaseCategory>? = null

    // Set to true if showing and hiding layer error banner is related to categories.
    var useCategories = false
        set(value) {
            // Changing this updates only the text; visibility keeps its state until update() is
            // called.
            field = value

            // The banner text differs for categories and layers.
            setBannerText()
        }

    // If true, the banner shows the search-specific text instead.
    var useCustomBannerTextForSearch = false
        set(value) {
            // Like useCategories, this changes the text only, not whether the banner is shown.
            field = value

            // The banner text should change based on the custom text for search.
            setBannerText()
        }

    var onShowListener: (() -> Unit)? = null
    var onHideListener: (() -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(getContext()).inflate(R.layout.layer_error_banner, this, true)
        textView = findViewById(R.id.layer_error_banner_text)
        closeBtn = findViewById(R.id.layer_error_banner_close_btn)

        // Must run after the views are looked up, since it configures textView and closeBtn and
        // sets the initial text.
        setupMapLayerErrorBanner()
    }

    fun update() {
        // The list is rebuilt on every call, so the result follows the current availability of the
        // layers or categories rather than an earlier check.
        if (getUnavailableNamesAndErrors().isEmpty()) {
            hide()
        } else {
            show()
        }
    }

    private fun show() {
        // Read the old visibility before setting it, so onShowListener fires only on a change from
        // hidden to visible and repeated update() calls don't fire it again.
        val changed = visibility != View.VISIBLE
        visibility = View.VISIBLE
        if (changed) onShowListener?.invoke()
    }

    fun hide() {
        // As in show(), onHideListener fires only when the banner actually goes from shown to
        // gone, whether hidden by update(), the close button or the dialog.
        val changed = visibility != View.GONE
        visibility = View.GONE
        if (changed) onHideListener?.invoke()
    }

    private fun setupMapLayerErrorBanner() {
        // Auto-size the text between 5 and 12 sp in steps of 1.
        textView?.let {
            // TextViewCompat applies uniform auto-sizing also on API levels where TextView itself
            // lacks it.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                it, 5, 12, 1, TypedValue.COMPLEX_UNIT_SP
            )
        }

        // Open the dialog with the failed layer/category details.
        setOnClickListener { showMapLayerErrorDialog() }

        // Close the banner on close button.
        closeBtn?.setOnClickListener {
            hide()
        }

        setBannerText()
    }

    private fun showMapLayerErrorDialog() {
        context?.let { context ->
            val activity = context as? Activity
            val failedLayerNamesAndErrors = getUnavailableNamesAndErrors()

            // Nothing is unavailable anymore, so only refresh the banner.
            if (failedLayerNamesAndErrors.isEmpty()) {
                // The errors may have cleared since the banner was shown; update() then hides it
                // instead of opening a dialog with an empty list.
                update()
            } else {
                val isNetworkAvailable = Utilities.isNetworkAvailable(context)

                // Intro text of the dialog, for categories/layers and with or without network.
                val errorDialogText =
                    if (useCategories) {
                        if (isNetworkAvailable)
                            context.getString(R.string.map_category_error_dialog_details)
                        else
                            context.getString(R.string.map_category_error_dialog_details_no_network)
                    } else {
                        if (isNetworkAvailable)
                            context.getString(R.string.map_layer_error_dialog_details)
                        else
                            context.getString(R.string.map_layer_error_dialog_details_no_network)
                    }

                // List the names of all failed layers.
                val failedLayerNames =
                    failedLayerNamesAndErrors.joinToString(separator = ", ") { it.first }
                // For example, the intro text, a blank line, then "Floors, Units" for two failed
                // layers.
                val errorDialogTextWithLayerNames = "$errorDialogText\n\n$failedLayerNames"

                // Only with network are the errors shown; two failures A and B give dashes, A, its
                // error, dashes, B, its error, dashes, each on its own line.
                if (isNetworkAvailable) {
                    // List the names and errors of all failed layers.
                    val failedLayerNamesAndErrorsSeparateLines =
                        "---------------\n" +
                                failedLayerNamesAndErrors.joinToString(separator = "\n---------------\n") { "${it.first}\n${it.second}" } +
                                "\n---------------"

                    // show error message dialog, with neutral button:"Dismiss".
                    MessageHelper.showReportableErrorMessage(
                        activity, errorDialogTextWithLayerNames,
                        failedLayerNamesAndErrorsSeparateLines, null, null, context.getString(R.string.ok),
                        false, false, context.getString(R.string.dismiss)
                    ) { buttonType ->
                        // On dismiss button on the error dialog, close the banner.
                        if (buttonType == MessageHelper.ButtonType.NEUTRAL) {
                            hide()
                        }
                    }
                } else {
                    MessageHelper.showConfirmMessage(
                        activity,
                        "$errorDialogText\n\n$failedLayerNames",
                        "",
                        context.getString(R.string.dismiss),
                        context.getString(R.string.ok)
                    ) { buttonClicked ->
                        // On dismiss button on the error dialog, close the banner.
                        if (buttonClicked) {
                            hide()
                        }
                    }
                }
            }
        }
    }

    // Returns pairs of name and error, from categories or layers depending on useCategories.
    private fun getUnavailableNamesAndErrors(): List<Pair<String, String>> {
        return if (useCategories) getUnavailableCategoryNamesAndErrors()
        else getUnavailableLayerNamesAndErrors()
    }

    // Returns the name and error of each unavailable layer, in a pair.
    private fun getUnavailableLayerNamesAndErrors(): List<Pair<String, String>> {
        // Only null falls back to the map's layers; an empty list checks no layers at all.
        val layers = layersToCheck
            ?: MapManager.getInstance().indoorsMap?.layers

        val failedLayerNamesAndErrors = mutableListOf<Pair<String, String>>()

        layers?.let {
            for (layer in layers) {
                if (!layer.isAvailable) {
                    // A missing error message becomes an empty string, so the name still appears,
                    // with a blank error line in the dialog details.
                    failedLayerNamesAndErrors.add(Pair(layer.name ?: "", layer.errorMessage ?: ""))
                }
            }
        }

        // Only without custom layers to check, add the map's not a feature service layers if requested.
        if (layersToCheck.isNullOrEmpty() && includeNotAFeatureServiceLayers) {
            val notAFeatureServiceLayerNames =
                MapManager.getInstance().indoorsMap?.getNotAFeatureServiceLayerNames()
            notAFeatureServiceLayerNames?.let {
                for (layerName in it) {
                    failedLayerNamesAndErrors.add(Pair(layerName, "Not a feature service."))
                }
            }
        }

        // Don't add same layer more than once.
        return failedLayerNamesAndErrors.distinct()
    }

    // Returns the name and error of each unavailable layer of the categories, in a pair.
    private fun getUnavailableCategoryNamesAndErrors(): List<Pair<String, String>> {
        val categories = categoriesToCheck
            ?: MapManager.getInstance().mapCategoryGroup?.categories

        val allCategoriesWithLayers = CategoriesManager.getAllNonGroupCategories(categories)

        val failedLayerNamesAndErrors = mutableListOf<Pair<String, String>>()

        for (category in allCategoriesWithLayers) {
            category.layer?.let { layer ->
                if (!layer.isAvailable) {
                    failedLayerNamesAndErrors.add(Pair(layer.name ?: "", layer.errorMessage ?: ""))
                }
            }
        }

        // Not deduplicated, unlike the layer list: two categories sharing one unavailable layer
        // list its name twice.
        return failedLayerNamesAndErrors
    }

    // Sets the text in the banner (error) depending on the type of information shown (settings).
    private fun setBannerText() {
        // The search text takes precedence over both the category and the layer text.
        textView?.text = if (useCustomBannerTextForSearch)
            context.getString(R.string.search_UI_map_layer_error_banner)
        else if (useCategories)
            context.getString(R.string.map_category_error_banner)
        else
            context.getString(R.string.map_layer_error_banner)
    }
}
