/*
 * Decodes a three-byte energy and openings status. The first byte packs the vehicle's energy type
 * and two small configuration values, followed by one byte each of door bits and window bits. The
 * no-argument constructor gives an ENERGY_TYPE_UNKNOWN, all-zero value for when nothing has been
 * read.
 */
package com.melrivio.carshare.ble.protocol;

import java.util.Objects;

public class EnergyStatus {

    public final EnergyType energyType;
    public final int configEnergy1;
    public final int configEnergy2;
    public final int doorsMask;
    public final int windowsMask;

    public EnergyStatus() {
        energyType = EnergyType.ENERGY_TYPE_UNKNOWN;
        configEnergy1 = 0;
        configEnergy2 = 0;
        doorsMask = 0;
        windowsMask = 0;
    }

    /**
     * Needs at least 3 bytes; any bytes after the third are ignored.
     */
    public EnergyStatus(byte[] bytes) {
        // Byte 0 splits as type in bits 7 to 4, configEnergy1 in bits 3 to 2 and configEnergy2 in
        // bits 1 to 0. So 0x36 gives type 3 (ENERGY_TYPE_ELECTRIC), 1 and 2. Type values 6 to 15
        // fall back to ENERGY_TYPE_UNKNOWN.
        energyType = EnergyType.getById((byte) (((0xFF & bytes[0]) & 0xF0) >> 4));
        configEnergy1 = ((0xFF & bytes[0]) & 0x0C) >> 2;
        configEnergy2 = (0xFF & bytes[0]) & 0x03;

        // Each mask is read unsigned, from 0 to 255; individual bits are not decoded here.
        doorsMask = 0xFF & bytes[1];
        windowsMask = 0xFF & bytes[2];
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
        if (o == null || EnergyStatus.class != o.getClass()) {
            return false;
        }
        EnergyStatus that = (EnergyStatus) o;
        return Objects.equals(this.energyType, that.energyType) && Objects.equals(this.configEnergy1, that.configEnergy1)
                && Objects.equals(this.configEnergy2, that.configEnergy2) && Objects.equals(this.doorsMask, that.doorsMask)
                && Objects.equals(this.windowsMask, that.windowsMask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(energyType, configEnergy1, configEnergy2, doorsMask, windowsMask);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Vubox Status HP : {").append("\n");
        sb.append("    energyType : ").append(toIndentedString(energyType)).append("\n");
        sb.append("    configEnergy1 : ").append(toIndentedString(configEnergy1)).append("\n");
        sb.append("    configEnergy2 :  ").append(toIndentedString(configEnergy2)).append("\n");
        sb.append("    doorsMask :  ").append(toIndentedString(doorsMask)).append("\n");
        sb.append("    windowsMask : ").append(toIndentedString(windowsMask)).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
