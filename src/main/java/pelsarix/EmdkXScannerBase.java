package pelsarix;

/**
 * Base of TC52Scanner: keeps the objects passed to monodroidAddReference reachable until
 * monodroidClearReferences runs. It registers and activates nothing of its own.
 */
public class EmdkXScannerBase
	extends java.lang.Object
{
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
