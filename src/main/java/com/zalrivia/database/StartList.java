/*
 * Stores a named start list (team and list name) as a Sugar ORM record, with an id lookup and a
 * display label used by spinners.
 */
package com.zalrivia.database;

import com.zalrivia.util.StringHelper;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class StartList extends SugarRecord {

    public String teamName = "";
    public String startListName = "";
    public String creationDate = "";

    @Ignore
    public boolean isValid = true;

    public StartList() {
    }

    public StartList(boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Returns null when no row has this id.
     */
    public static StartList getForId(long id) {
        List<StartList> startList = StartList.find(StartList.class, "ID = ?", Long.toString(id));
        StartList activeStartList = null;
        if (startList.size() > 0)
            activeStartList = startList.get(0);
        return activeStartList;
    }

    @Override
    public String toString() {
        // Example: team "A" and name "B" give "A | B". Only one of them present gives that one
        // alone. When `StringHelper.exists` is false for both, the label is "No Name".
        return (!StringHelper.exists(teamName) && !StringHelper.exists(startListName)) ? "No Name" : teamName + (StringHelper.exists(teamName) && StringHelper.exists(startListName) ? " | " : "") + startListName;
    }
}
