package results

/** The result of a call that returns nothing. */
enum class UnitValue { INSTANCE }
