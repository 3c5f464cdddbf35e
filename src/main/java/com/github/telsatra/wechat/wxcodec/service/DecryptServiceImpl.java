/*
 * Wraps a remote HTTP JSON API and AES decryption behind one service. Session exchange, user
 * lookup and token fetch append query strings to the base address, and get fetches and parses each
 * response with one shared Jackson mapper. decrypt and decodeRefundInfo both run AES through aes,
 * in CBC and ECB mode. call rethrows every exception from this work as IllegalStateException.
 * Access tokens are cached per app id in a map that only the synchronized accessToken reads or
 * writes.
 */
package com.github.telsatra.wechat.wxcodec.service;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URL;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Callable;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DecryptServiceImpl implements DecryptService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String api, appId;
    private final Map<String, String> secrets;
    /**
     * Maps each app id to its expiry time in epoch milliseconds, paired with the full token
     * response.
     */
    private final Map<String, Map.Entry<Long, JsonNode>> tokens = new HashMap<>();

    public DecryptServiceImpl(String api, String appId, Map<String, String> secrets) {
        this.api = api;
        this.appId = appId;
        this.secrets = secrets;
    }

    @Override
    public JsonNode session(String code) {
        // The secret is looked up under the configured appId; an unknown id yields null, which is
        // appended as the text "null".
        return get("/sns/jscode2session?grant_type=authorization_code&js_code=" + code + "&appid=" + appId + "&secret=" + secrets.get(appId));
    }

    @Override
    public ObjectNode decodeUser(String sessionKey, String encryptedData, String iv) {
        return (ObjectNode) decrypt(encryptedData, sessionKey, iv);
    }

    @Override
    public JsonNode decrypt(String encryptedData, String sessionKey, String iv) {
        return call(() -> MAPPER.readTree(aes("CBC", Base64.getDecoder().decode(sessionKey),
                new IvParameterSpec(Base64.getDecoder().decode(iv)), encryptedData)));
    }

    @Override
    public String decodeRefundInfo(String refundInfo, String mchKey) {
        // The AES key is the lowercase hex of the MD5 digest: 16 digest bytes become 32 hex chars,
        // which make a 256-bit key. ECB takes no IV, so null is passed.
        return call(() -> new String(aes("ECB", HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(mchKey.getBytes(UTF_8))).getBytes(), null, refundInfo), UTF_8));
    }

    @Override
    public synchronized JsonNode accessToken(String appId) {
        long now = System.currentTimeMillis();
        var kept = tokens.get(appId);
        // A cached entry is used only while its expiry is still ahead. For example, expires_in
        // 7200 fetched at now gives an expiry of now + 7,200,000 ms.
        if (kept != null && kept.getKey() > now) {
            return kept.getValue();
        }
        var token = get("/cgi-bin/token?grant_type=client_credential&appid=" + appId + "&secret=" + secrets.get(appId));
        // A response without access_token is returned but not cached, so the next call fetches
        // again.
        if (token.has("access_token")) {
            // A missing expires_in reads as 0, so the expiry equals now, and the strict > check
            // treats it as already expired.
            tokens.put(appId, Map.entry(now + token.path("expires_in").asLong() * 1000, token));
        }
        return token;
    }

    @Override
    public JsonNode userInfo(String accessToken, String authCode) {
        return get("/sns/userinfo?access_token=" + accessToken + "&code=" + authCode);
    }

    @Override
    public JsonNode accessToken() {
        return accessToken(appId);
    }

    private JsonNode get(String path) {
        return call(() -> MAPPER.readTree(new URL(api + path)));
    }

    /**
     * Base64-decodes data and then decrypts it with PKCS5 padding. A key of 16, 24 or 32 bytes
     * selects AES-128, 192 or 256. CBC needs the IV, while ECB gets null.
     */
    private static byte[] aes(String mode, byte[] key, IvParameterSpec iv, String data) throws Exception {
        var cipher = Cipher.getInstance("AES/" + mode + "/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
        return cipher.doFinal(Base64.getDecoder().decode(data));
    }

    /**
     * Turns any exception into IllegalStateException, so the interface methods throw no checked
     * exceptions.
     */
    private static <T> T call(Callable<T> job) {
        try {
            return job.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
