package elnovia.impl

import elnovia.internal.TraceReader
import elnovia.internal.TraceWriter

/**
 * currentLambda is what ElnoviaState reports as the recompose scope.
 */
class Mutation(val currentLambda: Lambda, val traceReader: TraceReader?, val traceWriter: TraceWriter)
