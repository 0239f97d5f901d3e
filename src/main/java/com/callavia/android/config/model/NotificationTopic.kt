/*
 * A notification topic known by its id; equal ids make equal topics.
 */
package com.callavia.android.config.model

data class NotificationTopic (
        val id: String
)
