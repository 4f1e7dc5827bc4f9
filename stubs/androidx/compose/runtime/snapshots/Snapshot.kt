// Stand-in for the snapshot system of a Compose runtime fork. It does the observation work only:
// values need no isolation between snapshots here, so every state holds one value that all
// snapshots see. Reads inside an entered snapshot reach its read observer, writes inside it its
// write observer; writes outside any snapshot reach the global write observers and are sent to the
// apply observers, with the GlobalSnapshot, by sendApplyNotifications. apply() sends a snapshot's
// own writes.
package androidx.compose.runtime.snapshots

import java.util.concurrent.CopyOnWriteArrayList

/** Every state object is one: [reference] is what its observer keeps with it. */
interface ReferenceHolder<T> {
  var reference: T?
}

fun interface ObserverHandle {
  fun dispose()
}

class SnapshotApplyResult(private val failure: String?) {
  fun check() {
    if (failure != null) throw IllegalStateException(failure)
  }
}

sealed class Snapshot {
  companion object {
    private val current = ThreadLocal<MutableSnapshot?>()
    private val readObservers = ThreadLocal.withInitial { ArrayList<(Any) -> Unit>() }
    private val applyObservers = CopyOnWriteArrayList<(Set<Any>, Snapshot) -> Unit>()
    private val globalWriteObservers = CopyOnWriteArrayList<(Any) -> Unit>()
    private val globalChanges = LinkedHashSet<Any>()
    private val global = GlobalSnapshot()

    /**
     * Compose nests a snapshot taken inside an entered mutable snapshot and merges its writes into
     * that parent on apply. This stub ignores the current snapshot and always makes a top-level
     * one, whose apply goes straight to the apply observers.
     */
    fun takeMutableSnapshot(
      readObserver: ((Any) -> Unit)? = null,
      writeObserver: ((Any) -> Unit)? = null
    ): MutableSnapshot = MutableSnapshot(readObserver, writeObserver)

    fun registerApplyObserver(observer: (Set<Any>, Snapshot) -> Unit): ObserverHandle {
      applyObservers += observer
      return ObserverHandle { applyObservers -= observer }
    }

    fun registerGlobalWriteObserver(observer: (Any) -> Unit): ObserverHandle {
      globalWriteObservers += observer
      return ObserverHandle { globalWriteObservers -= observer }
    }

    /** Sends the writes made outside any snapshot since the last call to the apply observers. */
    fun sendApplyNotifications() {
      val changes = synchronized(globalChanges) { globalChanges.toSet().also { globalChanges.clear() } }
      if (changes.isNotEmpty()) notifyApply(changes, global)
    }

    fun <T> withoutReadObservation(block: () -> T): T {
      val snapshot = current.get() ?: return block()
      val observer = snapshot.readObserver
      snapshot.readObserver = null
      try {
        return block()
      } finally {
        snapshot.readObserver = observer
      }
    }

    /** Runs [block] with [observer] also told of each read made on this thread. */
    internal fun <T> observingReads(observer: (Any) -> Unit, block: () -> T): T {
      val observers = readObservers.get()
      observers += observer
      try {
        return block()
      } finally {
        observers.removeAt(observers.lastIndex)
      }
    }

    internal fun notifyRead(state: Any) {
      readObservers.get().toList().forEach { it(state) }
      current.get()?.readObserver?.invoke(state)
    }

    internal fun notifyWrite(state: Any) {
      val snapshot = current.get()
      if (snapshot != null) {
        snapshot.modified += state
        snapshot.writeObserver?.invoke(state)
      } else {
        synchronized(globalChanges) { globalChanges += state }
        globalWriteObservers.forEach { it(state) }
      }
    }

    internal fun notifyApply(changes: Set<Any>, snapshot: Snapshot) {
      applyObservers.forEach { it(changes, snapshot) }
    }

    internal fun swapCurrent(snapshot: MutableSnapshot?): MutableSnapshot? = current.get().also { current.set(snapshot) }
  }
}

class GlobalSnapshot internal constructor() : Snapshot()

class MutableSnapshot internal constructor(
  internal var readObserver: ((Any) -> Unit)?,
  internal val writeObserver: ((Any) -> Unit)?
) : Snapshot() {
  internal val modified = LinkedHashSet<Any>()
  private var done = false

  fun <T> enter(block: () -> T): T {
    val previous = swapCurrent(this)
    try {
      return block()
    } finally {
      swapCurrent(previous)
    }
  }

  /**
   * Here only a repeat apply or an earlier dispose fails. Compose's apply can also fail when
   * another snapshot wrote the same state, a case this stub never checks for.
   */
  fun apply(): SnapshotApplyResult {
    if (done) return SnapshotApplyResult("snapshot already applied or disposed")
    done = true
    if (modified.isNotEmpty()) notifyApply(modified.toSet(), this)
    return SnapshotApplyResult(null)
  }

  fun dispose() {
    done = true
  }
}
