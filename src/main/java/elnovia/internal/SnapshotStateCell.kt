/*
 * Backs a cell with a snapshot state, so reading value is observed like any other state read, and
 * writes go through the state's setter. A failure is stored as a private Poison in place of a
 * value. The getter rethrows it on every read until a later setValue replaces it.
 */
package elnovia.internal

import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.mutableStateOf
import elnovia.CallbackInterceptor
import elnovia.Cell
import elnovia.UpdateQueue
import elnovia.impl.ElnoviaState
import elnovia.impl.uncheckedCast

/**
 * A [Cell] over a snapshot state: readers of [value] are observed like readers of any state, and
 * a poisoned cell throws its failure to them.
 */
internal class SnapshotStateCell<T>(private val state: SnapshotMutableStateImpl<Any?>) : Cell<T> {
    private class Poison(val failure: Throwable)

    override val value: T
        get() {
            val current = state.value
            if (current is Poison) throw current.failure
            return uncheckedCast(current)
        }

    /** Written during a pass: the state's readers are scheduled in this same update. */
    fun setValue(elnoviaState: ElnoviaState, value: T) {
        // The epoch is set before the write because the setter reports the write at once.
        state.safeToScheduleRightAwayEpoch = elnoviaState.epoch
        state.value = value
    }

    fun poison(failure: Throwable) {
        // Poison has no equals of its own, so every poisoning differs from the stored value under
        // the equality policy and is reported as a write.
        state.value = Poison(failure)
    }

    companion object {
        fun <T> empty(updateQueue: UpdateQueue, callbackInterceptor: CallbackInterceptor): SnapshotStateCell<T> =
            SnapshotStateCell(mutableStateOf(null))
    }
}
