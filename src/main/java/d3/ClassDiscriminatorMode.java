/*
 * Lists three modes by name; ENTRIES holds them as a Kotlin EnumEntries list.
 */
package d3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ClassDiscriminatorMode {
    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC;

    private static final EnumEntries<ClassDiscriminatorMode> ENTRIES = EnumEntriesKt.enumEntries(values());

}
