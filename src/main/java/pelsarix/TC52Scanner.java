/*
 * A Java-side peer that binds this scanner class to a managed .NET type through the Mono Android
 * runtime. It adds no Java methods of its own, as the empty registered method list shows.
 */
package pelsarix;


public class TC52Scanner
	extends EmdkXScannerBase
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Compact.Core.Zebra.TC52Scanner, Cleverence.Compact.Hardware", TC52Scanner.class, __md_methods);
	}


	public TC52Scanner ()
	{
		super ();
		// Activation runs only for this exact class, not for subclasses.
		if (getClass () == TC52Scanner.class) {
			mono.android.TypeManager.Activate ("Cleverence.Compact.Core.Zebra.TC52Scanner, Cleverence.Compact.Hardware", "", this, new java.lang.Object[] {  });
		}
	}
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Creates the list lazily; it holds each added object until monodroidClearReferences
		// empties it.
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
