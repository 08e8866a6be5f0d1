package credentials

import callbacks.ResultCallback

/** Hands each result on to [delegate]. */
class CallbackWrapper(val delegate: ResultCallback) : ResultCallback by delegate
