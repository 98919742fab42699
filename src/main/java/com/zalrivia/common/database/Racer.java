/*
 * Stores a start-list entry through Sugar ORM: bib, name, gender as an enum ordinal, birth year
 * and a soft-delete flag. The queries filter by start list and, where asked, skip soft-deleted
 * rows. The age class is not stored; it is worked out from the birth year against today's date
 * each time it is asked for.
 */
package com.zalrivia.common.database;

import com.orm.SugarRecord;

import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

public class Racer extends SugarRecord {
    public String name;
    public int bibNumber;
    public StartList startList;
    public boolean deleted;
    /**
     * Stored as an ordinal, and getGender indexes values() with it, so the order Male, Female must
     * not change.
     */
    public int gender = Gender.Male.ordinal();
    public int birthYear;

    /**
     * With includeDeleted false, rows flagged as deleted are left out; otherwise every racer of
     * the list is returned.
     */
    public static List<Racer> getAllRacers(StartList startList, boolean includeDeleted) {
        if (includeDeleted) {
            return find(Racer.class, "START_LIST = ?", Long.toString(startList.getId()));
        }

        return find(Racer.class, "START_LIST = ? and DELETED = 0", Long.toString(startList.getId()));
    }

    /**
     * Returns the first non-deleted racer with this bib, or null. If a bib is duplicated,
     * whichever row the query yields first wins.
     */
    public static Racer getActiveRacer(StartList startList, int bibNumber) {
        List<Racer> racers = find(Racer.class, "START_LIST = ? and (BIB_NUMBER = ?) AND (DELETED = 0)", Long.toString(startList.getId()), String.valueOf(bibNumber));
        return racers.isEmpty() ? null : racers.get(0);
    }

    /**
     * Soft-deleted racers are included here; the order is ascending by bib.
     */
    public static List<Racer> sortRacerByBib(StartList startList) {
        return find(Racer.class, "START_LIST = ?", new String[]{Long.toString(startList.getId())}, null, "BIB_NUMBER", null);
    }

    public void softDelete() {
        deleted = true;
        save();
    }

    public void undoSoftDelete() {
        deleted = false;
        save();
    }

    public AgeClass getAgeClass() {
        return getAgeClass(birthYear);
    }

    /**
     * Age counts the whole years from October 1 of the birth year up to today. Thirteen years and
     * some months after that date, the age is 13, giving U14. A year of 0 or less yields UNK.
     */
    public static AgeClass getAgeClass(int year) {
        AgeClass ageClass = AgeClass.UNK;
        if (year > 0) {
            LocalDate birthDate = LocalDate.of(year, 10, 1);
            LocalDate now = LocalDate.now();
            int age = (int) ChronoUnit.YEARS.between(birthDate, now);
            ageClass = AgeClass.getClassForAge(age);
        }
        return ageClass;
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
         * Each bound is exclusive: age 7 is U8, age 8 is U10, and 21 or more is SR.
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
         * Matches enum names case-insensitively; any other text yields UNK.
         */
        public static AgeClass getClassForName(String className) {
            for (AgeClass ageClass : values()) {
                if (className.equalsIgnoreCase(ageClass.name()))
                    return ageClass;
            }

            return UNK;
        }
    }

    public enum Gender {
        Male,
        Female;

        /**
         * Full names are matched first, then the letters F and M; any other text falls back to
         * Male.
         */
        public static Gender getForName(String name) {
            for (Gender g : values()) {
                if (name.equalsIgnoreCase(g.name()))
                    return g;
            }

            if (name.equalsIgnoreCase("F"))
                return Female;
            if (name.equalsIgnoreCase("M"))
                return Male;

            return Male;
        }
    }

    public Gender getGender() {
        return Gender.values()[gender];
    }
}
