package com.callavia.android

import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.config.repository.NotificationRepositoryImpl
import com.callavia.android.sections.DbUtil
import com.callavia.android.services.APIService
import com.callavia.android.db.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppHost() {
    @Test
    fun startCreatesRepositoriesAndReadiesStorage() {
        assertTrue(app.configRepository is ConfigRepositoryImpl)
        assertTrue(app.notificationRepository is NotificationRepositoryImpl)
        assertTrue(DbUtil.getBookmarks().isEmpty())
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("breaking"))
        val profile = await { app.configRepository.getProfile(0) }.getOrThrow()
        assertTrue(profile, profile.contains("\"version\":2"))
        val reply = call { APIService.getArticle("a1", it) }
        assertEquals("a1", reply.obj.getString("id"))
    }
}
