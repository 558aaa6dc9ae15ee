/*
 * Decrypts password-encrypted files with DecryptCMSSymmetricWorker in two formats: CMS
 * EncryptedData made with BouncyCastle using AES-256-CBC under a password-based key, and the
 * worker's own layout, which ownLayout builds. With no destination, the output name is the input
 * name without ".symmetric.p7m". If that suffix is missing, the worker fails with the write key
 * and leaves the input unchanged. A wrong password fails as an OperationFailedException caused by
 * InvalidCipherTextException in the own layout, and as InvalidPinException for CMS.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSEncryptedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Password-encrypted files, as CMS EncryptedData and in the worker's own salt/IV/AES layout.
 */
class DecryptCMSSymmetricWorkerTest {

    /**
     * This text is 54 bytes, so the ciphertext fills several AES blocks and PKCS5 pads it to 64
     * bytes.
     */
    private static final byte[] CONTENT = "Encrypted with a password, longer than one AES block.\n"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * The right password for every file made here; the wrong-password test uses "wrong".
     */
    private static final char[] PASSWORD = "correct horse".toCharArray();

    @TempDir
    Path dir;

    @Test
    void decryptsCmsEncryptedDataAndStripsTheSuffix() throws Exception {
        byte[] der = new CMSEncryptedDataGenerator().generate(new CMSProcessableByteArray(CONTENT),
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                        .setProvider(new BouncyCastleProvider()).build(PASSWORD)).toASN1Structure().getEncoded();
        Path in = Files.write(dir.resolve("report.txt.symmetric.p7m"), der);

        String out = new DecryptCMSSymmetricWorker(in.toString(), null, PASSWORD).call().getFile();
        assertEquals(dir.resolve("report.txt").toString(), out);
        assertArrayEquals(CONTENT, Files.readAllBytes(Path.of(out)));
    }

    /** The worker's layout: salt, IV, SHA-512 of the key-size marker, then AES-CBC with a key derived as the worker does. */
    private Path ownLayout(String marker, int bits, String algorithm) throws Exception {
        // A fixed salt of bytes 1 to 16 and a fixed IV of 0x40 to 0x4F, so the files are the same
        // on every run.
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            salt[i] = (byte) (i + 1);
            iv[i] = (byte) (0x40 + i);
        }
        // Registers BouncyCastle so that the PBE factories named below can be requested from
        // provider "BC".
        Security.addProvider(new BouncyCastleProvider());
        // The key comes from the password, the salt, 65537 iterations and the given bit length,
        // through the named PBE algorithm.
        byte[] key = SecretKeyFactory.getInstance(algorithm, "BC")
                .generateSecret(new PBEKeySpec(PASSWORD, salt, 65537, bits)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(salt);
        file.write(iv);
        // A 64-byte SHA-512 of the marker text follows the salt and IV, so with the 54-byte
        // content the file is 16 + 16 + 64 + 64 = 160 bytes.
        file.write(MessageDigest.getInstance("SHA-512").digest(marker.getBytes(StandardCharsets.US_ASCII)));
        file.write(aes.doFinal(CONTENT));
        return Files.write(dir.resolve(marker + ".enc"), file.toByteArray());
    }

    @Test
    void decryptsOwnLayoutForEachKeySize() throws Exception {
        // Each row gives the marker, the key bits and the PBE algorithm that the worker must pick
        // for that marker.
        String[][] sizes = {
            {"128", "128", "PBEWITHSHA256AND128BITAES-CBC-BC"},
            {"192", "192", "PBEWITHSHA256AND192BITAES-CBC-BC"},
            {"256", "256", "PBEWithSHA256And256BitAES-CBC-BC"}, // any other marker
        };
        for (String[] size : sizes) {
            Path in = ownLayout(size[0], Integer.parseInt(size[1]), size[2]);
            Path out = dir.resolve(size[0] + ".txt");
            new DecryptCMSSymmetricWorker(in.toString(), out.toString(), PASSWORD).call();
            assertArrayEquals(CONTENT, Files.readAllBytes(out), size[0]);
        }
    }

    @Test
    void withoutDestinationOrSuffixTheEncryptedFileIsKept() throws Exception {
        Path in = ownLayout("256", 256, "PBEWithSHA256And256BitAES-CBC-BC");
        byte[] encrypted = Files.readAllBytes(in);
        // No destination and no ".symmetric.p7m" suffix, so there is no output name and the worker
        // fails with the write message key.
        assertEquals("exception.general.io_exception_write", assertThrows(OperationFailedException.class,
                new DecryptCMSSymmetricWorker(in.toString(), null, PASSWORD)::call).getMessage());
        // The encrypted input must still be byte for byte what it was.
        assertArrayEquals(encrypted, Files.readAllBytes(in));
    }

    @Test
    void wrongPasswordFailsAtThePaddingCheck() throws Exception {
        Path in = ownLayout("128", 128, "PBEWITHSHA256AND128BITAES-CBC-BC");
        DecryptCMSSymmetricWorker worker = new DecryptCMSSymmetricWorker(in.toString(),
                dir.resolve("wrong.txt").toString(), "wrong".toCharArray());
        // The wrong key turns the last block into bytes whose padding fails the check, and that
        // padding error is the cause.
        assertInstanceOf(InvalidCipherTextException.class, assertThrows(OperationFailedException.class, worker::call).getCause());

        // CMS EncryptedData, with a fixed salt and IV so that the wrong key's last block fails the padding check
        SecureRandom fixed = SecureRandom.getInstance("SHA1PRNG");
        // SHA1PRNG seeded before its first use gives the same output each time, so the salt and IV
        // stay fixed and the wrong key's last block fails the padding check on every run instead
        // of sometimes passing by chance.
        fixed.setSeed(17);
        byte[] der = new CMSEncryptedDataGenerator().generate(new CMSProcessableByteArray(CONTENT),
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setRandom(fixed)
                        .setProvider(new BouncyCastleProvider()).build(PASSWORD)).toASN1Structure().getEncoded();
        Path cms = Files.write(dir.resolve("wrong.p7m"), der);
        // For CMS input, the worker reports the wrong password as InvalidPinException.
        assertThrows(InvalidPinException.class, new DecryptCMSSymmetricWorker(cms.toString(),
                dir.resolve("wrong-cms.txt").toString(), "wrong".toCharArray())::call);
    }
}
