/*
 * Lets the user pick, connect to and test a printer from a popup window or a dialog. listPrinter
 * gathers bonded Bluetooth devices whose names match the two printer types plus network printers
 * saved as JSON in the activity's preferences, and listView shows them with the current one
 * marked. Tapping an entry runs connectStar or connectBoca, which close the old connection through
 * the shared Application instance, open the new one, record it there and rebuild the list. The add
 * dialog and the delete icon keep lvSavedPrinter and the stored JSON in step, and printSample
 * sends a sample job to the connected printer.
 */
package com.selvoza.androidapp.shared;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.utils.BocaUtil;
import com.selvoza.androidapp.utils.StarUtil;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class PrinterConnection {
    private static final String PORT_SETTING = "Portable";
    private static final String STAR_MICRONICS = "Star Micronics";
    private static final String BOCA = "Boca";
    private static final String BOCA_MANUFACTURING = "Boca Manufacturing";
    private static final String CONNECTION_BLUETOOTH = "BT:";
    private static final String CONNECTION_WIFI = "WIFI";
    private static final String CONNECTION_USB = "USB";

    private static final String SAVED_PRINTERS = "printers";

    private static final String STAR_T300i = "SM-T300i";
    private static final String SERIAL_DEFAULT = "N/A";

    private SharedPreferences sharedPref;

    private Activity activity;
    private View view;
    private MenuItem printerMenuItem;
    /**
     * Popup height from the caller; showPopUp replaces it with MATCH_PARENT on phones, and later
     * popups keep that value.
     */
    private int height;
    private ListView mllPrinters;
    private int color;
    private ArrayAdapter<Printer> lvAdapter;

    /**
     * Network printers read from and written to preferences; the delete handler relies on list
     * rows holding these same instances.
     */
    private ArrayList<Printer> lvSavedPrinter = new ArrayList<>();

    private Dialog dialog;
    /**
     * Set by showDialog; only then are successful connections reported to listener, which must be
     * set through setListener first.
     */
    private boolean isDialog = false;
    private PrinterDialogListener listener;

    public PrinterConnection(Activity activity, View view, int height, Menu item, int color) {
        this.activity = activity;
        this.view = view;
        this.height = height;
        // The menu must contain mnu_printer_settings; its icon switches between the enabled and
        // disabled print icons as connections change.
        this.printerMenuItem = item.findItem(R.id.mnu_printer_settings);
        this.color = color;
        // getPreferences is private to this activity, so saved printers are read back only from
        // the activity that stored them.
        sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
    }

    public void showPopUp() {

        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.popup_devices, null);

        Toolbar toolbar = popupView.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(color);
        toolbar.setNavigationIcon(R.drawable.ic_close_24);
        toolbar.inflateMenu(R.menu.popup_printer);

        mllPrinters = popupView.findViewById(R.id.lv_printers);
        // The list is filled before the window exists, so it is ready when the popup appears.
        listPrinter();

        int width;
        boolean isTablet = activity.getResources().getBoolean(R.bool.is_tablet);
        // Phones get a full-screen popup; tablets get a fixed width of 800 pixels and the caller's
        // height.
        if (!isTablet) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = RelativeLayout.LayoutParams.MATCH_PARENT;

        } else width = 800;


        // The last argument makes the window focusable, so it receives touches and the back key.
        final PopupWindow printerPopUp = new PopupWindow(
                popupView,
                width,
                height,
                true);

        printerPopUp.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        printerPopUp.setElevation(20);

        // Shown 200 ms later through a Handler on the calling thread's looper; tablets drop it
        // below the anchor view 40 pixels down, phones pin it to the top of the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.getResources().getBoolean(R.bool.is_tablet)) {
                    printerPopUp.showAsDropDown(view, 0, 40);
                } else
                    printerPopUp.showAtLocation(view, Gravity.TOP, 0, 0);
            }
        }, 200);

        toolbar.setNavigationOnClickListener(view1 -> printerPopUp.dismiss());

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.mnu_test) {
                printSample();
                return true;
            } else if (item.getItemId() == R.id.mnu_add) {
                showAddPrinterDialog();
                return true;
            }
            return false;
        });
    }

    /**
     * Uses the popup's layout, but its toolbar menu and close button are not wired here, so only
     * the list is active.
     */
    public void showDialog() {
        isDialog = true;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.popup_devices);
        mllPrinters = dialog.findViewById(R.id.lv_printers);
        listPrinter();
        dialog.show();
    }

    /**
     * Rebuilds the whole list on each call: bonded Bluetooth devices first, then saved network
     * printers. Without a Bluetooth adapter only the saved network printers are listed.
     */
    public void listPrinter() {
        ArrayList<Printer> lvPrinters = new ArrayList<>();
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without a Bluetooth adapter an empty set stands in, so the loop is skipped.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter == null ? Collections.emptySet() : mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bt : pairedDevices) {
            String deviceName = bt.getName();
            String macAddress = bt.getAddress();
            // A device whose name is not known yet is neither printer.
            if (deviceName == null) continue;
            // A name containing STAR_MICRONICS becomes a Bluetooth entry with model STAR_T300i and
            // no serial; a name matching both checks is listed twice.
            if (deviceName.contains(STAR_MICRONICS)) {
                lvPrinters.add(new Printer(STAR_T300i, macAddress, deviceName, SERIAL_DEFAULT, CONNECTION_BLUETOOTH));
            }
            if (deviceName.contains(BOCA)) {
                // Only the first word of the name is kept, so a two-word name keeps its first
                // word.
                deviceName = deviceName.split(" ")[0];
                lvPrinters.add(new Printer(BOCA_MANUFACTURING, macAddress, deviceName, SERIAL_DEFAULT, CONNECTION_BLUETOOTH));
            }
        }
        String printers = sharedPref.getString(SAVED_PRINTERS, null);
        if (printers != null) {
            // lvSavedPrinter is replaced with freshly parsed objects on each call, and those same
            // objects go into the displayed list.
            lvSavedPrinter = new Gson().fromJson(printers, new TypeToken<ArrayList<Printer>>() {
            }.getType());
            lvPrinters.addAll(lvSavedPrinter);
        }
        listView(lvPrinters);
    }

    public void listView(final ArrayList<Printer> lvPrinters) {
        // tv_device_type is the adapter's text view, so super.getView first writes the printer's
        // toString there; the model text set below overwrites it.
        lvAdapter = new ArrayAdapter<Printer>(
                activity,
                R.layout.item_device,
                R.id.tv_device_type,
                lvPrinters) {

            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup viewGroup) {
                View view = super.getView(position, convertView, viewGroup);
                ImageView ivConnectionType = view.findViewById(R.id.iv_connection_type);
                TextView tvDeviceType = view.findViewById(R.id.tv_device_type);
                TextView tvSerial = view.findViewById(R.id.tv_serial);
                TextView tvName = view.findViewById(R.id.tv_name);
                TextView tvStatus = view.findViewById(R.id.tv_status);
                ImageView ivIsConnected = view.findViewById(R.id.img_connected);
                ImageView ivDelete = view.findViewById(R.id.img_delete);
                ProgressBar pbConnect = view.findViewById(R.id.pb_printer_connecting);

                tvDeviceType.setText(lvPrinters.get(position).model);
                tvName.setText(lvPrinters.get(position).name);
                tvStatus.setText(lvPrinters.get(position).address);
                tvSerial.setText(lvPrinters.get(position).serial);
                ivConnectionType.setImageResource(getDeviceDrawable(lvPrinters.get(position).getConnectionType()));

                pbConnect.setVisibility(View.GONE);

                // A row is the current printer when name, address and connection type all match
                // the Application's stored values, ignoring case; it gets the connected tick only
                // if the Star status check or the Boca connection check passes.
                if (lvPrinters.get(position).name.equalsIgnoreCase(Application.getInstance().getPrinterName()) &&
                        lvPrinters.get(position).address.equalsIgnoreCase(Application.getInstance().getPrinterAddress()) &&
                        lvPrinters.get(position).connection_type.equalsIgnoreCase(Application.getInstance().getConnectionType())) {
                    if (Application.getInstance().verifyStarPrinterStatus() || Application.getInstance().isBocaPrinterConnected()) {
                        ivIsConnected.setVisibility(View.VISIBLE);
                        ivDelete.setVisibility(View.GONE);
                    }
                } else {
                    ivIsConnected.setVisibility(View.GONE);
                    // Only network rows show the delete icon; Bluetooth rows are rebuilt from the
                    // bonded devices on every listPrinter.
                    if (lvPrinters.get(position).connection_type.equalsIgnoreCase(CONNECTION_WIFI)) {
                        ivDelete.setVisibility(View.VISIBLE);
                    } else
                        ivDelete.setVisibility(View.GONE);
                }

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Printer does not override equals, so this removes by identity and finds
                        // the row's object only because it was taken from lvSavedPrinter itself.
                        lvSavedPrinter.remove(lvPrinters.get(position));
                        savePrinter(lvSavedPrinter);

                        // position is the one captured when the row was bound; the saved list is
                        // written before the row leaves the adapter's list.
                        lvPrinters.remove(position);
                        notifyDataSetChanged();
                    }
                });

                return view;

            }
        };
        // Each call installs a new adapter, which also drops any connecting spinner shown on the
        // old rows.
        mllPrinters.setAdapter(lvAdapter);

        mllPrinters.setOnItemClickListener(deviceItemClickListener);
    }


    /**
     * Writes the whole list as JSON under SAVED_PRINTERS, replacing the old value; apply stores it
     * in the background.
     */
    private void savePrinter(ArrayList<Printer> printers) {
        Gson gson = new Gson();
        String json = gson.toJson(printers);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString(SAVED_PRINTERS, json);
        prefsEditor.apply();
    }


    /**
     * Collects a name and an IP address for a network printer; canceling or leaving either field
     * empty adds nothing.
     */
    public void showAddPrinterDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null, false);
        TextView tv = view.findViewById(R.id.tv);
        tv.setText(R.string.msg_add_boca_ethernet);
        tv.setVisibility(View.VISIBLE);

        TextInputLayout til = view.findViewById(R.id.til);
        til.setHint("Printer Name");
        TextInputLayout til2 = view.findViewById(R.id.til2);
        til2.setVisibility(View.VISIBLE);
        til2.setHint("IP Address");

        TextInputEditText et = view.findViewById(R.id.et);
        TextInputEditText et2 = view.findViewById(R.id.et2);

        new MaterialAlertDialogBuilder(activity, R.style.MaterialDialogStyle)
                .setTitle("Add Ethernet Printer")
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                    // The IP text becomes the address and the name text the name; the entry is
                    // typed CONNECTION_WIFI, so connectBoca later opens it with OpenSessionWIFI.
                    if (!et2.getText().toString().equals("") && !et.getText().toString().equals("")) {
                        // The same instance goes to both lists so that deleting it from the list also removes it from the saved ones
                        Printer printer = new Printer(BOCA_MANUFACTURING, et2.getText().toString(), et.getText().toString(), SERIAL_DEFAULT, CONNECTION_WIFI);
                        lvSavedPrinter.add(printer);
                        lvAdapter.add(printer);
                        savePrinter(lvSavedPrinter);
                    }
                }).show();
    }

    /**
     * Network rows get the Wi-Fi icon; Bluetooth and any other type, CONNECTION_USB included, get
     * the Bluetooth icon.
     */
    public int getDeviceDrawable(String connection) {
        int image = R.drawable.ic_bluetooth_24;

        switch (connection) {
            case CONNECTION_WIFI:
                image = R.drawable.ic_wifi_24;
                break;
            case CONNECTION_BLUETOOTH:
                image = R.drawable.ic_bluetooth_24;
        }

        return image;
    }


    /**
     * Tapping the current printer does nothing; any other row shows its spinner in place of the
     * delete icon and starts a connection.
     */
    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
            final Printer printer = (Printer) parent.getItemAtPosition(pos);
            if (printer.name.equalsIgnoreCase(Application.getInstance().getPrinterName()) &&
                    printer.address.equalsIgnoreCase(Application.getInstance().getPrinterAddress()) &&
                    printer.connection_type.equalsIgnoreCase(Application.getInstance().getConnectionType())) {

            } else {
                ImageView imageView = view.findViewById(R.id.img_delete);
                ProgressBar pbLoad = view.findViewById(R.id.pb_printer_connecting);
                imageView.setVisibility(View.GONE);
                pbLoad.setVisibility(View.VISIBLE);

                // The connection runs later from the progress bar's message queue, still on the
                // main thread, rather than inside the click callback.
                pbLoad.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a name equal to STAR_MICRONICS, ignoring case, takes the Star path;
                        // Bluetooth Star rows keep the full device name, and every other row,
                        // network ones included, goes to connectBoca.
                        if (printer.name.equalsIgnoreCase(STAR_MICRONICS))
                            connectStar(printer);
                        else connectBoca(printer);
                    }
                });
            }
        }
    };

    /**
     * Nothing happens unless the old connection closes first. The port name is the connection type
     * followed by the name, for example "BT:" plus the device name, and success is judged by the
     * status check right after the port is set.
     */
    public void connectStar(Printer printer) {
        Boolean stat = Application.getInstance().disconnectPrinter();
        if (stat) {
            Application.getInstance().setStarPrinterPort(printer.getConnectionType() + printer.getName(), PORT_SETTING);
            if (Application.getInstance().verifyStarPrinterStatus()) {
                Application.getInstance().isStarConnected = true;
                printerMenuItem.setIcon(R.drawable.ic_print_24);
                Application.getInstance().setPrinter(printer.getName(), printer.getAddress(), printer.getConnectionType());
                // Rebuilding the list moves the connected tick to the new printer and removes the
                // spinner.
                listPrinter();
                if (isDialog)
                    listener.onConnectionSuccess(true);

            } else {
                Application.getInstance().isStarConnected = false;
                // On failure the stored printer is cleared, so no row is marked as connected.
                Application.getInstance().setPrinter(null, null, null);
                listPrinter();
                updatePrinterIcon();
                showErrorMessage("Could not connect to printer");
            }
        }
    }

    /**
     * After the old connection closes, the session is opened by connection type; Bluetooth uses
     * getBoca as its identifier, and an unknown type leaves the session unopened so the failure
     * path runs.
     */
    public void connectBoca(Printer printer) {
        Boolean stat = Application.getInstance().disconnectPrinter();
        if (stat) {
            Boolean bocaSessionOpened = false;

            switch (printer.getConnectionType()) {
                case CONNECTION_WIFI:
                    bocaSessionOpened = Application.getInstance().getBoca().OpenSessionWIFI(printer.getAddress(), activity);
                    break;
                case CONNECTION_USB:
                    bocaSessionOpened = Application.getInstance().getBoca().OpenSessionUSB(activity);
                    break;
                case CONNECTION_BLUETOOTH:
                    bocaSessionOpened = Application.getInstance().getBoca().OpenSessionBT(printer.getBoca(), activity);
                    break;
            }
            if (bocaSessionOpened) {
                // The printer is recorded at once, while the list and icon refresh 200 ms later on
                // this thread's looper.
                Application.getInstance().setPrinter(printer.getName(), printer.getAddress(), printer.getConnectionType());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listPrinter();
                        updatePrinterIcon();
                        if (isDialog)
                            listener.onConnectionSuccess(true);
                    }
                }, 200);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Application.getInstance().setPrinter(null, null, null);
                        updatePrinterIcon();
                        listPrinter();
                    }
                }, 200);
                // The toast shows right away, before the delayed reset of the stored printer.
                showErrorMessage("Could not connect to printer");
            }
        }
    }

    public void printSample() {
        // Needs both a current printer name and a live connection. The connected printer, Star or
        // Boca, prints its sample.
        if (Application.getInstance().getPrinterName() != null && (Application.getInstance().isBocaPrinterConnected() || Application.getInstance().verifyStarPrinterStatus())) {
            // isStarConnected picks the path; when it is false the Boca session is used.
            if (Application.getInstance().isStarConnected) {
                try {
                    StarIOPort port = Application.getInstance().getPort();
                    // StarUtil builds the sample as raw command bytes written to the port in one
                    // call; a port error is shown as a toast.
                    byte[] commands = new StarUtil(activity).generateSample();
                    port.writePort(commands, 0, commands.length);
                } catch (StarIOPortException e) {
                    showErrorMessage(e.getMessage());
                    e.printStackTrace();
                }

            } else {
                // The Boca sample is text, sent as one string over the open session.
                String text = new BocaUtil(Application.getInstance().getBoca()).generateSample(activity);
                Application.getInstance().mBoca.SendString(text);
            }
        } else
            showErrorMessage("No connected printer.");
    }

    /**
     * The disabled icon appears only when neither the Boca session check nor the Star flag reports
     * a connection.
     */
    private void updatePrinterIcon() {
        if (!Application.getInstance().isBocaPrinterConnected() && !Application.getInstance().isStarConnected)
            printerMenuItem.setIcon(R.drawable.ic_print_disabled_24);
        else
            printerMenuItem.setIcon(R.drawable.ic_print_24);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showErrorMessage(String string) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setListener(PrinterDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Called with true after a successful connection, only when the list was opened through
     * showDialog.
     */
    public interface PrinterDialogListener {
        void onConnectionSuccess(boolean b);
    }

    /**
     * Saved to preferences with Gson, so the field names are the stored JSON keys; renaming one
     * loses that value for printers already saved.
     */
    public static class Printer {
        private String model;
        private String address;
        private String name;
        private String serial;
        private String connection_type;
        private String connected;
        private Boolean isConnected = false;

        /**
         * The second argument becomes address: the MAC address for Bluetooth rows, the typed IP
         * for network ones.
         */
        public Printer(String model, String macAddress, String name, String serial, String connection_type) {
            this.model = model;
            this.serial = serial;
            this.name = name;
            this.address = macAddress;
            this.connection_type = connection_type;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getName() {
            return this.name;
        }

        public String getAddress() {
            return this.address;
        }

        public String getConnectionType() {
            return this.connection_type;
        }

        /**
         * Name and address joined by a space, the identifier passed to OpenSessionBT.
         */
        public String getBoca() {
            return this.name + " " + this.address;
        }
    }
}
