/*
 * Inflates the permission screen, keeps its child views in nullable fields and wires the continue
 * button to record acceptance and hand control back to MainActivity. onActivityCreated runs after
 * onCreateView in the fragment lifecycle, so the views are already stored when applyBranding
 * colors them with BrandingManager's primary and secondary colors and splash image. Every view is
 * reached through a safe call, so a view id missing from the layout turns its step into a no-op
 * instead of a crash. If the host activity is not a MainActivity, the button gets no click
 * listener and tapping it does nothing.
 */
package com.esri.indoors.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.esri.indoors.MainActivity
import com.esri.indoors.R
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.managers.BrandingManager

/**
 * Fragment that explains the location permission before the app continues.
 */
class PermissionsFragment : Fragment() {

    private var continueButton: Button? = null

    private var splashScreenImageView: ImageView? = null

    private var mainLayout: ConstraintLayout? = null

    private var permissionsContentLayout: RelativeLayout? = null

    private var permissionsAppTitle: TextView? = null

    private var locationPermissionDetails: TextView? = null

    companion object {
        /**
         * Takes no arguments and sets nothing on the fragment, so every instance starts with empty
         * view fields until onCreateView runs.
         */
        fun newInstance(): PermissionsFragment {
            return PermissionsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate( R.layout.fragment_permissions, container, false)
        mainLayout = view?.findViewById(R.id.frag_permissions)
        splashScreenImageView = view?.findViewById(R.id.splash_screen_image_permissions)
        continueButton = view?.findViewById(R.id.button_continue_permissions)
        permissionsContentLayout = view?.findViewById(R.id.permission_content_layout)
        permissionsAppTitle = view?.findViewById(R.id.permissions_app_title)
        locationPermissionDetails = view?.findViewById(R.id.location_permission_details)
        // The safe cast yields null for any other activity type, which skips the listener setup
        // below.
        val mainActivity = activity as? MainActivity
        mainActivity?.let {
            // The accepted flag is written to shared preferences before permissionsAccepted is
            // called, so it is already stored when the activity moves past this screen.
            continueButton?.setOnClickListener {
                //Set permission flag to true
                AppSharedPreferences.setPermissionsAccepted(mainActivity, true)

                //Move past the Permission Fragment
                mainActivity.permissionsAccepted()
            }
        }
        return view
    }

    /**
     * Applies color and image branding after the activity is created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        applyBranding()
    }

    /**
     * Enables and applies the branded color and image to the views.
     */
    private fun applyBranding() {
        //Get the primary and secondary colors according to branding.
        val primaryColor = BrandingManager.getInstance().primaryColor
        val secondaryColor = BrandingManager.getInstance().secondaryColor
        // The button is enabled only here, once branding has been applied.
        continueButton?.isEnabled = true
        val secondaryColorStateList: ColorStateList = BrandingManager.getColorStateList(secondaryColor)
        // The content panel's tint is the secondary color made semi-transparent with factor 0.7f,
        // the same value used below as the button's alpha.
        val semiTransSecondaryColor = BrandingManager.getSemiTransparentColor(secondaryColor, 0.7f)
        mainLayout?.setBackgroundColor(primaryColor)
        BrandingManager.getInstance().applySplashScreenImage(splashScreenImageView)
        continueButton?.backgroundTintList = secondaryColorStateList
        continueButton?.alpha = 0.7f
        continueButton?.setTextColor(primaryColor)
        // Uses getBasicColorStateList for the semi-transparent panel tint, while the button tint
        // above uses getColorStateList.
        permissionsContentLayout?.backgroundTintList = BrandingManager.getBasicColorStateList(semiTransSecondaryColor)
        permissionsAppTitle?.setTextColor(primaryColor)
        locationPermissionDetails?.setTextColor(primaryColor)
    }
}
