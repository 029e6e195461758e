// Stand-in for the ad service's reward (see README).
package com.google.android.gms.ads.reward;

/**
 * Declares no getType or getAmount here, unlike the real interface.
 */
public interface RewardItem {
}
