/*
 * Runs a background thread that sends queued messages to a remote HTTP server one at a time. Each
 * pass of run() copies connection settings from the shared configuration through
 * refreshSettings(), peeks at the head message, gets an access token through provision() when none
 * is stored, and sends the message with postMessage(), which reports its outcome in the httpResult
 * field. The message is dequeued only on outcomes where retrying cannot help; otherwise it stays
 * at the head and the thread sleeps before trying again. Other threads read status, counters and
 * error text through the getters, and requestStop() ends the loop.
 */
package com.beldara.agent;

import com.midaro.TalteLorLogger;
import com.beldara.agent.IqCommon.ProvisionStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class EvolveQueueProcessor extends Thread {
    /**
     * Cleared only by requestStop(); run() checks it after each pass and after an interrupt, so
     * the thread exits at the end of the current pass.
     */
    private volatile boolean running = true;
    /**
     * Incremented by run() when the server accepts a message with HTTP 200; failureCount counts
     * messages dropped after a 404 or because they had no separator.
     */
    private long successCount = 0;
    private long failureCount = 0;
    private long totalCount = 0;
    /**
     * Human-readable phase text such as "SLEEPING 20..." that changes as the loop moves between
     * waiting, posting and sleeping.
     */
    private volatile String status = "RUNNING";
    private String reasonPhrase = "n/a";
    /**
     * Wall-clock time in epoch milliseconds of the most recent 200 response; zero until the first
     * success.
     */
    private long lastSuccessTime = 0;
    private String serverIp = IqCommon.defaultServerIp;
    private int serverPort = IqCommon.defaultServerPort;
    private boolean useHttps = IqCommon.defaultUseHttps;
    /**
     * Held in milliseconds, while the configuration stores seconds; each refresh multiplies by
     * 1000, so a 5-second setting becomes 5000.
     */
    private int timeoutMillis = IqCommon.defaultTimeoutSeconds * 1000;
    protected static final String keystoreName = "evolveserver.jks";
    protected static final String keystorePassword = "<KEYSTORE_PASSWORD>";

    /**
     * Created in run(), replaced by refreshSettings(), and closed in run()'s finally block when
     * the thread ends.
     */
    private CloseableHttpClient httpClient = null;
    private ClassicHttpRequest request = null;
    private CloseableHttpResponse response = null;
    /**
     * Outcome of the last postMessage(): the HTTP status code, 999 when no token was present, or 0
     * when the request threw.
     */
    private int httpResult = 0;
    /**
     * Set after an exception or a zero result, so the next refreshSettings() closes and rebuilds
     * the HTTP client even when the SSL setting has not changed.
     */
    private boolean needsProvisioning = false;
    private volatile String lastError = "";
    /**
     * Changed only inside provision(), which sets it to unknown_error at the start of each attempt
     * and then to OK or invalid_credentials depending on the reply.
     */
    private volatile ProvisionStatus provisionStatus = ProvisionStatus.OK;
    private volatile String statusDetail = "";

    private TalteLorLogger logger;

    /**
     * Loads the stored access token into the shared configuration, so hasAccessToken() reflects it
     * before run() starts.
     */
    public EvolveQueueProcessor(TalteLorLogger in_logger) {
        super("Acme Evolve Queue Processor");

        // Save reference to logger...
        logger = in_logger;
        status = "RUNNING";

        serverIp = EvolveConfiguration.getInstance().getHost();
        serverPort = EvolveConfiguration.getInstance().getPort();
        useHttps = EvolveConfiguration.getInstance().isUseSsl();
        timeoutMillis = EvolveConfiguration.getInstance().getTimeout() * 1000;

        // Read and store the Access Token...
        EvolveConfiguration.getInstance().setAccessToken( // Save the Access Token
                EvolveConfiguration.getInstance().loadAccessToken(in_logger));
    }

    /**
     * Synchronized with provision() and postMessage(), so settings cannot change in the middle of
     * a request. A new client is built when the SSL flag differs from the configuration or a
     * rebuild was requested. A host change also resets the time sync helper, while port and
     * timeout changes are only copied and logged.
     */
    public synchronized void refreshSettings() {
        if ((useHttps != EvolveConfiguration.getInstance().isUseSsl()) || needsProvisioning) {
            useHttps = EvolveConfiguration.getInstance().isUseSsl();
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.system_out_write("DATA PROCESSOR refreshSettings() Close Exception = " + e);
                }
            }
            httpClient = ServerTimeSync.getInstance().setupHttpClient(logger);
            needsProvisioning = false;
        }

        if (!serverIp.equals(EvolveConfiguration.getInstance().getHost())) {
            serverIp = EvolveConfiguration.getInstance().getHost();
            logger.send_to_log("DATA PROCESSOR is now using Evolve Server IP of " + serverIp);
            ServerTimeSync.getInstance().resetSynced();
        }

        if (serverPort != EvolveConfiguration.getInstance().getPort()) {
            serverPort = EvolveConfiguration.getInstance().getPort();
            logger.send_to_log("DATA PROCESSOR is now using Evolve Server Port of " + serverPort);
        }

        // The comparison is in milliseconds: a configured 10 seconds becomes 10000, so any change
        // to the seconds value triggers the update.
        if (timeoutMillis != (EvolveConfiguration.getInstance().getTimeout() * 1000)) {
            timeoutMillis = EvolveConfiguration.getInstance().getTimeout() * 1000;
            logger.send_to_log("DATA PROCESSOR is now using Evolve Server Timeout of " + (timeoutMillis / 1000) + " seconds.");
        }
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public String getLastError() {
        // Returns an empty string whenever connecting is disabled, which hides any error left from
        // an earlier pass.
        return (EvolveConfiguration.getInstance().isConnectEnabled()) ? lastError : "";
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public ProvisionStatus getProvisionStatus() {
        return provisionStatus;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getFailureCount() {
        return failureCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasAccessToken() {
        // Whitespace-only tokens count as absent because the value is trimmed before its length is
        // checked.
        return (EvolveConfiguration.getInstance().getAccessToken().trim().length() > 0);
    }

    public boolean canProvision() {
        // Needs a non-blank user id and password and a last result other than invalid_credentials.
        // Since provisionStatus changes only in provision(), a refused login keeps this false
        // until provision() is called from elsewhere.
        return ((EvolveConfiguration.getInstance().getProvisioningUserId().trim().length() > 0) &&
                (EvolveConfiguration.getInstance().getProvisioningPassword().trim().length() > 0) &&
                (provisionStatus != ProvisionStatus.invalid_credentials));
    }

    /**
     * Loops until requestStop() clears running. While connecting is disabled it logs once per
     * disabled stretch and sleeps 60 seconds. Otherwise it handles at most one message per pass
     * and sleeps only when that message stayed on the queue.
     */
    @Override
    public void run() {
        try {
            // Create the HTTP Client...
            logger.send_to_log("DATA PROCESSOR starting.");
            httpClient = ServerTimeSync.getInstance().setupHttpClient(logger);

            // Stops the disabled-connection line from being logged on every pass; it is reset
            // after a message is handled, so the next disabled stretch logs once again.
            boolean checkedStatus = false;

            // Main Loop...
            while (true) {
                boolean currentMessageProcessed = false;
                try {
                    // Check whether connecting to the Evolve Server is enabled...
                    if (!EvolveConfiguration.getInstance().isConnectEnabled()) {
                        if (!checkedStatus) {
                            logger.send_to_log("DATA PROCESSOR Connect to Evolve Server is currently disabled.");
                        }
                        checkedStatus = true;
                    } else {
                        //----------------------------------------
                        // CONNECT IS ENABLED
                        //----------------------------------------

                        refreshSettings();

                        logger.send_to_log("DATA PROCESSOR waiting on queue...");
                        status = "WAITING ON QUEUE...";
                        // Reads the head message without removing it. dequeue() is called only
                        // once the message is settled, so a failed send leaves it first in line
                        // for the next pass.
                        byte[] message = EvolveDataQueue.getInstance().peekQueue();

                        // Need to provision if not already provisioned...
                        if (!hasAccessToken()) {

                            // Can provision if we have a user id and password, and are not in error...
                            if (canProvision()) {
                                logger.send_to_log("DATA PROCESSOR needs provisioning...");
                                provision();
                            } else {
                                logger.send_to_log("DATA PROCESSOR is not ready for provisioning...");
                            }
                        }

                        // Checked a second time because provision() may just have stored a token.
                        if (hasAccessToken()) {
                            String msgStr = new String(message);
                            logger.send_to_log("DATA PROCESSOR peeked: " + msgStr);

                            // Messages have the form target|payload and are split at the first
                            // bar, so "events|{"a":1}" posts {"a":1} to /events. A message with no
                            // bar is discarded and counted as a failure.
                            int divider = msgStr.indexOf("|");
                            if (divider >= 0) {
                                postMessage(msgStr.substring(0, divider), msgStr.substring(divider + 1));

                                // Only 200 and 404 remove the message. A 511 erases the stored
                                // token so the next pass provisions again, and any other code,
                                // such as 500, keeps the message for a retry after the sleep.
                                if (httpResult == 200) {
                                    EvolveDataQueue.getInstance().dequeue();
                                    currentMessageProcessed = true;
                                    ++successCount;
                                    lastSuccessTime = System.currentTimeMillis();
                                } else if (httpResult == 511) {
                                    logger.send_to_log("DATA PROCESSOR message not processed because the Access Token was rejected with HTTP Result = " + httpResult + ". Removing invalid Access Token.");
                                    clearAccessToken();
                                } else if (httpResult == 404) {
                                    logger.send_to_log("DATA PROCESSOR message discarded because the Evolve Server cannot process with HTTP Result = " + httpResult);
                                    EvolveDataQueue.getInstance().dequeue();
                                    currentMessageProcessed = true;
                                    ++failureCount;
                                }
                                // A zero result means postMessage() threw, so the client is
                                // rebuilt on the next refreshSettings().
                                needsProvisioning = (httpResult == 0);
                            } else {
                                // Don't know what to do with message so we must reject it...
                                logger.send_to_log("DATA PROCESSOR discarding message that could not be parsed: " + msgStr);
                                EvolveDataQueue.getInstance().dequeue();
                                currentMessageProcessed = true;
                                ++failureCount;
                            }
                            checkedStatus = false;
                        } else {
                            // cannot be provisioned, so enter waiting state
                            lastError = "Waiting for provisioning.";
                        }
                    } // Running
                } catch (InterruptedException e) {
                    // An interrupt ends the thread only when a stop was requested; otherwise the
                    // pass continues into the normal sleep.
                    if (!running) {
                        break;
                    }
                } catch (Exception e) {
                    logger.system_out_write("DATA PROCESSOR Exception in run().dequeue: " + e);
                    // Rebuild the HTTP client on the next pass...
                    needsProvisioning = true;
                }

                // Only wait when no message was taken off the queue...
                if (!currentMessageProcessed) {
                    // CPU-efficient wait with interruptable sleep...
                    int secondsToSleep = 60;
                    // With refused credentials the wait grows to an hour, but the per-second check
                    // below ends it early once provisionStatus turns OK, for example after
                    // provision() is called from another thread.
                    boolean provisionRetry = false;
                    if (EvolveConfiguration.getInstance().isConnectEnabled()) {
                        secondsToSleep = 20;
                        if (provisionStatus == ProvisionStatus.invalid_credentials) {
                            provisionRetry = true;
                            secondsToSleep = 60 * 60; //check for new creds every hour
                        }
                        logger.send_to_log("DATA PROCESSOR sleeping for " + secondsToSleep + " seconds...");
                    }
                    // Sleeping in one-second steps keeps status counting down (SLEEPING 20...,
                    // SLEEPING 19...) and lets an interrupt cut the wait short.
                    while ((secondsToSleep > 0)) {
                        // Update the status...
                        status = "SLEEPING " + secondsToSleep + "...";

                        // Now sleep for one second...
                        try {
                            sleep(1000);
                            if (provisionRetry && (provisionStatus == ProvisionStatus.OK)) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            break;
                        }

                        // There is another second less to sleep...
                        --secondsToSleep;
                    }
                }

                // requestStop() alone does not shorten a sleep; the flag is seen here once the
                // countdown finishes or an interrupt breaks it.
                if (!running) {
                    break;
                }
            }

            logger.send_to_log("DATA PROCESSOR stopped.");
        } catch (Exception e) {
            logger.system_out_write("DATA PROCESSOR Exception in run(): " + e);
        } finally {
            try {
                // Closing here releases the client whether the loop ended normally or through an
                // exception.
                if (httpClient != null) httpClient.close();
            } catch (Exception e) {
                logger.system_out_write("DATA PROCESSOR run() Close Exception = " + e);
            }
        }
    }

    /**
     * Only clears the flag, so a sleeping thread keeps counting down until it is interrupted or
     * its wait finishes.
     */
    public void requestStop() {
        logger.send_to_log("DATA PROCESSOR stop requested.");

        running = false;
    }

    /**
     * Posts the provisioning credentials and the agent name as JSON to /provision and returns the
     * resulting status. The status starts at unknown_error, so a thrown exception, an unparsable
     * reply or any code other than 200 or 403 leaves it there, with statusDetail holding the
     * exception text when one was thrown.
     */
    public synchronized ProvisionStatus provision() {
        try {
            refreshSettings();
            provisionStatus = ProvisionStatus.unknown_error;
            statusDetail = "PROCESSING";
            String scheme = (EvolveConfiguration.getInstance().isUseSsl()) ? "https" : "http";
            String requestUri = scheme + "://" + serverIp + ":" + serverPort + "/provision";

            // Each value passes through JSONObject.escape, so quotes or backslashes in a password
            // cannot break the JSON string.
            String requestBody=String.format("{ \"type\" : \"server\", \"user_id\" : \"%s\", \"password\" : \"%s\", \"server_sn\" : \"%s\" }",
                    JSONObject.escape(EvolveConfiguration.getInstance().getProvisioningUserId()),  // user_id
                    JSONObject.escape(EvolveConfiguration.getInstance().getProvisioningPassword()), // password
                    JSONObject.escape(EvolveDataQueue.getInstance().getAgentName())               // server_sn
            );

            ClassicRequestBuilder requestBuilder = ClassicRequestBuilder.post(requestUri);
            requestBuilder.addHeader("content-type", "application/json");
            requestBuilder.addHeader("Accept", "application/json");

            // Attach the message to the body...
            requestBuilder.setEntity(requestBody);

            // Create the request
            request = requestBuilder.build();

            // Prepare http client Request...
            HttpClientContext context = HttpClientContext.create();
            // The timeout limits how long the client waits to get a pooled connection for this
            // request.
            context.setRequestConfig(RequestConfig.custom()
                    .setConnectionRequestTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build());

            // Execute the request
            logger.send_to_log("DATA PROCESSOR POSTing Provision Now Request: " + request.getRequestUri());
            HttpClientResponseHandler<CloseableHttpResponse> rh = new HttpClientResponseHandler<CloseableHttpResponse>() {
                @Override
                public CloseableHttpResponse handleResponse(ClassicHttpResponse provisionResponse) throws HttpException, IOException {
                    return processResponse(provisionResponse);
                }

                public CloseableHttpResponse processResponse(ClassicHttpResponse exchange) throws IOException {
                    statusDetail = "";
                    int sc = exchange.getCode();
                    // On 200 the whole body is read and its id field becomes the new token, stored
                    // in memory and passed to saveAccessToken2. A missing id makes toString()
                    // throw; the exception is caught and logged, and the status stays
                    // unknown_error.
                    if (sc == HttpStatus.SC_OK) {
                        BufferedReader entry = new BufferedReader(new InputStreamReader(exchange.getEntity().getContent()));
                        StringBuffer result = new StringBuffer();
                        String line = "";
                        while ((line = entry.readLine()) != null) {
                            result.append(line);
                        }
                        JSONParser parser = new JSONParser();
                        try {
                            JSONObject json = (JSONObject) parser.parse(result.toString());
                            String accessToken = json.get("id").toString();
                            if ((accessToken != null) && (accessToken.length() > 0)) {
                                logger.send_to_log("DATA PROCESSOR POST Provisioning Request succeeded. Saving new Access Token.");
                                EvolveConfiguration.getInstance().setAccessToken(accessToken);
                                EvolveConfiguration.getInstance().saveAccessToken2(logger);
                                provisionStatus = ProvisionStatus.OK;
                            }
                        } catch (Exception e) {
                            logger.system_out_write("DATA PROCESSOR POST Provisioning Request JSON Parsing Exception: " + e);
                            statusDetail = e.toString();
                        }
                    } else if (sc == HttpStatus.SC_FORBIDDEN) {
                        logger.send_to_log("DATA PROCESSOR POST Provisioning Request failed with invalid credentials.");
                        provisionStatus = ProvisionStatus.invalid_credentials;
                    }
                    logger.send_to_log("DATA PROCESSOR POST Provisioning Request status = " + sc);
                    // The handler returns null, so execute() yields null and the finally block has
                    // nothing to close.
                    return null;
                }
            };
            response = httpClient.execute(request, context, rh);
        } catch (Exception e) {
            logger.system_out_write("DATA PROCESSOR POST Provisioning Request Exception: " + e);
            statusDetail = e.toString();
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception e) {
            }
        }
        return provisionStatus;
    }

    /**
     * Posts payload to /apiTarget with the stored token in the authorization header. The outcome
     * goes into httpResult, reasonPhrase and lastError for run() and the getters, and any status
     * other than 200 is recorded rather than thrown.
     */
    public synchronized void postMessage(String apiTarget, String payload) {
        try {
            if (hasAccessToken()) {
                status = "POSTING...";
                lastError = "PROCESSING";
                String scheme = (EvolveConfiguration.getInstance().isUseSsl()) ? "https" : "http";
                ClassicRequestBuilder requestBuilder = ClassicRequestBuilder.post(scheme + "://" + serverIp + ":" + serverPort + "/" + apiTarget);
                requestBuilder.addHeader("content-type", "application/json");
                requestBuilder.addHeader("Accept", "application/json");

                String accessToken = EvolveConfiguration.getInstance().getAccessToken();
                requestBuilder.addHeader("authorization", "EVOLVETOKEN " + accessToken);

                // Attach the message to the body...
                requestBuilder.setEntity(payload);

                // Create the request
                request = requestBuilder.build();

                // Prepare http client Request...
                HttpClientContext context = HttpClientContext.create();
                context.setRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                        .build());

                // Execute the request...
                logger.send_to_log("DATA PROCESSOR POSTing request: " + request.getRequestUri());
                HttpClientResponseHandler<CloseableHttpResponse> rh = new HttpClientResponseHandler<CloseableHttpResponse>() {
                    @Override
                    public CloseableHttpResponse handleResponse(ClassicHttpResponse postResponse) throws HttpException, IOException {
                        return processResponse(postResponse);
                    }

                    public CloseableHttpResponse processResponse(ClassicHttpResponse exchange) throws IOException {
                        lastError = "";
                        httpResult = exchange.getCode();
                        reasonPhrase = exchange.getReasonPhrase();
                        // When the server sends no reason phrase, the numeric code is used
                        // instead, for example "503".
                        if (reasonPhrase == null) reasonPhrase = Integer.toString(httpResult);
                        if (httpResult != HttpStatus.SC_OK) {
                            lastError = reasonPhrase;
                        }
                        logger.send_to_log("DATA PROCESSOR POST request status = " + httpResult);
                        return null;
                    }
                };
                response = httpClient.execute(request, context, rh);
            } else {
                logger.send_to_log("DATA PROCESSOR POST is not provisioned.");
                // 999 matches none of run()'s branches, so the message stays queued and the loop
                // sleeps.
                httpResult = 999;
            }
        } catch (Exception e) {
            logger.system_out_write("DATA PROCESSOR POST Exception: " + e);
            // Zero marks a failure to complete the request, and run() responds to it by rebuilding
            // the client.
            httpResult = 0;
            reasonPhrase = e.toString();
            lastError = e.toString();
        } finally {
            try {
                if (response != null) response.close();
            } catch (Exception e) {
            }
        }
    }

    public void clearAccessToken() {
        // The empty token is also passed to saveAccessToken2, so hasAccessToken() becomes false
        // and the next pass of run() attempts provisioning when canProvision() allows it.
        EvolveConfiguration.getInstance().setAccessToken("");
        EvolveConfiguration.getInstance().saveAccessToken2(logger);
    }

    /**
     * These setters skip the configuration, and the next refreshSettings() overwrites any value
     * that differs from it; for example, setServerPort(8080) reverts to a configured 6969.
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Takes milliseconds, unlike the seconds stored in the configuration.
     */
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
