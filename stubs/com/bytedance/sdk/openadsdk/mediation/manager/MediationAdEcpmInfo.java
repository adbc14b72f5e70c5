// Stand-in for the ad SDK's eCPM info of a shown ad (the real ad service cannot be had here).
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {
    private final String slotId;
    private final String ecpm;
    private final String channel;
    private final String sdkName;

    public MediationAdEcpmInfo(String slotId, String ecpm, String channel, String sdkName) {
        this.slotId = slotId;
        this.ecpm = ecpm;
        this.channel = channel;
        this.sdkName = sdkName;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getChannel() {
        return channel;
    }

    public String getSdkName() {
        return sdkName;
    }
}
