package com.esri.indoors

import android.app.Application

import io.realm.Realm
import io.realm.RealmConfiguration

import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.android.stopKovenant

/**
 * Application instance that starts Kovenant and sets up the default Realm configuration.
 */
class IndoorsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Kovenant runs for the whole process and is stopped in onTerminate.
        startKovenant()
        Realm.init(applicationContext)
        // schemaVersion 6 has to match the newest step in IndoorsRealmMigration, whose last branch
        // upgrades from 5.
        val config = RealmConfiguration.Builder()
                .name("indoors.realm")
                .schemaVersion(6) // must be bumped when the schema changes
                .migration(IndoorsRealmMigration()) // must be provided after bumping schemaVersion
                .build()
        Realm.setDefaultConfiguration(config)
    }

    override fun onTerminate() {
        super.onTerminate()
        stopKovenant()
    }
}
