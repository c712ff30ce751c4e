/*
 * Exposes a Bluetooth sled reader as one process-wide object that checks arguments and connection
 * state, then hands each Bluetooth, RFID, sled and barcode operation to a BTProtocol instance.
 * getReader supplies the Context and Handler. SD_Open builds or re-initializes the protocol and
 * opens the sled. SD_Close disconnects and drops both the protocol and the handler, so calls made
 * after a close find no protocol and fail their checks. Many public methods run the same ordered
 * checks and map the first one that fails to a fixed negative code. Region changes derive a power
 * cap from the region's band, checked against the module serial, and locating inventories save
 * radio settings in savedInventorySettings for RF_StopInventory to restore.
 */
package co.kr.veldazo.sled;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.support.annotation.RequiresPermission;

import com.mypidion.custommanager.ICustomService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BTReader extends AbstractReader implements IBluetoothManager {

    private static final String logTag = BTReader.class.getSimpleName();

    /**
     * Indexed by trigger mode code. BC_SetBarcodeTriggerMode sends barcodeTriggerModes[mode] for
     * modes 0 to 3, and BC_GetBarcodeTriggerMode returns the index of the matching string, so this
     * order fixes the numeric codes; for example mode 1 travels as "Pulse".
     */
    private static final String[] barcodeTriggerModes = {"Level", "Pulse", "Edge", "Autostand"};

    /**
     * The single shared reader built by getReader; later getReader calls reuse it and only swap
     * its context and handler.
     */
    private static BTReader instance = null;
    /**
     * Monitor for the re-initialization block in getReader. getReader is also static synchronized,
     * so that block runs while holding both the class lock and this one.
     */
    private static final Object instanceLock = new Object();
    /**
     * Null until SD_Open creates it and again after SD_Close. The gate helpers treat null as not
     * ready: isCommandBusy reports busy and BT_GetConnectState reports 0. checkHotswapState uses
     * it without a null check, so it must only run after checkCondition or a link check has shown
     * it is set.
     */
    private BTProtocol protocol;

    /**
     * True only when a non-null context and handler were supplied; checkCondition and
     * RF_StopInventory refuse to run while it is false.
     */
    private boolean readerAvailable = false;
    private Context context;
    private Handler handler;
    /**
     * Sled version text cached by isVersionAtLeast. getReader, SD_Open and SD_Close clear it, so
     * the next session queries the sled again.
     */
    private String cachedVersion;
    /**
     * Radio settings saved before a locating inventory. RF_StopInventory writes them back only
     * when isValid() reports true.
     */
    private InventoryParams savedInventorySettings;

    /**
     * Validates barcode parameter ids and value ranges for SB_GetParamValue and SB_SetParamValue;
     * it stays null when the constructor gets a null argument.
     */
    private ParameterUtils barcodeParams;

    /**
     * Private, so getReader is the only way to obtain a reader. With a null argument the object is
     * still built but marked unavailable, and it has no barcodeParams.
     */
    private BTReader(Context context, Handler handler) {
        Logger.log(3, false, logTag, "BTReader");
        if (context != null && handler != null) {
            this.context = context;
            this.handler = handler;
            readerAvailable = true;
            this.cachedVersion = null;
            this.barcodeParams = new ParameterUtils();
        } else {
            Logger.log(0, true, logTag, "Error, Create Reader Failed. context or handler is null");
            readerAvailable = false;
        }
    }

    // Creates the reader on first call, otherwise re-initializes the existing instance
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public static synchronized BTReader getReader(Context context, Handler handler) {
        Logger.log(3, false, logTag, "getReader");

        BTReader result = null;
        if (context != null && handler != null) {
            // First call: the new instance has no protocol yet, so nothing reaches the sled until
            // SD_Open runs.
            if (instance == null) {
                result = new BTReader(context, handler);
                instance = result;
            } else {
                synchronized (BTReader.instanceLock) {
                    // When the reused reader's protocol reports state 2, RF_StopInventory runs
                    // before the context and handler are swapped. That call also writes back any
                    // saved locating settings.
                    if (instance.protocol != null) {
                        int state = instance.protocol.getState();
                        if (state == 2) {
                            instance.RF_StopInventory();
                        }
                    }
                    BTReader reader = BTReader.instance;
                    Logger.log(3, false, logTag, "reInit");
                    if (context != null && handler != null) {
                        reader.context = context;
                        reader.handler = handler;
                        reader.readerAvailable = true;
                        // The cached version belongs to the previous session and is dropped, so
                        // the next version check asks the sled again.
                        reader.cachedVersion = null;
                        if (reader.barcodeParams == null) {
                            reader.barcodeParams = new ParameterUtils();
                        }
                        // The protocol gets the new context and handler here only when it reports
                        // the sled available; otherwise it keeps the old ones until SD_Open calls
                        // reInit.
                        if (reader.protocol != null && reader.protocol.isSledAvailable()) {
                            reader.protocol.reInit(reader.context, reader.handler);
                        }
                    } else {
                        Logger.log(0, true, logTag, "Error, Create Reader Failed. context or handler is null");
                        reader.readerAvailable = false;
                    }
                }
                result = instance;
            }
        } else {
            // Null arguments leave any existing instance untouched, and the caller gets null.
            result = null;
            Logger.log(0, true, logTag, "getReader argument Error");
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_Enable() {
        Logger.log(3, false, logTag, "BT_Enable");
        boolean result = false;
        // Bluetooth that is already on counts as success. With no protocol the result stays false,
        // because nothing is available to switch the adapter.
        if (!BT_IsEnabled()) {
            if (protocol != null) {
                result = protocol.enableBluetooth();
            }
        } else {
            result = true;
            Logger.log(2, true, logTag, "Bluetooth is already enabled");
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public boolean BT_IsEnabled() {
        Logger.log(3, false, logTag, "BT_IsEnabled");
        boolean result = false;
        // Before SD_Open creates the protocol this reports false, which makes every method gated
        // on it return -15, a "-15" string or false.
        if (protocol != null) {
            result = protocol.isBluetoothEnabled();
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public Set<BluetoothDevice> BT_GetPairedDevices() {
        Logger.log(3, false, logTag, "BT_GetPairedDevices");

        Set<BluetoothDevice> result = null;
        // Returns null rather than an empty set when Bluetooth is off or no protocol exists.
        if (BT_IsEnabled()) {
            if (protocol != null) {
                result = protocol.getPairedDevices();
            }
        } else {
            Logger.log(2, true, logTag, "Bluetooth is not enable state");
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_Disable() {
        Logger.log(3, false, logTag, "BT_Disable");
        boolean result = false;
        // Bluetooth that is already off counts as success and returns true.
        if (BT_IsEnabled()) {
            if (protocol != null) {
                result = protocol.disableBluetooth();
            }
        } else {
            result = true;
            Logger.log(2, true, logTag, "Bluetooth is already disabled");
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BT_GetConnectState() {
        Logger.log(3, false, logTag, "BT_GetConnectState");
        int result = 0;
        // Reports 0 when Bluetooth is off or there is no protocol. isBTConnected accepts only the
        // value 2, so every link-gated method sees such a reader as disconnected.
        if (BT_IsEnabled()) {
            if (protocol != null) {
                result = protocol.getConnectState();
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_StartScan() {
        Logger.log(3, false, logTag, "BT_StartScan");
        boolean result = false;
        if (BT_IsEnabled()) {
            if (protocol != null) {
                // Discovery starts only from link state 0; any other state logs and returns false.
                // A true result only means discovery was requested, not that it found anything.
                if (protocol.getConnectState() == 0) {
                    protocol.startDiscovery();
                    result = true;
                } else {
                    Logger.log(2, true, logTag, "Can't execute Bluetooth scanning in Bluetooth connected state");
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_StopScan() {
        Logger.log(3, false, logTag, "BT_StopScan");
        boolean result = false;
        if (BT_IsEnabled()) {
            if (protocol != null) {
                // stopDiscovery is issued in any link state; true only means the request went out.
                protocol.stopDiscovery();
                result = true;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public int BT_Connect(String address) {
        Logger.log(3, false, logTag, "BT_Connect");
        int result = 0;
        // -40 covers Bluetooth off, no protocol or a null address. Otherwise the link state
        // decides: 0 issues connectDevice and returns 0, 1 gives -18 and any other state gives
        // -10. For example, state 2 returns -10 without touching the link.
        if (BT_IsEnabled() && protocol != null && address != null) {
            int connectState = protocol.getConnectState();
            if (connectState == 0) {
                protocol.connectDevice(address);
            } else if (connectState == 1) {
                result = -18;
            } else {
                result = -10;
            }
        } else {
            result = -40;
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public int BT_Disconnect() {
        Logger.log(3, false, logTag, "BT_Disconnect");
        int result = 0;
        if (BT_IsEnabled() && protocol != null) {
            // Any non-zero link state triggers disconnectDevice and returns 0; state 0 gives -9,
            // and Bluetooth off or no protocol gives -40.
            if (protocol.getConnectState() != 0) {
                protocol.disconnectDevice();
            } else {
                result = -9;
            }
        } else {
            result = -40;
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_UnpairDevice(String address) {
        Logger.log(3, false, logTag, "BT_UnpairDevice");
        boolean result = false;
        if (BT_IsEnabled()) {
            if (protocol != null) {
                // A null address returns false without calling the protocol.
                if (address != null) {
                    result = protocol.unpairDevice(address);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean BT_UnpairAllDevices() {
        Logger.log(3, false, logTag, "BT_UnpairAllDevices");
        boolean result = false;
        if (BT_IsEnabled()) {
            if (protocol != null) {
                // True as soon as the request is issued; unpairAllDevices reports no outcome here.
                protocol.unpairAllDevices();
                result = true;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String BT_GetConnectedDeviceName() {
        Logger.log(3, false, logTag, "BT_GetConnectedDeviceName");
        String connectedSledName = null;
        // Link state 2 can only be reported while a protocol exists, so the call below always has
        // a non-null protocol; any other state returns null.
        if (BT_GetConnectState() == 2) {
            connectedSledName = protocol.getConnectedDeviceName();
        }
        return connectedSledName;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String BT_GetConnectedDeviceAddr() {
        Logger.log(3, false, logTag, "BT_GetConnectedDeviceAddr");
        String connectedSledAddr = null;
        // Same rule as the device name: null unless the link state is 2.
        if (BT_GetConnectState() == 2) {
            connectedSledAddr = protocol.getConnectedDeviceAddr();
        }
        return connectedSledAddr;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetEnableChannels(int region, String[] channels) {
        Logger.log(3, false, logTag, "RF_SetEnableChannels");

        // Checks run in a fixed order and the first failure sets the code: Bluetooth off -15, not
        // connected -5, reader or protocol missing -7, firmware update running -4, protocol state
        // not 0 -4, hotswap -37. Every branch assigns result, so the initial -4 is never returned
        // unchanged.
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The band of the requested region drives both the serial check and the power cap
            // chosen below.
            int band = protocol.getRfCommandType(region);

            // sendSDCommandString turns a -1 reply into "Error" and -32 into "Timeout error".
            // Neither contains the base serial marker, so checkRegionForSerial accepts them and
            // the channels are still written.
            String serialNumber = sendSDCommandString((byte) 9);
            if (serialNumber != null && !checkRegionForSerial(band, serialNumber)) {
                result = -1;
            } else {
                // power limitation depends on the band of the region
                if (band == 7) {
                    setPowerLimitation(26);
                } else if (band == 0 || band == 1 || band == 2 || band == 3 || band == 4) {
                    if (band == 0) {
                        if (region == 12) {
                            setPowerLimitation(5);
                        } else if (region == 28) {
                            setPowerLimitation(26);
                        } else if (region == 33) {
                            setPowerLimitation(20);
                        } else if (region == 35) {
                            setPowerLimitation(14);
                        } else if (region == 34) {
                            setPowerLimitation(27);
                        } else {
                            setPowerLimitation(30);
                        }
                    } else {
                        setPowerLimitation(30);
                    }
                } else if (band == 5 || band == 6 || band == 8) {
                    setPowerLimitation(17);
                }

                // The result of setPowerLimitation does not feed into the returned code; only
                // setEnableChannels decides it.
                result = protocol.setEnableChannels(region, channels);
            }
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetEnableChannels(String isoCode, String[] channels) {
        Logger.log(3, false, logTag, "RF_SetEnableChannels");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The ISO code is resolved to a region index, and that index feeds the same band,
            // serial and power-cap steps as the integer overload.
            int regionIdx = BTProtocol.getRegionCodeIndex(isoCode);
            int band = protocol.getRfCommandType(regionIdx);
            String serialNumber = sendSDCommandString((byte) 9);
            if (serialNumber != null && !checkRegionForSerial(band, serialNumber)) {
                result = -1;
            } else {
                // power limitation depends on the band of the region
                if (band == 7) {
                    setPowerLimitation(26);
                } else if (band == 0 || band == 1 || band == 2 || band == 3 || band == 4) {
                    if (band == 0) {
                        if (regionIdx == 12) {
                            setPowerLimitation(5);
                        } else if (regionIdx == 28) {
                            setPowerLimitation(26);
                        } else if (regionIdx == 33) {
                            setPowerLimitation(20);
                        } else if (regionIdx == 35) {
                            setPowerLimitation(14);
                        } else if (regionIdx == 34) {
                            setPowerLimitation(27);
                        } else {
                            setPowerLimitation(30);
                        }
                    } else {
                        setPowerLimitation(30);
                    }
                } else if (band == 5 || band == 6 || band == 8) {
                    setPowerLimitation(17);
                }

                result = protocol.setEnableChannels(regionIdx, channels);
            }
        }

        return result;
    }

    @Override
    public int RF_SetRegionISO(String RFRegion) {
        Logger.log(3, false, logTag, "RF_SetRegionISO");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            // An ISO code that does not resolve into 0 to 35 gives -3, but only after all the
            // connection checks above have passed.
            int region = BTProtocol.getRegionCodeIndex(RFRegion);
            if (region <= 35 && region >= 0) {
                int band = protocol.getRfCommandType(region);
                String serialNumber = sendSDCommandString((byte) 9);
                if (serialNumber != null && !checkRegionForSerial(band, serialNumber)) {
                    result = -1;
                } else {
                    // power limitation depends on the band of the region
                    if (band == 7) {
                        setPowerLimitation(26);
                    } else if (band == 0 || band == 1 || band == 2 || band == 3 || band == 4) {
                        if (band == 0) {
                            if (region == 12) {
                                setPowerLimitation(5);
                            } else if (region == 28) {
                                setPowerLimitation(26);
                            } else if (region == 33) {
                                setPowerLimitation(20);
                            } else if (region == 35) {
                                setPowerLimitation(14);
                            } else if (region == 34) {
                                setPowerLimitation(27);
                            } else {
                                setPowerLimitation(30);
                            }
                        } else {
                            setPowerLimitation(30);
                        }
                    } else if (band == 5 || band == 6 || band == 8) {
                        setPowerLimitation(17);
                    }

                    // The region index is stored in OEM setting 11 as decimal text, the same slot
                    // RF_GetRegion and RF_checkRegionISO read; for example, index 7 is written as
                    // "7".
                    result = protocol.setOemSetting(11, Integer.toString(region));
                }
            } else {
                Logger.log(0, true, logTag, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA");
                result = -3;
            }
        }

        return result;
    }

    /**
     * True only when the ISO code maps to an index in 0 to 35 that equals the region stored in OEM
     * setting 11. Of the usual gates only checkCondition runs here; it failing gives false.
     */
    @Override
    public boolean RF_checkRegionISO(String nation) {
        Logger.log(3, false, logTag, "RF_GetRegion");
        boolean result = true;

        int region = BTProtocol.getRegionCodeIndex(nation);

        if (!checkCondition()) {
            result = false;
        } else if (region <= 35 && region >= 0) {
            int startRegion = protocol.getOemSetting(11);
            Logger.log(3, false, logTag, "RF_checkRegionISO::nation = " + region + " ,devRegion = " + startRegion);

            if (region != startRegion)
                result = false;
        } else {
            Logger.log(0, true, logTag, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA");
            result = false;
        }

        return result;
    }

    @Override
    public String[] RF_GetEnableChannels() {
        Logger.log(3, false, logTag, "RF_GetEnableChannels");
        String[] result = null;
        // Only reader and protocol presence are checked; null means one of them is missing or
        // getRegChannelSettings itself returned null.
        if (!checkCondition()) {
            result = null;
        } else {
            result = protocol.getRegChannelSettings();
        }
        return result;
    }

    @Override
    public String[] RF_GetDefaultChannels() {
        Logger.log(3, false, logTag, "RF_GetDefaultChannels");
        String[] result = null;
        if (checkCondition()) {
            // Channels come from the region stored in OEM setting 11. If the module serial does
            // not allow that region's band the result is null; a null serial skips the check.
            int region = protocol.getOemSetting(11);
            int band = protocol.getRfCommandType(region);
            String serialNumber = sendSDCommandString((byte) 9);
            if (serialNumber == null || checkRegionForSerial(band, serialNumber)) {
                result = protocol.getRegionChannels(region);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetDutyCycle() {
        Logger.log(3, false, logTag, "RF_GetDutyCycle");
        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            // Setting 52 arrives as text: an empty string gives -1, and anything else is parsed by
            // ByteUtil.parseInt.
            String dutyCycle = protocol.getSetting(52);
            if (("").equals(dutyCycle)) {
                result = -1;
            } else {
                result = ByteUtil.parseInt(dutyCycle);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetDutyCycle(int millisec) {
        Logger.log(3, false, logTag, "RF_SetDutyCycle");
        int result = 0;
        // Accepts 0 to 1000 inclusive. The argument test runs before any connection check, so a
        // bad value gives -3 even without a sled. This setter checks only presence and busy state.
        if (millisec > 1000 || millisec < 0) {
            result = -3;
            Logger.log(0, true, logTag, "Dutycycle range = SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY millisecond");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(52, Integer.toString(millisec));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetAccessTimeout() {
        Logger.log(3, false, logTag, "RF_GetAccessTimeout");
        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            // Setting 51 arrives as text; an empty string maps to -1.
            String accessTimeout = protocol.getSetting(51);
            if (("").equals(accessTimeout)) {
                result = -1;
            } else {
                result = ByteUtil.parseInt(accessTimeout);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetAccessTimeout(int millisec) {
        Logger.log(3, false, logTag, "RF_SetAccessTimeout");
        int result = 0;
        // Accepts 100 to 10000 inclusive; for example 50 or 20000 give -3 before the sled is
        // consulted.
        if (millisec > 10000 || millisec < 100) {
            result = -3;
            Logger.log(0, true, logTag,
                    "RFAccessTimeout range = SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT ~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT milliseconds");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(51, Integer.toString(millisec));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetRadioPowerState() {
        Logger.log(3, false, logTag, "RF_GetRadioPowerState");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Returns register 31 as the protocol reports it; RF_SetRadioPowerState writes ten
            // times its argument into the same register.
            result = protocol.getRegSetting(31);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetRadioPowerState(int RFPower) {
        Logger.log(3, false, logTag, "RF_SetRadioPowerState");

        int result = -4;
        // Accepts powers 5 to 30; the range test runs before the connection checks.
        if (RFPower > 30 || RFPower < 5) {
            result = -3;
            Logger.log(0, true, logTag, "RadioPower range = SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The register takes the power times ten; for example 27 is sent as "270". Only the
            // first field carries a value, and the two nulls and "0" fill the remaining positions
            // as in the other single-value register writes.
            result = protocol.setRegSetting(31, Integer.toString(RFPower * 10), null, null, "0");
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetRFMode() {
        Logger.log(3, false, logTag, "RF_GetRFMode");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The RF mode lives in OEM setting 24, which RF_SetRFMode also compares against.
            result = protocol.getOemSetting(24);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetRFMode(int RFMode) {
        Logger.log(3, false, logTag, "RF_SetRFMode");

        int result = -4;
        // Accepts modes 0 to 3.
        if (RFMode > 3 || RFMode < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFmode range = SDConsts.RFMode.DSB_ASK_1 ~ SDConsts.RFMode.DSB_ASK_2");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Reads the current mode first and skips the write when it already matches, returning
            // 0 without sending anything.
            if (protocol.getOemSetting(24) != RFMode)
                result = protocol.setOemSetting(24, Integer.toString(RFMode));
            else
                result = 0;
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetSingulationControl() {
        Logger.log(3, false, logTag, "RF_GetSingulationControl");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Register 33 holds the singulation value; the minimum and maximum come from registers
            // 26 and 28, and applyInventorySettings saves all three before locating.
            result = protocol.getRegSetting(33);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetMinSingulationControl() {
        Logger.log(3, false, logTag, "RF_GetMinSingulationControl");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Minimum singulation lives in register 26, which applyInventorySettings also saves.
            result = protocol.getRegSetting(26);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetMaxSingulationControl() {
        Logger.log(3, false, logTag, "RF_GetMaxSingulationControl");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Maximum singulation lives in register 28, which applyInventorySettings also saves.
            result = protocol.getRegSetting(28);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetSingulationControl(int RFSingulation, int minSingulation, int maxSingulation) {
        Logger.log(3, false, logTag, "RF_SetSingulationControl");
        int result = -4;
        // a max of 0 means the upper limit
        if (maxSingulation == 0)
            maxSingulation = 15;

        // Requires 0 <= min <= value <= max <= 15. Trace: (4, 0, 0) becomes max 15 and passes; (4,
        // 5, 10) fails because the value is below min; (3, 0, 16) fails on the max bound.
        if (RFSingulation < minSingulation || RFSingulation > maxSingulation || RFSingulation < 0 || RFSingulation > 15
                || minSingulation > maxSingulation || minSingulation > 15 || minSingulation < 0
                || maxSingulation > 15 || maxSingulation < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFSingulation range = SDConsts.RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // All three numbers go into one register 33 write, in the same form
            // applyInventorySettings uses to set and restore them.
            result = protocol.setRegSetting(33, Integer.toString(RFSingulation),
                    Integer.toString(minSingulation), Integer.toString(maxSingulation), "0");
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_ResetConfigToFactoryDefaults() {
        Logger.log(3, false, logTag, "RF_ResetConfigToFactoryDefaults");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // setSettingsDefault reports a boolean, mapped here to 0 or -1.
            if (protocol.setSettingsDefault()) {
                result = 0;
            } else {
                result = -1;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetRegion() {
        Logger.log(3, false, logTag, "RF_GetRegion");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Region index read back from OEM setting 11, the slot RF_SetRegion and
            // RF_SetRegionISO write.
            result = protocol.getOemSetting(11);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetRegion(int RFRegion) {
        Logger.log(3, false, logTag, "RF_SetRegion");
        int result = -4;
        // Accepts region indices 0 to 35; anything else gives -3 before any sled access.
        if (RFRegion > 35 || RFRegion < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.NICARAGUA");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            int band = protocol.getRfCommandType(RFRegion);
            // A null serial skips the check. The serial is checked before the power limitation,
            // which depends on the band of the region, is set. The region is written only when
            // the serial allows the band.
            String serialNumber = sendSDCommandString((byte) 9);
            Logger.log(3, true, logTag, "RF_SetRegion::serialStr = " + serialNumber);
            if (serialNumber != null && !checkRegionForSerial(band, serialNumber)) {
                result = -1;
            } else if (band == 7) {
                setPowerLimitation(26);
            } else if (band == 0 || band == 1 || band == 2 || band == 3 || band == 4) {
                if (band == 0) {
                    if (RFRegion == 12) {
                        setPowerLimitation(5);
                    } else if (RFRegion == 28) {
                        setPowerLimitation(26);
                    } else if (RFRegion == 33) {
                        setPowerLimitation(20);
                    } else if (RFRegion == 35) {
                        setPowerLimitation(14);
                    } else if (RFRegion == 34) {
                        setPowerLimitation(27);
                    } else {
                        setPowerLimitation(30);
                    }
                } else {
                    setPowerLimitation(30);
                }
            } else if (band == 5 || band == 6 || band == 8) {
                setPowerLimitation(17);
            }

            // Inside this branch result is either the initial -4 or the -1 from the serial check,
            // so the region is written exactly when the serial allowed the band.
            if (result != -1) {
                result = protocol.setOemSetting(11, Integer.toString(RFRegion));
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String RF_GetAvailableRegionAtThisDevice() {
        Logger.log(3, false, logTag, "RF_GetAvailableRegionAtThisDevice");
        String result = null;
        if (!BT_IsEnabled()) {
            // Check failures come back as numeric text, for example "-5" when not connected, so
            // callers must tell them apart from the "RFRegion:" lists.
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            result = Integer.toString(-5);
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            // the serial number tells which module variant is installed
            String str = sendSDCommandString((byte) 9);
            // Markers are tested in a fixed order and the first match returns its name=index list.
            // The longer marker that shares the China prefix is tested inside that branch so the
            // prefix test does not swallow it. A null serial, "Error", "Timeout error" or no
            // marker at all falls through to the UNKNOWN entry.
            if (str != null) {
                if (str.contains("RFR900J1")) {
                    return "RFRegion:JAPAN_1=13;";
                }
                if (str.contains("RFR900J2")) {
                    return "RFRegion:JAPAN_2=14;";
                }
                if (str.contains("RFR900W") || str.contains("RFR900SW")) {
                    return "RFRegion:ETSI=1;INDIA=9;IRAN=11;JORDAN=15;PAKISTAN=19;RUSSIA=29";
                }
                if (str.contains("RFR900C")) {
                    if (str.contains("RFR900CL"))
                        return "RFRegion:CHILE=32;";
                    else
                        return "RFRegion:CHINA=7;";
                }
                if (str.contains("RFR900DZ")) {
                    return "RFRegion:ALGERIA=30;";
                }
                if (str.contains("RFR900MA")) {
                    return "RFRegion:MOROCCO=17;";
                }
                if (str.contains("RFR900EG")) {
                    return "RFRegion:EGYPT=31;";
                }
                if (str.contains("RFR900N") || str.contains("RFR900SN")) {
                    return "RFRegion:KOREA=0;FCC=2;AUSTRALIA=3;BANGLADESH=4;BRAZIL=5;BRUNEI=6;HONGKONG=8;INDONESIA=10;ISRAEL=12;MALAYSIA=16;NEW_ZEALAND=18;PERU=20;PHILIPPINES=21;SINGAPORE=22;SOUTH_AFRICA=23;TAIWAN=24;THAILAND=25;URUGUAY=26;VENEZUELA=27;VIETNAM=28;GUATEMALA = 33;MACAO = 34;NICARAGUA = 35;";
                }
            }
            result = "RFRegion:UNKNOWN=-1;";
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String RF_GetLibVersion() {
        Logger.log(3, false, logTag, "RF_GetLibVersion");
        String result = null;
        if (!checkCondition()) {
            result = Integer.toString(-7);
        } else {
            // Setting 21 text is returned unparsed; only a missing reader or protocol gives the
            // "-7" text.
            result = protocol.getSetting(21);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetRssiTrackingState() {
        Logger.log(3, false, logTag, "RF_GetRssiTrackingState");
        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            String str = protocol.getSetting(17);
            // Null or empty setting 17 text gives -1; otherwise the text is parsed as the tracking
            // state.
            if (str == null || ("").equals(str))
                result = -1;
            else
                result = ByteUtil.parseInt(str);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetRssiTrackingState(int RFRssi) {
        Logger.log(3, false, logTag, "RF_SetRssiTrackingState");
        int result = 0;
        // Only 0 and 1 are accepted.
        if (RFRssi < 0 || RFRssi > 1) {
            result = -3;
            Logger.log(0, true, logTag, "RFRssi range = SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(17, Integer.toString(RFRssi));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetSession() {
        Logger.log(3, false, logTag, "RF_GetSession");
        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            // Setting 38 arrives as text; an empty string gives -1.
            String session = protocol.getSetting(38);
            if (("").equals(session)) {
                result = -1;
            } else {
                result = ByteUtil.parseInt(session);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetSession(int RFSession) {
        Logger.log(3, false, logTag, "RF_SetSession");
        int result = 0;
        // Accepts sessions 0 to 3.
        if (RFSession > 3 || RFSession < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFSession range = SDConsts.RFSession.SESSION_S0 ~ SDConsts.RFSession.SESSION_S3");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(38, Integer.toString(RFSession));
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetToggle() {
        Logger.log(3, false, logTag, "RF_GetToggle");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Toggle lives in register 40, which applyInventorySettings forces to 1 while
            // locating.
            result = protocol.getRegSetting(40);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetToggle(int RFToggle) {
        Logger.log(3, false, logTag, "RF_SetToggle");
        int result = -4;
        // Accepts 0 or 1; the value is written as the first field of register 40.
        if (RFToggle > 1 || RFToggle < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFToggle range = SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.setRegSetting(40, Integer.toString(RFToggle), null, null, "0");
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_RemoveSelection() {
        Logger.log(3, false, logTag, "RF_RemoveSelection");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Clears the selection by writing zeros into register 27. RF_SetSelection installs
            // criteria through applySelectionCriteria instead.
            result = protocol.setRegSetting(27, "0", null, "0", "0");
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetSelection(SelectionCriterias selectionCriteria) {
        Logger.log(3, false, logTag, "RF_SetSelection");
        int result = -4;
        // Accepts 1 to 8 criteria; null or an empty list gives -3.
        if (selectionCriteria == null || selectionCriteria.getCriteria().size() <= 0 ||
                selectionCriteria.getCriteria().size() > 8) {
            result = -3;
            Logger.log(0, true, logTag, "selectionCriteria is null or selectionCriteria's size < " +
                    "SelectionCriterias.CRITERIA_MIN_COUNT or size > SelectionCriterias.CRITERIA_MAX_COUNT");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.applySelectionCriteria(selectionCriteria);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public SelectionCriterias RF_GetSelection() {
        Logger.log(3, false, logTag, "RF_GetSelection");
        SelectionCriterias result = null;
        // All the usual checks collapse into one condition, so any failure returns null, with no
        // code saying which check failed.
        if (BT_IsEnabled() && isBTConnected() && checkCondition() && !isCommandBlocked() && !isCommandBusy()
                && !checkHotswapState()) {
            result = protocol.getRegSelSetting();
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_ModuleReboot() {
        Logger.log(3, false, logTag, "RF_ModuleReboot");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The reboot is requested by reading register 36, and the value read becomes the
            // result.
            result = protocol.getRegSetting(36);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetDwelltime() {
        Logger.log(3, false, logTag, "RF_GetDwelltime");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Dwell time lives in register 19, which applyInventorySettings sets to 50 while
            // locating.
            result = protocol.getRegSetting(19);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetDwelltime(int RFDwell) {
        Logger.log(3, false, logTag, "RF_GetDwelltime");
        int result = -4;
        // Accepts 50 to 400; applyInventorySettings uses the lower bound 50 while locating.
        if (RFDwell > 400 || RFDwell < 50) {
            result = -3;
            Logger.log(0, true, logTag, "RFDwell range = SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.setRegSetting(19, Integer.toString(RFDwell), null, null, "0");
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String RF_GetRFIDVersion() {
        Logger.log(3, false, logTag, "RF_GetRFIDVersion");
        String result = null;
        if (!BT_IsEnabled()) {
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            // Not connected returns the text "Error" rather than "-5"; the other check failures
            // are numbers as text.
            result = "Error";
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            // Register 22 is read as an int and returned as decimal text.
            result = Integer.toString(protocol.getRegSetting(22));
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    public int RF_UpdateRFIDFirmware(String filepath) {
        Logger.log(3, false, logTag, "RF_UpdateRFIDFirmware");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            // The path is only checked for null here; the file content is left to
            // upgradeIndyFirmware.
            result = -5;
        } else if (filepath == null) {
            result = -3;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (SD_GetChargeState() != 1) {
            result = -14;
        } else {
            result = protocol.upgradeIndyFirmware(filepath);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetInventorySessionTarget() {
        Logger.log(3, false, logTag, "RF_GetInventorySessionTarget");

        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            // Setting 25 arrives as text; an empty string gives -1.
            String invSessionTarget = protocol.getSetting(25);
            if (("").equals(invSessionTarget)) {
                result = -1;
            } else {
                result = ByteUtil.parseInt(invSessionTarget);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetInventorySessionTarget(int RFInvSessionTarget) {
        Logger.log(3, false, logTag, "RF_SetInventorySessionTarget");
        int result = 0;
        // Accepts targets 0 and 1.
        if (RFInvSessionTarget > 1 || RFInvSessionTarget < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFInvSessionTarget range = SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(25, Integer.toString(RFInvSessionTarget));
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_GetSelectionFlag() {
        Logger.log(3, false, logTag, "RF_GetSelectionFlag");
        int result = 0;
        if (!checkCondition()) {
            result = -7;
        } else {
            // Setting 39 arrives as text; an empty string gives -1.
            String selFlag = protocol.getSetting(39);
            if (("").equals(selFlag)) {
                result = -1;
            } else {
                result = ByteUtil.parseInt(selFlag);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_SetSelectionFlag(int RFSelectionFlag) {
        Logger.log(3, false, logTag, "RF_SetSelectionFlag");
        int result = 0;
        // Accepts flags 1 to 3 and rejects 0; applyInventorySettings forces 3 while locating.
        if (RFSelectionFlag > 3 || RFSelectionFlag <= 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFSelectionType range = SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            result = protocol.setSetting(39, Integer.toString(RFSelectionFlag));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_PerformInventory(boolean turboMode, boolean enableSelection, boolean ignorePC) {
        Logger.log(3, false, logTag, "RF_PerformInventory");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (!isRFIDMode()) {
            result = -6;
        } else {
            // Command 1 is the same query SD_GetBatteryStatus uses; a reply of 7 or less gives -12
            // and nothing starts.
            int charge = sendSDCommand((byte) 1);
            if (charge <= 7) {
                result = -12;
            } else {
                // The snapshot is created or reset before a plain inventory; RF_StopInventory
                // restores from it only when isValid() is true.
                if (savedInventorySettings == null) {
                    savedInventorySettings = new InventoryParams();
                } else {
                    savedInventorySettings.reset();
                }

                // Selection is switched on or off on the module before the start; if the module
                // refuses, the result is -1 and no inventory starts.
                if (!protocol.enableSelection(enableSelection)) {
                    result = -1;
                } else {
                    // Flag order: turbo and ignorePC from the caller, then four false. The
                    // phase-frequency and locating variants differ only in these trailing flags.
                    result = protocol.startInventory(turboMode, ignorePC, false,
                            false, false, false);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_PerformInventoryWithPhaseFreq(boolean turboMode, boolean enableSelection, boolean ignorePC) {
        Logger.log(3, true, logTag, "RF_PerformInventoryWithPhaseFreq");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (!isRFIDMode()) {
            result = -6;
        } else {
            int charge = sendSDCommand((byte) 1);
            if (charge <= 7) {
                result = -12;
            } else {
                if (savedInventorySettings == null) {
                    savedInventorySettings = new InventoryParams();
                } else {
                    savedInventorySettings.reset();
                }
                if (!protocol.enableSelection(enableSelection)) {
                    result = -1;
                } else {
                    // Same sequence as RF_PerformInventory except that the last two startInventory
                    // flags are true.
                    result = protocol.startInventory(turboMode, ignorePC, false,
                            false, true, true);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_PerformInventoryWithLocating(boolean turboMode, boolean enableSelection, boolean ignorePC) {
        Logger.log(3, false, logTag, "RF_PerformInventoryWithLocating");

        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (!isRFIDMode()) {
            result = -6;
        } else {
            int charge = sendSDCommand((byte) 1);
            if (charge <= 7) {
                result = -12;
            } else {
                if (savedInventorySettings == null) {
                    savedInventorySettings = new InventoryParams();
                } else {
                    savedInventorySettings.reset();
                }
                if (!protocol.enableSelection(enableSelection)) {
                    result = -1;
                } else {
                    // Same sequence as RF_PerformInventory except that the fourth startInventory
                    // flag is true; no radio settings are changed, unlike
                    // RF_PerformInventoryForLocating.
                    result = protocol.startInventory(turboMode, ignorePC, false,
                            true, false, false);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_PerformInventoryForLocating(String epc) {
        Logger.log(3, false, logTag, "RF_PerformInventoryForLocating");

        int result = -4;

        // The EPC must be non-empty, of even length and at most 64 characters; for example a
        // 24-character EPC passes and a 23-character one gives -3.
        if (epc == null || (epc.length() == 0) || (epc.length() % 2 != 0) || epc.length() > 64) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (!isRFIDMode()) {
            result = -6;
        } else {
            int charge = sendSDCommand((byte) 1);
            if (charge <= 7) {
                result = -12;
            } else {
                // switch to locating settings, the previous ones are restored on stop or when a
                // later step here fails
                int readerResult = applyInventorySettings(true);
                // A non-zero code from saving or applying the locating values is reported as -1,
                // with the detail only in the log.
                if (readerResult != 0) {
                    Logger.log(0, true, logTag, "Error reason 1 = " + readerResult);
                    result = -1;
                } else {
                    SelectionCriterias criterias = new SelectionCriterias();
                    // The mask length is epc.length() * 4, one nibble per hex character, so a
                    // 24-character EPC gives 96.
                    int errorCode = criterias.makeCriteria(1, epc, 4, epc.length() * 4, 0);
                    if (errorCode != 0) {
                        Logger.log(0, true, logTag, "Error reason 2 = " + errorCode);
                        result = -1;
                        applyInventorySettings(false);
                    } else {
                        // RF_SetSelection reruns the whole check chain; nothing has started yet,
                        // so its busy check still passes.
                        errorCode = RF_SetSelection(criterias);
                        if (errorCode != 0) {
                            Logger.log(0, true, logTag, "Error reason 3 = " + errorCode);
                            result = -1;
                            applyInventorySettings(false);
                        } else {
                            if (protocol.enableSelection(true) == false) {
                                result = -1;
                                applyInventorySettings(false);
                            } else {
                                // Turbo off, ignorePC on and the third flag on; the last three
                                // flags stay false.
                                result = protocol.startInventory(false, true, true,
                                        false, false, false);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_StopInventory() {
        Logger.log(3, false, logTag, "RF_StopInventory");

        int result = 0;
        // Any failing precondition returns -1 rather than the per-check codes used elsewhere.
        if (BT_IsEnabled() && isReaderAvailable() && isBTObjectAvailable() && isBTConnected()) {
            result = protocol.stopOperation();

            // Saved settings are written back only after a successful stop. A failed stop leaves
            // the locating values on the module and the snapshot valid for a later call.
            if (result == 0) {
                if (savedInventorySettings != null && savedInventorySettings.isValid()) {
                    applyInventorySettings(false);
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_BlockWrite(int RFMemType, int offset, String data, String accessPassword) {
        Logger.log(3, false, logTag, "RF_BlockWrite");
        int result = 0;

        // The memory bank must be 0 to 3 and the access password exactly 8 characters; either
        // failure gives -3 before any sled access. Offset and data go to the protocol as given.
        if (checkMemType(RFMemType) == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.indyBlockWrite(RFMemType, offset, data, accessPassword);
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_BlockPermalock(int blockPtr, int blockRange, int action, String accessPassword) {

        Logger.log(3, false, logTag, "RF_BlockPermalock");
        int result = 0;

        // Only the password is validated; block pointer, range and action go to indyBlockPermaLock
        // as given.
        if (checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.indyBlockPermaLock(blockPtr, blockRange, action, accessPassword);
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_BlockErase(int RFMemType, int offset, int count, String accessPassword) {
        Logger.log(3, false, logTag, "RF_BlockErase");
        int result = 0;
        // Same argument rules as RF_BlockWrite; offset and count are passed through.
        if (checkMemType(RFMemType) == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = protocol.indyBlockErase(RFMemType, offset, count, accessPassword);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_KILL(String killPassword, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_KILL");
        int result = -3;
        Logger.log(3, false, logTag, "checkKillPassword");
        int killPasswordResult;
        // The kill password must be exactly 8 characters, the same rule checkAccessPassword
        // applies to the access password.
        if (killPassword != null && killPassword.length() == 8) {
            killPasswordResult = 0;
        } else {
            Logger.log(0, true, logTag, "killPassword length error. Correct length = SDConsts.KILL_PASSWORD_LENGTH");
            killPasswordResult = -3;
        }
        if (killPasswordResult == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Selection is applied before the kill command; if the module refuses, the command is
            // not sent and -1 is returned.
            if (!protocol.enableSelection(enableSelection)) {
                Logger.log(0, true, logTag, "Please, Set selection");
                result = -1;
            } else {
                result = protocol.indyKill(killPassword, accessPassword);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_LOCK(String lockMask, String action, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_LOCK");
        int result = -3;

        // Mask and action must each be exactly 4 characters; they reach indyLock as text.
        if (lockMask == null || (lockMask.length() != 4)) {
            result = -3;
            Logger.log(0, true, logTag, "Mask error. Correct length = SDConsts.LOCK_MASK_LENGTH");
        } else if (action == null || (action.length() != 4)) {
            result = -3;
            Logger.log(0, true, logTag, "Action error. Correct length = SDConsts.LOCK_ACTION_LENGTH");
        } else if (checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                result = protocol.indyLock(lockMask, action, accessPassword);
            }
        }
        return result;
    }

    @Override
    public int RF_PerformInventoryCustom(int RFMemType, int startlocation, int length, String accessPassword,
            boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_PerformInventoryCustom");
        int result = 0;
        if (checkMemType(RFMemType) == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // startCustomRead receives bank, start, length and password unchanged; only bank
                // and password were validated.
                result = protocol.startCustomRead(RFMemType, startlocation, length, accessPassword);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_READ(int RFMemType, int startlocation, int length, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_READ");
        int result = 0;
        if (checkMemType(RFMemType) == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // indyRead gets start and length as given; only bank and password were validated.
                result = protocol.indyRead(RFMemType, startlocation, length, accessPassword);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_WRITE(int RFMemType, int startlocation, String data, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_WRITE");

        int result = 0;

        if (checkMemType(RFMemType) == -3 ||
                checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // The last indyWrite argument differs per caller: 14 for general writes, 15 for
                // the access password, 16 for the kill password and 20 for the tag ID.
                result = protocol.indyWrite(RFMemType, startlocation, data, accessPassword, 14);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_WriteAccessPassword(String data, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_WriteAccessPassword");

        int result = 0;

        if (checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // Writes into bank 0 at offset 2; only the access password was validated, not the
                // data.
                result = protocol.indyWrite(0, 2, data, accessPassword, 15);
            }
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_WriteKillPassword(String data, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_WriteKillPassword");

        int result = 0;

        if (checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // Writes into bank 0 at offset 0; the data is passed as given.
                result = protocol.indyWrite(0, 0, data, accessPassword, 16);
            }
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_WriteTagID(int startlocation, String data, String accessPassword, boolean enableSelection) {
        Logger.log(3, false, logTag, "RF_WriteTagID");

        int result = 0;

        if (checkAccessPassword(accessPassword) == -3) {
            result = -3;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            if (!protocol.enableSelection(enableSelection)) {
                result = -1;
            } else {
                // Writes into bank 1 at the caller's offset; the data is passed as given.
                result = protocol.indyWrite(1, startlocation, data, accessPassword, 20);
            }
        }

        return result;
    }

    @Override
    public boolean SD_Open() {
        Logger.log(3, false, logTag, "SD_Open");
        // Opens under the client id "default".
        boolean result = SD_Open("default");
        return result;
    }

    @Override
    public boolean SD_Open(String clientId) {
        Logger.log(3, false, logTag, "SD_Open with Id");
        boolean result = false;

        ClientIdResolver.getClientId(clientId);

        // Clears the version cache so the barcode version checks read the sled again after
        // reopening.
        cachedVersion = null;
        // After SD_Close the handler is null, so a reopen builds no protocol and returns false
        // until getReader supplies a handler again.
        if (this.context != null && handler != null) {
            // The first open creates the protocol; later opens point the existing one at the
            // current context and handler.
            if (this.protocol == null) {
                this.protocol = new BTProtocol(this.context, handler);
            } else {
                this.protocol.reInit(this.context, handler);
            }
        }

        if (this.protocol != null) {
            result = this.protocol.openSled();
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public boolean SD_Close() {
        Logger.log(3, false, logTag, "SD_Close");
        boolean result = false;
        cachedVersion = null;
        // Needs reader availability and a protocol; otherwise nothing is closed and false is
        // returned.
        if (isReaderAvailable() && isBTObjectAvailable()) {
            // Disconnect is tried first and its code is ignored, so closing continues even when no
            // link was up.
            BT_Disconnect();
            protocol.closeSled();
            if (handler != null) {
                // Without a handler SD_Open cannot rebuild the protocol until getReader sets a new
                // one.
                handler = null;
            }
            // a new protocol is created on the next open
            protocol = null;
            result = true;
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SD_GetVersion() {
        Logger.log(3, false, logTag, "SD_GetVersion");

        String result = null;
        if (!BT_IsEnabled()) {
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            // Same text-code convention as the other string getters: not connected is "Error", and
            // other failures are numbers as text.
            result = "Error";
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            // Command 0 reply; isVersionAtLeast caches this result for the barcode version checks.
            result = sendSDCommandString((byte) 0);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SD_GetBootLoaderVersion() {
        Logger.log(3, false, logTag, "SD_GetBootLoaderVersion");
        String result = null;
        if (!BT_IsEnabled()) {
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            result = "Error";
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            // Command 24 reply, with -1 and -32 mapped to text as for every sendSDCommandString
            // result.
            result = sendSDCommandString((byte) 24);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetBatteryStatus() {
        Logger.log(3, false, logTag, "SD_GetBatteryStatus");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Command 1 reply; the inventory starters refuse to run when this value is 7 or less.
            result = sendSDCommand((byte) 1);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetBatteryNotiInterval(int sdBattNotiInterval) {
        Logger.log(3, false, logTag, "SD_SetBatteryNotiInterval");

        int result = -4;
        // Accepts intervals 1 to 10.
        if (sdBattNotiInterval <= 0 || sdBattNotiInterval > 10) {
            result = -3;
            Logger.log(0, true, logTag, "SD Battery interval range = 1 ~ 10");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // The interval is sent as the byte array ByteUtil.intToBytes produces.
            result = sendSBCommandData((byte) -106, ByteUtil.intToBytes(sdBattNotiInterval));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetBatteryNotiInterval() {
        Logger.log(3, false, logTag, "SD_GetBatteryNotiInterval");
        int result = -4;

        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Command 27 reply, returned as is.
            result = sendSDCommand((byte) 27);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetTriggerMode() {
        Logger.log(3, false, logTag, "SD_GetTriggerMode");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // isRFIDMode treats 0 as RFID mode; SB_StartScan and BC_SetTriggerState need 1 when
            // the mode key is enabled.
            result = sendSDCommand((byte) 7);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetTriggerMode(int SDTriggerMode) {
        Logger.log(3, false, logTag, "SD_SetTriggerMode");
        int result = -4;
        // Only 0 and 1 are accepted.
        if (SDTriggerMode > 1 || SDTriggerMode < 0) {
            result = -3;
            Logger.log(0, true, logTag, "SDTriggerMode range = SDConsts.SDTriggerMode.RFID ~ SDConsts.SDTriggerMode.BARCODE");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Switching to mode 0 first releases the barcode trigger through the protocol; mode 1
            // sends the command without that step.
            if (SDTriggerMode == 0) {
                protocol.releaseBarcodeTrigger(true);
            }
            result = sendSBCommandData((byte) -112, ByteUtil.intToBytes(SDTriggerMode));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetBuzzerLevel(int SDBuzzerLevel) {
        Logger.log(3, false, logTag, "SD_SetBuzzerLevel int");
        int result = -4;
        // Accepts levels 0 to 2.
        if (SDBuzzerLevel > 2 || SDBuzzerLevel < 0) {
            result = -3;
            Logger.log(0, true, logTag, "SDBuzzerLevel range = SDConsts.SDBuzzerLevel.LOW ~ SDConsts.SDBuzzerLevel.HIGH");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSBCommandData((byte) -123, ByteUtil.intToBytes(SDBuzzerLevel));
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetBuzzerLevel() {
        Logger.log(3, false, logTag, "SD_GetBuzzerLevel");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommand((byte) 17);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetAutoSleepTimeout(int SDSleepTimeout) {
        Logger.log(3, false, logTag, "SD_SetAutoSleepTimeout int");
        int result = -4;
        // Accepts codes 0 to 6.
        if (SDSleepTimeout > 6 || SDSleepTimeout < 0) {
            result = -3;
            Logger.log(0, true, logTag, "SDSleepTimeout range = SDConsts.SDSleepTimeout.NO_SLEEP ~ SDConsts.SDSleepTimeout.MIN_10");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSBCommandData((byte) -122, ByteUtil.intToBytes(SDSleepTimeout));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetAutoSleepTimeout() {
        Logger.log(3, false, logTag, "SD_GetAutoSleepTimeout");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommand((byte) 18);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetBuzzerEnable(int SDBuzzerMute) {
        Logger.log(3, false, logTag, "SD_SetBuzzerEnable");
        int result = -4;

        // Accepts 0 or 1, sent as a single parameter byte.
        if (SDBuzzerMute < 0 || SDBuzzerMute > 1) {
            result = -3;
            Logger.log(0, true, logTag, "SDBuzzerState range = SDConsts.SDBuzzerState.MUTE or SDConsts.SDBuzzerState.NOISY");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommandValue((byte) -119, (byte) SDBuzzerMute);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetBuzzerState() {
        Logger.log(3, false, logTag, "SD_GetBuzzerState");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommand((byte) 19);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetChargeState() {
        Logger.log(3, false, logTag, "SD_GetChargeState");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Both firmware updaters proceed only when this returns 1.
            result = sendSDCommand((byte) 20);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SD_GetSerialNumber() {
        Logger.log(3, false, logTag, "SD_GetSerialNumber");
        String result = null;
        if (!BT_IsEnabled()) {
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            result = "Error";
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            // Command 9 is the same serial read used by the region checks and the available-region
            // lookup.
            result = sendSDCommandString((byte) 9);
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    public int SD_UpdateSLEDFirmware(String filepath) {
        Logger.log(3, false, logTag, "SD_UpdateSLEDFirmware");

        // Starts at -3, so an incompatible file, which only logs, also returns -3.
        int result = -3;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (filepath == null) {
            result = -3;
        } else if (isFirmwareFileCompatible(filepath) == false) {
            Logger.log(0, true, logTag, "File is not available");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (SD_GetChargeState() != 1) {
            result = -14;
        } else {
            // Both flags false select the plain update; SD_SmartUpdateSLEDFirmware sets the first
            // flag and SD_UpdateSLEDBootloader the second.
            result = protocol.upgradeSledFirmware(filepath, false, false);
        }
        return result;
    }

    @Deprecated
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    public int SD_UpdateSLEDBootloader(String filepath) {
        Logger.log(3, false, logTag, "SD_UpdateSLEDBootloader");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (filepath == null) {
            result = -3;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (SD_GetChargeState() != 1) {
            result = -14;
        } else {
            result = protocol.upgradeSledFirmware(filepath, false, true);
        }
        return result;
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE})
    public int SD_SmartUpdateSLEDFirmware(String filepath) {
        Logger.log(3, false, logTag, "SD_SmartUpdateSLEDFirmware");

        int result = -3;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (filepath == null) {
            result = -3;
        } else if (isFirmwareFileCompatible(filepath) == false) {
            Logger.log(0, true, logTag, "File is not available");
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else if (SD_GetChargeState() != 1) {
            result = -14;
        } else {
            // First flag true selects the smart update; otherwise this follows
            // SD_UpdateSLEDFirmware step for step.
            result = protocol.upgradeSledFirmware(filepath, true, false);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetModeKeyEnable(int SDModeKeyState) {
        Logger.log(3, false, logTag, "SD_SetModeKeyEnable");
        int result = -4;
        // Only 0 and 1 are accepted.
        if (SDModeKeyState > 1 || SDModeKeyState < 0) {
            result = -3;
            Logger.log(0, true, logTag, "SDModeKeyState range = SDConsts.SDModeKeyState.DISABLE ~ SDConsts.SDModeKeyState.ENABLE");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSBCommandData((byte) -109, ByteUtil.intToBytes(SDModeKeyState));
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetModeKeyEnableState() {
        Logger.log(3, false, logTag, "SD_GetModeKeyEnableState");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // A value of 1 makes SB_StartScan and BC_SetTriggerState require trigger mode 1.
            result = sendSDCommand((byte) 21);
        }
        return result;

    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetTriggerKeyEnable(int SDTriggerKeyState) {
        Logger.log(3, false, logTag, "SD_SetTriggerKeyEnable");
        int result = -4;
        // Only 0 and 1 are accepted.
        if (SDTriggerKeyState > 1 || SDTriggerKeyState < 0) {
            result = -3;
            Logger.log(0, true, logTag, "SDTriggerKeyState range = SDConsts.SDTriggerKeyState.DISABLE ~ SDConsts.SDTriggerKeyState.ENABLE");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSBCommandData((byte) -108, ByteUtil.intToBytes(SDTriggerKeyState));
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_GetTriggerKeyEnableState() {
        Logger.log(3, false, logTag, "SD_GetTriggerKeyEnableState");
        int result = -4;

        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommand((byte) 22);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_SetBTName(String SledBluetoothDeviceName) {
        Logger.log(3, false, logTag, "SD_SetBTName");
        int result = -4;
        // Accepts names of 1 to 9 characters; null, empty or longer names give -19 rather than -3.
        if (SledBluetoothDeviceName == null || SledBluetoothDeviceName.length() <= 0 || SledBluetoothDeviceName.length() > 9) {
            result = -19;
            Logger.log(0, true, logTag, "SledBluetoothDeviceName length range = 1 ~ SDConsts.BT_NAME_MAX_LENGTH");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // getBytes uses the platform default charset, so a name with non-ASCII characters may
            // take more than one byte per character.
            result = sendSDCommandData((byte) -125, SledBluetoothDeviceName.getBytes());
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SD_GetBTName() {
        Logger.log(3, false, logTag, "SD_GetBTName");
        String str = null;
        if (!BT_IsEnabled()) {
            str = Integer.toString(-15);
        } else if (!isBTConnected()) {
            str = "Error";
        } else if (!checkCondition()) {
            str = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            str = Integer.toString(-4);
        } else if (isCommandBusy()) {
            str = Integer.toString(-4);
        } else if (checkHotswapState()) {
            str = Integer.toString(-37);
        } else {
            str = sendSDCommandString((byte) 6);
        }
        return str;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SD_GetBTVersion() {
        Logger.log(3, false, logTag, "SD_GetBTVersion");
        String btVersionStr = null;
        if (!BT_IsEnabled()) {
            btVersionStr = Integer.toString(-15);
        } else if (!isBTConnected()) {
            btVersionStr = "Error";
        } else if (!checkCondition()) {
            btVersionStr = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            btVersionStr = Integer.toString(-4);
        } else if (isCommandBusy()) {
            btVersionStr = Integer.toString(-4);
        } else if (checkHotswapState()) {
            btVersionStr = Integer.toString(-37);
        } else {
            btVersionStr = sendSDCommandString((byte) 23);
        }
        return btVersionStr;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_ResetConfiguration() {
        Logger.log(3, false, logTag, "SD_ResetConfiguration");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // A single sled command with no argument; its reply is returned as the result.
            result = sendSDCommand((byte) -96);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_ResetBarcodeConfiguration() {
        Logger.log(3, false, logTag, "SB_ResetBarcodeConfiguration");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            Logger.log(3, false, logTag, "getBoardType");
            // The board type is queried only when the cached version number is at least 20161104;
            // below that the board counts as type 0 and -36 is returned.
            boolean isPossibleMore1Month = isVersionAtLeast(20161104);
            int boardType;
            if (isPossibleMore1Month)
                boardType = sendSDCommand((byte) 25);
            else
                boardType = 0;
            // board type 0 has no barcode module
            if (boardType == 0) {
                result = -36;
            } else {
                result = sendSDCommand((byte) -77);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_EnableBarcodeSound(boolean enable) {
        Logger.log(3, false, logTag, "SB_EnableBarcodeSound");
        int result = 0;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Sent as one parameter byte, 1 to enable and 0 to disable; a 255 reply becomes -36,
            // as in the other barcode commands.
            result = sendSDCommandValue((byte) -76, (byte) (enable ? 1 : 0));
            if (result == 255) {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_GetBarcodeSoundState() {
        Logger.log(3, false, logTag, "SB_GetBarcodeSoundState");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // A 255 reply becomes -36; any other reply is returned as the state.
            result = sendSDCommand((byte) -75);
            if (result == 255) {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_SetBarcodeTriggerMode(int SBBarcodeTriggerMode) {
        Logger.log(3, false, logTag, "SB_SetBarcodeTriggerMode");
        int result = -4;

        // Accepts modes 0 to 3.
        if (SBBarcodeTriggerMode < 0 || SBBarcodeTriggerMode > 3) {
            result = -3;
            Logger.log(0, true, logTag, "SBBarcodeTriggerMode range = " +
                    "SBBarcodeTriggerMode.LEVEL ~ SBBarcodeTriggerMode.AUTOSTAND");
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommandValue((byte) -74, (byte) SBBarcodeTriggerMode);
            if (result == 255) {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_GetBarcodeTriggerMode() {
        Logger.log(3, false, logTag, "SB_GetBarcodeTriggerMode");
        int result = -4;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            result = sendSDCommand((byte) -73);
            if (result == 255) {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_EnableBarcodeScanner(boolean enable) {
        Logger.log(3, false, logTag, "SB_EnableBarcodeScanner " + enable);
        int result = -36;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Barcode-module commands need a sled version number of at least 20160725; an older or
            // unreadable version gives -36 without sending anything.
            boolean isPossibleMore1Month = isVersionAtLeast(20160725);
            if (isPossibleMore1Month) {
                if (enable) {
                    result = sendSBCommand((byte) -23);
                } else {
                    result = sendSBCommand((byte) -22);
                }
                if (result == 255) {
                    result = -36;
                }
            } else {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_EnableAim(boolean enable) {
        Logger.log(3, false, logTag, "SB_EnableAim " + enable);
        int result = -36;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Same version check; enable and disable use two separate command bytes, and a 255
            // reply becomes -36.
            boolean isPossibleMore1Month = isVersionAtLeast(20160725);
            if (isPossibleMore1Month) {
                if (enable)
                    result = sendSBCommand((byte) -59);
                else
                    result = sendSBCommand((byte) -60);
                if (result == 255) {
                    result = -36;
                }
            } else {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_EnableIllumination(boolean enable) {
        Logger.log(3, false, logTag, "SB_EnableIllumination " + enable);
        int result = -36;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            boolean isPossibleMore1Month = isVersionAtLeast(20160725);
            if (isPossibleMore1Month) {
                if (enable) {
                    // This form always sends a null payload.
                    result = sendSBCommandData((byte) -63, null);
                } else {
                    result = sendSBCommandData((byte) -64, null);
                }
                if (result == 255) {
                    result = -36;
                }
            } else {
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_EnableIllumination(boolean enable, byte[] imageData) {
        Logger.log(3, false, logTag, "SB_EnableIllumination " + enable);
        int result = -36;
        if (!BT_IsEnabled()) {
            result = -15;
        } else {
            if (imageData != null) {
                // Payloads up to 251 bytes are accepted. An empty array passes and is sent as is;
                // null takes the branch below, which sends no payload.
                if (imageData.length < 0 || imageData.length > 251) {
                    Logger.log(0, true, logTag,
                            "imageData length range = 0 ~ SB_ILLUMINATION_DATA_MAX_SIZE");
                    result = -3;
                } else if (!isBTConnected()) {
                    result = -5;
                } else if (!checkCondition()) {
                    result = -7;
                } else if (isCommandBlocked()) {
                    result = -4;
                } else if (isCommandBusy()) {
                    result = -4;
                } else if (checkHotswapState()) {
                    result = -37;
                } else {
                    boolean isPossibleMore1Month = isVersionAtLeast(20160725);
                    if (isPossibleMore1Month) {
                        if (enable) {
                            result = sendSBCommandData((byte) -63,
                                    imageData);
                        } else {
                            result = sendSBCommandData((byte) -64,
                                    imageData);
                        }
                        if (result == 255) {
                            result = -36;
                        }
                    } else {
                        result = -36;
                    }
                }
            } else {
                if (!isBTConnected()) {
                    result = -5;
                } else if (!checkCondition()) {
                    result = -7;
                } else if (isCommandBlocked()) {
                    result = -4;
                } else if (isCommandBusy()) {
                    result = -4;
                } else if (checkHotswapState()) {
                    result = -37;
                } else {
                    boolean isPossibleMore1Month = isVersionAtLeast(20160725);
                    if (isPossibleMore1Month) {
                        if (enable) {
                            result = sendSBCommandData((byte) -63, null);
                        } else {
                            result = sendSBCommandData((byte) -64, null);
                        }
                        if (result == 255) {
                            result = -36;
                        }
                    } else {
                        result = -36;
                    }
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SB_GetRevision() {
        Logger.log(3, false, logTag, "SB_GetRevision");
        String reStr;
        if (!BT_IsEnabled()) {
            reStr = Integer.toString(-15);
        } else if (!isBTConnected()) {
            reStr = Integer.toString(-5);
        } else if (!checkCondition()) {
            reStr = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            reStr = Integer.toString(-4);
        } else if (isCommandBusy()) {
            reStr = Integer.toString(-4);
        } else if (checkHotswapState()) {
            reStr = Integer.toString(-37);
        } else {
            // Revision text comes from processSBCommandString; a literal "255" reply and a version
            // below the check both give "-36".
            boolean isPossibleMore1Month = isVersionAtLeast(20160725);
            if (isPossibleMore1Month) {
                Logger.log(3, false, logTag, "processSBCmdString b");
                reStr = protocol.processSBCommandString();
                if (Integer.toString(255).equals(reStr)) {
                    reStr = Integer.toString(-36);
                }
            } else {
                reStr = Integer.toString(-36);
            }
        }

        return reStr;
    }

    @Deprecated
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SD_StartScanSLEDBarcode(boolean start) {
        Logger.log(1, true, logTag, "This api is deprecated, use SB_StartScan");
        // Delegates unchanged to SB_StartScan.
        return SB_StartScan(start);
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_StartScan(boolean start) {
        Logger.log(3, false, logTag, "SB_StartScan " + start);
        int result = -36;
        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            boolean isPossibleMore1Month = isVersionAtLeast(20160725);
            if (isPossibleMore1Month) {
                // scanning needs barcode trigger mode while the mode key is enabled
                if ((SD_GetTriggerMode() != 1) &&
                        (SD_GetModeKeyEnableState() == 1)) {
                    // Reached only when the mode-key query returns exactly 1 and the trigger-mode
                    // query returns anything else, including its own negative codes.
                    result = -6;
                } else {
                    if (start) {
                        // Start and stop use separate command bytes; a 255 reply becomes -36.
                        result = sendSBCommand((byte) -28);
                    } else {
                        result = sendSBCommand((byte) -27);
                    }
                    if (result == 255) {
                        result = -36;
                    }
                }
            } else {
                result = -36;
            }

        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_GetParamValue(int SBParam) {
        Logger.log(3, false, logTag, "SB_GetParamValue");
        int result = -36;

        if (!BT_IsEnabled()) {
            result = -15;
        } else {
            // An unknown parameter id gives -3 only after Bluetooth is confirmed on; the
            // connection checks run after the argument checks.
            if (!barcodeParams.isValidParam(SBParam)) {
                Logger.log(0, true, logTag, "Value of SBParam argument is not available");
                result = -3;
            } else {
                // getRealParamValue supplies the parameter bytes sent as the payload of the read
                // command.
                byte[] paramValue = ParameterUtils.getRealParamValue(SBParam);
                if (!isBTConnected()) {
                    result = -5;
                } else if (!checkCondition()) {
                    result = -7;
                } else if (isCommandBlocked()) {
                    result = -4;
                } else if (isCommandBusy()) {
                    result = -4;
                } else if (checkHotswapState()) {
                    result = -37;
                } else {
                    boolean isPossibleMore1Month = isVersionAtLeast(20160725);
                    if (isPossibleMore1Month) {
                        result = sendSBCommandData((byte) -57, paramValue);
                        if (result == 255) {
                            result = -36;
                        }
                    } else {
                        result = -36;
                    }
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_SetParamValue(int SBParam, int paramData) {
        Logger.log(3, false, logTag, "SB_SetParamValue");
        int result = -36;

        if (!BT_IsEnabled()) {
            result = -15;
        } else {
            if (!barcodeParams.isValidParam(SBParam)) {
                Logger.log(0, true, logTag, "Value of SBParam argument is not available");
                result = -3;
            } else {
                // barcodeParams checks the value range for each parameter before any sled access.
                if (!barcodeParams.isValidRange(SBParam, paramData)) {
                    Logger.log(0, true, logTag, "Value of paramData argument is not available");
                    result = -3;
                } else {
                    byte[] paramValue = ParameterUtils.getRealParamValue(SBParam);
                    // parameter bytes followed by the value byte
                    byte[] paramBytes = new byte[paramValue.length + 1];
                    System.arraycopy(paramValue, 0, paramBytes, 0, paramValue.length);
                    // The int is narrowed to one byte, so values above 127 go out as their low 8
                    // bits; for example 200 is sent as byte -56.
                    paramBytes[paramBytes.length - 1] = (byte) paramData;
                    if (!isBTConnected()) {
                        result = -5;
                    } else if (!checkCondition()) {
                        result = -7;
                    } else if (isCommandBlocked()) {
                        result = -4;
                    } else if (isCommandBusy()) {
                        result = -4;
                    } else if (checkHotswapState()) {
                        result = -37;
                    } else {
                        boolean isPossibleMore1Month = isVersionAtLeast(20160725);
                        if (isPossibleMore1Month) {
                            result = sendSBCommandData((byte) -58, paramBytes);
                            if (result == 255) {
                                result = -36;
                            }
                        } else {
                            result = -36;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int SB_SetBarcodePresetValue(int SBPresetType, String presetData) {
        Logger.log(3, false, logTag, "SB_SetBarcodePresetValue");
        int commandByte;
        // Types 0 to 3 map to four set-command bytes; SB_GetBarcodePresetValue uses the byte one
        // higher for each type, for example -72 here and -71 there for type 0.
        switch (SBPresetType) {
            case 0:
                commandByte = -72;
                break;
            case 1:
                commandByte = -70;
                break;
            case 2:
                commandByte = -68;
                break;
            case 3:
                commandByte = -66;
                break;
            default:
                Logger.log(0, true, logTag,
                        "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return -3;
        }

        byte[] valueBytes = null;
        // Null or empty preset data sends a null payload; otherwise the string becomes one byte
        // per character.
        if (presetData != null && presetData.length() > 0) {
            int length = presetData.length();
            // At most 15 characters are accepted.
            if (length > 15) {
                Logger.log(0, true, logTag,
                        "presetValue length Error : length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH");
                return -3;
            }
            valueBytes = new byte[length];
            for (int i = 0; i < presetData.length(); ++i) {
                char value = presetData.charAt(i);
                // Only characters 0 to 127 are copied, so each byte equals its character code:
                // "AB" becomes {65, 66}.
                if (value < '\0' || value > '\u007f') {
                    Logger.log(0, true, logTag,
                            "presetValue ascii value Error : range = 0 ~ 127(dec)");
                    return -3;
                }
                valueBytes[i] = (byte) value;
            }
        }

        int result;

        if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (checkHotswapState()) {
            result = -37;
        } else {
            // Argument errors returned earlier, before any sled check, so -3 can come back even
            // without a connection.
            result = sendSDCommandData((byte) commandByte, valueBytes);
            if (result == 255) {
                result = -36;
            }
        }

        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String SB_GetBarcodePresetValue(int SBPresetType) {
        Logger.log(3, false, logTag, "SB_GetBarcodePresetValue");
        int commandByte;
        switch (SBPresetType) {
            case 0:
                commandByte = -71;
                break;
            case 1:
                commandByte = -69;
                break;
            case 2:
                commandByte = -67;
                break;
            case 3:
                commandByte = -65;
                break;
            default:
                Logger.log(0, true, logTag,
                        "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return Integer.toString(-3);
        }

        String result = null;
        if (!BT_IsEnabled()) {
            result = Integer.toString(-15);
        } else if (!isBTConnected()) {
            result = Integer.toString(-5);
        } else if (!checkCondition()) {
            result = Integer.toString(-7);
        } else if (isCommandBlocked()) {
            result = Integer.toString(-4);
        } else if (isCommandBusy()) {
            result = Integer.toString(-4);
        } else if (checkHotswapState()) {
            result = Integer.toString(-37);
        } else {
            result = sendSDCommandString((byte) commandByte);
            // A reply longer than 15 characters, the limit the setter enforces, is reported as
            // "-36".
            if (result != null && result.length() > 15) {
                result = Integer.toString(-36);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_SetTriggerState(boolean isPress) {
        Logger.log(3, false, logTag, "BC_SetTriggerState");
        // getBatteryLevel reads the host device's battery from the sticky ACTION_BATTERY_CHANGED
        // broadcast, not the sled's. At 4 or below, barcode is disabled and -12 is returned.
        int batteryLevel = getBatteryLevel();
        int result = -4;
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            // The hotswap and mode checks apply only with a connected sled; without one the
            // trigger call still goes to the protocol.
            if (isBTConnected()) {
                if (checkHotswapState()) {
                    return -37;
                } else if ((SD_GetTriggerMode() != 1) &&
                        (SD_GetModeKeyEnableState() == 1)) {
                    return -6;
                }
            }
            // A false result from press or release becomes -35.
            result = isPress ? (protocol.pressBarcodeTrigger() ? 0 : -35) :
                    (protocol.releaseBarcodeTrigger(false) ? 0 : -35);
        }
        return result;
    }

    @Override
    public int BC_PauseBarcode() {
        Logger.log(3, false, logTag, "BC_PauseBarcode");
        int batteryLevel = getBatteryLevel();
        int result = -4;
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            // A false result from disableBarcode becomes -34.
            result = protocol.disableBarcode() ? 0 : -34;
        }
        return result;
    }

    @Override
    public int BC_ResumeBarcode() {
        Logger.log(3, false, logTag, "BC_ResumeBarcode");
        int batteryLevel = getBatteryLevel();
        int result = -4;
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            // A false result from enableBarcode becomes -33; on success the call waits 500 ms
            // before returning.
            result = protocol.enableBarcode(null) ? 0 : -33;
            if (result == 0) {
                ByteUtil.sleep(500L);
            }
        }
        return result;
    }

    @Override
    public void BC_ResumeBarcode(BCResumeListener resumeListener) {
        Logger.log(3, false, logTag, "BC_ResumeBarcode BCResumeListener");
        // Without a listener nothing can be reported, so the method returns before any check.
        if (resumeListener == null) {
            Logger.log(0, true, logTag, "BCResumeListener is null");
            return;
        }

        int batteryLevel = getBatteryLevel();
        int result = 0;
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            resumeListener.onCompleted(-12);
            return;
        }

        if (!checkCondition()) {
            resumeListener.onCompleted(-7);
            return;
        }

        if (isCommandBlocked()) {
            resumeListener.onCompleted(-4);
            return;
        }

        if (isCommandBusy()) {
            resumeListener.onCompleted(-4);
            return;
        }

        // On success the listener goes to enableBarcode and this method does not call it; on
        // failure it is called here with -33.
        result = protocol.enableBarcode(resumeListener) ? 0 : -33;

        if (result != 0) {
            resumeListener.onCompleted(-33);
        }
    }

    @Override
    public int BC_GetBarcodeState() {
        Logger.log(3, false, logTag, "BC_GetBarcodeState");
        int batteryLevel = getBatteryLevel();
        // 1 is kept for low battery, after barcode is disabled, and for a protocol without
        // barcodeController; 0 means a controller exists and 2 means no protocol.
        int result = 1;
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
        } else {
            if (protocol != null) {
                if (protocol.barcodeController != null) {
                    result = 0;
                }
            } else {
                result = 2;
            }
        }
        return result;
    }

    @Override
    public int BC_SetBarcodeKeyFormat(int BCKeyFormat) {
        Logger.log(3, false, logTag, "BC_SetBarcodeKeyFormat");
        int result = -36;
        // Accepts formats 0 to 3.
        if (BCKeyFormat > 3 || BCKeyFormat < 0) {
            result = -3;
            Logger.log(0, true, logTag, "BC_SetBarcodeKeyFormat range = SDConsts.BCKeyFormat.PTT_SCAN ~ SDConsts.BCKeyFormat.SCAN_SCAN");
        } else {
            // From API level 23 the format is sent as a broadcast, but only on devices whose
            // model, device or product name is one of the listed names; elsewhere the result stays
            // -36.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String devicename = Build.DEVICE;
                String productName = Build.PRODUCT;
                String modelName = Build.MODEL;
                if ("EF400".equals(modelName) ||
                        "EF400".equals(devicename) ||
                        "EF400".equals(productName) ||
                        "EF500".equals(modelName) ||
                        "EF500".equals(devicename) ||
                        "EF500".equals(productName) ||
                        "EF401".equals(modelName) ||
                        "EF401".equals(devicename) ||
                        "EF401".equals(productName) ||
                        "EF501".equals(modelName) ||
                        "EF501".equals(devicename) ||
                        "EF501".equals(productName)) {

                    // The broadcast carries the format in the "mode" extra; the call then sleeps
                    // 20 ms and returns 0.
                    Intent intent = new Intent();
                    intent.setAction("com.bluebird.action.key_custom.switch");
                    intent.putExtra("mode", BCKeyFormat);
                    context.sendBroadcast(intent);
                    ByteUtil.sleep(20L);
                    result = 0;
                }
            } else {
                // Below API level 23 a system service binder is looked up by name. A null service
                // gives -1, a RemoteException from the property write falls through to -1, and a
                // missing class or other exception returns -36.
                try {
                    ICustomService customservice = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                    if (customservice == null) {
                        return -1;
                    }

                    try {
                        customservice.setBBProperty("persist.bluebird.key_custom", Integer.toString(BCKeyFormat));
                        return 0;
                    } catch (RemoteException e) {
                    }
                } catch (Exception | NoClassDefFoundError e) {
                    Logger.log(0, true, logTag, "This API is not supported in this device.");
                    return result;
                }
                result = -1;
            }
        }

        return result;
    }

    @Override
    public int BC_GetBarcodeKeyFormat() {
        Logger.log(3, false, logTag, "BC_GetBarcodeKeyFormat");

        int result = 0;
        // From API level 23 the property is read through android.os.SystemProperties.get by
        // reflection, with "0" as the default; each reflection failure returns -36.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Class<?> c = null;
            try {
                c = Class.forName("android.os.SystemProperties");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return -36;
            }
            Method get = null;
            try {
                get = c.getMethod("get", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return -36;
            }
            String rst = null;
            try {
                rst = ((String) get.invoke(c, "persist.bluebird.key_custom", "0"));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -36;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return -36;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -36;
            }
            if (rst == null) {
                return -36;
            }
            // The property text is parsed as a decimal integer and returned as the format.
            result = Integer.parseInt(rst);
        } else {
            // Below API level 23 the property comes from the system service; a null service, a
            // RemoteException or an empty value leave the result at 0, and a missing class gives
            // -36.
            try {
                ICustomService customservice = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                if (customservice != null) {
                    String rst;
                    try {
                        rst = customservice.getBBProperty("persist.bluebird.key_custom");
                    } catch (RemoteException e) {
                        rst = null;
                    }
                    if (rst != null && !rst.equals("")) {
                        result = Integer.parseInt(rst);
                    }
                }
            } catch (Exception | NoClassDefFoundError e) {
                Logger.log(0, true, logTag, "This API is not supported in this device.");
                result = -36;
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_SetBarcodeTriggerMode(int BCBarcodeTriggerMode) {
        Logger.log(3, false, logTag, "BC_SetBarcodeTriggerMode");
        int result = -4;
        if (BCBarcodeTriggerMode > 3 || BCBarcodeTriggerMode < 0) {
            result = -3;
            Logger.log(0, true, logTag,
                    "BCBarcodeTriggerMode range = SDConsts.BCBarcodeTriggerMode.LEVEL ~ SDConsts.BCBarcodeTriggerMode.AUTOSTAND");
        } else {
            int batteryLevel = getBatteryLevel();
            if (batteryLevel <= 4) {
                if (protocol != null)
                    protocol.disableBarcode();
                result = -12;
            } else if (!checkCondition()) {
                result = -7;
            } else if (isCommandBlocked()) {
                result = -4;
            } else if (isCommandBusy()) {
                result = -4;
            } else {
                // Hotswap is checked only with a connected sled; otherwise the barcode parameter
                // is set directly.
                if (isBTConnected() && checkHotswapState()) {
                    result = -37;
                } else {
                    // Parameter 503 takes the mode as text from barcodeTriggerModes; for example
                    // mode 2 is sent as "Edge".
                    result = protocol.barcodeSetStrParam(503, "value",
                            barcodeTriggerModes[BCBarcodeTriggerMode]);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_GetBarcodeTriggerMode() {
        Logger.log(3, false, logTag, "BC_GetBarcodeTriggerMode");
        int result = -4;
        int batteryLevel = getBatteryLevel();
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }

            // The returned text is matched against the four names to recover the code. "-36" and
            // "-35" pass through as codes, and any other text, including null, gives -1.
            String mode = protocol.barcodeGetStrParam(503, "value");
            for (int i = 0; i < 4; ++i) {
                if (barcodeTriggerModes[i].equals(mode)) {
                    return i;
                }
            }
            if ("-36".equals(mode)) {
                return -36;
            }
            if ("-35".equals(mode)) {
                return -35;
            }
            result = -1;
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_SetBarcodeMultiScan(int BCMultiScanState) {
        Logger.log(3, false, logTag, "BC_SetBarcodeMultiScan");
        int result = -4;
        if (!(BCMultiScanState == 0 || BCMultiScanState == 1)) {
            result = -3;
            Logger.log(0, true, logTag,
                    "BCMultiScanState range = SDConsts.BCMultiScanState.DISABLE or SDConsts.BCMultiScanState.ENABLE");
        } else {
            int batteryLevel = getBatteryLevel();
            if (batteryLevel <= 4) {
                if (protocol != null)
                    protocol.disableBarcode();
                result = -12;
            } else if (!checkCondition()) {
                result = -7;
            } else if (isCommandBlocked()) {
                result = -4;
            } else if (isCommandBusy()) {
                result = -4;
            } else {
                if (isBTConnected() && checkHotswapState()) {
                    result = -37;
                } else {
                    // Parameter 572 holds the multi-scan state as "0" or "1".
                    result = protocol.barcodeSetStrParam(572, "value",
                            Integer.toString(BCMultiScanState));
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_GetBarcodeMultiScanState() {
        Logger.log(3, false, logTag, "BC_GetBarcodeMultiScanState");
        int result = -4;
        int batteryLevel = getBatteryLevel();
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            if (isBTConnected() && checkHotswapState()) {
                result = -37;
            } else {
                // Parameter 572 is read back as an int.
                result = protocol.barcodeGetIntParam(572, "value");
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_SetBarcodeMultiScanNumber(int BCBarcodeMultiNumber) {
        Logger.log(3, false, logTag, "BC_SetBarcodeMultiScanNumber");
        int result = -4;
        // Counts 1 to 10 are accepted and stored as text in parameter 573.
        if (BCBarcodeMultiNumber > 10 || BCBarcodeMultiNumber <= 0) {
            result = -3;
            Logger.log(0, true, logTag,
                    "BCBarcodeMultiNumber range = SDConsts.BCBarcodeMultiNumber.MIN ~ SDConsts.BCBarcodeMultiNumber.MAX");
        } else {
            int batteryLevel = getBatteryLevel();
            if (batteryLevel <= 4) {
                if (protocol != null)
                    protocol.disableBarcode();
                result = -12;
            } else if (!checkCondition()) {
                result = -7;
            } else if (isCommandBlocked()) {
                result = -4;
            } else if (isCommandBusy()) {
                result = -4;
            } else {
                if (isBTConnected() && checkHotswapState()) {
                    result = -37;
                } else {
                    result = protocol.barcodeSetStrParam(573, "value",
                            Integer.toString(BCBarcodeMultiNumber));
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_GetBarcodeMultiScanNumber() {
        Logger.log(3, false, logTag, "BC_SetBarcodeMultiScanNumber");
        int result = -4;
        int batteryLevel = getBatteryLevel();
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            String mode = protocol.barcodeGetStrParam(573, "value");
            // Null gives -1, the two error texts pass through as codes, and other text is parsed;
            // for example "5" returns 5.
            result = mode == null ? -1 :
                    "-36".equals(mode) ? -36 :
                            "-35".equals(mode) ? -35 :
                                    Integer.parseInt(mode);
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_SetBarcodeMultiScanType(int BCMultiScanType) {
        Logger.log(3, false, logTag, "BC_SetBarcodeMultiScanType");
        int result = -4;
        if (!(BCMultiScanType == 0 || BCMultiScanType == 1)) {
            result = -3;
            Logger.log(0, true, logTag,
                    "BCMultiScanType range = SDConsts.BCMultiScanType.DISABLE or SDConsts.BCMultiScanType.ENABLE");
        } else {
            int batteryLevel = getBatteryLevel();
            if (batteryLevel <= 4) {
                if (protocol != null)
                    protocol.disableBarcode();
                result = -12;
            } else if (!checkCondition()) {
                result = -7;
            } else if (isCommandBlocked()) {
                result = -4;
            } else if (isCommandBusy()) {
                result = -4;
            } else {
                if (isBTConnected() && checkHotswapState()) {
                    result = -37;
                } else {
                    // Parameter 574 takes "0" or "1".
                    result = protocol.barcodeSetStrParam(574, "value",
                            Integer.toString(BCMultiScanType));
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int BC_GetBarcodeMultiScanType() {
        Logger.log(3, false, logTag, "BC_GetBarcodeMultiScanType");
        int result = -4;
        int batteryLevel = getBatteryLevel();
        if (batteryLevel <= 4) {
            if (protocol != null)
                protocol.disableBarcode();
            result = -12;
        } else if (!checkCondition()) {
            result = -7;
        } else if (isCommandBlocked()) {
            result = -4;
        } else if (isCommandBusy()) {
            result = -4;
        } else {
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            // Parameter 574 is read back as an int.
            result = protocol.barcodeGetIntParam(574, "value");
        }
        return result;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private boolean isBTConnected() {
        Logger.log(3, false, logTag, "isBTConnected");
        // Link state 2 is the only connected value; with no protocol or Bluetooth off the state is
        // 0.
        return BT_GetConnectState() == 2;
    }

    private boolean isReaderAvailable() {
        Logger.log(3, false, logTag, "isReaderAvailable");
        if (!readerAvailable) {
            Logger.log(0, true, logTag, "Reader is not available. Retry GetReader.");
        }
        return readerAvailable;
    }

    private boolean isBTObjectAvailable() {
        boolean result = false;
        Logger.log(3, false, logTag, "isBTObjectAvailable");
        if (protocol == null) {
            Logger.log(0, true, logTag, "Bluetooth object is not exist");
        } else {
            result = true;
        }

        return result;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private boolean isRFIDMode() {
        Logger.log(3, false, logTag, "isRFIDMode");
        boolean result = false;
        // SD_GetTriggerMode reruns the check chain; an error code is not 0 and so counts as not
        // RFID mode, which gives -6 in the inventory starters.
        if (SD_GetTriggerMode() == 0) {
            result = true;
        }
        return result;
    }

    private boolean checkHotswapState() {
        Logger.log(3, false, logTag, "checkHotswapState");
        boolean result = false;
        // No null check here: callers reach this only after checkCondition or a successful link
        // check has shown that protocol is set.
        result = protocol.isHotswapState();
        return result;
    }

    private boolean checkCondition() {
        Logger.log(3, false, logTag, "checkCondition");
        boolean result = false;
        // Both helpers log their own reason when they fail.
        if (!isReaderAvailable() || !isBTObjectAvailable()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private boolean isCommandBusy() {
        // Starts true, so a missing protocol counts as busy; only protocol state 0 counts as idle.
        boolean result = true;
        if (protocol != null) {
            if (protocol.getState() != 0) {
                Logger.log(0, true, logTag,
                        "Can't process command. Other command is processing." + protocol.getState());
            } else {
                result = false;
            }
        }
        return result;
    }

    private boolean isCommandBlocked() {
        // Blocked only while the protocol reports a firmware update; a missing protocol is not
        // blocked.
        boolean result = true;
        if (protocol != null && protocol.isFirmwareUpdating()) {
            Logger.log(0, true, logTag,
                    "Can't process command. blocked. Other command is processing.");
        } else {
            result = false;
        }
        return result;
    }

    private static int checkAccessPassword(String accessPassword) {
        int result = 0;
        Logger.log(3, false, logTag, "checkAccessPassword");
        // Checks the length only: exactly 8 characters, with no test of the characters themselves.
        if ((accessPassword == null) || (accessPassword.length() != 8)) {
            Logger.log(0, true, logTag,
                    "accessPassword length error. Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
            result = -3;
        }
        return result;
    }

    private static int checkMemType(int memType) {
        int result = 0;
        Logger.log(3, false, logTag, "checkMemType");
        // Accepts banks 0 to 3.
        if (memType > 3 || memType < 0) {
            Logger.log(0, true, logTag,
                    "RFMemType range = SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER");
            result = -3;
        }
        return result;
    }

    private int sendSBCommand(byte command) {
        Logger.log(3, false, logTag, "processSBCmd b");
        return protocol.processSBCommand(command);
    }

    private int sendSBCommandData(byte command, byte[] data) {
        Logger.log(3, false, logTag, "processSBCmd b b[]");
        return protocol.processSBCommandWithData(command, data);
    }

    private int sendSDCommand(byte command) {
        Logger.log(3, false, logTag, "processSDCmd b");
        return protocol.processSDCommand(command);
    }

    private String sendSDCommandString(byte command) {
        Logger.log(3, false, logTag, "processSDCmdString b");
        String rst = protocol.processSDCommandString(command);
        // Only the exact replies "-1" and "-32" are replaced; other negative codes come back as
        // their digits, and null stays null.
        if (Integer.toString(-1).equals(rst)) {
            rst = "Error";
        } else if (Integer.toString(-32).equals(rst)) {
            rst = "Timeout error";
        }
        return rst;
    }

    private int sendSDCommandValue(byte command, byte data) {
        Logger.log(3, false, logTag, "processSDCmd b b");
        return protocol.processSDCommandWithParam(command, data);
    }

    private int sendSDCommandData(byte command, byte[] data) {
        Logger.log(3, false, logTag, "processSDCmd b b[]");
        return protocol.processSDCommandWithData(command, data);
    }

    // Compares the date part of the sled version against the given bound
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private boolean isVersionAtLeast(int bound) {
        boolean result = false;
        // The version is fetched once per session through SD_GetVersion, which reruns the whole
        // check chain.
        if (cachedVersion == null) {
            cachedVersion = SD_GetVersion();
        }
        // Characters 7 to 14 of the first 15 are parsed as one integer. Trace: a version beginning
        // "ABCDEFG20170101" gives 20170101, which meets 20160725. A reply shorter than 15
        // characters, such as "Error", clears the cache so the next call asks again.
        if (cachedVersion != null && cachedVersion.length() >= 15) {
            String subString = cachedVersion.substring(0, 15);
            try {
                int subVersion = Integer.parseInt(subString.substring(7, subString.length()));
                if (subVersion >= bound) {
                    result = true;
                }
            } catch (NumberFormatException e) {
                // Non-digits in that slice make the result false but keep the cached string, so
                // the same outcome repeats until the cache is cleared.
                Logger.log(0, true, logTag, "NumberFormatException");
            }
        } else {
            cachedVersion = null;
        }
        return result;
    }

    private int getBatteryLevel() {
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything; EXTRA_LEVEL defaults to 0, which every caller treats as low
        // battery.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return level;
    }

    // The last 15 bytes of a firmware file hold the module serial
    private static boolean isFirmwareFileCompatible(String filePath) {
        boolean result = false;
        File firmwareFile = new File(filePath);
        // A missing file, or an exception while reading it, returns false.
        if (firmwareFile.exists()) {
            // The whole file goes into one array sized from its length, filled by a single read
            // call.
            int fileLength = (int) firmwareFile.length();
            byte[] fileRead = new byte[fileLength];
            try {
                InputStream is = new FileInputStream(firmwareFile);
                is.read(fileRead);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            // Files of 15 bytes or fewer fail; otherwise the last 15 bytes are turned into text,
            // which must contain the base serial marker.
            if (fileRead.length > 15) {
                byte[] strSNBytes = new byte[15];
                System.arraycopy(fileRead, fileRead.length - 15, strSNBytes, 0, 15);
                String strSN = bytesToSerialString(strSNBytes);
                if (strSN != null) {
                    if (strSN.contains("RFR900")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private static String bytesToSerialString(byte[] data) {
        StringBuilder strSB = new StringBuilder();
        // Each byte is printed as two hex digits and parsed back, giving its unsigned value as a
        // char: 0x41 becomes 'A' and byte -1 becomes char 255. Exactly 15 bytes are read, so the
        // array must hold at least 15.
        for (int i = 0; i < 15; i++)
            strSB.append((char) ByteUtil.parseIntRadix(String.format("%02X", data[i]), 16));
        return strSB.toString();
    }

    // Checks whether the module serial allows the band
    private static boolean checkRegionForSerial(int band, String serialNumber) {
        boolean result = true;
        // Applies only to serials that contain the base marker but not the marker followed by a
        // hyphen; all others are accepted for any band. For example, band 3 passes only with the
        // JAPAN_2 marker.
        if (serialNumber.contains("RFR900") &&
                !serialNumber.contains("RFR900-")) {
            switch (band) {
                case 0:
                    if (!(serialNumber.contains("RFR900N") ||
                            serialNumber.contains("RFR900SN"))) {
                        Logger.log(0, true, logTag, "Not supported region.");
                        result = false;
                    }
                    break;
                case 1:
                    if (!(serialNumber.contains("RFR900W") ||
                            serialNumber.contains("RFR900SW"))) {
                        Logger.log(0, true, logTag, "Not supported region.");
                        result = false;
                    }
                    break;
                case 2:
                    if (!serialNumber.contains("RFR900J1")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except JAPAN_1.");
                        result = false;
                    }
                    break;
                case 3:
                    if (!serialNumber.contains("RFR900J2")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except JAPAN_2.");
                        result = false;
                    }
                    break;
                // Band 4 needs the plain China marker and rejects its longer extension, which band
                // 8 needs instead.
                case 4:
                    if (!serialNumber.contains("RFR900C")
                            || serialNumber.contains("RFR900CL")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except CHINA.");
                        result = false;
                    }
                    break;
                case 5:
                    if (!serialNumber.contains("RFR900EG")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except EGYPT.");
                        result = false;
                    }
                    break;
                case 6:
                    if (!serialNumber.contains("RFR900DZ")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except ALGERIA.");
                        result = false;
                    }
                    break;
                case 7:
                    if (!serialNumber.contains("RFR900MA")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except MOROCCO.");
                        result = false;
                    }
                    break;
                case 8:
                    if (!serialNumber.contains("RFR900CL")) {
                        Logger.log(0, true, logTag,
                                "This RFR900 can't change to other region except CHILE.");
                        result = false;
                    }
                    break;
                // An unknown band only logs; result stays true, so the region is still accepted.
                default:
                    Logger.log(0, true, logTag,
                            "This device has abnormal serial number");
                    break;
            }
        }
        return result;
    }

    // apply: saves the current settings and sets the locating ones; otherwise restores the saved settings
    private int applyInventorySettings(boolean apply) {
        int result;
        if (apply) {
            if (savedInventorySettings == null) {
                savedInventorySettings = new InventoryParams();
            }

            // Each value is read, stored in the snapshot and then overwritten before the next. A
            // read below 0, or a write result other than 0, stops the chain and that code is
            // returned. Locating values: singulation 1 in range 0 to 15, duty cycle 0, dwell 50,
            // register 31 set to 300, toggle 1 and selection flag 3.
            result = protocol.getRegSetting(33);
            if (result >= 0) {
                savedInventorySettings.setSingulationControl(result);
                result = protocol.getRegSetting(26);
                if (result >= 0) {
                    savedInventorySettings.setMinSingulation(result);
                    result = protocol.getRegSetting(28);
                    if (result >= 0) {
                        savedInventorySettings.setMaxSingulation(result);
                        result = protocol.setRegSetting(33,
                                Integer.toString(1),
                                Integer.toString(0),
                                Integer.toString(15), "0");
                        if (result == 0) {
                            String dutyCycle = protocol.getSetting(52);
                            if (("").equals(dutyCycle)) {
                                result = -1;
                            } else {
                                result = ByteUtil.parseInt(dutyCycle);
                            }
                            if (result >= 0) {
                                savedInventorySettings.setDutyCycle(result);
                                result = protocol.setSetting(52, Integer.toString(0));
                                if (result == 0) {
                                    result = protocol.getRegSetting(19);
                                    if (result >= 0) {
                                        savedInventorySettings.setDwelltime(result);
                                        result = protocol.setRegSetting(19, Integer.toString(50),
                                                null, null, "0");
                                        if (result == 0) {
                                            result = protocol.getRegSetting(31);
                                            if (result >= 0) {
                                                savedInventorySettings.setRadioPower(result);
                                                result = protocol.setRegSetting(31, Integer.toString(300),
                                                        null, null, "0");
                                                if (result == 0) {
                                                    result = protocol.getRegSetting(40);
                                                    if (result >= 0) {
                                                        savedInventorySettings.setToggle(result);
                                                        result = protocol.setRegSetting(40, Integer.toString(1),
                                                                null, null, "0");
                                                        if (result == 0) {
                                                            String value = protocol.getSetting(39);
                                                            if (("").equals(value)) {
                                                                result = -1;
                                                            } else {
                                                                result = ByteUtil.parseInt(value);
                                                            }
                                                            if (result >= 0) {
                                                                savedInventorySettings.setSelectionFlag(result);
                                                                result = protocol.setSetting(39, Integer.toString(3));
                                                                if (result == 0) {
                                                                    // The snapshot becomes valid only after all seven
                                                                    // writes succeed.
                                                                    savedInventorySettings.setValid(true);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // With no snapshot there is nothing to restore, and 0 is returned.
            if (savedInventorySettings == null) {
                result = 0;
            } else {
                // Writes run in the same order as the save; radio power goes back as the stored
                // value times ten, the same scaling RF_SetRadioPowerState uses.
                result = protocol.setRegSetting(33,
                        Integer.toString(savedInventorySettings.getSingulationControl()),
                        Integer.toString(savedInventorySettings.getMinSingulation()),
                        Integer.toString(savedInventorySettings.getMaxSingulation()), "0");
                if (result == 0) {
                    result = protocol.setSetting(52,
                            Integer.toString(savedInventorySettings.getDutyCycle()));
                    if (result == 0) {
                        result = protocol.setRegSetting(19,
                                Integer.toString(savedInventorySettings.getDwelltime()),
                                null, null, "0");
                        if (result == 0) {
                            result = protocol.setRegSetting(31,
                                    Integer.toString(savedInventorySettings.getRadioPower() * 10),
                                    null, null, "0");
                            if (result == 0) {
                                result = protocol.setRegSetting(40,
                                        Integer.toString(savedInventorySettings.getToggle()),
                                        null, null, "0");
                                if (result == 0) {
                                    result = protocol.setSetting(39,
                                            Integer.toString(savedInventorySettings.getSelectionFlag()));
                                    if (result == 0) {
                                        // After a full restore the snapshot is invalidated and
                                        // reset, so a later RF_StopInventory does not restore
                                        // again; a failed write leaves it valid for another try.
                                        savedInventorySettings.setValid(false);
                                        savedInventorySettings.reset();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private int setPowerLimitation(int limit) {
        int result = 0;
        Logger.log(3, false, logTag, "RF_SetPowerLimitation");
        // Accepts caps 0 to 30; callers in this class pass 5, 14, 17, 20, 26, 27 or 30.
        if (limit > 30 || limit < 0) {
            result = -3;
            Logger.log(0, true, logTag, "RFPower range = 0 ~ SDConsts.RFPower.MAX_POWER");
        } else {
            // the maximum means no limitation
            if (limit == 30) {
                limit = 0;
            }
            if (!BT_IsEnabled()) {
                result = -15;
            } else if (!isBTConnected()) {
                result = -5;
            } else if (!checkCondition()) {
                result = -7;
            } else if (isCommandBlocked()) {
                result = -4;
            } else if (isCommandBusy()) {
                result = -4;
            } else {
                // OEM setting 44 is compared with the cap, and OEM setting 43 is written with ten
                // times the cap; for example 26 is written as "260" and 30 as "0". When they
                // already match nothing is written and 0 is returned.
                if (protocol.getOemSetting(44) != limit)
                    result = protocol.setOemSetting(43, Integer.toString(limit * 10));
            }
        }
        return result;
    }

    private static int checkTamType(int tamType) {
        int result = 0;
        Logger.log(3, false, logTag, "check_ND_TamType");
        // Only 1 and 2 are accepted.
        if (tamType > 2 || tamType <= 0) {
            Logger.log(0, true, logTag,
                    "RFTamType range = SDConsts.RFTamType.TAM1 ~ SDConsts.RFTamType.TAM2");
            result = -3;
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_NXP_DNA_KeyInsertion(int tam, String keyData) {
        Logger.log(3, false, logTag, "RF_NXP_DNA_KeyInsertion");
        int result = -3;
        if (checkTamType(tam) == -3) {
            result = -3;
        } else {
            Logger.log(3, false, logTag, "check_ND_KeyData");
            // The key must be exactly 32 characters; any other length gives -3 before any sled
            // check.
            int length = keyData.length();
            int returnResult;
            if ((length % 8 == 0) && (length == 32)) {
                Logger.log(3, true, logTag, "RFkeyData length = " + length);
                returnResult = 0;
            } else {
                returnResult = -3;
            }

            if (returnResult == -3) {
                result = -3;
            } else {
                // These key methods check presence and busy state before Bluetooth and the link,
                // and they have no firmware-update or hotswap check.
                if (!checkCondition()) {
                    result = -7;
                } else if (isCommandBusy()) {
                    result = -4;
                } else if (!BT_IsEnabled()) {
                    result = -15;
                } else if (!isBTConnected()) {
                    result = -5;
                } else if (!protocol.enableSelection(false)) {
                    result = -1;
                } else {
                    result = protocol.indyWriteData(tam, keyData);
                }
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_NXP_DNA_KeyVerification(int tam) {
        Logger.log(3, false, logTag, "RF_NXP_DNA_KeyVerification");
        int result = -3;
        if (checkTamType(tam) == -3) {
            result = -3;
        } else {
            if (!checkCondition()) {
                result = -7;
            } else if (isCommandBusy()) {
                result = -4;
            } else if (!BT_IsEnabled()) {
                result = -15;
            } else if (!isBTConnected()) {
                result = -5;
            } else if (!protocol.enableSelection(false)) {
                result = -1;
            } else {
                // After the checks, the TAM number goes straight to the protocol's verification
                // call.
                result = protocol.indyNdKeyVerification(tam);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_NXP_DNA_KeyActivation(int tam) {
        Logger.log(3, false, logTag, "RF_NXP_DNA_KeyActivation");
        int result = -3;
        if (checkTamType(tam) == -3) {
            result = -3;
        } else {
            if (!checkCondition()) {
                result = -7;
            } else if (isCommandBusy()) {
                result = -4;
            } else if (!BT_IsEnabled()) {
                result = -15;
            } else if (!isBTConnected()) {
                result = -5;
            } else if (!protocol.enableSelection(false)) {
                result = -1;
            } else {
                // Same checks and selection step as verification, then the activation call for the
                // given TAM.
                result = protocol.indyNdKeyActivation(tam);
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_NXP_DNA_Authenticate_TAM1() {
        Logger.log(3, false, logTag, "RF_NXP_DNA_Authenticate_TAM1");
        int result = -3;
        if (!checkCondition()) {
            result = -7;
        } else if (isCommandBusy()) {
            result = -4;
        } else if (!BT_IsEnabled()) {
            result = -15;
        } else if (!isBTConnected()) {
            result = -5;
        } else if (!protocol.enableSelection(false)) {
            result = -1;
        } else {
            // No arguments to validate; the same presence, busy, Bluetooth, link and selection
            // steps run first.
            result = protocol.indyNdAuthenticateTam1();
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public int RF_NXP_DNA_Authenticate_TAM2(int RFNDMemType, int blockPtr, int blockLen) {
        Logger.log(3, false, logTag, "RF_NXP_DNA_Authenticate_TAM2");
        int result = -3;
        int RFNDMemTypeResult = -3;
        int RFBlockStartPosResult = -3;
        int RFNDMemLenResult = -3;

        Logger.log(3, false, logTag, "check_ND_MemType");
        // Memory type 1 to 3, block pointer 0 or 1 and block length 0 or 1 are checked in turn.
        // Each later check runs only if the earlier one passed, and the first failure gives -3.
        if (RFNDMemType <= 3 && RFNDMemType > 0) {
            RFNDMemTypeResult = 0;
        } else {
            Logger.log(0, true, logTag,
                    "RFNDMemType range = SDConsts.RFNDMemType.EPC ~ SDConsts.RFMemType.USER");
            RFNDMemTypeResult = -3;
        }

        if (RFNDMemTypeResult == -3) {
            result = -3;
        } else {
            Logger.log(3, false, logTag, "check_ND_PtrPos");
            if (blockPtr <= 1 && blockPtr >= 0) {
                RFBlockStartPosResult = 0;
            } else {
                Logger.log(0, true, logTag, "RFBlockStartPos range = SDConsts.RFTamBlockPtr.PTR_0WORD ~ SDConsts.RFTamBlockPtr.PTR_4WORD");
                RFBlockStartPosResult = -3;
            }
        }

        if (RFBlockStartPosResult == -3) {
            result = -3;
        } else {
            Logger.log(3, false, logTag, "check_ND_PtrLen");
            if (blockLen <= 1 && blockLen >= 0) {
                RFNDMemLenResult = 0;
            } else {
                Logger.log(0, true, logTag,
                        "RFNDMemLen range = SDConsts.RFTamBlockLen.BLOCK_4WORD ~ SDConsts.RFTamBlockLen.BLOCK_8WORD");
                RFNDMemLenResult = -3;
            }
        }

        if (RFNDMemLenResult == -3) {
            result = -3;
        } else {
            if (!checkCondition()) {
                result = -7;
            } else if (isCommandBusy()) {
                result = -4;
            } else if (!BT_IsEnabled()) {
                result = -15;
            } else if (!isBTConnected()) {
                result = -5;
            } else if (!protocol.enableSelection(false)) {
                result = -1;
            } else {
                result = protocol.indyNdAuthenticateTam2(RFNDMemType, blockPtr, blockLen);
            }
        }

        return result;
    }
}
