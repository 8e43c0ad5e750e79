/*
 * Decodes the vehicle box status frame into immutable fields, and supplies an all-false, zero,
 * UNKNOWN default for when no frame has been read. The byte constructor reads flags and a state id
 * from the first byte. It then reads a trip distance, more flags and a 12-bit autonomy from the
 * next four bytes, followed by speed and network voltage. The static
 * VuboxBleConnection.IS_FULL_TRIP_BLE decides whether an end-of-session flag and a trip report
 * checksum are also decoded, which changes how long the input must be.
 */
package com.melrivio.carshare.ble.model;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;
import java.util.Objects;

public class VlgVuboxStatus {

    public final boolean locked;
    public final boolean closed;
    public final boolean apcOn;
    public final VuboxStatusEnum status;
    public final int distOfTrip;
    public final boolean charging;

    public final boolean immoEngaged;
    public final boolean canEndSession;

    public final int autonomy;
    public final int speed;
    public final int networkVoltage;
    public final int trlChecksum;

    public VlgVuboxStatus() {
        locked = false;
        closed = false;
        apcOn = false;
        immoEngaged = false;
        status = VuboxStatusEnum.UNKNOWN;
        distOfTrip = 0;
        charging = false;
        canEndSession = false;
        autonomy = 0;
        speed = 0;
        networkVoltage = 0;
        trlChecksum = 0;
    }

    /**
     * Needs at least 7 bytes, or 9 when IS_FULL_TRIP_BLE is set; a shorter array throws
     * ArrayIndexOutOfBoundsException. Byte 0 carries locked in bit 7, closed in bit 6, apcOn in
     * bit 5 and the state id in bits 4 to 0. So 0xC5 gives locked and closed true, apcOn false and
     * id 5, STATE_TRIP_EXECUTE.
     */
    public VlgVuboxStatus(byte[] bytes) {
        locked = ((0xFF & bytes[0] & 0x80) != 0);
        closed = ((0xFF & bytes[0] & 0x40) != 0);
        apcOn = ((0xFF & bytes[0] & 0x20) != 0);
        status = VuboxStatusEnum.getById((byte) (0xFF & bytes[0] & 0x1F));
        distOfTrip = CommonUtil.fromTwoByteArray(Arrays.copyOfRange(bytes, 1, 3));
        // Byte 3 holds charging in bit 7, canEndSession in bit 6 and immoEngaged in bit 5. Its low
        // four bits are the high part of autonomy.
        charging = ((0xFF & bytes[3] & 0x80) != 0);

        // Bit 4 of byte 3 is masked off, so autonomy spans 12 bits, combined with byte 4 through
        // CommonUtil.fromTwoByteArray.
        autonomy = CommonUtil.fromTwoByteArray(new byte[] {(byte) (0xFF & bytes[3] & 0x0F), bytes[4]});
        // Masking with 0xFF reads the byte unsigned, so 0xC8 gives 200 instead of -56. Network
        // voltage below is read the same way.
        speed = 0xFF & bytes[5];
        networkVoltage = 0xFF & bytes[6];

        if (VuboxBleConnection.IS_FULL_TRIP_BLE) {
            canEndSession = ((0xFF & bytes[3] & 0x40) != 0);
            trlChecksum = CommonUtil.fromTwoByteArray(new byte[] {bytes[7], bytes[8]});
        } else {
            // Without the flag these fields stay false and 0, whatever bytes 7 and 8 hold.
            canEndSession = false;
            trlChecksum = 0;
        }

        immoEngaged = ((0xFF & bytes[3] & 0x20) != 0);
    }

    public final String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }


    public boolean canEndSession() {
        return canEndSession;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || VlgVuboxStatus.class != o.getClass()) {
            return false;
        }
        VlgVuboxStatus that = (VlgVuboxStatus) o;
        // All twelve fields must match, and they are the same fields that hashCode uses;
        // Objects.equals boxes each primitive before comparing.
        return Objects.equals(this.locked, that.locked) && Objects.equals(this.closed, that.closed)
                && Objects.equals(this.apcOn, that.apcOn) && Objects.equals(this.immoEngaged, that.immoEngaged)
                && Objects.equals(this.status, that.status) && Objects.equals(this.distOfTrip, that.distOfTrip)
                && Objects.equals(this.charging, that.charging) && Objects.equals(this.canEndSession, that.canEndSession)
                && Objects.equals(this.autonomy, that.autonomy) && Objects.equals(this.speed, that.speed)
                && Objects.equals(this.networkVoltage, that.networkVoltage) && Objects.equals(this.trlChecksum, that.trlChecksum);
    }

    public int getAutonomy() {
        return autonomy;
    }

    public int getDistOfTrip() {
        return distOfTrip;
    }

    public int getNetworkVoltage() {
        return networkVoltage;
    }

    public int getSpeed() {
        return speed;
    }

    public VuboxStatusEnum getStatus() {
        return status;
    }

    public int getTrlChecksum() {
        return trlChecksum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(locked, closed, apcOn, immoEngaged, status, distOfTrip, charging, canEndSession, autonomy, speed, networkVoltage, trlChecksum);
    }

    public boolean isApcOn() {
        return apcOn;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isImmoEngaged() {
        return immoEngaged;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Vubox Status : {").append("\n");
        sb.append("    isLocked : ").append(toIndentedString(locked)).append("\n");
        sb.append("    isClosed : ").append(toIndentedString(closed)).append("\n");
        sb.append("    isApcOn :  ").append(toIndentedString(apcOn)).append("\n");
        sb.append("    isImmoEngaged :  ").append(toIndentedString(immoEngaged)).append("\n");
        sb.append("    status : ").append(toIndentedString(status.name())).append("\n");
        sb.append("    distOfTrip : ").append(toIndentedString(distOfTrip)).append("\n");
        sb.append("    isCharging : ").append(toIndentedString(charging)).append("\n");
        sb.append("    canEndSession : ").append(toIndentedString(canEndSession)).append("\n");
        sb.append("    autonomy : ").append(toIndentedString(autonomy)).append("\n");
        sb.append("    speed : ").append(toIndentedString(speed)).append("\n");
        sb.append("    networkVoltage : ").append(toIndentedString(networkVoltage)).append("\n");
        sb.append("    trlChecksum : ").append(toIndentedString(trlChecksum)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    public enum VuboxStatusEnum {

        STATE_INITIALIZE((byte) 0),

        STATE_WAITING_ORDER((byte) 1),

        STATE_AUTHENTICATION((byte) 2),

        STATE_WAITING_CLIENT((byte) 3),

        STATE_TRIP_PREPARE((byte) 4),

        STATE_TRIP_EXECUTE((byte) 5),

        STATE_TRIP_FINALIZE((byte) 6),

        STATE_WAITING_CLIENT_AFTER_PAUSE((byte) 9),

        STATE_OPEN_POST_BOOK((byte) 12),

        STATE_UPLOAD_TRIP((byte) 16),

        UNKNOWN((byte) -1);

        public byte id;

        VuboxStatusEnum(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        /**
         * Linear scan over the constants; ids without a constant, such as 7 or 20, give UNKNOWN.
         * UNKNOWN's -1 can never equal the masked 0 to 31 read from a frame, so for frames it is
         * reached only as this fallback.
         */
        public static VuboxStatusEnum getById(byte id) {
            for (VuboxStatusEnum vubox : values()) {
                if (vubox.getId() == id) {
                    return vubox;
                }
            }
            return UNKNOWN;
        }
    }
}
