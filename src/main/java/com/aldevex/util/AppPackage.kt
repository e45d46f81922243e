/*
 * Reports whether the running app's package is neither of the two named packages.
 */
package com.aldevex.util

import android.content.Context

fun isGenericBrandApp(context: Context): Boolean {
    return context.packageName != "com.aldevex.homespotter" && context.packageName != "com.aldevex.crmls"
}
