/*
 * Walks BLE advertising data field by field and reports whether a wanted service UUID appears in
 * any 16-bit or 128-bit service list; other field types are skipped.
 */
package com.telrevio.scanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Reads advertising data: a run of fields, each a length byte, a type byte and its data.
 */
public class ScannerServiceParser {
    private static final int SERVICES_16_BIT_PARTIAL = 0x02;
    private static final int SERVICES_16_BIT_COMPLETE = 0x03;
    private static final int SERVICES_128_BIT_PARTIAL = 0x06;
    private static final int SERVICES_128_BIT_COMPLETE = 0x07;
    /**
     * Low half of the Bluetooth base UUID; a short id fills bits 32 to 47 of the high half, so
     * 0xFF20 expands to 0000ff20-0000-1000-8000-00805f9b34fb.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /** Whether the advertising data lists this service, in a 16-bit or a 128-bit list. */
    public static boolean decodeDeviceAdvData(byte[] data, UUID uuid) {
        int index = 0;
        while (data != null && index < data.length) {
            int length = data[index] & 0xFF;
            // A zero length ends the data, and a field that would run past the array is not read;
            // in both cases the answer is false.
            if (length == 0 || index + length >= data.length) {
                return false;
            }
            int type = data[index + 1] & 0xFF;
            // Data starts after the length and type bytes and is length - 1 bytes long; the lists
            // are little-endian.
            ByteBuffer field = ByteBuffer.wrap(data, index + 2, length - 1).order(ByteOrder.LITTLE_ENDIAN);
            if (type == SERVICES_16_BIT_PARTIAL || type == SERVICES_16_BIT_COMPLETE) {
                while (field.remaining() >= 2) {
                    // Masked to stay unsigned, so 0xFF20 is not read as a negative number.
                    long shortUuid = field.getShort() & 0xFFFFL;
                    if (uuid.equals(new UUID(shortUuid << 32 | 0x1000L, BASE_UUID_LSB))) {
                        return true;
                    }
                }
            } else if (type == SERVICES_128_BIT_PARTIAL || type == SERVICES_128_BIT_COMPLETE) {
                while (field.remaining() >= 16) {
                    // Little-endian, so the low 64 bits come first and the high 64 bits second.
                    long lsb = field.getLong();
                    if (uuid.equals(new UUID(field.getLong(), lsb))) {
                        return true;
                    }
                }
            }
            // The length byte does not count itself, so the next field starts length + 1 bytes on.
            index += length + 1;
        }
        return false;
    }
}
