// Stand-in for the state objects of a Compose runtime fork. A state holds one value, seen by
// every snapshot: there is no isolation between snapshots, only the observation of reads and
// writes (see Snapshot.kt).
package androidx.compose.runtime

import androidx.compose.runtime.snapshots.ReferenceHolder
import androidx.compose.runtime.snapshots.Snapshot

interface State<out T> {
  val value: T
}

fun interface SnapshotMutationPolicy<T> {
  fun equivalent(a: T, b: T): Boolean
}

fun <T> structuralEqualityPolicy(): SnapshotMutationPolicy<T> = SnapshotMutationPolicy { a, b -> a == b }

class SnapshotMutableStateImpl<T>(value: T, val policy: SnapshotMutationPolicy<T>) : State<T>, ReferenceHolder<Any> {
  private var stored = value
  override var reference: Any? = null

  /** The elnovia epoch in which a write schedules the readers at once instead of invalidating them. */
  var safeToScheduleRightAwayEpoch: Int? = null

  override var value: T
    get() = stored.also { Snapshot.notifyRead(this) }
    set(value) {
      if (!policy.equivalent(stored, value)) {
        stored = value
        Snapshot.notifyWrite(this)
      }
    }
}

fun <T> mutableStateOf(value: T): SnapshotMutableStateImpl<T> =
  SnapshotMutableStateImpl(value, structuralEqualityPolicy())

interface DerivedState<T> : State<T>, ReferenceHolder<MutableSet<*>> {
  /** The states read by the last calculation. */
  val dependencies: Array<Any?>
  /** Calculated anew, without reporting a read of this state. */
  val currentValue: T
  val policy: SnapshotMutationPolicy<T>?
}

private class DerivedSnapshotState<T>(private val calculation: () -> T) : DerivedState<T> {
  override var reference: MutableSet<*>? = null
  override var dependencies: Array<Any?> = emptyArray()
  override val policy: SnapshotMutationPolicy<T>? = null

  override val currentValue: T
    get() {
      val observers = derivedStateObservers.get().toList()
      observers.forEach { it.first(this) }
      try {
        val read = LinkedHashSet<Any>()
        return Snapshot.observingReads({ read += it }, calculation).also { dependencies = read.toTypedArray() }
      } finally {
        observers.forEach { it.second(this) }
      }
    }

  /**
   * Every read recalculates, while Compose's derivedStateOf caches its value and recalculates only
   * after a dependency changes.
   */
  override val value: T
    get() = currentValue.also { Snapshot.notifyRead(this) }
}

fun <T> derivedStateOf(calculation: () -> T): DerivedState<T> = DerivedSnapshotState(calculation)

private val derivedStateObservers =
  ThreadLocal.withInitial { ArrayList<Pair<(State<*>) -> Unit, (State<*>) -> Unit>>() }

/** Calls [start] and [done] around each derived state calculation made by [block] on this thread. */
fun <R> observeDerivedStateRecalculations(start: (State<*>) -> Unit, done: (State<*>) -> Unit, block: () -> R): R {
  val observers = derivedStateObservers.get()
  observers += start to done
  try {
    return block()
  } finally {
    observers.removeAt(observers.lastIndex)
  }
}
