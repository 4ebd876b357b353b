/*
 * Holds one battery's readings as mutable text fields, numbers included, each defaulting to an
 * empty string so a caller can set them one at a time.
 */
package com.brivatia.battery

/**
 * As a data class, equals, hashCode and toString cover all eighteen fields, and copy() yields a
 * changed duplicate.
 */
data class BatteryData(
    var model: String = "",
    var chargeCycles: String = "",
    var status: String = "",
    var statusCode: String = "",
    var totalVoltage: String = "",
    var cellVoltage1: String = "",
    var cellVoltage2: String = "",
    var cellVoltage3: String = "",
    var cellVoltage4: String = "",
    var cellVoltage5: String = "",
    var voltageDifference: String = "",
    var temperatureSensor1: String = "",
    var temperatureSensor2: String = "",
    var romId: String = "",
    var productionDate: String = "",
    var batteryMessage: String = "",
    var capacity: String = "",
    var batteryType: String = ""
)
