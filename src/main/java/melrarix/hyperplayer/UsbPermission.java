/*
 * Requests USB access for each connected device that m_list matches and that has no permission
 * yet. tryGetUsbPermission gets the UsbManager through MyApplication.context, registers the static
 * receiver with that context on the first call, and hands the system one broadcast PendingIntent
 * per request. The system's answer arrives as an ACTION_USB_PERMISSION broadcast to
 * mUsbPermissionActionReceiver.
 */
package melrarix.hyperplayer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

public class UsbPermission {
    static IDList m_list = new IDList();

    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    static UsbManager mUsbManager;
    /**
     * Set after the first registration so that later calls do not register the same receiver
     * again.
     */
    static boolean mRegistered;

    static final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
            }
        }
    };

    /**
     * Can be called repeatedly; each call asks again for any matching device that still has no
     * permission, and devices already allowed are skipped.
     */
    static void tryGetUsbPermission() {
        Context context = MyApplication.context;
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        //ask every matching connected usb device for permission
        IntentFilter filter = new IntentFilter( ACTION_USB_PERMISSION );
        // The receiver is registered with the application on the first call only.
        if (!mRegistered) {
            context.registerReceiver(mUsbPermissionActionReceiver , filter);
            mRegistered = true;
        }

        // Request code 0 and flags 0 give every call an equivalent PendingIntent for the same
        // action.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        for (Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator(); iterator.hasNext();) {

            UsbDevice usbDevice = iterator.next();

            if (m_list.match(usbDevice)) {
                if( ! mUsbManager.hasPermission(usbDevice) ) {
                    mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                }
            }

        }
    }
}
