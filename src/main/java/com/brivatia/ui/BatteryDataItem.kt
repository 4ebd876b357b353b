/*
 * Immutable row model holding a parameter label and its displayed text value.
 */
package com.brivatia.ui

data class BatteryDataItem(
    val parameter: String,
    val value: String
)
