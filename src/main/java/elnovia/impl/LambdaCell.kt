/*
 * Pairs a Lambda with its result cell and forwards every remember callback to the lambda.
 */
package elnovia.impl

import androidx.compose.runtime.RememberObserver
import elnovia.internal.SnapshotStateCell

internal data class LambdaCell<T>(
  val lambda: Lambda,
  val cell: SnapshotStateCell<T>
) : RememberObserver {
  override fun onRemembered() = lambda.onRemembered()

  override fun onForgotten() = lambda.onForgotten()

  override fun onAbandoned() = lambda.onAbandoned()
}
