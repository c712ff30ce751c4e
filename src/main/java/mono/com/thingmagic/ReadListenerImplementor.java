/*
 * Delivers tag read events from Java to a managed listener through the Mono Android runtime.
 * Loading the class registers n_tagRead, and constructing an exact instance activates the managed
 * peer. After that, each tagRead call forwards the reader and read data to native code.
 */
package mono.com.thingmagic;

public class ReadListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.thingmagic.ReadListener
{
	public static final String __md_methods =
			"n_tagRead:(Lcom/thingmagic/Reader;Lcom/thingmagic/TagReadData;)V:GetTagRead_Lcom_thingmagic_Reader_Lcom_thingmagic_TagReadData_Handler:Com.Thingmagic.IReadListenerInvoker, HoneywellRFIDBindingLib\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Thingmagic.IReadListenerImplementor, HoneywellRFIDBindingLib", ReadListenerImplementor.class, __md_methods);
	}


	public ReadListenerImplementor ()
	{
		super ();
		if (getClass () == ReadListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Thingmagic.IReadListenerImplementor, HoneywellRFIDBindingLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void tagRead (com.thingmagic.Reader reader, com.thingmagic.TagReadData data)
	{
		n_tagRead (reader, data);
	}

	private native void n_tagRead (com.thingmagic.Reader reader, com.thingmagic.TagReadData data);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are allowed, and each added object stays referenced until
		// monodroidClearReferences runs.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
