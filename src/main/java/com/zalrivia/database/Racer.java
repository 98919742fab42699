/*
 * Persists race entrants as SugarRecord rows, each tied to a StartList. A Racer is built from a
 * row map keyed by the KEY_ constants, queried by start list, id or bib number, and removed only
 * by setting its deleted flag. Gender is stored as an enum ordinal, and the age class is worked
 * out from the birth year each time it is asked for.
 */
package com.zalrivia.database;

import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.Years;

public class Racer extends SugarRecord {
	
	public static String KEY_NAME = "Name";
	public static String KEY_BIB_NUMBER = "Bib#";
	public static String KEY_YOB = "YOB";
	public static String KEY_CLASS = "Class";
	public static String KEY_GENDER = "Gender";
	
	public String name;
	public int bibNumber;
	public int birthYear;
	/**
	 * Stored as an ordinal, and getGender indexes Gender.values() with it, so reordering the enum
	 * would change the meaning of saved rows.
	 */
	public int gender = Gender.Male.ordinal();		//ordinal of the Gender enum below
	
	public StartList startList;
	public boolean deleted;

	public enum Gender {
		Male,
		Female;

		/**
		 * Tries a case-insensitive match on the full enum name first, then "F" or "M"; any other
		 * text falls back to Male. A null name throws, because equalsIgnoreCase is called on it.
		 */
		public static Gender getForName(String name) {
			Gender [] vals = Gender.values();
			Gender ret;
			for (int i=0;i<vals.length;i++) {
				ret = vals[i];
				if (name.equalsIgnoreCase(ret.name())) {
					return ret;
				}
			}
			if (name.equalsIgnoreCase("F")) {
				ret = Female;
			} else if (name.equalsIgnoreCase("M")) {
				ret = Male;
			} else {
				ret = Male;
			}
			return ret;
		}
	}
	
	public enum AgeClass {
		SR,
		U21,
		U18,
		U16,
		U14,
		U12,
		U10,
		U8,
		UNK;
		
		/**
		 * Each bound is exclusive; e.g. age 7 gives U8, 8 gives U10, 20 gives U21 and 21 gives SR.
		 */
		public static AgeClass getClassForAge(int age) {
			if (age < 0) {
				return UNK;
			} else if (age < 8) {
				return U8;
			} else if (age < 10) {
				return U10;
			} else if (age < 12) {
				return U12;
			} else if (age < 14) {
				return U14;
			} else if (age < 16) {
				return U16;
			} else if (age < 18) {
				return U18;
			} else if (age < 21) {
				return U21;
			} else {
				return SR;
			}
		}

		/**
		 * Case-insensitive match on the constant name; unknown text maps to UNK rather than
		 * failing.
		 */
		public static AgeClass getClassForName(String name) {
			AgeClass[] vals = AgeClass.values();
			AgeClass ret;
			for (int i=0;i<vals.length;i++) {
				ret = vals[i];
				if (name.equalsIgnoreCase(ret.name())) {
					return ret;
				}
			}
			return UNK;
		}
		
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException if the bib or YOB entry is missing or not
	 * numeric; the Racer that is returned has not been saved yet.
	 */
	public static Racer createFromMap(StartList sl, Map<String, String> data) {
		Racer r = new Racer();
		r.startList = sl;
		r.name = data.get(KEY_NAME);
		r.bibNumber = Integer.valueOf(data.get(KEY_BIB_NUMBER));

		r.birthYear = Integer.valueOf(data.get(KEY_YOB));
		r.gender = Gender.getForName(data.get(KEY_GENDER)).ordinal();
		return r;
	}
	
	public static List<Racer> getRacerList(StartList sl, long[] racerIds, boolean includeDeleted) {
		// The id list is joined into the query text, so an empty array yields "IN ()";
		// without includeDeleted, deleted racers are left out.
		return find(Racer.class, "START_LIST = " +
		Long.toString(sl.getId()) + " and " + "ID IN (" + StringUtils.join(racerIds, ',') + ")" + (includeDeleted ? "" : " and DELETED = 0"));
	}
	
	public static List<Racer> getAllRacers(StartList sl, boolean includeDeleted) {
		return includeDeleted ?
			   find(Racer.class, "START_LIST = ?", Long.toString(sl.getId())):
			   find(Racer.class, "START_LIST = ? and DELETED = 0", Long.toString(sl.getId()));
	}
	
	/**
	 * Scans in list order and returns the first bib match, or null; the deleted flag is not
	 * checked here.
	 */
	public static Racer getActiveRacer(List<Racer> racerList, int bibNumber) {
		Racer ret = null;
		for (Racer r : racerList) {
			if (r.bibNumber == bibNumber) {
				ret = r;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Unlike the list overload, this version skips deleted racers and asks the database directly.
	 */
	public static Racer getActiveRacer(StartList startList, int bibNumber) {
		List<Racer> list = Racer.find(Racer.class, "START_LIST = ? and (BIB_NUMBER = ?) AND " +
													"(DELETED = 0)", 
				Long.toString(startList.getId()), String.valueOf(bibNumber));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sorted by ascending bib number, and deleted racers are included.
	 */
	public static List<Racer> sortRacerByBib(StartList startList) {
		return Racer.find(Racer.class, "START_LIST = ?", new String[]{Long.toString(startList.getId())}, null,
				"BIB_NUMBER", null);
	}

	/**
	 * The row is kept and only flagged, so undoSoftDelete can bring it back.
	 */
	public void softDelete() {
		deleted = true;
		this.save();
	}
	
	public void undoSoftDelete() {
		deleted = false;
		this.save();
	}
	
	public AgeClass getAgeClass() {
		return getAgeClass(this.birthYear);
	}
	/**
	 * Age is counted in whole years from November 1 of the birth year (month 10 counts from zero)
	 * to today; e.g. born 2010 gives 13 (U14) on 15 March 2024 and 14 (U16) from 1 November 2024.
	 * A year of zero or less gives UNK.
	 */
	public static AgeClass getAgeClass(int yearOfBirth) {
		AgeClass ret = AgeClass.UNK;
		int age;
		if (yearOfBirth > 0) {
			Calendar birthDate = Calendar.getInstance();
			birthDate.set(yearOfBirth, 10, 1); //November 1 of birth year
			Calendar cal = Calendar.getInstance();
			age = Years.yearsBetween(LocalDate.fromCalendarFields(birthDate),
					LocalDate.fromCalendarFields(cal)).getYears();
			ret = AgeClass.getClassForAge(age);
		}
		return ret;
	}
	
	public Gender getGender() {
		// An ordinal outside the range of Gender values throws ArrayIndexOutOfBoundsException.
		return Gender.values()[gender];
	}

}
