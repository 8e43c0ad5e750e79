/*
 * Decodes a 15-byte GPS fix record into a fix type, latitude, longitude, heading and timestamp,
 * with a no-argument constructor for an all-zero position. Multi-byte fields are read by
 * CommonUtil helpers from fixed offsets. Equality, hashing and the text form cover all five
 * fields.
 */
package com.melrivio.carshare.ble.protocol;

import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;
import java.util.Objects;

public class GpsPosition {

    public final int fixType;
    public final long latitude;
    public final long longitude;
    public final long heading;
    public final long timestamp;

    public GpsPosition() {
        fixType = 0;
        latitude = 0;
        longitude = 0;
        heading = 0;
        timestamp = 0;
    }

    /**
     * Byte 0 is the fix type, bytes 1 to 4 latitude, 5 to 8 longitude, 9 to 10 heading and 11 to
     * 14 timestamp. Anything past byte 14 is ignored.
     */
    public GpsPosition(byte[] bytes) {
        // The top two bits of byte 0 are masked off, so fixType ranges from 0 to 63, and 0xC3
        // gives 3.
        fixType = 0xFF & bytes[0] & 0x3F;
        latitude = CommonUtil.fromFourByteArray(Arrays.copyOfRange(bytes, 1, 5));
        longitude = CommonUtil.fromFourByteArray(Arrays.copyOfRange(bytes, 5, 9));
        heading = CommonUtil.fromTwoByteArray(Arrays.copyOfRange(bytes, 9, 11));
        timestamp = CommonUtil.fromFourByteArray(Arrays.copyOfRange(bytes, 11, 15));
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
        if (o == null || GpsPosition.class != o.getClass()) {
            return false;
        }
        GpsPosition that = (GpsPosition) o;
        return Objects.equals(this.fixType, that.fixType) && Objects.equals(this.latitude, that.latitude)
                && Objects.equals(this.longitude, that.longitude) && Objects.equals(this.heading, that.heading)
                && Objects.equals(this.timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fixType, latitude, longitude, heading, timestamp);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Vubox Status HP : {").append("\n");
        sb.append("    fixType : ").append(toIndentedString(fixType)).append("\n");
        sb.append("    latitude : ").append(toIndentedString(latitude)).append("\n");
        sb.append("    longitude :  ").append(toIndentedString(longitude)).append("\n");
        sb.append("    heading :  ").append(toIndentedString(heading)).append("\n");
        sb.append("    timestamp : ").append(toIndentedString(timestamp)).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
