/*
 * Manages a USB serial link through the usb-serial-for-android driver. It requests device
 * permission through a broadcast, opens the first port of the probed driver at 9600 baud 8N1 with
 * DTR and RTS raised, and then exchanges request/response frames with retries. The expected order
 * is construct (which registers the receiver), requestPermission, connect, request as often as
 * needed, then cleanup. The open port is the shared state: request throws when it is absent, and
 * disconnect clears it. Progress lines go, timestamped, to onDebugMessage.
 */
package com.brivatia.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UsbInterface(private val context: Context) {
    
    /**
     * Nothing is logged while this is null.
     */
    var onDebugMessage: ((String) -> Unit)? = null
    
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var usbSerialPort: UsbSerialPort? = null
    /**
     * The same action string tags the PendingIntent and the receiver filter, so the permission
     * result comes back to usbReceiver.
     */
    private val ACTION_USB_PERMISSION = "com.openbatteryinformation.USB_PERMISSION"
    /**
     * Only one callback can be pending. A second request before the broadcast arrives replaces the
     * first, and the first is then never called.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    private fun log(msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        onDebugMessage?.invoke("[$time] $msg")
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                synchronized(this) {
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    log("Результат разрешения: $granted")
                    permissionCallback?.invoke(granted)
                    // The callback is cleared so that a later broadcast with the same action does
                    // not call it again.
                    permissionCallback = null
                }
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // The receiver is registered in the constructor, so cleanup must be called to unregister
        // it.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Each read takes a fresh snapshot of the currently attached devices.
     */
    val availableDevices: List<UsbDevice> get() = usbManager.deviceList.values.toList()

    fun requestPermission(device: UsbDevice, callback: (Boolean) -> Unit) {
        // When permission is already held, the callback runs synchronously and no broadcast is
        // involved.
        if (usbManager.hasPermission(device)) { callback(true); return }
        permissionCallback = callback
        // From Android 12 on, a PendingIntent must declare its mutability; it is mutable so the
        // system can add the grant result extra.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(ACTION_USB_PERMISSION).apply { setPackage(context.packageName) }
        val pi = PendingIntent.getBroadcast(context, 0, intent, flag)
        usbManager.requestPermission(device, pi)
    }

    fun connect(device: UsbDevice): Boolean {
        try {
            log("Подключение к порту...")
            val prober = UsbSerialProber.getDefaultProber()
            val driver = prober.probeDevice(device)
            if (driver == null) { 
                log("Ошибка: Драйвер не найден")
                return false 
            }
            
            // openDevice returns null without permission, and the method then returns false
            // without logging.
            val connection = usbManager.openDevice(driver.device) ?: return false
            // Only the first port is used, so the other ports of a multi-port adapter are ignored.
            val port = driver.ports[0]
            
            port.open(connection)
            // The port is stored before it is configured, so a failure in setParameters or the
            // line calls lets disconnect in the catch close it.
            usbSerialPort = port
            port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            
            // Включаем линии DTR и RTS
            port.setDTR(true) 
            port.setRTS(true)
            
            // Short pause after the control lines are raised, before any request can be sent.
            Thread.sleep(200) 
            
            log("Соединение установлено")
            return true
        } catch (e: Exception) {
            log("Ошибка: ${e.message}")
            disconnect()
            return false
        }
    }

    fun disconnect() {
        // Close errors are swallowed, and the port reference is reset either way.
        try { usbSerialPort?.close() } catch (e: Exception) {}
        usbSerialPort = null
        log("Порт закрыт")
    }

    /**
     * Returns false both when there is no port and when the port is closed.
     */
    fun isConnected(): Boolean = usbSerialPort?.isOpen == true

    /**
     * Отправка запроса с предварительной очисткой буфера и повторными попытками
     * @param request Собранный массив байт
     * @param cmdName Имя команды (не используется)
     * @param maxAttempts Кол-во попыток
     */
    fun request(request: ByteArray, cmdName: String = "", maxAttempts: Int = 3): ByteArray {
        // Fails at once, with no retry, when connect has not succeeded.
        val port = usbSerialPort ?: throw Exception("Нет подключения")

        var lastError: Exception? = null

        for (attempt in 1..maxAttempts) {
            try {
                
                // 1. ПЕРЕД отправкой очищаем USB буфер от мусора
                val discard = ByteArray(1024)
                // Reads with a 10 ms timeout until nothing arrives, so leftover bytes from an
                // earlier reply are not taken as part of this one.
                while (port.read(discard, 10) > 0) { 
                }

                // 2. Пишем запрос
                port.write(request, 1000)

                // 3. Байт длины находится на позиции с индексом 2
                val payloadLength = request[2].toInt() and 0xFF
                // The reply length comes from the request, not the reply: if request[2] is 0x05,
                // seven bytes are expected. The request must therefore hold at least three bytes.
                val expectedTotalLength = 2 + payloadLength

                // 4. Читаем ответ
                val buffer = ByteArray(expectedTotalLength)
                var totalBytesRead = 0
                val timeout = 3000 // Таймаут 3 секунды
                val start = System.currentTimeMillis()

                // Collects bytes until the buffer is full or 3000 ms have passed; each read waits
                // up to 200 ms.
                while (totalBytesRead < buffer.size && System.currentTimeMillis() - start < timeout) {
                    val remaining = buffer.size - totalBytesRead
                    // Reads at most the missing count, so surplus bytes stay queued and are
                    // drained before the next request.
                    val tempBuf = ByteArray(remaining)
                    val read = port.read(tempBuf, 200)
                    
                    if (read > 0) {
                        System.arraycopy(tempBuf, 0, buffer, totalBytesRead, read)
                        totalBytesRead += read
                    } else if (read < 0) {
                        // A negative read ends the wait early, and the length check below then
                        // fails the attempt.
                        break
                    }
                    // Если ответ ещё не прочитан полностью
                    if (totalBytesRead < buffer.size) {
                        Thread.sleep(5) }
                }

                // A short reply counts as a failed attempt and is retried.
                if (totalBytesRead != buffer.size) {
                    throw Exception("Таймаут чтения")
                }

                // 5. ВАЛИДАЦИЯ: Проверяем на 0xFF (если батарея не ответила)
                val payload = buffer.sliceArray(2 until buffer.size)
                // The two leading bytes are skipped. An empty payload (length byte 0) also counts
                // as dead, because all() is true on an empty array.
                val isDead = payload.all { it == 0xFF.toByte() }

                if (isDead) {
                    throw Exception("Батарея не отвечает")
                }

                // Возвращаем ответ
                return buffer

            } catch (e: Exception) {
                // Every failure, including a timeout or a dead battery, is retried, and only the
                // most recent error is kept.
                lastError = e
                
                // Если это не последняя попытка в цикле, отдыхаем 100мс
                if (attempt < maxAttempts) {
                    // The 100 ms pause is skipped after the final attempt.
                    Thread.sleep(100)
                }
            }
        }
        
        // Rethrows the last failure. The fallback message is used only when maxAttempts is below
        // 1, so the loop never ran.
        throw lastError ?: Exception("Ошибка связи")
    }

    fun cleanup() {
        disconnect()
        // Unregister errors are ignored, for example when cleanup is called twice.
        try { context.unregisterReceiver(usbReceiver) } catch (e: Exception) {}
    }
}
