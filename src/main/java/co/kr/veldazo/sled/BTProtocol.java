/*
 * Puts the shared sled engine on a Bluetooth link. Frames from Protocol go out through transmit to
 * the BluetoothInterface that openSled creates. Link events come back from that interface on a
 * main-looper Handler, where onLinkMessage caches the connected device and forwards them to the
 * app as MSG_BT. Until openSled succeeds, transmit drops frames and connectDevice and
 * disconnectDevice do nothing; closeSled resets the interface and forgets it. The remaining
 * methods are thin calls on the default BluetoothAdapter, which is null when the device has no
 * Bluetooth.
 */
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

/**
 * The Bluetooth sled's protocol: the shared engine over BluetoothInterface (insecure RFCOMM, SPP).
 * Link events reach the app's Handler as MSG_BT with arg1 1 (state change, arg2 the new state:
 * 0 none, 1 connecting, 2 connected), 4 connected (obj the device name), 5 connection lost,
 * 6 connect failed, 7 disconnected.
 */
class BTProtocol extends Protocol {
   static final String TAG = BTProtocol.class.getSimpleName();
   // sled command that acknowledges (1) or rejects (0) the last frame received

   /**
    * Set by the sled's notification 12: from then on frames are parsed as a stream and not
    * acknowledged. Cleared by BluetoothInterface.reset.
    */
   volatile boolean busy;

   /**
    * Null on a device without Bluetooth; openSled and the enable, enabled and paired-device calls
    * then answer false or null.
    */
   private final BluetoothAdapter adapter;
   private BluetoothInterface bluetoothInterface;
   private String connectedName;
   private String connectedAddr;

   // a named class: the anonymous names BTProtocol$1 and $4 belong to the hopping-table threads
   private static final class LinkHandler extends Handler {
      private final BTProtocol owner;

      LinkHandler(BTProtocol owner) {
         super(Looper.getMainLooper());
         this.owner = owner;
      }

      @Override
      public void handleMessage(Message msg) {
         owner.onLinkMessage(msg);
      }
   }

   /**
    * Created once per protocol with its messages handled on the main thread, so the cached name
    * and address are written only there.
    */
   private final Handler linkHandler = new LinkHandler(this);

   BTProtocol(Context context, Handler handler) {
      super(context, handler);
      adapter = BluetoothAdapter.getDefaultAdapter();
   }

   /**
    * On a state change to 0, the protocol's own state also goes back to idle. A state left at
    * inventory or access would make startAccess refuse every later access command with -4.
    */
   private void onLinkMessage(Message msg) {
      switch(msg.what) {
         case 1:
            if(msg.arg1 == 0 && getState() != 0) {
               setState(0);
            }
            sendMessageToHandler(MSG_BT, 1, msg.arg1, null);
            break;
         case 4:
            connectedName = msg.getData().getString("device_name");
            connectedAddr = msg.getData().getString("device_addr");
            sendMessageToHandler(MSG_BT, 4, 0, connectedName);
            break;
         case 5:
         case 6:
         case 7:
            connectedName = null;
            connectedAddr = null;
            sendMessageToHandler(MSG_BT, msg.what, 0, null);
            break;
         default:
            break;
      }
   }

   @Override
   void transmit(byte[] frame) {
      // Read once into a local, so a concurrent closeSled cannot null it between the check and the
      // write.
      BluetoothInterface link = bluetoothInterface;
      if(link != null) {
         link.write2(frame);
      }
   }

   @Override
   boolean isLinkUp() {
      // Only connected (2) counts; while connecting, or with no interface, requests return null at
      // once and replyValue gives -1.
      return getConnectState() == 2;
   }

   @Override
   void startHoppingTableWrite() {
      new BTProtocol$1(this).start();
   }

   @Override
   void startHoppingChannelsWrite() {
      new BTProtocol$4(this).start();
   }

   boolean openSled() {
      if(adapter == null) {
         return false;
      }
      // A second openSled keeps the existing interface and whatever connection it holds.
      if(bluetoothInterface == null) {
         bluetoothInterface = new BluetoothInterface(this, linkHandler);
      }
      return true;
   }

   void closeSled() {
      if(bluetoothInterface != null) {
         // Reset runs before the reference is dropped, which also clears busy.
         bluetoothInterface.reset();
         bluetoothInterface = null;
      }
   }

   boolean isSledAvailable() {
      return bluetoothInterface != null;
   }

   boolean enableBluetooth() {
      return adapter != null && adapter.enable();
   }

   boolean disableBluetooth() {
      return adapter != null && adapter.disable();
   }

   boolean isBluetoothEnabled() {
      return adapter != null && adapter.isEnabled();
   }

   Set<BluetoothDevice> getPairedDevices() {
      return adapter == null ? null : adapter.getBondedDevices();
   }

   int getConnectState() {
      BluetoothInterface link = bluetoothInterface;
      // 0 (none) when openSled was not called or closeSled has run.
      return link == null ? 0 : link.getState();
   }

   void startDiscovery() {
      adapter.startDiscovery();
   }

   void stopDiscovery() {
      adapter.cancelDiscovery();
   }

   void connectDevice(String address) {
      if(bluetoothInterface != null && BluetoothAdapter.checkBluetoothAddress(address)) {
         bluetoothInterface.connect(adapter.getRemoteDevice(address));
      }
   }

   void disconnectDevice() {
      if(bluetoothInterface != null) {
         bluetoothInterface.disconnect();
      }
   }

   /**
    * Removes the pairing through the hidden BluetoothDevice.removeBond.
    */
   boolean unpairDevice(String address) {
      if(!BluetoothAdapter.checkBluetoothAddress(address)) {
         return false;
      }
      BluetoothDevice device = adapter.getRemoteDevice(address);
      try {
         Object result = device.getClass().getMethod("removeBond").invoke(device);
         return Boolean.TRUE.equals(result);
      } catch (ReflectiveOperationException e) {
         Logger.log(0, true, TAG, "removeBond failed");
         return false;
      }
   }

   void unpairAllDevices() {
      Set<BluetoothDevice> devices = getPairedDevices();
      if(devices != null) {
         // Walks a copy of the bonded set and tries every device; a failed unpair is not reported
         // and does not stop the rest.
         for(BluetoothDevice device : new HashSet<>(devices)) {
            unpairDevice(device.getAddress());
         }
      }
   }

   String getConnectedDeviceName() {
      return connectedName;
   }

   String getConnectedDeviceAddr() {
      return connectedAddr;
   }
}
