// Stand-in for the parts of a Compose runtime fork that elnovia calls; no registry serves that
// fork. Composition locals here are elnovia keys, so they are set in Bindings like any key.
package androidx.compose.runtime

import elnovia.ElnoviaKey
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlin.coroutines.CoroutineContext

/** A plain marker here: no compiler plugin rewrites the functions it marks. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
annotation class Composable

/** A key with a default value; [index] is 0..11 for an optimized local, -1 otherwise. */
open class CompositionLocal<T>(defaultFactory: () -> T, val index: Int = -1) : ElnoviaKey<T> {
  val defaultValue: T by lazy(defaultFactory)
}

class ProvidableCompositionLocal<T>(defaultFactory: () -> T, index: Int = -1) :
  CompositionLocal<T>(defaultFactory, index)

fun <T> staticCompositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> =
  ProvidableCompositionLocal(defaultFactory)

fun <T> staticOptimizedCompositionLocalOf(index: Int, defaultFactory: () -> T): ProvidableCompositionLocal<T> =
  ProvidableCompositionLocal(defaultFactory, index)

interface CompositionLocalMap {
  operator fun <T> get(key: CompositionLocal<T>): T
}

interface RememberObserver {
  fun onRemembered()
  fun onForgotten()
  fun onAbandoned()
}

interface RecomposeScope {
  fun invalidate()
}

object RuntimeLogger {
  val logger: KLogger = KLoggers.logger(RuntimeLogger::class)
}

/** What a composer offers the code it runs; [current] is the one in effect on this thread. */
interface NoriaComposerBridge {
  val recomposeScope: RecomposeScope?
  val applyCoroutineContext: CoroutineContext
  fun recordSideEffect(effect: () -> Unit)
  val currentCompositionLocalMap: CompositionLocalMap
  fun <T> remember(calculation: () -> T): T

  companion object {
    private val currentBridge = ThreadLocal<NoriaComposerBridge?>()

    var current: NoriaComposerBridge?
      get() = currentBridge.get()
      set(value) = currentBridge.set(value)
  }
}

/** Remembers through the current bridge; with none, it just computes. */
fun <T> remember(calculation: () -> T): T {
  // In Compose, remember keeps its value in the composition; here, with no current bridge,
  // calculation runs on every call and nothing is kept.
  val bridge = NoriaComposerBridge.current ?: return calculation()
  return bridge.remember(calculation)
}

fun createSynchronizedObject(): Any = Any()
