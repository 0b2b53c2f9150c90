/*
 * Shows an about screen with the user's name, the app and ArcGIS version strings and the portal
 * URL, plus entries for the disclaimer and the privacy policy. onCreateView inflates the layout,
 * caches its views and wires the privacy-policy tap and a hidden debug tap. onActivityCreated
 * installs this fragment's toolbar as the activity's action bar and brands it. onStart, and
 * onHiddenChanged whenever the fragment is shown again, refresh the text from PortalManager and
 * MapManager. Every view field is null until inflation, so later methods use safe calls and do
 * nothing before then.
 */
package com.esri.indoors.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.esri.indoors.R
import com.esri.indoors.helpers.MessageHelper
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.MapManager
import com.esri.indoors.managers.NavigationManager
import com.esri.indoors.managers.PortalManager

import org.greenrobot.eventbus.EventBus

class AboutFragment : Fragment() {
    /**
     * Counts taps on the app version and is never reset here. Taps one to five only raise it to 5,
     * the sixth tap posts SHOW_DEBUG, and every later tap posts again.
     */
    private var debugClickCount = 0
    // information views
    private var fullNameTextView: TextView? = null
    private var usernameTextView: TextView? = null
    private var appVersionTextView: TextView? = null
    private var agsProVersionTextView: TextView? = null
    private var agsRuntimeVersionTextView: TextView? = null
    private var portalUrlTextView: TextView? = null
    // action bar and toolbar
    private var actionToolBar: Toolbar? = null
    // disclaimer and privacy policy layouts
    private var disclaimerLayout: RelativeLayout? = null
    private var disclaimerChevron: ImageView? = null
    private var poweredByLogo: ImageView? = null
    private var privacyPolicyLayout: RelativeLayout? = null
    private var openPrivacyPolicyIcon: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Hookup listeners and create view for this fragment
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        // information text views
        fullNameTextView = view?.findViewById(R.id.about_full_name)
        usernameTextView = view?.findViewById(R.id.about_username)
        appVersionTextView = view?.findViewById(R.id.about_app_version)
        agsProVersionTextView = view?.findViewById(R.id.about_ags_pro_version)
        agsRuntimeVersionTextView = view?.findViewById(R.id.about_ags_runtime_version)
        portalUrlTextView = view?.findViewById(R.id.about_portal_url)
        // action bar and toolbar
        actionToolBar = view?.findViewById(R.id.action_toolbar)
        // disclaimer and privacy policy layouts
        disclaimerLayout = view?.findViewById(R.id.about_disclaimer_layout)
        disclaimerChevron = view?.findViewById(R.id.disclaimer_chevron)
        poweredByLogo = view?.findViewById(R.id.powered_by_indoors_image)
        privacyPolicyLayout = view?.findViewById(R.id.privacy_policy_layout)
        openPrivacyPolicyIcon = view?.findViewById(R.id.open_external_app_icon)

        // Hands the link to any app that can view it. If no app can, startActivity throws, and the
        // catch shows a message instead of letting the tap crash the screen.
        privacyPolicyLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val privacyPolicyStringLink = getString(R.string.privacy_policy_link)
                val privacyPolicyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyStringLink))
                try {
                    startActivity(privacyPolicyIntent)
                } catch (ex: Exception) {
                    // The unable_to_open_privacy_policy string acts as a format pattern, and the
                    // link fills its placeholder.
                    MessageHelper.showMessage(activity, String.format(getString(R.string.unable_to_open_privacy_policy), privacyPolicyStringLink))
                }
            }

        })

        // tapping the app version several times opens the debug view
        appVersionTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (debugClickCount > 4) {
                    EventBus.getDefault().post(UIEvent("SHOW_DEBUG"))
                }else{
                    debugClickCount++
                }

            }
        })

        return view
    }

    /**
     * The toolbar and branding are applied here because setupToolbar needs the hosting activity.
     * Branding runs only at this point and is not repeated when the fragment is re-shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupToolbar()
        applyBranding()
    }

    /**
     * Hiding changes nothing. Each time the fragment becomes visible again, it re-installs its
     * toolbar as the action bar and reloads the data.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            return
        }

        setupToolbar()
        updateAboutData()
    }

    /**
     * The disclaimer listener is set again on every start, and each call replaces the previous
     * one.
     */
    override fun onStart() {
        super.onStart()
        updateAboutData()

        disclaimerLayout?.setOnClickListener {
            NavigationManager.getInstance().pushPanelNavigation(NavigationManager.MapMode.DISCLAIMER_SHOWN)
        }
    }

    /**
     * Does nothing when the fragment has no context, for example when it is detached.
     */
    private fun updateAboutData(){
        // update view elements with current app data
        val context = context
        context?.let {
            val userInfo = PortalManager.getInstance().getIndoorsUserInfo(it)
            // When the full name is null or blank, the username fills the name slot. The separate
            // username row is hidden and cleared so the name does not appear twice.
            if (userInfo.fullName.isNullOrBlank()) {
                fullNameTextView?.text = userInfo.username
                usernameTextView?.visibility = View.GONE
                usernameTextView?.text = ""
            } else {
                fullNameTextView?.text = userInfo.fullName
                usernameTextView?.visibility = View.VISIBLE
                usernameTextView?.text = userInfo.username
            }
            appVersionTextView?.text = MapManager.getInstance().appVersion
            agsRuntimeVersionTextView?.text = MapManager.getInstance().agsRuntimeVersion
            agsProVersionTextView?.text = MapManager.getInstance().agsProVersion
            // A null portal URL shows as empty text.
            portalUrlTextView?.text = PortalManager.getInstance().getCurrentPortalUrl() ?: ""
        }
    }

    /**
     * Does nothing if the host is not an AppCompatActivity. Otherwise it enables the up arrow and
     * sets the about title.
     */
    private fun setupToolbar() {
        // replace the default app bar with our own
        val activity = activity as? AppCompatActivity
        activity?.setSupportActionBar(actionToolBar)
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar?.title = getString(R.string.menu_about)
    }

    private fun applyBranding() {
        BrandingManager.getInstance().brandToolbar(actionToolBar)

        // show the powered-by logo when a branded splash screen image is set, otherwise the esri logo
        if (BrandingManager.getInstance().hasSplashScreenImageUrl()) {
            poweredByLogo?.setImageResource(R.drawable.ic_powered_by_indoors)
        }else{
            poweredByLogo?.setImageResource(R.drawable.esri_logo)
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment carries no bundle state, and all its data is read
         * from the managers.
         */
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
