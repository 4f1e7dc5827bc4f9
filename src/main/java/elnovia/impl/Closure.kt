/*
 * Gives a block a value that compares by the block's class and its captured inputs, and holds the
 * unchecked cast used to call such untyped blocks.
 */
package elnovia.impl

/**
 * Unchecked cast: a wrong T is not caught here and can fail later where the value is used.
 */
@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
internal inline fun <T> uncheckedCast(any: Any?): T = any as T

/**
 * A block with the inputs it was made from. Two closures are equal when their functions are of
 * the same class and their inputs are equal by content, so a lambda handed an equal one is
 * skipped.
 */
internal class Closure(val inputs: Array<Any?>, val f: Function<*>) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = uncheckedCast<(Any?) -> Any?>(f)(p1)

  /**
   * Two closures over the same lambda expression with inputs arrayOf("x") are equal; changing the
   * input to "y" makes them differ, and the lambda runs again.
   */
  override fun equals(other: Any?): Boolean =
    other is Closure && other.f.javaClass == f.javaClass && other.inputs.contentEquals(inputs)

  override fun hashCode(): Int = 31 * f.javaClass.hashCode() + inputs.contentHashCode()
}
