/*
 * Stand-in for bocasystems.com.sdk.BocaSystemsSDK, the Boca Systems ticket printer SDK (handed out
 * as a jar with Boca's sample code; no registry serves it). It plays one Boca printer: a session
 * opens over Wi-Fi to a well-formed IP address, over Bluetooth to a paired device ("name address"),
 * or over USB to an attached Boca device (USB vendor 0x0A43). Every string sent while a session is
 * open is what the printer received; received() gives that record, in order.
 */
package bocasystems.com.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BocaSystemsSDK {

    private static final int BOCA_USB_VENDOR_ID = 0x0A43;

    private final List<String> _received = new ArrayList<>();
    private boolean _open;

    public boolean OpenSessionWIFI(String address, Activity activity) {
        _open = address != null && Patterns.IP_ADDRESS.matcher(address).matches();
        return _open;
    }

    public boolean OpenSessionUSB(Activity activity) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        _open = false;
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                _open |= device.getVendorId() == BOCA_USB_VENDOR_ID;
            }
        }
        return _open;
    }

    /** nameAddress is the printer's name and Bluetooth address, separated by a space. */
    public boolean OpenSessionBT(String nameAddress, Activity activity) {
        String address = nameAddress == null ? "" : nameAddress.substring(nameAddress.lastIndexOf(' ') + 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        _open = false;
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address) && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                _open |= device.getAddress().equals(address);
            }
        }
        return _open;
    }

    /** The printer takes the string only while a session is open. */
    public void SendString(String data) {
        if (_open) {
            _received.add(data);
        }
    }

    /** What the printer received, in order (the stand-in's record; the real SDK has no such call). */
    public List<String> received() {
        return Collections.unmodifiableList(_received);
    }
}
