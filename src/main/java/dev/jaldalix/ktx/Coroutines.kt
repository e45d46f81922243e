/*
 * Runs a non-suspending lambda on the Main, IO or Default dispatcher through withContext,
 * suspending the caller until the lambda returns and then returning its result. The receiver
 * overloads hand the receiver to the lambda, and the others hand it the scope that withContext
 * creates.
 */
package dev.jaldalix.ktx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T, R> T.onMain(block: (value: T) -> R): R {
    return withContext(Dispatchers.Main) { block(this@onMain) }
}

suspend fun <T, R> T.onIO(block: (value: T) -> R): R {
    return withContext(Dispatchers.IO) { block(this@onIO) }
}

suspend fun <T, R> T.onDefault(block: (value: T) -> R): R {
    return withContext(Dispatchers.Default) { block(this@onDefault) }
}

/**
 * Overloads without a receiver pass the withContext CoroutineScope itself into the block.
 */
suspend fun <T> onMain(block: (scope: CoroutineScope) -> T): T {
    return withContext(Dispatchers.Main) { block(this) }
}

suspend fun <T> onDefault(block: (scope: CoroutineScope) -> T): T {
    return withContext(Dispatchers.Default) { block(this) }
}

suspend fun <T> onIO(block: (scope: CoroutineScope) -> T): T {
    return withContext(Dispatchers.IO) { block(this) }
}
