/*
 * Opens the site filter panel and binds a new site adapter. It sets the "any site" button from the
 * stored site filter and shows the site layout under the building filter header.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.view.View
import com.esri.indoors.R
import com.esri.indoors.adapter.MeetingsSiteFilterAdapter
import com.esri.indoors.helpers.AppSharedPreferences

internal class SiteFilterClickListener(val manager: ListMeetingRoomsManager, val activity: Activity): View.OnClickListener {

    override fun onClick(v: View?) {
        // The listener is removed first: setting isChecked to true would otherwise fire
        // SiteCheckedChangeListener and wipe the building and floor filters.
        manager.anySiteFilterRadioButton?.setOnCheckedChangeListener(null)
        manager.anySiteFilterRadioButton?.isChecked = AppSharedPreferences.getMeetingRoomSiteFilter(activity).isEmpty()
        manager.anySiteFilterRadioButton?.setOnCheckedChangeListener(SiteCheckedChangeListener(this))
        manager.siteFilterAdapter = MeetingsSiteFilterAdapter(activity, manager)
        manager.siteFilterList?.adapter = manager.siteFilterAdapter
        manager.updateSiteFiltersList(activity)
        manager.filterButtonTitle?.text = activity.resources.getString(R.string.site_filter_title)
        manager.setLayoutInMapFragment(activity, manager.meetingRoomsBldFilterHeader,
                manager.meetingRoomsSiteFilterLayout)
    }

}
