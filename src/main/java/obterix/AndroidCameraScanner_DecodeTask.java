/*
 * Java-side peer for a managed AsyncTask: the static block registers the class and its two native
 * callbacks with the Mono for Android runtime, and doInBackground and onPostExecute hand their
 * arguments straight to the managed implementation.
 */
package obterix;

public class AndroidCameraScanner_DecodeTask
	extends android.os.AsyncTask
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_doInBackground:([Ljava/lang/Object;)Ljava/lang/Object;:GetDoInBackground_arrayLjava_lang_Object_Handler\n" +
			"n_onPostExecute:(Ljava/lang/Object;)V:GetOnPostExecute_Ljava_lang_Object_Handler\n" +
			"";
		mono.android.Runtime.register ("Cleverence.Warehouse.Compact.AndroidCameraScanner+DecodeTask, Cleverence.Compact.Core.Android", AndroidCameraScanner_DecodeTask.class, __md_methods);
	}


	public AndroidCameraScanner_DecodeTask ()
	{
		super ();
		// The class check skips activation while a subclass is being built, so a managed peer is
		// activated here only for instances of exactly this class.
		if (getClass () == AndroidCameraScanner_DecodeTask.class)
			mono.android.TypeManager.Activate ("Cleverence.Warehouse.Compact.AndroidCameraScanner+DecodeTask, Cleverence.Compact.Core.Android", "", this, new java.lang.Object[] {  });
	}


	public java.lang.Object doInBackground (java.lang.Object[] p0)
	{
		return n_doInBackground (p0);
	}

	private native java.lang.Object n_doInBackground (java.lang.Object[] p0);


	public void onPostExecute (java.lang.Object p0)
	{
		n_onPostExecute (p0);
	}

	private native void n_onPostExecute (java.lang.Object p0);

	private java.util.ArrayList refList;
	/**
	 * Keeps each added object strongly referenced from Java until monodroidClearReferences empties
	 * the list; the list is created on first use.
	 */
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
