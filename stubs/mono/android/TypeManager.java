// Stand-in for the managed (Mono) host's activation call: the host is not rebuilt here.
// It never throws (Activate runs inside constructors) and keeps each activation in order.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	public static final class Activation {
		public final String managedType;
		public final String signature;
		public final Object instance;
		public final Object[] args;

		Activation (String managedType, String signature, Object instance, Object[] args)
		{
			this.managedType = managedType;
			this.signature = signature;
			this.instance = instance;
			this.args = args;
		}
	}

	public static final List<Activation> activations = new CopyOnWriteArrayList<> ();

	private TypeManager () {}

	public static void Activate (String managedType, String signature, Object instance, Object[] args)
	{
		activations.add (new Activation (managedType, signature, instance, args == null ? new Object[0] : args.clone ()));
	}
}
