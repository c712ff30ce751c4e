package pelsarix;


public class EmdkXScannerBase
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Cleverence.Compact.Core.Zebra.EmdkXScannerBase, Cleverence.Compact.Hardware", EmdkXScannerBase.class, __md_methods);
	}


	public EmdkXScannerBase ()
	{
		super ();
		if (getClass () == EmdkXScannerBase.class)
			mono.android.TypeManager.Activate ("Cleverence.Compact.Core.Zebra.EmdkXScannerBase, Cleverence.Compact.Hardware", "", this, new java.lang.Object[] {  });
	}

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
