/*
 * Computes a 16-bit checksum over a string's bytes in the platform default charset and returns it
 * as four lowercase hex digits, or an empty string if anything throws.
 */
package com.zenlalio.appdata.common;

public class CRCUtil {

    public static String crc16(String content) {
        try {
            byte[] data = content.getBytes();
            int strlength = data.length;
            int crc = 0x0000ffff;
            int c;
            for (int i = 0; i < strlength; i++) {
                // For each byte, the register's high byte, shifted down, is xored with the data
                // byte to form the new register; then eight shift steps xor in 0xa001 whenever the
                // bit shifted out was 1.
                c = crc >>> 8;
                crc = c ^ (data[i] & 0xff);
                for (int r = 0; r < 8; r++) {
                    byte sbit = (byte) (crc & 0x0001);
                    crc = crc >>> 1;
                    if (sbit == 1) {
                        crc = crc ^ 0xa001;
                    }
                }
            }
            String value = Integer.toHexString(crc);
            // Left-pads the toHexString output to four digits, e.g. a crc of 0x3f gives "3f",
            // which is padded to "003f".
            if (value.length() == 1) {
                value = "000" + value;
            } else if (value.length() == 2) {
                value = "00" + value;
            } else if (value.length() == 3) {
                value = "0" + value;
            }
            content = value;
        } catch (Exception ex) {
            content = "";
        }
        return content;
    }

}
