package com.telmerex.core.tsm;

import com.calrolix.secureelement.SecureElement;
import com.telmerex.core.callback.StatusListener;
import com.telmerex.core.tsm.info.ApplicationInfo;
import com.telmerex.net.callback.ResponseCallback;
import com.telmerex.wallet.TlsSocketFactory;
import com.telmerex.wallet.tasks.HttpPostTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Starts a push-driven remote-administration exchange: opens the card's remote-admin session,
 * makes the first POST to the server and hands its answer to the first RemoteAdminTask, which
 * carries the exchange on. Failed rounds start over from the first POST while retries are left.
 * When the exchange ends, the card's remote-admin session is closed before the listener hears it.
 */
public final class ExchangeHandler implements StatusListener {

    private static final int MAX_RETRIES = 3;
    // The microSD element opens this session without selecting an applet.
    private static final String RAM_SESSION = "RAM_SESSION";

    private final SecureElement secureElement;
    private final StatusListener listener;
    private final boolean applicationNotRunning;
    private final String serverUrl;
    private final ApplicationInfo applicationInfo;
    private int retriesLeft = MAX_RETRIES;

    public ExchangeHandler(SecureElement secureElement, StatusListener listener, boolean applicationNotRunning,
                           String serverUrl, ApplicationInfo applicationInfo) {
        this.secureElement = secureElement;
        this.listener = listener;
        this.applicationNotRunning = applicationNotRunning;
        this.serverUrl = serverUrl;
        this.applicationInfo = applicationInfo;
    }

    /**
     * Makes the first POST; retry is true when a failed round starts over.
     */
    public void execute(boolean retry) {
        final CloseableHttpClient httpClient;
        final URI uri;
        try {
            if (!retry) {
                secureElement.open(RAM_SESSION);
            }
            uri = URI.create(serverUrl);
            httpClient = HttpClients.custom().setSSLSocketFactory(new TlsConnectionSocketFactory()).build();
        } catch (Exception e) {
            onFailure(e, applicationNotRunning);
            return;
        }
        final String adminFrom = applicationInfo.getName();
        HttpPost request = new HttpPost(uri);
        request.addHeader("Host", uri.getHost());
        request.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
        request.addHeader("X-Admin-From", adminFrom);
        HttpPostTask postTask = new HttpPostTask(new ResponseCallback() {
            @Override
            public void onResponse(CloseableHttpResponse response) {
                if (response == null) {
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        // the client is discarded anyway
                    }
                    if (retriesLeft > 0) {
                        retriesLeft--;
                        retry(false);
                    } else {
                        onFailure(new IOException("No response from " + serverUrl), applicationNotRunning);
                    }
                    return;
                }
                new RemoteAdminTask(secureElement, ExchangeHandler.this, response, httpClient, uri.getHost(), adminFrom, uri,
                        RAM_SESSION, applicationNotRunning, ExchangeHandler.this).execute();
            }
        });
        postTask.setRequest(request);
        postTask.execute(httpClient);
    }

    @Override
    public void onFailure(Exception exception, boolean applicationNotRunning) {
        secureElement.close(RAM_SESSION);
        listener.onFailure(exception, applicationNotRunning);
    }

    @Override
    public void onConnectionChanged(boolean applicationNotRunning) {
        secureElement.close(RAM_SESSION);
        listener.onConnectionChanged(applicationNotRunning);
    }

    public int getRetriesLeft() {
        return retriesLeft;
    }

    public void setRetriesLeft(int retriesLeft) {
        this.retriesLeft = retriesLeft;
    }

    /**
     * Starts the exchange over from its first POST; success tells whether the server answered.
     */
    public void retry(boolean success) {
        execute(true);
    }

    /**
     * TLS sockets from the SDK's own TlsSocketFactory, so that no client here needs httpclient's
     * SSLConnectionSocketFactory.
     */
    private static final class TlsConnectionSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            try {
                return new TlsSocketFactory().createSocket(socket, target, port, true);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
