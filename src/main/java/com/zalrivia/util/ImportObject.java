/*
 * Turns a CSV stream into a session or start list description and checks whether it can be
 * imported. parseInputStream must run first: it fills type, seperator, dataMap, tableColumns and
 * tableDataList. isValid then reads them, sets type when none was read, and leaves a reason in
 * error when it returns false. Each line is sorted by its field count: one field is a directive,
 * two are a key/value pair, and three or more are the table header and then its rows.
 */
package com.zalrivia.util;

import com.zalrivia.database.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ImportObject {

    /**
     * Keys for the two-field header lines; the export tasks write them, and isValid looks up the
     * session number and team name among them.
     */
    public static final String KEY_TEAM_NAME = "Team Name";
    public static final String KEY_START_LIST_NAME = "Start List Name";
    public static final String KEY_SESSION_NUMBER = "Session #";
    public static final String KEY_DATE = "Date";
    public static final String KEY_TIME = "Time";
    public static final String KEY_EVENT = "Event";
    public static final String KEY_HILL = "Hill";
    public static final String KEY_SNOW_CONDITIONS = "Snow conditions";
    public static final String KEY_WEATHER = "Weather";
    /**
     * Column name under which session exports write each racer's memLoc value.
     */
    public static final String KEY_MEM_LOC = "SEQ";

    public static enum ImportType {
        SESSION, START_LIST;

        /**
         * Matches the constant names in any case, so "session" resolves to SESSION; returns null
         * when nothing matches.
         */
        public static ImportType getType(String typeString) {
            ImportType returnVal = null;
            for (ImportType type : ImportType.values()) {
                if (typeString.equalsIgnoreCase(type.name())) {
                    returnVal = type;
                    break;
                }
            }
            return returnVal;
        }
    }

    public ImportType type = null;
    public String error = "";
    /**
     * Empty means the default separator from CSVStringStuff; a sep directive replaces it for every
     * following line.
     */
    public String seperator = "";

    /**
     * Two-field lines as key to value; a repeated key keeps the value from its last line.
     */
    public HashMap<String, String> dataMap = new HashMap<>();
    public String[] tableColumns = null;
    public ArrayList<HashMap<String, String>> tableDataList = new ArrayList<>();

    /**
     * Parses the contents of the inputStream into their proper fields.
     *
     * @param is InputStream to parse.
     */
    public void parseInputStream(InputStream is) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    // The separator is quoted, so it is matched as plain text and not as a regex.
                    // The -1 limit keeps trailing empty fields, so "Key>" yields two fields and
                    // counts as a key/value pair.
                    String[] lineArray = line.split(Pattern.quote(seperator.isEmpty() ? CSVStringStuff.SEPARATOR : seperator), -1);
                    switch (lineArray.length) {
                        case 1:
                            if (type == null) {
                                if (!lineArray[0].isEmpty()) {
                                    // A directive such as "sep=;" (length 5, '=' at index 3, 5 - 3
                                    // = 2) sets the separator to ";", so exactly one character
                                    // must follow the '='. When the directive names the separator
                                    // already in use, as "sep=>" does under the default, the line
                                    // splits into two fields and lands in dataMap under the key
                                    // "sep=" instead.
                                    if (lineArray[0].contains("sep")) {
                                        int equalIndex = lineArray[0].indexOf("=");
                                        if (lineArray[0].length() - equalIndex == 2) {
                                            seperator = lineArray[0].substring(equalIndex + 1);
                                        }
                                    } else if (lineArray[0].equalsIgnoreCase(ImportType.SESSION.name()) || lineArray[0].equalsIgnoreCase(ImportType.START_LIST.name())) {
                                        type = ImportType.getType(lineArray[0]);
                                    }
                                }
                            } else {
                                // Once the type is set, single-field lines, later sep directives
                                // included, are logged and ignored.
                                android.util.Log.e("DEBUG", "pulled in a single word while type was set");
                            }
                            break;
                        case 0:
                            break;
                        case 2:
                            //Logic for when only 2 things are detected.
                            if (!lineArray[0].isEmpty()) {
                                // A pair with an empty key, such as ">x", is dropped.
                                dataMap.put(lineArray[0], lineArray[1]);
                            }
                            break;
                        default:
                            // The first wide line becomes the columns; empty names keep their
                            // place, so positions line up with the rows.
                            if (tableColumns == null) {
                                ArrayList<String> tempList = new ArrayList<>();
                                for (String string : lineArray) {
                                    if (string != null) {
                                        tempList.add(string);
                                    }
                                }
                                tableColumns = new String[tempList.size()];
                                tempList.toArray(tableColumns);
                            } else {
                                HashMap<String, String> tempMap = new HashMap<>();
                                // Pairs fields with columns up to the shorter of the two: with 12
                                // columns, a row of 14 fields loses the last 2, and a row of 5
                                // leaves columns 6 to 12 out of its map.
                                for (int i = 0; i < tableColumns.length && lineArray.length > i; i++) {
                                    tempMap.put(tableColumns[i], lineArray[i]);
                                }
                                tableDataList.add(tempMap);
                            }
                    }
                }
            }
        } catch (Exception e) {
            // A read error is printed and ends parsing; fields filled so far are kept.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Checks to see if this file has everything required to create a new session and start list in the Database.
     *
     * @return True if this file is valid to create a new setup.
     */
    public boolean isValid() {
        boolean isValid = false;

        // The inferred type is stored. A session number key wins over a team name, and a team name
        // alone counts as a start list only when a table header was read.
        if (type == null) {
            if (dataMap.containsKey(KEY_SESSION_NUMBER)) {
                type = ImportType.SESSION;
            } else if (dataMap.containsKey(KEY_TEAM_NAME)) {
                if (tableColumns != null && tableColumns.length > 0) {     //TODO::IMPORTANT::Check for required columns before saying this is valid.
                    type = ImportType.START_LIST;
                }
            }
        }

        if (type == ImportType.SESSION) {
            // The value must be non-empty and parse as an Integer. "7" passes, while " 7" or "7a"
            // set error and return false at once. A number that is already taken also fails.
            if (dataMap.containsKey(KEY_SESSION_NUMBER) && !dataMap.get(KEY_SESSION_NUMBER).isEmpty()) {
                Integer sessionNumber;
                try {
                    sessionNumber = Integer.valueOf(dataMap.get(KEY_SESSION_NUMBER));
                } catch (Exception e) {
                    error = "Session number is not valid.";
                    android.util.Log.e("ERROR", error + ": " + e.toString());
                    return false;
                }
                if (Session.isSessionNumberTaken(sessionNumber)) {
                    error = "Session " + sessionNumber + " already exists.";
                } else {
                    isValid = true;
                }
            } else {
                error = "Session number was missing";
            }
        } else if (type == ImportType.START_LIST) {
            // A start list only needs the team name key; its value may be empty.
            if (dataMap.containsKey(KEY_TEAM_NAME)) {
                isValid = true;
            } else {
                error = "No team name";
            }
        }

        // When no type could be set, the result is false and error keeps whatever it held before.
        return isValid;
    }

}
