package com.callavia.android

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.callavia.android.appsetup.ConfigRepository
import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.config.repository.NotificationRepository
import com.callavia.android.config.repository.NotificationRepositoryImpl
import com.callavia.android.db.Prefs
import com.callavia.android.sections.DbUtil

/**
 * The app's start: readies Prefs and the bookmark database, and creates the request queue and the
 * repositories that the app's code uses.
 */
class CallaviaApplication : Application() {
    lateinit var requestQueue: RequestQueue
        private set
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        DbUtil.init(this)
        requestQueue = Volley.newRequestQueue(this)
        configRepository = ConfigRepositoryImpl(requestQueue)
        notificationRepository = NotificationRepositoryImpl(requestQueue)
    }
}
