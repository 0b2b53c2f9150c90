/*
 * Wraps Microsoft Graph access in one shared helper. It signs a user in through MSAL's
 * single-account client, keeps an access token, and uses it to read schedules, check email
 * availability, list supported time zones and create calendar events. Each public operation
 * returns a Kovenant promise and first calls acquireToken, which loads or creates the public
 * client app and then passes its outcome to a handler object built for that operation. The Graph
 * client uses this helper as its authentication provider, so each request reads the stored token
 * as it is sent. The account, token, in-progress flag and time zone cache all live on the single
 * instance, and doSignOut clears the account and the cache.
 */
package com.esri.indoors.helpers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.esri.indoors.R
import com.esri.indoors.customComponents.DayAgendaEvent
import com.esri.indoors.managers.PortalManager
import com.google.gson.JsonObject
import com.microsoft.graph.authentication.IAuthenticationProvider
import com.microsoft.graph.concurrency.ICallback
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.http.IHttpRequest
import com.microsoft.graph.models.extensions.DateTimeTimeZone
import com.microsoft.graph.models.extensions.IGraphServiceClient
import com.microsoft.graph.models.extensions.ScheduleInformation
import com.microsoft.graph.models.generated.FreeBusyStatus
import com.microsoft.graph.options.HeaderOption
import com.microsoft.graph.requests.extensions.GraphServiceClient
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve

/**
 * The private constructor means Holder.helper is the only instance, so token state and the waiting
 * list are shared by every caller.
 */
class MicrosoftGraphHelper private constructor(): IAuthenticationProvider {
    // ====== Data classes ======
    data class MicrosoftGraphError(
        val problem: Exception,
        val interactiveLoginRequired: Boolean,
        val isAuthCancelled: Boolean = false,
        val isAuthError: Boolean = true,
        val errorCode: String? = null
    )
    /**
     * Holds one result per queried email. Null or blank emails get isAvailable false and hasError
     * true, with errorDetails explaining the missing field.
     */
    data class EmailAvailabilityResult(
        val email: String?,
        val isAvailable: Boolean,
        val hasError: Boolean = false,
        val errorDetails: String? = null
    )

    companion object {
        /**
         * Used as the log tag for every warning and error written here.
         */
        internal val TAG: String = MicrosoftGraphHelper::class.java.simpleName
        /**
         * Created lazily from Holder on first access. Both Kotlin and Java callers reach the same
         * object through it.
         */
        val instance: MicrosoftGraphHelper by lazy { Holder.helper }
        /**
         * The JVM getter generated for instance is already named getInstance, so this function
         * needs a different JVM name to avoid a signature clash.
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }
    internal object Holder {
        val helper = MicrosoftGraphHelper()
    }

    /**
     * Set only when createPublicClientApplication succeeds, and reset to null on each creation
     * failure. Once set, it is reused instead of being created again.
     */
    internal var pca: ISingleAccountPublicClientApplication? = null
    /**
     * While non-null, loadAccount resolves at once without touching the public client app.
     * doSignOut sets it back to null.
     */
    internal var account: IAccount? = null
    /**
     * Read by authenticateRequest each time a Graph request is sent.
     */
    internal var accessToken: String? = null
    /**
     * The same scopes are requested for both silent and interactive token requests.
     */
    private val scopes = arrayOf("User.Read", "Calendars.Read", "Calendars.ReadWrite")
    /**
     * While true, later acquireToken calls park their deferreds in waitingOnTokenDefds instead of
     * starting a second sign-in.
     */
    internal var isGettingToken = false

    /**
     * Built when the single instance is constructed. Passing this as the provider routes every
     * request's authorization header through authenticateRequest.
     */
    internal var graphClient: IGraphServiceClient? = GraphServiceClient.builder()
            .authenticationProvider(this)
            .buildClient()
    /**
     * Deferreds from acquireToken calls made while a token request was already running. On a load
     * failure, each one is rejected with the same error and the list is cleared.
     */
    internal val waitingOnTokenDefds = mutableListOf<Deferred<String, MicrosoftGraphError>>()

    /**
     * 3 * 60 gives 180 minutes, used for same-day reservations that are not all-day.
     */
    private val hotelReminderMinutes = 3 * 60
    /**
     * Used by reserveHotel when the reservation is all-day or spans more than one day.
     */
    private val allDayHotelReminderMinutes = 1080
    /**
     * Has no zone or fractional seconds; the zone travels separately in DateTimeTimeZone.timeZone.
     */
    private val dateTimeTimeZoneFormat: String = "yyyy-MM-dd'T'HH:mm:ss"
    /**
     * Filled by getSupportedTimeZones and cleared on sign-out. A null or empty cache makes the
     * next lookup query Graph again.
     */
    private var supportedTimeZonesCache: List<String>? = null

    // ====== Public methods ======
    val username: String?
        get() = account?.username

    /**
     * Resolves with whatever string acquireToken yields, so signing in is just a token request.
     */
    fun signIn(activity: Activity?): Promise<String, MicrosoftGraphError> {
        return doSignIn(activity)
    }

    fun signOut(): Promise<Unit, Exception> {
        return doSignOut()
    }

    fun loadSavedAccount(activity: Activity?): Promise<Unit, Exception> {
        return loadAccount(activity)
    }

    /**
     * Graph features are off when no activity is given, or when PortalManager reports a visitor
     * user.
     */
    fun isEnabled(activity: Activity?): Boolean {
        return activity != null && !PortalManager.instance.isVisitorUser(activity)
    }

    /**
     * Turns the schedule for one email and day into agenda events through DayAgendaEventsHandler.
     * Failures become user-facing text: a cancelled login gives a "not logged in" message with the
     * flag false, an auth error gives the sign-in failure message, and anything else gives the
     * per-email message. The last two set the flag true.
     */
    fun getDayAgendaEvents(activity: Activity?, email: String, day: Calendar): Promise<List<DayAgendaEvent>, Exception> {
        val deferred = deferred<List<DayAgendaEvent>, Exception>()
        getSchedule(activity, email, day)
                .success(DayAgendaEventsHandler(deferred))
                .fail {
                    // Destructures a Triple of the display message, the details text and the
                    // auth-error flag that goes to the exception.
                    val (message, detailsBase, isAuthError)=
                    if (activity != null) {
                        // Despite its name, this is a Pair of the message and the flag, chosen by
                        // checking isAuthCancelled before isAuthError.
                        val isAuthError = if (it.isAuthCancelled) {
                            Pair(activity.getString(R.string.unable_to_get_schedule_not_logged_in), false)
                        }
                        else if (it.isAuthError) {
                            Pair(activity.getString(R.string.unable_to_sign_into_microsoft), true)
                        }
                        else {
                            Pair(String.format(activity.getString(R.string.unable_to_get_schedule_for_email), email), true)
                        }

                        // When no account is loaded, an empty string is shown as the current
                        // account.
                        val accountEmail = username ?: ""
                        val detailsEmailAndCurrentAccount = String.format(activity.getString(R.string.unable_to_get_schedule_for_email_with_account), email, accountEmail)
                        // The details name the requested email and the signed-in account, followed
                        // by the underlying problem's message on a new line.
                        val details = "$detailsEmailAndCurrentAccount\n${it.problem.message}"
                        Triple(isAuthError.first, details, isAuthError.second)
                    }
                    else {
                        // Without an activity no strings can be loaded. Null message and details
                        // become empty strings when the exception is built.
                        Triple(null, null, false)
                    }
                    deferred.reject(OverrideMessageException(message ?: "", detailsBase ?: "", null, isAuthError))
                }
        return deferred.promise
    }

    /**
     * Runs the schedule request only after a token is obtained. Token failures go to
     * ScheduleTokenFailureHandler, which holds the same deferred.
     */
    fun getSchedule(activity: Activity?, email: String, day: Calendar): Promise<ScheduleInformation?, MicrosoftGraphError> {
        val deferred = deferred<ScheduleInformation?, MicrosoftGraphError>()
        acquireToken(activity)
                .success(ScheduleRequestAction(this, day, email, deferred))
                .fail(ScheduleTokenFailureHandler(deferred))
        return deferred.promise
    }

    /**
     * Returns an empty list, with no sign-in, when there is no activity or no emails. Otherwise it
     * gives results for the bad emails plus whatever the handler adds for the good ones.
     */
    fun areEmailsAvailable(activity: Activity?, emails: List<String?>?, startDate: Calendar, endDate: Calendar): Promise<List<EmailAvailabilityResult>, MicrosoftGraphError> {
        val deferred = deferred<List<EmailAvailabilityResult>, MicrosoftGraphError>()

        if (activity == null || emails.isNullOrEmpty()) {
            deferred.resolve(emptyList())
            return deferred.promise
        }

        // Seperate bad emails (null or blank)
        val (badEmails, goodEmails) = emails.partition { it.isNullOrBlank() }
        // partition already sent nulls to badEmails, so filterNotNull only narrows the type. For
        // example, ["r1", null, " "] splits into bad [null, " "] and good ["r1"].
        val goodEmailsNoNulls = goodEmails.filterNotNull()

        // Create a list of bad email results
        val defaultAvailabilityResults = mutableListOf<EmailAvailabilityResult>()
        // Every bad email shares the same details text, which names the field SCHEDULE_EMAIL.
        val blankEmailErrorDetails = String.format(activity.getString(R.string.missing_field_value), "SCHEDULE_EMAIL")
        for (badEmail in badEmails) {
            defaultAvailabilityResults.add(EmailAvailabilityResult(badEmail, isAvailable=false, hasError=true, errorDetails = blankEmailErrorDetails))
        }
        if (goodEmailsNoNulls.isEmpty()) {  // if we only have bad emails, don't bother querying and just return the default results
            deferred.resolve(defaultAvailabilityResults)
            return deferred.promise
        }

        // The bad-email results are passed in so the handler can add the Graph results to them
        // before resolving.
        acquireToken(activity)
                .success(AreEmailsAvailableChunkHandler(this, goodEmailsNoNulls, activity, startDate, endDate, defaultAvailabilityResults, deferred))
                .fail(AreEmailsAvailableErrorHandler(deferred))
        return deferred.promise
    }

    /*** Internal Methods ***/
    internal fun performAvailableRoomsQuery(activity: Activity, emails: List<String?>?, startDay: Calendar, endDay: Calendar, availabilityResult: MutableList<EmailAvailabilityResult>): Promise<List<EmailAvailabilityResult>, Exception> {
        // Appends to availabilityResult, the caller's list, and resolves with that same list.
        val deferred = deferred<List<EmailAvailabilityResult>, Exception>()

        // With no emails the collected results are returned unchanged, and no request is made.
        if (emails.isNullOrEmpty()) {
            deferred.resolve(availabilityResult)
            return deferred.promise
        }
        // build start and end local times
        val availabilityStart = Utilities.copyCalendar(startDay)
        availabilityStart.add(Calendar.SECOND, 1)   // start one second after the requested start
        // endDay is used directly rather than copied; it is only read here.
        val availabilityEnd = endDay
        // Both bounds are sent as UTC strings, matching the UTC preference header attached to the
        // request.
        val availabilityStartDate = localCalendarToDateTimeTimeZoneUTC(availabilityStart)
        val availabilityEndDate = localCalendarToDateTimeTimeZoneUTC(availabilityEnd)

        // The SDK builder takes the end time before the start time, and 5 is passed as the
        // availability view interval.
        graphClient
                ?.me()
                ?.calendar()
                ?.getSchedule(emails, availabilityEndDate, availabilityStartDate, 5)
                ?.buildRequest(requestHeaderOptions)
                ?.post(AvailableRoomsScheduleCallback(availabilityResult, deferred, emails, activity))
        return deferred.promise
    }

    /** Reserves a hotel through Microsoft Graph */
    fun reserveHotel(activity: Activity?, startDate: Calendar?, endDate: Calendar?, hotelEmail: String?, hotelName: String, shareLink: String? = null): Promise<Unit, MicrosoftGraphError> {
        // With a name, the title comes from a format string filled with hotelName. Without an
        // activity, the title is empty.
        val eventTitle: String = if (hotelName.isNotBlank()) {
            var titleFormat = activity?.getString(R.string.booked_workspace_event_title_with_name) ?: ""
            titleFormat = String.format(titleFormat, hotelName) ?: ""
            titleFormat
        }
        else {
            activity?.getString(R.string.booked_workspace_event_title) ?: ""
        }
        // A body is added only when there is both a share link and an activity. The link is
        // inserted as an HTML anchor.
        val eventBody: String? = if (!shareLink.isNullOrEmpty() && activity != null) {
            val bodyFormat = activity.getString(R.string.mtg_room_reserve_description)
            String.format(bodyFormat, "<a href=\"$shareLink\">$shareLink</a>")
        }
        else {
            null
        }

        // A missing email rejects right away, before any sign-in, with every flag set to false.
        if (hotelEmail.isNullOrBlank()) {
            val deferred = deferred<Unit, MicrosoftGraphError>()
            val problem = Exception("Unable to reserve hotel '$hotelName': Hotel email is missing.")
            deferred.reject(MicrosoftGraphError(problem, false, false, false))
            return deferred.promise
        }
        // The created event shows the user as free for the reserved time.
        val freeBusyStatus = FreeBusyStatus.FREE
        // For example, 9:00 to 10:00 on one day gives 180 minutes, while a reservation ending the
        // next day gives allDayHotelReminderMinutes.
        val reminderMinutesBeforeStart = if (Utilities.isAllDay(startDate, endDate) || !Utilities.isSameDay(startDate, endDate)) {
            allDayHotelReminderMinutes
        }
        else {
            hotelReminderMinutes
        }

        return createEvent(activity, startDate, endDate, eventTitle, hotelName, hotelEmail, freeBusyStatus, reminderMinutesBeforeStart, eventBody)
    }

    /**
     * Missing dates reject before any token request. Otherwise CreateEventAction receives every
     * event field once a token is available.
     */
    fun createEvent(activity: Activity?, startDate: Calendar?, endDate: Calendar?, subject: String, locationName: String, locationEmail: String?, freeBusyStatus: FreeBusyStatus? = null, reminderMinutesBeforeStart: Int? = null, bodyText: String? = null): Promise<Unit, MicrosoftGraphError> {
        val deferred = deferred<Unit, MicrosoftGraphError>()
        if (startDate == null || endDate == null) {
            val problem = Exception("Unable to create an event: Start date or end date is missing.")
            deferred.reject(MicrosoftGraphError(problem, false, false, false))
            return deferred.promise
        }

        acquireToken(activity)
                .success(CreateEventAction(this, startDate, subject, bodyText, endDate, freeBusyStatus, reminderMinutesBeforeStart, locationName, locationEmail, deferred))
                .fail(CreateEventRejectHandler(deferred))
        return deferred.promise
    }

    /** Request header options */
    internal val requestHeaderOptions: List<HeaderOption>
        get() {
            // A new list is built on each read, so callers may change it without affecting later
            // requests.
            val options = mutableListOf<HeaderOption>()
            // Ask Graph to return times in UTC
            options.add(HeaderOption("Prefer", "outlook.timezone=\"UTC\""))
            return options
        }

    /**
     * Reads Graph's dateTime as UTC and returns a Calendar in the device's default zone. parse
     * stops where the pattern ends, so trailing fractional seconds are ignored.
     */
    fun dateTimeTimeZoneUTCToLocalCalendar(dttz: DateTimeTimeZone): Calendar {
        val sdf = SimpleDateFormat(dateTimeTimeZoneFormat, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val graphTime = sdf.parse(dttz.dateTime)
        val bookingTime = Calendar.getInstance()
        if (graphTime != null) {
            bookingTime.time = graphTime
        }
        return bookingTime
    }

    /**
     * Works on a copy so the caller's calendar keeps its time of day.
     */
    fun localCalendarToBeginningOfDayDateTimeTimeZoneUTC(calendar: Calendar): DateTimeTimeZone {
        val cbod = Utilities.copyCalendar(calendar)
        Utilities.setCalendarTimeToBeginningOfDay(cbod)
        return localCalendarToDateTimeTimeZoneUTC(cbod)
    }

    /**
     * Like the beginning-of-day variant, but it moves a copy to the end of the day before
     * converting to UTC.
     */
    fun localCalendarToEndOfDayDateTimeTimeZoneUTC(calendar: Calendar): DateTimeTimeZone {
        val ced = Utilities.copyCalendar(calendar)
        Utilities.setCalendarTimeToEndOfDay(ced)
        return localCalendarToDateTimeTimeZoneUTC(ced)
    }

    /** Translates a local calendar using UTC back to a Graph date time time zone */
    internal fun localCalendarToDateTimeTimeZoneUTC(calendar: Calendar): DateTimeTimeZone {
        // Always formats in UTC. For example, 14:30:00 in a zone two hours ahead of UTC becomes
        // 12:30:00 labelled UTC.
        val sdf = SimpleDateFormat(dateTimeTimeZoneFormat, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val dateTimeTimeZone = DateTimeTimeZone()
        dateTimeTimeZone.dateTime = sdf.format(calendar.time) ?: ""
        dateTimeTimeZone.timeZone = "UTC"
        return dateTimeTimeZone
    }

    /** Translates a local calendar and its timezone to a Graph date time time zone */
    internal fun calendarToDateTimeTimeZone(calendar: Calendar): DateTimeTimeZone {
        // Unlike the UTC variant, the formatter uses the calendar's zone, and the zone
        // label comes from the calendar.
        val sdf = SimpleDateFormat(dateTimeTimeZoneFormat, Locale.US)
        sdf.timeZone = calendar.timeZone
        val dateTimeTimeZone = DateTimeTimeZone()
        dateTimeTimeZone.dateTime = sdf.format(calendar.time) ?: ""
        // The label is the Java zone id, an IANA name, which is the kind of name
        // getSupportedTimeZones asks Graph to list.
        dateTimeTimeZone.timeZone = calendar.timeZone.id
        return dateTimeTimeZone
    }

    /**
     * Determines if the calendar's time zone is supported by queries to Graph
     */
    internal fun isTimeZoneSupported(calendar: Calendar?): Promise<Boolean, Exception> {
        // A null calendar resolves false without querying Graph.
        val deferred = deferred<Boolean, Exception>()
        if (calendar == null) {
            deferred.resolve(false)
            return deferred.promise
        }
        // The supported list, cached or fetched, is checked against the calendar by
        // TimeZoneSupportedHandler.
        getSupportedTimeZones()
                .success(TimeZoneSupportedHandler(calendar, deferred))
                .fail(TimeZoneErrorHandler(deferred))

        return deferred.promise
    }

    private fun getSupportedTimeZones(): Promise<List<String>, Exception> {
        val deferred = deferred<List<String>, Exception>()
        // Only a non-empty cache is served. An empty or failed fetch leaves it empty, so the next
        // call asks Graph again.
        if (!supportedTimeZonesCache.isNullOrEmpty()) {
            deferred.resolve(supportedTimeZonesCache ?: emptyList())
            return deferred.promise
        }

        // Asks for IANA names so the aliases can be compared with Java zone ids.
        graphClient
                ?.customRequest("/me/outlook/supportedTimeZones(TimeZoneStandard=microsoft.graph.timeZoneStandard'Iana')")
                ?.buildRequest()
                ?.get(object: ICallback<JsonObject> {
                    override fun success(result: JsonObject?) {
                        try {
                            // Takes each entry's alias. Entries that fail to parse are logged,
                            // returned as null and then dropped by mapNotNull.
                            val valuesJSON = result?.getAsJsonArray("value")
                            val timeZones = valuesJSON?.map {
                                var alias: String? = null
                                try {
                                    alias = it.asJsonObject["alias"].asString
                                }
                                catch (ex: Exception) {
                                    Log.w(TAG, "Unable to parse time zone information: ${ex.message}")
                                }
                                return@map alias
                            }?.mapNotNull { it }
                            // If parsing throws before this line, the cache keeps its previous
                            // value.
                            supportedTimeZonesCache = timeZones
                        }
                        catch (ex: Exception) {
                            Log.w(TAG, "Unable to parse supportedTimeZones result: ${ex.message}")
                        }
                        // Resolves even after a parse error, so this promise never rejects.
                        deferred.resolve(supportedTimeZonesCache ?: emptyList())
                    }

                    override fun failure(ex: ClientException?) {
                        Log.w(TAG, "Unable to get supported timezones: ${ex?.message}: ${ex?.cause?.message}")
                        // A request failure resolves an empty list instead of rejecting, so every
                        // zone then counts as unsupported.
                        deferred.resolve(emptyList())
                    }
                })
        return deferred.promise
    }

    // ====== doSignIn() ======
    private fun doSignIn(activity: Activity?): Promise<String, MicrosoftGraphError> {
        return acquireToken(activity)
    }

    // ====== doSignOut() ======
    internal fun doSignOut(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // Local state is cleared before the pca check, so it resets even when sign-out itself is
        // rejected.
        account = null
        supportedTimeZonesCache = null
        val pca = pca
        if (pca == null) {
            deferred.reject(Exception("Microsoft public client app has not been created. Unable to sign out of microsoft graph."))
            return deferred.promise
        }
        pca.signOut(DoSignOutCallback(deferred))
        return deferred.promise
    }

    // ====== loadAccount() ======
    private fun loadAccount(activity: Activity?): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // A loaded account skips app creation completely.
        if (account != null) {
            safeResolve(deferred)
            return deferred.promise
        }
        // Ensures the public client app exists before LoadAccountAction runs. Creation errors
        // reject through safeReject.
        createPublicClientApplication(activity)
                .success(LoadAccountAction(this, deferred))
                .fail { safeReject(deferred, it) }
        return deferred.promise
    }

    // ====== acquireToken() ======
    internal fun acquireToken(activity: Activity?): Promise<String, MicrosoftGraphError> {
        val deferred = deferred<String, MicrosoftGraphError>()
        // Only one token request runs at a time; later callers wait on this list.
        if (isGettingToken) {
            waitingOnTokenDefds.add(deferred)
            return deferred.promise
        }
        isGettingToken = true
        loadAccount(activity)
                .success(AcquireTokenAction(this, deferred, activity))
                .fail { loadAccountErr ->
                    val wrappedErr = MicrosoftGraphError(loadAccountErr, false)
                    // On a load failure the flag is cleared first, so the next call starts a fresh
                    // attempt. Each waiting deferred then receives the same wrapped error as this
                    // one.
                    isGettingToken = false
                    for (waiting in waitingOnTokenDefds) {
                        waiting.reject(wrappedErr)
                    }
                    waitingOnTokenDefds.clear()
                    deferred.reject(wrappedErr)
                }
        return deferred.promise
    }

    // ====== acquireTokenSilently() ======
    internal fun acquireTokenSilently(pca: ISingleAccountPublicClientApplication): Promise<String, MicrosoftGraphError> {
        val deferred = deferred<String, MicrosoftGraphError>()

        // Uses the default authority from the app's loaded configuration.
        val authority = "${pca.configuration?.defaultAuthority?.authorityURL}"
        // The returned callback is cast to the silent callback type that acquireTokenSilentAsync
        // expects.
        pca.acquireTokenSilentAsync(scopes, authority, getAuthenticationCallback(deferred) as SilentAuthenticationCallback)
        return deferred.promise
    }

    // ====== acquireTokenInteractively() ======
    internal fun acquireTokenInteractively(activity: Activity?, pca: ISingleAccountPublicClientApplication): Promise<String, MicrosoftGraphError> {
        val deferred = deferred<String, MicrosoftGraphError>()
        // Interactive sign-in needs an activity; without one it rejects with
        // interactiveLoginRequired false.
        if (activity == null) {
            val errStr = "Unable to interactively get microsoft graph token. No activity was provided."
            Log.e(TAG, errStr)
            deferred.reject(MicrosoftGraphError(Exception(errStr), false))
            return deferred.promise
        }
        // Passes an empty login hint, and marks the callback as interactive.
        pca.signIn(activity, "", scopes, getAuthenticationCallback(deferred, true))
        return deferred.promise
    }

    // ====== createPublicClientApplication() ======
    private fun createPublicClientApplication(context: Context?): Promise<ISingleAccountPublicClientApplication, Exception> {
        val deferred = deferred<ISingleAccountPublicClientApplication, Exception>()
        // An app created earlier is reused without checking the context or the network.
        val currentPca = pca
        if (currentPca != null) {
            deferred.resolve(currentPca)
            return deferred.promise
        }
        if (context == null) {
            val err = Exception("Unable to create microsoft graph public client app. No context was provided.")
            pca = null
            Log.e(TAG, err.message.toString())
            deferred.reject(err)
            return deferred.promise
        }
        // Rejects before creation when there is no network, leaving pca null so a later call tries
        // again.
        if (!Utilities.isNetworkAvailable(context)) {
            val err = Exception("Unable to create microsoft graph public client app. No network connection.")
            pca = null
            Log.e(TAG, err.message.toString())
            deferred.reject(err)
            return deferred.promise
        }
        val listener = object: IPublicClientApplication.ISingleAccountApplicationCreatedListener {
            // Stores the created app so later calls reuse it. A null application is treated as an
            // error.
            override fun onCreated(application: ISingleAccountPublicClientApplication?) {
                application?.let {
                    pca = it
                    deferred.resolve(it)
                } ?: run {
                    val err = Exception("Unable to create microsoft graph public client app. On created returned null.")
                    pca = null
                    Log.e(TAG, err.message.toString())
                    deferred.reject(err)
                }
            }

            override fun onError(ex: MsalException?) {
                val err = ex ?: Exception("Unable to create microsoft graph public client app. Unknown error.")
                pca = null
                Log.e(TAG, "Error creating microsoft graph public client app: ${err.message}")
                deferred.reject(err)
            }
        }

        // Creation can throw synchronously. The isDone check keeps it from rejecting a deferred
        // the listener already settled.
        try {
            PublicClientApplication.createSingleAccountPublicClientApplication(context, R.raw.msal_config, listener)
        }
        catch (ex: Exception) {
            if (!deferred.promise.isDone()) {
                Log.e(TAG, "Unable to create microsoft graph public client app. ${ex.message}")
                deferred.reject(Exception("Unable to create microsoft graph public client app. ${ex.message}"))
            }
        }
        return deferred.promise
    }

    // ====== getAuthenticationCallback() ======
    private fun getAuthenticationCallback(deferred: Deferred<String, MicrosoftGraphError>, isInteractive: Boolean = false): AuthenticationCallback {
        // The isInteractive flag is handed to AuthenticationResultCallback together with the
        // deferred it will settle.
        return AuthenticationResultCallback(this, isInteractive, deferred)
    }

    // ====== Helpers ======
    internal fun safeResolve(deferred: Deferred<Unit, Exception>) {
        // Settles only once, so a second resolve or reject on the same deferred is skipped.
        if (!deferred.promise.isDone()) {
            deferred.resolve()
        }
    }

    private fun safeReject(deferred: Deferred<Unit, Exception>, err: Exception) {
        if (!deferred.promise.isDone()) {
            deferred.reject(err)
        }
    }

    // ====== IAuthenticationProvider ======
    override fun authenticateRequest(request: IHttpRequest) {
        // Reads accessToken when each request is built, so a token stored later applies to all
        // subsequent Graph calls.
        request.addHeader("Authorization", "Bearer $accessToken")
    }
}
