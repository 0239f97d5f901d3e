/*
 * Checks ConfigRepositoryImpl's suspend calls through AppHost.await, which runs each on the test
 * thread and returns a Result, so both answers and exceptions can be asserted. It also checks that
 * the app's start built both repositories and left an empty bookmark table and no saved
 * countdowns.
 */
package com.callavia.android

import com.android.volley.ParseError
import com.android.volley.VolleyError
import com.callavia.android.appsetup.ConfigRepositoryImpl
import com.callavia.android.appsetup.model.Config
import com.callavia.android.config.repository.NotificationRepositoryImpl
import com.callavia.android.db.Prefs
import com.callavia.android.sections.DbUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRepositoryTest : AppHost() {
    /**
     * A getter, so each test reads the repository of the app set up for it in AppHost.
     */
    private val repository get() = app.configRepository

    @Test
    fun startCreatesRepositoriesAndReadiesStorage() {
        assertTrue(app.configRepository is ConfigRepositoryImpl)
        assertTrue(app.notificationRepository is NotificationRepositoryImpl)
        assertTrue(DbUtil.getBookmarks().isEmpty())
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("breaking"))
    }

    @Test
    fun profileWithoutVersionIsTheNewest() {
        // Version 0 should send no version parameter, so the site answers with its newest profile,
        // version 2.
        assertTrue(await { repository.getProfile(0) }.getOrThrow().contains("\"version\":2"))
        assertFalse(site.lastParams().containsKey("version"))
        assertTrue(await { repository.getProfile(1) }.getOrThrow().contains("\"version\":1"))
    }

    @Test
    fun mainConfigTakesSitePathOrAbsoluteUrl() {
        val fromPath = await { repository.getMainConfig("app/main") }.getOrThrow()
        assertTrue(fromPath.contains("recommended"))
        // A site path and the same page's absolute url should give identical text.
        assertEquals(fromPath, await { repository.getMainConfig("https://news-site.example/app/main") }.getOrThrow())
    }

    @Test
    fun sectionConfigLeadsToItsFeed() {
        val config = await { repository.getSectionConfig("news") }.getOrThrow()
        assertEquals(Config("news", "News", "https://news-site.example/feeds/news.json"), config)
        // The url from the section's config is passed on to getSectionFeed.
        assertTrue(await { repository.getSectionFeed(config.url) }.getOrThrow().contains("a5"))
    }

    @Test
    fun liveVideoSchedule() {
        val schedule = await { repository.getLiveVideoSchedule("https://news-site.example/live/schedule.json") }.getOrThrow()
        assertEquals(listOf("Council meeting", "City final replay"), schedule.map { it.title })
        assertEquals("2026-12-18T20:00:00Z", schedule[0].endTime)
    }

    @Test
    fun httpErrorOrUnparsableBodyEndsTheCallWithAnException() {
        // A 404 should surface as a VolleyError thrown from the suspend call.
        assertTrue(await { repository.getSectionConfig("missing") }.exceptionOrNull() is VolleyError)
        // The feed's "items" are ids, not scheduled videos.
        val unparsable = await { repository.getLiveVideoSchedule("https://news-site.example/feeds/news.json") }
        // A body of the wrong shape should surface as a ParseError, not as a network error.
        assertTrue(unparsable.exceptionOrNull() is ParseError)
    }
}
