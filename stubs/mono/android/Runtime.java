// Stand-in for the managed (Mono) host's type registry: the host is not rebuilt here.
// It never throws (register runs in static initializers) and keeps what each peer registered.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
	/** Managed type name by peer class, and the registered method list by peer class. */
	public static final Map<Class<?>, String> managedTypes = new ConcurrentHashMap<> ();
	public static final Map<Class<?>, String> methods = new ConcurrentHashMap<> ();

	private Runtime () {}

	public static void register (String managedType, Class<?> peer, String methodList)
	{
		if (peer == null)
			return;
		managedTypes.put (peer, managedType == null ? "" : managedType);
		methods.put (peer, methodList == null ? "" : methodList);
	}
}
