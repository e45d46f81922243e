/*
 * Capitalizes each space-separated word, and runs of spaces stay as they were.
 */
package dev.jaldalix.ktx

fun String.capitalizeWords(): String {
    return split(" ").joinToString(" ") { it.capitalize() }
}
