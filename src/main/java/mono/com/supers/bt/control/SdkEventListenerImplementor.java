/*
 * Forwards Bluetooth scanner SDK events from Java into a managed Mono runtime peer. Loading the
 * class registers seven native methods, one per SdkEventListener callback. The constructor
 * activates the managed object, and each public callback passes its arguments unchanged to its
 * matching native method. Registration has to finish before any callback fires, because every
 * public method depends on a bound native counterpart. refList lets the managed side pin Java
 * objects until it clears them.
 */
package mono.com.supers.bt.control;

public class SdkEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.meltavik.bt.control.SdkEventListener
{


	public static final String __md_methods;
	static {
		// Each line gives a native method name, its JNI signature, a handler name and the managed
		// invoker type, and ends with a newline. A new callback needs a line here whose name and
		// signature exactly match its native declaration.
		__md_methods = 
			"n_eventBarcode:([BILjava/lang/String;)V:GetEventBarcode_arrayBILjava_lang_String_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventDiscoveryFinshed:()V:GetEventDiscoveryFinshedHandler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventScannerConnectError:(Lcom/meltavik/bt/control/common/SuperDefs$SuperDefs_ERRORCODE;)V:GetEventScannerConnectError_Lcom_meltavik_bt_control_common_SuperDefs_SuperDefs_ERRORCODE_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventScannerConnected:(Ljava/lang/String;Landroid/bluetooth/BluetoothDevice;)V:GetEventScannerConnected_Ljava_lang_String_Landroid_bluetooth_BluetoothDevice_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventScannerConnectting:(Ljava/lang/String;)V:GetEventScannerConnectting_Ljava_lang_String_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventScannerDisconnected:(Ljava/lang/String;)V:GetEventScannerDisconnected_Ljava_lang_String_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"n_eventScannerSearch:(Landroid/bluetooth/BluetoothDevice;)V:GetEventScannerSearch_Landroid_bluetooth_BluetoothDevice_Handler:Com.Supers.BT.Control.ISdkEventListenerInvoker, MertechX21RMV3BindingLib\n" +
			"";
		mono.android.Runtime.register ("Com.Supers.BT.Control.ISdkEventListenerImplementor, MertechX21RMV3BindingLib", SdkEventListenerImplementor.class, __md_methods);
	}


	public SdkEventListenerImplementor ()
	{
		super ();
		// This is skipped for subclass instances, so only an exact SdkEventListenerImplementor
		// gets this managed type activated, with no constructor arguments.
		if (getClass () == SdkEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Supers.BT.Control.ISdkEventListenerImplementor, MertechX21RMV3BindingLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Relays the byte array, int and string in the same order, with no validation; null values
	 * pass straight through.
	 */
	public void eventBarcode (byte[] p0, int p1, java.lang.String p2)
	{
		n_eventBarcode (p0, p1, p2);
	}

	private native void n_eventBarcode (byte[] p0, int p1, java.lang.String p2);


	public void eventDiscoveryFinshed ()
	{
		n_eventDiscoveryFinshed ();
	}

	private native void n_eventDiscoveryFinshed ();


	/**
	 * The error-code enum value is handed over as is; a null reaches the native side unchanged.
	 */
	public void eventScannerConnectError (com.meltavik.bt.control.common.SuperDefs.SuperDefs_ERRORCODE p0)
	{
		n_eventScannerConnectError (p0);
	}

	private native void n_eventScannerConnectError (com.meltavik.bt.control.common.SuperDefs.SuperDefs_ERRORCODE p0);


	public void eventScannerConnected (java.lang.String p0, android.bluetooth.BluetoothDevice p1)
	{
		n_eventScannerConnected (p0, p1);
	}

	private native void n_eventScannerConnected (java.lang.String p0, android.bluetooth.BluetoothDevice p1);


	public void eventScannerConnectting (java.lang.String p0)
	{
		n_eventScannerConnectting (p0);
	}

	private native void n_eventScannerConnectting (java.lang.String p0);


	public void eventScannerDisconnected (java.lang.String p0)
	{
		n_eventScannerDisconnected (p0);
	}

	private native void n_eventScannerDisconnected (java.lang.String p0);


	public void eventScannerSearch (android.bluetooth.BluetoothDevice p0)
	{
		n_eventScannerSearch (p0);
	}

	private native void n_eventScannerSearch (android.bluetooth.BluetoothDevice p0);

	/**
	 * Allocated lazily on first add. monodroidClearReferences empties it but keeps the list, and
	 * does nothing if no reference was ever added.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
