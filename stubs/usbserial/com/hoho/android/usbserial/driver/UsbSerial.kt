/*
 * Stand-in for the serial library usb-serial-for-android (com.hoho.android.usbserial), which no
 * registry here serves. It holds only the members that UsbInterface calls, written from those calls,
 * and does the work over android.hardware.usb: bulk transfers for the data, CDC-style control
 * transfers for the line settings, DTR and RTS. It knows nothing of batteries.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException

/** Finds a driver for the serial adapters that the app knows: 1A86:7523, 0403:6001 and vendor 2341. */
class UsbSerialProber {

    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        val known = KNOWN_ADAPTERS.any { (vendorId, productId) ->
            device.vendorId == vendorId && (productId == null || device.productId == productId)
        }
        return if (known) UsbSerialDriver(device) else null
    }

    companion object {
        /**
         * Only these three IDs are probed, while the library's default prober recognises many more
         * adapters.
         */
        private val KNOWN_ADAPTERS = listOf(0x1A86 to 0x7523, 0x0403 to 0x6001, 0x2341 to null)

        fun getDefaultProber() = UsbSerialProber()
    }
}

/** One adapter with one serial port on its first interface. */
class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}

class UsbSerialPort(private val device: UsbDevice) {

    private var connection: UsbDeviceConnection? = null
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null
    private var dtr = false
    private var rts = false

    val isOpen: Boolean get() = connection != null

    /** Claims the first interface and takes its bulk IN and OUT endpoints. */
    fun open(connection: UsbDeviceConnection) {
        val usbInterface = device.getInterface(0)
        if (!connection.claimInterface(usbInterface, true)) throw IOException("Could not claim interface")
        for (index in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (endpoint.direction == UsbConstants.USB_DIR_IN) readEndpoint = endpoint else writeEndpoint = endpoint
        }
        if (readEndpoint == null || writeEndpoint == null) {
            connection.releaseInterface(usbInterface)
            throw IOException("No bulk endpoints")
        }
        this.connection = connection
    }

    fun close() {
        val connection = connection ?: return
        connection.releaseInterface(device.getInterface(0))
        connection.close()
        this.connection = null
    }

    /** Sends the line coding: baud rate (little-endian), stop bits, parity, data bits. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val lineCoding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopBits.toByte(), parity.toByte(), dataBits.toByte()
        )
        // Every adapter gets the CDC SET_LINE_CODING request here, whereas the library's drivers
        // for 1A86:7523 and 0403:6001 use their own vendor requests.
        control(SET_LINE_CODING, 0, lineCoding)
    }

    fun setDTR(value: Boolean) {
        dtr = value
        sendControlLines()
    }

    fun setRTS(value: Boolean) {
        rts = value
        sendControlLines()
    }

    private fun sendControlLines() = control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    /** Waits at most timeoutMs for bytes from the adapter; returns how many came, 0 when none did. */
    fun read(buffer: ByteArray, timeoutMs: Int): Int {
        val connection = connection ?: throw IOException("Port not open")
        return connection.bulkTransfer(readEndpoint, buffer, buffer.size, timeoutMs).coerceAtLeast(0)
    }

    fun write(bytes: ByteArray, timeoutMs: Int) {
        val connection = connection ?: throw IOException("Port not open")
        val written = connection.bulkTransfer(writeEndpoint, bytes, bytes.size, timeoutMs)
        if (written < bytes.size) throw IOException("Write failed: $written of ${bytes.size} bytes")
    }

    private fun control(request: Int, value: Int, data: ByteArray?) {
        val connection = connection ?: throw IOException("Port not open")
        val index = device.getInterface(0).id
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, index, data, data?.size ?: 0, 1000) < 0) {
            throw IOException("Control transfer 0x${request.toString(16)} failed")
        }
    }

    companion object {
        /** Values as the line coding carries them. */
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0

        private const val REQUEST_TYPE_CLASS_INTERFACE = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
    }
}
