package com.callavia.android.appsetup.model

/**
 * A section's config as app/section answers it. url is the section's feed.
 */
data class Config (
        val id: String,
        val title: String,
        val url: String
)
