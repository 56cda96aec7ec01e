/*
 * Reads settings from the sif.properties file in the folder named by the SIF_HOME environment
 * variable, opens a PKCS#11 token key store and parses or prints XML documents.
 * getKeyStoreFromToken tries each library in a ";"-separated list and logs in through a PIN
 * dialog. On success it records the provider, the library and the typed PIN in static fields,
 * which getCurrentProvider, getCurrentLibrary and getTokenPassword then return. Until a login
 * succeeds these getters return null. Each new call first logs out and unregisters the provider
 * from the previous call.
 */
package py.com.sif.signer.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.Security;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import py.com.sif.signer.callback.PasswordCallbackHandler;
import py.com.sif.signer.exception.SIFError;
import py.com.sif.signer.exception.SIFException;
import py.com.sif.signer.xml.XMLProcessor;

import sun.security.pkcs11.SunPKCS11;

public class SIFUtils {

	private static final String PROVIDER_NAME = "SmartCard";

	private static SunPKCS11 currentProvider;

	private static String currentLibrary;

	private static String tokenPassword;

	/**
	 * Reads the file again on every call. If SIF_HOME is unset, the path begins with "null". If
	 * the file cannot be read, the error is printed and every key returns null.
	 */
	public static String getDefaultValue(String key) {
		Properties properties = new Properties();
		String propertiesFileName = System.getenv("SIF_HOME") + File.separator + "sif.properties";
		try (InputStream propertiesStream = new FileInputStream(propertiesFileName)) {
			properties.load(propertiesStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties.getProperty(key);
	}

	public static String getLibraryPath() {
		return getDefaultValue("tokenLibrary");
	}

	/**
	 * Abre el token con la primera libreria de la lista (separada por ";") que lo encuentre.
	 * El PIN se pide en el dialogo de PasswordCallbackHandler.
	 */
	public static KeyStore getKeyStoreFromToken(String fullLibraryPath) throws SIFException {
		// The previous provider is logged out and removed before a new one is configured under the
		// same name, so two "SmartCard" providers are never registered at once.
		if (null != currentProvider) {
			// cierra la sesion anterior para que cada acceso pida el PIN
			try {
				currentProvider.logout();
			} catch (LoginException e) {
				e.printStackTrace();
			}
			Security.removeProvider(currentProvider.getName());
		}
		// For example, "/opt/a.so; /usr/lib/softhsm/libsofthsm2.so" tries /opt/a.so first, then
		// the trimmed second path.
		for (String libraryPath : fullLibraryPath.split(";")) {
			SunPKCS11 provider;
			try {
				// The "--" prefix makes configure read the text itself as the configuration rather
				// than as a file name. A library that cannot be loaded throws here, and the next
				// entry is tried.
				provider = (SunPKCS11) Security.getProvider("SunPKCS11")
						.configure("--name=" + PROVIDER_NAME + "\nlibrary=" + libraryPath.trim());
			} catch (ProviderException | InvalidParameterException e) {
				continue;
			}
			Security.addProvider(provider);
			PasswordCallbackHandler callbackHandler = new PasswordCallbackHandler();
			try {
				// Building the key store asks the handler for the PIN and logs in to the token.
				// The PIN is read from the handler only after that has succeeded.
				KeyStore keyStore = KeyStore.Builder.newInstance("PKCS11", provider,
						new KeyStore.CallbackHandlerProtection(callbackHandler)).getKeyStore();
				currentProvider = provider;
				currentLibrary = libraryPath.trim();
				tokenPassword = callbackHandler.getTokenPassword();
				return keyStore;
			} catch (KeyStoreException e) {
				Security.removeProvider(provider.getName());
				// sin token la libreria no ofrece el KeyStore; si lo ofrece, fallo el ingreso: PIN rechazado o cancelado
				if (e.getCause() instanceof IOException) {
					throw new SIFException(SIFError.WRONG_KEYSTORE);
				}
			}
		}
		// Reached when no library in the list produced a key store, including when the list has no
		// loadable library.
		return null;
	}

	public static String getTokenPassword() {
		return tokenPassword;
	}

	public static SunPKCS11 getCurrentProvider() {
		return currentProvider;
	}

	public static String getCurrentLibrary() {
		return currentLibrary;
	}

	/**
	 * The parser is namespace-aware, so prefixed elements keep their namespace URIs. External
	 * entities are disabled before parsing.
	 */
	public static Document getDocumentFromByteArray(byte[] document)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLProcessor.disableExternalEntities(factory);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(document));
	}

	public static String convertDocumentToString(Document document) throws SIFException {
		return new XMLProcessor(document).documentToString();
	}

}
