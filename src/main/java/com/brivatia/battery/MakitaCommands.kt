package com.brivatia.battery

/**
 * Each command is one shared ByteArray, so writing into it changes it for every later caller.
 * Values above 0x7F need toByte() because Kotlin's Byte is signed.
 */
object MakitaCommands {

    // Model-Info lesen
    val MODEL_CMD = byteArrayOf(
        0x01, 0x02, 0x10, 0xCC.toByte(), 0xDC.toByte(), 0x0C
    )

    // Requested device cell info by default
    val READ_DATA_REQUEST = byteArrayOf(
        0x01, 0x04, 0x1D, 0xCC.toByte(), 0xD7.toByte(), 0x00, 0x00, 0xFF.toByte()
    )

    // Enter test mode
    val TESTMODE_CMD = byteArrayOf(
        0x01, 0x03, 0x09, 0x33, 0xD9.toByte(), 0x96.toByte(), 0xA5.toByte()
    )

    // Turn on status LEDs
    val LEDS_ON_CMD = byteArrayOf(
        0x01, 0x02, 0x09, 0x33, 0xDA.toByte(), 0x31.toByte()
    )

    // Turn off status LEDs
    val LEDS_OFF_CMD = byteArrayOf(
        0x01, 0x02, 0x09, 0x33, 0xDA.toByte(), 0x34.toByte()
    )

    // Reset error bits
    val RESET_ERROR_CMD = byteArrayOf(
        0x01, 0x02, 0x09, 0x33, 0xDA.toByte(), 0x04
    )

    // Read message
    val READ_MSG_CMD = byteArrayOf(
        0x01, 0x02, 0x28, 0x33, 0xAA.toByte(), 0x00
    )

    // Request device to send HW Info
    val CHECK_HW_CMD = byteArrayOf(
        0x01, 0x00, 0x0E, 0xAA.toByte()
    )

}
