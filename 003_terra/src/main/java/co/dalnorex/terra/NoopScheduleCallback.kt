package co.dalnorex.terra

internal object NoopScheduleCallback: ((Boolean, TerraError?) -> Unit) {
    override fun invoke(p1: Boolean, p2: TerraError?) {}
}
