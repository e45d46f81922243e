/*
 * Dates in day/month/year form with milliseconds, using the formatter's default time zone.
 */
package com.aldevex

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat")
class SlashDateTimeSerializer: DateSerializer(SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS"))
