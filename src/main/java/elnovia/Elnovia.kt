/*
 * Declares what a caller sees of elnovia: a running tree that is updated and destroyed, the queues
 * the caller supplies for scheduling, the key type used in bindings, and small holders of values.
 * ID wraps an Int. Its NULL is built on the internal null id, and fresh values come from one
 * counter shared by the whole process. ArrayValue and Cell.Constant wrap values so they can be
 * compared or read.
 */
package elnovia

import elnovia.internal.NULL_ID
import java.util.concurrent.atomic.AtomicInteger

/** A running tree, as returned by [elnovia]. */
public interface Elnovia {
  /** Re-runs the lambdas whose reads changed since the last pass; does nothing when none did. */
  public fun update()

  /** Forgets the whole tree and stops observing state. */
  public fun destroy()
}

/** Where elnovia queues its scheduling work; the caller implements it. */
public interface UpdateQueue {
  public fun enqueue(update: () -> Unit)
}

public interface DrainableUpdateQueue : UpdateQueue {
  /** Runs the queued updates, then [block], then the updates that [block] queued. */
  public fun withDrainedUpdates(block: () -> Unit)
}

/** Marks the calls that add no scope of their own to the trace. */
public annotation class OptOutFromScopes

/** A key of [elnovia.internal.Bindings]; a key is an object of it. */
public interface ElnoviaKey<T>

@JvmInline
public value class ID(public val value: Int) {
  public companion object {
    public val NULL: ID = ID(NULL_ID)
    private val counter = AtomicInteger()

    /**
     * getAndIncrement gives each value once, starting at 0, even when called from several threads;
     * past Int.MAX_VALUE the counter wraps to negative numbers.
     */
    public fun nextIdDoNotUse(): Int = counter.getAndIncrement()
  }
}

public class Storage<T>(public var value: T?)

/** An array compared by its content. */
public class ArrayValue(public val array: Array<out Any?>) {
  /**
   * contentEquals compares elements with equals, so two distinct arrays holding 1 and "a" give
   * equal ArrayValues; an array nested inside is compared by identity.
   */
  override fun equals(other: Any?): Boolean = other is ArrayValue && array.contentEquals(other.array)
  override fun hashCode(): Int = array.contentHashCode()
}

public interface Cell<out T> {
  public val value: T

  public class Constant<T>(override val value: T) : Cell<T>
}
