/*
 * Bridges DataListener tag-read callbacks from Java into a managed Mono runtime peer. The static
 * block registers the native method table once, at class load. The constructor activates the
 * managed object, and ReadData forwards each call to native n_ReadData.
 */
package mono.com.silionmodule;

public class DataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.silionmodule.DataListener
{


	public static final String __md_methods;
	static {
		__md_methods = 
			"n_ReadData:([Lcom/silionmodule/TagReadData;)V:GetReadData_arrayLcom_silionmodule_TagReadData_Handler:Com.Silionmodule.IDataListenerInvoker, HoneywellRFIDBindingLib\n" +
			"";
		// Registration runs before any instance exists, so n_ReadData is bound before ReadData can
		// first be called.
		mono.android.Runtime.register ("Com.Silionmodule.IDataListenerImplementor, HoneywellRFIDBindingLib", DataListenerImplementor.class, __md_methods);
	}


	public DataListenerImplementor ()
	{
		super ();
		if (getClass () == DataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Silionmodule.IDataListenerImplementor, HoneywellRFIDBindingLib", "", this, new java.lang.Object[] {  });
	}


	public void ReadData (com.silionmodule.TagReadData[] p0)
	{
		n_ReadData (p0);
	}

	private native void n_ReadData (com.silionmodule.TagReadData[] p0);

	/**
	 * Strong references added by the managed side stay alive until cleared. The list is created
	 * lazily on first add.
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
