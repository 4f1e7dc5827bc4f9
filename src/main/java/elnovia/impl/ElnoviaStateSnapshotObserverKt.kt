package elnovia.impl

internal fun schedule(lambda: Lambda, reason: Any?) = lambda.schedule(reason)

internal fun getMutation(elnoviaState: ElnoviaState): Mutation = elnoviaState.getMutation()
