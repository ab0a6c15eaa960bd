// Stand-in for Google Mobile Ads' NativeAd (an ad service no registry here serves): no native ad
// ever loads, so none is ever made.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract fun destroy()

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
