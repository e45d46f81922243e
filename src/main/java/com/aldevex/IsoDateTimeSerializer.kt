package com.aldevex

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

/**
 * The 'Z' is a literal, so the time is written in the device's zone while still carrying a Z
 * suffix.
 */
@SuppressLint("SimpleDateFormat")
class IsoDateTimeSerializer: DateSerializer(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
