/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package co.dalnorex.terra

internal object AthleteIgnoreCallback: Function1<Boolean, Unit> {
  override fun invoke(it: Boolean) {

  }
}
