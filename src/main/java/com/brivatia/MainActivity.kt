/*
 * Drives a USB battery-reader screen: it lists attached USB devices, connects to the chosen one,
 * checks it with the battery module, and then lets the user read static and live battery values,
 * switch LEDs, reset errors and copy rows. Each button handler launches a coroutine on the
 * lifecycle scope, runs the blocking module call on Dispatchers.IO, and then updates the shared
 * currentBatteryData and the list back on the main thread. The isConnected flag links the connect
 * flow to the button states. The binding, adapter, USB interface and module are created in
 * onCreate in a fixed order before any handler can run.
 */
package com.brivatia

import android.content.ClipData
import android.content.ClipboardManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.brivatia.battery.BatteryData
import com.brivatia.battery.MakitaLxtModule
import com.brivatia.databinding.ActivityMainBinding
import com.brivatia.ui.BatteryDataAdapter
import com.brivatia.ui.BatteryDataItem
import com.brivatia.usb.UsbInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Главная активность приложения
 */
class MainActivity : AppCompatActivity() {

    /**
     * All four are assigned in onCreate before any listener or intent handler can touch them, so
     * reading them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var usbInterface: UsbInterface
    private lateinit var batteryModule: MakitaLxtModule
    private lateinit var dataAdapter: BatteryDataAdapter
    
    /**
     * Becomes true only after both connect() and verifyHardware() succeed, and false again in
     * disconnect(); updateConnectionUI reads it to toggle the connect button label and enable the
     * battery buttons.
     */
    private var isConnected = false
    /**
     * Replaced whole by readBatteryModel and clearData, but patched field by field by
     * readBatteryData, so live readings keep the static fields from the last model read.
     */
    private var currentBatteryData = BatteryData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Инициализация USB
        usbInterface = UsbInterface(this)
        // Debug output from the USB layer may arrive off the main thread; updateDebug switches to
        // the UI thread itself.
        usbInterface.onDebugMessage = { message -> updateDebug(message) }
        // The module shares this same usbInterface, so a disconnect here also cuts the module's
        // link.
        batteryModule = MakitaLxtModule(usbInterface)

        // Настройка UI
        setupRecyclerView()
        // The recycler setup must come first because it creates dataAdapter, which
        // updateDataDisplay needs. The device list is filled before the intent is handled so the
        // spinner already has entries.
        setupButtons()
        
        // Получаем список устройств
        refreshDeviceList()
        
        // Обработка интента подключения
        handleUsbIntent(intent)
    }

    /**
     * setIntent keeps getIntent() pointing at the newest intent, and a second attach while the
     * activity is running still triggers auto-connect.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleUsbIntent(intent)
    }

    private fun handleUsbIntent(intent: Intent?) {
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // On API 33 and later the typed getParcelableExtra overload is used; older releases
            // need the deprecated untyped call.
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            // An attach intent without a device extra is ignored.
            if (device != null) {
                // Авто-подключение при подключении устройства
                connectToDevice(device)
            }
        }
    }

    private fun setupRecyclerView() {
        dataAdapter = BatteryDataAdapter()
        binding.dataRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = dataAdapter
        }
        
        // Заполняем начальные данные
        updateDataDisplay()
    }

    private fun setupButtons() {
        binding.refreshButton.setOnClickListener {
            updateDebug("Обновление списка устройств...")
            refreshDeviceList()
        }

        // A device must be selected even to disconnect, because the null check comes before the
        // isConnected toggle.
        binding.connectButton.setOnClickListener {
            val device = getSelectedDevice()
            if (device != null) {
                if (isConnected) {
                    disconnect()
                } else {
                    connectToDevice(device)
                }
            } else {
                showMessage("Выберите устройство")
            }
        }

        binding.readModelButton.setOnClickListener {
            readBatteryModel()
        }

        binding.readDataButton.setOnClickListener {
            readBatteryData()
        }

        binding.ledsOnButton.setOnClickListener {
            turnLedsOn()
        }

        binding.ledsOffButton.setOnClickListener {
            turnLedsOff()
        }

        binding.resetErrorsButton.setOnClickListener {
            resetErrors()
        }

        binding.copyButton.setOnClickListener {
            copyToClipboard()
        }

        binding.clearButton.setOnClickListener {
            clearData()
        }

        binding.projectPageButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://project.example"))
            startActivity(intent)
        }
    }

    /**
     * The returned string is also the lookup key in getSelectedDevice. For example, vid 0x0403,
     * pid 0x6001 and deviceId 1002 give the adapter label with "(Порт 1002)". Two devices with
     * equal names cannot be told apart.
     */
    private fun getDeviceDisplayName(device: UsbDevice): String {
        val vid = device.vendorId
        val pid = device.productId
        
        // Известные USB-адаптеры: по паре VID/PID или по одному VID
        val isMakita = (vid == 0x1A86 && pid == 0x7523) ||
                       (vid == 0x0403 && pid == 0x6001) ||
                       vid == 0x2341
        
        return if (isMakita) {
            "Makita Adapter (Порт ${device.deviceId})"
        } else {
            // manufacturerName can be null, so the fallback label keeps the name non-empty.
            val manufacturer = device.manufacturerName ?: "Неизвестно"
            "$manufacturer (ID: ${device.deviceId})"
        }
    }

    private fun refreshDeviceList() {
        val devices = usbInterface.availableDevices
        val displayNames = devices.map { getDeviceDisplayName(it) }
        
        // A new ArrayAdapter is built on every refresh, so removed devices disappear from the
        // dropdown.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_dropdown_item_1line,
            displayNames
        )
        
        binding.portSpinner.setAdapter(adapter)
        
        if (devices.isNotEmpty()) {
            // Выбираем первое устройство, если ничего не выбрано
            if (binding.portSpinner.text.isEmpty()) {
                binding.portSpinner.setText(displayNames[0], false)
            }
        }
    }

    /**
     * The spinner text is resolved back to a device by recomputing each device's display name, and
     * the first match is returned.
     */
    private fun getSelectedDevice(): UsbDevice? {
        val devices = usbInterface.availableDevices
        val selectedName = binding.portSpinner.text.toString()
        return devices.find { getDeviceDisplayName(it) == selectedName }
    }

    private fun connectToDevice(device: UsbDevice) {
        // Permission comes first. The blocking connect and the hardware check both run on
        // Dispatchers.IO, while state and UI updates stay in the coroutine on the main thread.
        usbInterface.requestPermission(device) { granted ->
            if (granted) {
                lifecycleScope.launch {
                    val connected = withContext(Dispatchers.IO) {
                        usbInterface.connect(device)
                    }
                    
                    if (connected) {
                        updateDebug("Проверка совместимости устройства...")
                        // Verification runs only after the port is open, because it talks to the
                        // device through it.
                        val isCompatible = withContext(Dispatchers.IO) {
                            batteryModule.verifyHardware()
                        }
                        
                        if (isCompatible) {
                            isConnected = true
                            updateConnectionUI()
                            showMessage("Соединение установлено")
                        } else {
                            // A device that fails the check is closed again, so isConnected stays
                            // false and the battery buttons stay disabled.
                            usbInterface.disconnect()
                            showMessage("Это устройство не поддерживается")
                            updateDebug("Ошибка: Это устройство не поддерживается")
                        }
                    } else {
                        showMessage("Ошибка соединения")
                    }
                }
            } else {
                showMessage("Разрешение отклонено")
            }
        }
    }

    private fun disconnect() {
        usbInterface.disconnect()
        isConnected = false
        updateConnectionUI()
        showMessage("Отключено")
    }

    /**
     * Wrapped in runOnUiThread, so it can be called from any thread.
     */
    fun updateConnectionUI() {
        runOnUiThread {
            binding.connectButton.text = if (isConnected) "Отключиться" else "Соединиться"
            binding.readModelButton.isEnabled = isConnected
            binding.readDataButton.isEnabled = isConnected
            binding.ledsOnButton.isEnabled = isConnected
            binding.ledsOffButton.isEnabled = isConnected
            binding.resetErrorsButton.isEnabled = isConnected
        }
    }

    /**
     * The whole currentBatteryData is replaced by the static read, so any live values shown before
     * are overwritten by what readStaticData returns.
     */
    private fun readBatteryModel() {
        lifecycleScope.launch {
            try {
                updateDebug("Запрос модели...")
                val data = withContext(Dispatchers.IO) {
                    batteryModule.readStaticData()
                }
                currentBatteryData = data
                updateDataDisplay()
            } catch (e: Exception) {
                updateDebug("Ошибка: ${e.message}")
                // A lost link is detected only by this substring in the exception message, and
                // disconnect() then resets the flag and the buttons.
                if (e.message?.contains("Нет подключения") == true) {
                    disconnect()
                }
            }
        }
    }

    private fun readBatteryData() {
        lifecycleScope.launch {
            try {
                updateDebug("Запрос текущих данных...")
                val data = withContext(Dispatchers.IO) {
                    batteryModule.readBatteryData()
                }
                
                // Обновляем только динамические данные
                currentBatteryData.apply {
                    totalVoltage = data.totalVoltage
                    cellVoltage1 = data.cellVoltage1
                    cellVoltage2 = data.cellVoltage2
                    cellVoltage3 = data.cellVoltage3
                    cellVoltage4 = data.cellVoltage4
                    cellVoltage5 = data.cellVoltage5
                    voltageDifference = data.voltageDifference
                    temperatureSensor1 = data.temperatureSensor1
                    temperatureSensor2 = data.temperatureSensor2
                }
                
                updateDataDisplay()
            } catch (e: Exception) {
                updateDebug("Ошибка: ${e.message}")
                if (e.message?.contains("Нет подключения") == true) {
                    disconnect()
                }
            }
        }
    }

    /**
     * Unlike the read handlers, LED failures are only logged and never trigger disconnect().
     */
    private fun turnLedsOn() {
        lifecycleScope.launch {
            try {
                updateDebug("Включение LED...")
                withContext(Dispatchers.IO) {
                    batteryModule.turnLedsOn()
                }
                showMessage("LED тест включен")
            } catch (e: Exception) {
                updateDebug("Ошибка: ${e.message}")
            }
        }
    }

    private fun turnLedsOff() {
        lifecycleScope.launch {
            try {
                updateDebug("Выключение LED...")
                withContext(Dispatchers.IO) {
                    batteryModule.turnLedsOff()
                }
                showMessage("LED тест выключен")
            } catch (e: Exception) {
                updateDebug("Ошибка: ${e.message}")
            }
        }
    }

    /**
     * A confirmation dialog guards the reset. The negative button has a null listener, so it only
     * dismisses the dialog.
     */
    private fun resetErrors() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Сброс ошибок")
            .setMessage("Вы уверены, что хотите отправить команду сброса ошибок?")
            .setPositiveButton("Да") { _, _ ->
                lifecycleScope.launch {
                    try {
                        updateDebug("Сброс ошибок...")
                        withContext(Dispatchers.IO) {
                            batteryModule.resetErrors()
                        }
                        showMessage("Команда отправлена")
                    } catch (e: Exception) {
                        updateDebug("Ошибка: ${e.message}")
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Always builds the same 16 rows in a fixed order from currentBatteryData and hands the
     * adapter a fresh list.
     */
    private fun updateDataDisplay() {
        val dataList = listOf(
            BatteryDataItem("Модель батареи", currentBatteryData.model),
            BatteryDataItem("Циклов зарядки", currentBatteryData.chargeCycles),
            BatteryDataItem("Состояние", currentBatteryData.status),
            BatteryDataItem("Общее напряжение", currentBatteryData.totalVoltage),
            BatteryDataItem("Напряжение ячейки 1", currentBatteryData.cellVoltage1),
            BatteryDataItem("Напряжение ячейки 2", currentBatteryData.cellVoltage2),
            BatteryDataItem("Напряжение ячейки 3", currentBatteryData.cellVoltage3),
            BatteryDataItem("Напряжение ячейки 4", currentBatteryData.cellVoltage4),
            BatteryDataItem("Напряжение ячейки 5", currentBatteryData.cellVoltage5),
            BatteryDataItem("Разбаланс ячеек", currentBatteryData.voltageDifference),
            BatteryDataItem("Температура (датчик 1)", currentBatteryData.temperatureSensor1),
            BatteryDataItem("Температура (датчик 2)", currentBatteryData.temperatureSensor2),
            BatteryDataItem("Дата производства", currentBatteryData.productionDate),
            BatteryDataItem("Паспортная емкость", currentBatteryData.capacity),
            BatteryDataItem("Тип", currentBatteryData.batteryType),
            BatteryDataItem("ID батареи", currentBatteryData.romId)
        )
        
        dataAdapter.updateData(dataList)
    }

    /**
     * Each selected row becomes "parameter: value", and rows are joined by newlines.
     */
    private fun copyToClipboard() {
        val selectedText = dataAdapter.getSelectedItems().joinToString("\n") {
            "${it.parameter}: ${it.value}"
        }
        
        // With no rows selected the method returns silently, without a snackbar.
        if (selectedText.isEmpty()) return
        
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Battery Data", selectedText)
        clipboard.setPrimaryClip(clip)
        showMessage("Данные скопированы")
    }

    private fun clearData() {
        // A fresh default BatteryData resets static and live fields alike, unlike readBatteryData.
        currentBatteryData = BatteryData()
        updateDataDisplay()
        updateDebug("Данные очищены")
    }

    fun updateDebug(message: String) {
        runOnUiThread {
            // Messages accumulate, and the log is never trimmed.
            binding.debugText.append("$message\n")
            // Прокрутка вниз
            val scrollView = binding.debugText.parent as? ScrollView
            // Scrolling is posted so it runs after the appended text has been laid out; otherwise
            // the view would stop one line short.
            scrollView?.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    fun showMessage(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * USB resources are released before the activity's own teardown.
     */
    override fun onDestroy() {
        usbInterface.cleanup()
        super.onDestroy()
    }
}
