/*
 * Runs a challenge-response handshake and then protects the session's traffic with CBC chaining
 * and a CMAC. createChallenge draws a random 16-byte challenge and returns it ECB-encrypted under
 * a reference key. authenticate must follow it: it decrypts the 32-byte reply, checks the second
 * half against the challenge and derives MAC and cipher session keys from the XOR of the two
 * halves. After that, computeMac, encryptChained and decryptChained all read and replace chainIv,
 * so the peer must process the same messages in the same order. reset returns the object to its
 * starting state but leaves the cipher's key as it was.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.cryptolib.lib.CryptoLib;
import com.telmerex.ble.cryptolib.lib.CryptoLibException;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * File access authentication session.
 */
final class AuthSession {
    /** Authentication states */
    public enum AuthState {
        /** authentication session not started. */
        eCS_file_not_authenticated,

        /** challenge command successfully performed */
        eCS_file_challenge,

        /** authentication successful */
        eCS_file_authenticated,
    }

    /** authentication states. */
    private AuthState state;

    /** IDConnect initialisation vector */
    private byte[] idConnectIv = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));

    /** key derivation constant 4C */
    private final byte[] deriveKeyC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));

    /** key derivation constant 4E */
    private final byte[] deriveKeyE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));

    /** session key derived with deriveKeyC. */
    private byte[] sessionMacKey;

    /** session key derived with deriveKeyE. */
    private byte[] sessionCipherKey;

    /** authentication challenge during authentication */
    private byte[] challenge;

    /** IV for chaining */
    private byte[] chainIv;

    /** crypto library instance */
    private CryptoLib cipher;

    /**
     * A failure to build the crypto library is rethrown as SeConnectionException. The session
     * starts as not authenticated.
     */
    public AuthSession() throws SeConnectionException {
        try {
            cipher = new CryptoLib();
        } catch (CryptoLibException e) {
            throw new SeConnectionException(e);
        }
        state = AuthState.eCS_file_not_authenticated;
    }

    /**
     * Reset authentication session to default.
     */
    public final void reset() {
        // Restores the IDConnect IV and drops the challenge, both session keys and chainIv. The
        // key last given to the cipher is not cleared.
        idConnectIv = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        state = AuthState.eCS_file_not_authenticated;
        sessionMacKey = null;
        sessionCipherKey = null;
        challenge = null;
        chainIv = null;
    }

    /**
     * Create challenge for key.
     *
     * @param key reference key.
     *
     * @throws PluginStatusException
     */
    public final byte[] createChallenge(final byte[] key) throws PluginStatusException {
        try {
            // The challenge is kept for the comparison in authenticate. The reference key set here
            // stays on the cipher, and authenticate later uses it both for the CBC decrypt and for
            // encrypting challengeAuth1.
            challenge = CryptoLib.generateRandomBytes(16);
            cipher.setKey(key);

            final byte[] result = cipher.encryptEcb(challenge);
            // The state moves to challenge only after the encryption succeeds. On failure it keeps
            // its previous value.
            state = AuthState.eCS_file_challenge;
            return result;
        } catch (CryptoLibException e) {
            throw new PluginStatusException((byte) 1, e);
        }
    }

    /**
     * Authenticate challenge.
     */
    public final byte[] authenticate(final byte[] authenticity) throws PluginStatusException {
        try {
            if (state != AuthState.eCS_file_challenge) {
                throw new PluginStatusException((byte) 1);
            }
            // The state drops back right after the check, so any later failure, or a second call,
            // needs a new createChallenge.
            state = AuthState.eCS_file_not_authenticated;

            // Input longer than 32 bytes is accepted, but only the first 32 decrypted bytes are
            // used.
            if (authenticity == null || authenticity.length < 32) {
                throw new PluginStatusException((byte) 1);
            }

            final byte[] plain = cipher.decryptCbc(authenticity, idConnectIv);
            if (plain == null || plain.length < 32) {
                throw new PluginStatusException((byte) 1);
            }
            final byte[] challengeAuth1 = new byte[16];
            System.arraycopy(plain, 0, challengeAuth1, 0, challengeAuth1.length);
            final byte[] challengeAuth2 = new byte[16];
            System.arraycopy(plain, 16, challengeAuth2, 0, challengeAuth2.length);
            // The second half must echo the stored challenge. A mismatch is reported as -128,
            // while the other failures here use 1.
            if (!Arrays.equals(challenge, challengeAuth2)) {
                throw new PluginStatusException((byte) -128);
            }

            // The first half is returned ECB-encrypted under the reference key, which shows the
            // peer that this side could decrypt it.
            final byte[] completeAuth = cipher.encryptEcb(challengeAuth1);

            final byte[] derivedKey = new byte[16];
            for(int i = 0; i < derivedKey.length; i++) {
                // Bytewise XOR of the two halves. For example, 0x0F ^ 0xF0 gives 0xFF in that
                // position of the derived key.
                derivedKey[i] = (byte)(challengeAuth1[i] ^ challengeAuth2[i]);
            }

            // The derived key must be set before the two session keys are computed. Afterwards the
            // cipher keeps sessionCipherKey as its key for the chained encrypt and decrypt calls.
            cipher.setKey(derivedKey);
            // Both session keys are ECB encryptions of a fixed 16-byte constant under the derived
            // key, so the peer can compute the same pair.
            sessionMacKey = cipher.encryptEcb(deriveKeyC);
            sessionCipherKey = cipher.encryptEcb(deriveKeyE);

            if(idConnectIv != null) {
                // chainIv starts as a copy, so it and idConnectIv are separate arrays.
                chainIv = idConnectIv.clone();
            }

            // The CMAC gets the MAC key before setKey switches the cipher to the cipher key. In
            // the other order, the CMAC setup would run with the cipher key on the cipher.
            cipher.initCmac(sessionMacKey, chainIv);
            cipher.setKey(sessionCipherKey);

            state = AuthState.eCS_file_authenticated;
            return completeAuth;
        } catch (CryptoLibException e) {
            throw new PluginStatusException((byte) 1, e);
        }
    }

    /**
     * Compute 8 byte mac over type and data.
     */
    public final byte[] computeMac(final byte[] data, final int type) throws PluginStatusException {
        try {
            // The MAC covers data and type, chained on chainIv. Only the first 8 bytes are
            // returned, but the full MAC becomes the next chainIv, which encryptChained and
            // decryptChained also use.
            cipher.startCmac(data, type, chainIv);
            final byte[] fullmac = cipher.finishCmac();
            final byte[] shortmac = new byte[8];
            System.arraycopy(fullmac, 0, shortmac, 0, shortmac.length);
            chainIv = fullmac;
            return shortmac;
        } catch (CryptoLibException e) {
            throw new PluginStatusException((byte) -128, e);
        }
    }

    /**
     * Decrypt data chained.
     */
    public final byte[] decryptChained(final byte[] ciphertext) throws PluginStatusException {
        // A null ciphertext fails here with a NullPointerException outside the try, so it is not
        // wrapped in a status exception.
        if (ciphertext.length < 16) {
            throw new PluginStatusException((byte) 1);
        }

        try {
            final byte[] ivNext = new byte[16];
            // The last 16 bytes are saved before decrypting. chainIv is replaced only after
            // decryptCbc succeeds, so a failed call leaves it unchanged.
            System.arraycopy(ciphertext, ciphertext.length - ivNext.length, ivNext, 0, ivNext.length);

            final byte[] clearText = cipher.decryptCbc(ciphertext, chainIv);
            chainIv = ivNext;
            return clearText;
        } catch (Exception e) {
            throw new PluginStatusException((byte) 1, e);
        }
    }

    /**
     * Encrypt data chained.
     */
    public final byte[] encryptChained(final byte[] cleartext) throws PluginStatusException {
        try {
            final byte[] ciphertext = cipher.encryptCbc(cleartext, chainIv);
            final byte[] ivNext = new byte[16];
            // The last ciphertext block becomes the next IV; for a 48-byte result that is bytes 32
            // to 47. Any exception, including an index error on a result shorter than 16 bytes, is
            // reported as status 1.
            System.arraycopy(ciphertext, ciphertext.length - ivNext.length, ivNext, 0, ivNext.length);
            chainIv = ivNext;
            return ciphertext;
        } catch (Exception e) {
            throw new PluginStatusException((byte) 1, e);
        }
    }

}
