/*
 * Holds the app's currently selected event as a lazily created singleton and wraps the box-office
 * REST calls for events, guests, passes, check-ins and summaries. Every network method submits a
 * task to a newly created cached thread pool and returns its Future. The task sends a bearer token
 * from Application, blocks on the Http call, and maps the JSON body with the inherited Gson
 * instance. The event getters share the public event field: each replaces a null value with a new
 * default Event through _loadEvent, so setEvent must run first for real data. An exception thrown
 * inside a task reaches the caller as ExecutionException from Future.get().
 */
package com.selvoza.androidapp.providers;

import com.google.gson.reflect.TypeToken;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.EventSummary;
import com.selvoza.androidapp.models.GuestCount;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.SyncResult;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.Tickets;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Http;
import com.selvoza.androidapp.shared.Provider;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EventProvider extends Provider {

    // region Private Properties
    private static EventProvider _instance;
    /**
     * Only stored and returned through getEvents and setEvents; no network method here fills it,
     * so it stays null until setEvents is called.
     */
    private List<Event> _events;

    private static final String KEY_EVENT = "event";

    // endregion

    // region Properties
    private final SimpleDateFormat sdfEventTime = new SimpleDateFormat("EEE MMM d, h:mm a z", Locale.US);
    /**
     * Null means no event is chosen yet; the getters below fill it with a default Event, but the
     * eventType checks return false instead.
     */
    public Event event;
    // endregion

    // region Constructor
    public static EventProvider getInstance() {

        // The first call creates the instance, and its constructor already fills event; later
        // calls return the same object.
        if (EventProvider._instance == null) {
            EventProvider._instance = new EventProvider();
        }

        return EventProvider._instance;
    }

    private EventProvider() {
        this._loadEvent();
    }
    // endregion

    public Future<List<Event>> getAll() {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            String url = String.format("%s/v4/events", "https://api.boxoffice.example");

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            // Blocks this worker thread until the request completes; the status is not checked, so
            // an error body is passed to Gson as it is.
            Response response = http.get().get();
            String json = response.body().string();

            Type listType = new TypeToken<List<Event>>() {}.getType();
            // The body must be a top-level JSON array for the List<Event> TypeToken to parse.
            return _gson.fromJson(json, listType);
        });
    }

    /**
     * Replaces the selected event; every getter and getSummary read this value afterwards.
     */
    public void setEvent(final Event event) {
        this.event = event;
    }

    public int getId() {
        if (this.event == null) {
            _loadEvent();
        }

        return this.event.id;
    }

    public String getName() {
        if (this.event == null) {
            _loadEvent();
        }

        return this.event.eventName;
    }

    public String getStartTimeFormatted() {
        if (this.event == null) {
            _loadEvent();
        }

        // timeStart holds seconds, so it is scaled to milliseconds for Date: 1,700,000,000 becomes
        // 1,700,000,000,000 ms. SimpleDateFormat is not thread-safe, so this shared formatter must
        // be used from one thread at a time.
        return sdfEventTime.format(new Date(this.event.timeStart * 1000L));
    }

    public String getEndTimeFormatted() {
        if (this.event == null) {
            _loadEvent();
        }

        return sdfEventTime.format(new Date(this.event.timeEnd * 1000L));
    }

    public long getStartTime() {
        if (this.event == null) {
            _loadEvent();
        }

        // Returns epoch milliseconds, the same value as timeStart * 1000L.
        return new Date(this.event.timeStart * 1000L).getTime();
    }

    public long getEndTime() {
        if (this.event == null) {
            _loadEvent();
        }

        // Same scaling as getStartTime, applied to timeEnd.
        return new Date(this.event.timeEnd * 1000L).getTime();
    }

    public List<Event> getEvents() {
        return this._events;
    }

    public void setEvents(List<Event> events) {
        this._events = events;
    }

    public Event.SalesAccount getPlatform() {
        if (this.event == null) {
            _loadEvent();
        }

        // A switch on a String throws NullPointerException when platform is null, so only a
        // non-null name that matches no case reaches UNKNOWN.
        switch (this.event.platform) {
            case "Bluefin": return Event.SalesAccount.Bluefin;
            case "Stripe": return Event.SalesAccount.Stripe;
            case "Payfactory": return Event.SalesAccount.Payfactory;
            // Matching is case-sensitive, so a name that differs only in case also lands here.
            default: return Event.SalesAccount.UNKNOWN;
        }
    }

    public String getAccessKey() {
        if (this.event == null) {
            _loadEvent();
        }

        return this.event.accessKey;
    }

    public String getSalesAccId() {
        if (this.event == null) {
            _loadEvent();
        }

        return this.event.salesAccountId;
    }

    public Future<ScanResult> checkin(String eventId, String ticketId, boolean isCheckout) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            String url = String.format("%s/v1/events/event/%s/checkin/confirm", "https://api.boxoffice.example", eventId);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            Response response = http
                    .post(new FormBody.Builder()
                        .add("ticket_id", ticketId)
                        .build()).get();

            // Any status other than exactly 200 fails the task. The body is never read on this
            // path, so it is closed here to release the connection. The bare Exception reaches
            // callers as ExecutionException.
            if (response.code() != 200) {
                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return _gson.fromJson(json, ScanResult.class);
        });
    }

    public Future<GuestCount> getGuestCount(String eventId) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            // No status check, so an error body is mapped onto GuestCount as it is.
            String url = String.format("%s/v1/events/event/%s/liveguestcount", "https://api.boxoffice.example", eventId);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            Response response = http.get().get();
            String json = response.body().string();

            return _gson.fromJson(json, GuestCount.class);
        });
    }

    public Future<Tickets> getGuests(int eventId, long timestamp) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            // The timestamp goes into the query unchanged, and %s prints the int eventId as a
            // decimal number.
            String url = String.format("%s/v4/events/event/%s/guestlist?timestamp=%d", "https://api.boxoffice.example", eventId, timestamp);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            Response response = http.get().get();
            String json = response.body().string();
            // The guest list sits under a top-level data object; getJSONObject throws
            // JSONException if data is missing or is not an object, which fails the Future.
            String data = new JSONObject(json).getJSONObject("data").toString();

            Type listType = new TypeToken<Tickets>() {}.getType();
            return _gson.fromJson(data, listType);
        });
    }

    public Event getEvent() {
        if (this.event == null) {
            _loadEvent();
        }

        return this.event;
    }

    public Future<Tickets> getPasses(long timestamp) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            // Same flow as getGuests, but the request is not tied to an event id.
            String url = String.format("%s/v1/passes/flex/guestlist?timestamp=%d", "https://api.boxoffice.example", timestamp);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            Response response = http.get().get();
            String json = response.body().string();
            String data = new JSONObject(json).getJSONObject("data").toString();

            Type listType = new TypeToken<Tickets>() {}.getType();
            return _gson.fromJson(data, listType);
        });
    }

    public Boolean getEventIsUpcoming() {
        if(this.event == null) _loadEvent();

        // Delegates to Event.eventIsUpcoming after the same null fill as the other getters.
        return this.event.eventIsUpcoming();
    }

    //For checking if the event's eventType is pass or season tickets
    public boolean isPass() {
        // Unlike the getters above, a null event gives false instead of loading a default one.
        if(this.event == null) return false;

        return this.event.eventType == 4 || this.event.eventType == 6;
    }

    //For checking if the event's eventType is pass or season tickets
    public boolean passesOrSeasonTickets() {
        if(this.event == null) return false;

        // Same test as isPass.
        return this.event.eventType == 4 || this.event.eventType == 6;
    }

    public boolean isSeasonTickets() {
        if(this.event == null) return false;

        // Matches only eventType 6, one of the two values isPass accepts.
        return this.event.eventType == 6;
    }

    public boolean isPasses() {
        if(this.event == null) return false;

        // Matches only eventType 4, the other value isPass accepts.
        return this.event.eventType == 4;
    }

    public Future<SyncResult> checkinSync(int eventId, Ticket.SyncRequest requestJson) {
        return Executors.newCachedThreadPool().submit(() -> {

            String key = "Bearer " + Application.getInstance().getToken();
            String url = String.format("%s/v1/events/event/%s/checkin/sync", "https://api.boxoffice.example", eventId);

            Http http = new Http(url);
            http.addHeader("content-type", "application/json");
            http.addHeader("Authorization", key);

            // The request object's toString output is sent verbatim as the JSON body.
            Response response = http.post(RequestBody.create(requestJson.toString(),
                    MediaType.parse("application/json; charset=utf-8"))).get();

            // Only statuses of 400 and above fail, so 2xx and 3xx bodies are parsed as SyncResult.
            if (response.code() >= 400) {
                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return _gson.fromJson(json, new TypeToken<SyncResult>() {}.getType());
        });
    }

    public Future<EventSummary> getSummary () {
        return Executors.newCachedThreadPool().submit(() -> {

            String accessKey = Application.getInstance().getToken();
            String key = "Bearer " + accessKey;
            // getId() runs on the worker thread and may fill event with a default. The token is
            // sent both as a query parameter and as the bearer header.
            String url = String.format("%s/v1/events/event/%s/summary?access_token=%s", "https://api.boxoffice.example", getId(), accessKey);

            Http http = new Http(url);
            http.addHeader("Authorization", key);

            Response response = http
                    .post(new FormBody.Builder()
                            .add("report_mode", "summary")
                            .build()).get();


            // Only exactly 200 is accepted; the unread response is closed before the task fails.
            if (response.code() != 200) {

                response.close();
                throw new Exception();
            }

            String json = response.body().string();
            return _gson.fromJson(json, EventSummary.class);
        });
    }

    // region Private Methods
    private void _loadEvent() {
        // Builds a default Event; nothing is read from storage or the network here.
        this.event = new Event();
    }
    // endregion
}
