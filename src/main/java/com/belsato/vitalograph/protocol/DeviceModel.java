/*
 * Describes each supported device model by a name, a one-byte identifier taken from a character, a
 * flag for personal-best support and the set of commands it may answer. The protocol class starts
 * with Unknown, checks each incoming reply's command against the current model's command set, and,
 * after identification, replaces the model with the one fromIdentifier finds for the byte the
 * device returned.
 */
package com.belsato.vitalograph.protocol;

public enum DeviceModel {
    /**
     * Copd6 differs from the other two real models only in lacking the personal-best commands and
     * flag, which also makes view-memory transfers stop after one frame.
     */
    Copd6("copd-6", 'D', false,
            new VitalographPacket.Command[]{
                    VitalographPacket.Command.DeviceIdentification,
                    VitalographPacket.Command.ClearMemory,
                    VitalographPacket.Command.SetZones,
                    VitalographPacket.Command.GetZones,
                    VitalographPacket.Command.GetBatteryLevel,
                    VitalographPacket.Command.ResetDefaults,
                    VitalographPacket.Command.GetID,
                    VitalographPacket.Command.SetTime,
                    VitalographPacket.Command.GetTime,
                    VitalographPacket.Command.ExitRemote,
                    VitalographPacket.Command.ViewMemory
            }
    ),
    Asma1("asma-1", 'C', true,
            new VitalographPacket.Command[]{
                    VitalographPacket.Command.DeviceIdentification,
                    VitalographPacket.Command.ClearMemory,
                    VitalographPacket.Command.SetZones,
                    VitalographPacket.Command.GetZones,
                    VitalographPacket.Command.GetBatteryLevel,
                    VitalographPacket.Command.ResetDefaults,
                    VitalographPacket.Command.GetID,
                    VitalographPacket.Command.SetTime,
                    VitalographPacket.Command.GetTime,
                    VitalographPacket.Command.ExitRemote,
                    VitalographPacket.Command.ViewMemory,
                    VitalographPacket.Command.SetPersonalBest,
                    VitalographPacket.Command.GetPersonalBest
            }
    ),
    LungMonitor("Lung-Monitor", 'F', true,
            new VitalographPacket.Command[]{
                    VitalographPacket.Command.DeviceIdentification,
                    VitalographPacket.Command.ClearMemory,
                    VitalographPacket.Command.SetZones,
                    VitalographPacket.Command.GetZones,
                    VitalographPacket.Command.GetBatteryLevel,
                    VitalographPacket.Command.ResetDefaults,
                    VitalographPacket.Command.GetID,
                    VitalographPacket.Command.SetTime,
                    VitalographPacket.Command.GetTime,
                    VitalographPacket.Command.ExitRemote,
                    VitalographPacket.Command.ViewMemory,
                    VitalographPacket.Command.SetPersonalBest,
                    VitalographPacket.Command.GetPersonalBest
            }
    ),
    /**
     * Unknown is both the starting model and the fallback for unmatched bytes; with only
     * DeviceIdentification listed, replies to any other command fail validation until a real model
     * is set.
     */
    Unknown("Unknown", 'V', false, new VitalographPacket.Command[]{
            VitalographPacket.Command.DeviceIdentification
    });

    private final String modelName;
    private final byte identifier;
    private final boolean personalBestSupported;
    private final VitalographPacket.Command[] supportedCommands;

    DeviceModel(String modelName, char identifier, boolean personalBestSupported, VitalographPacket.Command[] supportedCommands) {
        this.modelName = modelName;
        // The character is narrowed to a byte; every identifier given here is a plain ASCII
        // letter, so no bits are lost.
        this.identifier = (byte) identifier;
        this.personalBestSupported = personalBestSupported;
        this.supportedCommands = supportedCommands;
    }

    public final String getModelName() {
        return modelName;
    }

    public final byte getIdentifier() {
        return identifier;
    }

    public final boolean isPersonalBestSupported() {
        return personalBestSupported;
    }

    /**
     * Returns the enum's own array rather than a copy, so a caller that writes into it changes the
     * command set seen by every later lookup for that model.
     */
    public final VitalographPacket.Command[] getSupportedCommands() {
        return supportedCommands;
    }

    /**
     * Linear scan over all constants, comparing the unboxed byte; for example (byte) 'F' returns
     * LungMonitor, while null or a byte matching no constant returns Unknown, as does 'V' itself.
     */
    public static final DeviceModel fromIdentifier(Byte b) {
        if (b != null) {
            final DeviceModel[] vals = DeviceModel.values();
            for (DeviceModel m : vals) {
                if (m.getIdentifier() == b) {
                    return m;
                }
            }
        }
        return Unknown;
    }
}
