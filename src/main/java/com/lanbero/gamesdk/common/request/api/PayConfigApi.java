/*
 * Describes the payment-config request sent to RequestServerManager's pay server: construction
 * collects the game ID, the fixed system name, the package name and a user identifier, and each
 * field travels under the name in its HttpRename annotation.
 */
package com.lanbero.gamesdk.common.request.api;

import android.text.TextUtils;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.beans.CombSdkInfo;
import com.lanbero.gamesdk.common.network.annotation.HttpRename;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.request.RequestServerManager;
import com.lanbero.gamesdk.common.utils.Utils;

/**
 * 初始化支付所需要的网络请求数据
 */
public class PayConfigApi implements IRequestServer, IRequestApi
{

    @HttpRename("gameId")
    private String gameId;
    @HttpRename("system")
    private String system;
    @HttpRename("packageName")
    private String packageName;
    @HttpRename("uniqueID")
    private String uniqueID;

    public PayConfigApi()
    {
        this.gameId = AppSDK.getInstance().getAppSDKConfig().GameID;
        this.system = "android";
        this.packageName = AppSDK.getInstance().getActContext().getPackageName();
        // The logged-in user's platform ID is preferred as uniqueID; when it is empty, the unique
        // ID of the object stored under the key sdk_info is used instead, and if nothing is stored
        // there uniqueID stays null.
        if (TextUtils.isEmpty(AppSDK.getInstance().getUserMessage().getPlatformId())) {
            CombSdkInfo info=Utils.getObjectByKey("sdk_info",CombSdkInfo.class);
            if(info!=null){
                this.uniqueID=info.getUniqueId();
            }
        }else{
            this.uniqueID = AppSDK.getInstance().getUserMessage().getPlatformId();
        }
    }

    @Override
    public String getApi()
    {
        return "/pay-app-server/api/v1/gameconfigs";
    }

    @Override
    public String getHost()
    {
        return RequestServerManager.getInstance().getPayServer().getHost();
    }
}
