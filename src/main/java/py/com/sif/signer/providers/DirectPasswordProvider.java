/*
 * Supplies one fixed password to xades4j for both the key store and every key entry. The same
 * secret therefore opens the store and each key, whatever its alias or certificate.
 */
package py.com.sif.signer.providers;

import java.security.cert.X509Certificate;

import xades4j.providers.impl.KeyStoreKeyingDataProvider.KeyEntryPasswordProvider;
import xades4j.providers.impl.KeyStoreKeyingDataProvider.KeyStorePasswordProvider;

public class DirectPasswordProvider implements KeyStorePasswordProvider, KeyEntryPasswordProvider {

	private final String password;

	public DirectPasswordProvider(String password) {
		this.password = password;
	}

	@Override
	public char[] getPassword() {
		// toCharArray builds a new array on each call, so clearing the returned array leaves the
		// stored password intact.
		return password.toCharArray();
	}

	@Override
	public char[] getPassword(String entryAlias, X509Certificate entryCert) {
		// The alias and certificate are ignored, so every entry gets the same password.
		return password.toCharArray();
	}

}
