/*
 * Request target for the ipversion-server ipv6 path, on a dedicated host chosen by environment.
 */
package com.alipay.g;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.network.config.IRequestApi;
import com.lanbero.gamesdk.common.network.config.IRequestServer;
import com.lanbero.gamesdk.common.network.model.BodyType;

public class IpVersionServer implements IRequestServer, IRequestApi {
	@Override
	public String getHost() {
		// Only env 1 chooses the test host; 0 and any other value use production.
		if (AppSDK.getInstance().getAppSDKConfig().env == 1) {
			return ServerUrls.IP_VERSION_TEST_HOST;
		} else {
			return ServerUrls.IP_VERSION_HOST;
		}
	}

	@Override
	public String getApi() {
		return "/ipversion-server/api/v1/ipv6";
	}

	@Override
	public String getPath() {
		return IRequestServer.super.getPath();
	}

	@Override
	public BodyType getType() {
		return IRequestServer.super.getType();
	}
}
