package dev.jaldalix.ktx.once

open class OneShot<out T>(
    private val value: T
) {
    private var taken = false

    /**
     * Returns the value on the first call and null on every later one.
     */
    fun take(): T? {
        // A null value makes the first call look the same as later ones.
        return if (taken) {
            null
        } else {
            taken = true
            value
        }
    }

    /**
     * Returns the value whether or not it has been taken.
     */
    fun peekContent(): T = value
}
