package com.telrevio.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrevio.util.Constants;

import org.junit.Test;

import java.util.UUID;

public class ScannerServiceParserTest {
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final byte[] NAME = {4, 0x09, 'D', 'f', 'u'};
    /**
     * Type 0x06 marks an incomplete list of 128-bit UUIDs, so the DFU service must be found there
     * as well as in a complete list.
     */
    private static final byte[] DFU_128 = {17, 0x06, 0x23, (byte) 0xD1, (byte) 0xBC, (byte) 0xEA, 0x5F, 0x78, 0x23, 0x15,
            (byte) 0xDE, (byte) 0xEF, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00};

    private static byte[] join(byte[]... fields) {
        int length = 0;
        for (byte[] field : fields) {
            length += field.length;
        }
        byte[] data = new byte[length];
        int at = 0;
        for (byte[] field : fields) {
            System.arraycopy(field, 0, data, at, field.length);
            at += field.length;
        }
        return data;
    }

    @Test
    public void findsAServiceInEitherListAfterOtherFields() {
        assertTrue(ScannerServiceParser.decodeDeviceAdvData(join(NAME, DFU_128), Constants.UPDATE_SERVICE_MAIN_));
        assertTrue(ScannerServiceParser.decodeDeviceAdvData(join(NAME, new byte[]{5, 0x03, 0x0F, 0x18, 0x0D, 0x18}), HEART_RATE));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(join(NAME, DFU_128), HEART_RATE));
        // A 16-bit 0x1530 entry does not match, because the DFU UUID is not built on the Bluetooth
        // base UUID.
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(new byte[]{3, 0x03, 0x30, 0x15}, Constants.UPDATE_SERVICE_MAIN_));
    }

    @Test
    public void stopsAtPaddingAndAtAFieldRunningPastTheEnd() {
        // A zero length byte ends parsing, so the DFU field placed after it is never reached.
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(join(NAME, new byte[]{0, 0}, DFU_128), Constants.UPDATE_SERVICE_MAIN_));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(new byte[]{18, 0x07, 0x23, (byte) 0xD1}, Constants.UPDATE_SERVICE_MAIN_));
        assertFalse(ScannerServiceParser.decodeDeviceAdvData(null, Constants.UPDATE_SERVICE_MAIN_));
    }
}
