package elnovia.impl

/**
 * Unchecked cast: a wrong T is not caught here and can fail later where the value is used.
 */
@Suppress("NOTHING_TO_INLINE", "UNCHECKED_CAST")
internal inline fun <T> uncheckedCast(any: Any?): T = any as T
