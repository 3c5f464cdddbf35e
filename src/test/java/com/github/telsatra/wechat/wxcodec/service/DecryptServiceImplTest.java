/*
 * Integration tests start a Node stub once before all tests and point the service at it. They
 * check decryption, session exchange, user info and per-app token caching.
 */
package com.github.telsatra.wechat.wxcodec.service;

import java.util.*;
import org.junit.*;

import static org.junit.Assert.*;

public class DecryptServiceImplTest {

    private static DecryptService service;

    @BeforeClass
    public static void start() throws Exception {
        // The script is given the same app id and secret pairs as the secrets map passed below.
        var stub = new ProcessBuilder("node", "stubs/wechat.js", "wxa=a", "wxb=b").start();
        // The stub's first stdout line is taken as the API base address.
        service = new DecryptServiceImpl(new Scanner(stub.getInputStream()).nextLine(), "wxa", Map.of("wxa", "a", "wxb", "b"));
    }

    @Test
    public void decryptsUserData() {
        assertEquals("o", service.decodeUser("w1YkoHfPu4Z9NM++hVSE2Q==", "XB/7n7U0L+OvYn9KrYF27Q==", "Bemr5JYRQCSA8vZZpFoFcA==").get("openId").asText());
    }

    @Test
    public void decryptsRefundInfo() {
        assertEquals("<xml>r</xml>", service.decodeRefundInfo("Ihx02xJRsCY0sJ8bcwPxvQ==", "k"));
    }

    @Test
    public void exchangesCodeForSession() {
        assertTrue(service.session("c").has("session_key"));
    }

    @Test
    public void keepsTokenPerApp() {
        var token = service.accessToken("wxb");
        // The second call must return the very same cached instance.
        assertSame(token, service.accessToken("wxb"));
        // The default app "wxa" has its own cache entry, so its token differs from the one for
        // "wxb".
        assertNotEquals(token, service.accessToken());
    }

    @Test
    public void fetchesUserInfo() {
        var token = service.accessToken().get("access_token").asText();
        // The same code "c" must lead to the same openid through both the session and user-info
        // endpoints.
        assertEquals(service.session("c").get("openid"), service.userInfo(token, "c").get("openid"));
    }
}
