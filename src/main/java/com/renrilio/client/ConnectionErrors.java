/*
 * Turns an exception from connecting to or talking with the server into one short Chinese message
 * for the user. The first matching check wins, from specific exception types to a generic
 * fallback.
 */
package com.renrilio.client;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

/** 把连接异常转换成给用户看的简短说明。 */
final class ConnectionErrors {
    private ConnectionErrors() {}

    /**
     * The phase word is spliced into only two messages, the timeout one and the fallback, so it
     * must read naturally after "服务端".
     */
    static String describe(Exception error, String phase) {
        if (error instanceof UnknownHostException) return "服务端域名解析失败，请检查网络后重试";
        if (error instanceof ConnectException) return "服务端拒绝连接，正在尝试重连";
        if (error instanceof SocketTimeoutException) return "服务端" + phase + "超时，正在尝试重连";
        if (error instanceof EOFException) return "服务端已关闭连接，正在尝试重连";
        if (error instanceof GeneralSecurityException) return "服务端加密校验失败，请更新客户端后重试";
        // TcpClient's own marker for a ready packet without ok:1.
        if ("Session rejected".equals(error.getMessage())) return "服务端拒绝了当前身份，请重新登录";
        return "服务端" + phase + "失败，正在尝试重连";
    }
}
