/*
 * Stores and reads timing sessions and per-racer timing records in SQLite through Room. Each
 * insert method wraps a whole batch in one transaction and passes it to an insertion adapter. That
 * adapter's bind method copies the entity's getters into statement parameters in the same order as
 * the column list of its INSERT. The two finder methods bind their arguments, query the same
 * database and map each cursor row back into a Session or RacerData through its full constructor.
 * They close the cursor and release the pooled query statement whether or not mapping succeeds,
 * and both match sessions by timer address together with session number.
 */
package com.zalrivia.models;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SessionDao_Impl implements SessionDao {
  /**
   * Shared by both adapters and all four methods, so every transaction and query in this class
   * runs on this one database.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every Session insert; its SQL and its bind order are fixed once in the constructor.
   */
  private final EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  private final EntityInsertionAdapter<RacerData> __insertionAdapterOfRacerData;

  public SessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next row id: a Session
        // with id 0 gets a fresh id, while one with id 42 is written as 42. OR ABORT makes a
        // constraint failure throw instead of skipping the row.
        return "INSERT OR ABORT INTO `sessions` (`id`,`sessionNumber`,`sessionName`,`hillName`,`snowType`,`weather`,`event`,`memLoc`,`startDateMilis`,`internalStartDateMilis`,`startTime`,`createdAt`,`timerAddress`,`deleted`,`startListId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        // Parameter indexes follow the column list above, 1 being id, 2 sessionNumber and so on
        // through 15 startListId; reordering either side writes values into the wrong columns
        // without any error.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSessionNumber());
        // Nullable text fields bind an explicit NULL; the remaining fields are primitives bound
        // with bindLong.
        if (value.getSessionName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSessionName());
        }
        if (value.getHillName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHillName());
        }
        stmt.bindLong(5, value.getSnowType());
        if (value.getWeather() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getWeather());
        }
        if (value.getEvent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEvent());
        }
        stmt.bindLong(8, value.getMemLoc());
        stmt.bindLong(9, value.getStartDateMilis());
        stmt.bindLong(10, value.getInternalStartDateMilis());
        stmt.bindLong(11, value.getStartTime());
        stmt.bindLong(12, value.getCreatedAt());
        if (value.getTimerAddress() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTimerAddress());
        }
        final int _tmp;
        // Booleans are stored as integers 1 or 0, and the finders read any nonzero value back as
        // true.
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(14, _tmp);
        stmt.bindLong(15, value.getStartListId());
      }
    };
    this.__insertionAdapterOfRacerData = new EntityInsertionAdapter<RacerData>(__db) {
      @Override
      public String createQuery() {
        // Same nullif rule as for sessions, so an id of 0 lets SQLite pick the row id. sessionId
        // holds the id of the owning sessions row, which findRacerData joins on.
        return "INSERT OR ABORT INTO `racer_data` (`id`,`sessionId`,`memLoc`,`bibNumber`,`runNumber`,`startDateMilis`,`startTime`,`split1`,`split2`,`split3`,`finishTime`,`dualTime`,`didNotFinish`,`disqualified`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RacerData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSessionId());
        stmt.bindLong(3, value.getMemLoc());
        stmt.bindLong(4, value.getBibNumber());
        stmt.bindLong(5, value.getRunNumber());
        stmt.bindLong(6, value.getStartDateMilis());
        stmt.bindLong(7, value.getStartTime());
        stmt.bindLong(8, value.getSplit1());
        stmt.bindLong(9, value.getSplit2());
        stmt.bindLong(10, value.getSplit3());
        stmt.bindLong(11, value.getFinishTime());
        final int _tmp;
        // All four flags use the same 1/0 encoding, filling positions 12 to 15.
        _tmp = value.getDualTime() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getDidNotFinish() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getDisqualified() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getDeleted() ? 1 : 0;
        stmt.bindLong(15, _tmp_3);
      }
    };
  }

  @Override
  public List<Long> insertSessions(final List<Session> sessions) {
    // Room guard that fails fast, before any work starts, when a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    // The whole list goes into one transaction. If any row fails, the exception skips
    // setTransactionSuccessful and endTransaction rolls back, so no session from the batch is
    // kept.
    __db.beginTransaction();
    try {
      // Returns one row id per session, in list order; an empty list writes nothing and yields an
      // empty result.
      List<Long> _result = __insertionAdapterOfSession.insertAndReturnIdsList(sessions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertRacerData(final List<RacerData> racerData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing batch as insertSessions: with three records where the second violates
      // a constraint, none of the three remain and no ids are returned.
      List<Long> _result = __insertionAdapterOfRacerData.insertAndReturnIdsList(racerData);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Session> findSession(final String timerAddress, final int sessionNumber) {
    // In SQL, timerAddress = ? is never true when the parameter is NULL, so a null timerAddress
    // yields an empty list rather than sessions that have no address.
    final String _sql = "SELECT * FROM sessions WHERE timerAddress = ? AND sessionNumber = ?";
    // The query object comes from a shared pool and must be released in the finally block below; 2
    // is the number of placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (timerAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, timerAddress);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, sessionNumber);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, not per row, and a missing column throws here
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
      final int _cursorIndexOfSessionName = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionName");
      final int _cursorIndexOfHillName = CursorUtil.getColumnIndexOrThrow(_cursor, "hillName");
      final int _cursorIndexOfSnowType = CursorUtil.getColumnIndexOrThrow(_cursor, "snowType");
      final int _cursorIndexOfWeather = CursorUtil.getColumnIndexOrThrow(_cursor, "weather");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final int _cursorIndexOfMemLoc = CursorUtil.getColumnIndexOrThrow(_cursor, "memLoc");
      final int _cursorIndexOfStartDateMilis = CursorUtil.getColumnIndexOrThrow(_cursor, "startDateMilis");
      final int _cursorIndexOfInternalStartDateMilis = CursorUtil.getColumnIndexOrThrow(_cursor, "internalStartDateMilis");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfTimerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "timerAddress");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfStartListId = CursorUtil.getColumnIndexOrThrow(_cursor, "startListId");
      // Capacity comes from the row count; zero matching rows gives an empty list, never null.
      final List<Session> _result = new ArrayList<Session>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Session _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpSessionNumber;
        _tmpSessionNumber = _cursor.getInt(_cursorIndexOfSessionNumber);
        final String _tmpSessionName;
        // Nullable text columns map SQL NULL to a Java null for the Session.
        if (_cursor.isNull(_cursorIndexOfSessionName)) {
          _tmpSessionName = null;
        } else {
          _tmpSessionName = _cursor.getString(_cursorIndexOfSessionName);
        }
        final String _tmpHillName;
        if (_cursor.isNull(_cursorIndexOfHillName)) {
          _tmpHillName = null;
        } else {
          _tmpHillName = _cursor.getString(_cursorIndexOfHillName);
        }
        final int _tmpSnowType;
        _tmpSnowType = _cursor.getInt(_cursorIndexOfSnowType);
        final String _tmpWeather;
        if (_cursor.isNull(_cursorIndexOfWeather)) {
          _tmpWeather = null;
        } else {
          _tmpWeather = _cursor.getString(_cursorIndexOfWeather);
        }
        final String _tmpEvent;
        if (_cursor.isNull(_cursorIndexOfEvent)) {
          _tmpEvent = null;
        } else {
          _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
        }
        final int _tmpMemLoc;
        _tmpMemLoc = _cursor.getInt(_cursorIndexOfMemLoc);
        final long _tmpStartDateMilis;
        _tmpStartDateMilis = _cursor.getLong(_cursorIndexOfStartDateMilis);
        final long _tmpInternalStartDateMilis;
        _tmpInternalStartDateMilis = _cursor.getLong(_cursorIndexOfInternalStartDateMilis);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final String _tmpTimerAddress;
        if (_cursor.isNull(_cursorIndexOfTimerAddress)) {
          _tmpTimerAddress = null;
        } else {
          _tmpTimerAddress = _cursor.getString(_cursorIndexOfTimerAddress);
        }
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        // Any nonzero integer counts as deleted, so a stored 2 reads as true just like 1. Rows
        // with the flag set are still returned, because the query does not filter on it.
        _tmpDeleted = _tmp != 0;
        final long _tmpStartListId;
        _tmpStartListId = _cursor.getLong(_cursorIndexOfStartListId);
        // Values are passed to the Session constructor by position; swapping two arguments of the
        // same type, such as the long timestamps, would still compile and mix up fields.
        _item = new Session(_tmpId,_tmpSessionNumber,_tmpSessionName,_tmpHillName,_tmpSnowType,_tmpWeather,_tmpEvent,_tmpMemLoc,_tmpStartDateMilis,_tmpInternalStartDateMilis,_tmpStartTime,_tmpCreatedAt,_tmpTimerAddress,_tmpDeleted,_tmpStartListId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and returning the statement to the pool both happen even if mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RacerData> findRacerData(final String timerAddress, final int sessionNumber,
      final int memLoc) {
    // Selects only racer_data columns (d.*) from rows whose session has the given number and timer
    // address; a racer record whose sessionId matches no session row is never returned.
    final String _sql = "SELECT d.* FROM racer_data d JOIN sessions s ON d.sessionId = s.id WHERE d.memLoc = ? AND s.sessionNumber = ? AND s.timerAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Bind order follows the placeholders in the SQL (memLoc, then sessionNumber, then
    // timerAddress), not the method's parameter order.
    _statement.bindLong(_argIndex, memLoc);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sessionNumber);
    _argIndex = 3;
    // As in findSession, a null timerAddress never matches and gives an empty list.
    if (timerAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, timerAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Names resolve against racer_data columns only, because just d.* is selected, so sessions
      // columns cannot clash with names such as memLoc.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
      final int _cursorIndexOfMemLoc = CursorUtil.getColumnIndexOrThrow(_cursor, "memLoc");
      final int _cursorIndexOfBibNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bibNumber");
      final int _cursorIndexOfRunNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "runNumber");
      final int _cursorIndexOfStartDateMilis = CursorUtil.getColumnIndexOrThrow(_cursor, "startDateMilis");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfSplit1 = CursorUtil.getColumnIndexOrThrow(_cursor, "split1");
      final int _cursorIndexOfSplit2 = CursorUtil.getColumnIndexOrThrow(_cursor, "split2");
      final int _cursorIndexOfSplit3 = CursorUtil.getColumnIndexOrThrow(_cursor, "split3");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finishTime");
      final int _cursorIndexOfDualTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dualTime");
      final int _cursorIndexOfDidNotFinish = CursorUtil.getColumnIndexOrThrow(_cursor, "didNotFinish");
      final int _cursorIndexOfDisqualified = CursorUtil.getColumnIndexOrThrow(_cursor, "disqualified");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final List<RacerData> _result = new ArrayList<RacerData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RacerData _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSessionId;
        _tmpSessionId = _cursor.getLong(_cursorIndexOfSessionId);
        final int _tmpMemLoc_1;
        _tmpMemLoc_1 = _cursor.getInt(_cursorIndexOfMemLoc);
        final int _tmpBibNumber;
        _tmpBibNumber = _cursor.getInt(_cursorIndexOfBibNumber);
        final int _tmpRunNumber;
        _tmpRunNumber = _cursor.getInt(_cursorIndexOfRunNumber);
        final long _tmpStartDateMilis;
        _tmpStartDateMilis = _cursor.getLong(_cursorIndexOfStartDateMilis);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpSplit1;
        _tmpSplit1 = _cursor.getLong(_cursorIndexOfSplit1);
        final long _tmpSplit2;
        _tmpSplit2 = _cursor.getLong(_cursorIndexOfSplit2);
        final long _tmpSplit3;
        _tmpSplit3 = _cursor.getLong(_cursorIndexOfSplit3);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final boolean _tmpDualTime;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDualTime);
        // Each flag decodes as true for any nonzero value; the deleted flag is decoded but does
        // not filter rows.
        _tmpDualTime = _tmp != 0;
        final boolean _tmpDidNotFinish;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDidNotFinish);
        _tmpDidNotFinish = _tmp_1 != 0;
        final boolean _tmpDisqualified;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDisqualified);
        _tmpDisqualified = _tmp_2 != 0;
        final boolean _tmpDeleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_3 != 0;
        // Constructor call by position; the six long timing values from startDateMilis to
        // finishTime share one type, so an ordering mistake would not be caught at compile time.
        _item = new RacerData(_tmpId,_tmpSessionId,_tmpMemLoc_1,_tmpBibNumber,_tmpRunNumber,_tmpStartDateMilis,_tmpStartTime,_tmpSplit1,_tmpSplit2,_tmpSplit3,_tmpFinishTime,_tmpDualTime,_tmpDidNotFinish,_tmpDisqualified,_tmpDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Released even on failure, as in findSession.
      _cursor.close();
      _statement.release();
    }
  }
}
