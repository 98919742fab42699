/*
 * Persists start lists and the racers entered on them, and reads them back. Inserts and updates
 * each run a batch in one transaction through an adapter that binds entity getters into a fixed
 * statement. Updates match rows by id and leave the id itself unchanged. getRacers returns the
 * racers of one list sorted by bib number, and getStartLists returns every start list. All four
 * adapters and both queries share the one database handle given to the constructor.
 */
package com.zalrivia.models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class StartListDao_Impl implements StartListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Racer> __insertionAdapterOfRacer;

  private final EntityInsertionAdapter<StartList> __insertionAdapterOfStartList;

  private final EntityDeletionOrUpdateAdapter<Racer> __updateAdapterOfRacer;

  private final EntityDeletionOrUpdateAdapter<StartList> __updateAdapterOfStartList;

  public StartListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRacer = new EntityInsertionAdapter<Racer>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so SQLite assigns a new id; a nonzero id is
        // inserted as given, and any constraint failure aborts with an exception.
        return "INSERT OR ABORT INTO `Racer` (`id`,`name`,`bibNumber`,`birthYear`,`gender`,`startListId`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Racer value) {
        // Bind positions 1 to 7 follow the column list id, name, bibNumber, birthYear, gender,
        // startListId, deleted.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getBibNumber());
        stmt.bindLong(4, value.getBirthYear());
        stmt.bindLong(5, value.getGender());
        stmt.bindLong(6, value.getStartListId());
        final int _tmp;
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__insertionAdapterOfStartList = new EntityInsertionAdapter<StartList>(__db) {
      @Override
      public String createQuery() {
        // Same id rule for start lists; name and teamName may be null.
        return "INSERT OR ABORT INTO `startlists` (`id`,`name`,`teamName`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StartList value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getTeamName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTeamName());
        }
      }
    };
    this.__updateAdapterOfRacer = new EntityDeletionOrUpdateAdapter<Racer>(__db) {
      @Override
      public String createQuery() {
        // id appears both in SET and in WHERE, and both are bound from getId. The row therefore
        // keeps its id, and an entity whose id has no row changes nothing.
        return "UPDATE OR ABORT `Racer` SET `id` = ?,`name` = ?,`bibNumber` = ?,`birthYear` = ?,`gender` = ?,`startListId` = ?,`deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Racer value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getBibNumber());
        stmt.bindLong(4, value.getBirthYear());
        stmt.bindLong(5, value.getGender());
        stmt.bindLong(6, value.getStartListId());
        final int _tmp;
        _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        // Position 8 fills the WHERE clause: with id 12, the row with id 12 has all seven fields
        // overwritten.
        stmt.bindLong(8, value.getId());
      }
    };
    this.__updateAdapterOfStartList = new EntityDeletionOrUpdateAdapter<StartList>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `startlists` SET `id` = ?,`name` = ?,`teamName` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StartList value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getTeamName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTeamName());
        }
        // The fourth parameter is the WHERE id, bound from the same getter as the SET id.
        stmt.bindLong(4, value.getId());
      }
    };
  }

  @Override
  public List<Long> insertRacers(final List<Racer> racers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ids in input order. If one insert fails, the exception skips
      // setTransactionSuccessful and the whole batch rolls back.
      List<Long> _result = __insertionAdapterOfRacer.insertAndReturnIdsList(racers);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<StartList> lists) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same all-or-nothing batch for start lists; an empty list writes nothing and returns an
      // empty list.
      List<Long> _result = __insertionAdapterOfStartList.insertAndReturnIdsList(lists);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All given racers in one transaction. Nothing is returned, so a missing row goes
   * unnoticed.
   */
  @Override
  public void updateRacers(final Racer... racers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE for each entity inside the surrounding transaction.
      __updateAdapterOfRacer.handleMultiple(racers);
      // Marked successful only after every update has run, so a thrown constraint error leaves all
      // racers in the call unchanged.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStartList(final StartList... startList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Varargs, so a call with no arguments still opens and commits an empty transaction.
      __updateAdapterOfStartList.handleMultiple(startList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Racer> getRacers(final long startListId) {
    // SQLite matches table names without regard to case, so racer reaches the `Racer` table the
    // adapters write to. Rows come back sorted by bibNumber, and racers flagged deleted are
    // included.
    final String _sql = "SELECT * FROM racer WHERE startListId = ? ORDER BY bibNumber";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startListId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfBibNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bibNumber");
      final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "birthYear");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
      final int _cursorIndexOfStartListId = CursorUtil.getColumnIndexOrThrow(_cursor, "startListId");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      // Sized from the row count; an unknown startListId yields an empty list.
      final List<Racer> _result = new ArrayList<Racer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Racer _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final long _tmpBibNumber;
        _tmpBibNumber = _cursor.getLong(_cursorIndexOfBibNumber);
        final long _tmpBirthYear;
        _tmpBirthYear = _cursor.getLong(_cursorIndexOfBirthYear);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final long _tmpStartListId;
        _tmpStartListId = _cursor.getLong(_cursorIndexOfStartListId);
        final boolean _tmpDeleted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
        // Any nonzero stored value reads as deleted.
        _tmpDeleted = _tmp != 0;
        // Arguments go in by position; id, bibNumber, birthYear and startListId are all long, so
        // swapping any of them would still compile.
        _item = new Racer(_tmpId,_tmpName,_tmpBibNumber,_tmpBirthYear,_tmpGender,_tmpStartListId,_tmpDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StartList> getStartLists() {
    // No ORDER BY, so SQLite returns start lists in no guaranteed order.
    final String _sql = "SELECT * FROM startlists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTeamName = CursorUtil.getColumnIndexOrThrow(_cursor, "teamName");
      final List<StartList> _result = new ArrayList<StartList>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StartList _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTeamName;
        if (_cursor.isNull(_cursorIndexOfTeamName)) {
          _tmpTeamName = null;
        } else {
          _tmpTeamName = _cursor.getString(_cursorIndexOfTeamName);
        }
        _item = new StartList(_tmpId,_tmpName,_tmpTeamName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
