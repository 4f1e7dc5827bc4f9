/*
 * Orders lambdas by their tree position so that the heap and skip can process them parent-first
 * and left-to-right.
 */
package elnovia.impl

class LambdaWithPath(
  val path: IntArray,
  val lambda: Lambda
)

internal const val PARENT_CHILD = 0
internal const val CHILD_PARENT = 1
internal const val EQUAL = 2
internal const val YOUNGER_OLDER = 3
internal const val OLDER_YOUNGER = 4

internal fun resolvePath(lambda: Lambda): LambdaWithPath {
  // path[d] holds the order of the ancestor at depth d, with the lambda's own order as the last
  // entry.
  val path = IntArray(lambda.depth + 1)

  var mc: Lambda? = lambda
  while (mc != null) {
    path[mc.depth] = mc.order
    mc = mc.parent
  }

  return LambdaWithPath(path, lambda)
}

/**
 * Compares lexicographically, and a prefix sorts first. Example: [0,1] < [0,1,0] < [0,2].
 */
fun comparePaths(p1: IntArray, p2: IntArray): Int {
  var i = 0
  while (i < p1.size && i < p2.size) {
    val p1i = p1[i]
    val p2i = p2[i]

    if (p1i == p2i) {
      i++
    } else {
      return p1i.compareTo(p2i)
    }
  }

  // common prefix is equal: the shorter path comes first
  return p1.size.compareTo(p2.size)
}

/**
 * Classifies b relative to a. PARENT_CHILD means a's path is a prefix of b's, so a is an ancestor
 * of b; CHILD_PARENT is the reverse. OLDER_YOUNGER means a comes first, at the first index where
 * the paths differ.
 */
internal fun checkPath(a: LambdaWithPath, b: LambdaWithPath): Int {
  if (a.lambda === b.lambda) {
    return EQUAL
  }

  val aPath = a.path
  val bPath = b.path
  var i = 0
  while (i < aPath.size && i < bPath.size) {
    val aPathI: Int = aPath[i]
    val bPathI: Int = bPath[i]
    if (aPathI < bPathI) {
      return OLDER_YOUNGER
    } else if (aPathI > bPathI) {
      return YOUNGER_OLDER
    }
    i++
  }

  return when {
    i == aPath.size -> {
      PARENT_CHILD
    }
    i == bPath.size -> {
      CHILD_PARENT
    }
    else -> {
      // Two distinct lambdas at the same path cannot be ordered, so this fails.
      error("paths are equal but cells are not! ${aPath.contentToString()} ${bPath.contentToString()}")
    }
  }
}
