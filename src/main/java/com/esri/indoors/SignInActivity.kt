/*
 * Runs the sign-in screen. It first offers a choice between signing in and entering as a visitor,
 * then shows a form for the portal URL, which can be typed, picked from a stored list or read from
 * a QR code. It then authenticates through PortalManager and, on success, stores the credentials
 * and portal URL and finishes with RESULT_OK. Shared fields tie the steps together: loginRequired
 * is set by the two choice buttons and read by openPortal, and serverList is refreshed in onStart
 * and backs the dropdown. showProgressBar keeps the overlay up while a sign-in is pending, and the
 * disclaimer fragment must be accepted before the portal form can appear.
 */
package com.esri.indoors

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.indoors.fragment.InitialDisclaimerFragment
import com.esri.indoors.helpers.AppRestrictionsManager
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.OverrideMessageException
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.PortalManager
import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

import nl.komponents.kovenant.then
import nl.komponents.kovenant.unwrap
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Implements the scanner's ResultHandler so that a decoded QR code is delivered to handleResult.
 */
class SignInActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    companion object {
        private val TAG = SignInActivity::class.java.simpleName
    }

    /**
     * True for the enterprise sign-in and false for the visitor path. openPortal passes it to
     * authenticateAtPortal and clears stored credentials first when it is false.
     */
    private var loginRequired = true
    /**
     * The same list instance is handed to the dropdown's ArrayAdapter, so onStart edits it in
     * place rather than reassigning it. The single default entry lasts only until the first
     * onStart.
     */
    private var serverList: MutableList<String> = mutableListOf<String>("https://www.arcgis.com")
    private var mainLayout: View? = null

    private var splashScreenImageView: ImageView? = null
    private var poweredByIndoorsImageView: ImageView? = null
    private var agsEnterpriseButton: Button? = null
    private var visitorButton: Button? = null
    private var continueButton: Button? = null
    private var backButton: Button? = null
    private var portalTitle: TextView? = null
    private var portalDropDownButton: ImageView? = null
    private var serverListPopup: ListPopupWindow? = null
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare against it.
     */
    private val requestCameraLoginCode: Int = 1
    private var scanView: ZXingScannerView? = null
    private var portalUrlEditText: EditText? = null
    private var progressBarHolder: FrameLayout? = null
    /**
     * Set in openPortal before authentication starts and cleared in alwaysUi, so onStart leaves
     * the overlay visible if the activity restarts while a sign-in is pending.
     */
    private var showProgressBar: Boolean = false
    private var portalContentLayout: RelativeLayout? = null
    private var contentLayout: LinearLayout? = null
    private var portalLayout: RelativeLayout? = null
    /**
     * Cached reference that the show and hide helpers re-read from the fragment manager;
     * onBackPressed checks its isVisible.
     */
    private var initialDisclaimerFragment: Fragment? = null

    /**
     * BrandingManager is initialised before the layout is inflated because applyBranding, the last
     * step here, reads its colours and splash image.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrandingManager.getInstance().init(this)
        setContentView(R.layout.activity_signin)
        mainLayout = findViewById<View>(R.id.main_layout)
        splashScreenImageView = findViewById<ImageView>(R.id.splash_screen_image)
        poweredByIndoorsImageView = findViewById<ImageView>(R.id.powered_by_indoors_image)
        portalUrlEditText = findViewById(R.id.indoors_server)
        agsEnterpriseButton = findViewById(R.id.ags_enterprise_button)
        visitorButton = findViewById(R.id.visitor_button)
        contentLayout = findViewById(R.id.signin_content)
        portalLayout = findViewById(R.id.signin_portal)
        continueButton = findViewById(R.id.button_continue)
        backButton = findViewById(R.id.button_back)
        progressBarHolder = findViewById<FrameLayout>(R.id.progress_bar_holder)?.apply {
            setOnClickListener {} //prevent clicks passing through progress bar when visible
        }
        portalTitle = findViewById(R.id.portal_title)
        scanView = findViewById(R.id.scanView)
        portalContentLayout = findViewById(R.id.portal_content_layout)
        portalDropDownButton = findViewById(R.id.portal_dropdown_btn)

        // The title joins two strings, and the QR-code phrase inside it is then made tappable so
        // that it starts the camera-permission and scan flow.
        portalTitle?.apply {
            val text = String.format(
                getString(R.string.portal_select),
                getString(R.string.scan_qr_code)
            )
            setText(text)
        }
        Utilities.setSpanOfTextSelectable(
            portalTitle,
            getString(R.string.scan_qr_code),
            this::checkCameraPermissionsAndSetQRView
        )

        // The popup is anchored under the URL field. Picking a row copies that URL into the field,
        // and the TextWatcher then enables Continue.
        serverListPopup = ListPopupWindow(this)
        serverListPopup?.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, this@SignInActivity.serverList))
        serverListPopup?.anchorView = portalUrlEditText
        serverListPopup?.isModal = true
        serverListPopup?.setOnItemClickListener { _, _, position, _ ->
            portalUrlEditText?.setText(serverList[position])
            serverListPopup?.dismiss()
        }
        portalDropDownButton?.setOnClickListener { serverListPopup?.show() }

        // Keeps Continue enabled only while the field holds text and shows the example hint only
        // when it is empty, including after programmatic setText calls.
        portalUrlEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isEmpty()) {
                    portalUrlEditText?.setHint(getString(R.string.portal_example))
                    continueButton?.setEnabled(false)
                } else {
                    portalUrlEditText?.setHint("")
                    continueButton?.setEnabled(true)
                }
            }
        })

        // The screen always starts on the sign-in/visitor choice.
        showContentSelection()

        // Listener for agsEnterpriseButton
        agsEnterpriseButton?.setOnClickListener {
            loginRequired = true
            continueButton?.setText(this@SignInActivity.resources.getString(R.string.button_continue))
            // loginRequired must already be set here, because with a preconfigured URL
            // showPortalSelection calls openPortal immediately.
            showPortalSelection()
        }

        // Listener for visitorButton
        visitorButton?.setOnClickListener {
            // Visitor mode relabels Continue and makes openPortal clear any stored credentials
            // before authenticating.
            loginRequired = false
            continueButton?.setText(this@SignInActivity.resources.getString(R.string.login_visitor))
            showPortalSelection()
        }

        // Continue always takes the enterprise path, so the URL comes from the text field.
        continueButton?.setOnClickListener {
            openAgsEnterprisePortal()
        }

        // Returns to the choice screen but keeps whatever URL was typed.
        backButton?.setOnClickListener {
            Utilities.hideKeyboard(this@SignInActivity)
            showContentSelection()
        }

        applyBranding()
    }

    /**
     * If camera access is missing, it is requested and the answer arrives in
     * onRequestPermissionsResult; otherwise scanning starts at once.
     */
    private fun checkCameraPermissionsAndSetQRView() {
        if (ContextCompat.checkSelfPermission(
                this@SignInActivity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@SignInActivity,
                arrayOf(Manifest.permission.CAMERA),
                requestCameraLoginCode
            )
        } else {
            startCameraForQRScan()
        }
    }

    /**
     * Stops and hides the scanner, restores the form, puts the result's string form into the URL
     * field and signs in straight away with the current loginRequired value.
     */
    override fun handleResult(rawResult: Result?) {
        scanView?.stopCamera()
        scanView?.setVisibility(View.GONE)
        portalLayout?.setVisibility(View.VISIBLE)
        portalUrlEditText?.setText(rawResult.toString())
        openAgsEnterprisePortal()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked because a single permission is requested. An empty
        // array, as from an interrupted request, counts as a denial and leads to the settings
        // prompt.
        if (!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraForQRScan()
        } else {
            MessageHelper.showConfirmMessage(
                this,
                "ArcGIS Indoors does not have Camera permissions. Open Android Settings to allow access.",
                positiveButtonText = getString(R.string.menu_settings)
            ) { wasPositiveClicked ->
                if (wasPositiveClicked) {
                    Utilities.openApplicationSettings(this@SignInActivity)
                }
            }
        }
    }

    /**
     * The form is set INVISIBLE rather than GONE so that it keeps its space. The handler is
     * registered before the camera starts so that the first decode is not missed.
     */
    private fun startCameraForQRScan() {
        scanView?.setVisibility(View.VISIBLE)
        portalLayout?.setVisibility(View.INVISIBLE)
        scanView?.setResultHandler(this)
        scanView?.startCamera()
    }

    /**
     * The overlay is hidden only when no sign-in is in flight.
     */
    override fun onStart() {
        super.onStart()
        if (!showProgressBar) {
            progressBarHolder?.setVisibility(View.GONE)
        }
        // Refresh the server list with the stored portals
        val allowedPortals = AppSharedPreferences.getPortalList(this@SignInActivity)
        // Edits the adapter's backing list in place, so the dropdown shows the stored portals
        // instead of the default entry.
        serverList.clear()
        serverList.addAll(allowedPortals)
    }

    private fun openAgsOnlinePortal() {
        openPortal(true)
    }

    private fun openAgsEnterprisePortal() {
        openPortal(false)
    }

    /**
     * Shows the overlay and resolves the URL, either the fixed ArcGIS Online address or the field
     * text normalised by getPortalUrl. It then authenticates and fetches the user's thumbnail;
     * unwrap flattens the nested promise so that the UI callbacks run only after both steps.
     * Success saves the credentials and finishes. Failure either returns to selection or shows an
     * error or retry dialog.
     */
    internal fun openPortal(isArcGISOnline: Boolean) {
        progressBarHolder?.setAnimation(Utilities.getInAnimation(200.toLong()))
        progressBarHolder?.setVisibility(View.VISIBLE)

        val url = if (isArcGISOnline) {
            "https://www.arcgis.com"
        } else {
            PortalManager.getInstance().getPortalUrl(portalUrlEditText?.text.toString())
        }

        // Remove stored credentials for guest user
        if (!loginRequired) {
            PortalManager.getInstance().clearCredentials()
        }

        // Set before the asynchronous chain starts so that onStart does not hide the overlay in
        // between.
        showProgressBar = true

        // The thumbnail step runs only after authentication succeeds, and a failure in either step
        // reaches failUi.
        PortalManager.getInstance()
            .authenticateAtPortal(url, loginRequired, applicationContext, this@SignInActivity)
            .then {
                // Get the user's thumbnail
                return@then PortalManager.getInstance().getUserThumbnail(
                    PortalManager.getInstance().arcGISPortal?.user
                )
            }.unwrap().successUi { success ->

                if (this@SignInActivity.isDestroyed) {
                    // Each UI callback returns early once the activity is destroyed, so it never
                    // touches views or dialogs of a dead activity.
                    return@successUi
                }

                // For an enterprise portal, getPortalUrl is applied again to the already resolved
                // url before it is saved.
                val portalUrl = if (isArcGISOnline) {
                    url
                } else {
                    PortalManager.getInstance().getPortalUrl(url)
                }
                // Serialises the whole credential cache to JSON so that it can be stored alongside
                // the portal URL.
                val credentials = AuthenticationManager.CredentialCache.toJson()

                // Save portal URL and user credentials
                PortalManager.getInstance()
                    .saveDataInPreferences(this@SignInActivity, credentials, portalUrl)
                // The caller receives only RESULT_OK; the data itself travels through preferences.
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }.alwaysUi {
                if (this@SignInActivity.isDestroyed) {
                    return@alwaysUi
                }

                // Runs for both outcomes, clearing the flag that onStart reads and removing the
                // overlay.
                showProgressBar = false
                hideProgressBar()
            }.failUi {
                if (this@SignInActivity.isDestroyed) {
                    return@failUi
                }

                // A cancelled prompt sends the user back to the form or choice screen. If the
                // cancel came from a wrong certificate, the flag is reset and the PKI message is
                // shown once.
                if (PortalManager.getInstance().authenticationCancelled) {
                    // Catch case when user backs out of the prompt when logging in to AGS Enterprise server
                    // Need to display the portal selection dialog
                    showContentOrPortalSelection()

                    if (PortalManager.getInstance().incorrectCertificateSelected) {
                        PortalManager.getInstance().incorrectCertificateSelected = false
                        MessageHelper.showMessage(
                            this@SignInActivity,
                            getString(R.string.pki_certificate_required)
                        )
                    }
                } else {
                    // If network is not available, display retry alert.
                    if (Utilities.isNetworkAvailable(this@SignInActivity)) {
                        // Show error alert dialog.
                        var title: String? = null
                        // Only this exception type supplies a custom dialog title; any other
                        // failure falls back to the default title.
                        if (it is OverrideMessageException) {
                            title = it.title
                        }

                        showLoginFailedAlert(it.message, url, title)
                        // False here stops a preconfigured URL from triggering an immediate
                        // automatic retry after the failure. Stored credentials are then cleared.
                        showPortalSelection(false)
                        PortalManager.getInstance().clearCredentials()
                    } else {
                        // Retry re-runs the whole sign-in with the same ArcGIS Online flag, while
                        // Cancel simply dismisses the dialog.
                        showOfflineRetryAlert(DialogInterface.OnClickListener { dialog, which ->
                            openPortal(isArcGISOnline)
                        })
                    }
                }
            }
    }

    /**
     * Order matters. The disclaimer check comes first; a preconfigured URL is then submitted
     * directly unless skipping is disabled; only after that is the form shown and prefilled.
     */
    private fun showPortalSelection(skipIfPreconfiguredPortalUrl: Boolean = true) {
        // Don't show portal selection dialog unless the disclaimer has been accepted first
        if (!AppSharedPreferences.getDisclaimerAccepted(this@SignInActivity)) {
            showInitialDisclaimerFragment()
            return
        }
        val preconfiguredPortalUrl = getPreconfiguredPortalUrl()
        if (skipIfPreconfiguredPortalUrl) {
            // A preconfigured URL bypasses the form completely and starts an enterprise sign-in.
            if (preconfiguredPortalUrl != null && !preconfiguredPortalUrl.isBlank()) {
                portalUrlEditText?.setText(preconfiguredPortalUrl)
                openAgsEnterprisePortal()
                return
            }
        }

        // The empty check is taken before prefilling. Any later setText also fires the
        // TextWatcher, which re-enables Continue.
        val portalUrlIsEmpty = portalUrlEditText?.text?.isEmpty() ?: true
        continueButton?.setEnabled(!portalUrlIsEmpty)
        contentLayout?.setVisibility(View.GONE)
        portalLayout?.setVisibility(View.VISIBLE)

        // The keyboard opens only when there are no stored portals to pick from.
        if (serverList.isEmpty()) {
            Utilities.showKeyboard(this@SignInActivity)
        }

        // Prefill the portal url with the preconfigured or the last used portal
        val lastUsedPortalUrl = AppSharedPreferences.getLastUsedPortal(this@SignInActivity)
        // A preconfigured URL always overwrites the field. Otherwise the last used portal fills an
        // empty field only if it is still in serverList; for example, with an empty field and a
        // last used portal that is in the list, that URL is filled in.
        if (preconfiguredPortalUrl != null && preconfiguredPortalUrl.isNotEmpty()) {
            portalUrlEditText?.setText(preconfiguredPortalUrl)
        } else if (portalUrlIsEmpty) {
            if (lastUsedPortalUrl != null && lastUsedPortalUrl.isNotEmpty() && serverList.contains(
                    lastUsedPortalUrl
                )
            ) {
                portalUrlEditText?.setText(lastUsedPortalUrl)
            }
        }
    }

    /**
     * The visitor button is hidden when a preconfigured portal exists; INVISIBLE keeps the layout
     * from shifting.
     */
    private fun showContentSelection() {
        contentLayout?.setVisibility(View.GONE)
        portalLayout?.setVisibility(View.GONE)
        val preconfiguredPortalUrl = getPreconfiguredPortalUrl()

        contentLayout?.setVisibility(View.VISIBLE)
        if (preconfiguredPortalUrl == null || preconfiguredPortalUrl.isBlank()) {
            visitorButton?.setVisibility(View.VISIBLE)
        } else {
            visitorButton?.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread. A null message becomes
     * login_error formatted with the portal URL, and a null title becomes the info string.
     */
    internal fun showLoginFailedAlert(message: String?, portalUrl: String, title: String? = null) {
        runOnUiThread {

            val message = message ?: String.format(getString(R.string.login_error), portalUrl)
            val title = title ?: getString(R.string.info)

            AlertDialog.Builder(this, R.style.AlertDialogRTL)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), null)
                .show()
        }
    }

    /**
     * Retry runs the supplied listener, while Cancel only closes the dialog.
     */
    internal fun showOfflineRetryAlert(listener: DialogInterface.OnClickListener) {
        // show retry alert with message "No connection"
        runOnUiThread {
            AlertDialog.Builder(this, R.style.AlertDialogRTL)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_connection_message))
                .setPositiveButton(resources.getString(R.string.retry), listener)
                .setNegativeButton(resources.getString(R.string.cancel), null)
                .show()
        }
    }

    /**
     * Reuses the fragment already in the container if there is one and shows it; otherwise it adds
     * a new instance.
     */
    private fun showInitialDisclaimerFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        initialDisclaimerFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_initial_disclaimer)
        if (initialDisclaimerFragment == null) {
            initialDisclaimerFragment = InitialDisclaimerFragment.newInstance()
            transaction.add(R.id.fragment_initial_disclaimer, initialDisclaimerFragment!!)
        } else {
            transaction.show(initialDisclaimerFragment!!)
        }
        transaction.commit()
    }

    /**
     * Closes the keyboard and hides the fragment currently held in the disclaimer container.
     */
    private fun hideInitialDisclaimerFragment() {
        Utilities.hideKeyboard(this)
        val transaction = supportFragmentManager.beginTransaction()
        initialDisclaimerFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_initial_disclaimer)
        transaction.hide(initialDisclaimerFragment!!)
        transaction.commit()
    }

    /**
     * The window change is posted to the UI thread; a failure is logged instead of being thrown.
     */
    fun setSoftInputMode(inputMode: Int) {
        try {
            runOnUiThread {
                window.setSoftInputMode(inputMode)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Couldn't set soft input mode: ${ex.message}")
        }
    }

    /**
     * Without a preconfigured URL the portal form is shown with no auto-submit, so it cannot loop
     * back into sign-in. With one, the choice screen is shown instead.
     */
    internal fun showContentOrPortalSelection() {
        try {
            runOnUiThread {
                val preconfiguredPortalUrl = getPreconfiguredPortalUrl()
                if (preconfiguredPortalUrl.isNullOrEmpty()) {
                    showPortalSelection(false)
                } else {
                    showContentSelection()
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Couldn't set view: ${ex.message}")
        }
    }

    /**
     * Declining only returns to the choice screen; nothing is stored here.
     */
    fun disclaimerDeclined() {
        hideInitialDisclaimerFragment()
        showContentSelection()
    }

    /**
     * Accepting continues into showPortalSelection, which may auto-submit a preconfigured URL.
     */
    fun disclaimerAccepted() {
        hideInitialDisclaimerFragment()
        showPortalSelection()
    }

    /**
     * Returns early when the overlay is already gone so that the fade-out animation is not
     * replayed.
     */
    private fun hideProgressBar() {
        if (progressBarHolder?.visibility == View.GONE) {
            return
        }

        progressBarHolder?.setAnimation(Utilities.getOutAnimation(200.toLong()))
        progressBarHolder?.setVisibility(View.GONE)
    }

    /**
     * Reads the preconfigured portal URL through AppRestrictionsManager; null or blank means none
     * is set.
     */
    private fun getPreconfiguredPortalUrl(): String? {
        val appRestrictionManager = AppRestrictionsManager.getInstance()
        return appRestrictionManager.getPreconfiguredPortalUrl(this)
    }

    /**
     * Colours the screen from the branding's primary and secondary colours, tinting buttons, text,
     * the URL field, the dropdown icon and the status bar.
     */
    private fun applyBranding() {
        val primaryColor = BrandingManager.getInstance().getPrimaryColor()
        val secondaryColor = BrandingManager.getInstance().getSecondaryColor()

        // Branding - Splash Screen Image
        if (BrandingManager.getInstance().hasSplashScreenImageUrl()) {
            // With a branded splash image the powered-by logo is tinted with the secondary colour;
            // otherwise the Esri logo is shown in white.
            poweredByIndoorsImageView?.setImageResource(R.drawable.ic_powered_by_indoors)
            BrandingManager.setIconTint(poweredByIndoorsImageView, secondaryColor)
        } else {
            poweredByIndoorsImageView?.setImageResource(R.drawable.esri_logo)
            BrandingManager.setIconTint(
                poweredByIndoorsImageView,
                ContextCompat.getColor(this, R.color.colorWhite)
            )
        }

        val enabledSelector = BrandingManager.getColorStateList(secondaryColor)
        // The secondary colour at 0.7 is used only as the tint behind the portal form.
        val disabledSelector =
            BrandingManager.getSemiTransparentColor(secondaryColor, 0.7f)

        mainLayout?.setBackgroundColor(primaryColor)

        // Branding - Splash Screen Image
        BrandingManager.getInstance().applySplashScreenImage(splashScreenImageView)

        agsEnterpriseButton?.setBackgroundTintList(enabledSelector)
        agsEnterpriseButton?.setAlpha(0.7f)
        agsEnterpriseButton?.setTextColor(primaryColor)

        visitorButton?.setBackgroundTintList(enabledSelector)
        visitorButton?.setTextColor(enabledSelector)

        continueButton?.setBackgroundTintList(enabledSelector)
        continueButton?.setAlpha(0.7f)
        continueButton?.setTextColor(primaryColor)

        backButton?.setBackgroundTintList(enabledSelector)
        backButton?.setTextColor(enabledSelector)

        portalContentLayout?.setBackgroundTintList(
            BrandingManager.getBasicColorStateList(disabledSelector)
        )

        portalTitle?.setTextColor(primaryColor)
        portalUrlEditText?.setTextColor(primaryColor)
        portalUrlEditText?.setHintTextColor(BrandingManager.getHintColor(primaryColor))
        portalUrlEditText?.setBackgroundTintList(BrandingManager.getBasicColorStateList(primaryColor))

        BrandingManager.setIconTint(portalDropDownButton, primaryColor)
        Utilities.setStatusBarColor(window, primaryColor)
    }

    /**
     * Handled in order: taps are ignored while the overlay is up; then the disclaimer closes; then
     * the form returns to the choice screen; then the scanner closes. Otherwise the task moves to
     * the background instead of finishing the activity.
     */
    override fun onBackPressed() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        if (progressBarHolder?.visibility == View.VISIBLE) {
            return
        }

        // Use the default (i.e. previous) behavior when the initial disclaimer fragment is visible
        if (initialDisclaimerFragment?.isVisible == true) {
            hideInitialDisclaimerFragment()
            showContentSelection()
            return
        }

        if (portalLayout?.visibility == View.VISIBLE) {
            showContentSelection()
            return
        }

        if (scanView?.visibility == View.VISIBLE) {
            // Hides the scanner view and returns to the form or choice screen.
            scanView?.visibility = View.INVISIBLE
            showContentOrPortalSelection()
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * The toolbar home button follows the same path as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Pending authentication is cancelled before teardown; the UI callbacks in openPortal check
     * isDestroyed.
     */
    override fun onDestroy() {
        // Cancel any pending authentication
        PortalManager.getInstance().cancelAuthentication()
        super.onDestroy()
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}
