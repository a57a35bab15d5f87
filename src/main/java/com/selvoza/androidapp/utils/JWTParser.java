package com.selvoza.androidapp.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * JWTParser provides a simple way to decode and re-encode a JWT.
 */
public class JWTParser {
    private Gson gson = new Gson();
    private String jwt;
    private JWTHeader header;
    private JWTPayload payload;
    private String signature;

    /**
     * A null or empty token, or one without exactly three parts, leaves header, payload and
     * signature null.
     */
    public JWTParser(String jwt) {
        this.jwt = jwt;
        decode();
    }

    /**
     * Setup the JWT and decode it into the header, payload, and signature.
     *
     * @param jwt The JWT string to set and decode.
     */
    public void setJwt(String jwt) {
        this.jwt = jwt;
        decode();
    }

    /**
     * Get the JWT.
     *
     * @return The encoded JWT.
     */
    public String getJwt() {
        return encode();
    }

    /**
     * Get the JWT header.
     *
     * @return The JWT header.
     */
    public JWTHeader getHeader() {
        return header;
    }

    /**
     * Get the JWT payload.
     *
     * @return The JWT payload.
     */
    public JWTPayload getPayload() {
        return payload;
    }

    /**
     * Get the JWT signature.
     *
     * @return The JWT signature.
     */
    public String getSignature() {
        return signature;
    }

    private void decode() {
        // Clearing first means a rejected token never keeps the values of an earlier one.
        header = null;
        payload = null;
        signature = null;
        if (jwt == null || jwt.isEmpty()) {
            return;
        }

        // split drops trailing empty strings, so a token ending in "." (empty signature) gives two
        // parts and is rejected.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return;
        }

        byte[] headerBytes = Base64.decode(parts[0], Base64.URL_SAFE);
        byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE);
        String headerText = new String(headerBytes, StandardCharsets.UTF_8);
        String payloadText = new String(payloadBytes, StandardCharsets.UTF_8);

        // Gson fills only the declared fields. Any other claims are ignored, and absent ones keep
        // their defaults, so exp is 0 when missing.
        header = gson.fromJson(headerText, JWTHeader.class);
        payload = gson.fromJson(payloadText, JWTPayload.class);
        // The signature is kept as raw base64url text and is not decoded.
        signature = parts[2];
    }

    /**
     * Re-encodes from the parsed objects, not the stored string, so claims without a field here
     * are dropped. The result need not match the input text.
     */
    private String encode() {
        String[] parts = new String[3];

        if (header != null) {
            String headerText = gson.toJson(header);
            parts[0] = new String(Base64.encodeToString(headerText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE));
        }

        if (payload != null) {
            String payloadText = gson.toJson(payload);
            parts[1] = new String(Base64.encodeToString(payloadText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE));
        }

        if (signature != null) {
            parts[2] = signature;
        }

        return String.join(".", parts);
    }

    /**
     * JWTHeader contains the object data for a JWT header.
     */
    public static class JWTHeader {
        /** The algorithm used to sign the JWT. */
        String alg;

        /** The key identifier. */
        String kid;

        /** The token type. */
        String typ;
    }

    /**
     * JWTPayload contains the decoded object data for a JWT payload.
     */
    public static class JWTPayload {
        /** Timestamp when the JWT expires. */
        public long exp;

        /** The email address of the user. */
        public String email;

        /** The name of the user. */
        public String name;

        /** The subject identifier. */
        public String sub;
    }
}
