package results

/** The one value that a callback receives: a result, or a failures.Failure. */
class ResultBox(val value: Any?)
