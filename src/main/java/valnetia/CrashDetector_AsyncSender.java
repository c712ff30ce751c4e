/*
 * Java-side peer for a managed AsyncTask whose three phases, onPreExecute, doInBackground and
 * onPostExecute, run in managed code through native methods registered in the static block.
 * AsyncTask itself drives the order: onPreExecute runs on the thread that calls execute, before
 * the background work, and onPostExecute receives its result afterwards.
 */
package valnetia;

public class CrashDetector_AsyncSender
	extends android.os.AsyncTask
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPreExecute:()V:GetOnPreExecuteHandler\n" +
			"n_doInBackground:([Ljava/lang/Object;)Ljava/lang/Object;:GetDoInBackground_arrayLjava_lang_Object_Handler\n" +
			"n_onPostExecute:(Ljava/lang/Object;)V:GetOnPostExecute_Ljava_lang_Object_Handler\n" +
			"";
		mono.android.Runtime.register ("Cleverence.CompactForms.CrashDetect.CrashDetector+AsyncSender, Cleverence.CompactForms", CrashDetector_AsyncSender.class, __md_methods);
	}


	public CrashDetector_AsyncSender ()
	{
		super ();
		if (getClass () == CrashDetector_AsyncSender.class)
			mono.android.TypeManager.Activate ("Cleverence.CompactForms.CrashDetect.CrashDetector+AsyncSender, Cleverence.CompactForms", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Passes the context, bundle and string to the managed constructor; the type-signature string
	 * lists their managed types in the same order as the argument array, so the two must change
	 * together.
	 */
	public CrashDetector_AsyncSender (android.content.Context p0, android.os.Bundle p1, java.lang.String p2)
	{
		super ();
		if (getClass () == CrashDetector_AsyncSender.class)
			mono.android.TypeManager.Activate ("Cleverence.CompactForms.CrashDetect.CrashDetector+AsyncSender, Cleverence.CompactForms", "Android.Content.Context, Mono.Android:Android.OS.Bundle, Mono.Android:System.String, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public void onPreExecute ()
	{
		n_onPreExecute ();
	}

	private native void n_onPreExecute ();


	public java.lang.Object doInBackground (java.lang.Object[] p0)
	{
		// Returns whatever object the managed background work produces; AsyncTask then hands it to
		// onPostExecute.
		return n_doInBackground (p0);
	}

	private native java.lang.Object n_doInBackground (java.lang.Object[] p0);


	public void onPostExecute (java.lang.Object p0)
	{
		n_onPostExecute (p0);
	}

	private native void n_onPostExecute (java.lang.Object p0);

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
