/*
 * Base for sources reached over the network. It adds a host, a user name and a password stored in
 * encrypted form, plus a transient cleartext copy. Network sources start with indexing turned off.
 */
package dk.jalvador.medi.sources.entities;

import com.bugsense.trace.BugSenseHandler;

import dk.jalvador.medi.utils.SimpleCrypto;

public abstract class NetworkMediaSource extends MediaSource {
	private String host;
	private String username;
	private String password;
	private static final transient String seed = "SEED_PLACEHOLDER"; 
	private transient String clearTextPassword;
	
	protected NetworkMediaSource() {
		shouldIndexFiles = false;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		// Decryption runs only when no cleartext is cached. If it throws, the error is logged,
		// null is returned and the next call tries again.
		if (clearTextPassword == null && password != null) {
			try {
				clearTextPassword = SimpleCrypto.decrypt(seed, password);
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.log("NetworkMediaSource", e);
			}
		}
		
		return clearTextPassword;
	}

	public void setPassword(String password) {
		this.clearTextPassword = password;
		
		try {
			// If encryption throws, the stored encrypted value keeps its previous content, while
			// getPassword still returns the new cleartext for this instance.
			this.password = SimpleCrypto.encrypt(seed, password);
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.log("NetworkMediaSource", e);
		}
	}
	
	public String getTitle() {
		return host == null ? super.getTitle() : host + " " + super.getTitle();
	}
}
