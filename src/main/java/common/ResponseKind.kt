package common

/** The kinds of a saved-instruments answer, by its "type". */
enum class ResponseKind {
    CONSENT_REQUIRED, SAVED_INSTRUMENTS, UNKNOWN;

    companion object {
        /** The kind's ordinal; a code of no kind counts as UNKNOWN. */
        fun ordinalOf(code: Int): Int = (values().getOrNull(code) ?: UNKNOWN).ordinal
    }
}
