/*
 * A service that cannot be bound: onBind always returns null.
 */
package uk.org.cysavo.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NativeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
