package com.zalrivia.database;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import com.zalrivia.ble.ByteUtils;
import com.zalrivia.ble.utils.PacketUtils;
import com.zalrivia.network.NetworkQueueManager;
import com.zalrivia.network.RemoteRacerData;
import com.zalrivia.network.RemoteSession;
import com.zalrivia.network.UploadJob;
import com.zalrivia.preferences.Prefs;
import com.zalrivia.util.ImportObject;
import com.zalrivia.util.NumberStuff;
import com.orm.SugarRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * A class describing a single run of a racer at a particular time measuring timer.  It contains
 * the hash which is built from bibNumber, sessionNumber and memLoc.
 * This information can be linked with a {@link Racer} or with a lot of different {@link Racer}'s if
 * the bibNumber is re-used in different {@link StartList}.  This class also contains functionality
 * for sorting and displaying runs.
 */
public class RacerData extends SugarRecord {

    /** Formatting */
    public static final String DATE_FORMAT = "MMMM dd";
    public static final String TIME_FORMAT = "h:mm:ss.SSS a";
    public static final String TIME_FORMAT_SHORT = "h:mm a";

    // Progress of the racer through the course
    public static final int PROGRESS_START = 0;
    public static final int PROGRESS_SPLIT1 = 1;
    public static final int PROGRESS_SPLIT2 = 2;
    public static final int PROGRESS_SPLIT3 = 3;
    public static final int PROGRESS_FINISHED = 4;

    /**
     * Contains constants with internal keys for each column header.  Values are shown in the columns
     */
    public final static String KEY_BIB_NUMBER = "Bib#";
    public final static String KEY_NAME = "Name";
    public final static String KEY_CLASS = "Class";
    public final static String KEY_YEAR_OF_BIRTH = "YOB";
    public final static String KEY_GENDER = "Gender";
    public final static String KEY_START_DATE_TIME = "Start Time";
    public final static String KEY_FINISH_TIME = "Finish Time";
    public final static String KEY_SPLIT_ONE = "Split 1";
    public final static String KEY_SPLIT_TWO = "Split 2";
    public final static String KEY_SPLIT_THREE = "Split 3";
    public final static String KEY_FINISH_STATUS = "Status";

    public static final long ZERO = 0L;

    // Local Database Fields here below
    public String finishDate; // Date the racer finished the run
    public String finishDateTime; // When the racer stopped the run
    public String startDateTime;
    public String startDate; // Date the racer started the run
    public String timerAddress; // Address of the timer that stored the run
    public int bibNumber; // Bib number

    /** The run number starting at 1 for a particular timer, session and bib number */
    public int runNumber;

    public boolean didNotFinish;
    public boolean dualTime;
    public boolean disqualified;

    public Racer racer; // Racer details provided by bib number, session and start_list

    public int ageClass = Racer.AgeClass.UNK.ordinal(); // age class based on YOB when person entered into database

    /**
     * The memLoc of the start and stop records allow for sorting
     * the runs by order of entry.  This may be different that time order for various reasons.
     */
    public int memLoc;
    public int sessionNumber; // Establishes the event date and class listed for a bunch of different runs
    public long startTime; // Official milliseconds from start response time
    public long finishTime; // RACE TIME in milliseconds (milli seconds)
    public long split1; // Split time #1
    public long split2; // Split time #2
    public long split3; // Split time #3

    /** The unique hash of bibNumber, sessionNumber, memLoc to track a run and timer */
    public String hash;

    /** Stores the modified date from the server so that we know if we can receive an updated record */
    public String modified_on;

    public boolean deleted; // Soft delete flag

    /**
     * Saves a list of {@link RacerData} received from the server.
     * Associates this {@link RacerData} with the provided timer.
     *
     * @param remoteRacerDataList a list of data received from the server
     * @param timer the timer the data was sent from
     * @param remoteSession the session the data belongs to
     */
    public static void save(List<RemoteRacerData> remoteRacerDataList, BrowerTimer timer, RemoteSession remoteSession) {
        for (RemoteRacerData remoteRacerData : remoteRacerDataList) {
            // Server records are matched by timer address, session and memory location only, not
            // by hash, so a bib change on the server updates the same local row.
            RacerData racerData = getRacerData(timer.address, remoteRacerData.session_number, remoteRacerData.memory_location);

            if (racerData == null) {
                racerData = new RacerData();
            }

            // DateTime.parse throws if the server sends a null or malformed modified_on; that
            // happens before the try block, so it is not swallowed by the NullPointerException
            // catch and ends the whole loop.
            DateTime server_modified_on = DateTime.parse(remoteRacerData.modified_on);
            DateTime local_modified_on = null;
            if (racerData.modified_on != null) {
                local_modified_on = DateTime.parse(racerData.modified_on);
            }

            // A record is only overwritten when the server copy is strictly newer than the local
            // one; an equal timestamp counts as not newer and is skipped. A record with no local
            // modified_on is always taken.
            if (local_modified_on != null && server_modified_on.isAfter(local_modified_on) == false) {
                continue;
            }

            try {
                racerData.timerAddress = timer.address;
                racerData.sessionNumber = remoteRacerData.session_number;
                racerData.modified_on = remoteRacerData.modified_on;

                racerData.bibNumber = remoteRacerData.bib_number;
                racerData.memLoc = remoteRacerData.memory_location;
                racerData.runNumber = remoteRacerData.run_number;
                racerData.dualTime = remoteRacerData.dual_time;
                racerData.finishDate = getFormattedStringFromISO8601(remoteRacerData.finished_at, DATE_FORMAT);
                racerData.finishDateTime = getFormattedStringFromISO8601(remoteRacerData.finished_at, TIME_FORMAT);
                racerData.finishTime = remoteRacerData.finish_time;
                racerData.didNotFinish = remoteRacerData.did_not_finish;
                racerData.disqualified = remoteRacerData.disqualified;
                racerData.split1 = remoteRacerData.split1;
                racerData.split2 = remoteRacerData.split2;
                racerData.split3 = remoteRacerData.split3;
                racerData.startDate = getFormattedStringFromISO8601(remoteRacerData.started_at, DATE_FORMAT);
                racerData.startDateTime = getFormattedStringFromISO8601(remoteRacerData.started_at, TIME_FORMAT);
                racerData.startTime = remoteRacerData.start_time;

                // save() only fills in the hash when it is blank, so an existing row keeps its old
                // hash even if the bib number changed above.
                racerData.save();
            } catch (NullPointerException e) {
                Log.d("ERROR", e.toString());
            }
        }
    }

    /**
     * Setter for racer
     * @param racer racer to link to this RacerData. May be null
     */
    public void setRacer(Racer racer) {
        this.racer = racer;

        if (racer != null) {
            ageClass = racer.getAgeClass().ordinal();
        }
    }

    public static String getHash(int bibNumber, int sessionNumber, int memLoc) {
        return String.format("%d,%d,%d", bibNumber, sessionNumber, memLoc);
    }

    /* Sugar methods */
    @Override
    public long save() {
        // The hash is set once and not recomputed, so later edits to bibNumber, sessionNumber or
        // memLoc leave it pointing at the original key. Example: bib 12, session 3, memLoc 45
        // gives "12,3,45".
        if (StringUtils.isBlank(hash)) {
            hash = getHash(bibNumber, sessionNumber, memLoc);
        }

        return super.save();
    }

    public int getProgress() {
        if (finishTime > 0) {
            return PROGRESS_FINISHED;
        } else if (split3 > 0) {
            return PROGRESS_SPLIT3;
        } else if (split2 > 0) {
            return PROGRESS_SPLIT2;
        } else if (split1 > 0) {
            return PROGRESS_SPLIT1;
        } else {
            return PROGRESS_START;
        }
    }

    /**
     * Gets an existing RacerData by hash or creates a new one from a raw timer record, and saves it.
     *
     * @param data the raw record bytes from the timer
     * @return null if the run is new and disqualified
     */
    public static RacerData newOrHashed(int bibNumber, int powerOnSession, Session session, int memLoc, BrowerTimer timer, byte[] data, boolean hasSplits) {
        String hash = getHash(bibNumber, session.sessionNumber, memLoc);
        List<RacerData> existingRacerDatas = RacerData.find(RacerData.class, "HASH = ? and TIMER_ADDRESS = ?", hash, timer.address);
        RacerData racerData = null;
        boolean isNew = false;

        if (!existingRacerDatas.isEmpty()) {
            racerData = existingRacerDatas.get(0);
        } else {
            racerData = new RacerData();
            // The run number is one more than the runs already stored for this timer, session and
            // bib, so it depends on the order records arrive. With two stored runs the new one
            // becomes run 3; a deleted row still counts.
            racerData.runNumber = RacerData.getRacerRuns(timer.address, session.sessionNumber, bibNumber).size() + 1;
            isNew = true;
        }

        racerData.bibNumber = bibNumber;
        racerData.sessionNumber = session.sessionNumber;
        racerData.memLoc = memLoc;

        // The first new run of a session with no runs yet attaches the default start list to the
        // session, so later runs in that session resolve racers by bib against it.
        if (isNew && getRacersForSession(session).size() == 0) {
            StartList startList = StartList.getForId(Prefs.getStartlistDefaultId());
            session.setStartList(startList);
            session.save();
        }

        if (session.startList != null) {
            racerData.racer = Racer.getActiveRacer(session.startList, bibNumber);
        }

        racerData.timerAddress = timer.address;

        if (racerData.racer != null) {
            racerData.ageClass = racerData.racer.getAgeClass().ordinal();
        }

        // The timer record holds 3-byte unsigned fields: start at bytes 3 to 6, finish at 6 to 9,
        // splits at 9 to 18. The boolean arguments select the decoding passed to ByteUtils and
        // differ for the start field.
        racerData.startTime = ByteUtils.getUint(false, true, data, 3, 6);
        racerData.finishTime = ByteUtils.getUint(true, true, data, 6, 9);

        // Wall clock times are only derived for sessions at or after the power-on session; runs
        // from earlier sessions have timer offsets that don't relate to the current power-on time.
        if (powerOnSession <= session.sessionNumber) {
            racerData.updateDateTimes(timer.powerOnDateTimeMillis);
        }

        if (hasSplits) {
            racerData.split1 = ByteUtils.getUint(true, true, data, 9, 12);
            racerData.split2 = ByteUtils.getUint(true, true, data, 12, 15);
            racerData.split3 = ByteUtils.getUint(true, true, data, 15, 18);
        }

        // Status flags of the record
        racerData.dualTime = (data[9] & PacketUtils.FLAG_BIT_DUALTIME) > 0;
        racerData.didNotFinish = (data[9] & PacketUtils.FLAG_BIT_DNF) > 0;

        boolean disqualified = (data[9] & PacketUtils.FLAG_BIT_DQ) > 0;
        // A disqualified run seen for the first time is neither saved nor returned; callers get
        // null. A run already stored keeps its row and is only marked disqualified.
        if (isNew && disqualified) {
            racerData = null;
        } else {
            racerData.disqualified = disqualified;
            racerData.save();
        }

        return racerData;
    }

    /**
     * Gets a new RacerData or one from hash with Racer
     * @param sessionNumber the session number
     * @param row Map of the string data
     * @return RacerData with new or existing values
     */
    public static RacerData newOrHashed(final String timerAddress, final String sessionNumber, Map<String, String> row) {
        RacerData racerData = getRacerData(timerAddress, sessionNumber, row.get(KEY_BIB_NUMBER), row.get(ImportObject.KEY_MEM_LOC));

        if (racerData == null) {
            // No data for this run exists so make a new racer data
            racerData = new RacerData();
            racerData.bibNumber = Integer.valueOf(row.get(KEY_BIB_NUMBER));
            racerData.sessionNumber = Integer.valueOf(sessionNumber);
            racerData.timerAddress = timerAddress;
            racerData.memLoc = Integer.valueOf(row.get(ImportObject.KEY_MEM_LOC));
        }

        // The class name from the row replaces any age class derived from a linked racer.
        racerData.ageClass = Racer.AgeClass.getClassForName(row.get(RacerData.KEY_CLASS)).ordinal();

        racerData.startDateTime = row.get(RacerData.KEY_START_DATE_TIME);
        // Times in the row are seconds as decimals and are stored as whole milliseconds; "12.345"
        // becomes 12345, with float rounding possibly losing a millisecond. A missing column makes
        // Float.valueOf throw.
        racerData.finishTime = (long) (Float.valueOf(row.get(RacerData.KEY_FINISH_TIME)) * 1000);
        racerData.split1 = (long) (Float.valueOf(row.get(RacerData.KEY_SPLIT_ONE)) * 1000);
        racerData.split2 = (long) (Float.valueOf(row.get(RacerData.KEY_SPLIT_TWO)) * 1000);
        racerData.split3 = (long) (Float.valueOf(row.get(RacerData.KEY_SPLIT_THREE)) * 1000);

        // Only exact "DQ" and "DNF" set a flag; any other status leaves both flags as they were,
        // and neither flag is ever cleared here.
        if (row.containsKey(RacerData.KEY_FINISH_STATUS)) {
            if (row.get(RacerData.KEY_FINISH_STATUS).equals("DQ")) {
                racerData.disqualified = true;
            } else if (row.get(RacerData.KEY_FINISH_STATUS).equals("DNF")) {
                racerData.didNotFinish = true;
            }
        }

        return racerData;
    }

    public void updateDateTimes(long powerOnCalendarTimeMillis) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);

        // Dates are only filled once; a non-null startDate or finishDate is never recomputed, even
        // if startTime or the power-on time changes.
        if (startTime > 0 && startDate == null) {
            date.setTime(startTime + powerOnCalendarTimeMillis);
            startDateTime = timeFormat.format(date);
            startDate = dateFormat.format(date);
        }

        if (finishTime > 0 && finishDate == null) {
            // finishTime is a race duration, so the finish wall clock is power-on time plus start
            // offset plus duration. Example: power-on at T, start 60000, finish 45000 gives T +
            // 105000 ms.
            date.setTime(startTime + powerOnCalendarTimeMillis + finishTime);
            finishDate = dateFormat.format(date);
            finishDateTime = timeFormat.format(date);
        }
    }

    /**
     * Converts a human readable date and time to an ISO-8601 formatted date string
     * @param dateOnly a human readable date string
     * @param timeOnly a human readable time string
     * @param dateOnlyFormatter how the dateOnly parameter is formatted
     * @param timeOnlyFormatter how the timeOnly parameter is formatted
     * @return The ISO-8601 formatted date string, or null if parsing failed
     */
    public static String convertToISO8601(String dateOnly, String timeOnly, String dateOnlyFormatter, String timeOnlyFormatter) {
        String formattedDate = null;

        if (!StringUtils.isEmpty(dateOnly) && !StringUtils.isEmpty(timeOnly)) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateOnlyFormatter + " " + timeOnlyFormatter, Locale.US);

            try {
                long millis = formatter.parse(dateOnly + " " + timeOnly).getTime();
                DateTime dateTime = new DateTime(millis);

                // The date format carries no year, so the parsed date is placed in the current
                // year, and moved back one year if that lands in the future. This keeps a December
                // run read in January in the previous year.
                int currentYear = DateTime.now().getYear();
                DateTime dt = dateTime.year().setCopy(currentYear);

                if (dt.isAfterNow()) {
                    dt = dt.year().setCopy(currentYear - 1);
                }

                formattedDate = dt.toString();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return formattedDate;
    }

    /**
     * Converts an ISO-8601 formatted date string to a human readable date and time
     * @param ISO8601 An ISO-8601 formatted date string
     * @param format what format to use to convert the ISO8601 date to a string
     * @return A human readable date, or null if the input is empty
     */
    public static String getFormattedStringFromISO8601(String ISO8601, String format) {
        String formattedDate = null;

        if (!StringUtils.isEmpty(ISO8601)) {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
            // The ISO string is parsed by Joda and formatted in the device's default time zone, so
            // the stored text depends on the device's zone setting.
            DateTime dt = new DateTime(ISO8601);
            formattedDate = formatter.format(dt.toDate());
        }

        return formattedDate;
    }

    /**
     * Find by unique key
     * @param timer_address timer address string
     * @param sessionNumber the session number
     * @param bibNumber the bib number
     * @param memLoc the memory address
     * @return null if not found
     */
    public static RacerData getRacerData(String timer_address, String sessionNumber, String bibNumber, String memLoc) {
        List<RacerData> racerDatas = RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and BIB_NUMBER = ? and MEM_LOC = ?", timer_address, sessionNumber, bibNumber, memLoc);
        return racerDatas.size() > 0 ? racerDatas.get(0) : null;
    }

    public static List<RacerData> getRacerRuns(String timer_address, int sessionNumber, int bibNumber) {
        return RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and BIB_NUMBER = ?",
                new String[] { timer_address, Integer.toString(sessionNumber), Integer.toString(bibNumber) },
                null, null, null);
    }

    /**
     * Get for uniquekey
     * @param timer_address timer address string
     * @param sessionNumber the session number
     * @param memLoc the memory address
     * @return RacerData for this record, or null if not found
     */
    public static RacerData getRacerData(String timer_address, int sessionNumber, int memLoc) {
        List<RacerData> racerDatas = RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and MEM_LOC = ?", timer_address, Integer.toString(sessionNumber), Integer.toString(memLoc));
        return racerDatas.size() > 0 ? racerDatas.get(0) : null;
    }

    private static int sortByStartOrder(RacerData lhs, RacerData rhs) {
        // The arguments are compared in reverse, so higher memory locations, the later entries,
        // come first.
        return Integer.valueOf(rhs.memLoc).compareTo(lhs.memLoc);
    }

    private static int sortByOverall(RacerData lhs, RacerData rhs) {
        if (lhs.didNotFinish && rhs.didNotFinish) {
            return sortByStartOrder(lhs, rhs); // Neither has finished so sort by start order
        } else if (lhs.didNotFinish) {
            // Runs that did not finish sort after all finished runs; among themselves they fall
            // back to start order.
            return 1;
        } else if (rhs.didNotFinish) {
            return -1;
        }

        // Finished runs sort by race time, shortest first. A run still on course has finishTime 0
        // and therefore sorts before every finished run.
        return ((Long) lhs.finishTime).compareTo(rhs.finishTime);
    }

    private static int sortByRuns(RacerData lhs, RacerData rhs) {
        // Reversed comparison: higher run numbers come first.
        return ((Integer) rhs.runNumber).compareTo(lhs.runNumber);
    }

    public static ArrayList<RacerData> getSortedRacers(SortType sortType) {
        ArrayList<Session> sessions = (ArrayList<Session>) Session.find(Session.class, "DELETED = 0"); // Gets all the sessions
        // Runs are sorted only within each session; sessions keep their own natural order and are
        // concatenated.
        Collections.sort(sessions);
        for (Session session : sessions) {
            Log.d("DEBUG", session.timerAddress);
        }
        ArrayList<RacerData> racerDatas = new ArrayList<>();

        for (Session session : sessions) {
            ArrayList<RacerData> thisSessionsRacerData = getRacersForSession(session); // Get the racer data data for the session
            Collections.sort(thisSessionsRacerData, comparatorForSortType(sortType));
            racerDatas.addAll(thisSessionsRacerData);
        }

        return racerDatas;
    }

    public static Comparator<RacerData> comparatorForSortType(SortType sortType) {
        switch (sortType) {
            case START_ORDER:
                return sortByStartOrder;
            case OVERALL:
                return sortByOverall;
            case RUNS:
                return sortByRun;
            case CLASS:
                return sortByAgeClass;
            case BIB_NUMBER:
                return sortByBib;
            default:
                return sortByStartOrder;
        }
    }

    public static ArrayList<RacerData> getRacersForSession(Session session) {
        return (ArrayList<RacerData>) RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and DELETED = 0", session.timerAddress, Long.toString(session.sessionNumber));
    }

    public String getShortStartTime() {
        if (startDateTime != null && !startDateTime.isEmpty()) {
            try {
                SimpleDateFormat toFormat = new SimpleDateFormat(TIME_FORMAT_SHORT, Locale.US);
                SimpleDateFormat fromFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
                Date date = fromFormat.parse(startDateTime);

                return toFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @Override
    public String toString() {
        return "\nHash: " + hash +
                "\nBib Number: " + Integer.toString(bibNumber) +
                "\nSession: " + Integer.toString(sessionNumber) +
                "\nStart time: " + Long.toString(startTime) +
                "\nStart date time: " + startDateTime +
                "\nSplit 1: " + Long.toString(split1) +
                "\nSplit 2: " + Long.toString(split2) +
                "\nSplit 3: " + Long.toString(split3) +
                "\nStop time: " + Long.toString(finishTime);
    }

    public Racer.AgeClass getAgeClass() {
        // ageClass is an ordinal; reordering Racer.AgeClass changes the meaning of stored values,
        // and an out-of-range value throws.
        return Racer.AgeClass.values()[ageClass];
    }

    public Racer.Gender getGender() {
        // An unlinked run is reported as Male.
        return racer == null ? Racer.Gender.Male : racer.getGender();
    }

    public enum SortType {
        START_ORDER,
        OVERALL,
        RUNS,
        CLASS,
        BIB_NUMBER
    }

    private static Comparator<RacerData> sortByStartOrder = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData lhs, RacerData rhs) {
            return RacerData.sortByStartOrder(lhs, rhs);
        }
    };

    private static Comparator<RacerData> sortByOverall = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData lhs, RacerData rhs) {
            return RacerData.sortByOverall(lhs, rhs);
        }
    };

    private static Comparator<RacerData> sortByRun = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData lhs, RacerData rhs) {
            if (lhs.runNumber == rhs.runNumber) {
                return RacerData.sortByOverall(lhs, rhs);
            } else {
                return RacerData.sortByRuns(lhs, rhs);
            }
        }
    };

    private static Comparator<RacerData> sortByAgeClass = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData lhs, RacerData rhs) {
            if (lhs.racer == null || rhs.racer == null) { // If both are null or If either are null
                // Runs linked to a racer come before unlinked ones; two unlinked runs are ordered
                // by overall result.
                return lhs.racer != null ? -1 : rhs.racer != null ? 1 : RacerData.sortByOverall(lhs, rhs);
            }

            if (lhs.racer.getAgeClass() == rhs.racer.getAgeClass()) { // If age classes are the same
                return RacerData.sortByOverall(lhs, rhs);
            } else {
                // Different age classes are ordered by birth year ascending, so older racers come
                // first; this assumes age class follows birth year.
                return Integer.valueOf(lhs.racer.birthYear).compareTo(rhs.racer.birthYear);
            }
        }
    };

    private static Comparator<RacerData> sortByBib = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData lhs, RacerData rhs) {
            if (lhs.bibNumber == rhs.bibNumber) {
                return RacerData.sortByRuns(lhs, rhs);
            } else {
                // Reversed comparison: higher bib numbers come first, and runs of the same bib go
                // from the latest run number down.
                return ((Integer) rhs.bibNumber).compareTo(lhs.bibNumber);
            }
        }
    };

    public void showRaceTime(TextView racetime, boolean extended)
    {
        // A disqualified run still shows its time, in red; a run that did not finish shows only
        // "DNF".
        if(disqualified)
            racetime.setTextColor(Color.RED);
        else if(didNotFinish) {
            racetime.setTextColor(Color.GRAY);
            racetime.setText("DNF");
            return;
        }
        else
            racetime.setTextColor(NumberStuff.MAIN_BLUE_COLOR);
        // A started run with no finish time shows "On Course"; stored times are milliseconds and
        // shown as seconds.
        if (this.startTime > 0 && this.finishTime == 0)
            racetime.setText("On Course");
        else if(extended)
            racetime.setText(NumberStuff.raceTimeExtendedFormat.format(finishTime / 1000f));
        else
            racetime.setText(NumberStuff.raceTimeFormat.format(finishTime / 1000f));
    }

    public void softDelete() {
        deleted = true;
        // Calls the parent save directly, so the hash is not filled in here.
        super.save();
    }

    public void postToServer(BrowerTimer timer, Session session) {
        final RemoteRacerData remoteRacerData = new RemoteRacerData();
        // modified_on is stamped with the device's current time, which the server copy later
        // compares against in save() to decide whether to overwrite.
        remoteRacerData.modified_on = DateTime.now().toString();
        remoteRacerData.bib_number = bibNumber;
        remoteRacerData.memory_location = memLoc;
        remoteRacerData.run_number = runNumber;
        remoteRacerData.timer = timer.serialNumber;
        remoteRacerData.session_number = sessionNumber;
        remoteRacerData.session_memory_location = session.memLoc;
        remoteRacerData.dual_time = dualTime;
        remoteRacerData.finish_time = finishTime;
        // These round trip through the stored display strings, so the uploaded times only keep
        // millisecond precision and are null when the date or time string is empty or unparseable.
        remoteRacerData.finished_at = convertToISO8601(finishDate, finishDateTime, DATE_FORMAT, TIME_FORMAT);
        remoteRacerData.did_not_finish = didNotFinish;
        remoteRacerData.disqualified = disqualified;
        remoteRacerData.split1 = split1;
        remoteRacerData.split2 = split2;
        remoteRacerData.split3 = split3;
        remoteRacerData.start_time = startTime;
        remoteRacerData.started_at = convertToISO8601(startDate, startDateTime, DATE_FORMAT, TIME_FORMAT);

        Log.d("DEBUG", "started_at: " + remoteRacerData.started_at);

        NetworkQueueManager.addJob(new UploadJob(remoteRacerData));
    }
}
