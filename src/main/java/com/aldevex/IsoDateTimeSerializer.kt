package com.aldevex

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * The 'Z' is a literal, so the formatter's zone is set to UTC to match the Z
 * suffix.
 */
@SuppressLint("SimpleDateFormat")
class IsoDateTimeSerializer: DateSerializer(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") })
