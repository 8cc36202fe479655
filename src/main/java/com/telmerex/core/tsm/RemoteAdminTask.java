/*
 * Runs one round of a remote administration exchange between a secure element and a server. A 200
 * response may switch the targeted application and the next URI through its headers. Its body is
 * parsed into tagged commands, each is exchanged with the secure element, and the replies are
 * repacked into a blob of the same layout that is posted back. The POST goes through HttpPostTask,
 * whose callback starts a fresh RemoteAdminTask on the reply, so the exchange runs as a chain of
 * tasks sharing the client, listener and retry policy. The posted flag decides whether
 * onPostExecute still reports success or the stored error to the listener.
 */
package com.telmerex.core.tsm;

import android.os.AsyncTask;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.telmerex.core.callback.StatusListener;
import com.telmerex.net.callback.ResponseCallback;
import com.telmerex.wallet.tasks.HttpPostTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public final class RemoteAdminTask extends AsyncTask<Void, Void, Boolean> {
    private StatusListener listener;
    private SecureElement secureElement;
    /**
     * Closed in doInBackground's finally block, whichever path handleResponse takes.
     */
    private CloseableHttpResponse response;
    private CloseableHttpClient httpClient;
    /**
     * First failure met; finish hands it to onFailure, and a null here makes finish report
     * onConnectionChanged instead.
     */
    private Exception error = null;
    /**
     * Set once a POST is started, a retry takes over, or finish has reported; while true, finish
     * neither closes the client nor calls the listener.
     */
    private boolean posted = false;
    /**
     * Passed unchanged to every listener call and to each following task.
     */
    private boolean applicationNotRunning = false;
    private String host;
    private String adminFrom;
    private URI uri;
    /**
     * Application the commands are exchanged with; a 200 response may replace it, and the current
     * value is handed to the next task.
     */
    private String aid;
    private ExchangeHandler retryPolicy;

    public RemoteAdminTask(SecureElement secureElement, StatusListener listener, CloseableHttpResponse response, CloseableHttpClient httpClient, String host, String adminFrom, URI uri, String aid, boolean applicationNotRunning, ExchangeHandler retryPolicy) {
        this.listener = listener;
        this.secureElement = secureElement;
        this.response = response;
        this.httpClient = httpClient;
        this.host = host;
        this.adminFrom = adminFrom;
        this.uri = uri;
        this.aid = aid;
        this.applicationNotRunning = applicationNotRunning;
        this.retryPolicy = retryPolicy;
    }

    protected Boolean doInBackground(Void... arg0) {
        try {
            return handleResponse();
        } finally {
            IOUtils.closeQuietly(response);
        }
    }

    /**
     * Returns true only for a 204 without X-Admin-Next-URI; every other path returns false, either
     * with error set or after handing off by posting.
     */
    private Boolean handleResponse() {
        URI nextURI = null;
        byte[] totalApdu = null;
        boolean scriptComplete = true;
        // A failed application switch clears scriptComplete and sets this status, so the POST then
        // goes out without a body.
        String localStatus = "ok";

        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK:
                byte[] apdu = null;
                for (Header h : response.getAllHeaders()) {
                    if (h.getName().equals("X-Admin-Targeted-Application")) {
                        try {
                            // If close or open throws, parsing and exchanging still go ahead, but
                            // the reply carries the unknown-application status and no blob.
                            secureElement.close(aid);
                            aid = h.getValue();
                            secureElement.open(aid);
                        } catch (Exception e) {
                            scriptComplete = false;
                            localStatus = "unknown-application";
                        }
                    } else if (h.getName().equals("X-Admin-Next-URI")) {
                        try {
                            // The next URI always uses https and the configured host, taking only
                            // the path from the header value.
                            URIBuilder urib = new URIBuilder();
                            urib.setScheme("https");
                            urib.setHost(host);
                            urib.setPath(h.getValue());
                            nextURI = urib.build();
                        } catch (URISyntaxException e) {
                            error = e;
                            return false;
                        }
                    }
                }
                //read gp apdu-blob
                HttpEntity entity = response.getEntity();
                InputStream ins = null;

                // The whole body is read into memory, and the stream is closed in finally on every
                // path.
                try {
                    ins = entity.getContent();
                    apdu = IOUtils.toByteArray(ins);
                } catch (IllegalStateException e) {
                    error = e;
                    return false;
                } catch (IOException e) {
                    error = e;
                    return false;
                } finally {
                    IOUtils.closeQuietly(ins);
                }


                ArrayList<Byte> tags = new ArrayList<>();
                ArrayList<byte[]> commands = new ArrayList<>();
                ArrayList<byte[]> responses = new ArrayList<>();

                //parse APDU BLOB into the commands for the secure element
                if (apdu != null) {
                    try {
                        // Layout: two header bytes, then records of tag, length and data, ending
                        // at a 0x00 0x00 pair or at the end of the array.
                        int index = 2; //skip the 2-byte header
                        while (index < apdu.length) {
                            // Checked before reading tag and length, so a single trailing byte
                            // raises IOException instead of indexing past the end.
                            checkAvailable(apdu, index, 2);
                            if ((apdu[index] == 0) && (apdu[index + 1] == 0)) {
                                break;
                            }
                            int tag = apdu[index++] & 0xFF;
                            // Tags and commands grow together, one entry each per record, so index
                            // i of both lists describes the same record.
                            tags.add((byte) tag);
                            int len = apdu[index++] & 0xFF;
                            // 0x81 to 0x84 mean the length follows in one to four bytes; any other
                            // byte, 0x80 included, is taken as the length itself.
                            if (len == 0x81) {
                                checkAvailable(apdu, index, 1);
                                len = apdu[index++] & 0xFF;
                            } else if (len == 0x82) {
                                checkAvailable(apdu, index, 2);
                                len = ByteArray.getShortBE(apdu, index);
                                index = index + 2;
                            } else if (len == 0x83) {
                                checkAvailable(apdu, index, 3);
                                len = ByteArray.getShortBE(apdu, index) << 8 | (apdu[index + 2] & 0xFF);
                                index = index + 3;
                            } else if (len == 0x84) {
                                checkAvailable(apdu, index, 4);
                                len = ByteArray.getShortBE(apdu, index) << 16 | ByteArray.getShortBE(apdu, index + 2);
                                index = index + 4;
                            }
                            // Rejects a negative length or one that runs past the array, so a
                            // truncated blob ends the task with an IOException.
                            checkAvailable(apdu, index, len);
                            byte[] command = new byte[len];
                            System.arraycopy(apdu, index, command, 0, len);
                            index = index + len;
                            commands.add(command);
                        }
                    } catch (IOException e) {
                        error = e;
                        return false;
                    }
                }

                // send each command to the secure element
                int totalLen = 0;
                for (int i = 0; i < commands.size(); i++) {
                    byte[] command = commands.get(i);
                    byte[] response;
                    try {
                        // A SeConnectionException gets exactly one more attempt; a second failure
                        // ends the task with that exception as the error.
                        response = secureElement.exchange(aid, command);
                    } catch (SeConnectionException e) {
                        try {
                            response = secureElement.exchange(aid, command);
                        } catch (SeConnectionException ex) {
                            error = ex;
                            return false;
                        }
                    }


                    responses.add(response);
                    // tag, length field and data
                    int lenBytes = response.length < 0x80 ? 1 : response.length < 256 ? 2 : response.length < 0x8000 ? 3 : response.length < 65536 ? 4 : 5;
                    totalLen = totalLen + response.length + 1 + lenBytes;
                }

                //constructing the apdu-blob for TSM
                // - start with 0xAF 0x80 header and tags
                int index = 0;
                // The extra 4 bytes are the 0xAF 0x80 header and the 0x00 0x00 terminator; one
                // response 90 00 gives AF 80 tag 02 90 00 00 00, eight bytes.
                totalApdu = new byte[totalLen + 4];
                totalApdu[index++] = (byte) 0xAF;
                totalApdu[index++] = (byte) 0x80;
                for (int i = 0; i < responses.size(); i++) {
                    byte[] response = responses.get(i);
                    byte tag = tags.get(i);
                    totalApdu[index++] = tag;
                    int len = response.length;
                    if (len < 0x80) {
                        totalApdu[index++] = (byte) len;
                    } else if (len < 256) {
                        totalApdu[index++] = (byte) 0x81;
                        totalApdu[index++] = (byte) len;
                    } else if (len < 0x8000) {
                        totalApdu[index++] = (byte) 0x82;
                        totalApdu[index++] = (byte) (len >> 8);
                        totalApdu[index++] = (byte) (len);
                    } else if (len < 65536) {
                        totalApdu[index++] = (byte) 0x83;
                        totalApdu[index++] = (byte) (len >> 16);
                        totalApdu[index++] = (byte) (len >> 8);
                        totalApdu[index++] = (byte) (len);
                    } else {
                        totalApdu[index++] = (byte) 0x84;
                        totalApdu[index++] = (byte) (len >> 24);
                        totalApdu[index++] = (byte) (len >> 16);
                        totalApdu[index++] = (byte) (len >> 8);
                        totalApdu[index++] = (byte) (len);
                    }
                    System.arraycopy(response, 0, totalApdu, index, response.length);
                    index = index + response.length;
                }
                //terminating the command bundle with 0x00 0x00
                totalApdu[index++] = (byte) 0x00;
                totalApdu[index] = (byte) 0x00;
                break;

            default:
                //THE STATUS 204 - SC_NO_CONTENT is the last response of tsm
                boolean noContent = statusCode == HttpStatus.SC_NO_CONTENT;
                boolean isNextURIfound = false;
                for (Header h : response.getAllHeaders()) {
                    if (h.getName().equals("X-Admin-Next-URI")) {
                        isNextURIfound = true;
                        try {
                            nextURI = new URIBuilder().setScheme("https").setHost(host).setPath(h.getValue()).build();
                        } catch (URISyntaxException e) {
                            error = e;
                            return false;
                        }
                    }
                }
                // A 204 without a next URI ends the exchange successfully; a 204 with one falls
                // through to post an empty request there. Any other status records an error and
                // goes to retry.
                if (noContent) {
                    // we are finished here ...
                    if (!isNextURIfound) {
                        return true;
                    }
                } else {
                    error = new IOException("Unexpected status " + statusCode);
                    // Either the policy starts over, which leaves this task silent, or retries are
                    // used up and finish reports the failure now.
                    retry(true);
                    return false;
                }
                break;
        }

        //send response back to TSM-SERVER
        try {
            if (nextURI != null) {
                uri = nextURI;
            }
            // Uses the next URI from this response if one was given; otherwise it posts again to
            // the current uri.
            HttpPost request = new HttpPost(uri);
            request.addHeader("Host", host);
            request.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
            request.addHeader("X-Admin-From", adminFrom);
            request.addHeader("Content-Type", "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
            request.addHeader("X-Admin-Script-Status", localStatus);
            // The blob is attached only when the application switch did not fail and a 200 body
            // was processed.
            if (scriptComplete && totalApdu != null) {
                ByteArrayEntity bae = new ByteArrayEntity(totalApdu);
                request.setEntity(bae);
            }
            // The reply to this POST arrives in responseCallback, which continues the chain.
            HttpPostTask postTask = new HttpPostTask(responseCallback);
            postTask.setRequest(request);
            postTask.execute(httpClient);
        } catch (Exception e) {
            error = e;
            return false;
        }
        // Stops onPostExecute from closing the client, which the next task still needs, and from
        // reporting before the exchange ends.
        posted = true;
        return false;
    }

    /**
     * Runs on the UI thread after doInBackground; all reporting goes through finish.
     */
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    /**
     * Comparing with data.length - count avoids overflowing index + count; with length 10, index 8
     * and count 3, 8 > 7 throws.
     */
    private static void checkAvailable(byte[] data, int index, int count) throws IOException {
        if (count < 0 || index < 0 || index > data.length - count) {
            throw new IOException("Malformed APDU blob");
        }
    }

    /**
     * Closes the shared client and reports either onConnectionChanged or onFailure with the stored
     * error.
     */
    private void finish(Boolean result) {
        if (!posted) {
            try {
                httpClient.close();
            } catch (Exception e) {
                // the client is discarded anyway
            }
            if (error == null) {
                listener.onConnectionChanged(applicationNotRunning);
            } else {
                listener.onFailure(error, applicationNotRunning);
            }
            // reported once
            posted = true;
        }
    }

    /**
     * Uses up one retry from the shared policy before restarting, so chained tasks draw on one
     * common count.
     */
    private void retry(boolean success) {
        if (retryPolicy.getRetriesLeft() > 0) {
            retryPolicy.setRetriesLeft(retryPolicy.getRetriesLeft() - 1);
            // the exchange started over reports the outcome
            posted = true;
            retryPolicy.retry(success);
        } else {
            finish(false);
        }
    }

    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResponse(CloseableHttpResponse resp) {
            try {
                // A missing response is retried while retries remain, and ends the exchange when
                // none are left. Otherwise a fresh task carries the current aid and uri into the
                // next round.
                if (resp == null) {
                    error = new IOException("No response from the server");
                    posted = false;
                    retry(false);
                    return;
                }
                // The new task owns resp and closes it when its own doInBackground ends.
                new RemoteAdminTask(secureElement, listener, resp, httpClient, host, adminFrom, uri, aid, applicationNotRunning, retryPolicy).execute();
            } catch (Exception e) {
                // If the next task cannot be started, the client is closed and the failure goes
                // straight to the listener.
                try {
                    httpClient.close();
                } catch (Exception sme) {
                    // the client is discarded anyway
                }
                listener.onFailure(e, applicationNotRunning);
                return;
            }
        }
    };
}
