/*
 * Suspending reads of the app's setup data: text for the profile, main config and feeds, and typed
 * objects for a section's config and the live schedule.
 */
package com.callavia.android.appsetup

import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.LiveSchedule

interface ConfigRepository {
    suspend fun getProfile(versionSelected: Int): String

    suspend fun getMainConfig(suffix: String): String

    suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule>

    suspend fun getSectionFeed(url: String): String

    suspend fun getSectionConfig(id: String): Config
}
