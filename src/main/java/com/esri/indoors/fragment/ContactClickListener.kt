package com.esri.indoors.fragment

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.esri.indoors.helpers.Utilities

class ContactClickListener(private val email: String?, private val phoneNumber: String?, private val extension: String?, private val activityContext: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any of email, phone number and extension may be null.
        Utilities.contact(email, phoneNumber, extension, activityContext)
    }
}
