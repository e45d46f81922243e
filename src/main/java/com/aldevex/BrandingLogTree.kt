/*
 * Local debug logging whose tags add the calling method and line, for example "Foo.bar:42".
 */
package com.aldevex

import timber.log.Timber

internal class BrandingLogTree : Timber.DebugTree() {
    override fun createStackElementTag(element: StackTraceElement): String? {
        return super.createStackElementTag(element) + "." + element.methodName + ":" + element.lineNumber
    }
}
