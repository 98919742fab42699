/*
 * Persists timing sessions recorded by a timer as Sugar ORM rows and links them to racer runs,
 * start lists and the server. A session is found by its timer address plus session number, memory
 * location and start time. save(List, BrowerTimer) uses the four-column match to insert only
 * remote sessions not already stored. postToServer builds a RemoteSession from the stored fields
 * and queues it for upload. softDelete and restore flip the deleted flag on the session and its
 * RacerData rows before saving.
 */
package com.zalrivia.common.database;

import android.util.Log;

import com.zalrivia.common.network.NetworkQueueManager;
import com.zalrivia.common.network.RemoteSession;
import com.zalrivia.common.network.UploadJob;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class Session extends SugarRecord implements Comparable<Session>
{
	public String sessionName = "";
	public String hillName = "";
	// -1 is the same value getSnowConditionIndex returns for a name that matches no condition.
	public int snowType = -1;
	public String weather = "";
	// startDate and startDateTime hold text made by dateFormatter and timeFormatter from the
	// instant in startDateMillis.
	public String startDate;
	public String startDateTime;
	public long startDateMillis;
	public String event = "";
	public boolean deleted = false;
	public String createdAt;
	public String timerAddress;
	// Raw value from the timer, compared exactly by getSessionMatch and sent unchanged by
	// postToServer.
	public long startTime;
	public int sessionNumber;
	public int memLoc;

	public void setStartTime(long millis)
	{
		//The start date is only set once
		if(startDate == null) {
			// For example, startTime 1000 and millis 1,700,000,000,000 give 1,700,000,001,000,
			// which is then formatted in the device's default zone.
			startDateMillis = startTime + millis;
			LocalDateTime d = LocalDateTime.ofInstant(Instant.ofEpochMilli(startDateMillis), ZoneId.systemDefault());
			startDate = d.format(dateFormatter);
			startDateTime = d.format(timeFormatter);
		}
	}

	// Points every RacerData of this session at the active Racer with the same bib in the new list
	// and saves each run; the session row itself is not saved here.
	public void setStartList(StartList startList)
	{
		this.startList = startList;
		List<RacerData> data = RacerData.getRacersForSession(this);
		for(RacerData d : data) {
			d.setRacer(Racer.getActiveRacer(startList, d.bibNumber));
			d.save();
		}
	}

	public StartList startList;

	public enum SnowCondition {HARD, MEDIUM, SOFT;
		/**
		 * Matches names ignoring case, so "soft" gives SOFT; no match gives null, and a null s
		 * throws NullPointerException.
		 */
		public static SnowCondition getSnowCondition(String s)
		{
			for(SnowCondition c : SnowCondition.values()) {
				if(s.equalsIgnoreCase(c.name())){
					return c;
				}
			}
			return null;
		}
		/**
		 * The index is the ordinal, so HARD is 0, MEDIUM 1 and SOFT 2.
		 */
		public static int getSnowConditionIndex(String s)
		{
			SnowCondition c = getSnowCondition(s);
			if(c != null) return c.ordinal();
			else return -1;
		}
	}

	public static String DATE_FORMAT = "MM/dd/yy";
	public static String TIME_FORMAT = "h:mm a";

	// Both formatters are built from these pattern strings when the class loads. postToServer
	// passes the same strings to RacerData.convertToISO8601 to read startDate back, so the strings
	// and formatters must describe the same layout.
	public static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT, Locale.US);
	public static DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT, Locale.US);

	// All four columns must be equal; first() gives null when no row matches.
	public static Session getSessionMatch(int memLoc, String timerAddress, int sessionNumber, long startTime)
	{
		return Select.from(Session.class)
								 .where(Condition.prop("MEM_LOC").eq(memLoc))
								 .and(Condition.prop("TIMER_ADDRESS").eq(timerAddress))
								 .and(Condition.prop("SESSION_NUMBER").eq(sessionNumber))
								 .and(Condition.prop("START_TIME").eq(startTime))
								 .first();
	}

	public static Session getSessionForMemoryLocation(final String timer, final int memoryLocation)
	{
		// Among this timer's sessions at or before memoryLocation, the highest session number
		// wins, with the lowest memLoc breaking ties. With number 1 at memLoc 0, number 2 at
		// memLoc 40 and location 55, number 2 is returned; an empty result gives null.
		List<Session> sessions = Session.find(Session.class, "TIMER_ADDRESS = ? and MEM_LOC <= ?", new String[]{timer, Integer.toString(memoryLocation)}, null, "SESSION_NUMBER DESC,MEM_LOC", null);
		if(sessions.size() > 0) return sessions.get(0);
		else return null;
	}

	public static Session getSessionForNumber(final String timer, final int sessionNumber)
	{
		List<Session> sessions = Session.find(Session.class, "SESSION_NUMBER = ? and TIMER_ADDRESS = ?", Integer.toString(sessionNumber), timer);
		if(sessions.size() > 0) return sessions.get(0);
		else return null;
	}

	// Runs the same query as getSessionForNumber, with the arguments in the opposite order.
	public static Session getSessionForTimer(final int sessionNumber, final String timerAddress)
	{
		List<Session> sessions = Session.find(Session.class, "SESSION_NUMBER = ? and TIMER_ADDRESS = ?", Integer.toString(sessionNumber), timerAddress);
		if(sessions.size() > 0) return sessions.get(0);
		else return null;
	}

	// Null or unparseable text gives null after logging, so compareTo can treat it as a missing
	// date.
	private Instant parseISO8601(String s)
	{
		Instant instant = null;
		if(s != null) {
			try {
				instant = Instant.parse(s);
			} catch(Exception e) {
				Log.e("ERROR", "parseISO8601(String): " + e.toString());
			}
		}
		return instant;
	}

	//Comparable implementation, latest sessions first
	@Override
	public int compareTo(Session other){
		Instant thisDate = parseISO8601(this.createdAt);
		Instant otherDate = parseISO8601(other.createdAt);
		if(thisDate != null && otherDate != null) {
			if(thisDate.isAfter(otherDate)) {
				return -1;
			} else if(thisDate.isBefore(otherDate)) {
				return 1;
			}
		}
		// A session with a parseable createdAt sorts ahead of one without.
		if(thisDate != null && otherDate == null) {
			return -1;
		} else if(otherDate != null && thisDate == null) {
			return 1;
		} else { //no dates or the same date, so fall back to using session numbers
			// Comparing other against this reverses the order, so session 5 sorts before session
			// 3.
			return Integer.valueOf(other.sessionNumber).compareTo(this.sessionNumber);
		}
	}

	public void softDelete()
	{
		this.deleted = true;
		// Each run is soft-deleted through its own softDelete before the session row is saved.
		List<RacerData> data = RacerData.getRacersForSession(this);
		for(RacerData d : data) d.softDelete();
		super.save();
	}

	public void restore()
	{
		this.deleted = false;
		// Deleted runs are left out of getRacersForSession, so they are looked up here directly.
		List<RacerData> data = RacerData.find(RacerData.class, "TIMER_ADDRESS = ? and SESSION_NUMBER = ?", timerAddress, Long.toString(sessionNumber));
		for(RacerData d : data) {
			d.deleted = false;
			d.save();
		}
		super.save();
	}

	public void postToServer(BrowerTimer timer)
	{
		RemoteSession session = new RemoteSession();
		session.timer = timer.serialNumber;
		session.start_time = this.startTime;
		// The start time stored as local date and time text is turned back into ISO-8601 for the
		// server, while created_at is the moment of upload.
		session.started_at = RacerData.convertToISO8601(this.startDate, this.startDateTime, DATE_FORMAT, TIME_FORMAT);
		session.created_at = Instant.now().toString();
		session.session_number = this.sessionNumber;
		session.memory_location = this.memLoc;
		// Only queued here; the POST itself happens later in UploadJob.onRun.
		NetworkQueueManager.addJob(new UploadJob(session));
	}

	public static void save(List<RemoteSession> toConvert, BrowerTimer timer)
	{
		for(RemoteSession r : toConvert) {
			// Sessions already stored are left untouched.
			Session match = getSessionMatch(r.memory_location, timer.address, r.session_number, r.start_time);
			if(match == null) {
				Session s = new Session();
				s.timerAddress = timer.address;
				s.startTime = r.start_time;
				s.sessionNumber = r.session_number;
				s.memLoc = r.memory_location;
				// Instant.parse throws on a null or malformed started_at, which ends the loop and
				// leaves the remaining sessions unsaved.
				LocalDateTime d = LocalDateTime.ofInstant(Instant.parse(r.started_at), ZoneId.systemDefault());
				s.startDate = d.format(dateFormatter);
				s.startDateTime = d.format(timeFormatter);
				s.startDateMillis = Instant.parse(r.started_at).toEpochMilli();
				s.save();
			}
		}
	}
}
