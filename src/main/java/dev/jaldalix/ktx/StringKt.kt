package dev.jaldalix.ktx

/**
 * Cuts the string to [maxLength] characters, the last one being an ellipsis, once it reaches that length.
 */
fun String.ellipsize(maxLength: Int): String {
    // A length equal to maxLength is also cut: "abcd".ellipsize(4) gives "abc…".
    return if (length >= maxLength) substring(0, maxLength - 1) + "\u2026" else this
}
