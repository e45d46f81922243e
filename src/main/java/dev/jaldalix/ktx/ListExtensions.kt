package dev.jaldalix.ktx

/**
 * Replaces the contents of this collection with those of [collection]; does nothing when both are the same instance.
 */
fun <T> MutableCollection<T>.replaceContents(collection: Collection<T>) {
    // Without this check, clear() would empty both and addAll would add nothing.
    if (collection === this) return

    this.clear()
    this.addAll(collection)
}
