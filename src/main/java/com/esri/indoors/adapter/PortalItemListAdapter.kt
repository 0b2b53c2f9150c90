package com.esri.indoors.adapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.indoors.R
import com.esri.indoors.helpers.UIEvent
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.managers.PortalManager
import com.esri.indoors.models.PortalItemHelper
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import org.greenrobot.eventbus.EventBus
import java.io.InputStream

class PortalItemListAdapter {
  companion object {
    private val TAG = PortalItemListAdapter::class.java.simpleName
  }

  private object LogPortalItemError : (Exception) -> Unit {
    override fun invoke(error: Exception) {
      Log.e(TAG, "Cannot load portal item. (${error.message})")
    }
  }

  private object LogThumbnailError : (Exception) -> Unit {
    override fun invoke(error: Exception) {
      Log.e(TAG, "Cannot load portal item thumbnail. (${error.message})")
    }
  }

  private object DownloadPortalItemFunction : (PortalItem) -> Promise<InputStream, Exception> {
    override fun invoke(portalItem: PortalItem): Promise<InputStream, Exception> {
      return PortalManager.getInstance().getPortalItemDataStream(portalItem)
    }
  }

  /**
   * Forwards a failure to the deferred so anything waiting on its promise is rejected.
   */
  class DownloadRejectHandler(private val deferred: Deferred<InputStream, Exception>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
      deferred.reject(exception)
    }
  }
  
  inner class FileDownloadTask(val portalItemHelper: PortalItemHelper, val inputStream: InputStream) : () -> String {
    inner class ProgressCallback(val downloadSize: Long) : (Long) -> Unit {
      override fun invoke(progress: Long) {
        // Math.rint rounds ties to even, so 2500 of 4000 bytes gives 62.5 and reports 62, while
        // 1500 of 4000 gives 37.5 and reports 38.
        val progressValue = Math.rint(progress * 100.0 / downloadSize).toInt()

        updatePortalItemInList(portalItemHelper, progressValue, progress)
      }
    }
    
    override fun invoke(): String {
      // A null item size falls back to 1 so the progress callback always has a divisor.
      val downloadSize = portalItemHelper.portalItemSize ?: 1L

      return downloadFile(inputStream, portalItemHelper.portalItemId, portalItemHelper.mmpkFileName,
          ProgressCallback(downloadSize))
    }
  }

  inner class AskToCancelRunningDownloadsTask(private val portalItemHelper: PortalItemHelper) : Runnable {
    inner class OpenNewMapClickListener : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface, which: Int) {
        // Pending downloads are cancelled and the pending open id cleared before the chosen map
        // opens.
        clearAllDownloadPortalItemPromises()

        downloadToOpenItemId = null

        openDownloadedMap(portalItemHelper)
      }
    }
    
    override fun run() {
      val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).apply {
        setTitle(activity.getString(R.string.info))
        setMessage(activity.getString(R.string.map_list_open_new_map))
        setPositiveButton(activity.resources.getString(R.string.ok), OpenNewMapClickListener())
        setNegativeButton(activity.resources.getString(R.string.cancel), null)
      }
      
      builder.show()
    }
  }

  inner class DeleteMapPackageTask(private val portalItemHelper: PortalItemHelper, private val isCurrentMap: Boolean,
                                   private val itemId: String) : Runnable {
    inner class DeleteClickListener : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface, which: Int) {
        // The stored record and the list entry change only after the file is removed; otherwise
        // the list stays unchanged and an alert is shown.
        if (PortalManager.getInstance().clearSavedMapPackage(activity, itemId, portalItemHelper.mmpkFileName)) {
          PortalManager.getInstance().deletePortalItemByID(realm, itemId)

          // Online items stay listed and are refreshed in place; other items are dropped from the
          // list.
          if (portalItemHelper.isOnline) {
            updateNewPortalItemInList(portalItemHelper)
          }
          else {
            removeItem(portalItemHelper)
          }

          /* Check if current map package need to be cleared */
          if (isCurrentMap) {
            // Posted sticky so a subscriber that registers later still receives the clear request.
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
      val title = portalItemHelper.portalItemTitle ?: "this map package"
      val message_info = activity.getString(R.string.map_delete_mmpk)
      var message_info_2 = String.format(message_info, title)
      
      if (isCurrentMap) {
        // The in-use warning goes above the delete prompt, separated by a blank line.
        message_info_2 = activity.getString(R.string.map_in_use) + "\n\n" + message_info_2
      }
      
      val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert).apply {
        setTitle(activity.getString(R.string.info))
        setMessage(message_info_2)
        setPositiveButton(activity.resources.getString(R.string.delete), DeleteClickListener())
        setNegativeButton(activity.resources.getString(R.string.cancel), CancelClickListener())
        // Dismissal also fires on back press or an outside touch, which reach neither button
        // listener, so the list is refreshed in every case.
        setOnDismissListener(DismissListener())
      }
      
      builder.show()
    }
  }

  inner class DismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
      notifyDataSetChanged()
    }
  }
}
