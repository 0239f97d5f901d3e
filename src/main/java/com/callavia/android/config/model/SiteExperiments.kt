/*
 * Holds nine on/off switches for native app features as one immutable value, with equality and
 * copy supplied by the data class.
 */
package com.callavia.android.config.model

data class SiteExperiments (
        val nativeLogin: Boolean,
        val nativeMarketingYourStories: Boolean,
        val nativeArticleShoppingCartEvent: Boolean,
        val nativeNielsenTracking: Boolean,
        val nativeCustomerIO: Boolean,
        val nativeHideLiveIndicator: Boolean,
        val nativeShowRequestLoginButton: Boolean,
        val nativeAdFreeExperienceLee: Boolean,
        val nativeDisableAutomaticLogin: Boolean
)
