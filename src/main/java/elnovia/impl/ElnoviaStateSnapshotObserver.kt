/*
 * Tracks which Lambda objects read which snapshot state objects, and invalidates or schedules
 * those lambdas when the states change. Reads made inside withObservedMutableSnapshot go through
 * recordRead, which keeps two links: a per-lambda map from each state to the epoch of its last
 * read, and a per-state set of dependant lambdas. Writes inside that snapshot, and changes applied
 * to the global snapshot, then walk those sets. Derived states also record their dependencies and
 * their current value, so a dependency change invalidates readers only when the derived value
 * actually differs. All shared bookkeeping is guarded by readObservationsLock, and close
 * unregisters the apply observer.
 */
package elnovia.impl

import androidx.compose.runtime.DerivedState
import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.State
import androidx.compose.runtime.collection.IdentityScopeMap
import androidx.compose.runtime.createSynchronizedObject
import androidx.compose.runtime.observeDerivedStateRecalculations
import androidx.compose.runtime.snapshots.GlobalSnapshot
import androidx.compose.runtime.snapshots.ReferenceHolder
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.structuralEqualityPolicy
import org.jetbrains.annotations.TestOnly

internal class ElnoviaStateSnapshotObserver(private val elnoviaState: ElnoviaState) : AutoCloseable {

    /**
     * Handles only applies to the global snapshot. For each changed object, it first finds the
     * derived states that depend on it. Each one's current value is compared with the value
     * recorded at read time, using structural equality when the state has no policy. Its readers
     * are invalidated only if the two values are not equivalent.
     */
    private val applyObserver: (Set<Any>, Snapshot) -> Unit = { applied, snapshot ->
        if (snapshot is GlobalSnapshot) {
            synchronized(readObservationsLock) {
                applied.forEach { changed ->
                    @Suppress("UNCHECKED_CAST")
                    val value = changed as ReferenceHolder<MutableSet<Lambda>?>
                    if (dependencyToDerivedStates.contains(value)) {
                        dependencyToDerivedStates.forEachScopeOf(value) { derivedState ->
                            @Suppress("UNCHECKED_CAST")
                            derivedState as DerivedState<Any?>
                            val recordedValue = recordedDerivedStateValues[derivedState]
                            val policy = derivedState.policy ?: structuralEqualityPolicy()
                            if (!policy.equivalent(derivedState.currentValue, recordedValue))
                                (derivedState.reference as Set<*>?)?.forEach { (it as Lambda).invalidate(derivedState) }
                        }
                    }

                    // Derived states are skipped here because their readers were already handled
                    // through their dependencies above.
                    if (value !is DerivedState<*>) {
                        value.reference?.forEach { it.invalidate(value) }
                    }
                }
            }
        }
    }

    private val readObservationsLock = createSynchronizedObject()
    private val applyUnsubscribe = Snapshot.registerApplyObserver(applyObserver)

    private val readObserver: (Any) -> Unit = { state ->
        synchronized(readObservationsLock) {
            @Suppress("UNCHECKED_CAST")
            state as ReferenceHolder<MutableSet<Lambda>?>
            recordRead(state)
        }
    }

    /**
     * Dependants are scheduled only when the state's safeToScheduleRightAwayEpoch equals the
     * current elnovia epoch. Otherwise they are invalidated. For example, state epoch 5 with
     * elnovia epoch 5 schedules. State epoch 4, or any state that is not a
     * SnapshotMutableStateImpl, invalidates.
     */
    private val writeObserver: (Any) -> Unit = { state ->
        @Suppress("UNCHECKED_CAST")
        state as ReferenceHolder<MutableSet<Lambda>?>
        synchronized(readObservationsLock) {
            state.reference?.let { dependants ->
                val safeToScheduleRightAwayEpoch = (state as? SnapshotMutableStateImpl<*>)?.safeToScheduleRightAwayEpoch
                val elnoviaEpoch = elnoviaState.epoch
                if (safeToScheduleRightAwayEpoch == null || safeToScheduleRightAwayEpoch != elnoviaEpoch) {
                    for (dependant in dependants) {
                        dependant.invalidate(state)
                    }
                } else {
                    for (dependant in dependants) {
                        dependant.schedule(state)
                    }
                }
            }
        }
    }


    /**
     * These act as a nesting counter for derived-state recalculation, which lets recordRead ignore
     * reads made while a derived state recomputes.
     */
    private val derivedStateEnterObserver: (State<*>) -> Unit = { derivedStateLambdaCount += 1 }
    private val derivedStateExitObserver: (State<*>) -> Unit = { derivedStateLambdaCount -= 1 }
    /**
     * Runs block in a fresh mutable snapshot with both observers attached, then applies it. check
     * throws if the apply failed, and the snapshot is disposed either way.
     */
    fun withObservedMutableSnapshot(block: () -> Unit) {
        val snapshot = Snapshot.takeMutableSnapshot(readObserver, writeObserver)
        try {
            snapshot.enter {
                observeDerivedStateRecalculations(derivedStateEnterObserver, derivedStateExitObserver, block)
            }
            val result = snapshot.apply()
            result.check()
        } finally {
            snapshot.dispose()
        }
    }

    private fun recordRead(value: ReferenceHolder<MutableSet<Lambda>?>) {
        // skip reads made while a derived state is being recalculated
        if (derivedStateLambdaCount > 0) return

        val currentLambda = elnoviaState.mutation.currentLambda

        if (currentLambda.reference == null) currentLambda.reference = hashMapOf()
        // put returns the epoch of this lambda's previous read of the value, or null if it has
        // never read it.
        val prevLatestReadEpoch = currentLambda.reference!!.put(value, elnoviaState.epoch)
        val currentEpoch = elnoviaState.epoch
        // A derived state's dependencies are registered at most once per epoch per lambda. The
        // dependencies array ends at its first null.
        if (value is DerivedState<*> && (prevLatestReadEpoch == null || prevLatestReadEpoch != currentEpoch)) {
            for (dependency in value.dependencies) {
                if (dependency == null) break
                dependencyToDerivedStates.add(dependency, value)
            }
            recordedDerivedStateValues[value] = value.currentValue
        }

        // A lambda joins a state's dependant set only on its first read, because later reads find
        // the entry already present in its map.
        if (prevLatestReadEpoch == null) {
            // first time we read that value can add it as a dependency
            if (value.reference == null) value.reference = hashSetOf()
            value.reference!!.add(currentLambda)
        }
    }

    /**
     * Drops the states the current lambda did not read during the current epoch and detaches the
     * lambda from them. For example, with the map {a:3, b:5} and epoch 5, only a is removed.
     */
    fun clearObsoleteStateReadsForCurrentLambda() {
        val currentLambda = elnoviaState.mutation.currentLambda
        val currentEpoch = elnoviaState.epoch
        synchronized(readObservationsLock) {
            currentLambda.reference?.let {
                it.entries.removeAll { (value, latestReadEpoch) ->
                    val willRemove = latestReadEpoch != currentEpoch
                    @Suppress("UNCHECKED_CAST")
                    if (willRemove) removeObservation(currentLambda, value as ReferenceHolder<MutableSet<Lambda>?>)
                    willRemove
                }
            }
        }
    }

    /**
     * Detaches the lambda from every state it read, but leaves the lambda's own map untouched.
     */
    fun clearStateReadsForLambda(lambda: Lambda) {
        synchronized(readObservationsLock) {
            lambda.reference?.let {
                for ((value, _) in it) {
                    // remove the observation of the value (i.e. remove it from the value.reference set)
                    @Suppress("UNCHECKED_CAST")
                    removeObservation(lambda, value as ReferenceHolder<MutableSet<Lambda>?>)
                }
            }
        }
    }

    private fun removeObservation(lambda: Lambda, value: ReferenceHolder<MutableSet<Lambda>?>) {
        value.reference?.remove(lambda)
        // Once a derived state has no readers left, its dependency mapping and recorded value are
        // dropped.
        if (value is DerivedState<*> && value.reference.isNullOrEmpty()) {
            dependencyToDerivedStates.removeScope(value)
            recordedDerivedStateValues.remove(value)
        }
    }

    override fun close() {
        applyUnsubscribe.dispose()
    }

    @TestOnly
    fun notifyChanges(changes: Set<ReferenceHolder<MutableSet<Lambda>?>>, snapshot: Snapshot) =
        applyObserver(changes, snapshot)

    private var derivedStateLambdaCount: Int = 0
    private val dependencyToDerivedStates = IdentityScopeMap<DerivedState<*>>()
    private val recordedDerivedStateValues = hashMapOf<DerivedState<*>, Any?>()

    /**
     * Resets only the derived-state bookkeeping. Per-lambda read maps and per-state dependant sets
     * stay as they are.
     */
    fun clear() {
        synchronized(readObservationsLock) {
            dependencyToDerivedStates.clear()
            recordedDerivedStateValues.clear()
        }
    }
}
