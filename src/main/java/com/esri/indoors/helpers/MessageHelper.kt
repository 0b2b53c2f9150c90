/*
 * Wraps Android AlertDialog and Toast calls so that screens can show info, confirm, multi-choice,
 * reportable-error, custom-layout and sort dialogs with one call each. Every public method returns
 * early on a null activity, and most also do so on a null message. Missing titles and button
 * labels fall back to string resources. Dialogs reach the screen through the private showDialog
 * extension, which shows them only while the activity is neither finishing nor destroyed. Button
 * presses come back through caller-supplied callbacks, and the sort dialog returns a SortResult.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.esri.indoors.R
import com.esri.indoors.managers.BrandingManager

object MessageHelper {

    /**
     * Log tag shared by every catch block in this object.
     */
    private val TAG = MessageHelper::class.java.simpleName

    /**
     * Tells a callback which dialog button was pressed.
     */
    enum class ButtonType { POSITIVE, NEGATIVE, NEUTRAL }

    fun showMessage(
        activity: Activity?,
        message: String?,
        title: String? = null,
        details: String? = null,
        callback: (() -> Unit)? = null
    ) {
        if (activity == null || message == null) return

        val titleStr = title ?: activity.getString(R.string.info)
        // Details are added after a blank line only when they hold non-whitespace text. For
        // example, "Saved" with details "id 3" becomes "Saved\n\nid 3".
        val messageStr = if (details.isNullOrBlank()) message else "$message\n\n$details"
        // The OK button has no listener of its own. The callback runs from the dismiss listener,
        // so it fires once however the dialog closes: OK, back key or an outside tap.
        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(titleStr)
            .setMessage(messageStr)
            .setPositiveButton(activity.resources.getString(R.string.ok), null)
            .setOnDismissListener { callback?.invoke() }
            .create().showDialog(activity)
    }

    fun showConfirmMessage(
        activity: Activity?,
        message: String?,
        title: String? = null,
        positiveButtonText: String? = null,
        negativeButtonText: String? = null,
        callback: (Boolean) -> Unit
    ) {
        // If the activity or message is null, nothing is shown and the callback is never called.
        if (activity == null || message == null) return

        val titleStr = title ?: activity.getString(R.string.info)
        val yesStr = positiveButtonText ?: activity.getString(R.string.ok)
        val noStr = negativeButtonText ?: activity.getString(R.string.cancel)

        // Because the dialog is not cancelable, the back key cannot close it either, so the
        // callback always gets exactly one true or false.
        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(titleStr)
            .setMessage(message)
            .setCancelable(false) //don't allow to dismiss by tapping outside
            .setPositiveButton(yesStr) { _, _ ->
                callback(true)
            }
            .setNegativeButton(noStr) { _, _ ->
                callback(false)
            }.create().showDialog(activity)
    }

    fun showMessageWithMultipleOptions(
        activity: Activity?,
        title: String? = null,
        message: String?,
        positiveButtonString: String?,
        negativeButtonString: String?,
        neutralButtonString: String?,
        callback: (type: ButtonType) -> Unit
    ) {
        if (activity == null || message == null) return

        val titleStr = title ?: activity.getString(R.string.info)
        val positiveBtnStr = positiveButtonString ?: activity.getString(R.string.ok)
        val negativeBtnStr = negativeButtonString ?: activity.getString(R.string.cancel)
        // An empty neutral label means there is no neutral choice.
        val neutralBtnStr = neutralButtonString ?: ""

        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setTitle(titleStr)
            .setMessage(message)
            .setCancelable(false) //don't allow to dismiss by tapping outside
            .setPositiveButton(positiveBtnStr) { _, _ ->
                callback(ButtonType.POSITIVE)
            }
            .setNegativeButton(negativeBtnStr) { _, _ ->
                callback(ButtonType.NEGATIVE)
            }
            .setNeutralButton(neutralBtnStr) { _, _ ->
                if (!neutralBtnStr.isEmpty()) callback(ButtonType.NEUTRAL)
            }.create().showDialog(activity)
    }

    fun showToast(activity: Activity?, message: String?, length: Int = Toast.LENGTH_LONG) {
        try {
            // Toasts are skipped for a finishing or destroyed activity, and any exception from
            // makeText or show is only logged.
            if (activity == null || activity.isFinishing || activity.isDestroyed || message == null) return

            Toast.makeText(activity, message, length).show()
        } catch (e: Exception) {
            Log.e(TAG, "Unable to show toast: ${e.message}")
        }
    }

    fun showReportableErrorMessage(
        activity: Activity?,
        message: String?,
        reportDetails: String?,
        title: String? = null,
        pressReportMessage: String? = null,
        negativeButtonString: String? = null,
        onlyReportDetails: Boolean = false,
        appendErrorDetailsStr: Boolean = true,
        neutralButtonString: String? = null,
        callback: ((ButtonType) -> Unit)? = null,
    ) {
        if (activity == null || message == null) return

        try {
            // The whole dialog is built on the UI thread, so this method can be called from a
            // background thread.
            activity.runOnUiThread {
                val titleStr = title ?: activity.getString(R.string.info)
                val pressReportMsg = pressReportMessage ?: activity.getString(
                    R.string.press_report_to_share_details_with_admin
                )
                // The hint is added after the caller's message. The full text goes into the
                // dialog, but reportErrorDetails receives only the original message.
                val messageStr = "$message \n\n$pressReportMsg"

                val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                builder.setTitle(titleStr)
                builder.setMessage(messageStr)
                // Report shares the error text first and then reports POSITIVE to the callback.
                builder.setPositiveButton(activity.resources.getString(R.string.report)) { _, _ ->
                    reportErrorDetails(
                        activity,
                        message,
                        reportDetails,
                        onlyReportDetails,
                        appendErrorDetailsStr
                    )
                    callback?.invoke(ButtonType.POSITIVE)
                }
                val negativeBtnStr = negativeButtonString ?: activity.resources.getString(R.string.cancel)
                builder.setNegativeButton(negativeBtnStr) { _, _ ->
                    callback?.invoke(ButtonType.NEGATIVE)
                }
                // The neutral button is added only for a non-blank label, so NEUTRAL can come back
                // only when one was given.
                if (!neutralButtonString.isNullOrBlank()) {
                    builder.setNeutralButton(neutralButtonString) { _, _ ->
                        callback?.invoke(ButtonType.NEUTRAL)
                    }
                }
                builder.create().showDialog(activity)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to show reportable error message: ${e.message}")
        }
    }


    /**
     * Returns the shown dialog so callers can look up views in the inflated layout. Returns null
     * when the activity is null or showDialog reports the dialog as not shown.
     */
    fun showDialogWithLayout(
        activity: Activity?,
        @LayoutRes layoutResId: Int,
        @Suppress("SameParameterValue") showOkButton: Boolean = false,
        dialogTitle: String? = null,
        positiveBtnStr: String? = null,
        negativeBtnStr: String? = null,
        positiveBtnCallback: ((Boolean) -> Unit)? = null,
    ): Dialog? {
        if (activity == null) return null
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setView(layoutResId)

        // showOkButton wins over positiveBtnStr. A plain OK button just dismisses and never calls
        // positiveBtnCallback.
        when {
            showOkButton -> builder.setPositiveButton(activity.resources.getString(R.string.ok), null)
            positiveBtnStr != null -> builder.setPositiveButton(positiveBtnStr) { _, _ ->
                positiveBtnCallback?.invoke(true)
            }
        }
        // The negative button has no listener, so it only dismisses the dialog.
        if (negativeBtnStr != null) builder.setNegativeButton(negativeBtnStr, null)
        if (dialogTitle != null) builder.setTitle(dialogTitle)

        val dialog = builder.create()
        return if (!dialog.showDialog(activity)) null else dialog
    }

    /**
     * selectedOptionIndex is an index into the sortOptions list passed in; asc is the sort
     * direction.
     */
    data class SortResult(
        val selectedOptionIndex: Int,
        val asc: Boolean
    )

    /**
     * Builds one radio button per option inside the dialog_sort layout. The first tap on an option
     * or a direction arrow dismisses the dialog and delivers a single SortResult.
     */
    fun showSortOptions(
        activity: Activity?,
        sortOptions: List<String>,
        checkedOption: Int = -1,
        isAsc: Boolean = true,
        hideDirectionOptions: Boolean = false,
        callback: (SortResult) -> Unit,
    ) {
        if (activity == null) return

        showDialogWithLayout(activity, R.layout.dialog_sort)?.let { dialog ->

            val radioGroup = dialog.findViewById<RadioGroup>(R.id.sorting_options_radio_group)
            val sortAscDirectionBtn = dialog.findViewById<ImageView>(R.id.sorting_options_sort_asc)
            val sortDescDirectionBtn = dialog.findViewById<ImageView>(R.id.sorting_options_sort_desc)

            // Bottom spacing between radio buttons, converted from 5 dp.
            val pxBottomMargin = Utilities.dpToPx(activity, 5)
            val pxTextSize = 16f
            val colorPrimaryDark = ContextCompat.getColor(activity, R.color.colorText)

            val idsList = ArrayList<Int>()
            sortOptions.forEach { txt ->
                val rb = RadioButton(activity)
                val lp = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(0, 0, 0, pxBottomMargin)
                rb.layoutParams = lp
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, pxTextSize)
                rb.setTextColor(colorPrimaryDark)
                rb.text = txt
                // Generated ids are kept in idsList in the same order as sortOptions, so a checked
                // id maps back to its option index.
                rb.id = View.generateViewId()
                radioGroup?.addView(rb)
                idsList.add(rb.id)
            }

            val onWhiteColor = BrandingManager.getInstance().onWhiteColor

            BrandingManager.setIconTint(sortAscDirectionBtn, onWhiteColor)
            BrandingManager.setIconTint(sortDescDirectionBtn, onWhiteColor)
            BrandingManager.setRadioGroupColor(radioGroup, onWhiteColor)
            // An out-of-range checkedOption clears the selection. For example, with two options
            // lastIndex is 1, so checkedOption 5 or -1 gives check(-1) and no option is checked.
            radioGroup?.check(
                if (checkedOption >= 0 && checkedOption <= idsList.lastIndex) {
                    idsList[checkedOption]
                } else {
                    -1
                }
            )

            // The arrow for the incoming direction is shown at full opacity.
            setSortDirectionBtnState(sortAscDirectionBtn, sortDescDirectionBtn, isAsc)

            // This listener is attached after the initial check, so the preselection above does
            // not fire the callback. A tap reports the tapped option's index together with the
            // unchanged isAsc.
            radioGroup?.setOnCheckedChangeListener { radioGroup, id ->
                dialog.dismiss()
                val selectedItemIndex = idsList.indexOf(id)
                callback(SortResult(selectedItemIndex, isAsc))
            }

            // With the arrows hidden, only picking an option can close the dialog with a result.
            if (hideDirectionOptions) {
                sortAscDirectionBtn?.visibility = View.GONE
                sortDescDirectionBtn?.visibility = View.GONE
            } else {
                sortAscDirectionBtn?.setOnClickListener {
                    setSortDirectionBtnState(sortAscDirectionBtn, sortDescDirectionBtn, true)
                    dialog.dismiss()
                    // The arrows report the original checkedOption, because picking an option
                    // would already have dismissed the dialog. That value can be -1 or out of
                    // range.
                    callback(SortResult(checkedOption, true))
                }

                sortDescDirectionBtn?.setOnClickListener {
                    setSortDirectionBtnState(sortAscDirectionBtn, sortDescDirectionBtn, false)
                    dialog.dismiss()
                    callback(SortResult(checkedOption, false))
                }
            }
        }
    }

    /**
     * The active direction is drawn at full opacity and the other is dimmed to 0.39.
     */
    private fun setSortDirectionBtnState(ascBtn: ImageView?, descBtn: ImageView?, isAsc: Boolean) {
        if (isAsc) {
            ascBtn?.alpha = 1.0f
            descBtn?.alpha = 0.39f
        } else {
            ascBtn?.alpha = 0.39f
            descBtn?.alpha = 1.0f
        }
    }

    private fun reportErrorDetails(
        activity: Activity,
        message: String?,
        details: String?,
        onlyReportDetails: Boolean,
        appendErrorDetailsStr: Boolean = true
    ) {
        // onlyReportDetails sends only details, even if they are null. Otherwise, with message
        // "Failed" and details "code 5", the text is "Failed", a blank line, the details label,
        // then "code 5" on its own line; without the label, it is "Failed\n\ncode 5". With null
        // details, only the message is shared.
        val shareMessage = if (onlyReportDetails) details
        else if (details != null) {
            if (appendErrorDetailsStr)
                "$message\n\n${activity.getString(R.string.details_label)}\n$details"
            else "$message\n\n$details"
        } else message
        Utilities.shareMessage(activity, shareMessage)
    }

    /**
     * The result is true only if show ran before runOnUiThread returned. That happens when the
     * caller is already on the UI thread. From another thread the show is posted, and this returns
     * false even if the dialog appears later.
     */
    private fun Dialog.showDialog(parent: Activity): Boolean {
        var shown = false
        try {
            parent.runOnUiThread {
                // This state check runs at the moment of showing, so an activity that closes while
                // the show is queued does not get a dialog.
                if (!parent.isFinishing && !parent.isDestroyed) {
                    this.show()
                    shown = true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to show dialog: ${e.message}")
        }
        return shown
    }
}
