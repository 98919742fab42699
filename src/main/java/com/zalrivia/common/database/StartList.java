/*
 * Stores a named start list as a Sugar ORM row, with a lookup by id and a display label.
 */
package com.zalrivia.common.database;

import com.zalrivia.common.util.StringHelper;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class StartList extends SugarRecord
{
	public String teamName = "";
	public String startListName = "";
	public String creationDate = "";
	/**
	 * Not stored, so rows loaded from the database get true.
	 */
	@Ignore public boolean isValid = true;

	public StartList(boolean isValid){
		this.isValid = isValid;
	}

	public StartList(){}

	public static StartList getForId(long id)
	{
		// Gives null when no row has this id.
		List<StartList> lists = StartList.find(StartList.class, "ID = ?", Long.toString(id));
		if(lists.size() > 0) return lists.get(0);
		else return null;
	}

	@Override
	public String toString() {
		if(!StringHelper.exists(teamName) && !StringHelper.exists(startListName)) {
			return "No Name";
		} else {
			// "Team" and "Slalom" give "Team | Slalom"; with only one name set, no separator is
			// added.
			return teamName + (StringHelper.exists(teamName) && StringHelper.exists(startListName) ? " | " : "") + startListName;
		}
	}
}
