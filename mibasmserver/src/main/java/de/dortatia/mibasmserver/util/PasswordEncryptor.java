/*
 * Encrypts and decrypts passwords with AES/CBC/PKCS5Padding, using a key derived by
 * PBKDF2WithHmacSHA256 from a key phrase. create reads that phrase from a file in the data
 * directory and first writes the file with random content if it does not exist. Encrypted text is
 * Base64 wrapped in backticks, and decrypt returns any value without that wrapping unchanged, so
 * plain and encrypted passwords can both be used.
 */
package de.dortatia.mibasmserver.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncryptor {

    /**
     * Stays null if key derivation fails; Cipher.init then throws, and encrypt and decrypt rethrow
     * that as RuntimeException.
     */
    private final SecretKey secretKey;
    private final IvParameterSpec ivParameterSpec;

    private static final String INITIALIZATION_VECTOR =
        "d6 2b 0b 03 78 f2 b5 d2 4f 04 bb c9 3b d2 4e 71";

    private static final String SALT =
        "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";

    /**
     * Matches only a string that starts and ends with a backtick; the greedy group takes
     * everything between the first and last one.
     */
    private static final Pattern ENCRYPTED_PASSWORD_PATTERN = Pattern.compile("^`(.*)`$");

    private static final String KEY_FILE_NAME = "password-key.txt";
    /**
     * Starts with "!", so readKeywordFile skips this line and takes the next one as the key
     * phrase.
     */
    private static final String KEY_FILE_HINT = "!!!!! Do not modify or delete this file. Used for password encryption !!!!!";

    PasswordEncryptor(String keyModifier) {
        // Create a secret key from the keyword
        byte[] salt = toBytes(SALT);
        // 1000 iterations and a 256-bit output give a 32-byte key, used directly as an AES-256
        // key.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(keyModifier.toCharArray(), salt, 1000, 256);
        SecretKey secretKey = null;
        try {
            SecretKey pbeKey =
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pbeKeySpec);
            secretKey = new SecretKeySpec(pbeKey.getEncoded(), "AES");
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            // We leave secretKey = null
        }
        this.secretKey = secretKey;
        this.ivParameterSpec = new IvParameterSpec(toBytes(INITIALIZATION_VECTOR));
    }

    public String encrypt(final String password) {
        return "`" + doEncryption(password) + "`";
    }

    /**
     * "`abc`" is Base64-decoded and decrypted from "abc"; "secret" is returned as it is.
     */
    public String decrypt(final String password) {
        Matcher matcher = ENCRYPTED_PASSWORD_PATTERN.matcher(password);
        if (matcher.matches()) {
            return doDecryption(matcher.group(1));
        } else {
            return password;
        }
    }

    /**
     * Any IOException prints a message and ends the JVM with status 1, so the null return is never
     * reached.
     */
    public static PasswordEncryptor create(File dataDirectory) {
        try {
            File keywordFile = new File(dataDirectory, KEY_FILE_NAME);
            if (!keywordFile.exists()) {
                createKeywordFile(keywordFile);
            }
            return new PasswordEncryptor(readKeywordFile(keywordFile));
        } catch (IOException e) {
            System.err.println("Error accessing keyword encryption password file: " + e);
            System.exit(1);
        }
        return null;    // Unreachable
    }

    /**
     * The whole first line not starting with "!" is the phrase; a file holding only such lines, or
     * no lines, raises an IOException, which makes create exit.
     */
    private static String readKeywordFile(File keywordFile) throws IOException {
        for (String line: Files.readAllLines(keywordFile.toPath())) {
            if (! line.startsWith("!")) {
                return line;
            }
        }
        throw new IOException("Format error in keyword encryption password file");
    }

    /**
     * Each of the 32 random bytes is written in hex without zero padding, so bytes below 16 give
     * one digit and the phrase is 32 to 64 characters long. CREATE_NEW fails if the file already
     * exists.
     */
    private static void createKeywordFile(File keywordFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_FILE_HINT).append('\n');
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        for (byte b : bytes) {
            sb.append(Integer.toString(b & 0xff, 16));
        }
        sb.append('\n');
        Files.writeString(keywordFile.toPath(), sb.toString(), StandardOpenOption.CREATE_NEW);
    }

    /**
     * The password is encoded as UTF-8 before encryption, and the ciphertext is returned as
     * standard Base64.
     */
    private String doEncryption(String password) {
        try {
            // create a AES cipher instance
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);

            // encrypt the password
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            return Base64.getEncoder().encodeToString(encrypted);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Invalid Base64, or a ciphertext made with another key, fails here and surfaces as
     * RuntimeException.
     */
    private String doDecryption(String passwordB64) {

        try {
            // decode the Base64 encoded cipher text
            byte[] password = Base64.getDecoder().decode(passwordB64);

            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);

            byte[] decrypted = cipher.doFinal(password);

            return new String(decrypted, StandardCharsets.UTF_8);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    // initializes a cipher instance for decryption or encryption based on given secret key and initialization vector
    private Cipher createCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        cipher.init(mode, secretKey, ivParameterSpec);

        return cipher;
    }

    /**
     * Tokens must be separated by exactly one whitespace character, since two in a row give an
     * empty token that parseInt rejects. The cast keeps the low eight bits, so "ff" becomes -1.
     */
    private static byte[] toBytes(String hex) {
        String[] hexBytes = hex.split("\\s");
        byte[] result = new byte[hexBytes.length];
        for (int i=0; i<hexBytes.length; i++) {
            result[i] = (byte)(Integer.parseInt(hexBytes[i], 16) & 0xff);
        }
        return result;
    }
}
