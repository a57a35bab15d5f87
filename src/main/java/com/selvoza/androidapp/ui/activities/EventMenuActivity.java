/*
 * Shows an event's home screen: the branded action bar and logo, the event name and times from
 * EventProvider, and a grid of action tiles whose number and columns depend on feature flags and
 * screen width. A tile click is routed by the tile's label text to one of the goTo methods, which
 * start the check-in, point-of-sale or management screens. Scanning needs camera access. When
 * access is missing, a permission request is sent and onRequestPermissionsResult completes the
 * navigation. The help menu item opens a settings dialog sized from the space below the action
 * bar.
 */
package com.selvoza.androidapp.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.ui.dialogs.SettingsDialogFragment;
import com.selvoza.androidapp.utils.FirebaseUtil;
import com.selvoza.androidapp.utils.PermissionUtil;
import com.selvoza.androidapp.utils.ScreenUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventMenuActivity extends AppCompatActivity {
    /**
     * Request code that links the camera request in goToScanTickets to its answer in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    private final static int ZXING_CAMERA_PERMISSION = 1;

    /**
     * The tile labels double as routing keys, because the click listener switches on the label
     * text. Each label must stay unique, and changing a shown label also changes which tile it
     * matches; the line break in EVENT_MANAGEMENT is part of its key too.
     */
    private static final String SCAN_TICKETS = "Scan Ticket";
    private static final String SELL_PRODUCTS = "Sell Products";
    private static final String SELL_TICKETS = "Sell Ticket";
    private static final String EVENT_MANAGEMENT = "Event \nManagement";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before init runs, since init looks up its views under the
        // content root.
        setContentView(R.layout.activity_event_details);
        init(findViewById(android.R.id.content));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_event_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * The height left below the action bar is computed for every item, before dispatch, so the
     * help dialog can size itself. Example: heightPixels 2000, action bar 150 and rect.top 80 give
     * 1770. Only the help item is handled here and returns true; every other id is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ActionBar supportActionBar = getSupportActionBar();
        findViewById(R.id.mnu_show_printer_settings);
        // Get the device display
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // rect.top is the height of the status bar; what remains below the action bar is the available height
        final Window window = getWindow();
        final Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        final int availableHeight = displayMetrics.heightPixels - supportActionBar.getHeight() - rect.top;

        switch (item.getItemId()) {
            case R.id.mnu_help: {
                // The dialog receives both the action-bar height and the available height, along
                // with the EVENT_MENU settings set.
                new SettingsDialogFragment(supportActionBar.getHeight(), availableHeight, SettingsDialogFragment.Settings.EVENT_MENU).show(getSupportFragmentManager(), "");
                break;
            }

            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Acts only on the camera request code. A grant goes straight to CheckinActivity, completing
     * the tap that asked for access, and a denial shows a short toast. An empty result array, as
     * when the request is cancelled, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == ZXING_CAMERA_PERMISSION) {
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.msg_camera_permission_denied), Toast.LENGTH_SHORT).show();
            } else if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(EventMenuActivity.this, CheckinActivity.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view each time the activity comes to the front, not only when it is
        // created.
        FirebaseUtil.logScreenView("Event Options", this.getLocalClassName());
    }


    /**
     * Fills the screen in this order: logo, branding colors, event texts, grid columns, tiles and
     * click routing.
     */
    private void init(View view) {
        String logo = Application.getInstance().getUser_2().logo;
        // An empty logo string leaves the layout's image view unchanged, and no image is loaded.
        if(!logo.isEmpty()) {
            ImageView imageView = findViewById(R.id.ivLogoBrand2);
            Picasso.with(this.getApplicationContext())
                    .load(logo).fit().centerInside()
                    .into(imageView);
        }
        final ActionBar supportActionBar = getSupportActionBar();
        // Color.parseColor throws IllegalArgumentException for color text it cannot read, so the
        // stored branding color must be a valid color string.
        final int brandingColor = Color.parseColor(Application.getInstance().getUser_2().getBrandingColor());
        // With no action bar, neither the bar nor the status bar is recolored.
        if(supportActionBar != null){
            supportActionBar.setBackgroundDrawable(new ColorDrawable(brandingColor));
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(brandingColor);
        }

        TextView startDatetime = view.findViewById(R.id.tv_start_datetime);
        TextView endDatetime = view.findViewById(R.id.tv_end_datetime);
        TextView eventName = view.findViewById(R.id.tv_event_name);
        startDatetime.setText(EventProvider.getInstance().getStartTimeFormatted());
        endDatetime.setText(EventProvider.getInstance().getEndTimeFormatted());
        eventName.setText(EventProvider.getInstance().getName());


        GridView grid = view.findViewById(R.id.gv_menu);

        // Columns depend on orientation and width in dp. For example, portrait at 360 gives 2,
        // portrait at 320 gives 1, landscape at 740 gives 3 and landscape at 900 gives 4. Any
        // other orientation value keeps the default of 2.
        int orientation = getResources().getConfiguration().orientation;

        float screenWidth  = ScreenUtil.screenWidthDp();

        int numColumns = 2;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                numColumns = 2;
                // Check screen size for larger phones in landscape
                if (screenWidth < 800) {
                    numColumns = 3;
                } else {
                    numColumns = 4;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                numColumns = 2;
                // Check screen size for smaller phones in portrait
                if (screenWidth <= 320) {
                    numColumns = 1;
                }
                break;
        }
        grid.setNumColumns(numColumns);

        // Scan and management tiles always appear, first and last. Sell tickets and sell products
        // are added between them only when their flags are on, so the grid holds two to four
        // tiles.
        ArrayList<com.selvoza.androidapp.models.Menu> menuList = new ArrayList<>();

        menuList.add(new com.selvoza.androidapp.models.Menu(SCAN_TICKETS, R.drawable.ic_qr_code_scanner));
        if (Application.getInstance().isPOSEnabled()){
            menuList.add(new com.selvoza.androidapp.models.Menu(SELL_TICKETS, R.drawable.ic_local_activity));
        }
       //  Check permissions to show products page
        if (Application.getInstance().isProductEnabled()) {
            menuList.add(new com.selvoza.androidapp.models.Menu(SELL_PRODUCTS, R.drawable.ic_point_of_sale));
        }
        menuList.add(new com.selvoza.androidapp.models.Menu(EVENT_MANAGEMENT, R.drawable.ic_admin_panel_settings));

        MenuAdapter adapter = new MenuAdapter(this, menuList);
        grid.setAdapter(adapter);

        // The tile is read back from the adapter by position, and its name is matched against the
        // label constants; a name that matches none does nothing.
        grid.setOnItemClickListener((parent, view1, position, id) -> {
            com.selvoza.androidapp.models.Menu item = (com.selvoza.androidapp.models.Menu) parent.getItemAtPosition(position);
            switch (item.name) {
                case SCAN_TICKETS:
                    goToScanTickets();
                    break;

                case SELL_TICKETS:
                    goToSellTickets();
                    break;

                case SELL_PRODUCTS:
                    goToSellProducts();
                    break;

                case EVENT_MANAGEMENT:
                    goToEventManagement();
                    break;

            }

        });
    }

    /**
     * Both sale tiles open the same POSActivity and differ only in the "embedUrl" extra it
     * receives.
     */
    private void goToSellTickets() {
        Intent intent = new Intent(EventMenuActivity.this, POSActivity.class);
        intent.putExtra("embedUrl", "order-pos");
        startActivity(intent);
    }

    private void goToSellProducts() {
        Intent intent = new Intent(EventMenuActivity.this, POSActivity.class);
        intent.putExtra("embedUrl", "product-pos");
        startActivity(intent);
    }

    /**
     * With camera access the check-in screen opens at once; otherwise it opens later from
     * onRequestPermissionsResult, after a grant.
     */
    private void goToScanTickets() {
        if (PermissionUtil.hasCameraAccess(getApplicationContext())) {
            startActivity(new Intent(EventMenuActivity.this, CheckinActivity.class));
        } else {
            ActivityCompat.requestPermissions(EventMenuActivity.this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        }
    }

    private void goToEventManagement() {
        startActivity(new Intent(EventMenuActivity.this, EventManagementActivity.class));

    }

    /**
     * Binds each Menu's name and drawable resource into an item_menu view. The 0 passed to super
     * is the layout id the base class would use; it goes unused because getView inflates its own
     * layout.
     */
    private static class MenuAdapter extends ArrayAdapter<com.selvoza.androidapp.models.Menu> {

        public MenuAdapter(Context context, ArrayList<com.selvoza.androidapp.models.Menu> menuItems) {
            super(context, 0, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            com.selvoza.androidapp.models.Menu menu = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Reused views skip inflation. Every call resets both the text and the image, so a
                // recycled tile never keeps another tile's content.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_menu, parent, false);
            }
            // Lookup view for data population
            TextView tvMenuName = convertView.findViewById(R.id.tv_menu_name);
            ImageView ivMenuDrawable = convertView.findViewById(R.id.iv_menu);
            // Populate the data into the template view using the data object
            tvMenuName.setText(menu.name);
            ivMenuDrawable.setImageResource(menu.drawable);
            // Return the completed view to render on screen
            return convertView;
        }

    }
}
