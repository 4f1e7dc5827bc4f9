package elnovia.impl

/**
 * path[d] is the order of the ancestor at depth d. The last entry is the lambda's own order.
 */
class LambdaWithPath(
  val path: IntArray,
  val lambda: Lambda
)
