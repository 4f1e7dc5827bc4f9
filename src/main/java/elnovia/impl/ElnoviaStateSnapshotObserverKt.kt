package elnovia.impl
