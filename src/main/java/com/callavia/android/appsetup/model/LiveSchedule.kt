package com.callavia.android.appsetup.model

/**
 * One scheduled live video.
 */
data class LiveSchedule (
        val title: String,
        val url: String,
        val startTime: String,
        val endTime: String
)
