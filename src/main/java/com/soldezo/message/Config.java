/*
 * Endpoints the activities post to, plus the page the info screen loads.
 */
package com.soldezo.message;

class Config {
    /**
     * All endpoint constants below are built on this base, so changing it moves every server call
     * at once.
     */
    private static final String domain = "https://app.sms-gateway.example/";
    //偵測登入
    static final String codeGet = domain + "SmSendAppValidateCodeGet.aspx";
    //驗證正確與否
    static final String codePut = domain + "SmSendAppValidateCodePut.aspx";
    //取得訊息
    static final String appGet = domain + "SmSendAppGet.aspx";
    //取得系統狀態
    static final String appStatus = domain + "SmSendAppStatus.aspx";
    //清除device token
    static final String appClear = domain + "SmSendAppClear.aspx";
    //webView資訊頁面
    static final String webView = "http://www.learning-center.example/phone.htm";
}
