/*
 * Checks NotificationRepository and the matching APIService calls against SiteServer's device
 * tokens and topics, then how APIService.getSubscribedTopics treats topics the app is not
 * configured with: the first sighting saves a countdown start in Prefs, and a day later the topic
 * is unsubscribed. NotificationConfig is a shared object, so the last test sets it up itself.
 */
package com.callavia.android

import com.callavia.android.config.NotificationConfig
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.db.Prefs
import com.callavia.android.services.APIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationTest : AppHost() {
    private val repository get() = app.notificationRepository

    @Test
    fun registerAndRefreshToken() {
        assertTrue(await { repository.registerFirebaseToken("token-1") }.getOrThrow())
        assertTrue(await { repository.updateFirebaseToken("token-1", "token-2") }.getOrThrow())
        // The refresh should move the topics: the old token is gone and the new one holds its
        // empty set.
        assertNull(site.topics("token-1"))
        assertTrue(site.topics("token-2").isEmpty())
        // An unknown old token gives false rather than an exception.
        assertFalse(await { repository.updateFirebaseToken("never-registered", "token-3") }.getOrThrow())

        assertTrue(call { APIService.registerADeviceToFirebase("token-4", it) }.obj.getBoolean("success"))
        assertTrue(site.topics("token-4").isEmpty())
    }

    @Test
    fun subscribeAndUnsubscribe() {
        assertTrue(await { repository.subscribe("device-1", "sports") }.getOrThrow())
        assertTrue(await { repository.unsubscribe("device-1", "breaking") }.getOrThrow())
        // device-1 starts with breaking and retired-topic, as the next test reads; sports is added
        // and breaking dropped.
        assertEquals(setOf("retired-topic", "sports"), site.topics("device-1"))
        assertFalse(await { repository.subscribe("never-registered", "sports") }.getOrThrow())

        call { APIService.subscribeUnSubscribeTopics("subscribe", "device-1", "weather", it) }
        assertTrue(site.topics("device-1").contains("weather"))
    }

    @Test
    fun subscribedTopicsFromRepository() {
        assertEquals(listOf(NotificationTopic("breaking"), NotificationTopic("retired-topic")),
            await { repository.getSubscribedTopics("device-1") }.getOrThrow())
    }

    @Test
    fun topicNotConfiguredIsUnsubscribedADayAfterFirstSeen() {
        // Only BREAKING is configured; the test expects breaking to count as configured despite
        // the case, and retired-topic not to.
        NotificationConfig.notificationTopics = listOf(NotificationTopic("BREAKING"))
        NotificationConfig.subscribedTopics.clear()
        Prefs.saveFirebaseToken("device-1")
        // A countdown left on a configured topic should be cleared to 0.
        Prefs.saveUnsubscribeTopicTime("breaking", 5L)

        call { APIService.getSubscribedTopics("topics", "device-1", it) }
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("breaking"))
        val firstSeen = Prefs.getUnsubscribeTopicTime("retired-topic")
        assertTrue(firstSeen > 0)

        // Within the day the countdown runs on.
        call { APIService.getSubscribedTopics("topics", "device-1", it) }
        assertEquals(firstSeen, Prefs.getUnsubscribeTopicTime("retired-topic"))
        assertTrue(site.topics("device-1").contains("retired-topic"))

        // A start 86,400,000 ms, one day, ago should end the countdown: the time goes back to 0
        // and the topic is unsubscribed in the background.
        Prefs.saveUnsubscribeTopicTime("retired-topic", System.currentTimeMillis() - 86_400_000L)
        call { APIService.getSubscribedTopics("topics", "device-1", it) }
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("retired-topic"))
        waitFor { !site.topics("device-1").contains("retired-topic") }
        // Three calls reported both topics, yet each is kept once.
        assertEquals(listOf(NotificationTopic("breaking"), NotificationTopic("retired-topic")), NotificationConfig.subscribedTopics)
    }
}
