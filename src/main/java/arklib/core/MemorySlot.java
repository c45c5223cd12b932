/*
 * Four special memories come first; reordering them breaks the index arithmetic, e.g. program
 * index 2 gives values()[6], kNvmMemory2.
 */
package arklib.core;

/**
 * Memories of a device. The order is fixed: kNvmMemory0 to kNvmMemory4 sit at ordinals 4 to 8, so
 * a 0-based program index i is values()[i + 4].
 */
public enum MemorySlot {
    kActiveMemory,
    kSystemActiveMemory,
    kSystemNvmMemory,
    kUnspecifiedMemory,
    kNvmMemory0,
    kNvmMemory1,
    kNvmMemory2,
    kNvmMemory3,
    kNvmMemory4
}
