/*
 * Runs a one-off connectivity check on its own thread, with the branch chosen by the flag passed
 * to setEnabled. With the flag set, run probes a test page directly, falls back to the gateway
 * proxy when the direct status is not 200, records the path used through AppState and shows a
 * notice. With it cleared, run opens GameSession.probeAddress, sets HttpTransport.connectionType
 * and clears GameSession.connecting. setEnabled starts a thread only while the thread field is
 * null, and run clears that field when it finishes, so a later call can start a new check.
 */
package app.util;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import work.common.GameStrings;
import work.mainjt.AppState;
import work.mainjt.GameSession;
import work.mainjt.GameView;
import work.widget.ScreenStack;

/**
 * 网络连通性检测任务：开关打开时先直连、失败后经网关代理探测测试地址并提示结果；
 * 开关关闭时尝试连接服务器并记录连接类型。
 */
public final class NetworkChecker extends BaseTask implements Runnable {
    /** 后台检测线程。 */
    private Thread thread;

    /** 为 true 时探测网络并提示结果，否则检测服务器连接。 */
    private boolean enabled;

    /** 直连或经网关代理探测测试地址并返回 HTTP 状态码，异常时返回 -1。 */
    private int probeServer(boolean viaGateway) {
        HttpConnection connection = null;

        try {
            // Gateway mode sends to a fixed address and names the host in X-Online-Host. Both
            // modes overwrite the shared fields requestUrl and onlineHost.
            if (viaGateway) {
                this.requestUrl = "http://10.0.0.172:80/check/test.php";
                this.onlineHost = "service.example";
            } else {
                this.requestUrl = "http://service.example/check/test.php";
            }

            connection = (HttpConnection) Connector.open(this.requestUrl);
            if (viaGateway) {
                connection.setRequestProperty("X-Online-Host", this.onlineHost);
            }

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", "Openwave");
            connection.setRequestMethod("GET");
            // Sends the request; any exception, including a ClassCastException when open returns a
            // non-HTTP connection, becomes -1.
            return connection.getResponseCode();
        } catch (Exception e) {
            return -1;
        } finally {
            // Runs after the status code is read, so the connection is closed on both the success
            // path and the -1 path.
            closeQuietly(connection);
        }
    }

    /** 设置检测开关并首次启动后台检测线程。 */
    public final void setEnabled(boolean enabled) {
        // Written before start(), so the new thread's run sees this value.
        this.enabled = enabled;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /** 按开关探测网络并提示结果，或检测服务器连接并记录连接类型。 */
    @Override
    public final void run() {
        try {
            if (this.enabled) {
                int directCode = probeServer(false);

                int lastCode = directCode;
                // The state becomes 2 whenever the direct probe fails, even if the gateway probe
                // fails too; for example, direct 404 then gateway 200 gives state 2 and a success
                // notice.
                if (directCode != 200) {
                    lastCode = probeServer(true);
                    AppState.setNetworkState(2);
                } else {
                    AppState.setNetworkState(1);
                }

                try {
                    GameView.setNetworkFlags(false, false);
                    String message;
                    if (lastCode != 200) {
                        message = "当前无网络请检查网络设置是否正确！";
                    } else if (GameSession.connectionType == 1) {
                        message = "网络配置成功,目前使用:"
                                + GameStrings.messages[352];
                    } else {
                        message = "网络配置成功,目前使用:"
                                + GameStrings.messages[351];
                    }

                    ScreenStack.showNotice("", message, 96, 5000L);
                } catch (Exception e) {
                }
            } else {
                javax.microedition.io.Connection connection = null;

                try {
                    try {
                        connection = openConnection(
                                new String(GameSession.probeAddress));

                        if (connection != null) {
                            // A null from openConnection means an IOException occurred and gives
                            // 1; any other exception also gives 1 through the catch below.
                            HttpTransport.connectionType = 2;
                        } else {
                            HttpTransport.connectionType = 1;
                        }
                    } catch (Exception e) {
                        HttpTransport.connectionType = 1;
                    }
                } finally {
                    closeQuietly(connection);
                }

                GameSession.connecting = false;
            }

            this.thread = null;
        } catch (Exception e) {
        }
    }
}
