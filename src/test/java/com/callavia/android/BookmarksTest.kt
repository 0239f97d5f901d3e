/*
 * Checks DbUtil and APIService together: bookmarks saved or deleted with sync should reach the
 * signed-in user's lists, nothing is sent while signed out, and updateBookmarks should push
 * unsynced rows, then take in the server's lists without losing a local bookmark when a call
 * fails. Tests wait by polling the table or the site.
 */
package com.callavia.android

import com.callavia.android.db.model.Bookmark
import com.callavia.android.sections.DbUtil
import com.callavia.android.services.APIService
import com.callavia.android.user.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BookmarksTest : AppHost() {
    /**
     * Only local fields are set, and the title starts with "local", so a test can tell when the
     * server's copy has replaced it.
     */
    private fun bookmark(id: String, contentType: String, synced: Boolean = false) = Bookmark().also {
        it.id = id
        it.title = "local $id"
        it.date = "2026-12-01T00:00:00Z"
        it.contentType = contentType
        it.synced = synced
    }

    @Test
    fun saveAndDeleteAreSentToTheUsersLists() {
        UserProfile.setAuthToken("token-asmith")
        DbUtil.saveBookmark(bookmark("a1", "article"), true)
        DbUtil.saveBookmark(bookmark("a2", "html"), true)
        // Both saves are sent in the background; the test polls until no row is left unsynced.
        waitFor { DbUtil.getUnsyncedBookmarks().isEmpty() }
        // The content type picks the list: article goes to articles, html to html.
        assertEquals(listOf("a1"), site.list("asmith", "articles"))
        assertEquals(listOf("a2"), site.list("asmith", "html"))

        // A new object with the same id is enough, since the delete matches on id.
        DbUtil.deleteBookmark(bookmark("a1", "article"), true)
        assertFalse(DbUtil.isBookmarked("a1"))
        waitFor { site.list("asmith", "articles").isEmpty() }
    }

    @Test
    fun signedOutNothingIsSent() {
        DbUtil.saveBookmark(bookmark("a1", "article"), true)
        val reply = Reply()
        APIService.updateBookmarks(reply)
        APIService.removeBookmark(bookmark("a1", "article"))
        Thread.sleep(300)
        // Runs the main looper once after the pause, so any reply that had arrived is delivered
        // before the checks.
        waitFor { true }
        assertFalse(reply.done)
        // With no auth token the saved row should stay unsynced.
        assertEquals(listOf("a1"), DbUtil.getUnsyncedBookmarks().map { it.id })
    }

    @Test
    fun updatePushesUnsyncedThenMergesTheServersLists() {
        UserProfile.setAuthToken("token-jdoe")
        DbUtil.saveBookmark(bookmark("a1", "article"), false)
        // a3 and a4 are marked synced locally; after the merge a3 should carry the server's
        // fields, a4, absent from the server's lists, should be gone, and a5 should come from the
        // server alone.
        DbUtil.saveBookmark(bookmark("a3", "video", synced = true), false)
        DbUtil.saveBookmark(bookmark("a4", "collection", synced = true), false)

        val reply = call { APIService.updateBookmarks(it) }
        assertEquals(200, reply.status)
        assertEquals(listOf("a1"), site.list("jdoe", "articles"))
        val local = DbUtil.getBookmarks().associateBy { it.id }
        assertEquals(setOf("a1", "a3", "a5"), local.keys)
        assertTrue(local.values.all { it.synced })
        assertEquals("Tigers win the city final", local.getValue("a3").title)
        assertEquals("https://news-site.example/video/a3.mp4", local.getValue("a3").mediaUrl)
        assertEquals("html", local.getValue("a5").contentType)
    }

    @Test
    fun aFailedUploadOrListLosesNoBookmark() {
        UserProfile.setAuthToken("token-jdoe")
        DbUtil.saveBookmark(bookmark("a1", "article"), false)
        // With add_asset failing, a1 should stay unsynced while a3 and a5 are still merged in.
        site.fail("assetlist/add_asset")
        call { APIService.updateBookmarks(it) }
        assertEquals(setOf("a1", "a3", "a5"), DbUtil.getBookmarks().map { it.id }.toSet())
        assertEquals(listOf("a1"), DbUtil.getUnsyncedBookmarks().map { it.id })

        // With get_assets failing as well, the three bookmarks already held must remain.
        site.fail("assetlist/get_assets")
        call { APIService.updateBookmarks(it) }
        assertEquals(setOf("a1", "a3", "a5"), DbUtil.getBookmarks().map { it.id }.toSet())
    }
}
