/*
 * Forwards transport messages from Java to a managed listener through the Mono Android runtime.
 * The static block registers n_message and the constructor activates the managed peer. Then
 * message passes its flag, byte array and int straight to native code.
 */
package mono.com.thingmagic;

public class TransportListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.thingmagic.TransportListener
{
	/**
	 * The signature (Z[BI)V matches message: it takes a boolean, a byte array and an int, and
	 * returns void.
	 */
	public static final String __md_methods =
			"n_message:(Z[BI)V:GetMessage_ZarrayBIHandler:Com.Thingmagic.ITransportListenerInvoker, HoneywellRFIDBindingLib\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Thingmagic.ITransportListenerImplementor, HoneywellRFIDBindingLib", TransportListenerImplementor.class, __md_methods);
	}


	public TransportListenerImplementor ()
	{
		super ();
		if (getClass () == TransportListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Thingmagic.ITransportListenerImplementor, HoneywellRFIDBindingLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void message (boolean flag, byte[] bytes, int value)
	{
		n_message (flag, bytes, value);
	}

	private native void n_message (boolean flag, byte[] bytes, int value);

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
