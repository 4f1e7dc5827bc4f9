package elnovia.impl

import androidx.compose.runtime.CompositionLocalMap
import elnovia.internal.TraceReader
import elnovia.internal.TraceWriter

/**
 * currentLambda is what ElnoviaState reports as the recompose scope.
 */
class Mutation(val currentLambda: Lambda, val traceReader: TraceReader?, val traceWriter: TraceWriter) {
}

// Kept apart from ElnoviaState.getMutation(): the getter below has the same JVM name.
internal val ElnoviaState.mutation: Mutation
  get() = getMutation()

internal val ElnoviaState.currentCompositionLocalMap: CompositionLocalMap
  get() = getCurrentCompositionLocalMap()
