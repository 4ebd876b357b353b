/*
 * Drives MainActivity's battery buttons against a connected AdapterStandIn and checks what lands
 * in the parameter rows, the snackbar, the log and the clipboard. Each test gets a fresh adapter
 * plugged in before the activity is built, and @Before connects through the connect button, so
 * every test starts with the port open. The adapter's state fields set what the battery reports,
 * and its request list shows exactly which commands the app sent. Screen taps buttons, answers
 * dialogs and waits for the app's coroutines, so every assertion reads the settled screen.
 */
package com.brivatia

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.brivatia.standin.AdapterStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryJobsTest {

    /**
     * Field initialisers run in order, so the adapter is registered with UsbManager before the
     * activity below starts and lists it.
     */
    private val adapter = AdapterStandIn.supported().plugIn()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    private fun rows() = Screen.rows(activity).toMap()
    /**
     * Connection is judged by the connect button's label, which reads "Отключиться" while a port
     * is open.
     */
    private fun connected() = activity.findViewById<Button>(R.id.connectButton).text == "Отключиться"

    @Before
    fun connect() {
        Screen.tap(activity, "connectButton")
        assertTrue(connected())
    }

    @Test
    fun readsModelAndStaticData() {
        Screen.tap(activity, "readModelButton")
        val rows = rows()
        assertEquals("BL1850B", rows["Модель батареи"])
        assertEquals("123", rows["Циклов зарядки"])
        assertEquals("ИСПРАВНА", rows["Состояние"])
        assertEquals("15.06.2021", rows["Дата производства"])
        assertEquals("5.0 Ач", rows["Паспортная емкость"])
        assertEquals("LXT (Li-ion)", rows["Тип"])
        // The ID row is the eight romId bytes in hex: 21, 6, 15 give 15, 06, 0F, followed by
        // 4C7A102B5E.
        assertEquals("15060F4C7A102B5E", rows["ID батареи"])
        // The static read leaves the live rows, such as total voltage, empty.
        assertEquals("", rows["Общее напряжение"])
    }

    @Test
    fun decodesLockCyclesDateCapacityTypeAndModelError() {
        // 0x1312 is expected to show as 786, which is 0x312, so the row keeps only the low twelve
        // bits of the count.
        adapter.chargeCycles = 0x1312
        adapter.lock = 2
        // The first three romId bytes are year, month and day, so 9, 12, 1 is expected as
        // 01.12.2009.
        adapter.romId = byteArrayOf(9, 12, 1, 0, 0, 0, 0, 1)
        adapter.capacityTenths = 40
        adapter.batteryType = 2
        // The battery answers every request but the model one, so the model row shows "Ошибка"
        // while the other rows still decode.
        adapter.answering = { it != "010210CCDC0C" }
        Screen.tap(activity, "readModelButton")
        val rows = rows()
        assertEquals("786", rows["Циклов зарядки"])
        assertEquals("ЗАБЛОКИРОВАНА", rows["Состояние"])
        assertEquals("01.12.2009", rows["Дата производства"])
        assertEquals("4.0 Ач", rows["Паспортная емкость"])
        // A type code with no name is shown as the bare number.
        assertEquals("2", rows["Тип"])
        assertEquals("Ошибка", rows["Модель батареи"])
    }

    @Test
    fun readsLiveDataAndKeepsTheStaticRows() {
        adapter.cellMillivolts = intArrayOf(4000, 3900, 4100, 3950, 4020)
        adapter.temperatureHundredths = intArrayOf(2450, 3175)
        Screen.tap(activity, "readModelButton")
        Screen.tap(activity, "readDataButton")
        val rows = rows()
        // The total is the cell sum: 4000 + 3900 + 4100 + 3950 + 4020 = 19970 mV, shown as 19.970
        // В.
        assertEquals("19.970 В", rows["Общее напряжение"])
        assertEquals(listOf("4.000 В", "3.900 В", "4.100 В", "3.950 В", "4.020 В"), (1..5).map { rows["Напряжение ячейки $it"] })
        // Imbalance is the highest minus the lowest cell: 4100 − 3900 = 200 mV.
        assertEquals("0.200 В", rows["Разбаланс ячеек"])
        assertEquals("24.5 °C", rows["Температура (датчик 1)"])
        // 3175 hundredths is 31.75 °C, shown to one decimal as 31.8.
        assertEquals("31.8 °C", rows["Температура (датчик 2)"])
        // The live read leaves the model row from the earlier static read in place.
        assertEquals("BL1850B", rows["Модель батареи"])
    }

    @Test
    fun switchesTheTestLeds() {
        Screen.tap(activity, "ledsOnButton")
        assertTrue(adapter.ledsOn)
        assertEquals("LED тест включен", Screen.snackbar(activity))
        Screen.tap(activity, "ledsOffButton")
        assertFalse(adapter.ledsOn)
        assertEquals("LED тест выключен", Screen.snackbar(activity))
    }

    @Test
    fun resetsErrorsOnlyWhenConfirmed() {
        adapter.statusCode = 0x21
        adapter.lock = 1
        val sent = adapter.requests.size
        // Answering the confirmation with the negative button must send nothing, so the request
        // count stays the same.
        Screen.tap(activity, "resetErrorsButton", AlertDialog.BUTTON_NEGATIVE)
        assertEquals(sent, adapter.requests.size)

        Screen.tap(activity, "resetErrorsButton")
        // Confirming sends two requests in this order; the adapter clears status and lock on the
        // second only after the first has put it in test mode.
        assertEquals(listOf("01030933D996A5", "01020933DA04"), adapter.requests.drop(sent))
        assertEquals(0, adapter.statusCode)
        assertEquals(0, adapter.lock)
        assertEquals("Команда отправлена", Screen.snackbar(activity))
    }

    @Test
    fun copiesTheFilledRowsAndClears() {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        Screen.tap(activity, "copyButton")
        // Copying while every row is empty puts nothing on the clipboard.
        assertNull(clipboard.primaryClip)

        Screen.tap(activity, "readModelButton")
        Screen.tap(activity, "copyButton")
        // Only the seven filled rows are copied, as "name: value" lines joined by newlines with no
        // trailing one.
        assertEquals("Модель батареи: BL1850B\nЦиклов зарядки: 123\nСостояние: ИСПРАВНА\nДата производства: 15.06.2021\n" +
            "Паспортная емкость: 5.0 Ач\nТип: LXT (Li-ion)\nID батареи: 15060F4C7A102B5E", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Данные скопированы", Screen.snackbar(activity))

        Screen.tap(activity, "clearButton")
        assertTrue(rows().values.all { it.isEmpty() })
        assertTrue(Screen.log(activity).endsWith("Данные очищены\n"))
        // Clearing empties the rows but leaves the port open.
        assertTrue(connected())
    }

    @Test
    fun opensTheProjectPage() {
        Screen.tap(activity, "projectPageButton")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://project.example"), intent.data)
    }

    @Test
    fun reportsErrorsAndDisconnectsWhenThePortIsGone() {
        // With no request answered the adapter replies with all 0xFF; the app logs the error but
        // keeps the connection.
        adapter.answering = { false }
        Screen.tap(activity, "readDataButton")
        assertTrue(Screen.log(activity).contains("Ошибка: Батарея не отвечает"))
        assertTrue(connected())

        // An unsupported adapter attached meanwhile takes the port and is closed again.
        controller.newIntent(AdapterStandIn.unsupported().plugIn().attachIntent())
        Screen.settle(activity)
        // With the port taken and closed, the next read fails for lack of a connection and the app
        // shows itself disconnected.
        Screen.tap(activity, "readModelButton")
        assertTrue(Screen.log(activity).contains("Ошибка: Нет подключения"))
        assertFalse(connected())
        assertEquals("Отключено", Screen.snackbar(activity))
    }
}
