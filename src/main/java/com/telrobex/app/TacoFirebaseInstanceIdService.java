/*
 * When Firebase issues a new instance ID token, logs it and passes it to the AppsFlyer SDK as the
 * uninstall tracking token, using the application context.
 */
package com.telrobex.app;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telrobex.JniApp;

public class TacoFirebaseInstanceIdService extends FirebaseInstanceIdService {
	@Override
    public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		JniApp.log("EPNS: Refreshed firebase token: " + refreshedToken);
		AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
    }
}
