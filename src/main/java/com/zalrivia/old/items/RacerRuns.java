/*
 * Collects RacerData entries in the order they arrive, with no sorting or duplicate check.
 */
package com.zalrivia.old.items;

import com.zalrivia.common.database.RacerData;

import java.util.ArrayList;

public class RacerRuns {
    public ArrayList<RacerData> data = new ArrayList<>();

    public void addData(RacerData data){
        this.data.add(data);
    }
}
