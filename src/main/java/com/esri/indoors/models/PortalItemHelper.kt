/*
 * Wraps either an online PortalItem or an offline PortalItemData so that id, title, date, size and
 * thumbnail can be read the same way for both. The isOnline flag picks which type each getter
 * casts to, and a mismatched type gives null. Each item also carries download state and a
 * generated mobile map package file name whose prefix is the item id. The update check compares
 * the portal's modified date with a locally stored date. Ordering goes by groupKey first and then
 * by a date or title comparator, with header items placed ahead.
 */
package com.esri.indoors.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.adapter.PortalItemListAdapter
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.managers.PortalManager
import java.util.Date
import java.util.Comparator

class PortalItemHelper(val portalItem: Any, val groupKey: Int, val isOnline: Boolean = true, val isHeader: Boolean = false) {

    companion object {
        private const val fileNameDelimiter = "_"

        /**
         * Returns the text before the first delimiter, so "abc_1700" yields "abc", and a name
         * without a delimiter comes back whole.
         */
        fun getItemIdFromFileName(fileName: String?): String? {
            return if (fileName.isNullOrBlank()) null else {
                fileName.split(fileNameDelimiter).let {
                    if (it.isNotEmpty()) it[0] else null
                }
            }
        }

        /**
         * Builds "<itemId>_<epoch millis>" so that getItemIdFromFileName can recover the id; a
         * null id produces the text "null" as the prefix.
         */
        fun getNewFileNameForItemId(itemId: String?): String {
            return "${itemId}${fileNameDelimiter}${System.currentTimeMillis()}"
        }
    }

    /**
     * Set by createNewFileName and read by doesPortalItemNeedUpdate to find the package file on
     * the device when no timestamp was saved.
     */
    var mmpkFileName: String? = null

    /**
     * Each call makes a new timestamped name and replaces the one stored before.
     */
    fun createNewFileName(): String? {
        mmpkFileName = getNewFileNameForItemId(getPortalItemId())
        return mmpkFileName
    }

    // items outside the online group take their thumbnail from the cache
    var getThumbnailFromCache: Boolean = PortalItemListAdapter.MapGroup.ONLINE.ordinal != groupKey

    var downloadRunning = false
    var downloadProgress = 0
    var downloadedSize = 0L

    /**
     * isOnline decides which type is tried; if portalItem is not that type, the cast gives null
     * instead of throwing.
     */
    fun getPortalItemId(): String? {
        return if (isOnline) {
            (portalItem as? PortalItem)?.itemId
        } else {
            (portalItem as? PortalItemData)?.portalItemID
        }
    }

    /**
     * The JvmName annotations give these property getters their own JVM names, so they do not
     * clash with the getPortalItem... functions of the same signature.
     */
    @get:JvmName("portalItemIdValue") val portalItemId get() = getPortalItemId()
    @get:JvmName("portalItemTitleValue") val portalItemTitle get() = getPortalItemTitle()
    @get:JvmName("portalItemModifiedDateValue") val portalItemModifiedDate get() = getPortalItemModifiedDate()
    @get:JvmName("portalItemSizeValue") val portalItemSize get() = getPortalItemSize()
    @get:JvmName("portalItemBitmapValue") val portalItemBitmap get() = getPortalItemBitmap()

    /**
     * True only for an online PortalItem whose type is web map; offline data always gives false.
     */
    val isWebMap: Boolean get() {
        return (portalItem as? PortalItem)?.type == PortalItem.Type.WEBMAP
    }

    fun getPortalItemTitle(): String? {
        return if (isOnline) {
            (portalItem as? PortalItem)?.title
        } else {
            (portalItem as? PortalItemData)?.title
        }
    }

    fun getPortalItemModifiedDate(): Date? {
        return if (isOnline) {
            (portalItem as? PortalItem)?.modified?.time
        } else {
            (portalItem as? PortalItemData)?.modifiedTime
        }
    }

    /**
     * Returns true only when a non-web-map item with an id has a local date strictly earlier than
     * its portal date. The saved preference timestamp is read first, and a value of 0 means none
     * was saved. In that case the date comes from the package file named mmpkFileName, or from an
     * empty name if that is unset. If both sources give null or 0, the method returns false. For
     * example, a stored 1000 ms against a portal date of 2000 ms gives true.
     */
    fun doesPortalItemNeedUpdate(context: Context): Boolean {
        getPortalItemId()?.let {
            if (!isWebMap) {
                val portalItemModifiedDate = getPortalItemModifiedDate()

                var lastModifiedDate: Long? = AppSharedPreferences.getMapModifiedTimestamp(context, it)

                if (lastModifiedDate == 0L) {
                    lastModifiedDate = PortalManager.getInstance().getMobileMapPackageOnDeviceModifiedDate(context, mmpkFileName ?: "")
                }

                if (lastModifiedDate != null && lastModifiedDate != 0L) {
                    if (Date(lastModifiedDate).compareTo(portalItemModifiedDate!!) < 0) {
                        return true
                    }
                }
            }
        }

        return false
    }

    fun getPortalItemSize(): Long? {
        return if (isOnline) {
            (portalItem as? PortalItem)?.size
        } else {
            (portalItem as? PortalItemData)?.size
        }
    }

    /**
     * Online thumbnails are fetched from PortalManager by item id; offline ones are decoded from
     * stored bytes, and null or empty bytes give null.
     */
    fun getPortalItemBitmap(): Bitmap? {
        return if (isOnline) {
            PortalManager.getInstance().getBitmap((portalItem as? PortalItem)?.itemId ?: "")
        } else {
            val thumbnail = (portalItem as? PortalItemData)?.thumbnail
            if (thumbnail != null && thumbnail.size > 0) {
                BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
            } else {
                null
            }
        }
    }

    /**
     * Items in different groups are ordered by groupKey alone, which keeps each group together, so
     * group 0 comes before group 1 whatever the titles. Within one group the given comparator
     * decides.
     */
    fun compare(compareItem: PortalItemHelper, portalItemComparator: Comparator<PortalItemHelper>): Int {
        return if (groupKey == compareItem.groupKey) {
            portalItemComparator.compare(this, compareItem)
        } else {
            groupKey.compareTo(compareItem.groupKey)
        }
    }

    /**
     * Puts the newest first, because item2's date is compared to item1's. Equal dates fall back to
     * a case-insensitive title comparison. A header passed as item1 always counts as smaller.
     */
    class DateComparator : Comparator<PortalItemHelper> {
        override fun compare(item1: PortalItemHelper, item2: PortalItemHelper): Int {
            if (item1.isHeader) return -1
            if (item2.isHeader) return 1

            val item1Title: String = item1.getPortalItemTitle() ?: ""
            val item2Title: String = item2.getPortalItemTitle() ?: ""
            val item1Modified: Date? = item1.getPortalItemModifiedDate()
            val item2Modified: Date? = item2.getPortalItemModifiedDate()

            return if (item2Modified != null && item2Modified.compareTo(item1Modified!!) == 0) {
                item1Title.compareTo(item2Title, true)
            } else {
                if (item2Modified != null) {
                    item2Modified.compareTo(item1Modified!!)
                } else {
                    // TODO: not sure what is the best action when one of them is null
                    -1
                }
            }
        }
    }

    /**
     * Orders by title without regard to case, so "apple" comes before "Banana", and a missing
     * title becomes "" and sorts first. When titles are equal, the newer date comes first.
     */
    class TitleComparator : Comparator<PortalItemHelper> {
        override fun compare(item1: PortalItemHelper, item2: PortalItemHelper): Int {
            if (item1.isHeader) return -1
            if (item2.isHeader) return 1

            val item1Title: String = item1.getPortalItemTitle() ?: ""
            val item2Title: String = item2.getPortalItemTitle() ?: ""
            val item1Modified: Date? = item1.getPortalItemModifiedDate()
            val item2Modified: Date? = item2.getPortalItemModifiedDate()

            return if (item1Title.equals(item2Title, true)) {
                // equal title

                // compare date
                if (item2Modified != null) {
                    item2Modified.compareTo(item1Modified!!)
                } else {
                    // TODO: not sure what is the best action when one of them is null
                    -1
                }
            } else {
                item1Title.compareTo(item2Title, true)
            }
        }
    }

    /**
     * The class does not override equals, so this is a reference identity check.
     */
    fun areContentsTheSame(compareItem: PortalItemHelper): Boolean {
        return this == compareItem
    }

    /**
     * Items match when both group and id are equal, so the same portal item in two groups counts
     * as two different items.
     */
    fun areItemsTheSame(compareItem: PortalItemHelper): Boolean {
        return compareItem.groupKey == groupKey && getPortalItemId() == compareItem.getPortalItemId()
    }
}
