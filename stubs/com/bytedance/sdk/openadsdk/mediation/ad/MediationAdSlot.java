// Stand-in for the ad SDK's mediation settings of an ad request (the real ad service cannot be had here).
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    public static class Builder {
        /**
         * Takes no settings here, unlike the SDK's builder.
         */
        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
