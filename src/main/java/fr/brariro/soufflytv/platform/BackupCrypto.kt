/*
 * Password-based encryption helpers. backupCipher derives a 256-bit AES key from the password and
 * salt with PBKDF2-HMAC-SHA256, then sets up an AES/GCM cipher with a 128-bit tag. passwordEncrypt
 * and passwordDecrypt differ only in the mode they pass, and both run doFinal over the whole
 * input. Decryption needs exactly the password, salt, iv and iterations used to encrypt.
 */
package fr.brariro.soufflytv.platform

// Chiffrement symétrique par mot de passe : clé PBKDF2-HMAC-SHA256 (256 bits), AES/GCM (tag 128 bits).

fun passwordEncrypt(
    data: ByteArray, password: String, salt: ByteArray, iv: ByteArray, iterations: Int,
): ByteArray = backupCipher(javax.crypto.Cipher.ENCRYPT_MODE, password, salt, iv, iterations).doFinal(data)

/**
 * GCM checks the tag in doFinal, so any wrong parameter or altered data throws instead of
 * returning garbage.
 */
fun passwordDecrypt(
    data: ByteArray, password: String, salt: ByteArray, iv: ByteArray, iterations: Int,
): ByteArray = backupCipher(javax.crypto.Cipher.DECRYPT_MODE, password, salt, iv, iterations).doFinal(data)

/**
 * A new SecureRandom is made on each call, and size 0 yields an empty array.
 */
fun secureRandomBytes(size: Int): ByteArray =
    ByteArray(size).also { java.security.SecureRandom().nextBytes(it) }

private fun backupCipher(
    mode: Int, password: String, salt: ByteArray, iv: ByteArray, iterations: Int,
): javax.crypto.Cipher {
    // The key length here is in bits, so 256 gives a 32-byte AES-256 key.
    val spec = javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, iterations, 256)
    val keyBytes = try {
        javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
    } finally {
        // Efface le mot de passe de la spécification une fois la clé dérivée.
        spec.clearPassword()
    }
    // With a 128-bit tag, the ciphertext is 16 bytes longer than the plaintext.
    return javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, javax.crypto.spec.SecretKeySpec(keyBytes, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, iv))
    }
}
