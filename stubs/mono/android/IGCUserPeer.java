// Stand-in for the managed (Mono) host's peer interface: the host is not rebuilt here.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
