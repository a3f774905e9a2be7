/*
 * Runs a Bluetooth pairing screen as a state machine over BTPairingState. Each transitionTo call
 * records the state, cancels any pending timeout, redraws the views from the PairingUIStateConfig
 * built for that state, and starts that state's work. It first tries to reconnect to the stored
 * last-paired device. Otherwise it scans for a device whose name matches a random pairing id, or
 * lets the user pick from a discovered list. Discovery, bond and permission callbacks act only in
 * the states that expect them, and a bonded device may then be connected as a
 * BluetoothReaderDevice and reported to the parent listener.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvilio.cmbsdk.enums.ConnectionState
import com.solvilio.cmbsdk.readerdevice.BluetoothReaderDevice
import com.solvilio.cmbsdk.readerdevice.ReaderDevice
import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothHelperListener
import com.solvilio.cmbsdktoolkit.bluetooth.listener.BluetoothPairingFragmentListener
import com.solvilio.cmbsdktoolkit.zxing.BitmapGeneratorUseCase
import java.util.UUID

/**
 * Receives device taps from the list adapter, discovery and bond events from BluetoothHelper, and
 * permission outcomes from PermissionsHelper. currentPairingState decides which of these callbacks
 * do anything. handler holds the only timeouts, and transitionTo clears them on every state
 * change.
 */
@SuppressLint("MissingPermission")
class BluetoothPairingFragment : BaseFragment<BluetoothPairingFragmentListener>(),
    BluetoothDeviceListAdapter.DeviceClickListener,
    BluetoothHelperListener,
    PermissionsHelper.PermissionsHelperListener {

    companion object {

        @JvmField
        val TAG = BluetoothPairingFragment::class.java.simpleName

        /**
         * Without arguments both flags keep their field defaults of true, so the fragment connects
         * after pairing and waits for the user's approval.
         */
        @JvmStatic
        fun newInstance(): BluetoothPairingFragment {
            return BluetoothPairingFragment()
        }
        /**
         * @param connectAfterPairing Should Establish connection after pairing.
         * @param awaitUserApprovalOnConnect When connection established, should wait for user approval.
         * User can decide to either disconnect or go back to main fragment.
         */
        @JvmStatic
        fun newInstance(connectAfterPairing: Boolean, awaitUserApprovalOnConnect: Boolean): BluetoothPairingFragment {
            // The flags travel in the arguments bundle, which onCreate reads back, including after
            // the framework recreates the fragment.
            val args = Bundle()
            args.putBoolean(ARG_CONNECT_AFTER_PAIRING, connectAfterPairing)
            args.putBoolean(ARG_AWAIT_USER_APPROVAL, awaitUserApprovalOnConnect)
            val fragment = BluetoothPairingFragment()
            fragment.arguments = args
            return fragment
        }
        private const val ARG_AWAIT_USER_APPROVAL = "await_user_approval"
        private const val ARG_CONNECT_AFTER_PAIRING = "connect_after_pairing"
        /**
         * Key under which onSaveInstanceState stores the current state for onViewCreated to
         * restore.
         */
        private const val ARG_CURRENT_STATE = "current_state"
    }

    /**
     * Takes the first 23 characters of a UUID string and drops its three hyphens, leaving 20 hex
     * characters; for example 0f8e2c1a-9b7d-4e36-a1c2 becomes 0f8e2c1a9b7d4e36a1c2. During
     * PS_SCANNING a device is bonded only when its name equals this value. updateUi passes a
     * prefixed form of it to the state config.
     */
    private val pairingId = UUID.randomUUID().toString().substring(0, 23).replace("-", "")

    private lateinit var bluetoothHelper: BluetoothHelper
    private lateinit var permissionsHelper: PermissionsHelper
    /**
     * Assigned in onViewCreated, either from the saved bundle or as PS_INITIAL. The listener
     * callbacks branch on it to decide whether an event matters.
     */
    private lateinit var currentPairingState: BTPairingState
    private lateinit var listAdapter: BluetoothDeviceListAdapter

    /**
     * When false, a new bond ends in PS_SUCCESS_WITH_CHOICE without connecting, and a reconnected
     * previous reader is disconnected at once.
     */
    private var connectAfterPairing = true
    /**
     * When true, a connected reader reaches the parent only after next is pressed in
     * PS_SUCCESS_WITH_CHOICE. When false, it is handed over as soon as the connection succeeds;
     * for a previous device this also requires connectAfterPairing.
     */
    private var awaitUserApproval = true
    /**
     * Posts the scan and pairing timeouts, so each state owns at most its own timeout. It is null
     * if onCreate runs on a thread without a looper, and then no timeout ever fires.
     */
    private var handler: Handler? = null
    /**
     * Set as soon as connect is called, so back navigation and disconnectAndForget can reach a
     * reader that is still connecting. It is nulled on a connection error.
     */
    private var bluetoothReader: BluetoothReaderDevice? = null

    private var topTextView: TextView? = null
    private var dataMatrixImage: ImageView? = null
    private var pairingProgressBar: CMBTKProgressBar? = null
    private var belowTextView: TextView? = null
    private var bottomButton: Button? = null
    private var advancedInstructionsLayout: ConstraintLayout? = null
    private var nextButtonContainer: ConstraintLayout? = null
    private var nextButton: Button? = null

    private var devicesRecyclerView: RecyclerView? = null
    private var deviceListInfoView: TextView? = null
    private var deviceListContainer: ConstraintLayout? = null
    private var deviceListProgressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Looper.myLooper()?.let { Handler(it) }
        arguments?.let {
            connectAfterPairing =
                it.getBoolean(ARG_CONNECT_AFTER_PAIRING, true)
            awaitUserApproval =
                it.getBoolean(ARG_AWAIT_USER_APPROVAL, true)
        }
        // Keeps this instance, and with it pairingId, bluetoothReader and both helpers, across
        // configuration changes.
        retainInstance = true
        bluetoothHelper =
            BluetoothHelper(this)
        permissionsHelper =
            PermissionsHelper(this, this)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the full brightness that updateUi forces while a bitmap is shown, so it does not
        // outlast the screen.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(
            R.layout.cmbtk_fragment_bluetooth_pairing,
            container,
            false
        )
        topTextView = root.findViewById(R.id.tvTopText)
        dataMatrixImage = root.findViewById(R.id.ivDataMatrix)
        pairingProgressBar = root.findViewById(R.id.cmbtk_progressBar)
        belowTextView = root.findViewById(R.id.tvBelowText)
        bottomButton = root.findViewById(R.id.btnBottom)
        nextButton = root.findViewById(R.id.btnNext)
        advancedInstructionsLayout = root.findViewById(R.id.advancedInstructionsLayout)

        devicesRecyclerView = root.findViewById(R.id.rvBTDevices)
        deviceListInfoView = root.findViewById(R.id.tvDeviceListInfo)

        nextButtonContainer = root.findViewById(R.id.btnNextContainer)
        deviceListContainer = root.findViewById(R.id.deviceListContainer)

        deviceListProgressBar = root.findViewById(R.id.pbDeviceList)
        // The !! fails at once if the layout lacks either button.
        bottomButton!!.setOnClickListener {
            onBottomButtonClick()
        }
        nextButton!!.setOnClickListener {
            onNextClicked()
        }

        devicesRecyclerView?.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        devicesRecyclerView?.addItemDecoration(dividerItemDecoration)
        listAdapter = BluetoothDeviceListAdapter(this)
        devicesRecyclerView?.adapter = listAdapter

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored state only sets the field here. The views are redrawn and the state's work
        // restarts when onPermissionsGranted calls transitionTo with it.
        val state = savedInstanceState?.getSerializable(ARG_CURRENT_STATE) as? BTPairingState
            ?: BTPairingState.PS_INITIAL
        currentPairingState = state

        // Bound to the view lifecycle, so the callback goes away with the view. When
        // handleBackNavigation does not consume the press, the callback disables itself before
        // re-dispatching. The activity's own back handling then runs instead of looping back here.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!handleBackNavigation()) {
                    if (isEnabled) {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            }
        })

        // Posting delays the permission request until view creation has finished. isAdded skips it
        // if the fragment was removed in between.
        Handler(Looper.getMainLooper()).post {
            if (isAdded) {
                permissionsHelper.requestNecessaryPermissions()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(ARG_CURRENT_STATE, currentPairingState)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the Bluetooth state receiver is registered only while the
        // fragment is started.
        bluetoothHelper.registerBluetoothStateChanged(
            requireContext()
        )
    }

    override fun onStop() {
        super.onStop()
        bluetoothHelper.unregisterBluetoothStateChanged(requireContext())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending timeouts from calling transitionTo on a destroyed fragment, then ends
        // discovery.
        cancelPendingCallbacks()
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // updateUi invalidates the options menu on every transition, so the refresh item's
        // visibility follows the current state.
        menu.findItem(R.id.menu_refresh)?.apply {
            isVisible = PairingUIStateConfigCreator.shouldShowRefresh(currentPairingState)
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps repeated inflations from adding the items twice.
        menu.clear()
        inflater.inflate(R.menu.cmbtk_bluetooth_connect_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_refresh -> onRefreshClicked()
            android.R.id.home -> activity?.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFinishDiscovery() {
        // In PS_SCANNING, discovery restarts whenever it finishes, so scanning lasts until the
        // 30-second timeout or a match. In PS_DEVICE_LIST, a finished discovery only sets the
        // no-devices text and hides the progress bar. Other states ignore it.
        when (currentPairingState) {
            BTPairingState.PS_SCANNING -> bluetoothHelper.startDiscovery(
                this,
                permissionsHelper.arePermissionsGranted()
            )
            BTPairingState.PS_DEVICE_LIST -> {
                deviceListInfoView?.text = getString(R.string.cmbtk_no_bt_found)
                deviceListProgressBar?.apply {
                    visibility = View.GONE
                }
            }
            else -> {}
        }
    }

    override fun onBluetoothDeviceDiscovered(device: BluetoothDevice) {
        // Only devices whose major class is PERIPHERAL or UNCATEGORIZED go on, in every state.
        if (device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.PERIPHERAL || device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
            // Scanning bonds only the device named after pairingId, while the list state offers
            // each such device to the adapter.
            when (currentPairingState) {
                BTPairingState.PS_SCANNING -> pairIfMatchingName(device)
                BTPairingState.PS_DEVICE_LIST -> addDeviceToList(device)
                else -> {}
            }
        }
    }

    override fun onDeviceClick(position: Int) {
        // If the tapped device is already bonding, bondDevice does nothing and the state stays
        // PS_DEVICE_LIST with its progress bar hidden.
        deviceListProgressBar?.apply {
            visibility = View.GONE
        }
        val device = listAdapter.getItem(position)
        bondDevice(device)
    }

    override fun onBondStateChanged(bondState: Int, prevBondState: Int, bluetoothDevice: BluetoothDevice) {
        // Bond events outside PS_PAIRING are ignored, and within it only BOND_BONDED acts. Any
        // other bond state leaves the attempt to the 20-second failure from
        // schedulePairingFailure.
        if (currentPairingState != BTPairingState.PS_PAIRING) {
            return
        }
        if (bondState == BluetoothDevice.BOND_BONDED) {
            BluetoothHelper.setLastPairedBluetoothDevice(
                context,
                bluetoothDevice.address
            )
            parent?.onBluetoothDevicePaired(bluetoothDevice)
            // transitionTo(PS_CONNECTING) must come before connectToReader. connectToReader reads
            // the state to pick its new-device path, and its callback drops results in other
            // states.
            if (connectAfterPairing) {
                transitionTo(BTPairingState.PS_CONNECTING)
                connectToReader(bluetoothDevice)
            } else {
                transitionTo(BTPairingState.PS_SUCCESS_WITH_CHOICE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the helper's request code goes to the helper; other codes get the default handling.
        if (requestCode == PermissionsHelper.REQ_CODE) {
            permissionsHelper.onRequestPermissionResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BluetoothHelper.REQUEST_ENABLE_BT) {
            // Only a refusal to enable Bluetooth is handled here, and it fails with the disabled
            // message. An accepted request causes no transition in this method.
            if (resultCode != Activity.RESULT_OK) {
                transitionTo(BTPairingState.PS_FAIL, R.string.cmbtk_bt_disabled_err_message)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //permissions listener
    override fun onEnabledBluetooth() {
        // Restarting from PS_INITIAL tries the stored device again before scanning.
        transitionTo(BTPairingState.PS_INITIAL)
    }

    override fun onDisabledBluetooth() {
        transitionTo(BTPairingState.PS_FAIL, R.string.cmbtk_bt_disabled_err_message)
    }

    override fun onPermissionsGranted() {
        // Re-enters the current state, which redraws the views and restarts that state's work,
        // such as discovery after a restore.
        transitionTo(currentPairingState)
    }

    override fun showRationaleLocation() {
        showRationaleDialog(R.string.cmbtk_rationale_message_location)
    }

    override fun showRationaleBluetooth() {
        showRationaleDialog(R.string.cmbtk_rationale_message_bluetooth)
    }

    override fun showDeniedDialogLocation() {
        showPermissionDeniedDialog(R.string.cmbtk_permissions_required_location)
    }

    override fun showDeniedDialogBluetooth() {
        showPermissionDeniedDialog(R.string.cmbtk_permissions_required_bluetooth)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setToolbarConfiguration(
            true,
            getString(R.string.cmbtk_bluetooth_pairing_title)
        )
    }

    // Pairing View cycle
    private fun handleBackNavigation(): Boolean {
        // Without granted permissions, every back press leaves the screen.
        if (!permissionsHelper.arePermissionsGranted()) {
            return false
        }
        // Back walks the manual path in reverse, from PS_DEVICE_LIST to PS_CHECK_DEVICE_NAME to
        // PS_ADVANCED to PS_SCANNING, and returns true to consume the press. In
        // PS_SUCCESS_WITH_CHOICE the reader is disconnected and the press still passes on.
        return when (currentPairingState) {
            BTPairingState.PS_ADVANCED -> {
                transitionTo(BTPairingState.PS_SCANNING)
                true
            }
            BTPairingState.PS_CHECK_DEVICE_NAME -> {
                transitionTo(BTPairingState.PS_ADVANCED)
                true
            }
            BTPairingState.PS_DEVICE_LIST -> {
                transitionTo(BTPairingState.PS_CHECK_DEVICE_NAME)
                true
            }
            BTPairingState.PS_SUCCESS_WITH_CHOICE -> {
                bluetoothReader?.disconnect()
                false
            }
            else -> false
        }
    }

    private fun onNextClicked() {
        // Next walks the manual path forward. In PS_SUCCESS_WITH_CHOICE it stores the reader's
        // address and hands a connected reader to the parent. With no reader, or one that is not
        // connected (for example after the disconnect done when connectAfterPairing is false), it
        // goes back instead.
        when (currentPairingState) {
            BTPairingState.PS_ADVANCED -> transitionTo(BTPairingState.PS_CHECK_DEVICE_NAME)
            BTPairingState.PS_CHECK_DEVICE_NAME -> transitionTo(BTPairingState.PS_DEVICE_LIST)
            BTPairingState.PS_SUCCESS_WITH_CHOICE -> {
                bluetoothReader?.let {
                    BluetoothHelper.setLastPairedBluetoothDevice(
                        context,
                        it.bluetoothDeviceAddress
                    )
                    if (it.connectionState == ConnectionState.Connected) {
                        parent?.onBluetoothReaderDeviceConnected(it)
                    } else {
                        activity?.onBackPressed()
                    }
                } ?: activity?.onBackPressed()
            }
            else -> {}
        }
    }

    private fun onRefreshClicked() {
        // PS_DEVICE_LIST rescans without a transition, so the state and its views stay as they
        // are. The two failure states restart from the initial check or from the scan.
        when (currentPairingState) {
            BTPairingState.PS_DEVICE_LIST -> startDeviceListScan()
            BTPairingState.PS_CONNECTING_PREVIOUS_FAIL -> transitionTo(BTPairingState.PS_INITIAL)
            BTPairingState.PS_TIMEOUT -> transitionTo(BTPairingState.PS_SCANNING)
            else -> {}
        }
    }

    private fun setScreenBrightness(brightnessLevel: Float) {
        // Brightness is a window attribute, so the attributes are read, changed and set back.
        // Nothing happens without an activity.
        val layoutParams = activity?.window?.attributes
        layoutParams?.screenBrightness = brightnessLevel
        activity?.window?.setAttributes(layoutParams)
    }

    /**
     * The order of steps matters. The state is recorded first so callbacks see it, and pending
     * timeouts are cancelled so an old one cannot override the new state. Then the views are
     * redrawn and the state's work starts. States with no work of their own stop discovery. An
     * errorMessageId of -1 means no message, as in transitionTo(PS_FAIL) after a connection error,
     * where the parent gets the real error instead.
     */
    private fun transitionTo(state: BTPairingState, errorMessageId: Int = -1) {
        this.currentPairingState = state
        cancelPendingCallbacks()
        updateUi(state, errorMessageId)
        when (state) {
            BTPairingState.PS_INITIAL -> checkPreviouslyPairedDevice()
            BTPairingState.PS_SCANNING -> startScanning()
            BTPairingState.PS_PAIRING -> schedulePairingFailure()
            BTPairingState.PS_DEVICE_LIST -> startDeviceListScan()
            BTPairingState.PS_FAIL -> failConnection(errorMessageId)
            else -> bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
        }
    }

    private fun failConnection(errorMessageId: Int) {
        // Discovery stops on every failure. The parent hears of the failure only when a message id
        // is given, and receives that text as a Throwable.
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
        if (errorMessageId != -1) {
            // Use -1 if fail was handled
            parent?.onBluetoothDeviceConnectionFailed(
                Throwable(getString(errorMessageId))
            )
        }
    }

    private fun schedulePairingFailure() {
        // Discovery stops while bonding. If no BOND_BONDED event arrives within 20 seconds, and no
        // other transition cancels the callback first, the attempt fails with the pairing-failed
        // message.
        bluetoothHelper.stopDiscovery(permissionsHelper.arePermissionsGranted())
        handler?.postDelayed({
            transitionTo(
                BTPairingState.PS_FAIL,
                R.string.cmbtk_pairing_failed
            )
        }, 20000L)
    }

    private fun startScanning() {
        // The 30-second callback ends the scan in PS_TIMEOUT, unless a match moves the state to
        // PS_PAIRING first and so cancels it.
        bluetoothHelper.startDiscovery(this, permissionsHelper.arePermissionsGranted())
        handler?.postDelayed({ transitionTo(BTPairingState.PS_TIMEOUT) }, 30000L)
    }

    private fun cancelPendingCallbacks() {
        // A null token removes every callback and message on the handler, not only the timeouts
        // posted here.
        handler?.removeCallbacksAndMessages(null)
    }

    private fun checkPreviouslyPairedDevice() {
        // Looks for the stored last-paired address among the bonded devices. On a match, the state
        // becomes PS_CONNECTING_TO_PREVIOUS before connectToReader runs, and return skips the
        // fallback. With no match, or no bonded set, the fragment goes on to scanning.
        bluetoothHelper.getBondedDevices()?.let {
            val address = BluetoothHelper.getLastPairedBluetoothDeviceAddress(
                context
            )
            for (device in it) {
                if (device.address == address) {
                    transitionTo(BTPairingState.PS_CONNECTING_TO_PREVIOUS)
                    connectToReader(device)
                    return
                }
            }
        }
        transitionTo(BTPairingState.PS_SCANNING)
    }

    private fun startDeviceListScan() {
        // Runs both on entering PS_DEVICE_LIST and on refresh. It shows the progress bar, empties
        // the list and restarts discovery, so devices from an earlier scan are dropped.
        deviceListProgressBar?.apply {
            visibility = View.VISIBLE
        }
        listAdapter.clearDevices()
        bluetoothHelper.startDiscovery(this, permissionsHelper.arePermissionsGranted())
        deviceListInfoView?.text = getString(R.string.cmbtk_scanning)
        // An earlier scan's first device hid the info text; the emptied list shows it again.
        deviceListInfoView?.visibility = View.VISIBLE
    }

    private fun updateUi(state: BTPairingState, errorMessageId: Int) {
        // This local shadows the field, so the state config receives the prefixed id.
        val pairingId = "${BluetoothHelper.KITE_UUID_PREFIX}${this.pairingId}"
        val config = PairingUIStateConfigCreator(BitmapGeneratorUseCase()).getConfigForState(
            state,
            errorMessageId,
            pairingId
        )

        activity?.invalidateOptionsMenu()
        // Each view is shown only when its config value differs from IGNORE_VAL and is hidden
        // otherwise, so no state inherits text from the one before.
        if (config.topText != PairingUIStateConfig.IGNORE_VAL) {
            topTextView?.visibility = View.VISIBLE
            topTextView?.setText(config.topText)
        } else {
            topTextView?.visibility = View.GONE
        }
        // visibleDataMatrix is true when no bitmap was built. Brightness is forced to full only
        // while a bitmap exists, and a resource image takes precedence over the bitmap.
        val visibleDataMatrix = config.ivDMBitmap == null
        setScreenBrightness(if (visibleDataMatrix) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
        if (config.ivDMResID != PairingUIStateConfig.IGNORE_VAL) {
            dataMatrixImage?.visibility = View.VISIBLE
            dataMatrixImage?.setImageResource(config.ivDMResID)
        } else if (!visibleDataMatrix) {
            dataMatrixImage?.visibility = View.VISIBLE
            dataMatrixImage?.setImageBitmap(config.ivDMBitmap)
        } else {
            dataMatrixImage?.visibility = View.GONE
        }
        if (config.belowText != PairingUIStateConfig.IGNORE_VAL) {
            belowTextView?.visibility = View.VISIBLE
            belowTextView?.setText(config.belowText)
        } else {
            belowTextView?.visibility = View.GONE
        }
        // The bottom button stays hidden until permissions are granted, whatever the config says.
        if (config.btnBottomText != PairingUIStateConfig.IGNORE_VAL && permissionsHelper.arePermissionsGranted()) {
            bottomButton?.visibility = View.VISIBLE
            bottomButton?.setText(config.btnBottomText)
        } else {
            bottomButton?.visibility = View.GONE
        }
        if (config.progressBarText != PairingUIStateConfig.IGNORE_VAL) {
            pairingProgressBar?.setVisibleWithText(config.progressBarText)
        } else {
            pairingProgressBar?.visibility = View.GONE
        }
        // IGNORE_VAL falls back to the default label.
        nextButton?.setText(
            if (config.btnNextTitle != PairingUIStateConfig.IGNORE_VAL) config.btnNextTitle else R.string.cmbtk_next
        )

        nextButtonContainer?.visibility =
            if (config.isBtnNextVisible) View.VISIBLE else View.GONE
        advancedInstructionsLayout?.visibility =
            if (config.isAdvancedScreenVisible) View.VISIBLE else View.GONE

        // The info text follows the list container here. addDeviceToList and startDeviceListScan
        // later change it on their own.
        val visibleDeviceList = config.isDeviceListVisible
        deviceListInfoView?.visibility = if (visibleDeviceList) View.VISIBLE else View.GONE
        deviceListContainer?.visibility = if (visibleDeviceList) View.VISIBLE else View.GONE
    }

    private fun pairIfMatchingName(device: BluetoothDevice) {
        // The name is compared exactly with the unprefixed pairingId field, so a device with no
        // name never matches.
        if (device.name == pairingId) {
            bondDevice(device)
        }
    }

    private fun addDeviceToList(device: BluetoothDevice) {
        // The info text's visibility is recomputed from the item count only when insertNewDevice
        // returns true.
        if (listAdapter.insertNewDevice(device)) {
            deviceListInfoView?.visibility = if (listAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    private fun connectToReader(device: BluetoothDevice) {
        // Without a context nothing is connected, and the state stays as it was.
        val safeContext = context ?: return
        // Captured before connecting, so the callback picks its branch by the state at call time,
        // even if transitionTo has changed it since.
        val isCurrentConnectToPrevious = currentPairingState == BTPairingState.PS_CONNECTING_TO_PREVIOUS
        // The cast throws if the returned reader is not a BluetoothReaderDevice. The timeout is
        // set on its dataManSystem before connect is called.
        val reader = (ReaderDevice.getBluetoothReaderDevice(
            safeContext,
            device
        ) as BluetoothReaderDevice).apply {
            this.dataManSystem.setTimeout(60_000)
        }
        // Results are dropped once the fragment is detached, or once the state has left both
        // connecting states (for example, the bottom button moved it to
        // PS_CONNECTING_PREVIOUS_FAIL). A reader that connected anyway is disconnected.
        reader.connect { result, error ->
            if (context == null) {
                if (error == null) reader.disconnect()
                return@connect
            }
            if (currentPairingState != BTPairingState.PS_CONNECTING && currentPairingState != BTPairingState.PS_CONNECTING_TO_PREVIOUS) {
                if (error == null) reader.disconnect()
                return@connect
            }
            // A failed reconnect moves to PS_CONNECTING_PREVIOUS_FAIL without telling the parent.
            // A failed new connection goes to PS_FAIL with no message id, and the real error is
            // passed to the parent instead.
            if (error != null) {
                bluetoothReader = null
                if (isCurrentConnectToPrevious) {
                    transitionTo(BTPairingState.PS_CONNECTING_PREVIOUS_FAIL)
                } else {
                    transitionTo(BTPairingState.PS_FAIL)
                    parent?.onBluetoothDeviceConnectionFailed(error)
                }
                return@connect
            }

            result as BluetoothReaderDevice
            // A reconnected previous device counts as a fresh pairing: its address is stored again
            // and the parent is told of the pairing. For a new device, that already happened in
            // onBondStateChanged. With connectAfterPairing false, the reader is disconnected at
            // once.
            if (isCurrentConnectToPrevious) {
                if (!connectAfterPairing) {
                    result.disconnect()
                }
                BluetoothHelper.setLastPairedBluetoothDevice(
                    context,
                    result.bluetoothDeviceAddress
                )
                parent?.onBluetoothDevicePaired(device)
                if (connectAfterPairing && !awaitUserApproval) {
                    parent?.onBluetoothReaderDeviceConnected(result)
                }
            } else if (!awaitUserApproval) {
                parent?.onBluetoothReaderDeviceConnected(result)
            }
            // The callback's result is stored after the transition and replaces the reference kept
            // when connect was called.
            transitionTo(BTPairingState.PS_SUCCESS_WITH_CHOICE)
            bluetoothReader = result
        }
        bluetoothReader = reader
    }

    private fun onBottomButtonClick() {
        // PS_SUCCESS_WITH_CHOICE and PS_CONNECTING_PREVIOUS_FAIL forget the device and scan again.
        // A timeout or a running scan leads to the advanced instructions, and a failure restarts
        // from the initial check.
        when (currentPairingState) {
            BTPairingState.PS_SUCCESS_WITH_CHOICE,
            BTPairingState.PS_CONNECTING_PREVIOUS_FAIL -> disconnectAndForget()
            BTPairingState.PS_TIMEOUT, BTPairingState.PS_SCANNING -> transitionTo(BTPairingState.PS_ADVANCED)
            BTPairingState.PS_FAIL -> transitionTo(BTPairingState.PS_INITIAL)
            // The user gives up on the reconnect. Its pending callback is then ignored by the
            // state check, which disconnects a reader that connected.
            BTPairingState.PS_CONNECTING_TO_PREVIOUS -> transitionTo(BTPairingState.PS_CONNECTING_PREVIOUS_FAIL)
            else -> {}
        }
    }

    private fun disconnectAndForget() {
        // Disconnects and drops the reader, unpairs the stored device and overwrites its stored
        // address, then starts scanning for a new device.
        bluetoothReader?.disconnect()
        bluetoothReader = null
        val safeContext = context
        BluetoothHelper.unpairLastPairedBluetoothDevice(safeContext)
        BluetoothHelper.setLastPairedBluetoothDevice(safeContext, "")
        transitionTo(BTPairingState.PS_SCANNING)
    }

    private fun bondDevice(device: BluetoothDevice) {
        // A device that is already bonding is ignored, so a repeated discovery or tap does not
        // restart pairing. PS_PAIRING must be set before the bonded shortcut, since
        // onBondStateChanged returns early in every other state.
        if (device.bondState != BluetoothDevice.BOND_BONDING) {
            transitionTo(BTPairingState.PS_PAIRING)
            // A device that is already bonded gets no bond event, so it counts as bonded at once.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                onBondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDED, device)
            } else {
                device.createBond()
            }
        }
    }

    // permissions
    private fun showRationaleDialog(messageId: Int) {
        // The dialog cannot be cancelled, so the user must pick a button. Grant asks for the
        // permissions again, and Cancel fails with the rationale text as the message the parent
        // receives.
        AlertDialog.Builder(requireContext())
            .setMessage(messageId)
            .setPositiveButton(R.string.cmbtk_grant) { _, _ ->
                permissionsHelper.performRequestPermissions()
            }
            .setNegativeButton(R.string.cmbtk_dialog_cancel) { _, _ -> transitionTo(BTPairingState.PS_FAIL, messageId) }
            .setCancelable(false)
            .show()
    }

    private fun showPermissionDeniedDialog(messageId: Int) {
        // Opens this app's details page in system settings, where denied permissions can be
        // granted by hand. No dialog appears while detached, and Cancel fails the same way as in
        // the rationale dialog.
        val safeContext = context
        if (safeContext != null) {
            AlertDialog.Builder(safeContext)
                .setMessage(messageId)
                .setPositiveButton(R.string.cmbtk_go_to_settings) { _, _ ->
                    val intent = Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", safeContext.packageName, null)
                    }
                    safeContext.startActivity(intent)
                }
                .setNegativeButton(R.string.cmbtk_dialog_cancel) { _, _ -> transitionTo(BTPairingState.PS_FAIL, messageId) }
                .setCancelable(false)
                .show()
        }
    }
}
