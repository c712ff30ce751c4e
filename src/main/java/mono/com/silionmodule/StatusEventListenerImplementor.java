/*
 * Bridges StatusEventListener callbacks from Java into a managed Mono runtime peer. Class loading
 * registers the single native method, construction activates the managed object, and StatusCatch
 * passes its untyped Object argument unchanged to native n_StatusCatch.
 */
package mono.com.silionmodule;

public class StatusEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.silionmodule.StatusEventListener
{


	public static final String __md_methods;
	static {
		__md_methods = 
			"n_StatusCatch:(Ljava/lang/Object;)V:GetStatusCatch_Ljava_lang_Object_Handler:Com.Silionmodule.IStatusEventListenerInvoker, HoneywellRFIDBindingLib\n" +
			"";
		mono.android.Runtime.register ("Com.Silionmodule.IStatusEventListenerImplementor, HoneywellRFIDBindingLib", StatusEventListenerImplementor.class, __md_methods);
	}


	public StatusEventListenerImplementor ()
	{
		super ();
		// Activation happens only when this exact class is constructed, not for subclass instances
		// calling super().
		if (getClass () == StatusEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Silionmodule.IStatusEventListenerImplementor, HoneywellRFIDBindingLib", "", this, new java.lang.Object[] {  });
	}


	public void StatusCatch (java.lang.Object p0)
	{
		n_StatusCatch (p0);
	}

	private native void n_StatusCatch (java.lang.Object p0);

	/**
	 * Lazily created list that keeps objects added by the managed side alive until
	 * monodroidClearReferences empties it.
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
