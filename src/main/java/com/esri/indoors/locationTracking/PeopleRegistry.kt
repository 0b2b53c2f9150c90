/*
 * Keeps an in-memory registry of portal users, built from a fixed set of user ids, and looks them
 * up by id, by full name or by email. loadUsers must complete before lookups find anything: it
 * loads each id as a PortalUser, at most four at a time, and fills the two maps that the findBy
 * overloads read.
 */
package com.esri.indoors.locationTracking

import android.app.Activity
import android.util.Log
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.indoors.models.Poi
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.successUi

class PeopleRegistry
        /**
         * Contains mappings of users to friendly names. This simply defines the users. The actual
         * locations are queried from the service layer.
         *
         * @property trackingUserIds        The users to observe

         */
constructor(private val portal: Portal, private val trackingUserIds: Set<String>) {

    private val TAG = PeopleRegistry::class.java.simpleName

    // Both maps are filled together. A later user with the same full name replaces the earlier one
    // in usersByFullName, and users without a full name share the empty-string key.
    private val usersById: MutableMap<String, PersonInfo> = mutableMapOf()
    private val usersByFullName: MutableMap<String, PersonInfo> = mutableMapOf()


    fun findBy(userId: String): PersonInfo? {
        return usersById[userId]
    }

    fun findBy(poi: Poi): PersonInfo? {
        // A POI with no name passes the empty string, which skips name matching, so only the email
        // is compared.
        return findBy(poi.name ?: "", poi.email)
    }

    // A non-empty full name is tried first as an exact key. After that comes a case-insensitive
    // scan of every user, by non-empty full name or by non-blank email, and the first hit in map
    // order wins.
    fun findBy(fullName: String, email: String? = null): PersonInfo? {
        val match = if (fullName.isNotEmpty()) usersByFullName[fullName] else null
        if (match != null) {
            return match
        }
        for (user in usersById.values) {
            if (fullName.isNotEmpty() && fullName.equals(user.fullName, true)) {
                return user
            } else if (email != null && email.isNotBlank() && email.equals(user.email, true)) {
                return user
            }
        }
        return null
    }

    fun loadUsers(activity: Activity) : Promise<Boolean, Exception>{
        val deferred = deferred<Boolean, Exception>()
        val userIterator =  trackingUserIds.iterator()
        // active and resolved are touched only inside runOnUiThread blocks, so the counting runs
        // on one thread.
        var active = 0
        var resolved = false

        fun invokeNext() {
            activity.runOnUiThread {
                // Every finished load, failed or not, starts the next id: with ten ids, four start
                // at once and each completion pulls one more until the iterator is empty.
                if (userIterator.hasNext()) {
                    val userId = userIterator.next()
                    active++
                    loadUser(userId)
                            .successUi { person ->
                                if (person != null) {
                                    usersById.put(person.userId, person)
                                    usersByFullName.put(person.fullName, person)
                                }
                            }.always { activity.runOnUiThread { active--; invokeNext() } }
                } else if (active == 0 && !resolved) {
                    resolved = true
                    deferred.resolve(true)
                }
            }
        }

        // Just load in parallel
        for (i in 1..4) {
            invokeNext()
        }

        return deferred.promise
    }


    //region Utility

    private fun loadUser(userId: String): Promise<PersonInfo?, Exception>{
        val deferred = deferred<PersonInfo?, Exception>()

        val user = PortalUser(portal, userId)
        user.loadAsync()
        user.addDoneLoadingListener {
            if (user.loadStatus == LoadStatus.LOADED) {
                var result: PersonInfo? = null
                // A loaded user without a username resolves with null and is not registered.
                if (user.username != null) {
                    result = PersonInfo(user.username, user.fullName ?: "", user.email)
                    usersById.put(result.userId, result)
                    usersByFullName.put(result.fullName, result)
                }
                deferred.resolve(result)
            } else {
                Log.e(TAG, "Error loading portal user: $userId")
                deferred.reject(Exception("Error loading portal user: $userId"))
            }
        }

        return deferred.promise
    }

    //endregion Utility

}
