/*
 * Java-side peer that lets managed code receive the device-identifier wrapper's
 * IDIResultCallbacks. The static block registers the class and native handlers for onDebugStatus,
 * onError and onSuccess, and each callback passes its string straight to managed code. The
 * no-argument constructor creates the managed counterpart, and the reference list keeps objects
 * reachable for the runtime's garbage-collector bridge.
 */
package tortaza;

public class SerialNumber_Callback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
			com.zebra.deviceidentifierswrapper.IDIResultCallbacks
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDebugStatus:(Ljava/lang/String;)V:GetOnDebugStatus_Ljava_lang_String_Handler:Com.Zebra.Deviceidentifierswrapper.IDIResultCallbacksInvoker, Com.Zebra.DeviceIdentifiersWrapper\n" +
			"n_onError:(Ljava/lang/String;)V:GetOnError_Ljava_lang_String_Handler:Com.Zebra.Deviceidentifierswrapper.IDIResultCallbacksInvoker, Com.Zebra.DeviceIdentifiersWrapper\n" +
			"n_onSuccess:(Ljava/lang/String;)V:GetOnSuccess_Ljava_lang_String_Handler:Com.Zebra.Deviceidentifierswrapper.IDIResultCallbacksInvoker, Com.Zebra.DeviceIdentifiersWrapper\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Compact.Hardware.EmdkX.SerialNumber+Callback, Cleverence.Compact.Hardware", SerialNumber_Callback.class, __md_methods);
	}


	public SerialNumber_Callback ()
	{
		super ();
		// Activation runs only for instances of exactly this class, not subclasses; no arguments
		// are passed, which matches the empty signature string.
		if (getClass () == SerialNumber_Callback.class)
			mono.android.TypeManager.Activate ("Cleverence.Compact.Hardware.EmdkX.SerialNumber+Callback, Cleverence.Compact.Hardware", "", this, new java.lang.Object[] {  });
	}


	public void onDebugStatus (java.lang.String p0)
	{
		n_onDebugStatus (p0);
	}

	private native void n_onDebugStatus (java.lang.String p0);


	public void onError (java.lang.String p0)
	{
		n_onError (p0);
	}

	private native void n_onError (java.lang.String p0);


	public void onSuccess (java.lang.String p0)
	{
		// The string is passed through unchanged; nothing is checked or parsed on the Java side.
		n_onSuccess (p0);
	}

	private native void n_onSuccess (java.lang.String p0);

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
