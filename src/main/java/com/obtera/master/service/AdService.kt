/*
 * Keeps small in-memory queues of preloaded interstitial and rewarded interstitial ads so that a
 * show call can display one without waiting, and loads native ads on request. Each cached type
 * fetches one ad at a time, guarded by a loading flag, and on success calls its loader again until
 * the queue holds five ads. On a failed load it schedules a retry on the main looper. The show
 * methods take one ad from the queue, and after dismissal or a failed show they start a refill and
 * then run the caller's continuation. With an empty queue they start a refill and continue at
 * once.
 */
package com.obtera.master.service

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.ConcurrentLinkedQueue

object AdService {
    private const val INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000001"
    private const val REWARDED_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000002"
    private const val NATIVE_ADVANCED_ID = "ca-app-pub-0000000000000000/0000000003"

    /**
     * Upper bound per queue. It is checked before each request, and at most one request per type
     * is pending, so a chain of loads stops at five cached ads.
     */
    private const val MAX_CACHE_SIZE = 5

    private val interstitialCache = ConcurrentLinkedQueue<InterstitialAd>()
    private val rewardedCache = ConcurrentLinkedQueue<RewardedInterstitialAd>()

    /**
     * Each flag is set before a request and cleared in both load callbacks, so a call made while a
     * request is pending returns without sending another.
     */
    private var isInterstitialLoading = false
    private var isRewardedLoading = false

    /**
     * Pre-load an ad in the background
     */
    fun loadInterstitialAd(context: Context) {
        // Example: with four ads cached and nothing loading, one more is requested. Once it lands
        // the size is five, and the chained call returns here.
        if (isInterstitialLoading || interstitialCache.size >= MAX_CACHE_SIZE) return
        isInterstitialLoading = true
        Log.d("Ads", "Fetching Interstitial for cache... Current size: ${interstitialCache.size}")

        // The HTTP timeout is 60000 ms, which is 60 s.
        val adRequest = AdRequest.Builder().setHttpTimeoutMillis(60000).build()
        InterstitialAd.load(context, INTERSTITIAL_ID, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                isInterstitialLoading = false
                // Retry quickly if cache is empty, else wait
                val delay = if (interstitialCache.isEmpty()) 5000L else 15000L
                // The retry waits 5 s when the queue is empty and 15 s otherwise. It re-enters the
                // loader, so the guard still applies.
                Handler(Looper.getMainLooper()).postDelayed({ loadInterstitialAd(context) }, delay)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialCache.add(ad)
                // The flag must be cleared before the chained call below, or the guard at the top
                // would return at once and the queue would stop filling.
                isInterstitialLoading = false
                // Try to load another if there is space
                loadInterstitialAd(context)
            }
        })
    }

    /**
     * Pre-load a Rewarded Interstitial
     */
    fun loadRewardedInterstitialAd(context: Context) {
        // This is the same single-request and five-ad guard as the interstitial loader, applied to
        // the rewarded queue.
        if (isRewardedLoading || rewardedCache.size >= MAX_CACHE_SIZE) return
        isRewardedLoading = true

        val adRequest = AdRequest.Builder().setHttpTimeoutMillis(60000).build()
        RewardedInterstitialAd.load(context, REWARDED_INTERSTITIAL_ID, adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                isRewardedLoading = false
                // This uses the same backoff as the interstitial retry: 5 s when the queue is
                // empty, 15 s otherwise.
                val delay = if (rewardedCache.isEmpty()) 5000L else 15000L
                Handler(Looper.getMainLooper()).postDelayed({ loadRewardedInterstitialAd(context) }, delay)
            }

            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                rewardedCache.add(ad)
                // As with interstitials, the flag is cleared before the chained call so that the
                // guard lets it proceed.
                isRewardedLoading = false
                loadRewardedInterstitialAd(context)
            }
        })
    }

    /**
     * Show Interstitial instantly from cache
     */
    fun showInterstitialAd(activity: Activity, onAdDismissed: () -> Unit = {}) {
        // poll removes the ad from the queue, so each cached ad is handed out once.
        val ad = interstitialCache.poll()
        if (ad != null) {
            // The callback is attached before show so that both dismissal and a failed show
            // trigger a refill and continue the caller's flow.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadInterstitialAd(activity) // Refill
                    onAdDismissed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    loadInterstitialAd(activity)
                    onAdDismissed()
                }
            }
            ad.show(activity)
        } else {
            // No ad in cache: start filling it and continue without an ad
            loadInterstitialAd(activity)
            // With an empty queue, the continuation runs synchronously before this method returns.
            onAdDismissed()
        }
    }

    /**
     * Show Rewarded Interstitial instantly from cache
     */
    fun showRewardedInterstitialAd(activity: Activity, onUserEarnedReward: () -> Unit = {}, onAdDismissed: () -> Unit = {}) {
        // The ad is taken from the queue the same way as interstitials, so each rewarded ad is
        // handed out once.
        val ad = rewardedCache.poll()
        if (ad != null) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadRewardedInterstitialAd(activity)
                    onAdDismissed()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    loadRewardedInterstitialAd(activity)
                    onAdDismissed()
                }
            }
            // The reward is granted here alone; dismissal only continues the caller's flow, once.
            ad.show(activity) { onUserEarnedReward() }
        } else {
            // No ad in cache: start filling it and continue without an ad
            loadRewardedInterstitialAd(activity)
            // No reward is granted on this path; only the continuation runs.
            onAdDismissed()
        }
    }

    /**
     * Load Native Ad
     */
    fun loadNativeAd(context: Context, onAdLoaded: (NativeAd) -> Unit) {
        Log.d("Ads", "Loading Native Ad: $NATIVE_ADVANCED_ID")
        // Native ads are not cached. Each call sends one request and passes the loaded ad to
        // onAdLoaded. On failure the error is only logged, and onAdLoaded is never called.
        val adLoader = AdLoader.Builder(context, NATIVE_ADVANCED_ID)
            .forNativeAd { ad ->
                Log.d("Ads", "Native Ad Loaded Successfully!")
                onAdLoaded(ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.e("Ads", "Native Ad failed: ${adError.message} (Code ${adError.code})")
                }
            })
            .build()
        // This request uses the default builder, without the 60 s timeout the cached loaders set.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    // Rewarded ads are served as rewarded interstitials
    fun loadRewardedAd(context: Context) = loadRewardedInterstitialAd(context)
    /**
     * The default onAdDismissed does nothing, so when the queue is empty or the ad closes without
     * a reward, the caller receives no callback at all.
     */
    fun showRewardedAd(activity: Activity, onRewardEarned: (Int) -> Unit) {
        // The reward amount passed is always 1, and only a watched ad earns it.
        showRewardedInterstitialAd(activity, onUserEarnedReward = { onRewardEarned(1) })
    }
}
