/*
 * Maps the energy type ids read by EnergyStatus to named constants.
 */
package com.melrivio.carshare.ble.protocol;

public enum EnergyType {

    ENERGY_TYPE_UNSET((byte) 0),

    ENERGY_TYPE_UNKNOWN((byte) 1),

    ENERGY_TYPE_THERMIC((byte) 2),

    ENERGY_TYPE_ELECTRIC((byte) 3),

    ENERGY_TYPE_HYBRID_PETROL_ELECTRIC((byte) 4),

    ENERGY_TYPE_HYBRID_PETROL_GAS((byte) 5);

    public byte id;

    EnergyType(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Unmatched ids return ENERGY_TYPE_UNKNOWN, the same constant as id 1, so callers cannot tell
     * the two cases apart.
     */
    public static EnergyType getById(byte id) {
        for (EnergyType energyType : values()) {
            if (energyType.getId() == id) {
                return energyType;
            }
        }
        return ENERGY_TYPE_UNKNOWN;
    }
}
