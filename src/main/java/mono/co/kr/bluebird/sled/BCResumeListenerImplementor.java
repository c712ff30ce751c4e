/*
 * Connects a listener's completion callback to a managed handler. The static initializer registers
 * the native method table under a managed type name. The constructor activates a managed peer, and
 * onCompleted passes its int straight to native n_onCompleted. A list that is created on first use
 * holds added references until it is cleared.
 */
package mono.co.kr.bluebird.sled;

public class BCResumeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		co.kr.veldazo.sled.BCResumeListener
{
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime.
	static {
		__md_methods = 
			"n_onCompleted:(I)V:GetOnCompleted_IHandler:CO.KR.Bluebird.Sled.IBCResumeListenerInvoker, BluebirdRfidBinding\n" +
			"";
		mono.android.Runtime.register ("CO.KR.Bluebird.Sled.IBCResumeListenerImplementor, BluebirdRfidBinding", BCResumeListenerImplementor.class, __md_methods);
	}


	public BCResumeListenerImplementor ()
	{
		super ();
		// Only a direct instance is activated here, with an empty signature and no arguments;
		// subclasses skip this call.
		if (getClass () == BCResumeListenerImplementor.class)
			mono.android.TypeManager.Activate ("CO.KR.Bluebird.Sled.IBCResumeListenerImplementor, BluebirdRfidBinding", "", this, new java.lang.Object[] {  });
	}


	public void onCompleted (int p0)
	{
		n_onCompleted (p0);
	}

	private native void n_onCompleted (int p0);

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
