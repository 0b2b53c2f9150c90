/*
 * Shows the disclaimer text as HTML with clickable links, and uses the fragment's own toolbar as
 * the activity's action bar. The toolbar gets an up arrow and the disclaimer title. Toolbar setup
 * and branding run once the activity is created. Toolbar setup runs again each time the fragment
 * is shown after being hidden, so the action bar is reclaimed whenever the fragment becomes
 * visible.
 */
package com.esri.indoors.fragment

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.esri.indoors.R
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager

class DisclaimerFragment : Fragment() {
    private var actionToolBar: Toolbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_disclaimer, container, false)

        actionToolBar = view?.findViewById(R.id.action_toolbar)

        val disclaimer = view?.findViewById<TextView>(R.id.about_disclaimer_text)

        // The text is set only when the host is an AppCompatActivity; otherwise the view keeps
        // whatever the layout gives it.
        var activity: Activity? = null
        val mainActivity = getActivity()
        if (mainActivity is AppCompatActivity) activity = mainActivity

        activity?.let {
            disclaimer?.let {view ->
                view.text = Utilities.getDisclaimerHtmlText(activity)

                // enable link clicking...
                view.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupToolbar()
        applyBranding()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            setupToolbar()
        }
    }

    private fun setupToolbar() {
        var activity: AppCompatActivity? = null
        val mainActivity = getActivity()
        if (mainActivity is AppCompatActivity) activity = mainActivity

        // If the host is not an AppCompatActivity, every step here becomes a no-op through the
        // null activity.
        activity?.setSupportActionBar(actionToolBar)

        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar?.title = getString(R.string.menu_disclaimer_title)
    }

    private fun applyBranding() {
        // Branding is applied only once, from onActivityCreated, not on each reshow.
        BrandingManager.getInstance().brandToolbar(actionToolBar)
    }

    companion object {
        fun newInstance(): DisclaimerFragment {
            return DisclaimerFragment()
        }
    }
}
