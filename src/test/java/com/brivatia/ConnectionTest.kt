/*
 * Checks how MainActivity finds, connects to and lets go of USB serial adapters: the port list at
 * start-up and on refresh, the permission round trip, the hardware check on connect, refusal of
 * devices it cannot use, connecting on an attach intent, and cleanup when the activity is
 * destroyed. AdapterStandIn devices are plugged into Robolectric's UsbManager before or after
 * Screen.launch, depending on whether the test needs them listed at start-up. Each test reads the
 * result from the connect button, the battery buttons, the snackbar, the log and the adapter's own
 * request list and claimed flag.
 */
package com.brivatia

import android.graphics.Color
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivatia.standin.AdapterStandIn
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    /**
     * Connected state is read from the five battery buttons, which must all agree: single() throws
     * if some are enabled and others not. The connect button's label is asserted to match that
     * state, so a mismatch also fails here.
     */
    private fun connected(activity: MainActivity): Boolean {
        val batteryButtons = listOf(R.id.readModelButton, R.id.readDataButton, R.id.ledsOnButton, R.id.ledsOffButton, R.id.resetErrorsButton)
        val enabled = batteryButtons.map { activity.findViewById<Button>(it).isEnabled }.distinct().single()
        assertEquals(if (enabled) "Отключиться" else "Соединиться", activity.findViewById<Button>(R.id.connectButton).text)
        return enabled
    }

    @Test
    fun opensWithEmptyRowsAndTheAttachedDevices() {
        val adapter = AdapterStandIn.supported().plugIn()
        val other = AdapterStandIn.unknownVendor().plugIn()
        val activity = Screen.launch()

        val rows = Screen.rows(activity)
        // All sixteen parameter rows exist from the start, each with an empty value.
        assertEquals(16, rows.size)
        assertTrue(rows.all { it.second.isEmpty() })
        val list = activity.findViewById<RecyclerView>(R.id.dataRecyclerView)
        // The first two cards alternate white and darker gray backgrounds.
        assertEquals(listOf(Color.WHITE, activity.getColor(android.R.color.darker_gray)),
            (0..1).map { (list.getChildAt(it) as MaterialCardView).cardBackgroundColor.defaultColor })
        assertFalse(connected(activity))
        assertEquals("Версия 1.0", activity.findViewById<TextView>(R.id.versionLabel).text)
        val names = Screen.ports(activity)
        // The known adapter gets the app's name for it, and the unknown one gets its manufacturer
        // and ID. Device IDs come from the bus path, so 001/00N gives 1000 + N. Order is not
        // asserted, so the lists are compared as sets.
        assertEquals(setOf("Makita Adapter (Порт ${adapter.device.deviceId})", "Acme (ID: ${other.device.deviceId})"), names.toSet())
        // The port field starts filled with the first offered name.
        assertEquals(names[0], activity.findViewById<AutoCompleteTextView>(R.id.portSpinner).text.toString())
    }

    @Test
    fun refreshListsTheDevicesAttachedNow() {
        val activity = Screen.launch()
        val adapter = AdapterStandIn.supported().plugIn()
        // An adapter plugged in after launch shows up only once refresh is tapped.
        Screen.tap(activity, "refreshButton")
        assertTrue(Screen.log(activity).contains("Обновление списка устройств..."))
        assertEquals(listOf("Makita Adapter (Порт ${adapter.device.deviceId})"), Screen.ports(activity))

        adapter.unplug()
        Screen.tap(activity, "refreshButton")
        assertEquals(emptyList<String>(), Screen.ports(activity))
    }

    @Test
    fun connectsChecksTheAdapterAndDisconnects() {
        val adapter = AdapterStandIn.supported().plugIn()
        val activity = Screen.launch()
        Screen.tap(activity, "connectButton")
        assertTrue(connected(activity))
        assertEquals("Соединение установлено", Screen.snackbar(activity))
        // Connecting sends exactly one request, the hardware check, and leaves the interface
        // claimed.
        assertEquals(listOf("01000EAA"), adapter.requests)
        assertTrue(adapter.claimed)

        Screen.tap(activity, "connectButton")
        assertFalse(connected(activity))
        assertEquals("Отключено", Screen.snackbar(activity))
        assertFalse(adapter.claimed)
    }

    @Test
    fun asksForPermissionFirst() {
        // The device is listed without permission, so tapping connect asks for it and waits for
        // the broadcast answer.
        val adapter = AdapterStandIn.supported().plugIn(permission = false)
        val activity = Screen.launch()
        Screen.tap(activity, "connectButton")
        // answerPermission only broadcasts; settle then runs the app's receiver.
        adapter.answerPermission(false)
        Screen.settle(activity)
        assertFalse(connected(activity))
        assertEquals("Разрешение отклонено", Screen.snackbar(activity))

        // A second tap asks again; granting registers the device with permission before the
        // broadcast, so the connection follows.
        Screen.tap(activity, "connectButton")
        adapter.answerPermission(true)
        Screen.settle(activity)
        assertTrue(connected(activity))
    }

    @Test
    fun refusesWhatItCannotUse() {
        val empty = Screen.launch()
        Screen.tap(empty, "connectButton")
        // With no device listed, connect refuses before touching USB.
        assertEquals("Выберите устройство", Screen.snackbar(empty))

        val unknown = AdapterStandIn.unknownVendor().plugIn()
        val noDriver = Screen.launch()
        Screen.tap(noDriver, "connectButton")
        // Vendor 1234:5678 has no driver in the prober, so connecting fails before any request is
        // sent.
        assertEquals("Ошибка соединения", Screen.snackbar(noDriver))
        assertTrue(Screen.log(noDriver).contains("Ошибка: Драйвер не найден"))
        // Unplugged so that the next launch lists only the unsupported adapter.
        unknown.unplug()

        val adapter = AdapterStandIn.unsupported().plugIn()
        val unsupported = Screen.launch()
        Screen.tap(unsupported, "connectButton")
        assertFalse(connected(unsupported))
        assertEquals("Это устройство не поддерживается", Screen.snackbar(unsupported))
        // The unsupported adapter has a driver and gets the hardware check, but its reply carries
        // a different hardware ID, so the app refuses it and releases the interface.
        assertEquals(listOf("01000EAA"), adapter.requests)
        assertFalse(adapter.claimed)
    }

    @Test
    fun connectsByItselfWhenAnAdapterIsAttached() {
        val adapter = AdapterStandIn.supported().plugIn()
        // Launching with an attach intent connects without a tap.
        assertTrue(connected(Screen.launch(adapter.attachIntent())))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val second = AdapterStandIn.supported().plugIn()
        // A running activity handed a new attach intent connects to that device, here the second
        // adapter.
        controller.newIntent(second.attachIntent())
        Screen.settle(controller.get())
        assertTrue(connected(controller.get()))
        assertTrue(second.claimed)
    }

    @Test
    fun leavingClosesThePortAndUnregistersTheReceiver() {
        // Counts receivers for the app's permission action, to show that registration follows
        // connect and ends with destroy.
        fun receivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .count { it.intentFilter.hasAction("com.openbatteryinformation.USB_PERMISSION") }
        val adapter = AdapterStandIn.supported().plugIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.tap(controller.get(), "connectButton")
        assertTrue(adapter.claimed)
        assertEquals(1, receivers())

        // Destroying the activity must release the claimed interface and unregister the receiver.
        controller.destroy()
        assertFalse(adapter.claimed)
        assertEquals(0, receivers())
    }
}
