// Stand-in for Google Mobile Ads' RewardItem (an ad service no registry here serves).
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val amount: Int
    val type: String
}
