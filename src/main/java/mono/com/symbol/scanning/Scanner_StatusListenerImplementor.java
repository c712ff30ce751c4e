/*
 * Relays scanner status callbacks from Java to a managed peer through the Mono Android runtime.
 * Registration in the static block runs before construction, and the constructor activates the
 * managed object. After that, onStatus hands each StatusData to the native n_onStatus.
 */
package mono.com.symbol.scanning;

public class Scanner_StatusListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.scanning.Scanner.StatusListener
{
	/**
	 * Each entry names a forwarded method: the native name, its JNI signature, the managed handler
	 * and that handler's type.
	 */
	public static final String __md_methods =
			"n_onStatus:(Lcom/symbol/scanning/StatusData;)V:GetOnStatus_Lcom_symbol_scanning_StatusData_Handler:Com.Symbol.Scanning.Scanner/IStatusListenerInvoker, ZebraMediatekBindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Symbol.Scanning.Scanner+IStatusListenerImplementor, ZebraMediatekBindings", Scanner_StatusListenerImplementor.class, __md_methods);
	}


	public Scanner_StatusListenerImplementor ()
	{
		super ();
		if (getClass () == Scanner_StatusListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Symbol.Scanning.Scanner+IStatusListenerImplementor, ZebraMediatekBindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onStatus (com.symbol.scanning.StatusData data)
	{
		n_onStatus (data);
	}

	private native void n_onStatus (com.symbol.scanning.StatusData data);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// A null list means no reference was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
