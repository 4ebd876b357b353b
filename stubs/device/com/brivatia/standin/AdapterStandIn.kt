/*
 * Stand-in for the hardware (test scope; Robolectric is its host): a USB serial adapter at the far end
 * of the cable with a power-tool battery behind it. Not a rebuilt device: it answers each request on the
 * bulk OUT endpoint with a reply on bulk IN (2 + request[2] bytes) computed from its own state, and
 * plugs itself into Robolectric's UsbManager the way the phone does.
 */
package com.brivatia.standin

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AdapterStandIn(vendorId: Int, productId: Int, private val hardwareId: String, manufacturer: String = "QinHeng") {

    // The battery's state, set by a test or the start.
    var model = "BL1850B"
    var romId = byteArrayOf(21, 6, 15, 0x4C, 0x7A, 0x10, 0x2B, 0x5E) // year, month, day, serial
    var chargeCycles = 123
    var capacityTenths = 50
    var batteryType = 1
    var statusCode = 0
    var lock = 0
    var cellMillivolts = intArrayOf(3950, 3948, 3951, 3949, 3952)
    var temperatureHundredths = intArrayOf(2450, 2510)
    var testMode = false
    var ledsOn = false

    /** Which requests (as hex) the battery answers; the adapter sends all 0xFF for the others. */
    var answering: (String) -> Boolean = { true }
    /** The adapter cuts each reply to this many bytes. */
    var replyLimit = Int.MAX_VALUE
    /** Set while a port holds the adapter's interface. */
    var claimed = false
    /** The adapter fails every control transfer (line settings, DTR, RTS). */
    var refusesControl = false

    /** Every request received, as hex. */
    val requests = mutableListOf<String>()
    private val incoming = ArrayDeque<Byte>()

    val inEndpoint = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val outEndpoint = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val usbInterface = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
        setEndpoints(arrayOf(inEndpoint, outEndpoint))
    }
    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/%03d".format(++deviceCount), vendorId, productId, 0, 0, 0, manufacturer, "USB Serial", "1.0",
        arrayOf(UsbConfiguration(1, "serial", 0x80, 50).apply { setInterfaces(arrayOf(usbInterface)) }),
        null, false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        // Every device built here reports the fixed serial "0001", whereas a real UsbDevice gives
        // the serial number string that the attached device itself reports.
        override fun getSerial(packageName: String) = "0001"
    })

    init {
        adapters += this
    }

    private val usbManager get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)

    fun plugIn(permission: Boolean = true) = apply { shadowOf(usbManager).addOrUpdateUsbDevice(device, permission) }

    fun unplug() = shadowOf(usbManager).removeUsbDevice(device)

    /** Answers a pending permission request as the phone's dialog does. */
    fun answerPermission(granted: Boolean) {
        if (granted) plugIn(true)
        val context = RuntimeEnvironment.getApplication()
        context.sendBroadcast(Intent(PERMISSION_ACTION).setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    fun attachIntent() = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)

    /** Bytes already waiting on bulk IN before a request, as a noisy line leaves them. */
    @Synchronized
    fun sendNoise(vararg bytes: Byte) = incoming.addAll(bytes.toList())

    @Synchronized
    fun receive(request: ByteArray) {
        val hex = request.joinToString("") { "%02X".format(it) }
        requests += hex
        val reply = ByteArray(2 + (request[2].toInt() and 0xFF))
        reply[0] = request[3]
        reply[1] = request[2]
        val answered = answering(hex) && when (hex) {
            "01000EAA" -> write(reply, 2, hardwareId.toByteArray())
            "010210CCDC0C" -> write(reply, 2, model.padEnd(7).toByteArray())
            "01022833AA00" -> message(reply)
            "01041DCCD70000FF" -> liveData(reply)
            "01030933D996A5" -> { testMode = true; state(reply) }
            "01020933DA31" -> testMode && run { ledsOn = true; state(reply) }
            "01020933DA34" -> testMode && run { ledsOn = false; state(reply) }
            "01020933DA04" -> testMode && run { statusCode = 0; lock = 0; state(reply) }
            else -> false
        }
        if (!answered) reply.fill(0xFF.toByte())
        incoming.addAll(reply.take(replyLimit))
    }

    @Synchronized
    fun send(buffer: ByteArray, length: Int): Int {
        if (incoming.isEmpty()) return -1
        var count = 0
        while (count < length && incoming.isNotEmpty()) buffer[count++] = incoming.removeFirst()
        return count
    }

    private fun message(reply: ByteArray): Boolean {
        write(reply, 2, romId)
        reply[21] = nibbleSwap(batteryType)
        reply[26] = nibbleSwap(capacityTenths)
        reply[29] = statusCode.toByte()
        reply[30] = (lock and 0x0F).toByte()
        reply[36] = nibbleSwap(chargeCycles shr 8)
        reply[37] = nibbleSwap(chargeCycles)
        return true
    }

    private fun liveData(reply: ByteArray): Boolean {
        val values = listOf(cellMillivolts.sum()) + cellMillivolts.toList() + listOf(0) + temperatureHundredths.toList()
        values.forEachIndexed { index, value ->
            reply[2 + 2 * index] = value.toByte()
            reply[3 + 2 * index] = (value shr 8).toByte()
        }
        return true
    }

    private fun state(reply: ByteArray) =
        write(reply, 2, byteArrayOf(if (testMode) 1 else 0, if (ledsOn) 1 else 0, statusCode.toByte(), lock.toByte()))

    private fun write(reply: ByteArray, offset: Int, bytes: ByteArray): Boolean {
        bytes.copyInto(reply, offset, 0, minOf(bytes.size, reply.size - offset))
        return true
    }

    private fun nibbleSwap(value: Int) = (((value and 0x0F) shl 4) or ((value and 0xF0) shr 4)).toByte()

    companion object {
        const val HARDWARE_ID = "MKT-PRO-8812-X"
        private const val PERMISSION_ACTION = "com.openbatteryinformation.USB_PERMISSION"
        private var deviceCount = 0
        private val adapters = mutableListOf<AdapterStandIn>()

        fun supported() = AdapterStandIn(0x1A86, 0x7523, HARDWARE_ID)
        fun unsupported() = AdapterStandIn(0x0403, 0x6001, "GEN-SER-0042-B", "FTDI")
        fun unknownVendor() = AdapterStandIn(0x1234, 0x5678, HARDWARE_ID, "Acme")

        fun at(endpoint: UsbEndpoint) = adapters.find { it.inEndpoint === endpoint || it.outEndpoint === endpoint }
        fun at(usbInterface: UsbInterface) = adapters.find { it.usbInterface === usbInterface }

        fun reset() {
            adapters.clear()
            deviceCount = 0
        }
    }
}
