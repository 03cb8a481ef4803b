package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import org.velritor.extension.iap.BillingManager;

public class ConnectionService extends Service implements BillingClientStateListener {

    final Service serviceToRun;
    /**
     * Initially true, so failures are reported until the first successful connection.
     */
    boolean sendFailure = true;//avoids failure reports after a successful connection

    public ConnectionService(BillingManager billingManager) {
        this(billingManager, null);
    }

    public ConnectionService(BillingManager billingManager, Service serviceToRun) {
        super(billingManager);
        // This service opens the connection itself, so it must not try to connect first.
        autoConnect = false;
        this.serviceToRun = serviceToRun;
    }

    @Override
    public void start() {
        getBillingClient().startConnection(this);
    }

    @Override
    public void onBillingServiceDisconnected() {
        onServiceConnected(false);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // A timeout triggers no callback at all; a later setup or disconnect callback is expected
        // to report the result.
        if(responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)return;//timed out -> wait for a later callback

        onServiceConnected(responseCode == BillingClient.BillingResponseCode.OK);
    }

    public void onServiceConnected(boolean ok)
    {
        if(!ok && !sendFailure)return;//don't report failures once we were connected
        if(ok)sendFailure = false;

        // When started for another service, the result goes to that service only: it runs on
        // success or gets onServiceError on a failure before it. Nothing is sent to Haxe then.
        if(serviceToRun != null) {
            if(ok) {
                serviceToRun.run();
            }else{
                serviceToRun.onServiceError();
            }
            return;
        }

        callHaxe1("onServiceConnected", ok);
    }
}
