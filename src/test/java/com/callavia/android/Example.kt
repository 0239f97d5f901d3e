package com.callavia.android

import com.callavia.android.services.APIService
import com.loopj.android.http.RequestParams
import org.junit.Test

/**
 * Not a test: the app started by its host against the stand-in web service, calling a few jobs
 * and printing what came back. Run it with mvn -B -ntp test -Dtest=Example.
 */
class Example : AppHost() {
    @Test
    fun run() {
        println("App config: " + await { app.configRepository.getProfile(0) }.getOrThrow())
        println("Main config: " + await { app.configRepository.getMainConfig("app/main") }.getOrThrow())
        val params = RequestParams()
        params.put("q", "bridge")
        println("Search for bridge: " + call { APIService.search(params, it) }.json)
        println("Article a1: " + call { APIService.getArticle("a1", it) }.json)
        println("E-edition publications: " + call { APIService.getListPublications(it) }.json)
    }
}
