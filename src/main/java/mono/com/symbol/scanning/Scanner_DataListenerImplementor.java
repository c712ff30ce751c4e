/*
 * Passes scan data callbacks from Java to a managed peer through the Mono Android runtime. The
 * static block registers the native method table, the constructor activates the managed object,
 * and onData forwards each collection to n_onData.
 */
package mono.com.symbol.scanning;

public class Scanner_DataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.scanning.Scanner.DataListener
{
	public static final String __md_methods =
			"n_onData:(Lcom/symbol/scanning/ScanDataCollection;)V:GetOnData_Lcom_symbol_scanning_ScanDataCollection_Handler:Com.Symbol.Scanning.Scanner/IDataListenerInvoker, ZebraMediatekBindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Symbol.Scanning.Scanner+IDataListenerImplementor, ZebraMediatekBindings", Scanner_DataListenerImplementor.class, __md_methods);
	}


	public Scanner_DataListenerImplementor ()
	{
		super ();
		// Only an exact instance activates this managed type, while subclasses skip it.
		if (getClass () == Scanner_DataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Symbol.Scanning.Scanner+IDataListenerImplementor, ZebraMediatekBindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onData (com.symbol.scanning.ScanDataCollection collection)
	{
		n_onData (collection);
	}

	private native void n_onData (com.symbol.scanning.ScanDataCollection collection);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use and holds objects the managed side needs kept alive.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
