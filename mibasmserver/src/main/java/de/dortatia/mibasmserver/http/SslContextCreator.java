/*
 * Builds the Jetty HTTPS server context from a PKCS12 key store, and creates a self-signed RSA
 * certificate with the JDK keytool when the store file is missing. The constructor resolves the
 * store file and password from the JSON config. Only if the file does not exist does it gather
 * host names and IP addresses from the local host and every network interface, then pass them to
 * keytool as the subject and SAN entries. create() then points a new SslContextFactory.Server at
 * that file. Both keytool and create() pass the stored password through the PasswordEncryptor's
 * decrypt before using it.
 */
package de.dortatia.mibasmserver.http;

import de.dortatia.mibasmserver.util.ConfigurationException;
import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class SslContextCreator {
	private static final String FIELD_HTTPS_KEYSTORE = "httpsKeystore";

	private static final String FIELD_HTTPS_KEYSTORE_PASSWORD = "httpsKeystorePassword";
	private static final String DEFAULT_KEYSTORE_FILE = "https-key.pkcs12";
	private static final String DEFAULT_KEYSTORE_PASSWORD1 = "pw895emepim\u00fcpwn6 ";
	private static final String DEFAULT_KEYSTORE_PASSWORD2 = "OEOXI OI)(/XN ROI";
	/**
	 * Absolute when the configured name starts with '/', otherwise resolved inside the given key
	 * store directory; e.g. "my.p12" with directory "conf" gives conf/my.p12.
	 */
	private final File keyStoreFile;
	/**
	 * Passed through decrypt wherever it is used, whether it comes from the config or from
	 * buildPassword.
	 */
	private final String keyStorePassword;
	private final PasswordEncryptor passwordEncryptor;
	/**
	 * First host name accepted by addAddress; it becomes the certificate CN. This field and the
	 * two sets below are filled only while a key store is being created.
	 */
	private String hostname;
	/**
	 * Non-loopback addresses with any '%' scope suffix cut off; as HashSets, both sets give no
	 * fixed order for the SAN list.
	 */
	private final Set<String> ipAddresses = new HashSet<>();
	private final Set<String> hostNames = new HashSet<>();

	static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());


	public SslContextCreator(File keyStoreDirectory, JsonNode config, PasswordEncryptor passwordEncryptor) {
		this.passwordEncryptor = passwordEncryptor;

		String keystore;

		// determine key store file
		if (config.hasNonNull(FIELD_HTTPS_KEYSTORE)) {
			keystore = config.get(FIELD_HTTPS_KEYSTORE).asString(DEFAULT_KEYSTORE_FILE);
		} else {
			keystore = DEFAULT_KEYSTORE_FILE;
		}
		if (keystore.startsWith("/")) {
			this.keyStoreFile = new File(keystore);
		} else {
			this.keyStoreFile = new File(keyStoreDirectory, keystore);
		}

		// determine key store password
		if (config.hasNonNull(FIELD_HTTPS_KEYSTORE_PASSWORD)) {
			this.keyStorePassword = config.get(FIELD_HTTPS_KEYSTORE_PASSWORD).asString();
		} else {
			this.keyStorePassword = buildPassword(DEFAULT_KEYSTORE_PASSWORD1, DEFAULT_KEYSTORE_PASSWORD2);
		}

		// An existing file is reused as is, so a certificate for a new host name or address needs
		// the file removed first; keytool failures surface as ConfigurationException from this
		// constructor.
		if (!keyStoreFile.exists()) {
			// create a SSL certificate
			createKeyStore();
		}
	}

	/**
	 * Interleaves the characters of both strings, starting with pwd1; the rest of the longer one is appended.
	 */
	private String buildPassword(String pwd1, String pwd2) {
		StringBuilder sb = new StringBuilder();
		// Example: "abc" and "de" give a, d, b, e, c = "adbec"; at i = 2 only pwd1 still has a
		// character.
		for (int i = 0; i < Math.max(pwd1.length(), pwd2.length()); ++i) {
			if (i < pwd1.length()) {
				sb.append(pwd1.charAt(i));
			}
			if (i < pwd2.length()) {
				sb.append(pwd2.charAt(i));
			}
		}
		return sb.toString();
	}

	public SslContextFactory.Server create() {
		SslContextFactory.Server result = new SslContextFactory.Server();


		result.setKeyStorePath(this.keyStoreFile.getPath());
		// An empty password leaves the factory's key store password unset, and decrypt is not
		// called for it here.
		if (!keyStorePassword.isEmpty()) {
			result.setKeyStorePassword(passwordEncryptor.decrypt(keyStorePassword));
		}


		return result;
	}

	private void createKeyStore() {
		collectNetworkInfo();

		StringBuilder dname = new StringBuilder();
		// CN takes the first accepted host name; collectNetworkInfo sets the order in which names
		// arrive.
		dname.append("CN=").append(this.hostname).append(", ");
		dname.append("O=").append("mibasmserver").append(", ");
		dname.append("C=").append("DE");

		StringBuilder extensions = new StringBuilder();
		this.hostNames.forEach(h -> {
			if (!extensions.isEmpty()) {
				extensions.append(',');
			}
			extensions.append("dns:").append(h);
		});
		this.ipAddresses.forEach(ip -> {
			if (!extensions.isEmpty()) {
				extensions.append(',');
			}
			extensions.append("ip:").append(ip);
		});
		extensions.insert(0, "SAN=");

		// keytool gets the decrypted password as both the store and the key password.
		String password = passwordEncryptor.decrypt(keyStorePassword);
		// The certificate is valid for 3660 days. The provider options make keytool load Bouncy
		// Castle from the location the BouncyCastleProvider class was loaded from.
		runKeytool("-genkey",
				"-alias", "server",
				"-keyalg", "RSA",
				"-keysize", "2048",
				"-sigalg", "SHA256withRSA",
				"-storetype", "PKCS12",
				"-keystore", this.keyStoreFile.getPath(),
				"-storepass", password,
				"-keypass", password,
				"-dname", dname.toString(),
				"-ext", extensions.toString(),
				"-validity", "3660",
				// The JDK's own PKCS12 store takes ASCII passwords only, the Bouncy Castle one any
				"-providerclass", BouncyCastleProvider.class.getName(),
				"-providerpath", BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
				"-providername", BouncyCastleProvider.PROVIDER_NAME);
	}

	private void runKeytool(String... args) {
		// Uses the keytool under the running JVM's java.home, so it matches the runtime this
		// server runs on.
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String[] cmd = new String[args.length + 1];
		cmd[0] = keytool;
		System.arraycopy(args, 0, cmd, 1, args.length);
		try {
			Process process = Runtime.getRuntime().exec(cmd, null, null);

			InputStream err = process.getErrorStream();
			StringBuilder errTxt = new StringBuilder();
			InputStream out = process.getInputStream();
			StringBuilder outTxt = new StringBuilder();
			// Both streams are drained while keytool runs so it does not stall on a full output
			// pipe; only available bytes are read, so neither read blocks.
			byte[] buffer = new byte[2000];
			try {
				// After 30 seconds each loop pass requests a normal destroy; after 35 seconds it
				// requests a forced one.
				Instant timeout1 = Instant.now().plusSeconds(30);
				Instant timeout2 = timeout1.plusSeconds(5);
				while(process.isAlive()) {
					if (Instant.now().isAfter(timeout1)) {
						process.destroy();
					}
					if (Instant.now().isAfter(timeout2)) {
						process.destroyForcibly();
					}

					if (err.available() > 0) {
						int l = err.read(buffer);
						errTxt.append(new String(buffer, 0, l, StandardCharsets.UTF_8));
					}
					if (out.available() > 0) {
						int l = out.read(buffer);
						outTxt.append(new String(buffer, 0, l, StandardCharsets.UTF_8));
					}
					// The 10 ms sleep keeps the poll loop from spinning; an interrupt only ends
					// that sleep early.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			} catch (IOException e) {
				// ignore
			}
			// A read error ends polling, but the exit code is still awaited; a non-zero code is
			// reported together with the collected stderr and stdout text.
			int error = process.waitFor();
			if (error != 0) {
				throw new ConfigurationException("keytool exited with result code " + error + "\n" + errTxt + "\n" + outTxt);
			}
		} catch (IOException | InterruptedException e) {
			throw new ConfigurationException("Error running keytool to create certificate: " + e);
		}
	}

	private void collectNetworkInfo() {
		try {
			// The local host and all addresses of its name come first, so the local host name
			// becomes the CN if it passes the filters. Lookup and interface errors are ignored and
			// keep whatever was collected so far.
			InetAddress local = InetAddress.getLocalHost();
			addAddress(local);
			for (InetAddress address : InetAddress.getAllByName(local.getHostName())) {
				addAddress(address);
			}
		} catch (UnknownHostException ignore) {
			// ignore
		}
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface net = nets.nextElement();
				Enumeration<InetAddress> ips = net.getInetAddresses();
				while (ips.hasMoreElements()) {
					addAddress(ips.nextElement());
				}
			}
		} catch (SocketException ignore) {
			// ignore
		}
	}

	private void addAddress(InetAddress address) {
		if (!address.isLoopbackAddress()) {
			// e.g. fe80::1%eth0 is stored as fe80::1.
			ipAddresses.add(address.getHostAddress().split("%")[0]);
		}
		// getHostName gives the literal address when no name resolves; such results, IPv4 names
		// starting with a digit, and localhost are not used as names. Loopback addresses can still
		// supply a name.
		String hostname = address.getHostName();
		if (hostname.equals("localhost")) {
			return;
		}
		if (address instanceof Inet4Address && Character.isDigit(hostname.charAt(0))) {
			return;
		}
		if (address instanceof Inet6Address && hostname.contains(":")) {
			return;
		}
		if (this.hostname == null) {
			this.hostname = hostname;
		}
		hostNames.add(hostname);
	}
}
