package elnovia.impl

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.NoriaComposerBridge
import androidx.compose.runtime.RecomposeScope
import fleet.util.PriorityQueue
import kotlin.coroutines.CoroutineContext
import elnovia.UpdateQueue
import elnovia.callbackInterceptorCompositionLocal

internal class ElnoviaState(val updateQueue: UpdateQueue) : AutoCloseable, NoriaComposerBridge {
  internal val snapshotObserver = ElnoviaStateSnapshotObserver(this)
  /**
   * Ordered by comparePaths, so ancestors rank before descendants and earlier siblings before
   * later ones.
   */
  internal val heap: PriorityQueue<LambdaWithPath> = PriorityQueue { o1, o2 -> comparePaths(o1.path, o2.path) }
  internal var epoch: Int = 0
  internal val alwaysDirtySet: HashSet<Lambda> = HashSet()

  internal val sideEffects: MutableList<() -> Unit> = ArrayList()
  internal var _mutation: Mutation? = null
  var scopesProtected = false

  /**
   * Null when no mutation is set.
   */
  override fun getRecomposeScope(): RecomposeScope? = _mutation?.currentLambda

  override fun close() {
    snapshotObserver.close()
    snapshotObserver.clear()
  }

  override fun getApplyCoroutineContext(): CoroutineContext {
    return getCurrentCompositionLocalMap()[effectCoroutineContextCompositionLocal]
  }

  override fun recordSideEffect(effect: () -> Unit) {
    // The interceptor is read when the effect is recorded. The effect itself runs later through
    // it.
    val callbackInterceptor = getCurrentCompositionLocalMap()[callbackInterceptorCompositionLocal]

    sideEffects += { callbackInterceptor.execute(effect) }
  }

  override fun getCurrentCompositionLocalMap(): CompositionLocalMap {
    // The !! throws if the current lambda has no CompositionLocalMap.
    return mutation.currentLambda.compositionLocalMap!!
  }
}
