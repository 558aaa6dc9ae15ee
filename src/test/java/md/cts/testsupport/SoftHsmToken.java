/*
 * Builds a SoftHSM2 token for the tests and writes RSA keys and certificates onto it through the
 * IAIK PKCS#11 wrapper. init rewrites the config file named by SOFTHSM2_CONF, empties the token
 * folder beside it and runs softhsm2-util to create the token; token() then finds that token by
 * label through the module, and put writes a private key, public key and certificate in one
 * logged-in read-write session. slotFilterModule compiles a C module with gcc next to the config.
 * The static fields initialized and slotFilter, guarded by synchronized methods, make the token
 * setup and the build each happen once per JVM.
 */
package md.cts.testsupport;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a SoftHSM2 token in a folder of its own. SoftHSM reads SOFTHSM2_CONF when the
 * module is loaded, so the JVM must already have it in its environment (surefire sets it to
 * target/softhsm2/softhsm2.conf); this helper writes that file, with the token folder beside it.
 * Call {@link #init()} once per JVM before any code loads the module, then {@link #put} the key
 * pairs and certificates.
 */
public final class SoftHsmToken {

    /**
     * LABEL is how token() finds the token among the module's slots; USER_PIN is used for every
     * login and by the other test helpers, while SO_PIN is only passed when the token is created.
     */
    public static final String LABEL = "TestToken";
    public static final String USER_PIN = "123456";
    public static final String SO_PIN = "12345678";

    /**
     * Set only after softhsm2-util has succeeded, so a failed init is run again in full on the
     * next call.
     */
    private static boolean initialized;
    /**
     * Stays null until a build has succeeded, then holds the library path returned on every later
     * call.
     */
    private static String slotFilter;

    private SoftHsmToken() {
    }

    /** The SoftHSM2 library of this machine (Debian's libsofthsm2, whatever the arch). */
    public static String modulePath() {
        // The fixed path is tried first; otherwise each subfolder of /usr/lib is tried, for
        // example /usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so, and the first one that exists
        // in listing order wins.
        Path link = Paths.get("/usr/lib/softhsm/libsofthsm2.so");
        if (Files.exists(link)) {
            return link.toString();
        }
        try (Stream<Path> dirs = Files.list(Paths.get("/usr/lib"))) {
            return dirs.map(d -> d.resolve("softhsm/libsofthsm2.so")).filter(Files::exists)
                    .findFirst().map(Path::toString)
                    .orElseThrow(() -> new IllegalStateException("libsofthsm2.so not found: apt-get install softhsm2"));
        } catch (IOException ex) {
            // An error while listing /usr/lib is rethrown unchecked, so callers see the same
            // exception type as for a missing library.
            throw new IllegalStateException(ex);
        }
    }

    /** The config file named by SOFTHSM2_CONF. */
    public static Path confPath() {
        // Read from the process environment rather than a system property, because SoftHSM reads
        // the environment variable and Java cannot set it for its own process.
        String conf = System.getenv("SOFTHSM2_CONF");
        if (conf == null) {
            throw new IllegalStateException("SOFTHSM2_CONF is not set (run the tests through Maven)");
        }
        return Paths.get(conf);
    }

    /**
     * Once per JVM: a fresh token folder and config, and a token LABEL with USER_PIN / SO_PIN.
     * Must run before the module is loaded in this JVM.
     */
    public static synchronized void init() throws IOException, InterruptedException {
        if (initialized) {
            return;
        }
        Path conf = confPath();
        Path tokens = conf.resolveSibling("tokens");
        if (Files.exists(tokens)) {
            try (Stream<Path> old = Files.walk(tokens)) {
                // Files.walk lists a folder before its contents, so reverse order deletes files
                // before the folders that hold them; a delete that fails is ignored.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(tokens);
        // Any existing config is overwritten: the token folder is given as an absolute path,
        // objects are stored as files, only errors are logged, and slots are not removable.
        Files.writeString(conf, "directories.tokendir = " + tokens.toAbsolutePath() + "\n"
                + "objectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n", StandardCharsets.UTF_8);
        // --free puts the token into the first free slot; stderr is merged into stdout so the
        // failure message carries all of the tool's output.
        ProcessBuilder pb = new ProcessBuilder(List.of("softhsm2-util", "--init-token", "--free",
                "--label", LABEL, "--pin", USER_PIN, "--so-pin", SO_PIN)).redirectErrorStream(true);
        // The tool is given the same config explicitly, so it writes its token into the folder
        // just created.
        pb.environment().put("SOFTHSM2_CONF", conf.toAbsolutePath().toString());
        Process process = pb.start();
        // The output is read to its end before waitFor, so the tool cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 30-second wait is checked first; exitValue is only reached once the process has
        // ended, since otherwise it would throw IllegalThreadStateException.
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("softhsm2-util failed: " + out);
        }
        initialized = true;
    }

    /**
     * For code that scans every token of a module (SoftHSM's spare uninitialized slot fails a
     * session): builds the slot filter stubs/softhsm-slot-filter/slotfilter.c (a PKCS#11 module
     * that forwards to SoftHSM and shows only initialized tokens) next to the config, once per
     * JVM, and returns its path.
     */
    public static synchronized String slotFilterModule() throws IOException, InterruptedException {
        // The path is computed on every call, but the library is built only when slotFilter is
        // still null.
        Path library = confPath().resolveSibling("libslotfilter.so").toAbsolutePath();
        if (slotFilter == null) {
            // SoftHSM's path is compiled into the filter through the SLOTFILTER_MODULE macro; the
            // source path is relative, so the build only finds it when the working directory is
            // the project root.
            ProcessBuilder pb = new ProcessBuilder(List.of("gcc", "-shared", "-fPIC", "-I/usr/include/p11-kit-1",
                    "-DSLOTFILTER_MODULE=\"" + modulePath() + "\"", "-o", library.toString(),
                    "stubs/softhsm-slot-filter/slotfilter.c", "-ldl")).redirectErrorStream(true);
            Process process = pb.start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Same output-first, then time-limited wait as in init, allowing 60 seconds for the
            // compiler.
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("building the slot filter failed (needs gcc and libp11-kit-dev): " + out);
            }
            slotFilter = library.toString();
        }
        return slotFilter;
    }

    /** The initialized token LABEL, through the (shared, once-initialized) module. */
    public static Token token() throws IOException, TokenException {
        Module module = Module.getInstance(modulePath());
        module.initialize(null); // a module already loaded in this JVM is reused as it is
        // getSlotList(true) returns only slots with a token present; the label is trimmed because
        // PKCS#11 token labels are fixed 32-byte fields padded with blanks.
        for (Slot slot : module.getSlotList(true)) {
            Token token = slot.getToken();
            if (LABEL.equals(token.getTokenInfo().getLabel().trim())) {
                return token;
            }
        }
        throw new IllegalStateException("token " + LABEL + " not found: call init() first");
    }

    /**
     * Writes an RSA key pair and its certificate onto the token: all three share CKA_ID id, the
     * certificate and keys carry CKA_LABEL label.
     */
    public static void put(KeyPair keyPair, X509Certificate certificate, byte[] id, String label) throws Exception {
        // The key pair must be RSA with a CRT private key, since the CRT parts are written below;
        // any other key type fails here with ClassCastException.
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) keyPair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        char[] name = label.toCharArray();

        RSAPrivateKey privateKey = new RSAPrivateKey();
        // A token object is stored in the token folder and stays there after the session; private
        // and sensitive keep the key readable only after login and never in plain form.
        privateKey.getToken().setBooleanValue(true);
        privateKey.getPrivate().setBooleanValue(true);
        privateKey.getSensitive().setBooleanValue(true);
        privateKey.getSign().setBooleanValue(true);
        privateKey.getDecrypt().setBooleanValue(true);
        privateKey.getUnwrap().setBooleanValue(true);
        privateKey.getId().setByteArrayValue(id);
        privateKey.getLabel().setCharArrayValue(name);
        // PKCS#11 wants big integers as unsigned big-endian bytes, so each component goes through
        // unsigned to drop the sign byte that BigInteger adds.
        privateKey.getModulus().setByteArrayValue(unsigned(priv.getModulus()));
        privateKey.getPublicExponent().setByteArrayValue(unsigned(priv.getPublicExponent()));
        privateKey.getPrivateExponent().setByteArrayValue(unsigned(priv.getPrivateExponent()));
        privateKey.getPrime1().setByteArrayValue(unsigned(priv.getPrimeP()));
        privateKey.getPrime2().setByteArrayValue(unsigned(priv.getPrimeQ()));
        privateKey.getExponent1().setByteArrayValue(unsigned(priv.getPrimeExponentP()));
        privateKey.getExponent2().setByteArrayValue(unsigned(priv.getPrimeExponentQ()));
        privateKey.getCoefficient().setByteArrayValue(unsigned(priv.getCrtCoefficient()));

        // This type is written in full because java.security.interfaces.RSAPublicKey is imported
        // under the same simple name.
        iaik.pkcs.pkcs11.objects.RSAPublicKey publicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
        publicKey.getToken().setBooleanValue(true);
        publicKey.getPrivate().setBooleanValue(false);
        publicKey.getVerify().setBooleanValue(true);
        publicKey.getEncrypt().setBooleanValue(true);
        publicKey.getId().setByteArrayValue(id);
        publicKey.getLabel().setCharArrayValue(name);
        publicKey.getModulus().setByteArrayValue(unsigned(pub.getModulus()));
        publicKey.getPublicExponent().setByteArrayValue(unsigned(pub.getPublicExponent()));

        X509PublicKeyCertificate cert = new X509PublicKeyCertificate();
        cert.getToken().setBooleanValue(true);
        cert.getPrivate().setBooleanValue(false);
        cert.getId().setByteArrayValue(id);
        cert.getLabel().setCharArrayValue(name);
        cert.getValue().setByteArrayValue(certificate.getEncoded());
        cert.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
        cert.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
        // DER INTEGER of the serial number
        byte[] serial = certificate.getSerialNumber().toByteArray();
        byte[] derSerial = new byte[serial.length + 2];
        derSerial[0] = 0x02;
        // A single length byte is the DER short form, which holds for serials of up to 127 content
        // bytes.
        derSerial[1] = (byte) serial.length;
        System.arraycopy(serial, 0, derSerial, 2, serial.length);
        cert.getSerialNumber().setByteArrayValue(derSerial);

        // The nested finally blocks log out before the session closes and release both even when a
        // createObject fails; objects already created stay on the token.
        Session session = token().openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RW_SESSION, null, null);
        try {
            session.login(Session.UserType.USER, USER_PIN.toCharArray());
            try {
                session.createObject(privateKey);
                session.createObject(publicKey);
                session.createObject(cert);
            } finally {
                session.logout();
            }
        } finally {
            session.closeSession();
        }
    }

    /**
     * Drops the one leading zero byte that BigInteger.toByteArray adds when the top bit is set:
     * 255 gives {0x00, 0xFF} and returns {0xFF}, while 127 gives {0x7F}, returned as it is. The
     * length check keeps zero as {0x00} rather than an empty array.
     */
    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }
}
