/*
 * Loads the current event's guest list from an HTTP API into a RecyclerView, narrows it by
 * server-side search and checks guests in. onStart requests the full list. Each change to the
 * search text sends a new request with a search parameter, and only the parsed reply to the most
 * recently issued call reaches the adapter. Tapping an unscanned guest posts a check-in request,
 * and its JSON reply is shown in a dialog. Confirming a successful validation posts a confirm
 * request and marks that row checked in. OkHttp callbacks run on worker threads and post results
 * to the main thread before touching views, and those handlers rely on onActivityCreated having
 * set the parent activity and adapter.
 */
package com.selvoza.androidapp.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.R;
import com.selvoza.androidapp.models.GuestEntry;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Provider;
import com.selvoza.androidapp.shared.TicketGuestRecyclerViewAdapter;
import com.selvoza.androidapp.ui.activities.CheckinActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestListFragment extends Fragment implements TicketGuestRecyclerViewAdapter.OnListFragmentInteractionListener {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a vertical list, and anything higher gives a grid with that many
     * columns; it stays 1 when no arguments were set.
     */
    private int mColumnCount = 1;
    private RecyclerView mRecyclerView;
    /**
     * Built once in onCreate and shared by the guest-list, check-in and confirm requests.
     */
    private OkHttpClient httpClient = null;
    /**
     * Set in onActivityCreated and concatenated into every request URL, so it must be set before
     * any request is built.
     */
    private Integer eventId;
    private String eventName;
    private View myView = null;
    /**
     * Cast from getActivity in onActivityCreated; the response handlers call isFinishing on it, so
     * they depend on it being set.
     */
    private CheckinActivity parent = null;
    private SearchView mSearchView;
    private TicketGuestRecyclerViewAdapter mGuestDataAdapter;
    /**
     * The latest guest-list call; the success callback compares its own call against this field so
     * replies to superseded searches are dropped.
     */
    private Call mGuestListCall = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GuestListFragment() {
    }

    @SuppressWarnings("unused")
    public static GuestListFragment newInstance(int columnCount) {
        // The column count is stored in the arguments bundle, so it is still there when the
        // fragment manager re-creates the fragment through the empty constructor.
        GuestListFragment fragment = new GuestListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 for an absent key, which the layout choice treats the same as 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // prepare the async http client
        this.httpClient = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the framework attaches the returned view
        // itself.
        myView = inflater.inflate(R.layout.fragment_guest_list, container, false);
        this.mSearchView = myView.findViewById(R.id.sv_guest_list_search);

        // RecyclerView ref obtained here
        this.mRecyclerView = myView.findViewById(R.id.rv_guest_list);

        // return the generated view
        return myView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter starts empty and is filled only when apiResponseHandler receives the first
        // guest-list reply.
        super.onActivityCreated(savedInstanceState);

        // get a reference to this parent activity
        this.parent = (CheckinActivity) getActivity();

        // get the eventID
        this.eventId = EventProvider.getInstance().getId();
        this.eventName = EventProvider.getInstance().getName();

        // cache the context
        Context context = getContext();

        // prepare the guest list data adapter
        this.mGuestDataAdapter = new TicketGuestRecyclerViewAdapter(context, new ArrayList<GuestEntry>(), this);

        // setup the recycler view
        if (mColumnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            // For example, a column count of 3 gives a grid of three columns.
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        mRecyclerView.setAdapter(this.mGuestDataAdapter);

        // setup search listener
        this.mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because a
                // request has already been sent for each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke sends its own request. Only the response to the latest request
                // updates the list.
                loadGuestList(newText);
                return true;
            }
        });

        // search view clear handler
        this.mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing filters the adapter's local list with an empty string instead of
                // requesting the full list again; returning false keeps the SearchView's default
                // close behavior.
                mGuestDataAdapter.getFilter().filter("");
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        // This runs on every start, so coming back to the fragment reloads the unfiltered list and
        // replaces any displayed search result when the reply arrives.
        super.onStart();

        // load the guest list
        loadGuestList(null);
    }

    /**
     * A null filter sends no search parameter, while an empty string sends "?search=" with no
     * value. Uri.encode escapes the text, so "Ann Lee" becomes "Ann%20Lee". Assigning
     * mGuestListCall before enqueueing makes this call the only one whose list may reach the
     * adapter.
     */
    private void loadGuestList(String filter) {

        // Defaults
        Request.Builder reqBuilder = new Request.Builder()
                .header("Authorization", "Bearer " + Application.getInstance().getToken())
                .url(
                        Provider.api() +
                                "/v1/events/event/" + eventId + "/guestlist" +
                                (filter != null ? "?search=" + Uri.encode(filter) : "")
                )
                .get();

        Request request = reqBuilder.build();
        this.mGuestListCall = this.httpClient.newCall(request);
        this.mGuestListCall.enqueue(new Callback() {

            // OkHttp callbacks run on background threads, and Toasts and view updates must run on
            // the main looper this Handler is bound to.
            final Handler mainThread = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {

                // print stacktrace
                e.printStackTrace();

                // handle error on main thread
                mainThread.post(new Runnable() {
                    public void run() {
                        // The current-call check sits only on the success path, so any failing
                        // request, including a superseded one, shows a toast.
                        GuestListFragment.this.showErrorToast(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // unsuccessful response?
                if (!response.isSuccessful()) {
                    // Non-2xx replies take the failure path, so the toast text reads, for example,
                    // "Unexpected code:401 for call:" followed by the URL.
                    this.onFailure(call, new IOException("Unexpected code:" + response.code() + " for call:" + call.request().url()));
                } else {
                    try {

                        // string from the response
                        String responseHandler = response.body().string();

                        // json from the string
                        final JSONArray json = new JSONArray(responseHandler);

                        // debug
                        Log.d("guest list data", json.toString());

                        // handle response data on main thread
                        mainThread.post(new Runnable() {
                            public void run() {
                                // This runs on the main thread, which is also where loadGuestList
                                // reassigns the field, so the field cannot change during the
                                // check. For example, if "ab" is typed after "a", a reply to "a"
                                // that arrives later is dropped.
                                if (call != GuestListFragment.this.mGuestListCall) {
                                    return;
                                }
                                GuestListFragment.this.apiResponseHandler(json);
                            }
                        });
                    } catch (JSONException e) {

                        // parse error
                        this.onFailure(call, new IOException(e));
                    }
                }
            }
        });
    }

    /**
     * Builds one GuestEntry per array element and hands the complete list to the adapter in one
     * call. The id, name and ticket type fields are read with getString, which throws when a key
     * is missing, so one bad element skips the update and leaves the previous list shown.
     */
    private void apiResponseHandler(JSONArray json) {

        // are we ready for callbacks?
        if (this.parent.isFinishing()) {
            return;
        }

        // store any guest entries
        try {

            // store guests
            ArrayList<GuestEntry> guests = new ArrayList<>();

            // loop through the json data
            for (int i = 0; i < json.length(); i++) {

                // get the guest object
                JSONObject obj = json.getJSONObject(i);

                // collect the guest data
                String id = obj.getString("id");
                String firstName = obj.getString("first_name");
                String lastName = obj.getString("last_name");
                String readableTicketType = obj.getString("ticket_type_readable");
                // optBoolean returns false when the key is absent or cannot be read as a boolean.
                Boolean scanned = obj.optBoolean("scanned", false);
                Boolean isPass = obj.optBoolean("is_pass", false);
                // optional fields
                String email = obj.optString("email", "");
                // Absent optional fields become empty strings rather than null.
                String phone = obj.optString("phone", "");
                String section = obj.optString("section", "");
                String row = obj.optString("row", "");
                // The seat comes from the JSON key "number".
                String seat = obj.optString("number", "");


                // save the guest entry
                guests.add(new GuestEntry(id, firstName, lastName, readableTicketType, scanned, isPass, email, phone, section, row, seat));
            }

            // update guest list view
            this.mGuestDataAdapter.replaceItems(guests);
        } catch (JSONException e) {
            // TODO failure callback?
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * getContext is null once the fragment is detached, so an error posted after that shows
     * nothing. Messages are prefixed with "Error: ".
     */
    private void showErrorToast(String msg) {

        // are we ready for callbacks?
        if (this.parent.isFinishing() || getContext() == null) {
            return;
        }

        // alert the user
        Toast.makeText(getContext(), "Error: " + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the adapter when a row is used. Already-scanned entries send nothing. Otherwise
     * the ticket id is posted as the form field ticket_id, and the reply goes to
     * apiTicketValidationHandler together with the tapped row's view holder. Check-in calls are
     * not tracked, so each tap sends its own request.
     */
    @Override
    public void onListFragmentInteraction(TicketGuestRecyclerViewAdapter.ViewHolder entryViewHolder, GuestEntry entry) {

        final String id = entry.getID();

        // abort if already scanned
        if (entry.isScanned()) {
            return;
        }

        FormBody body = new FormBody.Builder()
                .add("ticket_id", id)
                .build();

        // create request and save request object
        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + Application.getInstance().getToken())
                .url(Provider.api() + "/v1/events/event/" + eventId + "/checkin")
                .post(body)
                .build();
        this.httpClient.newCall(request).enqueue(new Callback() {

            final Handler mainThread = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {

                // print stacktrace
                e.printStackTrace();

                // handle error on main thread
                mainThread.post(new Runnable() {
                    public void run() {
                        GuestListFragment.this.showErrorToast("Could not verify ticket online. Check data connection. " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // unsuccessful response?
                if (!response.isSuccessful()) {
                    this.onFailure(call, new IOException("Unexpected code:" + response.code() + " for call:" + call.request().url()));
                } else {
                    try {

                        // string from the response
                        String responseHandler = response.body().string();

                        // json from the string
                        final JSONObject json = new JSONObject(responseHandler);

                        // handle response data on main thread
                        mainThread.post(new Runnable() {
                            public void run() {
                                // The captured view holder goes along so that confirming can
                                // restyle the row that was tapped.
                                GuestListFragment.this.apiTicketValidationHandler(json, entryViewHolder);
                            }
                        });
                    } catch (JSONException e) {

                        // parse error
                        this.onFailure(call, new IOException(e));
                    }
                }
            }
        });
    }

    /**
     * Reads result, ticketId and mode, then fills a full-screen dialog with the ticket details as
     * HTML. A missing key or a wrong type anywhere, including the data object, ends in the catch
     * and its toast, and no dialog is shown.
     */
    private void apiTicketValidationHandler(JSONObject response, final TicketGuestRecyclerViewAdapter.ViewHolder entryViewHolder) {

        // are we ready for callbacks?
        if (this.parent.isFinishing() || getContext() == null) {
            return;
        }

        Context context = getContext();
        // Ticket result
        String scansRemaining = "";
        try {
            // collect the response data
            final Integer resultCode = response.getInt("result");
            // The value is discarded, but the call still throws when the key is missing.
            response.getString("resultMsg");
            final String ticketId = response.getString("ticketId");
            final String mode = response.getString("mode");

            // Custom dialog
            final Dialog dialog = new Dialog(context);
            // When the dialog has no window, nothing is shown and no toast appears.
            if (dialog.getWindow() != null) {

                // stylize the dialog
                dialog.setContentView(R.layout.dialog_scan_result);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // confirm button
                Button btnDialog = (Button) dialog.findViewById(R.id.dialogButtonConfirm);
                btnDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // only enable confirmation if it was a success
                        if (mode.equals("validate") && resultCode == 0) {

                            // make API call to confirm the scan
                            handleConfirmSuccess(ticketId);

                            // handle the scan confirmation
                            handleConfirmUIUpdate(entryViewHolder);
                        }

                        // dismiss
                        dialog.dismiss();
                    }
                });

                // Compile the message for the scan results
                TextView tv = (TextView) dialog.findViewById(R.id.tvScanResultData);
                JSONObject content = response.getJSONObject("data");
                String customerName = content.optString("purchaserName");
                String ticketTypeName = content.optString("ticketName");
                String customerSection = content.optString("section", "");
                String customerRow = content.optString("row", "");
                String customerSeat = content.optString("number", "");
                String customerScansRemaining = content.optString("scansRemaining", "");

                // remove some weird "null" quirks
                if (customerRow.equals("null")) {
                    customerRow = "";
                }
                if (customerSeat.equals("null")) {
                    customerSeat = "";
                }
                if (!customerScansRemaining.equals("null")) {
                    scansRemaining = customerScansRemaining;
                }

                String resultMessage = "<p>Ticket #: <span style='color:#73bf42'>" + ticketId + "</span></p>";
                resultMessage = resultMessage.concat("<p>Name: <span style='color:#73bf42'>" + customerName + "</span></p>");
                resultMessage = resultMessage.concat("<p>Ticket Type: <span style='color:#73bf42'>" + ticketTypeName + "</span></p>");
                resultMessage = resultMessage.concat("<p>Section: <span style='color:#73bf42'>" + customerSection + "</span></p>");
                // The row line appears when either part is present, so row "B" with no seat prints
                // "Row: B Seat: ".
                if (!customerRow.isEmpty() || !customerSeat.isEmpty()) {
                    resultMessage = resultMessage.concat("<p>Row: <span style='color:#73bf42'>" + customerRow + "</span> Seat: <span style='color:#73bf42'>" + customerSeat + "</span></p>");
                }
                if (!scansRemaining.isEmpty()) {
                    resultMessage = resultMessage.concat("<p>Scans remaining: <span style='color:#73bf42'>" + scansRemaining + "</span></p>");
                }

                // The flags overload of Html.fromHtml exists only from API 24 (N); older versions
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tv.setText(Html.fromHtml(resultMessage, 17));
                } else {
                    tv.setText(Html.fromHtml(resultMessage));
                }
                // Show results
                dialog.show();
            }
        } catch (JSONException e) {
            // TODO failure callback?
            e.printStackTrace();
            // The same message is shown for every parse problem, whatever key was missing.
            Toast.makeText(context, "Could not verify ticket online. Check data connection.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the ticket id to the confirm endpoint. A successful reply changes nothing on screen,
     * while a failure or a non-2xx status shows a toast.
     */
    public void handleConfirmSuccess(String ticketId) {

        FormBody body = new FormBody.Builder()
                .add("ticket_id", ticketId)
                .build();

        // create request and save request object
        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + Application.getInstance().getToken())
                .url(Provider.api() + "/v1/events/event/" + eventId + "/checkin/confirm")
                .post(body)
                .build();
        this.httpClient.newCall(request).enqueue(new Callback() {

            final Handler mainThread = new Handler(Looper.getMainLooper());

            @Override
            public void onFailure(Call call, final IOException e) {

                // print stacktrace
                e.printStackTrace();

                // handle error on main thread
                mainThread.post(new Runnable() {
                    public void run() {
                        GuestListFragment.this.showErrorToast("Could not verify ticket online. Check data connection. " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // unsuccessful response?
                if (!response.isSuccessful()) {
                    this.onFailure(call, new IOException("Unexpected code:" + response.code() + " for call:" + call.request().url()));
                }
                // The body is never read, so the response is closed on both branches to release
                // the connection.
                response.close();
            }
        });
    }

    /**
     * Setting scanned on the bound entry makes later taps on this row return early in
     * onListFragmentInteraction. The row's button then turns the accent color and reads "Checked
     * in".
     */
    private void handleConfirmUIUpdate(final TicketGuestRecyclerViewAdapter.ViewHolder entryViewHolder) {
        // set ticket as scanned
        entryViewHolder.mItem.setScanned(true);

        // update view
        Button mButton = entryViewHolder.mView.findViewById(R.id.button_checkin);
        mButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        mButton.setText("Checked in");
    }
}
