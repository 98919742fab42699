/*
 * Stores one timed race session as a Sugar ORM record, identified by timer address, session
 * number, memory location and start time. Static finders look sessions up by these columns, and
 * `save(List, BrowerTimer)` inserts only the remote sessions that have no local match.
 * `softDelete` and `restore` toggle the `deleted` flag on the session and its `RacerData` rows,
 * and `postToServer` queues the session for upload instead of sending it. `compareTo` orders
 * sessions newest first by `createdAt`.
 */
package com.zalrivia.database;

import android.support.annotation.NonNull;
import android.util.Log;

import com.zalrivia.network.NetworkQueueManager;
import com.zalrivia.network.RemoteSession;
import com.zalrivia.network.UploadJob;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

import org.joda.time.DateTime;

public class Session extends SugarRecord implements Comparable<Session> {
    public String sessionName = "";
    public String hillName = "";
    /**
     * -1 means no snow condition is chosen. Otherwise it holds the snow spinner position stored by
     * SessionEditDialog, which SessionExtraInfoDialog uses as an index into its SnowConditions
     * array.
     */
    public int snowType = -1;
    public String weather = "";
    public String event = "";
    /**
     * Rows stay in the table when deleted. `softDelete` sets this flag and `restore` clears it.
     */
    public boolean deleted = false;
    /**
     * Set either to `startTime` plus a clock offset in `setStartTime`, or to the instant parsed
     * from a remote `started_at` in `save(List, BrowerTimer)`.
     */
    public long startDateMillis;
    public int sessionNumber;
    public int memLoc;
    public long startTime;
    /**
     * Read as ISO-8601 by `compareTo`. A null or unparseable value makes that session fall back to
     * the null ordering rules.
     */
    public String createdAt;
    public String timerAddress;
    /**
     * Held as display text in `DATE_FORMAT`, and `startDateTime` in `TIME_FORMAT`. The edit dialog
     * writes the strings from its views back here unchanged.
     */
    public String startDate;
    public String startDateTime;
    public StartList startList;
	/**
	 * Shared by Joda formatting here and by `SimpleDateFormat` in the dialogs, so both sides must
	 * keep using the same patterns.
	 */
	public static String DATE_FORMAT = "MM/dd/yy";
	public static String TIME_FORMAT = "h:mm a";

    /**
     * Does anything only while `startDate` is still null, so the first call fixes the date and
     * later calls are ignored. Example: `startTime` 1000 with offset 5000 gives `startDateMillis`
     * 6000, which is then formatted in the device's default zone.
     */
    public void setStartTime(long timeOffsetMillis) {
        if (startDate == null) {
            startDateMillis = startTime + timeOffsetMillis;
            startDate = new DateTime(startDateMillis).toString(DATE_FORMAT);
            startDateTime = new DateTime(startDateMillis).toString(TIME_FORMAT);
        }
    }

    /**
     * Changes only the in-memory link; the caller must save the session itself. Each `RacerData`
     * of this session is re-pointed to the racer with its bib number in the new list and saved one
     * by one.
     */
    public void setStartList(StartList startList) {
        this.startList = startList;
        List<RacerData> racerDataList = RacerData.getRacersForSession(this);
        for (RacerData data : racerDataList) {
            Racer activeRacer = Racer.getActiveRacer(startList, data.bibNumber);
            data.setRacer(activeRacer);
            data.save();
        }
    }

    /**
     * Every one of the four columns must be equal. `first()` yields null when no row matches,
     * which `save(List, BrowerTimer)` treats as "insert".
     */
    public static Session getSessionMatch(int locationNumber, String timerAddress, int sessionNumber, long startTime) {
        return Select.from(Session.class)
                .where(Condition.prop("MEM_LOC").eq(locationNumber))
                .and(Condition.prop("TIMER_ADDRESS").eq(timerAddress))
                .and(Condition.prop("SESSION_NUMBER").eq(sessionNumber))
                .and(Condition.prop("START_TIME").eq(startTime))
                .first();
    }

    /**
     * Matches on number alone, across every timer and including rows flagged deleted.
     */
    public static boolean isSessionNumberTaken(int sessionNumber) {
        List<Session> sessions = Session.find(Session.class, "SESSION_NUMBER = ?", Integer.toString(sessionNumber));
        return sessions.size() > 0;
    }

    /**
     * Takes the timer's sessions with `MEM_LOC` at or below `memoryLocation`, sorted by session
     * number descending, then by location. It returns the first one, or null if there are none.
     * Example: with (number 1, location 0) and (number 2, location 10), location 15 gives session
     * 2 and location 5 gives session 1.
     */
    public static Session getSessionForMemoryLocation(String timerAddress, int memoryLocation) {
        List<Session> sessions = Session.find(Session.class, "TIMER_ADDRESS = ? and MEM_LOC <= ?", new String[]{timerAddress, Integer.toString(memoryLocation)}, null, "SESSION_NUMBER DESC,MEM_LOC", null);
        Session session = null;
        if (sessions.size() > 0) {
            session = sessions.get(0);
        }
        return session;
    }

    /**
     * Returns the first row for this timer and number, or null if there is none. The query has no
     * deleted filter.
     */
    public static Session getSessionForNumber(String timerAddress, int sessionId) {
        List<Session> sessions = Session.find(Session.class, "SESSION_NUMBER = ? and TIMER_ADDRESS = ?", Integer.toString(sessionId), timerAddress);
        Session session = null;
        if (sessions.size() > 0) {
            session = sessions.get(0);
        }
        return session;
    }

    public static Session getSessionForTimer(int sessionId, String address) {
        List<Session> sessions = Session.find(Session.class, "SESSION_NUMBER = ? and TIMER_ADDRESS = ?", Integer.toString(sessionId), address);
        Session session = null;
        if (sessions.size() > 0) {
            session = sessions.get(0);
        }
        return session;
    }

    /**
     * Returns null, logging the exception, when the text is null or cannot be parsed.
     */
    private DateTime parseISO8601(String ISO8601) {
        DateTime time = null;
        if (ISO8601 != null) {
            try {
                time = DateTime.parse(ISO8601);
            } catch (Exception e) {
                Log.e("ERROR", "parseISO8601(String): " + e.toString());
            }
        }
        return time;
    }

    /**
     * A later `createdAt` sorts first. A session whose time is missing sorts after one that has a
     * time. When both are missing, the higher `sessionNumber` sorts first: for example, this 3 and
     * another 5 gives 1, so this comes after. When only the other time is missing, the result
     * stays -1.
     */
    @Override
    public int compareTo(@NonNull Session another) {
        int result = -1;
        DateTime time = parseISO8601(createdAt);
        DateTime anotherTime = parseISO8601(another.createdAt);
        if (time != null && anotherTime != null) {
            if (time.isAfter(anotherTime)) {
                result = -1;
            } else if (time.isBefore(anotherTime)) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            if (time == null) {
                if (anotherTime != null)
                    result = 1;
                else
                    result = Integer.valueOf(another.sessionNumber).compareTo(sessionNumber);
            }
        }
        return result;
    }

    /**
     * Each run returned by `getRacersForSession` is soft-deleted through its own method before the
     * session row is saved.
     */
    public void softDelete() {
        deleted = true;
        List<RacerData> racerDatae = RacerData.getRacersForSession(this);
        for (RacerData racer : racerDatae) {
            racer.softDelete();
        }
        super.save();
    }

    public void restore() {
        deleted = false;
        // Deleted runs are left out of getRacersForSession, so they are looked up here directly.
        List<RacerData> racerDatae = RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ?", timerAddress, Long.toString(sessionNumber));
        // Each run's flag is cleared and the run saved before the session, so the runs come back
        // along with it.
        for (RacerData racer : racerDatae) {
            racer.deleted = false;
            racer.save();
        }
        super.save();
    }

    /**
     * The upload is queued through `NetworkQueueManager` rather than sent here. `created_at` is
     * the current time, not the stored `createdAt`, and `started_at` is rebuilt from the two
     * display strings.
     */
    public void postToServer(BrowerTimer timer) {
        RemoteSession remoteSession = new RemoteSession();
        remoteSession.timer = timer.serialNumber;
        remoteSession.start_time = startTime;
        remoteSession.started_at = RacerData.convertToISO8601(startDate, startDateTime, DATE_FORMAT, TIME_FORMAT);
        remoteSession.created_at = DateTime.now().toString();
        remoteSession.session_number = sessionNumber;
        remoteSession.memory_location = memLoc;
        UploadJob job = new UploadJob(remoteSession);
        NetworkQueueManager.addJob(job);
    }

    /**
     * For each remote session, looks for a local match on memory location, timer address, number
     * and start time. It creates and saves a new row only when none exists, so existing local rows
     * are never overwritten.
     */
    public static void save(List<RemoteSession> remoteSessions, BrowerTimer timer) {
        for (RemoteSession remoteSession : remoteSessions) {
            Session session = Session.getSessionMatch(remoteSession.memory_location, timer.address, remoteSession.session_number, remoteSession.start_time);
            if (session == null) {
                session = new Session();
                session.timerAddress = timer.address;
                session.startTime = remoteSession.start_time;
                session.sessionNumber = remoteSession.session_number;
                session.memLoc = remoteSession.memory_location;
                session.startDate = RacerData.getFormattedStringFromISO8601(remoteSession.started_at, DATE_FORMAT);
                session.startDateTime = RacerData.getFormattedStringFromISO8601(remoteSession.started_at, TIME_FORMAT);
                session.startDateMillis = new DateTime(remoteSession.started_at).getMillis();
                session.save();
            }
        }
    }

    /**
     * Declaration order fixes the ordinals: HARD 0, MEDIUM 1, SOFT 2.
     */
    public enum SnowCondition {
        HARD, MEDIUM, SOFT;

        /**
         * Matches enum names ignoring case and returns null when none match. `s` must not be null,
         * because it is dereferenced.
         */
        public static SnowCondition getSnowCondition(String s) {
            for (SnowCondition condition : SnowCondition.values()) {
                if (s.equalsIgnoreCase(condition.name())) {
                    return condition;
                }
            }
            return null;
        }

        /**
         * Example: "soft" gives SOFT, which gives 2. "ice" gives -1, the same value `snowType`
         * uses for unset.
         */
        public static int getSnowConditionIndex(String s) {
            SnowCondition condition = getSnowCondition(s);
            return condition != null ? condition.ordinal() : -1;
        }
    }
}
