/*
 * Shows the first-run disclaimer with accept and decline buttons and reports the choice to the
 * sign-in screen that hosts it. All setup happens in onCreateView, and only when the host is
 * SignInActivity. Under any other host, the layout is returned with no text, tint or click
 * handling. Each button stores the choice in AppSharedPreferences before calling the activity, so
 * the saved flag is already set when the activity reacts.
 */
package com.esri.indoors.fragment

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.indoors.R
import com.esri.indoors.SignInActivity
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager

class InitialDisclaimerFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_initial_disclaimer, container, false)
        val declineLayout = v?.findViewById<LinearLayout>(R.id.initial_disclaimer_decline_layout)
        val declineIcon = v?.findViewById<ImageView>(R.id.initial_disclaimer_decline_icon)
        val declineText = v?.findViewById<TextView>(R.id.initial_disclaimer_decline_text)
        val acceptLayout = v?.findViewById<LinearLayout>(R.id.initial_disclaimer_accept_layout)
        val acceptIcon = v?.findViewById<ImageView>(R.id.initial_disclaimer_accept_icon)
        val acceptText = v?.findViewById<TextView>(R.id.initial_disclaimer_accept_text)
        val mainText = v?.findViewById<TextView>(R.id.initial_disclaimer_main_text)

        // The as? cast yields null for any other host, which skips all the wiring below.
        val signInActivity = activity as? SignInActivity
        if (signInActivity != null) {
            // fill main text with the disclaimer html
            mainText?.text = Utilities.getDisclaimerHtmlText(signInActivity)
            // LinkMovementMethod makes the links in the HTML text respond to taps.
            mainText?.movementMethod = LinkMovementMethod.getInstance()

            // One red colour state list tints the background, icon and text, so the decline
            // control reads as one unit; the accept control does the same with green below.
            val colorStateListDecline = BrandingManager.getColorStateList(ContextCompat.getColor(signInActivity, R.color.colorIconRed))
            declineLayout?.backgroundTintList = colorStateListDecline
            declineIcon?.imageTintList = colorStateListDecline
            declineText?.setTextColor(colorStateListDecline)
            declineLayout?.setOnClickListener {
                AppSharedPreferences.setDisclaimerAccepted(signInActivity, false)
                signInActivity.disclaimerDeclined()
            }

            val colorStateListAccept = BrandingManager.getColorStateList(ContextCompat.getColor(signInActivity, R.color.colorIconGreen))
            acceptLayout?.backgroundTintList = colorStateListAccept
            acceptIcon?.imageTintList = colorStateListAccept
            acceptText?.setTextColor(colorStateListAccept)
            acceptLayout?.setOnClickListener {
                AppSharedPreferences.setDisclaimerAccepted(signInActivity, true)
                signInActivity.disclaimerAccepted()
            }
        }

        return v
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads everything it needs from its host activity.
         */
        fun newInstance(): InitialDisclaimerFragment = InitialDisclaimerFragment()
    }
}
