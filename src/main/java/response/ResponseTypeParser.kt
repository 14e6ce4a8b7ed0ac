package response

import common.ResponseKind

object ResponseTypeParser {
    /** The ordinal of the kind named type; IllegalArgumentException for any other type. */
    fun parse(type: String): Int = ResponseKind.valueOf(type).ordinal
}
