/*
 * Sends read exception callbacks from Java to a managed listener through the Mono Android runtime.
 * Loading the class registers it with its native method table, and the constructor binds a managed
 * peer. Then tagReadException passes the reader and exception unchanged to n_tagReadException, and
 * refList holds the references the runtime adds until they are cleared.
 */
package mono.com.thingmagic;

public class ReadExceptionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.thingmagic.ReadExceptionListener
{
	public static final String __md_methods =
			"n_tagReadException:(Lcom/thingmagic/Reader;Lcom/thingmagic/ReaderException;)V:GetTagReadException_Lcom_thingmagic_Reader_Lcom_thingmagic_ReaderException_Handler:Com.Thingmagic.IReadExceptionListenerInvoker, HoneywellRFIDBindingLib\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Thingmagic.IReadExceptionListenerImplementor, HoneywellRFIDBindingLib", ReadExceptionListenerImplementor.class, __md_methods);
	}


	public ReadExceptionListenerImplementor ()
	{
		super ();
		// Subclasses skip this call, so only this exact class activates its managed type.
		if (getClass () == ReadExceptionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Thingmagic.IReadExceptionListenerImplementor, HoneywellRFIDBindingLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void tagReadException (com.thingmagic.Reader reader, com.thingmagic.ReaderException e)
	{
		// Both arguments go across as given, including nulls.
		n_tagReadException (reader, e);
	}

	private native void n_tagReadException (com.thingmagic.Reader reader, com.thingmagic.ReaderException e);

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
		if (refList != null)
			refList.clear ();
	}
}
