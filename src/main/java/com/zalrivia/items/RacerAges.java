package com.zalrivia.items;

import com.zalrivia.database.Racer;
import com.zalrivia.database.RacerData;

import java.util.ArrayList;

/**
 * Keeps racers of one age class in display order: by gender, then finishers by finish time, then
 * disqualified, then did-not-finish, each of the last two by start time.
 */
public class RacerAges {
    public ArrayList<RacerData> dataSet = new ArrayList<>();
    public Racer.AgeClass ageClass;

    public RacerAges() { }

    public RacerAges(Racer.AgeClass ageClass) {
        this();
        this.ageClass = ageClass;
    }

    public void addData(RacerData data){

        //increments index based on:
        // 1. gender 2. finish time 3. did not finish 4. start time
        int addIndex = dataSet.size();
        if(data.racer != null) {
            for (int i = 0; i < dataSet.size(); i++) {
                // Entries without a racer are kept last, so a new racer is placed before the first
                // of them.
                if (dataSet.get(i).racer == null){
                    addIndex = i;
                    break;
                }

                if (dataSet.get(i).racer.gender > data.racer.gender) {
                    addIndex = i;
                    break;
                } else if (dataSet.get(i).racer.gender == data.racer.gender) {
                    // A finisher never goes after a disqualified or did-not-finish entry, so the
                    // first of those stops the finish-time scan below.
                    if (data.didNotFinish || data.disqualified) {
                        if (data.disqualified){
                            // A disqualified entry goes before the first did-not-finish entry of
                            // the same gender.
                            if (dataSet.get(i).didNotFinish){
                                addIndex = i;
                                break;
                            } else if (dataSet.get(i).disqualified ){
                                if(dataSet.get(i).startTime > data.startTime) {
                                    addIndex = i;
                                    break;
                                }
                            }
                        }
                        else {
                            if (dataSet.get(i).didNotFinish) {
                                if (dataSet.get(i).startTime > data.startTime) {
                                    addIndex = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Ties keep insertion order because only a strictly greater finish time
                        // stops the scan among finishers.
                        if (dataSet.get(i).didNotFinish || dataSet.get(i).disqualified || dataSet.get(i).finishTime > data.finishTime) {
                            addIndex = i;
                            break;
                        }
                    }

                }
            }
        }
        dataSet.add(addIndex, data);
    }
}
