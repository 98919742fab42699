/*
 * Persists one timed run per row, tied to a timer address, session number and memory location.
 * newOrHashed builds rows from raw device packets, and save(list, ...) merges server copies.
 * updateDateTimes turns device-relative milliseconds into wall-clock strings using the timer's
 * power-on time. convertToISO8601 and postToServer turn those strings back into ISO text for
 * upload. The comparators order the rows of each session for display, and the formatters below are
 * shared by every write and read of the stored strings.
 */
package com.zalrivia.common.database;

import android.util.Log;

import com.zalrivia.common.ble.ByteUtils;
import com.zalrivia.common.ble.utils.PacketUtils;
import com.zalrivia.common.network.NetworkQueueManager;
import com.zalrivia.common.network.RemoteRacerData;
import com.zalrivia.common.network.RemoteSession;
import com.zalrivia.common.network.UploadJob;
import com.zalrivia.common.preferences.Prefs;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.temporal.ChronoField;

public class RacerData extends SugarRecord {
    /**
     * Stored date and time strings use these patterns with Locale.US. convertToISO8601 and
     * getShortStartTime parse them back with the same formatters, so a pattern change makes
     * earlier rows unreadable.
     */
    public static final String TIME_FORMAT = "h:mm:ss.SSS a";
    public static final String TIME_FORMAT_SHORT = "h:mm a";
    public static final String DATE_FORMAT = "MMMM dd";
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT, Locale.US);
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT, Locale.US);
    public static final DateTimeFormatter shortTimeFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT_SHORT, Locale.US);
    public static final long ZERO = 0L;
    private static final String TAG = "RacerData";
    /**
     * getProgress returns the furthest stage reached, from 0 (started) to 4 (finished).
     */
    public static final int PROGRESS_START = 0;
    public static final int PROGRESS_SPLIT1 = 1;
    public static final int PROGRESS_SPLIT2 = 2;
    public static final int PROGRESS_SPLIT3 = 3;
    public static final int PROGRESS_FINISHED = 4;
    /**
     * Holds an AgeClass ordinal cached when a racer is linked; reordering that enum changes what
     * stored values mean.
     */
    public int ageClass = Racer.AgeClass.UNK.ordinal();

    public String timerAddress;
    public Racer racer;
    public int sessionNumber;
    public String startDate;
    public String startDateTime;
    public String finishDate;
    public String finishDateTime;
    /**
     * The text "bib,session,memLoc", filled on the first save and used by newOrHashed, together
     * with the timer address, to find an existing row.
     */
    public String hash;
    public int memLoc;
    public int bibNumber;
    public int runNumber;
    public boolean dualTime;
    public long startTime;
    public long split1;
    public long split2;
    public long split3;
    public long finishTime;
    public boolean didNotFinish;
    public boolean disqualified;
    /**
     * An ISO-8601 instant string; save(list, ...) parses it with Instant.parse.
     */
    public String modified_on;
    public boolean deleted;
    /**
     * Start order is memory location descending, so the highest location comes first.
     */
    private static Comparator<RacerData> sortByStartOrder = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData racerData, RacerData racerData1) {
            return RacerData.sortByStartOrder(racerData, racerData1);
        }
    };

    /**
     * Finishers sort by ascending finishTime and go before every DNF; DNFs among themselves fall
     * back to start order.
     */
    private static Comparator<RacerData> sortByOverall = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData racerData, RacerData racerData1) {
            return RacerData.sortByOverall(racerData, racerData1);
        }
    };

    /**
     * Equal run numbers fall back to the overall order; otherwise the higher run number comes
     * first.
     */
    private static Comparator<RacerData> sortByRun = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData racerData, RacerData racerData1) {
            if (racerData.runNumber == racerData1.runNumber) {
                return RacerData.sortByOverall(racerData, racerData1);
            } else {
                return RacerData.sortByRuns(racerData, racerData1);
            }
        }
    };

    /**
     * Rows without a racer go after rows with one, and two such rows use the overall order.
     * Different age classes sort by ascending birth year, so older racers come first; the same
     * class uses the overall order.
     */
    private static Comparator<RacerData> sortByAgeClass = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData racerData, RacerData racerData1) {
            if (racerData.racer == null || racerData1.racer == null) {
                if (racerData.racer != null) {
                    return -1;
                } else if (racerData1.racer != null) {
                    return 1;
                } else {
                    return RacerData.sortByOverall(racerData, racerData1);
                }
            }

            if (racerData.racer.getAgeClass() == racerData1.racer.getAgeClass()) {
                return RacerData.sortByOverall(racerData, racerData1);
            } else {
                return Integer.valueOf(racerData.racer.birthYear).compareTo(Integer.valueOf(racerData1.racer.birthYear));
            }
        }
    };

    /**
     * Higher bib first; equal bibs put the higher run number first.
     */
    private static Comparator<RacerData> sortByBib = new Comparator<RacerData>() {
        @Override
        public int compare(RacerData racerData, RacerData racerData1) {
            if (racerData.bibNumber == racerData1.bibNumber) {
                return RacerData.sortByRuns(racerData, racerData1);
            } else {
                return Integer.valueOf(racerData1.bibNumber).compareTo(Integer.valueOf(racerData.bibNumber));
            }
        }
    };



    public enum SortType {
        START_ORDER,
        OVERALL,
        RUNS,
        CLASS,
        BIB_NUMBER
    }

    /**
     * Each server record replaces the local row with the same timer address, session and memory
     * location only when its modified_on is strictly later. Equal timestamps are skipped, and a
     * row without a stored timestamp is always overwritten.
     */
    public static void save(List<RemoteRacerData> remoteRacerDataList, BrowerTimer timer, RemoteSession session) {
        for (RemoteRacerData rrd : remoteRacerDataList) {
            RacerData rd = getRacerData(timer.address, rrd.session_number, rrd.memory_location);
            if (rd == null) {
                rd = new RacerData();
            }
            // Both instants are shifted into the same zone, so comparing the local times keeps
            // their order.
            LocalDateTime localModified = LocalDateTime.ofInstant(Instant.parse(rrd.modified_on), ZoneId.systemDefault());
            LocalDateTime storedModified = rd.modified_on != null ? LocalDateTime.ofInstant(Instant.parse(rd.modified_on), ZoneId.systemDefault()) : null;
            if (storedModified != null && !localModified.isAfter(storedModified)) {
                continue;
            }

            try {
                rd.timerAddress = timer.address;
                rd.sessionNumber = rrd.session_number;
                rd.modified_on = rrd.modified_on;
                rd.bibNumber = rrd.bib_number;
                rd.memLoc = rrd.memory_location;
                rd.runNumber = rrd.run_number;
                rd.dualTime = rrd.dual_time;
                // The date strings change only when the server sends a timestamp; otherwise the
                // strings already stored are kept.
                if (rrd.finished_at != null) {

                    LocalDateTime finishDateTime = LocalDateTime.ofInstant(Instant.parse(rrd.finished_at), ZoneId.systemDefault());
                    rd.finishDate = finishDateTime.format(dateFormatter);
                    rd.finishDateTime = finishDateTime.format(timeFormatter);
                }
                rd.finishTime = rrd.finish_time;
                rd.didNotFinish = rrd.did_not_finish;
                rd.disqualified = rrd.disqualified;
                rd.split1 = rrd.split1;
                rd.split2 = rrd.split2;
                rd.split3 = rrd.split3;
                if (rrd.started_at != null) {

                    LocalDateTime startDateTime = LocalDateTime.ofInstant(Instant.parse(rrd.started_at), ZoneId.systemDefault());
                    rd.startDate = startDateTime.format(dateFormatter);
                    rd.startDateTime = startDateTime.format(timeFormatter);
                }
                rd.startTime = rrd.start_time;
                rd.save();
            } catch(NullPointerException ne) {
                Log.d("ERROR", ne.toString());
            }
        }
    }

    /**
     * The age class is cached when the racer is assigned; passing null clears the link but keeps
     * the previous ageClass.
     */
    public void setRacer(Racer racer) {
        this.racer = racer;
        if (racer != null) {
            this.ageClass = racer.getAgeClass().ordinal();
        }
    }

    /**
     * Bib 12, session 3 and memory location 40 give "12,3,40".
     */
    public static String getHash (int bibNumber, int sessionNumber, int memLoc) {
        return String.format("%d,%d,%d", bibNumber, sessionNumber, memLoc);
    }

    /**
     * The hash is computed only while empty, so a later change to bib, session or memory location
     * keeps the old hash.
     */
    @Override
    public long save() {
        if (hash == null || hash.isEmpty()) {
            hash = getHash(bibNumber, sessionNumber, memLoc);
        }
        return super.save();
    }

    /**
     * Stages are checked from last to first, so finishTime 0 with split2 5000 returns
     * PROGRESS_SPLIT2 whatever split1 is.
     */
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
     * Finds the row by hash and timer or starts a new one, copies the packet fields in, links the
     * racer and saves. A new row's run number counts this bib's existing rows in the session
     * before the save: with two earlier rows for bib 7, it becomes run 3.
     */
    public static RacerData newOrHashed(final int bibNumber, final int powerOnSession, final Session session, final int memLoc, final BrowerTimer timer, byte[] bytes, boolean hasSplits) {
        String searchHash = getHash(bibNumber, session.sessionNumber, memLoc);
        List<RacerData> list = find(RacerData.class, "HASH = ? and TIMER_ADDRESS = ?", searchHash, timer.address);
        final RacerData racerData;
        boolean isNew;
        if (!list.isEmpty()) {
            racerData = list.get(0);
            isNew = false;
        } else {
            racerData = new RacerData();
            isNew = true;
            racerData.runNumber = getRacerRuns(timer.address, session.sessionNumber, bibNumber).size() + 1;
        }
        racerData.bibNumber = bibNumber;
        racerData.sessionNumber = session.sessionNumber;
        racerData.memLoc = memLoc;
        // The first row of a session gives the session the default start list, before the racer
        // lookup below, so that lookup already uses it.
        if (isNew && RacerData.getRacersForSession(session).size() == 0) {
            session.setStartList(StartList.getForId(Prefs.getStartlistDefaultId()));
            session.save();
        }
        if (session.startList != null) {
            racerData.racer = Racer.getActiveRacer(session.startList, bibNumber);
        }
        racerData.timerAddress = timer.address;
        if (racerData.racer != null) {
            racerData.ageClass = racerData.racer.getAgeClass().ordinal();
        }
        // Start and finish come from fixed byte ranges of the packet; the splits are read only
        // when hasSplits is set.
        racerData.startTime = ByteUtils.getUint(false, true, bytes, 3, 6);
        racerData.finishTime = ByteUtils.getUint(true, true, bytes, 6, 9);
        // Date strings are set only for a session from this power-on or later.
        if (powerOnSession <= session.sessionNumber) {
            racerData.updateDateTimes(timer.powerOnDateTimeMillis);
        }
        if (hasSplits) {
            racerData.split1 = ByteUtils.getUint(true, true, bytes, 9, 12);
            racerData.split2 = ByteUtils.getUint(true, true, bytes, 12, 15);
            racerData.split3 = ByteUtils.getUint(true, true, bytes, 15, 18);
        }
        // Byte 9 holds the flags: dual time, DNF and disqualified.
        racerData.dualTime = ( bytes[9] & PacketUtils.FLAG_BIT_DUALTIME ) > 0;
        racerData.didNotFinish = ( bytes[9] & PacketUtils.FLAG_BIT_DNF ) > 0;
        boolean disqualified = ( bytes[9] & PacketUtils.FLAG_BIT_DQ ) > 0;
        // A new row that is disqualified is dropped and null is returned, with nothing saved; an
        // existing row keeps its data and has the flag updated.
        if (isNew && disqualified) {
            return null;
        }
        racerData.disqualified = disqualified;
        racerData.save();
        return racerData;
    }

    /**
     * Each string is filled only once, while null, and only for a time above zero. finishTime
     * counts from the start: power-on 600,000, startTime 10,000 and finishTime 45,000 put the
     * start at epoch 610,000 ms and the finish at 655,000 ms.
     */
    public void updateDateTimes(long powerOnDateTimeMillis) {
        if (startTime > ZERO && startDate == null) {
            LocalDateTime startTimeDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime + powerOnDateTimeMillis), ZoneId.systemDefault());
            startDateTime = timeFormatter.format(startTimeDate);
            startDate = dateFormatter.format(startTimeDate);
        }

        if (finishTime > ZERO && finishDate == null) {
            LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(powerOnDateTimeMillis + startTime + finishTime), ZoneId.systemDefault());
            finishDate = dateFormatter.format(start);
            finishDateTime = timeFormatter.format(start);
        }
    }

    /**
     *
     * @param date string to be parsed
     * @param time string to be parsed
     * @param dateFormat format of date string
     * @param timeFormat format of time string
     * @return ISO-8601 string
     */
    public static String convertToISO8601(String date, String time, String dateFormat, String timeFormat) {
        // Both parts are needed; if either is null or empty the result is null.
        final boolean hasDate = date != null && !date.isEmpty();
        final boolean hasTime = time != null && !time.isEmpty();
        if (!hasDate || !hasTime) {
            return null;
        }

        // append current year to dates
        int year = LocalDateTime.now().getYear();
        // The stored date pattern has no year, so the current year is supplied as the default.
        DateTimeFormatter f = new DateTimeFormatterBuilder().appendPattern(dateFormat + " " + timeFormat)
                .parseDefaulting(ChronoField.YEAR_OF_ERA, year).toFormatter(Locale.US);
        try {
            LocalDateTime convert = LocalDateTime.parse(date + " " + time, f).withYear(year);
            // times past this time will be dated last year
            if (convert.isAfter(LocalDateTime.now())) {
                convert = convert.withYear(year - 1);
            }
            // A LocalDateTime string has no zone offset; a parse failure returns null.
            return convert.toString();
        } catch (DateTimeParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * No DELETED filter, so soft-deleted rows still count toward the next run number.
     */
    public static List<RacerData> getRacerRuns (String timer, int sessionNumber, int bibNumber) {
        return find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and BIB_NUMBER = ?",
                new String[]{timer, Integer.toString(sessionNumber), Integer.toString(bibNumber)}, null, null, null);
    }

    /**
     * Returns the first match or null; soft-deleted rows are included.
     */
    public static RacerData getRacerData(String timerAddress, int sessionNum, int memLoc) {
        List<RacerData> list = find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and MEM_LOC = ?", timerAddress, Integer.toString(sessionNum), Integer.toString(memLoc));
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Compares in reverse, so the higher memory location sorts first.
     */
    private static int sortByStartOrder(RacerData r1, RacerData r2) {
        return Integer.valueOf(r2.memLoc).compareTo(Integer.valueOf(r1.memLoc));
    }

    /**
     * A DNF compares as larger, so it sorts after any finisher.
     */
    private static int sortByOverall(RacerData r1, RacerData r2) {
        if (r1.didNotFinish && r2.didNotFinish) {
            return RacerData.sortByStartOrder(r1, r2);
        } else if (r1.didNotFinish) {
            return 1;
        } else if (r2.didNotFinish) {
            return -1;
        } else {
            return Long.valueOf(r1.finishTime).compareTo(Long.valueOf(r2.finishTime));
        }
    }

    /**
     * Reverse order, so the higher run number sorts first.
     */
    private static int sortByRuns(RacerData r1, RacerData r2) {
        return Integer.valueOf(r2.runNumber).compareTo(Integer.valueOf(r1.runNumber));
    }

    /**
     * Non-deleted sessions are taken in Session's natural order, and each session's rows are
     * sorted on their own and appended. Rows therefore never move across sessions.
     */
    public static ArrayList<RacerData> getSortedRacers(SortType sortType) {
        List<Session> sessions = find(Session.class, "DELETED = 0");
        Collections.sort(sessions);

        ArrayList<RacerData> allRacers = new ArrayList<>();
        for (Session s : sessions) {

            ArrayList<RacerData> sessionRacers = getRacersForSession(s);
            Collections.sort(sessionRacers, RacerData.comparatorForSortType(sortType));

            allRacers.addAll(sessionRacers);
        }

        return allRacers;
    }

    /**
     * Any unmatched value falls back to start order.
     */
    public static Comparator<RacerData> comparatorForSortType(SortType sortType) {
        switch(sortType) {

            case START_ORDER: {
                return sortByStartOrder;
            }
            case OVERALL: {
                return sortByOverall;
            }
            case CLASS: {
                return sortByAgeClass;
            }
            case RUNS: {
                return sortByRun;
            }
            case BIB_NUMBER: {
                return sortByBib;
            }
            default: {
                return sortByStartOrder;
            }
        }
    }

    /**
     * Only non-deleted rows for the session's timer and number are returned.
     */
    public static ArrayList<RacerData> getRacersForSession(Session session) {
        return (ArrayList<RacerData>) find(RacerData.class,
                "TIMER_ADDRESS = ? and SESSION_NUMBER = ? and DELETED = 0", session.timerAddress, Long.toString(session.sessionNumber));
    }

    /**
     * Reformats the stored time to hour and minute: "2:05:07.123 PM" becomes "2:05 PM". An empty
     * string is returned when there is no start time or it cannot be parsed.
     */
    public String getShortStartTime() {
        String shortTime = "";
        if (startDateTime != null && !startDateTime.isEmpty()) {
            try {
                shortTime = shortTimeFormatter.format(timeFormatter.parse(startDateTime));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return shortTime;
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

    /**
     * If the cached class is UNK but the racer has a birth year, the class is computed live;
     * otherwise the cached ordinal is used as it stands, even if the birth year has changed since.
     */
    public Racer.AgeClass getAgeClass() {
        if (racer != null && racer.birthYear > 0 && ageClass == Racer.AgeClass.UNK.ordinal()) {
            return Racer.getAgeClass(racer.birthYear);
        }
        return Racer.AgeClass.values()[ageClass];
    }

    /**
     * Without a linked racer, Male is returned.
     */
    public Racer.Gender getGender() {
        if (racer == null) {
            return Racer.Gender.Male;
        }
        return racer.getGender();
    }

    /**
     * The row stays in the table: getRacersForSession skips it, but getRacerData and the hash
     * lookup still find it.
     */
    public void softDelete() {
        deleted = true;
        save();
    }

    /**
     * Sends the current time as modified_on, which is later than any earlier copy, and identifies
     * the timer by serial number rather than address. The date strings become ISO text, or null if
     * missing, and the upload is queued rather than sent here.
     */
    public void postToServer(BrowerTimer timer, Session s) {
        RemoteRacerData remoteRacerData = new RemoteRacerData();
        remoteRacerData.modified_on = Instant.now().toString();
        remoteRacerData.bib_number = bibNumber;
        remoteRacerData.memory_location = memLoc;
        remoteRacerData.run_number = runNumber;
        remoteRacerData.timer = timer.serialNumber;
        remoteRacerData.session_number = sessionNumber;
        remoteRacerData.session_memory_location = s.memLoc;
        remoteRacerData.dual_time = dualTime;
        remoteRacerData.finish_time = finishTime;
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
