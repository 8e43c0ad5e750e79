/*
 * Unpacks a seven-byte status payload into one immutable object of named flags and small integer
 * fields. The byte-array constructor reads each value from fixed bit positions. Two of those
 * values are mapped to enums through getById lookups that fall back to UNKNOWN. The no-argument
 * constructor builds an all-zero, all-UNKNOWN instance. equals and hashCode cover the same
 * eighteen fields, so two statuses decoded from the same bits are equal and hash alike, and
 * toString prints the fields one per line through toIndentedString.
 */
package com.melrivio.carshare.ble.model;

import java.util.Objects;

import lombok.Getter;

public class VlgVuboxStatusLp {
    public final boolean ignitionOn;
    public final ParkingBrakeState parkingBrakeState;
    /**
     * The int fields hold raw field values: two-bit fields range from 0 to 3, one-bit fields are 0
     * or 1, and whole-byte fields (speed, doorClosedStatus, windowClosedStatus) range from 0 to
     * 255.
     */
    public final int chargingState;
    public final int chargingPlug;
    public final int reverseGear;
    public final int keyRemoved;
    public final int kickStand;
    public final int speed;
    public final boolean locked;
    public final int immoStatus;
    public final VlgVuboxStatus.VuboxStatusEnum vuboxState;
    public final int ckhEnabled;
    public final int ckhCardFound;
    public final int ckhFirstCardFound;
    public final int ckhSecondCardFound;
    public final boolean rfidEnabled;
    public final int doorClosedStatus;
    public final int windowClosedStatus;

    /**
     * Every field is zero, false or UNKNOWN, so any two instances built here are equal under
     * equals.
     */
    public VlgVuboxStatusLp() {
        this.ignitionOn = false;
        this.parkingBrakeState = ParkingBrakeState.UNKNOWN;
        this.chargingState = 0;
        this.chargingPlug = 0;
        this.reverseGear = 0;
        this.keyRemoved = 0;
        this.kickStand = 0;
        this.speed = 0;
        this.locked = false;
        this.immoStatus = 0;
        this.vuboxState = VlgVuboxStatus.VuboxStatusEnum.UNKNOWN;
        this.ckhEnabled = 0;
        this.ckhCardFound = 0;
        this.ckhFirstCardFound = 0;
        this.ckhSecondCardFound = 0;
        this.rfidEnabled = false;
        this.doorClosedStatus = 0;
        this.windowClosedStatus = 0;
    }

    /**
     * Expects at least seven bytes and reads only indices 0 to 6; a shorter array throws
     * ArrayIndexOutOfBoundsException. Each field masks its bits and shifts them down to start at
     * bit zero. For byte 0 equal to 0xB6 (1011 0110), ignitionOn is true, the parking brake value
     * is 3 and so UNKNOWN, chargingState is 1 and chargingPlug is 2.
     */
    public VlgVuboxStatusLp(byte[] vuboxStatusValue) {
        ignitionOn = (vuboxStatusValue[0] & 0xff & 0x80) !=0;
        // The two-bit value is always 0 to 3, so it always matches one of the four constants.
        parkingBrakeState = ParkingBrakeState.getById((byte) ((vuboxStatusValue[0]  & 0xff & 0x30) >> 4));
        chargingState = (vuboxStatusValue[0] & 0xff & 0x0c) >> 2;
        chargingPlug = (vuboxStatusValue[0] & 0xff & 0x03);
        // Bits 1 and 0 of byte 1 are not read.
        reverseGear = (vuboxStatusValue[1] & 0xff & 0xc0) >> 6;
        keyRemoved = (vuboxStatusValue[1] & 0xff & 0x30) >> 4;
        kickStand = (vuboxStatusValue[1] & 0xff & 0x0c) >> 2;
        // Masking with 0xff reads the byte as unsigned, so a stored -1 gives speed 255 instead of
        // -1.
        speed = (vuboxStatusValue[2] & 0xff);
        locked = (vuboxStatusValue[3] & 0xff & 0x80) !=0;
        immoStatus = (vuboxStatusValue[3] & 0xff & 0x60) >> 5;
        // No 0xff is needed because the 0x1f mask already drops the sign bits. For byte 3 equal to
        // 0x85, locked is true, immoStatus is 0 and the id passed to getById is 5.
        vuboxState = VlgVuboxStatus.VuboxStatusEnum.getById((byte) (vuboxStatusValue[3] & 0x1f));
        ckhEnabled = (vuboxStatusValue[4] & 0xff & 0x80) >> 7;
        ckhCardFound = (vuboxStatusValue[4] & 0xff & 0x40) >> 6;
        ckhFirstCardFound = (vuboxStatusValue[4] & 0xff & 0x20) >> 5;
        ckhSecondCardFound = (vuboxStatusValue[4] & 0xff & 0x10) >> 4;
        // Bits 2 to 0 of byte 4 are not read.
        rfidEnabled = (vuboxStatusValue[4] & 0xff & 0x08) !=0;
        doorClosedStatus = (vuboxStatusValue[5] & 0xff);
        windowClosedStatus = (vuboxStatusValue[6] & 0xff);
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    public final String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

    public enum ParkingBrakeState {
        PARKING_BRAKE_NOT_ENGAGED((byte) 0),
        PARKING_BRAKE_ENGAGED((byte) 1),
        NOT_READ_YET((byte) 2),
        UNKNOWN((byte) 3);

        /**
         * Lombok generates getId(), although the field itself is also public and not final.
         */
        @Getter
        public byte id;

        ParkingBrakeState(byte id) {
            this.id = id;
        }

        /**
         * Linear search over the four constants; any id outside 0 to 3 returns UNKNOWN rather than
         * null.
         */
        public static ParkingBrakeState getById(byte id){
            for(ParkingBrakeState pbs : values()){
                if( pbs.id == id ) {
                    return pbs;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals this one.
        if (o == null || VlgVuboxStatusLp.class != o.getClass())
            return false;

        VlgVuboxStatusLp that = (VlgVuboxStatusLp) o;

        // Enum fields are compared by reference, which is correct for enum constants.
        return ignitionOn == that.ignitionOn &&
                chargingState == that.chargingState &&
                chargingPlug == that.chargingPlug &&
                reverseGear == that.reverseGear &&
                keyRemoved == that.keyRemoved &&
                kickStand == that.kickStand &&
                speed == that.speed &&
                locked == that.locked &&
                immoStatus == that.immoStatus &&
                ckhEnabled == that.ckhEnabled &&
                ckhCardFound == that.ckhCardFound &&
                ckhFirstCardFound == that.ckhFirstCardFound &&
                ckhSecondCardFound == that.ckhSecondCardFound &&
                rfidEnabled == that.rfidEnabled &&
                doorClosedStatus == that.doorClosedStatus &&
                windowClosedStatus == that.windowClosedStatus &&
                parkingBrakeState == that.parkingBrakeState &&
                vuboxState == that.vuboxState;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hash codes; a
        // field added to one method must also be added to the other.
        return Objects.hash(ignitionOn, parkingBrakeState, chargingState, chargingPlug, reverseGear, keyRemoved, kickStand, speed, locked, immoStatus,
                vuboxState, ckhEnabled, ckhCardFound, ckhFirstCardFound, ckhSecondCardFound, rfidEnabled, doorClosedStatus, windowClosedStatus);
    }


    @Override
    public String toString() {

        // Each value goes through toIndentedString, which boxes primitives and indents every line
        // after the first of a multi-line enum toString by four spaces.
        StringBuilder sb = new StringBuilder();
        sb.append("Vubox Status LP : {\n");

        sb.append("     isIgnitionOn : ").append(toIndentedString(ignitionOn));
        sb.append("\n");
        sb.append("     parkingBrakeState : ").append(toIndentedString(parkingBrakeState));
        sb.append("\n");
        sb.append("     chargingState : ").append(toIndentedString(chargingState));
        sb.append("\n");
        sb.append("     chargingPlug : ").append(toIndentedString(chargingPlug));
        sb.append("\n");
        sb.append("     reverseGear : ").append(toIndentedString(reverseGear));
        sb.append("\n");
        sb.append("     keyRemoved : ").append(toIndentedString(keyRemoved));
        sb.append("\n");
        sb.append("     kickStand : ").append(toIndentedString(kickStand));
        sb.append("\n");
        sb.append("     speed : ").append(toIndentedString(speed));
        sb.append("\n");
        sb.append("     isLocked : ").append(toIndentedString(locked));
        sb.append("\n");
        sb.append("     immoStatus : ").append(toIndentedString(immoStatus));
        sb.append("\n");
        sb.append("     vuboxState : ").append(toIndentedString(vuboxState));
        sb.append("\n");
        sb.append("     ckhEnabled : ").append(toIndentedString(ckhEnabled));
        sb.append("\n");
        sb.append("     ckhCardFound : ").append(toIndentedString(ckhCardFound));
        sb.append("\n");
        sb.append("     ckhFirstCardFound : ").append(toIndentedString(ckhFirstCardFound));
        sb.append("\n");
        sb.append("     ckhSecondCardFound : ").append(toIndentedString(ckhSecondCardFound));
        sb.append("\n");
        sb.append("     rfidEnabled : ").append(toIndentedString(rfidEnabled));
        sb.append("\n");
        sb.append("     doorClosedStatus : ").append(toIndentedString(doorClosedStatus));
        sb.append("\n");
        sb.append("     windowClosedStatus : ").append(toIndentedString(windowClosedStatus));
        sb.append("\n");

        return sb.toString();
    }
}
