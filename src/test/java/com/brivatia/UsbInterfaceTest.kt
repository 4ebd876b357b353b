/*
 * Exercises UsbInterface directly against an AdapterStandIn, without the activity: connect and
 * port setup, one framed request and reply, and the failure messages and retries of request.
 */
package com.brivatia

import com.brivatia.battery.MakitaCommands
import com.brivatia.standin.AdapterStandIn
import com.brivatia.usb.UsbInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsbInterfaceTest {

    private val adapter = AdapterStandIn.supported().plugIn()
    private val usb = UsbInterface(RuntimeEnvironment.getApplication())

    /**
     * Runs one hardware-check request that is expected to throw and returns the exception's
     * message.
     */
    private fun failure() = assertThrows(Exception::class.java) { usb.request(MakitaCommands.CHECK_HW_CMD) }.message

    @Test
    fun requestDrainsStaleBytesAndReadsTheFramedReply() {
        assertTrue(usb.connect(adapter.device))
        // Bytes queued before the request must be dropped, or the reply would start with 0x55; the
        // 16-byte reply is 2 header bytes plus 14 of hardware ID.
        adapter.sendNoise(0x55, 0x66, 0x77)
        val reply = usb.request(MakitaCommands.CHECK_HW_CMD)
        assertEquals(16, reply.size)
        assertEquals(0xAA.toByte(), reply[0])
        assertEquals(AdapterStandIn.HARDWARE_ID, String(reply, 2, 14))
    }

    @Test
    fun failedSetupClosesTheOpenedPort() {
        adapter.refusesControl = true
        // A refused control transfer makes connect fail, and the opened port is released.
        assertFalse(usb.connect(adapter.device))
        assertFalse(adapter.claimed)
        assertFalse(usb.isConnected())
    }

    @Test
    fun requestFailsWithoutPortAndAfterThreeTries() {
        assertEquals("Нет подключения", failure())
        assertEquals(0, adapter.requests.size)

        usb.connect(adapter.device)
        adapter.answering = { false }
        assertEquals("Батарея не отвечает", failure())
        // Each of the three tries sends the request again.
        assertEquals(3, adapter.requests.size)

        adapter.answering = { true }
        adapter.replyLimit = 10
        // Ten bytes are fewer than the 16 expected, so every try times out; three more tries bring
        // the count to six requests.
        assertEquals("Таймаут чтения", failure())
        assertEquals(6, adapter.requests.size)
    }
}
