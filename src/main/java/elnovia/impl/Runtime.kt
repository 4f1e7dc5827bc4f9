package elnovia.impl

import elnovia.ElnoviaContext

/**
 * Does nothing when the context has no elnovia state.
 */
fun RTenterScope(context: ElnoviaContext, key: Int) {
    context.elnoviaState?.enterScope(key)
}

fun RTexitScope(context: ElnoviaContext) {
    context.elnoviaState?.exitScope()
}

/**
 * f must be a Function, or the cast throws.
 */
fun RTclosure(inputs: Array<Any?>, f: Any): Any =
    Closure(inputs, f as Function<*>)
