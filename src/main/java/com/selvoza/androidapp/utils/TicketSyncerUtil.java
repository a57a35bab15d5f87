/*
 * Keeps an in-memory list of an event's tickets, plus flex passes when the event allows them, in
 * step with a local database and a remote service. Pulls fetch changes since a stored timestamp,
 * merge them into rows loaded from the database and publish a new list. Local scans mark tickets
 * with a local change, and pushes send those check-ins to the server and then apply the result for
 * each ticket. One shared instance holds the event, listeners, timers, and push and pull states
 * that stop a second sync of the same kind from starting. setEvent and setListener must come
 * before a pull or push, since both are read from timer and worker threads.
 */
package com.selvoza.androidapp.utils;

import android.util.Log;

import com.selvoza.androidapp.daos.SyncStatusDao;
import com.selvoza.androidapp.daos.TicketDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.PassesSyncStatus;
import com.selvoza.androidapp.models.ScanResult;
import com.selvoza.androidapp.models.SyncResult;
import com.selvoza.androidapp.models.SyncStatus;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.Tickets;
import com.selvoza.androidapp.models.User;
import com.selvoza.androidapp.providers.EventProvider;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class TicketSyncerUtil {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static TicketSyncerUtil _instance;
    /**
     * Pulls and pushes replace this reference with a newly built list, and volatile lets another
     * thread reading it afterwards see the new list.
     */
    public volatile List<Ticket> tickets = new ArrayList<>();
    /**
     * Set only by updateSyncedTickets to the reloaded passes; pullTickets uses a local variable of
     * the same name.
     */
    public List<Ticket> passes = new ArrayList<>();
    /**
     * Raw id string of the last scan that validateTicket accepted; repeating it right away gives
     * result 300.
     */
    private String lastTicketId = null;
    private Event _event;
    private TicketSyncerListener _listener;
    private SyncStatusListener _statusListener;
    private final EventProvider _provider = EventProvider.getInstance();
    /**
     * Written from worker threads, so volatile; only IDLE lets pushTickets or pushAllTickets
     * start.
     */
    private volatile TicketSyncerState _pushState = TicketSyncerState.IDLE;
    private TicketSyncerState _pullState = TicketSyncerState.IDLE;
    private final TicketDao _ticketDao = Database.get().ticketDao();
    private final SyncStatusDao _syncStatusDao = Database.get().syncStatusDao();
    /**
     * Seconds since the epoch, taken from a pull's server timestamp; refreshLastSyncTimestamp sets
     * it back to 0.
     */
    private long lastSyncTimestamp;
    private boolean offlineMode;
    /**
     * Seconds since the epoch while offline mode is on, 0 otherwise.
     */
    private long offlineStartTime;
    private Timer _pushTimer;
    private Timer _pullTimer;

    public static TicketSyncerUtil getInstance() {
        if (_instance == null) _instance = new TicketSyncerUtil();

        return _instance;
    }

    /**
     * The user logged in now, read at each use: a later login as another user is seen here.
     */
    private User _user() {
        return Application.getInstance().getUser_2();
    }

    public void setListener(TicketSyncerListener listener) {
        _listener = listener;
    }

    public void setStatusListener(SyncStatusListener listener) {
        _statusListener = listener;
    }

    public void setEvent(Event event) {
        _event = event;
    }

    public void queuePullTickets() {
        // Each call builds a new Timer and overwrites the field, so stopPullingTickets cancels
        // only the latest one, and calling it first finds the field null.
        _pullTimer = new Timer();
        _pullTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread: at once, then every 120000 ms, blocking that
                // thread while the requests run.
                pullTickets();
            }
        }, 0, 120000); //Run every two minutes
    }

    public void queuePushTickets() {
        _pushTimer = new Timer();
        _pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires regardless of mode but pushes only while offlineMode is on; true
                // marks the push as timer-started for the listener.
                if (isOffline()) {
                    pushTickets(true);
                }
            }
        }, 300000, 600000); //Wait five minutes, then run every ten minutes
    }

    public void stopPullingTickets() {
        _pullTimer.cancel();
    }

    public void stopPushingTickets() {
        _pushTimer.cancel();
    }

    public void pullTickets() {

        // No event, or a pull already past IDLE, makes the call return without notifying the
        // listener.
        if (_event == null || _pullState != TicketSyncerState.IDLE) return;

        try {
            _pullState = TicketSyncerState.REQUESTING;

            // Passed through as stored; 0 when the event has no sync status row.
            long ticketSyncTimestamp = getEventSyncTimestampInSeconds(_event.id);
            // get() blocks until the request finishes; a failed request surfaces as
            // ExecutionException, handled at the end.
            Tickets ticketRequest = _provider.getGuests(_event.id, ticketSyncTimestamp).get();
            List<Ticket> guests = ticketRequest.tickets;

            long timestamp = ticketRequest.timestamp;
            SyncStatus ss = new SyncStatus();
            ss.eventId = _event.id;
            // The server's own timestamp becomes the next pull's starting point.
            ss.timestamp = timestamp;
            ss.guestCount = tickets.size();
            // The sync status is saved only after the tickets are merged, so a failure later in
            // this method leaves the previous timestamp stored.
            PassesSyncStatus passesSS = null;

            if (_event.flexPassesAllowed) {
                // Stored in milliseconds and divided by 1000 before use, e.g. 5000000 becomes
                // 5000.
                long passesSyncTimestamp = getPassesSyncTimestampInSeconds(_user().instanceId);
                Tickets passesRequest = _provider.getPasses(passesSyncTimestamp).get();
                List<Ticket> passesList = passesRequest.passes;
                long passesTimestamp = passesRequest.timestamp;

                for (Ticket t : passesList) {
                    // Flagged so the insert below stores eventId 0 for new passes and push
                    // failures keep them rather than delete them.
                    t.isFlexPass = true;
                }
                guests.addAll(passesList);

                passesSS = new PassesSyncStatus();
                passesSS.instance = "";
                passesSS.timestamp = passesTimestamp;
                passesSS.guestCount = tickets.size();
            }

            // Current database rows for this event and user instance, with all of the instance's
            // passes when allowed.
            List<Ticket> loaded = _ticketDao.getAllByEvent((long) _event.id, _user().instanceId);
            if (_event.flexPassesAllowed) {
                List<Ticket> passes = _ticketDao.getAllFlexPasses(_user().instanceId);
                loaded.addAll(passes);
            }
            loaded.sort(TICKET_ORDER);
            // Published before the merge, so a scan made meanwhile changes the tickets merged below.
            tickets = loaded;

            if (guests.isEmpty()) {
                _saveSyncStatus(ss, passesSS);
                _pullState = TicketSyncerState.IDLE;
                _listener.onComplete(tickets);
                return;
            }

            _pullState = TicketSyncerState.PARSING;
            List<Ticket> toInsert = new ArrayList<>();
            List<Ticket> toUpdate = new ArrayList<>();
            List<Ticket> added = new ArrayList<>();
            int insertCount = 0, updateCount = 0;

            // Indexes loaded rows by id; each matched row is removed, so a second copy of the same
            // id later in guests takes the insert branch.
            HashMap<Long, Ticket> ticketMap = new HashMap<>();
            for (Ticket t : loaded) {
                ticketMap.put(t.id, t);
            }

            _pullState = TicketSyncerState.SAVING;
            for (Ticket ticket : guests) {
                if (ticketMap.containsKey(ticket.id)) {
                    Ticket existingTicket = ticketMap.get(ticket.id);

                    // A newer local scan wins outright: local scanTime 500 against server 400
                    // skips this server copy, name and seat fields included.
                    if (existingTicket.scanTime > ticket.scanTime) continue;

                    // With a pending local check-in the scan fields and scans count are left
                    // alone, so the push still sends them.
                    if (!existingTicket.hasLocalChange) {
                        existingTicket.scans = 0;
                        existingTicket.remainingScans = ticket.remainingScans;
                        existingTicket.scanned = ticket.scanned;
                        existingTicket.scanUser = ticket.scanUser;
                        existingTicket.scanTime = ticket.scanTime;
                    }

                    // Contact and seat fields always come from the server once the scanTime check
                    // passes.
                    existingTicket.firstName = ticket.firstName;
                    existingTicket.lastName = ticket.lastName;
                    existingTicket.email = ticket.email;
                    existingTicket.phone = ticket.phone;
                    existingTicket.section = ticket.section;
                    existingTicket.row = ticket.row;
                    existingTicket.number = ticket.number;

                    toUpdate.add(existingTicket);
                    ticketMap.remove(ticket.id);

                    updateCount++;
                    // Writes in batches of 500: 1200 updates become two batches here and 200 after
                    // the loop.
                    if (updateCount == 500) {
                        _ticketDao.updateTickets(toUpdate);
                        toUpdate.clear();
                        updateCount = 0;
                    }
                } else {
                    ticket.instance = _user().instanceId;
                    // Passes are stored with eventId 0; validateTicket later gives a scanned pass
                    // the event's id.
                    ticket.eventId = ticket.isFlexPass ? 0 : _event.id;
                    toInsert.add(ticket);
                    added.add(ticket);
                    insertCount++;

                    // Same 500-item batching for new tickets. New tickets join the in-memory list
                    // after the merge.
                    if (insertCount == 500) {
                        _ticketDao.insert(toInsert);
                        toInsert.clear();
                        insertCount = 0;
                    }
                }
            }

            // Flushes the last partial batches, fewer than 500 each.
            if (!toInsert.isEmpty()) {
                _ticketDao.insert(toInsert);
            }

            if (!toUpdate.isEmpty()) {
                _ticketDao.updateTickets(toUpdate);
            }

            // Saved only after both writes, so the next pull starts from this server timestamp.
            _saveSyncStatus(ss, passesSS);
            // A new list, so a reader of the published one never sees it change.
            List<Ticket> all = new ArrayList<>(loaded);
            // New tickets go at the end rather than in TICKET_ORDER position until sortTickets
            // runs.
            all.addAll(added);
            tickets = all;
            _pullState = TicketSyncerState.IDLE;
            _listener.onComplete(tickets);
        } catch (ExecutionException | InterruptedException ex) {
            // Resets the state so the next timer run can pull again.
            _pullState = TicketSyncerState.IDLE;
            _listener.onError(ex.getLocalizedMessage());
        }
    }

    public String getLastSyncTimestamp() {
        // Seconds to milliseconds; the pattern starts with a space and gives 12-hour time then a
        // two-digit year.
        Date date = new Date((lastSyncTimestamp * 1000L));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" hh:mm a MM/dd/yy", Locale.US);

        return simpleDateFormat.format(date);
    }

    public long getEventSyncTimestamp(int eventId) {
        Long syncStatus = _syncStatusDao.getTimestampByEvent(eventId);
        // A missing row reads as 0.
        return syncStatus == null ? 0 : syncStatus;
    }

    public long getEventSyncTimestampInSeconds(int eventId) {
        long eventSyncTimestamp = getEventSyncTimestamp(eventId);
        // Returns the stored value unchanged; 0 stays 0.
        return eventSyncTimestamp == 0 ? 0 : eventSyncTimestamp;
    }

    public long getPassesSyncTimestamp(String instance) {
        Long syncStatus = Database.get().passesSyncStatusDao().getTimestampByInstance(instance);
        return syncStatus == null ? 0 : syncStatus;
    }

    public long getPassesSyncTimestampInSeconds(String instance) {
        long eventSyncTimestamp = getPassesSyncTimestamp(instance);
        // Milliseconds to seconds, keeping 0 as 0: 7000 gives 7.
        return eventSyncTimestamp == 0 ? 0 : eventSyncTimestamp / 1000;
    }

    public Ticket findTicket(String id) {
        for (Ticket t : tickets) {
            // Linear search comparing the decimal form of each id: "42" finds ticket 42, "042"
            // finds nothing.
            if (Long.toString(t.id).equalsIgnoreCase(id)) {
                return t;
            }
        }

        return null;
    }

    public synchronized void pushTickets(Boolean passivePush) {

        // The state leaves IDLE here, before the worker thread starts.
        if(_pushState != TicketSyncerState.IDLE) return;
        // Set inside the synchronized method, so a second caller returns before this worker has
        // begun.
        _pushState = TicketSyncerState.REQUESTING;

        // A new cached pool per call; the task runs on its thread.
        Executors.newCachedThreadPool().execute(() -> {
            try {
                _pushState = TicketSyncerState.REQUESTING;

                // Tickets of the current event with a local change, plus passes scanned at it.
                List<Ticket> toSend = _localChanges(_event.id);
                Ticket.SyncRequest tr = new Ticket.SyncRequest();
                tr.scanUser = _user().username;
                tr.tickets = new ArrayList<>();

                if (toSend.isEmpty()) {
                    // Nothing to send: back to IDLE with no listener call.
                    _pushState = TicketSyncerState.IDLE;
                    return;
                }

                for (Ticket t : toSend) {
                    Ticket.SyncRequest.SyncedTicket st = new Ticket.SyncRequest.SyncedTicket();
                    st.id = Long.toString(t.id);
                    // Seconds since the epoch, as set by validateTicket.
                    st.timestamp = t.scanTime;
                    st.scans = t.scans;
                    tr.tickets.add(st);
                }

                // Blocks the worker until the server answers.
                SyncResult sr = _provider.checkinSync(_event.id, tr).get();
                // Runs on this worker and returns the push state to IDLE.
                updateSyncedTickets(toSend, sr, passivePush);
            } catch (ExecutionException | InterruptedException ex) {
                _pushState = TicketSyncerState.IDLE;
                // The listener learns of the failure; local changes stay for the next push.
                _listener.pushTicketsFailure(passivePush);
            }
        });
    }

    public void updateSyncedTickets(List<Ticket> toSend, SyncResult sr, Boolean passivePush) {
        _pushState = TicketSyncerState.PARSING;

        // Ids are compared as strings, so results are handled with "10" before "9".
        sr.data.tickets.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        toSend.sort((a, b) -> Long.toString(a.id).compareToIgnoreCase(Long.toString(b.id)));

        int successTickets = sr.data.scanSuccess;
        // Counted from the server's success total, not from the loop: 12 sent with scanSuccess 9
        // gives 3 failures.
        int failures = toSend.size() - successTickets;
        List<Ticket> toInsert = new ArrayList<>();
        List<Long> invalidTickets = new ArrayList<>();
        Ticket curTicket = null;

        for (SyncResult.Ticket srt : sr.data.tickets) {
            // Matched against the published list, so a result whose ticket is missing there is
            // skipped and its row keeps its local change.
            curTicket = tickets.stream().filter(x -> x.id == Long.parseLong(srt.id)).findFirst().orElse(null);

            if (curTicket != null) {
                // On success the server's remaining scans and timestamp replace the local ones and
                // the pending scan count returns to 0.
                if (srt.success) {
                    curTicket.hasLocalChange = false;
                    curTicket.remainingScans = srt.remainingScans;
                    curTicket.scanTime = srt.timestamp;
                    curTicket.scans = 0;
                } else {
                    // A failure with status 1, or any failure of a pass (deleteById removes no
                    // pass row), keeps the ticket and just clears its local change. Any other
                    // failure deletes it locally after the save below.
                    if(srt.status == 1 || curTicket.isFlexPass) {
                        curTicket.hasLocalChange = false;
                    } else {
                        invalidTickets.add(curTicket.id);
                    }
                }

                // Every matched ticket is written back; ones marked invalid are then deleted by
                // id.
                toInsert.add(curTicket);
            }
        }

        _pushState = TicketSyncerState.SAVING;
        _ticketDao.insert(toInsert);
        _ticketDao.deleteById(invalidTickets);

        // The published list and passes are rebuilt from the database after the writes.
        List<Ticket> reloaded = _ticketDao.getAllByEvent((long) _event.id, _user().instanceId);
        if (_event.flexPassesAllowed) {
            passes = _ticketDao.getAllFlexPasses(_user().instanceId);
            reloaded.addAll(passes);
        }
        tickets = reloaded;

        _pushState = TicketSyncerState.IDLE;
        _listener.pushTicketsSuccess(successTickets, failures, passivePush);
        // Logs the server's success count for the current user and event.
        FirebaseUtil.logOfflineScanningSynced(Application.getInstance().getUser_2().instanceId, String.valueOf(_event.id), successTickets);
    }

    public void offlineToggle(boolean isOffline) {
        // Without an event the offline flag is not changed.
        if (_event == null) return;

        offlineMode = isOffline;
        if (isOffline) {
            offlineStartTime = System.currentTimeMillis() / 1000;
            FirebaseUtil.logOfflineScanningActivation(_user().instanceId, String.valueOf(_event.id), getFormattedStartTime(offlineStartTime));
        } else {
            // Minutes spent offline as a decimal: started at 1000 s, now 1900 s, gives 15.0.
            FirebaseUtil.logOfflineScanningDeactivation(_user().instanceId, String.valueOf(_event.id), ((System.currentTimeMillis() / 1000) - offlineStartTime) / 60.0);
            offlineStartTime = 0;
        }
    }

    public String getFormattedStartTime(long startTime) {
        Date date = new Date(startTime * 1000L);
        // Date only, for the activation log.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return simpleDateFormat.format(date);
    }

    public boolean isOffline() {
        return offlineMode;
    }

    public int getLocalScannedTotal() {
        if (_event == null) return 0;

        // Local check-ins for the event plus, when allowed, the instance's locally scanned passes.
        int localCheckedIn = _ticketDao.getLocalScannedByEvent((long) _event.id);

        if (_event.flexPassesAllowed) {
            localCheckedIn += _ticketDao.getLocalScannedPasses(_user().instanceId);
        }

        return localCheckedIn;
    }

    public int getScannedTotal() {
        // Reads _event without a check, so an event must be set.
        return _ticketDao.getScannedByEvent((long) _event.id);
    }

    public ScanResult validateTicket(String ticketId) {

        // Searches only the in-memory list, so a ticket not yet pulled is reported as unknown.
        Ticket ticket = findTicket(ticketId);
        ScanResult result = new ScanResult();

        if (ticket == null) {
            // Unknown id gives 500, with nothing changed.
            result.result = 500;
            result.resultMsg = "1 ticket was unsuccessfully checked in";
            return result;
        }

        // Checked before the duplicate test, so an already scanned ticket reports 1 even on a
        // repeat scan.
        if (ticket.checkLocalStatus() == 1) {
            result.result = 1;
            result.resultMsg = "Ticket already scanned";
            return result;
        }

        // A repeat of the last accepted id gives 300 and leaves the ticket unchanged.
        if (ticketId.equals(lastTicketId)) {
            result.result = 300;
            result.resultMsg = "Duplicate scan";
            result.data.scansRemaining = String.valueOf(ticket.remainingScans);
            result.ticketId = ticket.id;
            result.mode = "validate";
            return result;
        }
        // Updated only when a scan gets past the checks above.
        lastTicketId = ticketId;

        result.result = 200;
        result.resultMsg = "1 ticket was successfully checked in";
        result.ticketId = Long.parseLong(ticketId);
        // Post-decrement reports the count before this scan: remaining 3 reports "3" and leaves 2.
        result.data.scansRemaining = Integer.toString(ticket.remainingScans--);

        ticket.scanned = true;
        ticket.hasLocalChange = true;
        // Seconds; a pull compares this with the server's scanTime to keep the newer one.
        ticket.scanTime = System.currentTimeMillis() / 1000;
        ticket.scanUser = _user().username;
        ticket.scans++;
        // Gives a scanned pass this event's id, so event-based pushes pick it up.
        if(ticket.isFlexPass) ticket.eventId = _event.id;

        // Writes the row on the calling thread.
        updateTicket(ticket);

        return result;
    }

    public void updateTicket(Ticket ticket) {
        _ticketDao.update(ticket);
    }

    public int checkForUnsyncedTickets() {
        // Adds the number of rows with a local change to the size of the event-id list;
        // pushAllTickets only tests it against 0.
        return _ticketDao.getAllHasLocalChange() + _ticketDao.getAllHasLocalChangeEventId().size();
    }

    /**
     * The event's tickets and the passes scanned at it (validateTicket set their eventId) that
     * hold a local check-in.
     */
    private List<Ticket> _localChanges(long eventId) {
        // The list from the DAO gets passes with this event's id and a local change appended.
        List<Ticket> toSend = _ticketDao.getAllHasLocalChangeByEvent(eventId);
        for (Ticket pass : _ticketDao.getAllFlexPasses(_user().instanceId)) {
            if (pass.hasLocalChange && pass.eventId == eventId) toSend.add(pass);
        }
        return toSend;
    }

    public void refreshLastSyncTimestamp() {
        // Clears the shown stamp and removes the event's sync row, so the next pull starts from 0.
        lastSyncTimestamp = 0;
        if(_event != null) {
            SyncStatus sync = _syncStatusDao.getByEvent(_event.id);
            if (sync != null) {
                Database.get().syncStatusDao().delete(sync);
            }
        }
    }

    /**
     * Only IDLE lets a pull or push begin; the other values track its progress.
     */
    public enum TicketSyncerState {
        IDLE,
        REQUESTING,
        PARSING,
        SAVING
    }

    /**
     * Called on timer or worker threads, not the thread that set the listener.
     */
    public interface TicketSyncerListener {
        void onComplete(List<Ticket> tickets);

        void onError(String error);

        void pushTicketsSuccess(int scanCount, int errorCount, Boolean passivePush);

        void pushTicketsFailure(Boolean passivePush);
    }

    public synchronized void pushAllTickets() {
        Log.i(this.getClass().toString(), "pushAllTickets() *****START***** " + System.currentTimeMillis() / 1000);
        // With nobody logged in there is no session to push with; the check-ins wait for the next
        // login's sync.
        if (_pushState != TicketSyncerState.IDLE || _user() == null) return;
        // Nothing pending means no work and no status change.
        if(checkForUnsyncedTickets() <= 0) return;

        // Event ids of tickets with local changes, plus those of passes with local changes,
        // without repeats.
        List<Long> eventIds = _ticketDao.getAllHasLocalChangeEventId();
        for (Ticket pass : _ticketDao.getAllFlexPasses(_user().instanceId)) {
            if (pass.hasLocalChange && !eventIds.contains(pass.eventId)) eventIds.add(pass.eventId);
        }

        // Set inside the synchronized method, before the worker starts.
        _pushState = TicketSyncerState.REQUESTING;
        Executors.newCachedThreadPool().execute(() -> {
            try {
                // Events are pushed one after another; a failure stops the loop, but events
                // already done stay saved.
                for (Long eventId : eventIds) {
                    _statusListener.statusChange(Status.SYNCING);

                    List<Ticket> toSend = _localChanges(eventId);
                    Ticket.SyncRequest tr = new Ticket.SyncRequest();
                    tr.scanUser = _user().username;
                    tr.tickets = new ArrayList<>();

                    for (Ticket t : toSend) {
                        Ticket.SyncRequest.SyncedTicket st = new Ticket.SyncRequest.SyncedTicket();
                        st.id = Long.toString(t.id);
                        st.timestamp = t.scanTime;
                        st.scans = t.scans;
                        tr.tickets.add(st);
                    }

                    Log.i(this.getClass().toString(), "pushAllTickets() EventID " + eventId + " TicketCount " + toSend.size() + " " + System.currentTimeMillis() / 1000);
                    SyncResult sr = _provider.checkinSync(eventId.intValue(), tr).get();
                    sr.data.tickets.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
                    toSend.sort((a, b) -> Long.toString(a.id).compareToIgnoreCase(Long.toString(b.id)));

                    int systemCount = sr.data.scanSuccess;
                    List<Ticket> updated = new ArrayList<>();
                    List<Long> deleted = new ArrayList<>();
                    Ticket ticket = null;

                    for (SyncResult.Ticket srt : sr.data.tickets) {
                        // Matched against the rows read for this event; the published list is not
                        // reloaded here.
                        ticket = toSend.stream().filter(x -> x.id == Long.parseLong(srt.id)).findFirst().orElse(null);

                        if (ticket != null) {
                            if (srt.success) {
                                ticket.hasLocalChange = false;
                                ticket.remainingScans = srt.remainingScans;
                                ticket.scanTime = srt.timestamp;
                                ticket.scans = 0;
                            } else {
                                // Same rule as updateSyncedTickets: status 1 or a pass keeps the
                                // row, any other failure deletes it.
                                if(srt.status == 1 || ticket.isFlexPass) {
                                    ticket.hasLocalChange = false;
                                } else {
                                    deleted.add(ticket.id);
                                }
                            }

                            updated.add(ticket);
                        }
                    }

                    _ticketDao.insert(updated);
                    _ticketDao.deleteById(deleted);

                    FirebaseUtil.logOfflineScanningSynced(Application.getInstance().getUser_2().instanceId, eventId.toString(), systemCount);
                }

                _pushState = TicketSyncerState.IDLE;
                _statusListener.statusChange(Status.SYNCED);
                Log.i(this.getClass().toString(), "pushAllTickets() *****END***** " + System.currentTimeMillis() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
                _pushState = TicketSyncerState.IDLE;
                _statusListener.statusChange(Status.SYNC_ERROR);
            }
        });
    }

    /**
     * reversed covers the whole chain: tickets with a local change come first, then sortList
     * values in descending order.
     */
    private static final Comparator<Ticket> TICKET_ORDER = Comparator.comparing(Ticket::getHasLocalChange).thenComparing(Comparator.comparing(Ticket::sortList)).reversed();

    public void sortTickets() {
        // Sorts the published list in place, so a reader holding it sees the order change.
        tickets.sort(TICKET_ORDER);
    }

    /** Stores a pull's sync stamps, once its tickets are merged. */
    private void _saveSyncStatus(SyncStatus ss, PassesSyncStatus passesSS) {
        // Updates the shown stamp before the rows are stored.
        lastSyncTimestamp = ss.timestamp;
        Database.get().syncStatusDao().insert(ss);
        if (passesSS != null) Database.get().passesSyncStatusDao().insert(passesSS);
    }

    public void updateLocalForTesting(){
        // Applies the DAO's testing update to every ticket of the current event.
        _ticketDao.updateAllByEventForTesting((long) _event.id);
    }

    public interface SyncStatusListener {
        void statusChange(Status status);
    }

    /**
     * Reported only by pushAllTickets, through the status listener.
     */
    public enum Status {
        SYNCING,
        SYNCED,
        SYNC_ERROR
    }
}
