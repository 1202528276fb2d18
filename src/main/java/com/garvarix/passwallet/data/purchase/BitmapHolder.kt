/*
 * Checks a SHA1withRSA signature over the bytes of a string, with the public key given as Base64
 * X.509 data and the signature given as Base64.
 */
package com.garvarix.passwallet.data.purchase

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object BitmapHolder {
    @Throws(IOException::class)
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // If any argument is empty, the method returns false before decoding anything, so blank
        // input never throws.
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        try {
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(key)
            // Kotlin's toByteArray uses UTF-8, so the signer must have signed the same UTF-8
            // bytes.
            verifier.update(signedData.toByteArray())
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            // Failures in Base64 decoding, key parsing or verifier setup come out as IOException
            // with the cause attached, while a signature that verify reports as not matching
            // returns false.
            throw IOException("Invalid key or signature", e)
        }
    }
}
