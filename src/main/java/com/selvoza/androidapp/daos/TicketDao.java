/*
 * Room data-access interface for the ticket table, whose rows are split by the flex column. Rows
 * with flex 0 belong to an event and are queried by eventId; rows with flex 1 or 2 are filtered by
 * username instead. Reads return lists or counts. Writes either replace whole rows or, for the
 * scanned and hasLocalChange flags, set them directly with UPDATE statements.
 */
package com.selvoza.androidapp.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.selvoza.androidapp.models.Ticket;

import java.util.List;

@Dao
public interface TicketDao {

    /**
     * Any row whose key collides with an incoming ticket is replaced whole, so its stored scanned
     * and hasLocalChange values become whatever the incoming ticket carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Ticket> ticketList);

    @Query("SELECT * FROM ticket WHERE eventId = :eid AND flex = 0 AND username = :username ORDER BY fullName")
    List<Ticket> getAllByEvent(Long eid, String username);
    
    /**
     * AND binds tighter than OR, so this reads as (flex 1 and username) or (flex 2 and username):
     * only the given user's rows with flex 1 or 2.
     */
    @Query("SELECT * FROM ticket WHERE flex = 1 AND username = :username OR flex = 2 AND username = :username ORDER BY fullName")
    List<Ticket> getAllFlexPasses(String username);

    @Query("SELECT * FROM ticket WHERE flex = 0")
    List<Ticket> getAll();

    @Query("SELECT tId FROM ticket WHERE eventId = :eid AND flex = 0")
    List<Long> getAllIdsByEvent(Long eid);

    @Query("SELECT COUNT(*) FROM ticket WHERE eventId = :eid AND flex = 0 AND scanned = 1")
    int getScannedByEvent(Long eid);

    @Query("SELECT * FROM ticket WHERE eventId = :eid AND flex = 0 AND hasLocalChange = 1")
    List<Ticket> getAllHasLocalChangeByEvent(Long eid);

    @Query("SELECT COUNT(*) FROM ticket WHERE (flex = 1 OR flex = 2) AND hasLocalChange = 1")
    int getAllHasLocalChange();

    /**
     * There is no DISTINCT, so an event with three changed tickets appears three times in the
     * result.
     */
    @Query("SELECT eventId FROM ticket WHERE hasLocalChange = 1 AND flex = 0")
    List<Long> getAllHasLocalChangeEventId();

    /**
     * Counts only scanned rows still flagged as locally changed, a subset of what
     * getScannedByEvent counts for the same event.
     */
    @Query("SELECT COUNT(*) FROM ticket WHERE flex = 0 AND hasLocalChange = 1 AND scanned = 1 AND eventId = :eid AND flex = 0")
    int getLocalScannedByEvent(Long eid);

    @Query("SELECT COUNT(*) FROM ticket WHERE flex = 1 AND hasLocalChange = 1 AND scanned = 1 AND username = :username OR flex = 2 AND hasLocalChange = 1 AND scanned = 1 AND username = :username")
    int getLocalScannedPasses(String username);

    @Query("SELECT tId FROM ticket WHERE flex = 0 AND hasLocalChange = 1 AND eventId = :eid")
    List<Long> getScannedOffline(Long eid);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(Ticket ticket);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateTickets(List<Ticket> tickets);

    /**
     * Clears both flags for every flex 0 ticket of the event in one statement, leaving other
     * columns unchanged.
     */
    @Query("UPDATE ticket SET scanned = 0, hasLocalChange = 0 WHERE flex = 0 AND eventId = :eid")
    void updateAllByEventForTesting(Long eid);

    @Delete
    void delete(Ticket ticket);

    /**
     * Only flex 0 rows are removed; ids in attId that belong to flex 1 or 2 rows are left in
     * place.
     */
    @Query("DELETE FROM ticket WHERE flex = 0 AND tId IN (:attId)")
    void deleteById(List<Long> attId);
}
