/*
 * Serves as the base for background network tasks: it holds the request URL, access host and
 * status fields that subclasses share, and offers static helpers that open a connection or close
 * one while swallowing IOException. Subclasses override run and the empty control hooks. The
 * constructor fills onlineHost from GameSession before any subclass constructor runs, so a
 * subclass that sets its own host replaces that value.
 */
package app.util;

import java.io.IOException;
import javax.microedition.io.Connector;
import work.common.EventListener;
import work.mainjt.GameSession;

/**
 * 后台网络任务基类：保存请求地址和接入主机，并提供打开、关闭连接的辅助方法。
 */
public class BaseTask implements Runnable {
    /** 当前任务依附的事件监听器。 */
    public EventListener owner;

    /** 后台任务线程。 */
    public Thread worker;

    /** 请求使用的地址。 */
    public String requestUrl = "";

    /** 任务级别标识。 */
    public byte level;

    /** 任务模式标识。 */
    public byte mode;

    /** 时间戳。 */
    public long timestamp;

    /** 任务开关标志，初始为 1。 */
    public static byte enabledFlag = 1;

    /** 接入主机，构造时由会话生成。 */
    public String onlineHost = "";

    /** 标记字节。 */
    public byte[] marker = new byte[]{66, 49};

    public static int stateCodeA;

    /** 请求已发出、应答未到时为 1。 */
    public static int requestPending;

    public static int stateCodeC;

    /** 创建后台任务并初始化接入主机。 */
    public BaseTask() {
        // Called only for its side effect; the returned instance is discarded.
        GameSession.getInstance();
        this.onlineHost = GameSession.buildServerUrl("", false);
    }

    /** 打开网络连接，失败时返回 null。 */
    public static javax.microedition.io.Connection openConnection(String url) {
        javax.microedition.io.Connection connection = null;

        try {
            // Only IOException, which includes ConnectionNotFoundException, is caught; other
            // exceptions from open reach the caller.
            connection = Connector.open(url);
        } catch (IOException e) {
        }

        // Callers must test for null, as NetworkChecker.run does.
        return connection;
    }

    /** 安静关闭网络连接，并返回 null 便于调用方清空引用。 */
    public static Object closeQuietly(Object connection) {
        // The argument is cast to javax.microedition.io.Connection, so another non-null type throws ClassCastException,
        // which is not caught.
        if (connection != null) {
            try {
                ((javax.microedition.io.Connection) connection).close();
            } catch (IOException e) {
            }
        }

        // Returning null lets a caller write conn = closeQuietly(conn) to clear its reference in
        // one step.
        return null;
    }

    /** 后台任务运行入口，默认不执行操作。 */
    @Override
    public void run() {
    }

    /** 发送一条记录，默认不发送。 */
    public void send(byte[] data) {
    }

    /** 停止后台任务，默认不执行操作。 */
    public void stop() {
    }

    /** 丢弃还没发出的记录，默认不执行操作。 */
    public void dropQueued() {
    }

    /** 中止后台任务，默认不执行操作。 */
    public void abort() {
    }

    /** 重试：重新发出或重新连接，默认不执行操作。 */
    public void retry() {
    }

    /** 设置任务依附的事件监听器。 */
    public final void setOwner(EventListener owner) {
        this.owner = owner;
    }
}
