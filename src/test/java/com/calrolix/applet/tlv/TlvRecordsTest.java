package com.calrolix.applet.tlv;

import static com.calrolix.CardScript.bytes;
import static org.junit.Assert.assertEquals;

import com.telmerex.core.tsm.info.ApplicationInfo;
import org.junit.Test;

public class TlvRecordsTest {

    @Test
    public void appletRecordKeepsItsOwnAidAndSlot() {
        byte[] data = bytes("4F07A0000000031010"
                + "A3094F07A0000000031011"      // the AIDs of a nested list do not replace the aid
                + "7F20087F21055F44020102"      // nested TLVs after a two-byte tag
                + "9F70020107"
                + "870104");
        AppletRecord record = new AppletRecord();
        record.parse(data, 0, data.length);
        assertEquals("A0000000031010", record.aid);
        assertEquals(4, record.slot);
    }

    @Test
    public void applicationInfoReadsAPushPayload() {
        // 81 { 83 { 8B name, 8C label }, BC limit, BE version }
        ApplicationInfo info = new ApplicationInfo(bytes("8121"
                + "8314" + "8B075472616E736974" + "8C09436974792063617264"
                + "BC030001F4" + "BE0400010203"));
        assertEquals("Transit", info.getName());
        assertEquals("City card", info.getLabel());

        // a payload that does not start with tag 81 is not read
        assertEquals("", new ApplicationInfo(bytes("8B075472616E736974")).getName());
    }
}
