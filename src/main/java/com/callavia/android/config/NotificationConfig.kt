package com.callavia.android.config

import com.callavia.android.config.model.NotificationTopic

object NotificationConfig {
    /** The topics the app is configured with. */
    var notificationTopics: List<NotificationTopic> = emptyList()

    /** Each topic the server has reported as subscribed, once. */
    val subscribedTopics = mutableListOf<NotificationTopic>()

    fun addSubscribedTopic(topic: NotificationTopic) {
        if (topic !in subscribedTopics) {
            subscribedTopics.add(topic)
        }
    }
}
