package info

/** Which value of the app a library version reports: 20 target SDK, 21 min SDK, 22 form factor, else installer. */
class InfoExtractor(val type: Int)
