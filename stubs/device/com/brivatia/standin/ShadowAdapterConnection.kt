/*
 * Part of the hardware stand-in (test scope): a Robolectric shadow of UsbDeviceConnection that puts the
 * plugged AdapterStandIn at the far end of the cable, and one of UsbDevice that numbers devices from
 * their bus path as the phone does. Registered in robolectric.properties.
 */
package com.brivatia.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowAdapterConnection : ShadowUsbDeviceConnection() {

    private var adapter: AdapterStandIn? = null

    @Implementation
    override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean {
        adapter = AdapterStandIn.at(usbInterface)?.apply { claimed = true }
        return true
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        if (adapter?.refusesControl == true) -1 else length

    @Implementation
    override fun releaseInterface(usbInterface: UsbInterface): Boolean {
        AdapterStandIn.at(usbInterface)?.claimed = false
        return true
    }

    /** OUT: the adapter takes the bytes as a request. IN: what the adapter has sent, -1 when nothing came. */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val adapter = AdapterStandIn.at(endpoint) ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return adapter.send(buffer, length)
        adapter.receive(buffer.copyOf(length))
        return length
    }

    companion object {
        @JvmStatic
        @Resetter
        fun reset() = AdapterStandIn.reset()
    }
}

@Implements(UsbDevice::class)
class ShadowStandInUsbDevice {
    companion object {
        /** /dev/bus/usb/BBB/DDD gives BBB * 1000 + DDD. */
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int = name.split('/').takeLast(2).let { (bus, device) -> bus.toInt() * 1000 + device.toInt() }
    }
}
