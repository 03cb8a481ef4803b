/*
 * Base class for the billing operations. Subclasses override start to do their work and
 * onServiceError to react when connecting fails. run starts the service directly, unless
 * autoConnect is set and the client isn't ready. In that case it wraps the service in a
 * ConnectionService, which runs the service again on success or calls its onServiceError on
 * failure. The callHaxe helpers post calls to Iap.callback through the extension's callback
 * handler.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;

public class Service
{
    /**
     * Set to false by services that do the connecting themselves or that act on an answer the
     * client has already delivered.
     */
    boolean autoConnect = true;//connect first when the client isn't ready
    BillingManager billingManager;
    public Service(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public void start() { }
    public void onServiceError() { }

    public final void run() {
        if(autoConnect && !getBillingClient().isReady()) {
            new ConnectionService(billingManager, this).run();
        }else {
            this.start();
        }
    }

    public final BillingClient getBillingClient() {
        return billingManager.getBillingClient();
    }

    public final void callHaxe0(final String methodName) {
        callHaxe(methodName, new Object[]{});
    }

    public final void callHaxe1(final String methodName, final Object arg1) {
        callHaxe(methodName, new Object[]{arg1});
    }

    public final void callHaxe2(final String methodName, final Object arg1, final Object arg2) {
        callHaxe(methodName, new Object[]{arg1, arg2});
    }

    public final void callHaxe3(final String methodName, final Object arg1, final Object arg2, final Object arg3) {
        callHaxe(methodName, new Object[]{arg1, arg2, arg3});
    }

    // posts the call to the haxe callback on the callback handler
    public final void callHaxe(final String methodName, final Object args[]) {
        Extension.callbackHandler.post(new Runnable(){
            @Override
            public void run() {
                // Iap.callback is read when the posted call runs, so the callback from the latest
                // init is the one used.
                Iap.callback.call(methodName, args);
            }
        });
    }
}
