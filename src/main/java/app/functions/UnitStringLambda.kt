package app.functions

object UnitStringLambda : (String?) -> Unit {
    override fun invoke(p1: String?) {
    }
}
