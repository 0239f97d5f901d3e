/*
 * Checks APIService's loopj calls against SiteServer: each test starts a call through
 * AppHost.call, which waits until the Reply handler has a status and JSON, then compares ids or
 * fields with the site's data. Several tests also read site.lastParams to see the parameters the
 * call actually sent.
 */
package com.callavia.android

import com.callavia.android.db.Prefs
import com.callavia.android.services.APIService
import com.callavia.android.user.UserProfile
import com.loopj.android.http.RequestParams
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class APIServiceTest : AppHost() {
    /**
     * The id of each object in a results array, in order.
     */
    private fun ids(results: JSONArray) = (0 until results.length()).map { results.getJSONObject(it).getString("id") }

    @Test
    fun searchLeavesOutTheEEditionAndSetsItsOwnLimit() {
        val params = RequestParams()
        params.put("t", "article")
        // The caller asks for l=1, yet the test expects the sent limit to be 25 and both articles,
        // a1 and a2, to come back.
        params.put("l", "1")
        val reply = call { APIService.search(params, it) }.obj
        assertEquals(listOf("a1", "a2"), ids(reply.getJSONArray("results")))
        assertEquals("25", site.lastParams()["l"])
    }

    @Test
    fun articleAndUnknownArticle() {
        assertEquals("Storm closes schools", call { APIService.getArticle("a2", it) }.obj.getString("title"))
        // An unknown id should reach onFailure with the server's 404 status.
        assertEquals(404, call { APIService.getArticle("missing", it) }.status)
    }

    @Test
    fun recommendedSendsTheSavedForYouSections() {
        Prefs.saveForYouSections(listOf("sports", "lifestyle"))
        // The saved sections should be sent joined by commas as c[], with recommend=true, only for
        // the Recommended item.
        val reply = call { APIService.getForYouItem("Recommended", 0, 10, it) }.obj
        assertEquals(listOf("a3", "a4"), ids(reply.getJSONArray("results")))
        assertEquals("sports,lifestyle", site.lastParams()["c[]"])
        assertEquals("true", site.lastParams()["recommend"])

        // Any other name is expected to fetch that section without the recommend parameter.
        val section = call { APIService.getForYouItem("news", 0, 10, it) }.obj
        assertEquals(listOf("a1", "a2"), ids(section.getJSONArray("results")))
        assertFalse(site.lastParams().containsKey("recommend"))
    }

    @Test
    fun authorProfileAndAssets() {
        assertEquals("Jane Doe", call { APIService.getUPublicUserInfo("jdoe", it) }.obj.getString("screen_name"))
        val assets = call { APIService.getAssetsForAuthor("asmith", it) }.obj
        assertEquals(listOf("a2", "a4"), ids(assets.getJSONArray("results")))
    }

    @Test
    fun eEditionFromPublicationToPdf() {
        assertEquals(2, call { APIService.getListPublications(it) }.array.length())
        // The id loses its "&" and spaces before it is sent.
        assertEquals(listOf("e1", "e2"), ids(call { APIService.getListEditions("Daily & Sun", it) }.array))
        val pages = call { APIService.getPageList("e2", it) }.obj.getJSONArray("pages")
        assertEquals(listOf("p1", "p2"), ids(pages))
        assertEquals(2, call { APIService.getPageData("p2", it) }.obj.getInt("number"))
        // The url should end with the edition's page ids, p1 and p2, joined by a comma.
        assertTrue(call { APIService.getPDFData("e2", it) }.obj.getString("url").endsWith("e2.pdf?pages=p1,p2"))

        // From here list_editions answers 503, and the Reply should carry that status.
        site.fail("eedition/list_editions")
        assertEquals(503, call { APIService.getListEditions("Daily & Sun", it) }.status)
    }

    @Test
    fun videoMarkerIsSavedForTheSignedInUser() {
        UserProfile.setAuthToken("token-jdoe")
        // The token set just before picks the user under whom the site keeps the 42-second marker
        // for a3.
        assertEquals(42L, call { APIService.setVideoMarker("a3", 42L, it) }.obj.getLong("seconds"))
        assertEquals(mapOf("a3" to 42L), site.markers("jdoe"))
    }
}
