/*
 * Holds a callback that takes a nullable string result and does nothing with it.
 */
package app.functions

object UnitStringLambda : (String?) -> Unit {
    override fun invoke(result: String?) {
    }
}
