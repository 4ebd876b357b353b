/*
 * Reads data from a battery and controls it over a UsbInterface, sending each command with a text
 * label through request and decoding the returned bytes into display strings. readStaticData
 * parses the identification block and then calls getModel, which sends a second request.
 * readBatteryData decodes little-endian 16-bit readings. The LED and reset methods send the
 * test-mode command before their own command. A reply that is too short yields an unfilled
 * BatteryData, and only verifyHardware and getModel catch exceptions.
 */
package com.brivatia.battery

import com.brivatia.usb.UsbInterface

class MakitaLxtModule(private val usbInterface: UsbInterface) {

    companion object {
        private const val HW_REVISION_ID = "MKT-PRO-8812-X"
    }

    fun verifyHardware(): Boolean {
        return try {
            val response = usbInterface.request(MakitaCommands.CHECK_HW_CMD, "VERIFY_HW")
            // The reply needs a 0xAA first byte and at least 16 bytes, because bytes 2 to 15 (14
            // bytes) are read as the hardware id.
            if (response.size < 16 || response[0] != 0xAA.toByte()) {
                return false
            }
            val hardwareId = response.sliceArray(2..15).toString(Charsets.UTF_8)
            hardwareId == HW_REVISION_ID
        } catch (e: Exception) {
            false
        }
    }

    fun getModel(): String {
        return try {
            val response = usbInterface.request(MakitaCommands.MODEL_CMD, "MODEL")
            // Bytes 2 to 8 hold the seven-byte model text, so at least 9 bytes are needed.
            if (response.size < 9) return "—"
            response.sliceArray(2..8).toString(Charsets.UTF_8).trim()
        } catch (e: Exception) {
            "Ошибка"
        }
    }

    fun readStaticData(): BatteryData {
        val data = BatteryData()
        val response = usbInterface.request(MakitaCommands.READ_MSG_CMD, "STATIC")
        if (response.size < 42) return data

        data.romId = response.sliceArray(2..9).joinToString("") { "%02X".format(it) }
        data.batteryMessage = response.sliceArray(10..41).joinToString("") { "%02X".format(it) }
        // Example: bytes 36=0x21 and 37=0x43 swap to 0x12 and 0x34, giving 0x1234, which is masked
        // to 12 bits as 0x234 = 564.
        data.chargeCycles = ((nibbleSwap(response[37]) or (nibbleSwap(response[36]) shl 8)) and 0xFFF).toString()
        data.status = if ((response[30].toInt() and 0x0F) > 0) "ЗАБЛОКИРОВАНА" else "ИСПРАВНА"
        data.statusCode = "%02X".format(response[29])
        // Reuses ROM id bytes 2 to 4 in reverse order as unsigned decimals.
        data.productionDate = "%02d.%02d.20%02d".format(
            response[4].toInt() and 0xFF,
            response[3].toInt() and 0xFF,
            response[2].toInt() and 0xFF
        )
        // Example: 0x05 swaps to 0x50 = 80, shown as 8.0.
        data.capacity = "%.1f Ач".format(nibbleSwap(response[26]) / 10.0)
        val battType = nibbleSwap(response[21])
        data.batteryType = if (battType == 1) "LXT (Li-ion)" else battType.toString()
        data.model = getModel()
        return data
    }

    fun readBatteryData(): BatteryData {
        val data = BatteryData()
        val response = usbInterface.request(MakitaCommands.READ_DATA_REQUEST, "DATA")
        if (response.size < 20) return data

        // Little-endian: bytes 0x10, 0x0E give 0x0E10 = 3600, which is shown as 3.600 V.
        fun getUint16(offset: Int): Int {
            return (response[offset].toInt() and 0xFF) or
                   ((response[offset + 1].toInt() and 0xFF) shl 8)
        }

        val totalV = getUint16(2) / 1000.0
        val cellV = listOf(
            getUint16(4) / 1000.0,
            getUint16(6) / 1000.0,
            getUint16(8) / 1000.0,
            getUint16(10) / 1000.0,
            getUint16(12) / 1000.0
        )
        // The list always has five entries, so max and min are not null.
        val diffV = cellV.maxOrNull()!! - cellV.minOrNull()!!
        // Temperatures are in hundredths of a degree. The highest index read is 19, which is why
        // 20 bytes are required.
        val t1 = getUint16(16) / 100.0
        val t2 = getUint16(18) / 100.0

        data.totalVoltage = "%.3f В".format(totalV)
        data.cellVoltage1 = "%.3f В".format(cellV[0])
        data.cellVoltage2 = "%.3f В".format(cellV[1])
        data.cellVoltage3 = "%.3f В".format(cellV[2])
        data.cellVoltage4 = "%.3f В".format(cellV[3])
        data.cellVoltage5 = "%.3f В".format(cellV[4])
        data.voltageDifference = "%.3f В".format(diffV)
        data.temperatureSensor1 = "%.1f °C".format(t1)
        data.temperatureSensor2 = "%.1f °C".format(t2)

        return data
    }

    fun turnLedsOn() {
        // Test mode is sent before each LED or reset command.
        usbInterface.request(MakitaCommands.TESTMODE_CMD, "TESTMODE")
        usbInterface.request(MakitaCommands.LEDS_ON_CMD, "LEDS_ON")
    }

    fun turnLedsOff() {
        usbInterface.request(MakitaCommands.TESTMODE_CMD, "TESTMODE")
        usbInterface.request(MakitaCommands.LEDS_OFF_CMD, "LEDS_OFF")
    }

    fun resetErrors() {
        usbInterface.request(MakitaCommands.TESTMODE_CMD, "TESTMODE")
        usbInterface.request(MakitaCommands.RESET_ERROR_CMD, "RESET")
    }

    /**
     * Swaps the two 4-bit halves of the unsigned byte, so 0xA5 becomes 0x5A = 90. The result is
     * always 0 to 255.
     */
    private fun nibbleSwap(value: Byte): Int {
        val low = value.toInt() and 0x0F
        val high = (value.toInt() and 0xF0) ushr 4
        return (low shl 4) or high
    }
}
