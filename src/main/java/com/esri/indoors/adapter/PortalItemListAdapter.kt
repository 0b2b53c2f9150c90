/*
 * Shows portal map packages in a RecyclerView grouped into current, on-device and online sections
 * with header rows, and runs their downloads. setAllListData drops stored items from other
 * portals, appends three header rows and keeps the result in allPortalItems. clearSelection or
 * CustomFilter copies a subset into selectedPortalItems, and refreshData removes headers of empty
 * sections before loading the rows into a SortedList ordered by the sortType comparator. A row tap
 * calls downloadMapPackage, which registers one Kovenant promise per item id; downloadPortalItem
 * loads the item, fetches its data stream and writes it to disk on a background task, reporting
 * progress through updatePortalItemInList. Cancels are recorded in canceledDownloads, which
 * downloadFile polls between reads, and a finished download marked for opening posts a sticky
 * SHOW_MAP_EXPLORE event.
 */
package com.esri.indoors.adapter

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.R
import com.esri.indoors.fragment.MapListFragment
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.BrandingManager
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.managers.TrackingManager
import com.esri.indoors.models.PortalItemData
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import nl.komponents.kovenant.unwrap
import org.greenrobot.eventbus.EventBus

/**
 * activity supplies strings, preferences and the UI thread for posting row updates, and realm is
 * passed to PortalManager to store or delete item records.
 */
class PortalItemListAdapter(internal val activity: AppCompatActivity, internal val realm: Realm) : RecyclerView.Adapter<PortalItemListAdapter.ViewHolder>() {
    /**
     * Master list of rows, headers included, built by setAllListData; download updates swap
     * entries here by id so that later filters and refreshes see the current state. It stays null
     * until the first accepted setAllListData call.
     */
    private var allPortalItems: MutableList<PortalItemHelper>? = null
    /**
     * Row the user last acted on; isAutomaticOpen reads it, and every download's always handler
     * sets it back to null.
     */
    private var selectedItemHelper: PortalItemHelper? = null
    /**
     * Rows currently offered to the list: the full master list, or the last filter result.
     * updateNewPortalItemInList casts it to a MutableList and writes replacements into it.
     */
    private var selectedPortalItems: List<PortalItemHelper>? = null
    /**
     * When true and a refresh leaves no rows at all, filterSectionHeaders adds a single EMPTY
     * placeholder row.
     */
    private var showNoItemsAvailableMessage = false
    val filter by lazy { CustomFilter() }
    private var sortType: SortType = SortType.DATE
    /**
     * At most one in-flight promise per item id; any entry makes areDownloadsRunning true, and
     * downloadFile treats an id without an entry as canceled. Each entry is removed by its
     * promise's always handler or by clearAllDownloadPortalItemPromises.
     */
    private var downloadPortalItemPromises: ConcurrentHashMap<String, Promise<String, Exception>> = ConcurrentHashMap()
    /**
     * Ids whose promise cancel callback has run; the id makes the row show the canceling text,
     * stops the write loop in downloadFile and sends failUi down the cleanup path.
     * downloadPortalItem removes the id when its chain settles.
     */
    private var canceledDownloads: MutableList<String> = mutableListOf()
    /**
     * Id of the row whose download should open its map once it succeeds; isAutomaticOpen compares
     * it with selectedItemHelper, and success, failure or a dialog choice resets it to null.
     */
    internal var downloadToOpenItemId: String? = null

    /**
     * Counts the rows in the sorted list, so the count already excludes rows filtered out or
     * headers dropped by filterSectionHeaders.
     */
    override fun getItemCount(): Int = portalItemsSortedList.size()

    /**
     * The SortedListAdapterCallback forwards inserts, moves, removals and changes to this adapter.
     * compare reads comparator on every call, so a new sortType only takes effect once rows are
     * reinserted, as refreshData does through replaceAll.
     */
    private val portalItemsSortedList = SortedList(PortalItemHelper::class.java, object : SortedListAdapterCallback<PortalItemHelper>(this) {
        // Section and header placement is decided by PortalItemHelper.compare, which is given the
        // comparator for the current sort type.
        override fun compare(val1: PortalItemHelper, val2: PortalItemHelper): Int = val1.compare(val2, comparator)

        // areItemsTheSame matches the same row across replaceAll and updateItemAt calls;
        // areContentsTheSame decides whether a matched row also gets a change notification.
        override fun areContentsTheSame(oldItem: PortalItemHelper, newItem: PortalItemHelper): Boolean = oldItem.areContentsTheSame(newItem)

        override fun areItemsTheSame(item1: PortalItemHelper, item2: PortalItemHelper): Boolean = item1.areItemsTheSame(item2)
    })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so layout params are resolved.
        val v = LayoutInflater.from(activity).inflate(R.layout.list_item_portal_item, parent, false)
        return ViewHolder(v)
    }

    /**
     * A new comparator instance is built on each read, so it always matches the sortType set most
     * recently.
     */
    private val comparator: Comparator<PortalItemHelper>
        get() = when (sortType) {
            SortType.TITLE -> PortalItemHelper.TitleComparator()
            SortType.DATE -> PortalItemHelper.DateComparator()
        }

    /**
     * Fills title, date and size, delegates visibility to setCellDisplayStates, then for online
     * rows loads metadata and thumbnail asynchronously, and finally wires the four click listeners
     * to this row's helper. Because holders are recycled, late async results are applied only when
     * holder.portalItemId still equals the id they were started for.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val portalItemHelper = portalItemsSortedList.get(position)
        val portalItemId = portalItemHelper.portalItemId ?: ""
        val portalItemTitle = portalItemHelper.portalItemTitle ?: ""
        val portalItemModifiedDate = portalItemHelper.portalItemModifiedDate
        val portalItemSize = portalItemHelper.portalItemSize
        // -1 marks an unknown size and makes the size text blank below.
        val portalItemSizeLong = portalItemSize ?: -1L
        val portalItemBitmap = portalItemHelper.portalItemBitmap

        val thumbnailImageView = holder.thumbnailImageView
        val titleTextView = holder.titleTextView
        val subTitleTextView = holder.subTitleTextView
        val itemSizeTextView = holder.itemSizeTextView
        val downloadButton = holder.downloadButton
        val updateButton = holder.updateButton
        val cancelButton = holder.cancelButton
        val fixedHeightView = holder.fixedHeightView

        // The holder is tagged before any async call starts, so the callbacks can tell whether it
        // has been rebound to another item in the meantime.
        holder.portalItemId = portalItemId
        applyBranding(holder)

        titleTextView.text = portalItemTitle

        // With no modified date the subtitle stays an empty string.
        var modifiedDate = ""
        if (portalItemModifiedDate != null) {
            val modifiedCal = Calendar.getInstance()
            modifiedCal.time = portalItemModifiedDate
            modifiedDate = Utilities.formatDateTime(modifiedCal)
        }

        // A known size is formatted by Utilities.displayDataSize; the -1 marker leaves the text
        // empty.
        itemSizeTextView.text = if (portalItemSizeLong != -1L) Utilities.displayDataSize(portalItemSizeLong, true) else ""
        subTitleTextView.text = modifiedDate

        // Header, hint, button and progress visibility is decided in setCellDisplayStates,
        // separately from the content set here.
        setCellDisplayStates(position, portalItemHelper, holder)

        // Online rows wrap a PortalItem that may still need loading; other rows show the bitmap
        // already held by the helper.
        if (portalItemHelper.isOnline) {
            val portalItem = portalItemHelper.portalItem as PortalItem
            // Only an item that is not yet loaded triggers a load; a loaded item has its size
            // available at once.
            if (portalItem.loadStatus != LoadStatus.LOADED) {
                PortalManager.getInstance().loadPortalItem(portalItem).successUi { item ->
                    if (item.itemId == holder.portalItemId) {
                        subTitleTextView.text = modifiedDate
                        itemSizeTextView.text = Utilities.displayDataSize(item.size, true)
                    }

                    // Rows outside the ONLINE group, meaning current or downloaded maps, get their
                    // record stored in realm once metadata is loaded, together with the bitmap
                    // PortalManager holds for that id.
                    if (portalItemHelper.groupKey != PortalItemListAdapter.MapGroup.ONLINE.ordinal) {
                        PortalManager.getInstance().storePortalItem(realm, portalItemHelper, PortalManager.getInstance().getBitmap(portalItem.getItemId()))
                    }

                }.fail { error -> Log.e(TAG, "Error loading portal item: " + error.message) }
            } else {
                subTitleTextView.text = modifiedDate
                itemSizeTextView.text = Utilities.displayDataSize(portalItem.size, true)
            }

            // The helper's bitmap is used only after the flag was set by an earlier fetch;
            // otherwise the image is cleared first so a recycled holder never shows the previous
            // item's thumbnail.
            if (portalItemBitmap != null && portalItemHelper.getThumbnailFromCache) {
                thumbnailImageView.setImageBitmap(portalItemBitmap)
            } else {
                thumbnailImageView.setImageBitmap(null)
                // The flag is set before the fetch, so the next bind of this helper uses its
                // bitmap instead of fetching again.
                portalItemHelper.getThumbnailFromCache = true
                // The result is a pair: first is shown in the row and second is stored with the
                // item record.
                PortalManager.getInstance().getPortalItemThumbnail(portalItem).successUi { thumbnail ->
                    if (portalItemId == holder.portalItemId) {
                        thumbnailImageView.setImageBitmap(thumbnail.first)
                    }

                    if (portalItemHelper.groupKey != PortalItemListAdapter.MapGroup.ONLINE.ordinal) {
                        PortalManager.getInstance().storePortalItem(realm, portalItemHelper, thumbnail.second)
                    }
                }.fail { error -> Log.e(TAG, "Error loading thumbnail: " + error.message) }
            }
        } else {
            thumbnailImageView.setImageBitmap(portalItemBitmap)
        }

        val portalItemItemId = portalItemId

        // Taps are ignored while this item is downloading. isAutomaticOpen is read at tap time, so
        // the map opens after download only if this item was already marked as the open target.
        downloadButton.setOnClickListener {
            Utilities.hideKeyboard(activity)
            if (!isDownloadRunningForPortalItem(portalItemItemId)) {
                selectedItemHelper = portalItemHelper
                downloadMapPackage(selectedItemHelper, isAutomaticOpen)
            }
        }

        // An update needs a connection; when the item is the current map it becomes the open
        // target, so the map reopens once the new copy is downloaded.
        updateButton.setOnClickListener {
            Utilities.hideKeyboard(activity)
            if (!isDownloadRunningForPortalItem(portalItemItemId)) {
                if (Utilities.isNetworkAvailable(activity)) {
                    selectedItemHelper = portalItemHelper
                    val mapGroup = PortalManager.getInstance().getPortalItemMapGroup(activity, portalItemItemId, portalItemHelper.mmpkFileName)
                    if (mapGroup === PortalItemListAdapter.MapGroup.CURRENT) {
                        downloadToOpenItemId = selectedItemHelper?.portalItemId
                    }

                    downloadMapPackage(selectedItemHelper, isAutomaticOpen)
                } else {
                    Utilities.showInfoAlert(activity, activity.getString(R.string.update_no_connection))
                }
            }
        }


        // A row tap opens the map when its package file is on the device, otherwise downloads it
        // and opens it when done.
        fixedHeightView.setOnClickListener {
            Utilities.hideKeyboard(activity)
            if (isDownloadRunningForPortalItem(portalItemItemId)) {
                return@setOnClickListener
            }

            selectedItemHelper = portalItemHelper

            if (PortalManager.getInstance().isMobileMapPackageOnDevice(activity, portalItemHelper.mmpkFileName)) {
                selectedItemHelper?.let { openDownloadedMap(it) }
            } else {
                // Only the first pending open target is kept; a tap on another row while one is
                // set downloads without opening.
                if (downloadToOpenItemId == null) {
                    downloadToOpenItemId = portalItemItemId
                }
                downloadMapPackage(selectedItemHelper, isAutomaticOpen)

            }
            // Both preferences are removed on every tap that passes the running-download check,
            // whether the map opens or starts downloading.
            AppSharedPreferences.removeHotelPreferences(activity.applicationContext)
            AppSharedPreferences.removeMeetingRoomsPreferences(activity.applicationContext)
        }

        // Cancels this row's download promise; it does nothing if no download is registered for
        // the id.
        cancelButton.setOnClickListener { cancelMapDownload(portalItemItemId) }
    }

    /**
     * Resets the views shared by recycled holders, then picks one of three states: a section
     * header, an idle item (or the hint row), or an active or canceling download.
     */
    private fun setCellDisplayStates(position: Int, portalItemHelper: PortalItemHelper, holder: ViewHolder?) {

        val portalItemId = portalItemHelper.portalItemId ?: ""

        val hintTextView = holder?.hintTextView
        val downloadButton = holder?.downloadButton
        val downloadProgressBar = holder?.downloadProgressBar
        val progressSizeTextView = holder?.progressSizeTextView
        val updateButton = holder?.updateButton
        val cancelButton = holder?.cancelButton
        val bottomSeparator = holder?.bottomSeparator
        val portalItemLayout = holder?.portalItemLayout
        val sectionHeaderView = holder?.sectionHeaderView

        // Defaults are reset on each bind because the holder may last have shown a header, hint or
        // download.
        hintTextView?.visibility = View.GONE
        sectionHeaderView?.visibility = View.GONE
        portalItemLayout?.visibility = View.VISIBLE

        // Only the row at the last position hides its separator, so a shorter list after filtering
        // moves the hidden separator.
        if (position == portalItemsSortedList.size() - 1) {
            // Hide bottom separator if item is last in list
            bottomSeparator?.visibility = View.INVISIBLE
        } else {
            bottomSeparator?.visibility = View.VISIBLE
        }

        // Header rows show only the section title for their groupKey and hide the item layout.
        if (portalItemHelper.isHeader) {
            sectionHeaderView?.text = getSectionHeader(portalItemHelper.groupKey)
            sectionHeaderView?.visibility = View.VISIBLE
            portalItemLayout?.visibility = View.GONE
        } else if (!portalItemHelper.downloadRunning && !isCanceling(portalItemId)) {

            // A row with the id "hint" shows only the hint text.
            if (portalItemId == "hint") {
                hintTextView?.visibility = View.VISIBLE
                portalItemLayout?.visibility = View.GONE
            } else {
                // Idle rows hide cancel and progress and reset progress to 0, so a recycled holder
                // does not keep another row's progress.
                cancelButton?.visibility = View.INVISIBLE
                downloadProgressBar?.visibility = View.INVISIBLE
                downloadProgressBar?.progress = 0

                progressSizeTextView?.text = ""

                // The download button shows only when no package file for this item is on the
                // device.
                val isOnDevice = PortalManager.getInstance().isMobileMapPackageOnDevice(activity, portalItemHelper.mmpkFileName)

                if (isOnDevice) {
                    val mapGroup = PortalManager.getInstance().getPortalItemMapGroup(activity, portalItemId, portalItemHelper.mmpkFileName)
                    downloadButton?.visibility = View.INVISIBLE

                    // Update is offered only for current or on-device maps whose
                    // doesPortalItemNeedUpdate check is true; a file present but reported in
                    // another group never shows either button.
                    if (mapGroup === PortalItemListAdapter.MapGroup.CURRENT || mapGroup === PortalItemListAdapter.MapGroup.DEVICE) {
                        if (portalItemHelper.doesPortalItemNeedUpdate(activity)) {
                            updateButton?.visibility = View.VISIBLE
                        } else {
                            updateButton?.visibility = View.INVISIBLE
                        }
                    } else {
                        updateButton?.visibility = View.INVISIBLE
                    }
                } else {
                    downloadButton?.visibility = View.VISIBLE
                    updateButton?.visibility = View.INVISIBLE
                }
            }
        } else {
            // An active download, show progress bar
            downloadButton?.visibility = View.INVISIBLE
            // A row listed in canceledDownloads also lands here, even if downloadRunning is
            // already false.
            updateButton?.visibility = View.INVISIBLE

            cancelButton?.visibility = View.VISIBLE
            downloadProgressBar?.visibility = View.VISIBLE
            // downloadProgress is a percentage from 0 to 100, set by the progress callbacks in
            // fileDownload.
            downloadProgressBar?.progress = portalItemHelper.downloadProgress

            // downloadedSize is in bytes and formatted like the item size.
            progressSizeTextView?.text = Utilities.displayDataSize(portalItemHelper.downloadedSize, true)

            if (isCanceling(portalItemId)) {
                progressSizeTextView?.text = activity.getString(R.string.canceling)
            }
        }
    }

    /**
     * The call does nothing while MapListFragment reports resumingFromBackground or any download
     * promise is registered, so a reload cannot replace rows that running downloads are still
     * updating.
     */
    fun setAllListData(items: List<PortalItemHelper>, showNoItemsAvailableMessage: Boolean = false) {
        if (!MapListFragment.newInstance().resumingFromBackground && !areDownloadsRunning()) {
            this.showNoItemsAvailableMessage = showNoItemsAvailableMessage

            clearAllDownloadPortalItemPromises()
            val allItems = items.toMutableList()
            val activePortal = AppSharedPreferences.getLastUsedPortal(activity)

            // Stored rows (PortalItemData) whose portalUrl is non-empty and differs from the last
            // used portal are removed. The loop stops at the first row that is not PortalItemData,
            // so stored rows after it are not checked; for example, with the active portal A,
            // [data(B), item, data(C)] keeps only item and data(C).
            val iterator = allItems.iterator()
            while (iterator.hasNext()) {
                val helper = iterator.next()
                if (helper.portalItem is PortalItemData) {
                    if (((helper.portalItem as PortalItemData).portalUrl != activePortal) and ((helper.portalItem as PortalItemData).portalUrl != "")) {
                        iterator.remove()
                        allItems.remove(helper)
                    }
                } else
                    break
            }

            // The three header rows carry their section's ordinal as groupKey so the comparator
            // places them with their section; filterSectionHeaders finds them again by these ids.
            allItems.add(PortalItemHelper(PortalItemData("currentMapHeader", "", Date(), ""), PortalItemListAdapter.MapGroup.CURRENT.ordinal, false, true))
            allItems.add(PortalItemHelper(PortalItemData("downloadedMapsHeader", "", Date(), ""), PortalItemListAdapter.MapGroup.DEVICE.ordinal, false, true))
            allItems.add(PortalItemHelper(PortalItemData("availableMapsHeader", "", Date(), ""), PortalItemListAdapter.MapGroup.ONLINE.ordinal, false, true))

            allPortalItems = allItems
            // A fresh list always starts unfiltered.
            clearSelection()
        } else {
            return
        }
    }

    fun clearSelection() {
        // The full master list becomes the shown list again, dropping any filter result.
        selectedPortalItems = allPortalItems
        refreshData(selectedPortalItems)
    }

    /**
     * A null list is ignored. replaceAll re-sorts with the current comparator, and
     * notifyDataSetChanged then rebinds every row so position-dependent states such as the last
     * separator are recomputed.
     */
    private fun refreshData(items: List<PortalItemHelper>?) {
        if (items != null) {
            portalItemsSortedList.replaceAll(filterSectionHeaders(items))
            notifyDataSetChanged()
        }
    }

    /**
     * Reads the master list, so an item hidden by the filter still counts as downloading; an empty
     * id matches rows whose id is null.
     */
    private fun isDownloadRunningForPortalItem(itemId: String): Boolean {
        if (allPortalItems != null) {
            return allPortalItems!!.any { (it.portalItemId ?: "") == itemId && it.downloadRunning }
        }
        return false
    }

    /**
     * 0 means title and 1 means date; any other value falls back to title.
     */
    fun changeSortType(type: Int) {
        sortType = when (type) {
            0 -> SortType.TITLE
            1 -> SortType.DATE
            else -> SortType.TITLE
        }
        refreshData(selectedPortalItems)
    }

    /**
     * Compares a menu label with the localized label of the active sort type.
     */
    fun isDisplayTextForCurrentSortType(name: String): Boolean {
        return when (sortType) {
            SortType.TITLE -> name == activity.getString(R.string.sort_title)
            SortType.DATE -> name == activity.getString(R.string.sort_date)
        }
    }

    /**
     * True while any download promise is registered, whether or not its transfer has already
     * finished.
     */
    fun areDownloadsRunning(): Boolean {
        return !downloadPortalItemPromises.isEmpty()
    }

    /**
     * Each registered promise that has not settled is canceled through Kovenant, its partial file
     * deleted and its row reset to idle; settled promises are only removed from the map. Canceled
     * entries stay registered until their always handler removes them. Removing entries from the
     * ConcurrentHashMap while its keys are iterated does not throw.
     */
    fun clearAllDownloadPortalItemPromises() {
        for (key in downloadPortalItemPromises.keys) {
            val promise = downloadPortalItemPromises[key]
            if (promise != null) {
                if (!promise.isDone() and !promise.isSuccess() and !promise.isFailure()) {
                    Kovenant.cancel(promise, Exception("Map download canceled"))
                    var helper: PortalItemHelper? = null

                    if (allPortalItems != null) {
                        helper = allPortalItems!!
                                .firstOrNull { it.portalItemId == key }
                    }

                    if (helper != null) {
                        if (PortalManager.getInstance().clearSavedMapPackage(activity, key, helper.mmpkFileName, false)) {
                            Log.d(TAG, "downloadMapPackage: Removed file " + key)
                        }
                        updatePortalItemInList(helper, 0, 0L, false)
                    }
                } else {
                    downloadPortalItemPromises.remove(key)
                }
            }
        }
    }

    /**
     * Returns 0 when no row has the id, the same value as for the first row.
     */
    fun getPortalItemPosition(itemId: String): Int {
        val count = portalItemsSortedList.size()
        for (i in 0 until count) {
            val portalItemHelper = portalItemsSortedList.get(i)
            var portalItemId: String
            portalItemId = portalItemHelper.portalItemId ?: ""
            if (portalItemId == itemId) {
                return i
            }
        }
        return 0
    }

    /**
     * Runs on a Kovenant background task: the item at the position becomes the open target and is
     * downloaded with openMap true.
     */
    fun startDownloadAutomatically(position: Int) {
        task {
            val item = portalItemsSortedList.get(position)
            if (item != null) {
                downloadToOpenItemId = item.portalItemId
                downloadMapPackage(item, true)
            }
        }
    }

    /**
     * True only when the selected row and the open target are both set and their ids are equal.
     */
    private val isAutomaticOpen: Boolean
        get() {
            return if (selectedItemHelper != null &&
                    selectedItemHelper!!.portalItemId != null &&
                    downloadToOpenItemId != null &&
                    selectedItemHelper!!.portalItemId.equals(downloadToOpenItemId!!)) {
                true
            } else false
        }

    /**
     * Order matters: a new file name, then the row marked as running at 0, then the promise
     * registered under the item id, then the handlers attached. A missing helper or id is ignored.
     */
    private fun downloadMapPackage(portalItemHelper: PortalItemHelper?, openMap: Boolean = false) {
        if (portalItemHelper == null || portalItemHelper.portalItemId == null) {
            return
        }

        val portalItemId = portalItemHelper.portalItemId ?: ""

        // The download is written under the new name set here; on a verified size,
        // downloadPortalItem calls deleteMmpkCopies for the item with this name.
        portalItemHelper.createNewFileName()
        // Shows the progress bar at 0 before the transfer starts.
        updatePortalItemInList(portalItemHelper, 0, 0L)

        Log.i(TAG, "Start download portalItem $portalItemId")

        val promise = downloadPortalItem(portalItemHelper)

        downloadPortalItemPromises[portalItemId] = promise

        // A canceled transfer also resolves, with "canceled", so this handler runs for it too. It
        // rebuilds the row with its recomputed group, records the modified timestamp and stores
        // the item. If the row is the open target and any download promise is still registered,
        // the user is asked whether to cancel the rest before the map opens.
        promise.successUi { url ->
            portalItemHelper.downloadRunning = false
            updateNewPortalItemInList(portalItemHelper)
            val modifiedTimestamp = portalItemHelper.portalItemModifiedDate?.time ?: 0L
            AppSharedPreferences.setMapModifiedTimestamp(activity, portalItemId, modifiedTimestamp)
            PortalManager.getInstance().storePortalItem(realm, portalItemHelper, PortalManager.getInstance().getBitmap(portalItemId))
            if (openMap) {
                if (portalItemId == downloadToOpenItemId) {
                    if (areDownloadsRunning()) {
                        askToCancelRunningDownloads(portalItemHelper)
                    } else {
                        downloadToOpenItemId = null
                        openDownloadedMap(portalItemHelper)
                    }
                }
            }
        }

        // Runs after success and failure alike, so the promise map and the selection are always
        // cleared for this download.
        promise.always {
            removePromiseFromList(portalItemId)
            selectedItemHelper = null
        }
        // On failure an open target pointing at this item is dropped. For a canceled id the
        // partial file is deleted, the file name reset through PortalManager and the row returned
        // to idle; any other error rebuilds the row without a full refresh and shows an alert.
        promise.failUi { error ->
            if (portalItemId == downloadToOpenItemId) {
                downloadToOpenItemId = null
            }

            if (canceledDownloads.contains(portalItemId)) {
                if (PortalManager.getInstance().clearSavedMapPackage(activity, portalItemId, portalItemHelper.mmpkFileName, false)) {
                    Log.d(TAG, "downloadMapPackage: Removed file " + portalItemId)
                }
                portalItemHelper.mmpkFileName = PortalManager.getInstance().getFileNameForItem(activity, portalItemHelper.portalItemId)
                updatePortalItemInList(portalItemHelper, 0, 0L, false)
            } else {
                updateNewPortalItemInList(portalItemHelper, false)
                Log.e(TAG, "Download failed: " + error.message)
                Utilities.showInfoAlert(activity, activity.getString(R.string.map_download_failed))
            }
        }
    }

    fun deleteItem(position: Int) {
        // The swiped row becomes the selection before its package is deleted.
        selectedItemHelper = portalItemsSortedList.get(position)
        deleteMapPackage(selectedItemHelper)
    }

    /**
     * Only non-header rows in the DEVICE or CURRENT groups can be swiped.
     */
    fun canSwipeToDelete(position: Int): Boolean {
        val item = portalItemsSortedList.get(position)
        return item != null && !item.isHeader && (item.groupKey == PortalItemListAdapter.MapGroup.DEVICE.ordinal || item.groupKey == PortalItemListAdapter.MapGroup.CURRENT.ordinal)
    }

    /**
     * A null helper is ignored. The map stored as current is matched by id ignoring case; it is
     * never deleted here and only triggers an alert. Other packages are deleted and their row
     * removed, or a toast reports the failure.
     */
    private fun deleteMapPackage(portalItemHelper: PortalItemHelper?) {
        if (portalItemHelper == null) {
            return
        }

        // A missing stored id becomes an empty string, so it matches only a row whose id is null.
        var currentMapId = AppSharedPreferences.getMapItemId(activity)
        if (currentMapId == null) {
            currentMapId = ""
        }

        var portalId: String
        portalId = portalItemHelper.portalItemId ?: ""
        val isCurrentMap = portalId.equals(currentMapId, ignoreCase = true)

        activity.runOnUiThread {
            if (!isCurrentMap) {
                val deleted = PortalManager.getInstance().clearSavedMapPackage(activity, portalId, portalItemHelper.mmpkFileName, false)
                if (deleted) {
                    removeItem(portalItemHelper)
                } else {
                    Toast.makeText(activity, R.string.error_deleting_file, Toast.LENGTH_LONG).show()
                }
            } else {
                Utilities.showInfoAlert(activity, activity.getString(R.string.cannot_delete_current_map))
            }
        }
    }

    /**
     * Removes the helper from the master list and from a copy of the shown list, then re-sorts the
     * list from that copy.
     */
    internal fun removeItem(portalItemHelper: PortalItemHelper) {
        if (allPortalItems != null) {
            allPortalItems!!.remove(portalItemHelper)
        }

        var items = selectedPortalItems?.toMutableList()
        if (items != null) {
            items.remove(portalItemHelper)
        }

        selectedPortalItems = items
        refreshData(items)
    }

    val context: Context
        get() = activity.applicationContext

    /**
     * Replaces the row with a new helper whose group is recomputed from the files on disk, so a
     * finished download moves into its new section. It runs on the UI thread because promise
     * callbacks call it, and does nothing if the row is no longer in the sorted list.
     */
    private fun updateNewPortalItemInList(portalItemHelper: PortalItemHelper, updateCellStates: Boolean = true) {
        activity.runOnUiThread {
            val index = portalItemsSortedList.indexOf(portalItemHelper)
            if (index >= 0) {
                val portalItemId = portalItemHelper.portalItemId ?: ""
                val mapGroup = PortalManager.getInstance().getPortalItemMapGroup(activity, portalItemId, portalItemHelper.mmpkFileName)
                val newPortalItemHelper = PortalItemHelper(portalItemHelper.portalItem, mapGroup.ordinal, portalItemHelper.isOnline)
                // The file name is carried over so the new helper points at the file just written.
                newPortalItemHelper.mmpkFileName = portalItemHelper.mmpkFileName

                var oldItemHelper: PortalItemHelper? = null
                if (allPortalItems != null) {
                    oldItemHelper = allPortalItems!!.firstOrNull { it.portalItemId == portalItemId }
                }

                if (oldItemHelper != null) {
                    allPortalItems!!.remove(oldItemHelper)
                    allPortalItems!!.add(newPortalItemHelper)
                }

                // updateItemAt moves the row when the new group sorts it elsewhere.
                portalItemsSortedList.updateItemAt(index, newPortalItemHelper)

                // With updateCellStates the shown list gets the new helper and is fully refreshed,
                // so empty section headers are rechecked; otherwise only the row at the old index
                // is redrawn.
                if (updateCellStates) {
                    // The cast expects the shown list to be mutable; it is written in place.
                    val selectedItems = selectedPortalItems as MutableList<PortalItemHelper>

                    if (selectedItems.isNotEmpty()) {
                        for (i in 0 until selectedItems.size) {
                            if (selectedItems[i].portalItemId == newPortalItemHelper.portalItemId) {
                                selectedItems[i] = newPortalItemHelper
                            }
                        }
                    }
                    refreshData(selectedItems)
                } else {
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Writes the download fields into the given helper, swaps it into the master list and redraws
     * its row. The progress callbacks call it from the background download task, so the work is
     * posted to the UI thread.
     */
    private fun updatePortalItemInList(portalItemHelper: PortalItemHelper, downloadProgress: Int, downloadedSize: Long, downloadRunning: Boolean = true) {
        activity.runOnUiThread {
            val index = portalItemsSortedList.indexOf(portalItemHelper)
            if (index >= 0) {
                portalItemHelper.downloadRunning = downloadRunning
                portalItemHelper.downloadProgress = downloadProgress
                portalItemHelper.downloadedSize = downloadedSize

                var oldItemHelper: PortalItemHelper? = null
                if (allPortalItems != null) {
                    oldItemHelper = allPortalItems!!.firstOrNull { it.portalItemId == portalItemHelper.portalItemId }
                }

                if (oldItemHelper != null) {
                    allPortalItems!!.remove(oldItemHelper)
                    allPortalItems!!.add(portalItemHelper)
                }

                portalItemsSortedList.updateItemAt(index, portalItemHelper)
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Unknown group keys fall back to the online section title.
     */
    private fun getSectionHeader(groupKey: Int): String {
        return when (groupKey) {
            PortalItemListAdapter.MapGroup.CURRENT.ordinal -> activity.getString(R.string.map_current)
            PortalItemListAdapter.MapGroup.DEVICE.ordinal -> activity.getString(R.string.map_on_device)
            PortalItemListAdapter.MapGroup.ONLINE.ordinal -> activity.getString(R.string.map_online)
            PortalItemListAdapter.MapGroup.EMPTY.ordinal -> activity.getString(R.string.no_maps_available_for_download)
            else -> activity.getString(R.string.map_online)
        }
    }

    /**
     * The popup is 80 dp wide and shifted left by its width, then right by half the anchor width;
     * for example 160 px popup and 100 px anchor give an offset of -160 + 50 = -110.
     */
    private fun createPopUpWindow(view: View): ListPopupWindow {
        val popupWindow = ListPopupWindow(activity)
        popupWindow.setAdapter(ArrayAdapter.createFromResource(activity, R.array.edit_map_array, android.R.layout.simple_list_item_1))
        popupWindow.anchorView = view
        popupWindow.isModal = true
        val popupWidth = Utilities.dpToPx(activity, 80)
        popupWindow.horizontalOffset = popupWidth * -1 + view.width / 2
        popupWindow.setContentWidth(popupWidth)
        popupWindow.setDropDownGravity(Gravity.CENTER_HORIZONTAL)
        return popupWindow
    }

    /**
     * Tints the update button and progress bar on every bind, since recycled holders keep their
     * tints.
     */
    private fun applyBranding(holder: ViewHolder) {
        val brandingOnWhite = BrandingManager.getInstance().onWhiteColor
        val brandingNotOnWhite = BrandingManager.getInstance().notOnWhiteColor

        holder.updateButton.backgroundTintList = BrandingManager.getColorStateList(brandingOnWhite)
        holder.updateButton.setTextColor(brandingNotOnWhite)

        holder.downloadProgressBar.progressTintList = BrandingManager.getBasicColorStateList(brandingOnWhite)
    }

    enum class SortType {
        TITLE,
        DATE
    }

    /**
     * Every groupKey here stores one of these ordinals, so reordering the constants changes which
     * section each comparison matches.
     */
    enum class MapGroup {
        CURRENT,
        DEVICE,
        ONLINE,
        EMPTY
    }

    /**
     * Title matching ignores case, and header rows always pass, so filterSectionHeaders can drop
     * the headers whose section has no matches. Android runs performFiltering on a worker thread
     * and publishResults on the UI thread.
     */
    inner class CustomFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            val filterString = constraint.toString()
            // Before any data is set the filter matches only an empty list.
            val items = allPortalItems ?: mutableListOf()

            filterResults.values = items.filter {
                val portalItemTitle = it.portalItemTitle ?: ""
                // An empty constraint matches every title, including null titles read as empty.
                portalItemTitle.contains(filterString, true) || it.isHeader
            }
            filterResults.count = (filterResults.values as List<PortalItemHelper>).size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults?) {
            if (results == null)
                return

            try {
                // The result becomes the shown list, so later refreshes and sort changes keep the
                // filter; a failed cast is logged and the list is left as it was.
                selectedPortalItems = results.values as List<PortalItemHelper>
                refreshData(selectedPortalItems)
            } catch (e: Exception) {
                Log.e(TAG, "Error publishResults: " + e.message)
            }
        }
    }

    /**
     * Stores the new map id and modified timestamp, then posts a sticky SHOW_MAP_EXPLORE event
     * whose message is "newId,previousId", such as "abc,xyz", or "abc," when no map was stored
     * before.
     */
    private fun openWebMap(portalItemHelper: PortalItemHelper?) {
        if (portalItemHelper != null) {
            val portalItemId = portalItemHelper.portalItemId
            if (portalItemId != null) {
                val modifiedTimestamp = portalItemHelper.portalItemModifiedDate?.time ?: 0L
                val previousMapId = AppSharedPreferences.getMapItemId(activity) ?: ""
                AppSharedPreferences.setMapItemId(activity, portalItemId)
                AppSharedPreferences.setMapModifiedTimestamp(activity, modifiedTimestamp)
                val postData = portalItemId + "," + previousMapId

                val uiEvent = UIEvent("SHOW_MAP_EXPLORE")
                uiEvent.message = postData
                EventBus.getDefault().postSticky(uiEvent)
            }
        }
    }

    /**
     * Same preference updates and event as openWebMap. Posting sticky lets a subscriber that
     * registers with sticky delivery later still receive the event.
     */
    internal fun openDownloadedMap(portalItemHelper: PortalItemHelper) {

        val portalItemId = portalItemHelper.portalItemId
        if (portalItemId != null) {
            val modifiedTimestamp = portalItemHelper.portalItemModifiedDate?.time ?: 0L
            val previousMapId = AppSharedPreferences.getMapItemId(activity) ?: ""
            AppSharedPreferences.setMapItemId(activity, portalItemId)
            AppSharedPreferences.setMapModifiedTimestamp(activity, modifiedTimestamp)
            val postData = portalItemId + "," + previousMapId

            val uiEvent = UIEvent("SHOW_MAP_EXPLORE")
            uiEvent.message = postData
            EventBus.getDefault().postSticky(uiEvent)
        }

    }

    /**
     * Looks up every row view once per holder; portalItemId is the tag that async callbacks
     * compare against.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val thumbnailImageView: ImageView = v.findViewById(R.id.item_thumbnail)
        val titleTextView: TextView = v.findViewById(R.id.item_title)
        val subTitleTextView: TextView = v.findViewById(R.id.item_info)
        val itemSizeTextView: TextView = v.findViewById(R.id.portal_item_size)
        val downloadButton: ImageView = v.findViewById(R.id.action_download)
        val updateButton: Button = v.findViewById(R.id.action_update)
        val downloadProgressBar: ProgressBar = v.findViewById(R.id.progress_bar)
        val progressSizeTextView: TextView = v.findViewById(R.id.progress_text)
        val fixedHeightView: View = v.findViewById(R.id.fixed_height_view)
        val bottomSeparator: View = v.findViewById(R.id.cell_separator)
        val cancelButton: ImageView = v.findViewById(R.id.action_cancel)
        val portalItemLayout: RelativeLayout = v.findViewById(R.id.portal_item_layout)
        val sectionHeaderView: TextView = v.findViewById(R.id.section_header_text)
        val hintTextView: TextView = v.findViewById(R.id.hint_text)
        var portalItemId: String? = null
    }

    /**
     * Removing the id also ends areDownloadsRunning for it, and downloadFile treats the id as
     * canceled from then on.
     */
    private fun removePromiseFromList(itemId: String) {
        if (downloadPortalItemPromises.containsKey(itemId)) {
            downloadPortalItemPromises.remove(itemId)
        }
    }

    /**
     * Asks Kovenant to cancel the registered promise; the deferred's cancel callback in
     * downloadPortalItem then records the id, which the write loop in downloadFile checks between
     * reads.
     */
    private fun cancelMapDownload(itemId: String) {
        val promise = downloadPortalItemPromises[itemId]

        if (promise != null) {
            Kovenant.cancel(promise, Exception("Canceled download of map " + itemId))
        }
    }

    /**
     * Yes cancels every other download and opens the map; No leaves the downloads running and the
     * map closed.
     */
    private fun askToCancelRunningDownloads(portalItemHelper: PortalItemHelper) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                    .setTitle(activity.getString(R.string.cancel_other_downloads))
                    .setMessage(activity.getString(R.string.cancel_other_downloads_message))
                    .setPositiveButton(activity.getString(R.string.yes)) { _, _ ->
                        clearAllDownloadPortalItemPromises()
                        openDownloadedMap(portalItemHelper)
                    }
                    .setNegativeButton(activity.getString(R.string.no), null)
                    .show()
        }
    }

    /**
     * True from the cancel callback until the download chain for the id settles.
     */
    private fun isCanceling(itemId: String): Boolean {
        return canceledDownloads.contains(itemId)
    }

    /**
     * Builds a deferred whose cancel callback records the id, only when it is non-empty and the
     * app is in the foreground, then chains load, data fetch and file write. Every outcome of the
     * chain settles that deferred, and canceledDownloads loses the id when the chain ends.
     */
    private fun downloadPortalItem(portalItemHelper: PortalItemHelper): Promise<String, Exception> {
        val deferred = deferred<String, Exception> { e ->
            Log.i(TAG, "downloadPortalItem: -- CANCEL -- " + e.message)
            val itemId = portalItemHelper.portalItemId
            if (!itemId.isNullOrEmpty() && !TrackingManager.getInstance().isAppInBackground) {
                canceledDownloads.add(itemId)
            }
        }

        // Offline rows are rejected at once, which shows the download failed alert.
        if (!portalItemHelper.isOnline) {
            deferred.reject(Exception("Device is offline"))
        } else {
            val portalItem = portalItemHelper.portalItem as PortalItem
            val mmpkFileName = portalItemHelper.mmpkFileName
            // Falls back to a newly created name when the helper has none.
            val fileName = mmpkFileName ?: portalItemHelper.createNewFileName()
            PortalManager.getInstance().loadPortalItem(portalItem)
                    .then { loadedItem ->
                        val dataDeferred = deferred<InputStream, Exception>()
                        // The fetch future is bridged into a Kovenant deferred: its done listener
                        // resolves with get(), and get() rethrows any failure into the reject
                        // branch.
                        val dataFuture = loadedItem.fetchDataAsync()
                        dataFuture.addDoneListener {
                            try {
                                dataDeferred.resolve(dataFuture.get())
                            } catch (e: Exception) {
                                dataDeferred.reject(e)
                            }
                        }
                        dataDeferred.promise
                    }.unwrap()
                    .then { inputStream -> fileDownload(portalItemHelper, inputStream) }.unwrap()
                    .success { filePath ->
                        portalItemHelper.downloadRunning = false

                        // The written file must match the portal item's size; a match deletes the
                        // item's other package copies and resolves with the path.
                        if (PortalManager.getInstance().hasFileCorrectSize(activity, portalItem.size, fileName!!)) {
                            PortalManager.getInstance().deleteMmpkCopies(activity, portalItemHelper.portalItemId, portalItemHelper.mmpkFileName)
                            deferred.resolve(filePath)
                        } else {
                            // Any size mismatch removes the file, which also covers an incomplete
                            // file left by cancellation.
                            if (PortalManager.getInstance().clearSavedMapPackage(activity, portalItem.itemId, fileName, false)) {
                                Log.d(TAG, "downloadPortalItem: Removed file " + portalItem.itemId)
                            }

                            // A size mismatch that came from a cancellation keeps the earlier file
                            // name and refreshes only this row.
                            if (filePath == "canceled") {
                                // A canceled download is resolved so it does not show as an error
                                portalItemHelper.mmpkFileName = PortalManager.getInstance().getFileNameForItem(activity, portalItemHelper.portalItemId)
                                updateNewPortalItemInList(portalItemHelper, false)
                                deferred.resolve(filePath)
                            } else {
                                deferred.reject(Exception("Incorrect size of downloaded file."))
                            }
                        }
                    }
                    .always { canceledDownloads.remove(portalItem.itemId) }
                    .fail { error -> deferred.reject(error) }
        }

        return deferred.promise
    }

    /**
     * Copies the stream into the package file in 1 KB reads, checking for cancellation after each
     * read and reporting progress roughly every 200 KB. It returns the file path, "canceled" when
     * stopped early, or an empty string when the id, file name or path is missing or a write
     * fails.
     */
    internal fun downloadFile(inputStream: InputStream, portalItemId: String?, mmpkFileName: String?, progress: (Long) -> Unit): String {
        var filePath = ""
        if (portalItemId != null && mmpkFileName != null) {
            val mmpkFilePath = PortalManager.getInstance().createMobileMapPackageFilePath(activity, mmpkFileName)

            if (mmpkFilePath != null) {
                var fileOutputStream: FileOutputStream? = null
                try {
                    fileOutputStream = FileOutputStream(mmpkFilePath)

                    // The buffer holds 1024 bytes; each read fills it up to that size.
                    val err = ByteArray(1024)
                    var sizeRead = inputStream.read(err)
                    var downloadedSize = 0L
                    var partialDownloadedSize = 0L
                    // Checked before the first write too, so a download canceled during the fetch
                    // writes nothing.
                    var downloadCanceled = isDownloadCanceled(portalItemId)

                    while (sizeRead != -1 && !downloadCanceled) {
                        downloadedSize += sizeRead
                        partialDownloadedSize += sizeRead

                        downloadCanceled = isDownloadCanceled(portalItemId)
                        if (!downloadCanceled) {

                            // With full 1 KB reads the callback fires every 200 reads, at 204800,
                            // 409600 bytes and so on, before that chunk is written.
                            val maxUpdateSize = (200 * 1024).toLong() // 200 KB

                            if (partialDownloadedSize >= maxUpdateSize) {
                                progress(downloadedSize)
                                partialDownloadedSize = 0L
                            }
                            fileOutputStream.write(err, 0, sizeRead)
                            sizeRead = inputStream.read(err)
                        }
                    }

                    fileOutputStream.flush()
                    fileOutputStream.close()
                    inputStream.close()

                    // A canceled download is reported as "canceled" instead of a file path
                    filePath = if (downloadCanceled) "canceled" else mmpkFilePath
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Error downloading map file: " + e.message)
                } catch (e: ExecutionException) {
                    Log.e(TAG, "Error downloading map file: " + e.message)
                } catch (e: IOException) {
                    Log.e(TAG, "Error downloading map file: " + e.message)
                } catch (e: Exception) {
                    Log.e(TAG, "Error downloading map file: " + e.message)
                } finally {
                    // The streams are closed again whatever happened above, and errors while
                    // closing are logged instead of thrown.
                    try { fileOutputStream?.close() } catch (e: IOException) { Log.e(TAG, "Error closing map file: " + e.message) }
                    try { inputStream.close() } catch (e: IOException) { Log.e(TAG, "Error closing map stream: " + e.message) }
                }

            }
        }

        return filePath
    }

    /**
     * An id with no registered promise counts as canceled, as does any id in canceledDownloads.
     */
    private fun isDownloadCanceled(portalItemId: String): Boolean {
        return downloadPortalItemPromises[portalItemId] == null || canceledDownloads.contains(portalItemId)
    }

    /**
     * Runs the copy on a Kovenant background task. Progress is downloaded * 100 / total, for
     * example 51200000 * 100 / 102400000 = 50; a total of 0 reports 0.
     */
    private fun fileDownload(portalItemHelper: PortalItemHelper, inputStream: InputStream): Promise<String, Exception> {
        return task {
            downloadFile(inputStream, portalItemHelper.portalItemId, portalItemHelper.mmpkFileName) { downloadedSize ->
                val totalSize = (portalItemHelper.portalItem as PortalItem).size
                val downloadProgress = if (totalSize > 0) (downloadedSize * 100 / totalSize).toInt() else 0
                updatePortalItemInList(portalItemHelper, downloadProgress, downloadedSize)
            }
        }
    }

    /**
     * A section header is dropped when no non-header row of its group remains. For example, a list
     * with only online items keeps only the available header; an entirely empty list gets the
     * EMPTY message row when showNoItemsAvailableMessage is set.
     */
    private fun filterSectionHeaders(items: List<PortalItemHelper>): List<PortalItemHelper> {
        val outList = items.toMutableList()

        // isHeader is nullable and forced with !!, so every row needs it set for this check to
        // run.
        if (!outList.any { (it.groupKey == PortalItemListAdapter.MapGroup.CURRENT.ordinal) && (!it.isHeader!!) }) {
            val index = outList.indexOfFirst { it.portalItemId == "currentMapHeader" }
            if (index > -1) {
                outList.removeAt(index)
            }
        }

        if (!outList.any { (it.groupKey == PortalItemListAdapter.MapGroup.DEVICE.ordinal) && (!it.isHeader!!) }) {
            val index = outList.indexOfFirst { it.portalItemId == "downloadedMapsHeader" }
            if (index > -1) {
                outList.removeAt(index)
            }
        }

        if (!outList.any { (it.groupKey == PortalItemListAdapter.MapGroup.ONLINE.ordinal) && (!it.isHeader!!) }) {
            val index = outList.indexOfFirst { it.portalItemId == "availableMapsHeader" }
            if (index > -1) {
                outList.removeAt(index)
            }
        }

        // and evaluates both sides; the message row is added only when the list is empty and the
        // flag is set.
        if ((outList.isEmpty()) and showNoItemsAvailableMessage) {
            outList.add(PortalItemHelper(PortalItemData("noMapsAvailableForDownloadMessage", "", Date(), ""), PortalItemListAdapter.MapGroup.EMPTY.ordinal, false, true))
        }

        return outList.toList()
    }

    companion object {
        /**
         * Log tag shared by the adapter and its nested types.
         */
        private  val TAG = PortalItemListAdapter::class.java.simpleName
    }

    /**
     * A function object that logs a portal item load error with its message.
     */
    private object LogPortalItemError : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            Log.e(TAG, "Cannot load portal item. (${error.message})")
        }
    }

    /**
     * A function object that logs a thumbnail load error with its message.
     */
    private object LogThumbnailError : (Exception) -> Unit {
        override fun invoke(error: Exception) {
            Log.e(TAG, "Cannot load portal item thumbnail. (${error.message})")
        }
    }

    /**
     * A function object that delegates to PortalManager for the item's data stream promise.
     */
    private object DownloadPortalItemFunction : (PortalItem) -> Promise<InputStream, Exception> {
        override fun invoke(portalItem: PortalItem): Promise<InputStream, Exception> {
            return PortalManager.getInstance().getPortalItemDataStream(portalItem)
        }
    }

    /**
     * Passes any exception on to reject the wrapped deferred, so it can serve as a fail callback.
     */
    class DownloadRejectHandler(private val deferred: Deferred<InputStream, Exception>) : (Exception) -> Unit {
        override fun invoke(exception: Exception) {
            deferred.reject(exception)
        }
    }

    /**
     * Runs downloadFile for the helper and converts progress to a rounded percentage of
     * portalItemSize. A null size divides by 1, so the value becomes bytes times 100; with 2048
     * bytes, 512 gives rint(25.0) = 25.
     */
    inner class FileDownloadTask(val portalItemHelper: PortalItemHelper, val inputStream: InputStream) : () -> String {
        inner class ProgressCallback(val downloadSize: Long) : (Long) -> Unit {
            override fun invoke(progress: Long) {
                val progressValue = Math.rint(progress * 100.0 / downloadSize).toInt()

                updatePortalItemInList(portalItemHelper, progressValue, progress)
            }
        }
        
        override fun invoke(): String {
            val downloadSize = portalItemHelper.portalItemSize ?: 1L

            return downloadFile(inputStream, portalItemHelper.portalItemId, portalItemHelper.mmpkFileName,
                    ProgressCallback(downloadSize))
        }
    }

    /**
     * Shows a platform alert: OK cancels all downloads, clears the open target and opens the map,
     * and Cancel only closes the dialog.
     */
    inner class AskToCancelRunningDownloadsTask(private val portalItemHelper: PortalItemHelper) : Runnable {
        inner class OpenNewMapClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                clearAllDownloadPortalItemPromises()

                downloadToOpenItemId = null

                openDownloadedMap(portalItemHelper)
            }
        }
        
        override fun run() {
            val builder = android.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).apply {
                setTitle(activity.getString(R.string.info))
                setMessage(activity.getString(R.string.map_list_open_new_map))
                setPositiveButton(activity.resources.getString(R.string.ok), OpenNewMapClickListener())
                setNegativeButton(activity.resources.getString(R.string.cancel), null)
            }
            
            builder.show()
        }
    }

    /**
     * Asks before deleting a package. On Delete the file and its realm record are removed; an
     * online row is rebuilt so it moves to its recomputed section, and any other row is dropped.
     * When the deleted package was the current map, a sticky CLEAR_CURRENT_MAP event is posted.
     */
    inner class DeleteMapPackageTask(private val portalItemHelper: PortalItemHelper, private val isCurrentMap: Boolean,
                                                                     private val itemId: String) : Runnable {
        inner class DeleteClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (PortalManager.getInstance().clearSavedMapPackage(activity, itemId, portalItemHelper.mmpkFileName)) {
                    PortalManager.getInstance().deletePortalItemByID(realm, itemId)

                    if (portalItemHelper.isOnline) {
                        updateNewPortalItemInList(portalItemHelper)
                    }
                    else {
                        removeItem(portalItemHelper)
                    }

                    /* Check if current map package need to be cleared */
                    if (isCurrentMap) {
                        EventBus.getDefault().postSticky(UIEvent("CLEAR_CURRENT_MAP"))
                    }

                    Log.d(TAG, "deleteMapPackage: Removed file $itemId")
                }
                else {
                    val message = activity.getString(R.string.map_not_deleted)
                    
                    Utilities.showInfoAlert(activity, message)
                }
            }
        }

        inner class CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                /* Make sure any progress bar (for this item) is removed from the list. */
                notifyDataSetChanged()
            }
        }
        
        override fun run() {
            // A null title falls back to a fixed phrase inserted into the message.
            val title = portalItemHelper.portalItemTitle ?: "this map package"
            val messageFormat = activity.getString(R.string.map_delete_mmpk)
            // The title is placed into the format string from R.string.map_delete_mmpk.
            var message = String.format(messageFormat, title)
            
            // Deleting the current map puts the in-use warning first, separated by a blank line.
            if (isCurrentMap) {
                message = activity.getString(R.string.map_in_use) + "\n\n" + message
            }
            
            val builder = android.app.AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).apply {
                setTitle(activity.getString(R.string.info))
                setMessage(message)
                setPositiveButton(activity.resources.getString(R.string.delete), DeleteClickListener())
                setNegativeButton(activity.resources.getString(R.string.cancel), CancelClickListener())
                // Every list row is rebound once the dialog closes, however it was dismissed.
                setOnDismissListener(DismissListener())
            }
            
            builder.show()
        }
    }

    /**
     * Rebinds every row when a dialog closes, whichever button or back action dismissed it.
     */
    inner class DismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            notifyDataSetChanged()
        }
    }
}
