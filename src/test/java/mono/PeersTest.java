/*
 * Checks the Java peer classes that implement IGCUserPeer: their __md_methods registration must
 * match their private n_ methods, building one must record one activation of its managed type, and
 * each public callback must hand its arguments to the matching n_ method. Peers in the packages
 * listed in @Config are instrumented, so the shadow classes replace their n_ methods and append
 * each call to the static calls list; peers elsewhere keep real native n_ methods, which throw
 * UnsatisfiedLinkError when called. peers() finds the classes by walking the compiled-classes
 * folder, and calls and TypeManager.activations are cleared before each test so indices start at
 * zero.
 */
package mono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;

/** The Java peers of the managed host: what they register, activate and hand on to their n_ methods. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"mono.com.thingmagic", "mono.com.silionmodule", "mono.com.symbol", "obterix", "tortaza", "valnetia"},
		shadows = {PeersTest.ShadowReadListener.class, PeersTest.ShadowReadException.class,
				PeersTest.ShadowTransport.class, PeersTest.ShadowSilionData.class, PeersTest.ShadowSilionStatus.class,
				PeersTest.ShadowScannerData.class, PeersTest.ShadowScannerStatus.class, PeersTest.ShadowSerialNumber.class,
				PeersTest.ShadowDecodeTask.class, PeersTest.ShadowCrashSender.class})
public class PeersTest {
	// Each entry holds the n_ method name at index 0 followed by the arguments it received, in
	// call order.
	static final List<Object[]> calls = new ArrayList<> ();

	@Before
	public void clear ()
	{
		calls.clear ();
		TypeManager.activations.clear ();
	}

	/** Every compiled class that implements IGCUserPeer, found under the main classes folder. */
	static List<Class<?>> peers () throws Exception
	{
		// Two parents up from pelsarix/TC52Scanner.class is the classes root; toURI and Paths.get
		// need the classes to sit in a directory on disk.
		Path root = Paths.get (PeersTest.class.getClassLoader ().getResource ("pelsarix/TC52Scanner.class").toURI ())
				.getParent ().getParent ();
		List<Class<?>> found = new ArrayList<> ();
		try (Stream<Path> files = Files.walk (root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String rel = root.relativize (p).toString ();
				// Skips non-class files and nested or anonymous classes, whose names contain '$'.
				if (!rel.endsWith (".class") || rel.contains ("$"))
					continue;
				// Turns the relative path into a binary name, e.g. pelsarix/TC52Scanner.class into
				// pelsarix.TC52Scanner; false keeps static initializers from running while
				// scanning.
				Class<?> c = Class.forName (rel.replace (File.separatorChar, '.').replace (".class", ""), false,
						PeersTest.class.getClassLoader ());
				// Interfaces are excluded, abstract classes kept; callers skip those where they
				// need an instance.
				if (IGCUserPeer.class.isAssignableFrom (c) && !c.isInterface ())
					found.add (c);
			}
		}
		return found;
	}

	// Builds a JVM type descriptor; for arrays, getName already has descriptor form, so String[]
	// gives "[Ljava/lang/String;" and int[] gives "[I".
	static String descriptor (Class<?> t)
	{
		if (t.isArray ())
			return t.getName ().replace ('.', '/');
		if (!t.isPrimitive ())
			return "L" + t.getName ().replace ('.', '/') + ";";
		Map<Class<?>, String> p = new HashMap<> ();
		p.put (void.class, "V"); p.put (boolean.class, "Z"); p.put (byte.class, "B"); p.put (char.class, "C");
		p.put (short.class, "S"); p.put (int.class, "I"); p.put (long.class, "J"); p.put (float.class, "F");
		p.put (double.class, "D");
		return p.get (t);
	}

	// Example: n_message(boolean, byte[], int) returning void gives "(Z[BI)V".
	static String signature (Method m)
	{
		StringBuilder sb = new StringBuilder ("(");
		for (Class<?> t : m.getParameterTypes ())
			sb.append (descriptor (t));
		return sb.append (')').append (descriptor (m.getReturnType ())).toString ();
	}

	@Test
	public void everyRegisteredMethodMatchesADeclaredNativeMethod () throws Exception
	{
		List<Class<?>> peers = peers ();
		// A floor of 10 keeps an empty or broken scan from passing the loop vacuously.
		assertTrue (peers.size () >= 10);
		for (Class<?> c : peers) {
			// Forces static initialization, after which Runtime.methods must hold exactly the
			// class's __md_methods string.
			Class.forName (c.getName (), true, c.getClassLoader ());
			String methods = (String) c.getField ("__md_methods").get (null);
			assertEquals (c.getName (), methods, Runtime.methods.get (c));
			assertFalse (c.getName (), Runtime.managedTypes.get (c).isEmpty ());
			// Robolectric's instrumentation drops the native flag: the private n_ methods are the native ones.
			Map<String, String> natives = new HashMap<> ();
			for (Method m : c.getDeclaredMethods ())
				if (Modifier.isPrivate (m.getModifiers ()) && m.getName ().startsWith ("n_"))
					natives.put (m.getName (), signature (m));
			Map<String, String> registered = new HashMap<> ();
			// Entries are newline-separated "name:signature[:...]"; only the first two parts are
			// compared, and empty entries such as one after a trailing newline are skipped.
			for (String entry : methods.split ("\n")) {
				if (entry.isEmpty ())
					continue;
				String[] parts = entry.split (":");
				registered.put (parts[0], parts[1]);
			}
			// Equal maps mean every registered method has a private n_ method with the same
			// descriptor and no n_ method is left unregistered.
			assertEquals (c.getName (), natives, registered);
		}
	}

	@Test
	public void eachPeerActivatesItsOwnManagedTypeOnlyForTheExactClass () throws Exception
	{
		for (Class<?> c : peers ()) {
			if (Modifier.isAbstract (c.getModifiers ()))
				continue;
			TypeManager.activations.clear ();
			// Each concrete peer needs a public no-argument constructor; that constructor must
			// record one activation with no signature and no arguments.
			Object peer = c.getConstructor ().newInstance ();
			assertEquals (c.getName (), 1, TypeManager.activations.size ());
			TypeManager.Activation a = TypeManager.activations.get (0);
			assertSame (peer, a.instance);
			assertEquals (Runtime.managedTypes.get (c), a.managedType);
			assertEquals ("", a.signature);
			assertEquals (0, a.args.length);
		}
		TypeManager.activations.clear ();
		// An anonymous subclass's constructor records no activation, since only the exact peer
		// class activates.
		new mono.com.thingmagic.ReadListenerImplementor () {};
		assertTrue (TypeManager.activations.isEmpty ());
	}

	@Test
	public void tc52ScannerRegistersNoMethodsAndActivatesOnlyItself ()
	{
		// TC52Scanner registers an empty method string yet still activates its own managed type.
		new pelsarix.TC52Scanner ();
		assertEquals ("", Runtime.methods.get (pelsarix.TC52Scanner.class));
		assertEquals (1, TypeManager.activations.size ());
		assertEquals (Runtime.managedTypes.get (pelsarix.TC52Scanner.class), TypeManager.activations.get (0).managedType);
		assertTrue (TypeManager.activations.get (0).managedType.contains ("TC52Scanner"));
	}

	@Test
	public void rfidListenersHandTheirArgumentsOn ()
	{
		com.thingmagic.Reader reader = new com.thingmagic.Reader ();
		com.thingmagic.TagReadData tag = new com.thingmagic.TagReadData ();
		com.thingmagic.ReaderException error = new com.thingmagic.ReaderException ("lost");
		// Calls run in this order so the recorded indices 0 to 4 below line up.
		new mono.com.thingmagic.ReadListenerImplementor ().tagRead (reader, tag);
		new mono.com.thingmagic.ReadExceptionListenerImplementor ().tagReadException (reader, error);
		byte[] bytes = {1, 2};
		new mono.com.thingmagic.TransportListenerImplementor ().message (true, bytes, 500);
		com.silionmodule.TagReadData[] batch = {new com.silionmodule.TagReadData ()};
		new mono.com.silionmodule.DataListenerImplementor ().ReadData (batch);
		new mono.com.silionmodule.StatusEventListenerImplementor ().StatusCatch ("ok");

		assertCall (0, "n_tagRead", reader, tag);
		assertCall (1, "n_tagReadException", reader, error);
		assertCall (2, "n_message", true, bytes, 500);
		// The cast passes the array as one argument instead of spreading its elements into
		// varargs.
		assertCall (3, "n_ReadData", (Object) batch);
		assertCall (4, "n_StatusCatch", "ok");
	}

	@Test
	public void scannerAndSerialNumberCallbacksHandTheirArgumentsOn ()
	{
		com.symbol.scanning.ScanDataCollection data = new com.symbol.scanning.ScanDataCollection ();
		com.symbol.scanning.StatusData status = new com.symbol.scanning.StatusData ();
		new mono.com.symbol.scanning.Scanner_DataListenerImplementor ().onData (data);
		new mono.com.symbol.scanning.Scanner_StatusListenerImplementor ().onStatus (status);
		tortaza.SerialNumber_Callback callback = new tortaza.SerialNumber_Callback ();
		callback.onSuccess ("S123");
		callback.onError ("denied");
		callback.onDebugStatus ("step");

		assertCall (0, "n_onData", data);
		assertCall (1, "n_onStatus", status);
		assertCall (2, "n_onSuccess", "S123");
		assertCall (3, "n_onError", "denied");
		assertCall (4, "n_onDebugStatus", "step");
	}

	@Test
	public void asyncTasksRunThroughTheHost ()
	{
		obterix.AndroidCameraScanner_DecodeTask decode = new obterix.AndroidCameraScanner_DecodeTask ();
		Object[] frames = {"frame"};
		// The shadow's return value comes back through the peer's public method.
		assertEquals ("decoded", decode.doInBackground (frames));
		decode.onPostExecute ("decoded");

		Application context = RuntimeEnvironment.getApplication ();
		Bundle report = new Bundle ();
		// Drops the decode task's activation so index 0 is the sender's.
		TypeManager.activations.clear ();
		valnetia.CrashDetector_AsyncSender sender = new valnetia.CrashDetector_AsyncSender (context, report, "crash.log");
		TypeManager.Activation a = TypeManager.activations.get (0);
		// A non-default constructor records the managed type names of its parameters,
		// colon-separated, each as "Type, Assembly".
		assertEquals ("Android.Content.Context, Mono.Android:Android.OS.Bundle, Mono.Android:System.String, mscorlib", a.signature);
		assertArrayEquals (new Object[] {context, report, "crash.log"}, a.args);
		sender.onPreExecute ();
		assertEquals ("sent", sender.doInBackground (new Object[0]));
		sender.onPostExecute ("sent");

		assertCall (0, "n_doInBackground", (Object) frames);
		assertCall (1, "n_onPostExecute", "decoded");
		assertCall (2, "n_onPreExecute");
		assertCall (4, "n_onPostExecute", "sent");
	}

	@Test
	public void otherPartsRelaysReachTheirOwnNativeMethod () throws Exception
	{
		// Peers of packages left uninstrumented keep their native methods: with no host bound, each callback ends in
		// an UnsatisfiedLinkError that names the n_ method it reached.
		int relays = 0;
		for (Class<?> c : peers ()) {
			// Only peers under these prefixes run here; they are outside the instrumented
			// packages, so their n_ methods are not shadowed.
			if (!c.getName ().startsWith ("mono.co.") && !c.getName ().startsWith ("mono.ibox.") && !c.getName ().startsWith ("mono.com.supers."))
				continue;
			Object peer = c.getConstructor ().newInstance ();
			for (Method m : c.getDeclaredMethods ()) {
				// Skips static, non-public and monodroid* methods, which do not relay to an n_
				// method.
				if (!Modifier.isPublic (m.getModifiers ()) || Modifier.isStatic (m.getModifiers ()) || m.getName ().startsWith ("monodroid"))
					continue;
				Object[] args = new Object[m.getParameterCount ()];
				StringBuilder types = new StringBuilder ();
				for (int i = 0; i < args.length; i++) {
					Class<?> t = m.getParameterTypes ()[i];
					// boolean, int and double get zero values; a parameter of another primitive
					// type would get null and make invoke throw IllegalArgumentException.
					args[i] = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == double.class ? (Object) 0.0 : null;
					// Parameter type names joined with ", " match how the UnsatisfiedLinkError
					// message lists the native method's parameters.
					types.append (i == 0 ? "" : ", ").append (t.getTypeName ());
				}
				try {
					m.invoke (peer, args);
					// Thrown outside the catch below, so a call that returns normally fails the
					// test.
					throw new AssertionError (m + " reached no native method");
				} catch (java.lang.reflect.InvocationTargetException e) {
					assertTrue (m.toString (), e.getCause () instanceof UnsatisfiedLinkError);
					// The message must name this class's n_ method for this public method, with
					// the same parameter types.
					assertTrue (e.getCause ().getMessage (), e.getCause ().getMessage ().contains (c.getName () + ".n_" + m.getName () + "(" + types + ")"));
				}
				relays++;
			}
		}
		// At least 25 relays must be exercised, so a scan finding few peers fails.
		assertTrue (relays >= 25);
	}

	static void assertCall (int index, String name, Object... args)
	{
		// Compares the name at index 0, then the remaining elements as the argument list.
		Object[] call = calls.get (index);
		assertEquals (name, call[0]);
		assertArrayEquals (args, java.util.Arrays.copyOfRange (call, 1, call.length));
	}

	static void record (Object... call)
	{
		// Stores the varargs array itself, name first.
		calls.add (call);
	}

	// Where the host would bind each n_ method, these shadows record what the peer handed on.
	@Implements(mono.com.thingmagic.ReadListenerImplementor.class)
	public static class ShadowReadListener {
		@Implementation
		protected void n_tagRead (com.thingmagic.Reader r, com.thingmagic.TagReadData d) { record ("n_tagRead", r, d); }
	}

	@Implements(mono.com.thingmagic.ReadExceptionListenerImplementor.class)
	public static class ShadowReadException {
		@Implementation
		protected void n_tagReadException (com.thingmagic.Reader r, com.thingmagic.ReaderException e) { record ("n_tagReadException", r, e); }
	}

	@Implements(mono.com.thingmagic.TransportListenerImplementor.class)
	public static class ShadowTransport {
		@Implementation
		protected void n_message (boolean tx, byte[] data, int timeout) { record ("n_message", tx, data, timeout); }
	}

	@Implements(mono.com.silionmodule.DataListenerImplementor.class)
	public static class ShadowSilionData {
		@Implementation
		protected void n_ReadData (com.silionmodule.TagReadData[] tags) { record ("n_ReadData", tags); }
	}

	@Implements(mono.com.silionmodule.StatusEventListenerImplementor.class)
	public static class ShadowSilionStatus {
		@Implementation
		protected void n_StatusCatch (Object status) { record ("n_StatusCatch", status); }
	}

	@Implements(mono.com.symbol.scanning.Scanner_DataListenerImplementor.class)
	public static class ShadowScannerData {
		@Implementation
		protected void n_onData (com.symbol.scanning.ScanDataCollection c) { record ("n_onData", c); }
	}

	@Implements(mono.com.symbol.scanning.Scanner_StatusListenerImplementor.class)
	public static class ShadowScannerStatus {
		@Implementation
		protected void n_onStatus (com.symbol.scanning.StatusData s) { record ("n_onStatus", s); }
	}

	@Implements(tortaza.SerialNumber_Callback.class)
	public static class ShadowSerialNumber {
		@Implementation
		protected void n_onSuccess (String s) { record ("n_onSuccess", s); }
		@Implementation
		protected void n_onError (String s) { record ("n_onError", s); }
		@Implementation
		protected void n_onDebugStatus (String s) { record ("n_onDebugStatus", s); }
	}

	@Implements(obterix.AndroidCameraScanner_DecodeTask.class)
	public static class ShadowDecodeTask {
		@Implementation
		protected Object n_doInBackground (Object[] p) { record ("n_doInBackground", (Object) p); return "decoded"; }
		@Implementation
		protected void n_onPostExecute (Object p) { record ("n_onPostExecute", p); }
	}

	@Implements(valnetia.CrashDetector_AsyncSender.class)
	public static class ShadowCrashSender {
		@Implementation
		protected void n_onPreExecute () { record ("n_onPreExecute"); }
		@Implementation
		protected Object n_doInBackground (Object[] p) { record ("n_doInBackground", (Object) p); return "sent"; }
		@Implementation
		protected void n_onPostExecute (Object p) { record ("n_onPostExecute", p); }
	}
}
