/*
 * Handles messages whose what code is 100 by reading a CropperData and a reply target from the
 * bundle. It stores the reply target on the service and then passes the data to processData. Other
 * codes go to the default Handler.
 */
package com.teltario.smartcrop;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler extends Handler {

    private CropperService service;
    
    ServiceMessageHandler(CropperService context) {
        service = context;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 100:
            // The class loader is set before unparceling so that the bundle can rebuild the
            // CropperData instance.
            msg.getData().setClassLoader(CropperData.class.getClassLoader());
            final CropperData data = msg.getData().getParcelable("data");
            service.replyTo = msg.getData().getParcelable("replyTo");
            service.processData(data);
            break;
        default:
            super.handleMessage(msg);
        }
    }
}
