// Stand-in for the device: Robolectric has no WebView provider, so
// ServiceWorkerController.getInstance() throws. This shadow hands out a plain
// controller that takes the client and serves no service workers.
package com.seldevel.lms;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Returns null here, whereas Android's controller returns the service workers'
            // settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
