/*
 * Suspending calls to the notification service, each keyed by a device token: register or replace
 * the token, list its topics, or add or drop one topic.
 */
package com.callavia.android.config.repository

import com.callavia.android.config.model.NotificationTopic

interface NotificationRepository {
    suspend fun registerFirebaseToken(token: String): Boolean

    suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean

    suspend fun getSubscribedTopics(token: String): List<NotificationTopic>

    suspend fun subscribe(token: String, topicId: String): Boolean

    suspend fun unsubscribe(token: String, topicId: String): Boolean
}
