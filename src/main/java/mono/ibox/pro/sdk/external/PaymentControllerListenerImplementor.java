/*
 * Connects payment-controller listener callbacks from Java to managed handlers. The static
 * initializer builds a table that names, for each callback, the native method, its JNI signature,
 * its handler getter and the managed invoker type. It then registers that table with
 * mono.android.Runtime under the managed implementor name when the class is initialized, before
 * any constructor runs. The constructor activates a managed peer only for the exact class. Each
 * public on… method passes its arguments straight to a private native n_ counterpart and returns
 * that counterpart's result where it has one. A list created on first use holds extra references
 * until it is cleared.
 */
package mono.ibox.pro.sdk.external;

public class PaymentControllerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ibox.pro.sdk.external.PaymentControllerListener
{
	/**
	 * Each entry is one line of four colon-separated fields: native name, JNI signature, handler
	 * getter, and the invoker type with its assembly. The trailing empty string only ends the
	 * concatenation.
	 */
	public static final String __md_methods;
	// Registers the native callbacks with the Mono runtime.
	static {
		// Each signature here must match the parameter and return types of the native declaration
		// of the same name below. For example, (ZLjava/lang/String;Z)V is boolean, String, boolean
		// returning void, as n_onAutoConfigFinished declares.
		__md_methods = 
			"n_onAutoConfigFinished:(ZLjava/lang/String;Z)V:GetOnAutoConfigFinished_ZLjava_lang_String_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onAutoConfigUpdate:(D)V:GetOnAutoConfigUpdate_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onBatteryState:(D)V:GetOnBatteryState_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onCancellationTimeout:()Z:GetOnCancellationTimeoutHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onConfirmSchedule:(Ljava/util/List;D)Z:GetOnConfirmSchedule_Ljava_util_List_DHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onError:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)V:GetOnError_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onFinishMifareCard:(Z)V:GetOnFinishMifareCard_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onFinished:(Libox/pro/sdk/external/PaymentResultContext;)V:GetOnFinished_Libox_pro_sdk_external_PaymentResultContext_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onOperateMifareCard:(Ljava/util/Hashtable;)V:GetOnOperateMifareCard_Ljava_util_Hashtable_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinEntered:()V:GetOnPinEnteredHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onPinRequest:()V:GetOnPinRequestHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReadMifareCard:(Ljava/util/Hashtable;)V:GetOnReadMifareCard_Ljava_util_Hashtable_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReaderEvent:(Libox/pro/sdk/external/PaymentController$ReaderEvent;Ljava/util/Map;)V:GetOnReaderEvent_Libox_pro_sdk_external_PaymentController_ReaderEvent_Ljava_util_Map_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReturnNFCApduResult:(ZLjava/lang/String;I)V:GetOnReturnNFCApduResult_ZLjava_lang_String_IHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReturnPowerOffNFCResult:(Z)V:GetOnReturnPowerOffNFCResult_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onReturnPowerOnNFCResult:(Z)V:GetOnReturnPowerOnNFCResult_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onScheduleCreationFailed:(Libox/pro/sdk/external/PaymentController$PaymentError;Ljava/lang/String;)Z:GetOnScheduleCreationFailed_Libox_pro_sdk_external_PaymentController_PaymentError_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSearchMifareCard:(Ljava/util/Hashtable;)V:GetOnSearchMifareCard_Ljava_util_Hashtable_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSelectApplication:(Ljava/util/List;)I:GetOnSelectApplication_Ljava_util_List_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSelectInputType:(Ljava/util/List;)Libox/pro/sdk/external/PaymentController$PaymentInputType;:GetOnSelectInputType_Ljava_util_List_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onSwitchedToCNP:()V:GetOnSwitchedToCNPHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onTransactionStarted:(Ljava/lang/String;)V:GetOnTransactionStarted_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onTransferMifareData:(Ljava/lang/String;)V:GetOnTransferMifareData_Ljava_lang_String_Handler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onVerifyMifareCard:(Z)V:GetOnVerifyMifareCard_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"n_onWriteMifareCard:(Z)V:GetOnWriteMifareCard_ZHandler:Ibox.Pro.Sdk.External.IPaymentControllerListenerInvoker, iBoxProBindingLib\n" +
			"";
		// A static block runs once per class load, so registration precedes any callback on an
		// instance.
		mono.android.Runtime.register ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib", PaymentControllerListenerImplementor.class, __md_methods);
	}


	public PaymentControllerListenerImplementor ()
	{
		super ();
		// Comparing the runtime class with this exact class means a subclass instance skips this
		// activation. Only a direct instance gets a managed peer here, built with an empty
		// signature and an empty argument array.
		if (getClass () == PaymentControllerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Ibox.Pro.Sdk.External.IPaymentControllerListenerImplementor, iBoxProBindingLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Every public callback passes its parameters in the same order and adds no checks or
	 * defaults, so null or out-of-range values reach the managed handler as they are.
	 */
	public void onAutoConfigFinished (boolean p0, java.lang.String p1, boolean p2)
	{
		n_onAutoConfigFinished (p0, p1, p2);
	}

	private native void n_onAutoConfigFinished (boolean p0, java.lang.String p1, boolean p2);


	public void onAutoConfigUpdate (double p0)
	{
		n_onAutoConfigUpdate (p0);
	}

	private native void n_onAutoConfigUpdate (double p0);


	public void onBatteryState (double p0)
	{
		n_onBatteryState (p0);
	}

	private native void n_onBatteryState (double p0);


	/**
	 * Boolean-returning callbacks return the managed answer unchanged to whoever invoked the
	 * listener; this class supplies no fallback value.
	 */
	public boolean onCancellationTimeout ()
	{
		return n_onCancellationTimeout ();
	}

	private native boolean n_onCancellationTimeout ();


	/**
	 * The schedule list and the double are forwarded together, and the boolean the managed side
	 * decides is returned directly.
	 */
	public boolean onConfirmSchedule (java.util.List p0, double p1)
	{
		return n_onConfirmSchedule (p0, p1);
	}

	private native boolean n_onConfirmSchedule (java.util.List p0, double p1);


	/**
	 * The error value and message string are both passed on, with no null check on either.
	 */
	public void onError (ibox.pro.sdk.external.PaymentController.PaymentError p0, java.lang.String p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (ibox.pro.sdk.external.PaymentController.PaymentError p0, java.lang.String p1);


	public void onFinishMifareCard (boolean p0)
	{
		n_onFinishMifareCard (p0);
	}

	private native void n_onFinishMifareCard (boolean p0);


	/**
	 * The result context object reaches the managed handler as the same reference the caller
	 * supplied.
	 */
	public void onFinished (ibox.pro.sdk.external.PaymentResultContext p0)
	{
		n_onFinished (p0);
	}

	private native void n_onFinished (ibox.pro.sdk.external.PaymentResultContext p0);


	public void onOperateMifareCard (java.util.Hashtable p0)
	{
		n_onOperateMifareCard (p0);
	}

	private native void n_onOperateMifareCard (java.util.Hashtable p0);


	public void onPinEntered ()
	{
		n_onPinEntered ();
	}

	private native void n_onPinEntered ();


	public void onPinRequest ()
	{
		n_onPinRequest ();
	}

	private native void n_onPinRequest ();


	public void onReadMifareCard (java.util.Hashtable p0)
	{
		n_onReadMifareCard (p0);
	}

	private native void n_onReadMifareCard (java.util.Hashtable p0);


	public void onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent p0, java.util.Map p1)
	{
		n_onReaderEvent (p0, p1);
	}

	private native void n_onReaderEvent (ibox.pro.sdk.external.PaymentController.ReaderEvent p0, java.util.Map p1);


	/**
	 * Three values are forwarded in declaration order, boolean, String, int, matching signature
	 * (ZLjava/lang/String;I)V in the table.
	 */
	public void onReturnNFCApduResult (boolean p0, java.lang.String p1, int p2)
	{
		n_onReturnNFCApduResult (p0, p1, p2);
	}

	private native void n_onReturnNFCApduResult (boolean p0, java.lang.String p1, int p2);


	public void onReturnPowerOffNFCResult (boolean p0)
	{
		n_onReturnPowerOffNFCResult (p0);
	}

	private native void n_onReturnPowerOffNFCResult (boolean p0);


	public void onReturnPowerOnNFCResult (boolean p0)
	{
		n_onReturnPowerOnNFCResult (p0);
	}

	private native void n_onReturnPowerOnNFCResult (boolean p0);


	/**
	 * Like onCancellationTimeout, this returns the managed boolean as is. It shares its parameter
	 * types with onError but differs in returning a value.
	 */
	public boolean onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError p0, java.lang.String p1)
	{
		return n_onScheduleCreationFailed (p0, p1);
	}

	private native boolean n_onScheduleCreationFailed (ibox.pro.sdk.external.PaymentController.PaymentError p0, java.lang.String p1);


	public void onSearchMifareCard (java.util.Hashtable p0)
	{
		n_onSearchMifareCard (p0);
	}

	private native void n_onSearchMifareCard (java.util.Hashtable p0);


	/**
	 * The int comes from the managed handler and is returned without any range check against the
	 * size of p0.
	 */
	public int onSelectApplication (java.util.List p0)
	{
		return n_onSelectApplication (p0);
	}

	private native int n_onSelectApplication (java.util.List p0);


	/**
	 * The managed handler's PaymentInputType is returned without a null check.
	 */
	public ibox.pro.sdk.external.PaymentController.PaymentInputType onSelectInputType (java.util.List p0)
	{
		return n_onSelectInputType (p0);
	}

	private native ibox.pro.sdk.external.PaymentController.PaymentInputType n_onSelectInputType (java.util.List p0);


	public void onSwitchedToCNP ()
	{
		n_onSwitchedToCNP ();
	}

	private native void n_onSwitchedToCNP ();


	public void onTransactionStarted (java.lang.String p0)
	{
		n_onTransactionStarted (p0);
	}

	private native void n_onTransactionStarted (java.lang.String p0);


	public void onTransferMifareData (java.lang.String p0)
	{
		n_onTransferMifareData (p0);
	}

	private native void n_onTransferMifareData (java.lang.String p0);


	public void onVerifyMifareCard (boolean p0)
	{
		n_onVerifyMifareCard (p0);
	}

	private native void n_onVerifyMifareCard (boolean p0);


	/**
	 * Boolean result callbacks such as this forward a single flag and return nothing, matching
	 * signature (Z)V.
	 */
	public void onWriteMifareCard (boolean p0)
	{
		n_onWriteMifareCard (p0);
	}

	private native void n_onWriteMifareCard (boolean p0);

	/**
	 * Keeps strong Java references to objects added through monodroidAddReference until
	 * monodroidClearReferences runs. The field stays null until the first add, so an instance that
	 * never adds allocates no list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated for later adds, and a call before any add
	 * does nothing because the list is still null.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
