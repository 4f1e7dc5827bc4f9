/*
 * Represents a memoized node in the lambda tree. It holds the node's last trace, its block and its
 * locals, together with the epoch marks that executeOrSkip and skip use to decide whether to
 * re-run it. As a RememberObserver it is kept in its parent's trace: remembering it registers
 * always-dirty nodes, and forgetting it marks the node destroyed, forgets its own remembered
 * objects in reverse order, and drops its references. As a RecomposeScope it reschedules itself
 * through the update queue.
 */
package elnovia.impl

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.RecomposeScope
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.snapshots.ReferenceHolder
import elnovia.LambdaInterceptor
import elnovia.ElnoviaContext
import elnovia.internal.Trace

class Lambda(
  val id: Int,
  var alwaysDirty: Boolean,
  var parent: Lambda?,
  val elnoviaState: ElnoviaState,
  val lambdaInterceptor: LambdaInterceptor
) : RememberObserver, RecomposeScope, ReferenceHolder<HashMap<Any, Int>> {
  /**
   * The root is at depth 0; a path for this node therefore has depth + 1 entries.
   */
  val depth: Int = parent?.let { it.depth + 1 } ?: 0
  /**
   * Stays -1 until executeOrSkip records the node's position in its parent's trace.
   */
  var order: Int = -1
  var trace: Trace? = null
  /**
   * A value of -1 means the node has never run, which makes executeOrSkip execute it instead of
   * skipping it.
   */
  var validationEpoch: Int = -1
  var scheduleEpoch: Int = -1
  var scheduleReason: Any? = null

  override var reference: HashMap<Any, Int>? = null
  var destroyed: Boolean = false

  var block: (ElnoviaContext.() -> Unit)? = null

  override fun onRemembered() {
    if (alwaysDirty)
      elnoviaState.alwaysDirtySet += this
  }

  var compositionLocalMap: CompositionLocalMap? = null

  override fun onForgotten() {
    if (alwaysDirty)
      elnoviaState.alwaysDirtySet -= this

    destroyed = true

    val currentTrace = trace!!
    lambdaInterceptor.destroy(id) {
      val rememberObserverIndices = currentTrace.rememberObserverIndices
      // forget remembered objects in reverse order
      for (index in rememberObserverIndices.lastIndex downTo 0) {
        val rememberObserverIndex = rememberObserverIndices[index]
        val rememberObserver = currentTrace.objects[rememberObserverIndex] as RememberObserver
        try {
          rememberObserver.onForgotten()
        } catch (t: Throwable) {
          ElnoviaLogger.logger.error(t, "Failed while calling onForgotten on $rememberObserver")
        }
      }
    }

    elnoviaState.snapshotObserver.clearStateReadsForLambda(this)

    parent = null
    trace = null
    compositionLocalMap = null
    // Once destroyed, the node's block throws if anything executes it again.
    block = { throw IllegalStateException("already destroyed") }
  }

  override fun onAbandoned() {
  }

  override fun invalidate() {
    invalidate("RecomposeScope.invalidate")
  }

  fun invalidate(reason: Any?) {
    // Only enqueues the schedule call, so the heap changes when the update queue runs it, not
    // during the caller's work.
    elnoviaState.updateQueue.enqueue {
      schedule(reason)
    }
  }
}
