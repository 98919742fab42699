/*
 * Feeds timer packets, written as hex text, through PacketUtils.parse and checks the Session and
 * RacerData rows it stores. The parse helper turns each string into one byte array and passes them
 * in order, with the same saved timer and device each time. The stored rows are then looked up by
 * timer address, session number and memory location. One test covers the field values of a header,
 * runs, splits and flags, and a DQ that is sent again. The other checks that a run arriving before
 * its session is dropped and that repeating a sync adds nothing.
 */
package com.zalrivia.common.ble.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrivia.common.ble.BrowerDevice;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The skier-data packets as PacketUtils reads them: a record is memLoc(12) type(12) start(28)
 * then the finish, or a header's session number (24), and flags(4); a split packet is one record
 * with its splits, the split bit in its last byte; memory location 0 ends the data.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketUtilsTest {
    /**
     * Every constant ends in a space, so two records can be joined with + into one packet and the
     * helper's trim and split still see one hex byte per token.
     */
    private static final String HEADER_7_AT_1 = "00 11 F4 01 24 F8 00 00 00 70 ";   // start 1,200,000 ms
    private static final String BIB_12_AT_2 = "00 20 0C 01 34 E6 20 0A 17 90 ";     // start 1,265,250, finish 41,337
    private static final String BIB_7_AT_3_DNF = "00 30 07 01 4C 08 00 00 00 01 ";
    private static final String BIB_12_AT_4_SPLITS = "00 40 0C 01 62 20 40 09 CB 80 03 07 00 06 53 60 00 00 00 04 ";
    private static final String BIB_8_AT_5_DQ = "00 50 08 01 6E 36 00 09 85 82 ";
    private static final String BIB_12_AT_2_DQ = "00 20 0C 01 34 E6 20 0A 17 92 ";
    private static final String END = "00 00 00 00 00 00 00 00 00 00 ";

    /**
     * A fresh timer is saved before each test, and every lookup below is keyed on its address.
     */
    private BrowerTimer timer;
    private BrowerDevice device;

    @Before
    public void timerOfAnEarlierPowerOn() {
        timer = new BrowerTimer();
        timer.address = "C0:FF:EE:00:00:01";
        timer.save();
        // The device is built from the saved timer's address, so the packets parsed through it
        // belong to that timer.
        device = new BrowerDevice(timer.address);
        device.powerOnSession = 100;   // its sessions are older: nothing is uploaded
    }

    @Test
    public void headerRunsSplitsFlagsAndTheEndRecord() {
        // Four packets, parsed in this order: the header and the first run share a packet, and the
        // END record comes in the second. The assertions below show the records in the third and
        // fourth packets are still taken.
        parse(HEADER_7_AT_1 + BIB_12_AT_2, BIB_7_AT_3_DNF + END, BIB_12_AT_4_SPLITS, BIB_8_AT_5_DQ + BIB_12_AT_2_DQ);

        Session session = Session.getSessionForNumber(timer.address, 7);
        assertEquals(1, session.memLoc);
        assertEquals(1_200_000, session.startTime);
        // Several packets name session 7, yet only one Session row is created.
        assertEquals(1, Session.count(Session.class));

        RacerData first = RacerData.getRacerData(timer.address, 7, 2);
        assertEquals(12, first.bibNumber);
        // This is bib 12's first run in the session; the split record for bib 12 at memory
        // location 4 becomes run 2, so runs are counted per bib.
        assertEquals(1, first.runNumber);
        assertEquals(1_265_250, first.startTime);
        assertEquals(41_337, first.finishTime);
        assertFalse(first.didNotFinish);
        // The last packet sends the run at memory location 2 again with the DQ flag, and the
        // stored row is updated in place rather than duplicated (the count below stays 3).
        assertTrue("a run sent again with DQ is disqualified", first.disqualified);

        assertTrue(RacerData.getRacerData(timer.address, 7, 3).didNotFinish);

        RacerData split = RacerData.getRacerData(timer.address, 7, 4);
        assertEquals(2, split.runNumber);
        assertEquals(40_120, split.finishTime);
        assertEquals(12_400, split.split1);
        assertEquals(25_910, split.split2);
        // Only two splits are stored, so the third split stays 0.
        assertEquals(0, split.split3);

        // The DQ record for bib 8 has no earlier row at memory location 5, so nothing is created
        // for it.
        assertNull("a new DQ run is not stored", RacerData.getRacerData(timer.address, 7, 5));
        // The three rows are the runs at memory locations 2, 3 and 4.
        assertEquals(3, RacerData.count(RacerData.class));
    }

    @Test
    public void aRunWithoutItsSessionIsDroppedAndASecondSyncAddsNothing() {
        // No session 7 exists yet, so this run has nothing to attach to and is not stored.
        parse(BIB_12_AT_2 + END);
        assertEquals(0, RacerData.count(RacerData.class));

        String[] sync = {HEADER_7_AT_1 + BIB_12_AT_2, BIB_7_AT_3_DNF + END, BIB_12_AT_4_SPLITS};
        // The same packets are parsed twice to act like a timer that is synced again.
        parse(sync);
        parse(sync);
        assertEquals(1, Session.count(Session.class));
        assertEquals(3, RacerData.count(RacerData.class));
        // On the repeat, the run number of the split record stays 2 and is not counted up to 3.
        assertEquals(2, RacerData.getRacerData(timer.address, 7, 4).runNumber);
    }

    /**
     * Each argument is one packet. Tokens are read as base-16 ints from 0 to 255 and narrowed to
     * byte, so a value such as F8 (248) is stored as -8.
     */
    private void parse(String... packets) {
        for (String packet : packets) {
            String[] hex = packet.trim().split("\\s+");
            byte[] bytes = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            PacketUtils.parse(bytes, timer, device);
        }
    }
}
