/*
 * Decodes a 10-byte odometer record: a four-byte odometer followed by five values bit-packed
 * across bytes 4 to 9 with no byte alignment. In order, the fields are energyLevel1 (7 bits),
 * autonomy1 (11), energyLevel2 (7), autonomy2 (11) and networkVoltage (9). That is 45 bits in all,
 * so the low three bits of byte 9 are not read.
 */
package com.melrivio.carshare.ble.protocol;

import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;
import java.util.Objects;

public class OdometerStatus {

    public final long odometer;
    public final int energyLevel1;
    public final int autonomy1;
    public final int energyLevel2;
    public final int autonomy2;
    public final int networkVoltage;

    public OdometerStatus() {
        odometer = 0;
        energyLevel1 = 0;
        autonomy1 = 0;
        energyLevel2 = 0;
        autonomy2 = 0;
        networkVoltage = 0;
    }

    /**
     * An array shorter than 10 bytes throws ArrayIndexOutOfBoundsException, since byte 9 is always
     * read.
     */
    public OdometerStatus(byte[] bytes) {
        odometer = CommonUtil.fromFourByteArray(Arrays.copyOfRange(bytes, 0, 4));
        energyLevel1 = ((0xFF & bytes[4]) & 0xFE) >> 1;
        // autonomy1 takes bit 0 of byte 4 as its top bit, all of byte 5, and the top two bits of
        // byte 6. So bytes 0xC9, 0x10, 0x80 give energyLevel1 100 and autonomy1 1024 + 64 + 2 =
        // 1090.
        autonomy1 = (((0xFF & bytes[4]) & 0x01) << 10) | (((0xFF & bytes[5]) & 0xFF) << 2) | (((0xFF & bytes[6]) & 0xC0) >> 6);
        // Each result fits its bit width: energy levels range from 0 to 127, autonomies from 0 to
        // 2047, and networkVoltage from 0 to 511.
        energyLevel2 = (((0xFF & bytes[6]) & 0x3F) << 1) | (((0xFF & bytes[7]) & 0x80) >> 7);
        autonomy2 = (((0xFF & bytes[7]) & 0x7F) << 4) | (((0xFF & bytes[8]) & 0xF0) >> 4);
        networkVoltage = (((0xFF & bytes[8]) & 0x0F) << 5) | (((0xFF & bytes[9]) & 0xF8) >> 3);
    }

    public final String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || OdometerStatus.class != o.getClass()) {
            return false;
        }
        OdometerStatus that = (OdometerStatus) o;
        return Objects.equals(this.odometer, that.odometer) && Objects.equals(this.energyLevel1, that.energyLevel1) && Objects.equals(this.autonomy1, that.autonomy1)
                && Objects.equals(this.energyLevel2, that.energyLevel2) && Objects.equals(this.autonomy2, that.autonomy2)
                && Objects.equals(this.networkVoltage, that.networkVoltage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(odometer, energyLevel1, autonomy1, energyLevel2, autonomy2, networkVoltage);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Vubox Status HP : {").append("\n");
        sb.append("    odometer : ").append(toIndentedString(odometer)).append("\n");
        sb.append("    energyLevel1 : ").append(toIndentedString(energyLevel1)).append("\n");
        sb.append("    autonomy1 :  ").append(toIndentedString(autonomy1)).append("\n");
        sb.append("    energyLevel2 :  ").append(toIndentedString(energyLevel2)).append("\n");
        sb.append("    autonomy2 : ").append(toIndentedString(autonomy2)).append("\n");
        sb.append("    networkVoltage : ").append(toIndentedString(networkVoltage)).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
