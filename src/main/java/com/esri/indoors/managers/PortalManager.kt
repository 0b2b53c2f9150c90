/*
 * Keeps one shared portal session for the app and the on-device list of mobile map packages it can
 * open. Sign-in runs checkPortalAccess, then loads a Portal that sits in loadingPortal so
 * cancelAuthentication can stop it, then checks the Indoors subscription before the portal becomes
 * arcGISPortal. reloadPortalIfNeeded rebuilds that portal from the credential JSON and last portal
 * URL saved in preferences. Map listings come from a portal search when online or from Realm
 * records when not, and both paths check the .mmpk files in the files-dir mmpks folder to group
 * items and prune stale copies. ArcGIS futures and Realm async transactions are wrapped in
 * Kovenant promises, and fetched thumbnails go into an in-memory LRU cache that getBitmap reads
 * back.
 */
package com.esri.indoors.managers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.Spanned
import android.util.Log
import com.esri.arcgisruntime.io.RequestConfiguration
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalInfo
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryParameters
import com.esri.arcgisruntime.portal.PortalQueryResultSet
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.CertificateCredential
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.security.OAuthConfiguration
import com.esri.arcgisruntime.security.OAuthTokenCredential
import com.esri.indoors.R
import com.esri.indoors.adapter.PortalItemListAdapter
import com.esri.indoors.helpers.AppSharedPreferences
import com.esri.indoors.helpers.CustomAuthenticationChallengeHandler
import com.esri.indoors.helpers.LruBitmapCache
import com.esri.indoors.helpers.Utilities
import com.esri.indoors.indoorsModel.ReservationsLayer
import com.esri.indoors.locationTracking.LocationTrackingManager
import com.esri.indoors.models.DBPortalItem
import com.esri.indoors.models.PortalItemData
import com.esri.indoors.models.PortalItemHelper
import io.realm.Realm
import io.realm.exceptions.RealmException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.InputStream
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutionException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.successUi
import org.json.JSONArray
import org.json.JSONObject

/**
 * There is one instance, reached through instance or, from Java, sharedInstance(). The private
 * constructor leaves Holder as the only creator, so every caller shares the session fields below.
 */
class PortalManager private constructor() {
    companion object {
        /**
         * saveDataInPreferences keeps this exact string out of the remembered portal list. ArcGIS
         * Online detection elsewhere uses a looser substring test.
         */
        const val arcGISOnlineUrl = "https://www.arcgis.com"
        const val appClientId = "YOUR_CLIENT_ID"
        const val appRedirectUri = "arcgis-indoors://auth"
        /**
         * Suffix used to filter the mmpks folder and to complete bare file names into package
         * paths.
         */
        private const val MMPK_FILE_EXTENSION = ".mmpk"
        /**
         * Joins portal URL and user name in getMyPlacesId.
         */
        private const val UNIQUE_ID_SEPARATOR = "@"
        internal val TAG: String = PortalManager::class.java.simpleName

        /**
         * The lazy delegate creates the shared object on first access. The default lazy mode is
         * synchronized, so concurrent first reads get the same instance.
         */
        val instance: PortalManager by lazy { Holder.INSTANCE }
        /**
         * Renamed on the JVM because the instance property's getter already compiles to
         * getInstance(). Java code calls this as sharedInstance() on the companion.
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    internal object Holder {
        val INSTANCE = PortalManager()
    }

    /**
     * True while reloadPortalIfNeeded has a Portal load in flight. Later callers are parked in
     * isReloadingDefds instead of starting a second load.
     */
    private var isReloadingPortal = false
    /**
     * reloadPortalIfNeeded uses this activity for preferences, the network check and the challenge
     * handler. No reload happens while it is null.
     */
    internal var mainActivity: Activity? = null
    /**
     * Set by cancelAuthentication and cleared only by resetAuthenticationFlags, which the sign-in
     * paths call before each attempt.
     */
    var authenticationCancelled = false
    /**
     * Cleared together with authenticationCancelled by resetAuthenticationFlags.
     */
    var incorrectCertificateSelected = false
    private var lruBitmapCache: LruBitmapCache = LruBitmapCache()
    /**
     * Promises of callers that asked for a reload while one was running. Each one still pending
     * resolves true when that load finishes.
     */
    private val isReloadingDefds: MutableList<Deferred<Boolean, Exception>> = mutableListOf()

    /**
     * The portal that finished loading. A null value means reloadPortalIfNeeded will try to
     * rebuild it, and the online item query needs it set.
     */
    var arcGISPortal: Portal? = null
    /**
     * The portal currently being loaded or probed. cancelAuthentication cancels it, and
     * setLoadedPortal clears it.
     */
    internal var loadingPortal: Portal? = null
    /**
     * When set, isLoggedIn and getIndoorsUserInfo treat the user as signed in without a loaded
     * portal. clearCredentials resets it.
     */
    var noNetworkUser: String? = null
    var noNetworkPortalUrl: String? = null

    fun setMainActivity(activity: Activity?) {
        mainActivity = activity
    }

    fun clearMainActivity(activity: Activity?) {
        // Clears only when the same activity asks, so an activity that is going away cannot drop a
        // newer one that has already registered.
        if (mainActivity == activity) {
            mainActivity = null
        }
    }

    fun getPortalUrl(inputUrl: String): String {
        var url = inputUrl.replace("\\s".toRegex(), "")

        if (!url.startsWith("https://", true) &&
            !url.startsWith("http://", true)) {
            url = "https://$url"
        }

        return url
    }

    fun saveDataInPreferences(context: Context, credential: String, portalUrl: String) {
        // Stores the credential JSON and last portal first. The list update below is skipped for
        // the exact ArcGIS Online URL and for URLs already remembered, so the stored set only
        // grows with new portal URLs.
        AppSharedPreferences.setJsonUserCredential(context, credential)
        AppSharedPreferences.setLastUsedPortal(context, portalUrl)

        val portalList = AppSharedPreferences.getPortalList(context)
        if (!portalList.contains(portalUrl) && portalUrl != arcGISOnlineUrl) {
            // The preference set is copied before adding, so the stored value is replaced by a new
            // set rather than changed in place.
            val updatedPortalList = portalList.toMutableSet()
            updatedPortalList.add(portalUrl)
            AppSharedPreferences.setPortalList(context, updatedPortalList.toSet())
        }
    }

    // Restore credential from Shared Preferences
    fun restoreCredential(userCredential: String) {
        // The check is a case-insensitive search for refresh_token anywhere in the JSON. Both
        // branches then restore through the same credential cache call and differ only in how
        // failures are logged.
        if (isSavedCredentialOAuth(userCredential)) {
            restoreOAuthCredential(userCredential)
        } else {
            restoreUserCredential(userCredential)
        }
    }

    // Check if saved credential is OAuth
    private fun isSavedCredentialOAuth(userCredential: String): Boolean {
        return userCredential.contains("refresh_token", true)
    }

    // Restore OAuth credential
    private fun restoreOAuthCredential(userCredential: String) {
        try {
            // A malformed string throws and is only logged; no error reaches the caller.
            AuthenticationManager.CredentialCache.restoreFromJson(userCredential)
        } catch (e: Exception) {
            Log.e("restoreOAuthCredential", e.message.toString())
        }
    }

    // Restore user credential
    private fun restoreUserCredential(userCredential: String) {
        try {
            AuthenticationManager.CredentialCache.restoreFromJson(userCredential)
        } catch (e: Exception) {
            Log.e(TAG, "restoreUserCredential - ${e.message}")
        }
    }

    // Get the first credential stored in the credential cache
    internal fun getUserCredentialFromCache(): Credential? {
        var credential: Credential? = null

        try {
            // The cache serialises to a JSON array of entries whose credential field is itself a
            // JSON string. Only entry 0 is decoded, and an empty array or missing field lands in
            // the catch and yields null.
            val credentialsArray =
                JSONArray(AuthenticationManager.CredentialCache.toJson())
            val credentials = credentialsArray.getJSONObject(0)
            credential = Credential.fromJson(credentials.get("credential") as String)
        } catch (e: Exception) {
            Log.e(TAG, "getUserCredentialFromCache ${e.message}")
        }
        return credential
    }

    // Get a stored credential
    fun getUserCredential(credentialArray: String): Credential? {
        var credential: Credential? = null
        try {
            // Same decoding as getUserCredentialFromCache, but on a caller-supplied array and with
            // failures discarded silently.
            val credArray = JSONArray(credentialArray)
            val credentials = credArray.getJSONObject(0)
            credential = Credential.fromJson(credentials.get("credential") as String)
        } catch (ignored: Exception) {
        }

        return credential
    }

    // Get username from credential cache
    fun getUserNameFromCredentialCache(context: Context): String? {
        var username: String? = null
        val credentialStr = AppSharedPreferences.getJsonUserCredential(context)

        // Reading the name also restores the saved credential into the credential cache. Null or
        // empty preferences return null without touching the cache.
        if (!credentialStr.isNullOrEmpty()) {
            restoreCredential(credentialStr)
            username = getUsernameFromCredential(credentialStr)
        }

        return username
    }

    // Query our portal for mobile map packages tagged with "ArcGIS Indoors"
    internal fun queryPortalForMapPackages(portal: Portal?): Promise<List<PortalItem>, Exception> {
        val promise = deferred<List<PortalItem>, Exception>()

        // Rejects instead of throwing, so callers can treat a missing portal like any other failed
        // query.
        if (portal == null) {
            promise.reject(Exception("Portal must not be null."))
            return promise.promise
        }

        val queryParams = PortalQueryParameters()

        // Example: for an ArcGIS Online portal with organisation id abc the final query is
        // tags:"ArcGIS Indoors" orgid:abc. Other portals search by tag only.
        val query = StringBuilder("tags:\"ArcGIS Indoors\"")
        val portalInfo = portal.portalInfo
        val orgId = portalInfo?.organizationId

        if (isArcGISOnlinePortal(portal)) {
            if (!orgId.isNullOrEmpty()) {
                query.append(" orgid:$orgId")
            }
        }

        // Restricts the search to mobile map package items combined with the text query built
        // above.
        queryParams.setQuery(mutableListOf(PortalItem.Type.MOBILE_MAP_PACKAGE), null, null, query.toString())

        if (portal.portalInfo != null) {
            // Public content is searched only when the portal info allows it.
            queryParams.setCanSearchPublic(portal.portalInfo.isCanSearchPublic)
        }

        queryParams.sortField = "modified"
        queryParams.sortOrder = PortalQueryParameters.SortOrder.DESCENDING
        // Sorts newest-modified first with a cap of 100. Only the results of this first page are
        // passed on; no further pages are requested.
        queryParams.limit = 100

        // Execute the query
        doQueryPortal(portal, queryParams)
            .success { resultSet -> promise.resolve(resultSet.results) }
            .fail { promise.reject(it) }

        return promise.promise
    }

    internal fun doQueryPortal(portal: Portal, queryParameters: PortalQueryParameters): Promise<PortalQueryResultSet<PortalItem>, Exception> {
        val promise = deferred<PortalQueryResultSet<PortalItem>, Exception>()

        // Query portal
        val future = portal.findItemsAsync(queryParameters)
        // The done listener runs after the future completes, so get() returns or throws at once.
        // Any failure becomes a rejection.
        future.addDoneListener {
            try {
                promise.resolve(future.get())
            } catch (e: Exception) {
                promise.reject(e)
            }
        }

        return promise.promise
    }

    // Get a list of portal items from either the portal or Realm
    fun selectPortalItems(context: Context?, realm: Realm?, networkConnectionAvailable: Boolean): Promise<List<PortalItemHelper>, Exception> {
        val promise = deferred<List<PortalItemHelper>, Exception>()

        // alwaysUi runs on the UI thread whether the reload resolved or failed. The branch reads
        // arcGISPortal afresh, so a portal rebuilt by the reload is used.
        reloadPortalIfNeeded().alwaysUi {
            val portal = arcGISPortal
            if (networkConnectionAvailable && portal != null) {
                // Online results are grouped and stored on the UI thread. The database path runs
                // when offline or when no portal could be loaded, and only that path appends the
                // hint entry.
                queryPortalForMapPackages(portal)
                    .successUi { portalItems ->
                        promise.resolve(makePortalItemHelperListAndStoreIfMissing(context, realm, true, portalItems))
                    }
                    .fail { promise.reject(it) }
            } else {
                selectPortalItemsFromDB(context, realm, networkConnectionAvailable)
                    .success { promise.resolve(it) }
                    .fail { promise.reject(it) }
            }
        }

        return promise.promise
    }

    // Return the group that the portal item belongs to
    fun getPortalItemMapGroup(context: Context?, portalItemId: String, mmpkFileName: String?): PortalItemListAdapter.MapGroup {
        // Without a context neither preferences nor files can be checked, so the item is treated
        // as online only.
        if (context == null) {
            return PortalItemListAdapter.MapGroup.ONLINE
        }
        val savedPortalItemId = AppSharedPreferences.getMapItemId(context)
        val currentItem = portalItemId == savedPortalItemId
        val onDevice = isMobileMapPackageOnDevice(context, mmpkFileName)

        // Example: a package file exists and its id equals the saved map id, giving CURRENT. A
        // file for another id gives DEVICE. No file gives ONLINE whatever the saved id.
        return when {
            onDevice && currentItem -> PortalItemListAdapter.MapGroup.CURRENT
            onDevice -> PortalItemListAdapter.MapGroup.DEVICE
            else -> PortalItemListAdapter.MapGroup.ONLINE
        }
    }

    // Create a list of PortalItemHelper objects from a list of PortalItems
    // Stores the object in Realm if it has been downloaded to the device
    internal fun makePortalItemHelperListAndStoreIfMissing(context: Context?, realm: Realm?, isOnline: Boolean, portalItems: List<PortalItem>) : List<PortalItemHelper> {
        val portalItemHelperList = mutableListOf<PortalItemHelper>()
        // The folder is listed once and the list is shared by every item. getFileNameForItem may
        // delete older duplicates from disk, though they stay in this list.
        val existingFiles = getMmpksFolderFileList(context)

        for (portalItem in portalItems) {
            val fileName: String? = getFileNameForItem(context, portalItem.itemId, existingFiles)
            val itemId: String = portalItem.itemId
            val portalItemMapGroup = getPortalItemMapGroup(context, itemId, fileName)
            val portalItemHelper = PortalItemHelper(portalItem, portalItemMapGroup.ordinal, isOnline)
            portalItemHelper.mmpkFileName = fileName
            if (portalItemMapGroup != PortalItemListAdapter.MapGroup.ONLINE) {
                // Only items on the device are saved. The null argument selects the Bitmap?
                // overload, which leaves any stored thumbnail unchanged. The returned promise is
                // not awaited.
                storePortalItem(realm, portalItemHelper, null)
            }
            portalItemHelperList.add(portalItemHelper)
        }

        return portalItemHelperList
    }

    // Login to ArcGIS Portal
    fun loginToPortal(activityContext: Activity, portalUrl: String, loginRequired: Boolean, context: Context): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()

        // Cancel any previous portal authentication sessions
        cancelAuthentication()

        // Blanks the saved tracking service URL, so getLocationTrackingServiceUrl returns null
        // until setLoadedPortal writes the new portal's value.
        AppSharedPreferences.setPortalTrackingServiceUrl(context, "")
        resetAuthenticationFlags()

        // Create an authentication handler to respond to OAuth or certificate challenges
        setAuthenticationHandler(portalUrl, activityContext)

        // accessChecked is true when login is required or anonymous loading worked. The portal
        // requires login when loginRequired is set or anonymous access failed. Example:
        // loginRequired false and a failed anonymous probe give Portal(url, true).
        checkPortalAccess(portalUrl, loginRequired, context)
            .successUi { accessChecked ->
                val portal = Portal(portalUrl, loginRequired || !accessChecked)
                // Recorded so cancelAuthentication can cancel this load and close an open
                // credential dialog.
                loadingPortal = portal
                portal.addDoneLoadingListener {
                    if (portal.loadStatus == LoadStatus.LOADED) {
                        portalDoneLoading(portal, context, activityContext, promise)
                    } else {
                        // Any load failure drops cached credentials and the offline user before
                        // rejecting with the SDK's load error when one exists.
                        clearCredentials()
                        promise.reject(portal.loadError ?: Exception("Unable to load portal."))
                    }
                }
                portal.loadAsync()
            }
            .fail {
                clearCredentials()
                promise.reject(it)
            }

        return promise.promise
    }

    // Authenticate at ArcGIS Portal
    fun authenticateAtPortal(portalUrl: String, loginRequired: Boolean, context: Context, activity: Activity): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()

        // Cancel any previous portal authentication sessions
        cancelAuthentication()

        AppSharedPreferences.setPortalTrackingServiceUrl(context, "")
        // Unlike loginToPortal, this starts from an empty credential cache, so the portal load
        // cannot reuse a previously restored credential.
        AuthenticationManager.CredentialCache.clear()
        resetAuthenticationFlags()

        // Create an authentication handler to respond to OAuth or certificate challenges
        setAuthenticationHandler(portalUrl, activity)

        checkPortalAccess(portalUrl, loginRequired, context)
            .successUi { accessChecked ->
                val portal = Portal(portalUrl, loginRequired || !accessChecked)
                loadingPortal = portal
                portal.addDoneLoadingListener {
                    if (portal.loadStatus == LoadStatus.LOADED) {
                        portalDoneLoading(portal, context, activity, promise)
                    } else {
                        clearCredentials()
                        promise.reject(portal.loadError ?: Exception("Unable to load portal."))
                    }
                }
                portal.loadAsync()
            }
            .fail {
                clearCredentials()
                promise.reject(it)
            }

        return promise.promise
    }

    // Reloads the portal if the arcGISPortal is null
    fun reloadPortalIfNeeded(): Promise<Boolean, Exception> {
        val promise = deferred<Boolean, Exception>()

        // Resolves false when a portal is already current. It resolves true after any reload
        // attempt or when none could be started, so true does not mean the portal loaded; callers
        // must check arcGISPortal.
        if (arcGISPortal != null) {
            promise.resolve(false)
            return promise.promise
        }

        // A reload needs a live activity and network access. Otherwise it falls through and
        // resolves true without loading.
        mainActivity?.let { localActivity ->
            if (!localActivity.isFinishing && !localActivity.isDestroyed && Utilities.isNetworkAvailable(localActivity)) {
                // Second and later callers during a reload wait for the running load instead of
                // starting another.
                if (isReloadingPortal) {
                    isReloadingDefds.add(promise)
                    return promise.promise
                }

                isReloadingPortal = true

                // Missing preferences become empty strings. With no saved credential,
                // getUserCredential returns null and the portal is built without requiring login.
                val userCredential = AppSharedPreferences.getJsonUserCredential(localActivity) ?: ""
                val portalUrl = AppSharedPreferences.getLastUsedPortal(localActivity) ?: ""

                restoreCredential(userCredential)
                val user: Credential? = getUserCredential(userCredential)
                val isUserCredentialSet = user != null
                setAuthenticationHandler(portalUrl, localActivity)

                val portal = Portal(portalUrl, isUserCredentialSet)
                // A named object is used so the listener can remove itself by reference once it
                // has run.
                portal.addDoneLoadingListener(object : Runnable {
                    override fun run() {
                        isReloadingPortal = false

                        portal.removeDoneLoadingListener(this)
                        if (portal.loadStatus == LoadStatus.LOADED) {
                            // Failure is not reported as a rejection: the credential cache is
                            // cleared, the cause is logged, and waiters still resolve with true.
                            setLoadedPortal(portal, localActivity, localActivity)
                        } else {
                            AuthenticationManager.CredentialCache.clear()
                            Log.w(TAG, "Unable to reload portal: ${portal.loadError?.cause?.message}")
                        }

                        promise.resolve(true)

                        // Only promises not yet done are resolved, so one settled by an earlier
                        // reload is not resolved twice.
                        isReloadingDefds.forEach { defd ->
                            if (!defd.promise.isDone()) {
                                defd.resolve(true)
                            }
                        }
                    }
                })

                // Load the portal asynchronously
                portal.loadAsync()

                return promise.promise
            }
        }

        promise.resolve(true)

        return promise.promise
    }

    // Cancel portal authentication
    fun cancelAuthentication() {
        // The field is cleared before cancelling, so a second call finds null and does nothing.
        val portal = loadingPortal
        loadingPortal = null

        if (portal != null) {
            authenticationCancelled = true
            portal.cancelLoad()
            // Only the app's own handler type has closeCredentialDialog. Any other installed
            // handler is left alone.
            val authenticationHandler = AuthenticationManager.getAuthenticationChallengeHandler()
            if (authenticationHandler is CustomAuthenticationChallengeHandler) {
                authenticationHandler.closeCredentialDialog()
            }
        }
    }

    fun getUserThumbnail(user: PortalUser?): Promise<String, Exception> {
        val promise = deferred<String, Exception>()

        // A null user or a user without a thumbnail file resolves with an empty key rather than
        // failing.
        if (user?.thumbnailFileName == null) {
            promise.resolve("")
            return promise.promise
        }

        val thumbnailFuture = user.fetchThumbnailAsync()
        thumbnailFuture.addDoneListener(object : Runnable {
            override fun run() {
                try {
                    val thumbnailData = thumbnailFuture.get()
                    // Empty data and data that BitmapFactory cannot decode are rejected with
                    // separate messages. Only the two listed exception types are caught.
                    if (thumbnailData != null && thumbnailData.isNotEmpty()) {
                        val thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.size)
                        if (thumbnail != null) {
                            // Cached under the fixed key user.thumbnail, which is also the
                            // resolved value to pass to getBitmap. A later user's thumbnail
                            // overwrites it.
                            lruBitmapCache.addBitmapToMemoryCache("user.thumbnail", thumbnail)
                            promise.resolve("user.thumbnail")
                        } else {
                            promise.reject(Exception("Thumbnail not converted to bitmap."))
                        }
                    } else {
                        promise.reject(Exception("Thumbnail data is empty."))
                    }
                } catch (e: InterruptedException) {
                    promise.reject(e)
                } catch (e: ExecutionException) {
                    promise.reject(e)
                }
            }
        })

        return promise.promise
    }

    fun getPortalItemThumbnail(portalItem: PortalItem?): Promise<Pair<Bitmap, ByteArray>, Exception> {
        val promise = deferred<Pair<Bitmap, ByteArray>, Exception>()

        // Unlike the user thumbnail, a missing thumbnail here is a rejection.
        if (portalItem?.thumbnailFileName == null) {
            promise.reject(Exception("Thumbnail filename not set."))
            return promise.promise
        }

        val thumbnailFuture = portalItem.fetchThumbnailAsync()
        thumbnailFuture.addDoneListener(object : Runnable {
            override fun run() {
                try {
                    val thumbnailData = thumbnailFuture.get()
                    if (thumbnailData != null && thumbnailData.isNotEmpty()) {
                        val thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.size)
                        if (thumbnail != null) {
                            // Keyed by item id, so clearSavedMapPackage can evict it. The raw
                            // bytes are returned too, ready for the ByteArray overload of
                            // storePortalItem.
                            lruBitmapCache.addBitmapToMemoryCache(portalItem.itemId, thumbnail)
                            promise.resolve(Pair(thumbnail, thumbnailData))
                        } else {
                            promise.reject(Exception("Thumbnail not converted to bitmap."))
                        }
                    } else {
                        promise.reject(Exception("Thumbnail data is empty."))
                    }
                } catch (e: InterruptedException) {
                    promise.reject(e)
                } catch (e: ExecutionException) {
                    promise.reject(e)
                }
            }
        })

        return promise.promise
    }

    fun getPortalThumbnail(portalInfo: PortalInfo?): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()

        if (portalInfo == null) {
            promise.reject(Exception("Portal info not set."))
            return promise.promise
        }

        val thumbnailFuture = portalInfo.fetchPortalThumbnailAsync()
        thumbnailFuture.addDoneListener(object : Runnable {
            override fun run() {
                try {
                    val thumbnailData = thumbnailFuture.get()
                    if (thumbnailData != null && thumbnailData.isNotEmpty()) {
                        val thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.size)
                        if (thumbnail != null) {
                            // Keyed by portal name. The promise carries no value, so callers read
                            // the image back with getBitmap using the same name.
                            lruBitmapCache.addBitmapToMemoryCache(portalInfo.portalName, thumbnail)
                            promise.resolve()
                        } else {
                            promise.reject(Exception("Thumbnail not converted to bitmap."))
                        }
                    } else {
                        promise.reject(Exception("Thumbnail data is empty."))
                    }
                } catch (e: InterruptedException) {
                    promise.reject(e)
                } catch (e: ExecutionException) {
                    promise.reject(e)
                }
            }
        })

        return promise.promise
    }

    fun getBitmap(key: String): Bitmap? {
        // Returns null for a key never cached or already evicted by the LRU limit.
        return lruBitmapCache.getBitmapFromMemCache(key)
    }

    fun getPortalItemDataStream(portalItem: PortalItem): Promise<InputStream, Exception> {
        val promise = deferred<InputStream, Exception>()

        val dataFuture = portalItem.fetchDataAsync()
        dataFuture.addDoneListener {
            try {
                // Resolves with the open stream from the portal; reading and closing it is left to
                // the caller.
                promise.resolve(dataFuture.get())
            } catch (e: Exception) {
                promise.reject(e)
            }
        }

        return promise.promise
    }

    fun loadPortalItem(portalItem: PortalItem): Promise<PortalItem, Exception> {
        val promise = deferred<PortalItem, Exception>()

        // The listener is added before loadAsync so the result is caught however quickly loading
        // completes.
        portalItem.addDoneLoadingListener {
            if (portalItem.loadStatus == LoadStatus.LOADED) {
                promise.resolve(portalItem)
            } else {
                promise.reject(portalItem.loadError ?: Exception("Portal item not loaded."))
            }
        }
        portalItem.loadAsync()

        return promise.promise
    }

    private fun createMmpkFolder(context: Context?): String? {
        return Utilities.createFolder(getMmpkFolderPath(context))
    }

    private fun getMmpkFolderPath(context: Context?): String? {
        // All packages live in one folder named mmpks under the app files directory, as resolved
        // by Utilities.
        return Utilities.getFolderInFilesDir(context, "mmpks")
    }

    private fun getMmpksFolderFileList(context: Context?): List<File> {
        val mmpkFolderPath = getMmpkFolderPath(context)
        if (mmpkFolderPath != null) {
            val mmpksFolder = File(mmpkFolderPath)
            return when {
                // Only names ending in .mmpk are returned. A null path, an absent folder or a null
                // listing all give an empty list.
                mmpksFolder.exists() -> mmpksFolder.listFiles(FileFilter { file -> file.name.endsWith(MMPK_FILE_EXTENSION) })?.toList()
                else -> null
            } ?: emptyList()
        }

        return emptyList()
    }

    fun createMobileMapPackageFilePath(context: Context?, filename: String): String? {
        // Example: "abc" becomes "<mmpks folder>/abc.mmpk". A name already containing .mmpk
        // anywhere is kept as is.
        val mobileMapPackageName = if (filename.contains(MMPK_FILE_EXTENSION)) {
            filename
        } else {
            filename + MMPK_FILE_EXTENSION
        }
        // The folder path comes from createMmpkFolder; when that gives null, no path is returned.
        val downloadFolderPath = createMmpkFolder(context)

        return when {
            downloadFolderPath != null -> downloadFolderPath + File.separator + mobileMapPackageName
            else -> null
        }
    }

    // Returns the name of the newest file for the item and deletes older copies
    fun getFileNameForItem(context: Context?, itemId: String?, listOfFiles: List<File>? = null): String? {
        // A supplied list avoids rescanning the folder; otherwise the folder is listed here.
        val foundFiles = listOfFiles ?: getMmpksFolderFileList(context)
        var fileName: String? = null

        if (!itemId.isNullOrBlank()) {
            var matchingFile: File? = null
            // Matching is by name prefix, so every file whose name begins with the id counts as a
            // copy of that item.
            foundFiles.forEach { file ->
                if (file.name.startsWith(itemId)) {
                    val oldFile = matchingFile
                    if (oldFile == null) {
                        matchingFile = file
                    } else if (oldFile.lastModified() < file.lastModified()) {
                        matchingFile = file

                        try {
                            oldFile.delete()
                        } catch (e: Exception) {
                        }
                    } else {
                        try {
                            file.delete()
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            // Returned without extension. The result is null for a blank id or when no file
            // matches.
            fileName = matchingFile?.nameWithoutExtension
        }

        return fileName
    }

    fun isMobileMapPackageOnDevice(context: Context?, filename: String?): Boolean {
        return if (!filename.isNullOrBlank()) {
            // Blank names are reported absent without touching the file system.
            areAnyMobilePackagesOnDevice(context, listOf(filename))
        } else {
            false
        }
    }

    fun areAnyMobilePackagesOnDevice(context: Context?, fileNames: List<String>): Boolean {
        // Each name is turned into a full package path. Names whose path cannot be built are
        // dropped before the existence check, so an empty input gives false.
        val mobileMapPackageFileList = fileNames.map { createMobileMapPackageFilePath(context, it) }
        val mobileMapPackageFiles = mobileMapPackageFileList.mapNotNull { if (it.isNullOrEmpty()) null else File(it) }
        return mobileMapPackageFiles.any { it.exists() }
    }

    fun getMobileMapPackageOnDeviceModifiedDate(context: Context?, filename: String): Long? {
        var modifiedDate: Long? = null

        try {
            val filePath = createMobileMapPackageFilePath(context, filename)
            val file = File(filePath ?: "")
            // File.lastModified returns 0 for a missing file, so an absent package gives 0 rather
            // than null. Null only follows an exception.
            modifiedDate = file.lastModified()
        } catch (e: Exception) {
            Log.e(TAG, "Could not check modified date for $filename: ${e.message}")
        }

        return modifiedDate
    }

    // Delete map package from device and thumbnail from cache
    fun clearSavedMapPackage(context: Context, itemId: String, filename: String? = null, removeOtherMmpksWithSameItemId: Boolean = true): Boolean {
        var result = false

        // Delete mobile map package from device
        if (!filename.isNullOrBlank()) {
            // The named file is removed first. When a filename is given, its delete result becomes
            // the return value.
            val filePath = createMobileMapPackageFilePath(context, filename)
            if (!filePath.isNullOrBlank()) {
                try {
                    result = File(filePath).delete()
                    Log.d(TAG, "clearSavedMapPackage: Removed file $filename")
                } catch (e: Exception) {
                    result = false
                }
            }
        }

        // Delete thumbnail from cache
        if (itemId.isNotBlank()) {
            // Evicts the thumbnail that getPortalItemThumbnail cached under the item id.
            lruBitmapCache.removeBitmapFromMemCache(itemId)

            if (removeOtherMmpksWithSameItemId) {
                val existingFiles = getMmpksFolderFileList(context)
                var removalResult = false

                // Removes every package whose name begins with the item id, including the one
                // already deleted above if it is still listed.
                for (file: File in existingFiles) {
                    if (file.name.startsWith(itemId)) {
                        try {
                            removalResult = file.delete()
                            Log.d(TAG, "clearSavedMapPackage: Removed file ${file.name}")
                        } catch (e: Exception) {
                        }
                    }
                }
                // Example: with no filename and two matching files, the result is the delete
                // result of the last file tried. With a filename, the result of deleting that file
                // is kept.
                result = if (filename.isNullOrBlank()) {
                    removalResult
                } else {
                    result
                }
            }
        }

        // Remove modified timestamp from preferences
        AppSharedPreferences.removeMapModifiedTimestamp(context, itemId)

        return result
    }

    fun deleteMmpkCopies(context: Context?, itemId: String?, keepFilename: String?) {
        // Blank ids return early, since an empty prefix would match every package.
        if (itemId.isNullOrBlank()) {
            return
        }
        val existingFiles = getMmpksFolderFileList(context)
        // Both forms of the kept name are protected. Example: keepFilename abc_2 spares abc_2.mmpk
        // and deletes abc.mmpk for item abc.
        val keepFilenameWithExtension = "$keepFilename$MMPK_FILE_EXTENSION"

        for (file: File in existingFiles) {
            if (file.name.startsWith(itemId) &&
                file.name != keepFilename &&
                file.name != keepFilenameWithExtension) {
                try {
                    file.delete()
                    Log.d(TAG, "deleteMmpkCopies: Removed file ${file.name}")
                } catch (e: Exception) {
                }
            }
        }
    }

    fun hasFileCorrectSize(context: Context?, size: Long, filename: String): Boolean {
        var correctFilePresent = false
        val filePath = createMobileMapPackageFilePath(context, filename)

        if (filePath != null) {
            val file = File(filePath)
            // Compares the exact byte count, so a shorter or longer file counts as incorrect.
            correctFilePresent = file.exists() && file.length() == size

            if (!correctFilePresent) {
                Log.d(TAG, "Incorrect file exists: ${file.exists()} -> sizes: ${file.length()} - $size")
            }
        }

        return correctFilePresent
    }

    val isLoggedIn: Boolean get() {
        // True with a credential on the loaded portal or with an offline user name. An anonymous
        // loaded portal counts as not logged in.
        return arcGISPortal?.credential != null || noNetworkUser != null
    }

    fun getToken(portalUrl: String? = null): String? {
        var token: String? = null
        var portalMatches = false

        if (!portalUrl.isNullOrBlank()) {
            try {
                val portalPathAndHost = Uri.parse(arcGISPortal?.getUri())
                val portalToCompare = Uri.parse(portalUrl)
                val host = portalPathAndHost.host?.lowercase(Locale.US)
                val otherHost = portalToCompare.host?.lowercase(Locale.US)
                val path = portalPathAndHost.path?.lowercase(Locale.US)
                val otherPath = portalToCompare.path?.lowercase(Locale.US)
                portalMatches = host == otherHost && path == otherPath
            } catch (ignored: Exception) {
            }
        } else {
            portalMatches = true
        }

        if (portalMatches) {
            // Only OAuth credentials yield a token. Other credential types, or no portal, give
            // null.
            token = (arcGISPortal?.credential as? OAuthTokenCredential)?.accessToken
        }

        return token
    }

    // Sets the portal after its done loading
    internal fun setLoadedPortal(portal: Portal, context: Context, activity: Activity) {
        // Clearing loadingPortal first stops a later cancelAuthentication from cancelling the
        // portal that is now current.
        loadingPortal = null
        arcGISPortal = portal

        // A portal without a location tracking helper stores an empty URL, which
        // getLocationTrackingServiceUrl reports as null.
        val locationTrackingServiceUrl = arcGISPortal?.portalInfo?.helperServices?.locationTrackingService ?: ""
        AppSharedPreferences.setPortalTrackingServiceUrl(context, locationTrackingServiceUrl)
        LocationTrackingManager.instance.initWithPortal(activity, context)
    }

    // Checks the Indoors license of the loaded portal and sets it as the current portal
    internal fun portalDoneLoading(portal: Portal, context: Context, activity: Activity, deferred: Deferred<Unit, Exception>) {
        // The portal becomes current only after the license check passes. An unlicensed portal
        // rejects the login and leaves arcGISPortal unchanged.
        // PortalDoneLoadingHandler also restores the saved Microsoft 365 account; it resolves with Unit
        @Suppress("UNCHECKED_CAST")
        isPortalLicensedForIndoors(portal)
            .success(PortalDoneLoadingHandler(this, portal, context, activity, deferred as Deferred<Any, Exception>))
            .fail { deferred.reject(it) }
    }

    private fun checkPortalAccess(portalUrl: String, loginRequired: Boolean, context: Context): Promise<Boolean, Exception> {
        val promise = deferred<Boolean, Exception>()

        // When login is required, no anonymous probe is made. Otherwise the probe's result is
        // passed on, and the probe never rejects.
        val accessPromise = if (loginRequired) {
            deferred<Boolean, Exception>()
                .apply { resolve(true) }
                .promise
        } else {
            isAnonymousAccessAvailable(portalUrl)
        }
        accessPromise.success { promise.resolve(it) }
            .fail { promise.reject(it) }

        return promise.promise
    }

    // Check if anonymous access is allowed at this portal
    private fun isAnonymousAccessAvailable(portalUrl: String): Promise<Boolean, Exception> {
        val promise = deferred<Boolean, Exception>()
        // Challenges are switched off on this probe, so a secured portal fails to load instead of
        // prompting. The result is whether it loaded.
        val portal = Portal(portalUrl, false)
        // Stored so cancelAuthentication can stop the probe too.
        loadingPortal = portal

        val configuration = RequestConfiguration()
        configuration.setIssueAuthenticationChallenge(false)
        portal.requestConfiguration = configuration
        portal.addDoneLoadingListener {
            promise.resolve(portal.loadStatus == LoadStatus.LOADED)
        }
        portal.loadAsync()

        return promise.promise
    }

    // Determine if the current portal is ArcGIS Online
    val isArcGISOnlinePortal: Boolean get() {
        return isArcGISOnlinePortal(arcGISPortal)
    }

    // Determine if supplied portal is ArcGIS Online
    private fun isArcGISOnlinePortal(portal: Portal?): Boolean {
        return isArcGISOnlinePortal(portal?.uri)
    }

    // Determine if supplied portal url is ArcGIS Online
    private fun isArcGISOnlinePortal(portalUrl: String?): Boolean {
        // Any URL containing arcgis.com in any case counts. A null URL is false.
        return portalUrl?.contains("arcgis.com", true) ?: false
    }

    // Check if we have a portal connection and whether the portal has an Indoors license
    private fun isPortalLicensedForIndoors(portal: Portal?): Promise<Boolean, Exception> {
        val promise = deferred<Boolean, Exception>()

        if (portal == null) {
            Log.e(TAG, "Could not check for the Indoors license: No portal was loaded")
            promise.reject(Exception("No portal was loaded"))
            return promise.promise
        }

        // The already loaded portal is marked as loading again, so cancelAuthentication during the
        // licence check still reaches it until loadingPortal is cleared.
        loadingPortal = portal

        checkIndoorsLicense(portal)
            .success { promise.resolve(it) }
            .fail { promise.reject(it) }

        return promise.promise
    }

    // Check if portal has an ArcGIS Indoors "indoors" license
    private fun checkIndoorsLicense(portal: Portal): Promise<Boolean, Exception> {
        val promise = deferred<Boolean, Exception>()
        val portalUrl = portal.uri
        // self is used when the portal info has no organisation id.
        val organizationId = portal.portalInfo?.organizationId ?: "self"

        // e.g. <portal>/sharing/rest/portals/<org_id>/subscriptioninfo?f=json
        val queryUri = Uri.parse(portalUrl).buildUpon().appendEncodedPath("sharing/rest/portals/${organizationId}/subscriptioninfo").appendQueryParameter("f", "json").build()

        val future = portal.sendRequestAsync(queryUri.toString())
        future.addDoneListener(object :Runnable {
            override fun run() {
                try {
                    var isIndoorsLicenseActive = false
                    val infoJson = future.get()

                    // These all resolve false rather than rejecting: an empty response, an
                    // orgCapabilities array without an entry whose id is indoors, or a status
                    // other than blank or active.
                    if (infoJson.isNotEmpty()) {
                        // get the "indoors" json object in the array contained under the "orgCapabilities" json label
                        val subscriptionInfo = JSONObject(infoJson)
                        val indoorsObject = subscriptionInfo.optJSONArray("orgCapabilities")?.let { orgCapabilities ->
                            0.until(orgCapabilities.length())
                                .map { index -> orgCapabilities.optJSONObject(index) }
                                .find { it?.optString("id") == "indoors" }
                        }
                        if (indoorsObject != null) {
                            // a blank status or a status of "active" means we are OK to proceed
                            val status = indoorsObject.optString("status").lowercase(Locale.US)
                            isIndoorsLicenseActive = (status.isNullOrBlank() || status == "active")
                        }
                    }

                    // Credentials are dropped for ArcGIS Online only. Other portals keep them even
                    // when unlicensed.
                    if (!isIndoorsLicenseActive && isArcGISOnlinePortal(portal)) {
                        // clear credentials for unlicensed ArcGIS Online portals
                        clearCredentials()
                    }
                    promise.resolve(isIndoorsLicenseActive)
                } catch (e: Exception) {
                    Log.e(TAG, "Could not check for the Indoors license: ${e.message}")
                    if (isArcGISOnlinePortal(portal)) {
                        // clear credentials for ArcGIS Online portals whose license could not be checked
                        clearCredentials()
                    }
                    promise.reject(e)
                }
            }
        })

        return promise.promise
    }

    private fun findAllPortalItems(realm: Realm): List<DBPortalItem> {
        // Live results bound to the passed Realm, used here inside that instance's transaction.
        return realm.where(DBPortalItem::class.java).findAll()
    }

    fun deletePortalItemByID(realm: Realm?, portalItemID: String?): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()
        if (portalItemID == null) {
            promise.reject(Exception("Portal itemId not set."))
            return promise.promise
        }
        if (realm == null) {
            promise.reject(Exception("realm not set."))
            return promise.promise
        }

        try {
            // The delete runs on a Realm background thread and the callbacks report back. A throw
            // while starting the transaction is caught below.
            realm.executeTransactionAsync(
                Realm.Transaction { localRealm ->
                    localRealm.where(DBPortalItem::class.java)
                        .equalTo("portalItemID", portalItemID)
                        .findAll()
                        .deleteAllFromRealm()
                },
                Realm.Transaction.OnSuccess { promise.resolve() },
                Realm.Transaction.OnError { error ->
                    promise.reject(Exception("Failed to delete portal item $portalItemID : ${error.message}"))
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete portal item $portalItemID : ${e.message}")

            // Avoids rejecting a promise that a callback has already settled.
            if (!promise.promise.isDone()) {
                val errMsg = "Failed to delete portal item $portalItemID : ${e.message}"
                promise.reject(Exception(errMsg))
            }
        }

        return promise.promise
    }

    fun storePortalItem(realm: Realm?, portalItemHelper: PortalItemHelper, thumbnail: ByteArray): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()

        if (realm == null) {
            val errMsg = "Failed to store portal item ${portalItemHelper.portalItemId}: Realm is null."
            Log.e(TAG, errMsg)
            promise.reject(Exception(errMsg))
            return promise.promise
        }

        // Upserts by portalItemID: an existing record is updated, otherwise a new one is created
        // and copied in.
        realm.executeTransactionAsync(object: Realm.Transaction {
            override fun execute(localRealm: Realm) {
                // A missing id throws inside the transaction, which aborts it and reaches OnError
                // as a rejection.
                val portalItemId = portalItemHelper.portalItemId ?: throw RealmException("Portal itemId not set.")
                var dbPortalItem = localRealm.where(DBPortalItem::class.java)
                    .equalTo("portalItemID", portalItemId)
                    .findFirst()

                if (dbPortalItem == null) {
                    dbPortalItem = DBPortalItem().apply {
                        portalItemID = portalItemId
                    }
                }

                dbPortalItem.let {
                    it.title = portalItemHelper.portalItemTitle
                    // The portal URL is read from arcGISPortal when the transaction runs, not when
                    // the call is made.
                    it.portalUrl = arcGISPortal?.uri
                    it.modifiedTime = portalItemHelper.portalItemModifiedDate
                    it.size = portalItemHelper.portalItemSize
                    // This overload always overwrites the stored thumbnail with the given bytes.
                    it.thumbnail = thumbnail
                }

                localRealm.copyToRealmOrUpdate(dbPortalItem)
            }
        }, Realm.Transaction.OnSuccess { promise.resolve() },
            Realm.Transaction.OnError { error ->
                promise.reject(Exception("Failed to store portal item ${portalItemHelper.portalItemId}: ${error.message}"))
            })

        return promise.promise
    }

    fun storePortalItem(realm: Realm?, portalItemHelper: PortalItemHelper, thumbnail: Bitmap?): Promise<Unit, Exception> {
        val promise = deferred<Unit, Exception>()

        if (realm == null) {
            val errMsg = "Failed to store portal item ${portalItemHelper.portalItemId}: Realm is null."
            Log.e(TAG, errMsg)
            promise.reject(Exception(errMsg))
            return promise.promise
        }

        realm.executeTransactionAsync(object: Realm.Transaction {
            override fun execute(localRealm: Realm) {
                val portalItemId = portalItemHelper.portalItemId ?: throw RealmException("Portal itemId not set.")
                var dbPortalItem = localRealm.where(DBPortalItem::class.java)
                    .equalTo("portalItemID", portalItemId)
                    .findFirst()

                if (dbPortalItem == null) {
                    dbPortalItem = DBPortalItem().apply {
                        portalItemID = portalItemId
                    }
                }

                dbPortalItem.let {
                    it.title = portalItemHelper.portalItemTitle
                    it.portalUrl = arcGISPortal?.uri
                    it.modifiedTime = portalItemHelper.portalItemModifiedDate
                    it.size = portalItemHelper.portalItemSize
                    // A null bitmap leaves any stored thumbnail untouched. Otherwise the bitmap is
                    // re-encoded as PNG, where the quality value has no effect.
                    if (thumbnail != null) {
                        val stream = ByteArrayOutputStream()
                        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val thumbnailByteArray: ByteArray = stream.toByteArray()
                        it.thumbnail = thumbnailByteArray
                    }
                }

                localRealm.copyToRealmOrUpdate(dbPortalItem)
            }
        }, Realm.Transaction.OnSuccess { promise.resolve() },
            Realm.Transaction.OnError { error ->
                promise.reject(Exception("Failed to store portal item ${portalItemHelper.portalItemId}: ${error.message}"))
            })

        return promise.promise
    }

    /**
     * The getter is renamed on the JVM because getCurrentPortalItemFromDB already has that name.
     * Each read runs a fresh database lookup.
     */
    @get:JvmName("currentPortalItemFromDBValue") val currentPortalItemFromDB get() = getCurrentPortalItemFromDB()
    fun getCurrentPortalItemFromDB(): PortalItemData? {
        // The current map's id comes from MapManager. No map or a blank id gives null.
        val indoorsMap = MapManager.instance.indoorsMap
        return getPortalItemFromDB(indoorsMap?.itemId)
    }

    fun getPortalItemFromDB(itemId: String?): PortalItemData? {
        if (itemId.isNullOrBlank()) {
            return null
        }

        try {
            // A default Realm instance is opened and closed around the query. The record is
            // converted before closing, so the result stays usable. Any exception gives null.
            Realm.getDefaultInstance().use { localRealm ->
                if (localRealm?.isClosed == false) {
                    val itemsInDB = localRealm.where(DBPortalItem::class.java)
                        .equalTo("portalItemID", itemId)
                        .findFirst()
                    return itemsInDB?.toPortalItemData()
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    fun setContainsReservationUnitsForPortalItemFromDB(containsUnits: Boolean, reservationType: ReservationsLayer.ReservationType, isO365: Boolean) {
        try {
            // Runs ReservationUnitsTransaction synchronously on the caller's thread against the
            // default Realm. Exceptions are discarded.
            Realm.getDefaultInstance().use { localRealm ->
                // Update the stored item of the current map
                localRealm?.executeTransaction(ReservationUnitsTransaction(isO365, reservationType, containsUnits))
            }
        } catch (e: Exception) {
        }
    }

    internal fun selectPortalItemsFromDB(context: Context?, realm: Realm?, isOnline: Boolean): Promise<List<PortalItemHelper>, Exception> {
        val promise = deferred<List<PortalItemHelper>, Exception>()

        if (realm == null) {
            Log.e(TAG, "Failed to retrieve stored portal items: Realm is null")
            promise.reject(Exception("Failed to retrieve stored portal items: Realm is null"))
            return promise.promise
        }
        // The list is filled on the transaction's background thread and handed over in OnSuccess.
        // The file list is taken once, before the transaction starts.
        val portalItemHelperList = mutableListOf<PortalItemHelper>()
        val existingFiles = getMmpksFolderFileList(context)

        realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(localRealm: Realm) {
                val dbPortalItems = findAllPortalItems(localRealm)

                for (dbPortalItem: DBPortalItem in dbPortalItems) {
                    // A record without an id gets an empty id, which getFileNameForItem treats as
                    // blank. The record is then grouped ONLINE and deleted.
                    val portalItemId = dbPortalItem.portalItemID ?: ""
                    val fileName: String? = getFileNameForItem(context, portalItemId, existingFiles)
                    val group = getPortalItemMapGroup(context, portalItemId, fileName)

                    // Delete portal items with saved map info that aren't already downloaded to the device
                    if (group == PortalItemListAdapter.MapGroup.ONLINE) {
                        // Records whose package file is gone are deleted inside this transaction,
                        // so the database tracks only maps still on the device.
                        dbPortalItem.deleteFromRealm()
                    } else {
                        val portalItemData = dbPortalItem.toPortalItemData()
                        if (portalItemData != null) {
                            // Records whose conversion gives null stay in the database but are
                            // left out of the list.
                            val portalItemHelper = PortalItemHelper(portalItemData, group.ordinal, isOnline)
                            portalItemHelper.mmpkFileName = fileName
                            portalItemHelperList.add(portalItemHelper)
                        }
                    }
                }

                // Add a hint item at the end of the list
                val data = PortalItemData("hint", "", Date(), "")
                // Always appended last, so an empty database still yields a one-element list. The
                // hint is marked ONLINE and not online.
                val helper = PortalItemHelper(data, PortalItemListAdapter.MapGroup.ONLINE.ordinal, false)
                portalItemHelperList.add(helper)
            }
        }, Realm.Transaction.OnSuccess { promise.resolve(portalItemHelperList) },
            Realm.Transaction.OnError { error ->
                promise.reject(error as? Exception ?: Exception(error))
            })

        return promise.promise
    }

    fun makePortalUpdateMessage(context: Context, portalItemName: String): Spanned {
        val part1 = context.getString(R.string.map_update_available_part1)
        val part2 = context.getString(R.string.map_update_available_part2)
        val strongTag = "<b>"
        // Only one trailing .mmpk is removed. Example: Campus.mmpk yields part1, a bold Campus,
        // then part2.
        val cleanedString = portalItemName.removeSuffix(MMPK_FILE_EXTENSION)

        return Utilities.fromHtml("$part1 $strongTag$cleanedString</b> $part2")
    }

    /**
     * Renamed on the JVM for the same clash with getCurrentPortalUrl below.
     */
    @get:JvmName("currentPortalUrlValue") val currentPortalUrl get() = getCurrentPortalUrl()
    fun getCurrentPortalUrl(): String? {
        // Falls back to the portal URL remembered for offline use when no portal is loaded.
        return arcGISPortal?.uri ?: noNetworkPortalUrl
    }

    fun getUsername(context: Context?): String? {
        return getIndoorsUserInfo(context).username
    }

    fun isVisitorUser(context: Context): Boolean {
        return getIndoorsUserInfo(context).isVisitor
    }

    data class IndoorsUserInfo(
        val username: String?,
        val fullName: String?,
        val email: String?,
        val isVisitor: Boolean
    )

    /**
     * Also used by getUsername and isVisitorUser, so both have the same preference side effects.
     */
    fun getIndoorsUserInfo(context: Context?): IndoorsUserInfo {
        var username: String?
        var fullName: String? = null
        var email: String? = null
        var isVisitor = false

        /**
         * Three cases in order: a signed-in portal user, an offline user name, and otherwise a
         * visitor. The first refreshes the stored name and email, and the last blanks them.
         */
        val user: PortalUser? = arcGISPortal?.user
        if (user?.username != null) {
            fullName = user.fullName
            email = user.email

            if (context != null) {
                AppSharedPreferences.setFullName(context, user.fullName)
                AppSharedPreferences.setUserEmail(context, user.email)
            }

            username = user.username
        } else if (noNetworkUser != null) {
            username = noNetworkUser ?: ""
            // Offline users get the name and email that the last online lookup stored.
            fullName = context?.let { AppSharedPreferences.getFullName(it) }
            email = context?.let { AppSharedPreferences.getUserEmail(it) }
        } else {
            // The visitor label is localised when a context exists and falls back to a fixed
            // English word otherwise.
            username = context?.getString(R.string.menu_visitor) ?: "Visitor"
            isVisitor = true
            if (context != null) {
                AppSharedPreferences.setFullName(context, "")
                AppSharedPreferences.setUserEmail(context, "")
            }
        }

        return IndoorsUserInfo(username, fullName, email, isVisitor)
    }

    fun clearCredentials() {
        // Leaves arcGISPortal and saved preferences as they are. Only the in-memory credential
        // cache and the offline user are reset.
        AuthenticationManager.CredentialCache.clear()
        noNetworkUser = null
    }

    fun getUsernameFromCredential(credentialArray: String): String? {
        // Decodes entry 0 of a credential array string, then extracts the name. A bad string gives
        // null.
        return getUsernameFromCredential(getUserCredential(credentialArray))
    }

    fun getUsernameFromCredential(credential: Credential?): String? {
        if (credential == null) {
            return null
        }

        // When the credential has no username property, the name is read from its JSON. optString
        // gives an empty string when the key is absent, so the result can be empty rather than
        // null.
        var username = credential.username
        if (username.isNullOrBlank()) {
            try {
                username = JSONObject(credential.toJson()).optString("username")
            } catch (ignored: Exception) {
            }
        }

        return username
    }

    fun updateCredentials(context: Context) {
        try {
            val cacheString = AuthenticationManager.CredentialCache.toJson()
            val savedCredentialArray: String? = AppSharedPreferences.getJsonUserCredential(context)
            // Nothing is written when either side is blank, no portal user is signed in, or either
            // array is empty.
            if (savedCredentialArray.isNullOrBlank() || cacheString.isNullOrBlank()) {
                return
            }

            val currentUsername = arcGISPortal?.user?.username
            // If no user is signed in to the portal, we're done
            if (currentUsername.isNullOrBlank()) {
                return
            }

            val cachedCredentials = JSONArray(cacheString)
            val savedCredentials = JSONArray(savedCredentialArray)
            val numCachedCredentials = cachedCredentials.length()
            val numSavedCredentials = savedCredentials.length()

            // If either credential array is empty
            if (numCachedCredentials <= 0 || numSavedCredentials <= 0) {
                return
            }

            // Use the first saved credential
            savedCredentials.optJSONObject(0)?.let { savedObject ->
                val savedPortalUrl = savedObject.optString("serverContext")
                // If the saved portal url is not blank
                if (savedPortalUrl.isNotBlank()) {
                    // Only the first saved entry is matched, comparing its serverContext string
                    // exactly against each cached entry in order.
                    for (i in 0 until numCachedCredentials) {
                        cachedCredentials.optJSONObject(i)?.let { cachedCredential ->
                            // If the cached and saved credentials have the same portal url
                            if (savedPortalUrl == cachedCredential.optString("serverContext")) {
                                // A cached entry whose credential JSON holds certificate_alias is
                                // skipped, and the search continues.
                                val isValidCredential =
                                    !JSONObject(cachedCredential.getString("credential")).has("certificate_alias")

                                if (isValidCredential) {
                                    // The preference is replaced by a one-element array holding
                                    // the matching cached entry, the shape getUserCredential
                                    // reads. Example: saved serverContext A and cache entries for
                                    // B and A store only the A entry.
                                    val userCredentials = JSONArray().apply { put(cachedCredential) }
                                    val userCredentialStr = userCredentials.toString()
                                    AppSharedPreferences.setJsonUserCredential(context, userCredentialStr)
                                    return
                                }
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun getMyPlacesId(context: Context): String {
        // Example: portal URL P and user u give P@u. With no portal loaded, the last used portal
        // is tried; if that is null too, the id is empty.
        val url = arcGISPortal?.uri ?: AppSharedPreferences.getLastUsedPortal(context)
        val user = getUsername(context) ?: context.getString(R.string.menu_visitor)
        return if (url != null) "$url$UNIQUE_ID_SEPARATOR$user" else ""
    }

    fun setAuthenticationHandler(portalUrl: String, activity: Activity) {
        // A fresh handler bound to the given activity replaces the current one on every call.
        AuthenticationManager.setAuthenticationChallengeHandler(
            CustomAuthenticationChallengeHandler(activity)
        )
        // The app redirect URI is set only when Utilities reports that the portal URL can be
        // opened by an intent; otherwise null is passed.
        val redirectUrl = if (Utilities.canLaunchURLIntent(activity, portalUrl)) appRedirectUri else null
        // Setup in case of OAuth
        AuthenticationManager.addOAuthConfiguration(
            OAuthConfiguration(
                portalUrl,
                appClientId,
                redirectUrl,
                -1
            )
        )
    }

    fun getLocationTrackingServiceUrl(context: Context): String? {
        val locationTrackingServiceUrl = AppSharedPreferences.getPortalTrackingServiceUrl(context)

        // Blank values, including the empty string written at the start of a sign-in, become null.
        return if (locationTrackingServiceUrl.isNullOrBlank()) {
            null
        } else {
            locationTrackingServiceUrl
        }
    }

    val isPKI: Boolean get() {
        // True only when the loaded portal's credential is a certificate credential.
        return arcGISPortal?.credential is CertificateCredential
    }

    fun resetAuthenticationFlags() {
        // Called at the start of each sign-in, so flags from a cancelled or failed attempt do not
        // carry over.
        authenticationCancelled = false
        incorrectCertificateSelected = false
    }
}
