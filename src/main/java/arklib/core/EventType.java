/*
 * Plain constants with no fields; ordinals follow declaration order, so kConnectionEvent is 0.
 */
package arklib.core;

/**
 * Kinds of event that an EventHandler delivers for a registered CommunicationAdaptor.
 */
public enum EventType {
    kConnectionEvent,
    kBatteryEvent,
    kAuxAttenuationEvent,
    kMicAttenuationEvent,
    kVolumeEvent,
    kMemoryEvent
}
