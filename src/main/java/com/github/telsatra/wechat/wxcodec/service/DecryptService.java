package com.github.telsatra.wechat.wxcodec.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Contract for exchanging login codes, fetching access tokens and user info, and decrypting user
 * and refund payloads; results come back as Jackson JSON nodes. decodeUser takes the session key
 * first, while decrypt takes the encrypted data first. All three arguments are Strings, so swapped
 * arguments still compile. accessToken has an overload with an appId and one without.
 */
public interface DecryptService {

    /**
     * 提供了判断weApp的是否在session时效内的方法，超时了如果在微信后台没有修改加密密钥，则原sessionKey将不能再解密数据
     * ErrCode
     * -1 系统繁忙，此时请开发者稍候再试
     * 0 请求成功
     * 40029 code无效
     * 45011 频率限制，每个用户每分钟100次
     *
     * @param code code
     * @return 会话信息
     */
    JsonNode session(String code);

    /**
     * 解密weApp获取的用户信息
     *
     * @param sessionKey    session_key
     * @param encryptedData 加密数据
     * @param iv            向量
     * @return 返回解密后的用户信息
     */
    ObjectNode decodeUser(String sessionKey, String encryptedData, String iv);

    /**
     * 提供了官方用户信息解密的Java代码，
     * 只需要传入加密串，数据iv向量，以及session_key即可功能。解密后的原文是一个Json格式字符串，包括用户的OpenID等信息
     *
     * @param encryptedData 加密数据
     * @param sessionKey    session_key
     * @param iv            iv
     * @return 原文
     */
    JsonNode decrypt(String encryptedData, String sessionKey, String iv);

    /**
     * 解密微信退款信息
     *
     * @param refundInfo 退款信息
     * @param mchKey     商户 key
     * @return 未加密的信息
     */
    String decodeRefundInfo(String refundInfo, String mchKey);

    /**
     * 接口调用凭证和授权信息 如若 accessToken 有效将返回缓存数据
     * ErrCode
     * -1 系统繁忙，此时请开发者稍候再试
     * 0 请求成功
     * 40001 AppSecret错误或者AppSecret不属于这个小程序，请开发者确认AppSecret的正确性
     * 40002 请确保grant_type字段值为client_credential
     * 40013 不合法的APPID，请开发者检查APPID的正确性，避免异常字符，注意大小写
     *
     * @param appId appId
     * @return 返回 token 信息
     */
    JsonNode accessToken(String appId);

    /**
     * 请求用户授权之后所产生的 authCode，使用此接口可以或者用户信息。
     * Scope:
     * snsapi_userinfo -> 获取用户信息 包含 unionId
     * ErrCode
     * 40029 invalid code, hints: [ req_id: RTrYMa09408686 ]
     * 45011 api minute-quota reach limit mars rate limit, hints: [ req_id: .abtCa00369ghz ]
     * 40226	高风险等级用户，小程序登录拦截
     *
     * @param accessToken accessToken
     * @param authCode    authCode
     * @return 根据 Scope 返回相关数据
     */
    JsonNode userInfo(String accessToken, String authCode);

    /**
     * 获取接口调用凭证
     *
     * @return 返回 token 信息
     */
    JsonNode accessToken();
}
