/*
 * Keeps an estimate of the offset between this agent's clock and a server clock, stored through
 * EvolveConfiguration. acquireTimeStampOffset starts a worker thread that, once the worker holds
 * an access token (provisioning once if it can), calls postTimestampRequest. That method builds a
 * client with setupHttpClient, sends a GET carrying the offset-adjusted local time, and passes a
 * two-field reply to setTimestampOffset. The caller waits at most 500 ms for the worker and then
 * reads _Synced, which the worker sets. Offset samples are averaged across all calls in static
 * fields.
 */
package com.beldara.agent;

import com.midaro.TalteLorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.config.TlsConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.http.ssl.TLS;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

public class ServerTimeSync {

	/**
	 * Set true by the response handler only when the reply has two fields, and cleared again when
	 * they fail to parse or when a new request starts; resetSynced clears it so the next acquire
	 * sends a request.
	 */
	protected boolean _Synced = false;
	/**
	 * Moved only after a sync seen within the 500 ms wait; it starts at construction time, so the
	 * first acquire runs only because _Synced is false.
	 */
	private long _lastSyncTime = 0;
	private static ServerTimeSync instance = null;

	/**
	 * Count and sum of every offset computed so far; the saved offset is their integer mean.
	 */
	private static long _offsetSamples = 0;
	private static long _offsetSum = 0;

	private CloseableHttpResponse httpResponse = null;

	/**
	 * Last worker started; while it is alive, acquireTimeStampOffset starts no other.
	 */
	private Thread _worker = null;

	//=======================================

	public synchronized static ServerTimeSync getInstance()
	{
		if(instance == null)
			instance = new ServerTimeSync();
		
		return instance;
	}

	private ServerTimeSync()
	{
        _lastSyncTime = System.currentTimeMillis();
	}
	
	//=======================================

	public void resetSynced()
	{
		_Synced = false;
	}

	//=======================================
	// Acquires the offset between the agent's clock and the Server Time Stamp.
	// Runs when not yet synced, or when the last sync is more than an hour old.

	public synchronized void acquireTimeStampOffset(EvolveDataQueue listener)
	{
		try
		{
			long currentTimestamp = System.currentTimeMillis();

			// Runs when not synced, or more than 3,600,000 ms (one hour) after the last recorded
			// sync; otherwise the call does nothing.
			if(! _Synced || currentTimestamp > (_lastSyncTime + (1 * 60 * 60 * 1000)) )		
			{
				if (_worker != null && _worker.isAlive())
				{
					listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() previous request is still running.");
					return;
				}

				listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() is running.");

				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						// Make sure we are provisioned.
						// If not
						// try one more time to provision
						
						if ( ! listener.getWorker().hasAccessToken() )
						{
							// Provisioning is tried at most once per run; the token is checked
							// again afterwards, so the request is sent only if provisioning
							// produced one.
							if (listener.getWorker().canProvision() )
							{
								listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() needs provisioning...");							
								listener.getWorker().provision();
							}
							else if (listener.getWorker().getProvisionStatus() == IqCommon.ProvisionStatus.invalid_credentials)
							{
								listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() Provisioning credentials are invalid.");							
							}
							else
							{
								listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() is not ready for provisioning.");
							}
							
						}
						
						// If provisioned, post the time stamp request
						
						if (listener.getWorker().hasAccessToken())
							postTimestampRequest(listener);
						
						// Here this is the thread object, the same monitor the caller waits on.
						// The caller holds that monitor from start() until wait() releases it, so
						// this notify cannot arrive before the wait.
						synchronized(this)
						{ 
							notify(); 
						}
					}
				};
					
				synchronized(thread)
				{
					_worker = thread;
					thread.start();
					
					// Waits at most 500 ms; if the request takes longer, _Synced is still false
					// from postTimestampRequest, so the saved offset stays in use and
					// _lastSyncTime is not moved.
					thread.wait(500);
				}

				if(_Synced)
				{				
					listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() has succeeded to get new time stamp offset of " + EvolveConfiguration.getInstance().getTimestampOffset());					

					// Update the last sync time to the last request we made
					_lastSyncTime = currentTimestamp;
				}
				else
				{
					listener.getLogger().send_to_log("EvolveServerTime.acquireServerTimeStampOffset() failed to get new time stamp offset and will use saved offset of " + EvolveConfiguration.getInstance().getTimestampOffset());
				}
			}
		}
		catch( InterruptedException potentialException )
		{
			// Interrupted while waiting for the request; nothing to report
			Thread.currentThread().interrupt();
		}
		catch( Exception e )
		{
			listener.getLogger().system_out_write("EvolveServerTime.acquireTimeStampOffset() Exception: " + e);
		}
	}

	// API Support methods

	//====================================

	private void postTimestampRequest(EvolveDataQueue listener)
	{
		// Cleared first so that a failed or unreadable request leaves the state unsynced.
		this._Synced = false;

		CloseableHttpClient client = null;
		

		listener.getLogger().send_to_log("EvolveServerTime.postTimestampRequest() is running.");

		try
		{
			client = setupHttpClient(listener.getLogger());
			
			String agentSerial = listener.getAgentName();
			// Keeps at most the first 12 characters; a 15-character name sends only its first 12.
			if(agentSerial.length() > 12)
				agentSerial = agentSerial.substring(0, 12);

  		    String protocol = EvolveConfiguration.getInstance().isUseSsl() ? "https" : "http";		    		    
			String URL = protocol + "://" + EvolveConfiguration.getInstance().getHost() + ":" + EvolveConfiguration.getInstance().getPort() + "/evolve/timestamp2?server_sn=" + agentSerial + "&_ts=";

			// The _ts parameter is the local time minus the saved offset, the agent's current
			// estimate of server time.
			ClassicHttpRequest httpRequest = ClassicRequestBuilder.get(URL + (System.currentTimeMillis() - EvolveConfiguration.getInstance().getTimestampOffset())).build();

			String accessToken = EvolveConfiguration.getInstance().getAccessToken();
			httpRequest.addHeader("authorization", "EVOLVETOKEN " + accessToken);

			HttpClientContext context = HttpClientContext.create();
			// Only the wait for a pooled connection is bounded, by the configured number of
			// seconds.
			RequestConfig.Builder configBuilder = RequestConfig.custom().setConnectionRequestTimeout(EvolveConfiguration.getInstance().getTimeout(), TimeUnit.SECONDS);
			
			RequestConfig config = configBuilder.build();
			context.setRequestConfig(config);

			// The handler always returns null, so httpResponse is null after a completed request
			// and only the client is closed below. A null client from setupHttpClient makes this
			// call throw, which the catch below logs.
			httpResponse = (CloseableHttpResponse) client.execute(httpRequest, context,
				new HttpClientResponseHandler() {
	
					public CloseableHttpResponse processResponse(final ClassicHttpResponse response) throws HttpException, IOException
					{
						int statusCode = response.getCode();
						
						if(statusCode == HttpStatus.SC_OK)
						{
							// Taken as soon as the 200 status is seen, before the body is read.
							long currentTimeStamp = System.currentTimeMillis();
	
							// Read stream 
							BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
							StringBuffer stringBuff = new StringBuffer();
							String line = "";
	
							while ((line = br.readLine()) != null)
								stringBuff.append(line);
	
							// Process the response as long as we got only 2 fields as expected
							String[] dateString = stringBuff.toString().split(",");
	
							// A body such as "1000,200" passes; any other number of
							// comma-separated fields leaves _Synced false.
							if(dateString.length == 2)
							{
								// We have synced with the server, unless the fields fail to parse
								_Synced = true;

								setTimestampOffset(listener.getLogger(), dateString, currentTimeStamp);
	
								listener.getLogger().send_to_log("EvolveServerTime.postTimestampRequest() response timestamp = " + stringBuff.toString());
							}
							else
							{
								listener.getLogger().send_to_log("EvolveServerTime.postTimestampRequest() could not process response: " + stringBuff.toString());
							}
						}
			
						// Report the status
						listener.getLogger().send_to_log("EvolveServerTime.postTimestampRequest() Request status = " + statusCode);
						
						return null;
					}
  
					@Override
					public CloseableHttpResponse handleResponse(final ClassicHttpResponse response) throws HttpException, IOException {
						return processResponse(response);
					}
				});
		}
		catch( Exception e )
		{
			listener.getLogger().system_out_write("EvolveServerTime.postTimestampRequest() Exception: " + e);
		}
		finally
		{
			try
			{
				if (httpResponse != null)
					httpResponse.close();
				
				if ( client != null )
					client.close();

			} catch (Exception e) {}

		}
	}

    //============================================

	private void setTimestampOffset(TalteLorLogger logger, String[] dateString, long currentTimestamp)
	{
		try
		{
			// Response format will be: timestamp, timestampOffset

			long agentTimestamp = Long.parseLong(dateString[0]);

			long serverTimestamp = Long.parseLong(dateString[1]);

			// Example: fields "1000,200" read at current time 900 give nowTimestamp 100 and an
			// offset of (100 - 200) / 2 = -50.
			long nowTimestamp = agentTimestamp - currentTimestamp;

			long timestampOffset = (nowTimestamp - serverTimestamp) / 2;

			_offsetSamples++;
			_offsetSum += timestampOffset;

			// Running mean with long division: after one earlier sample of 30, adding -50 gives a
			// sum of -20 over 2 samples, so -10 is saved.
			EvolveConfiguration.getInstance().setTimestampOffset(_offsetSum / _offsetSamples);

			logger.send_to_log(String.format("EvolveServerTime.setTimestampOffset() calculated  agent(%d) server(%d) using(%d) and saved offset", nowTimestamp, serverTimestamp, EvolveConfiguration.getInstance().getTimestampOffset() ));
		}
		catch( Exception e )
		{
			// A parse error undoes the _Synced set by the handler, so the waiting caller reports
			// failure.
			_Synced = false;
			logger.system_out_write("EvolveServerTime.setTimestampOffset() Exception: " + e);
		}
	}

	//============================================

	protected CloseableHttpClient setupHttpClient(TalteLorLogger logger)
	{
		CloseableHttpClient httpClient = null;

		try
		{
			// When SSL is configured and a trust store is present,
			// use it for the HTTPS connection
			if ( EvolveConfiguration.getInstance().isUseSsl())
			{
				// Looked up relative to the working directory; when it is absent, the default
				// client is used even though SSL is on.
				java.io.File trustFile = new java.io.File("evolveserver.jks");
				if (trustFile.exists())
				{
					SSLContext sslContext =
							SSLContexts.custom()
							.loadTrustMaterial(trustFile, "TRUSTSTORE_PASSWORD".toCharArray())
							.build();

					// The socket factory trusts the loaded store; the connection manager then
					// limits handshakes to TLS 1.3 and 1.2 and bounds them by the configured
					// timeout in seconds.
					SSLConnectionSocketFactory factory = 
							SSLConnectionSocketFactoryBuilder.create()
							.setSslContext(sslContext)
							.build();	

					// Allow TLSv1.3 and TLSv1.2 protocols
					PoolingHttpClientConnectionManager manager =
						    PoolingHttpClientConnectionManagerBuilder.create()
						        .setSSLSocketFactory(factory)
						        .setDefaultTlsConfig(TlsConfig.custom()
						            .setHandshakeTimeout(Timeout.ofSeconds(EvolveConfiguration.getInstance().getTimeout()))
						            .setSupportedProtocols(TLS.V_1_3, TLS.V_1_2)
						            .build())
						            .build();

					httpClient = HttpClients.custom()
							.setConnectionManager(manager)
							.build();		
				}
				else
				{
					// The .jks file was not there
					// Use the default client settings
					httpClient = HttpClients.createDefault();			
				}
			}
			else
			{
				// Plain HTTP client
				httpClient = HttpClients.createDefault();
			}

		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in IQServerTime.setupHTTPClient(): " + e);
			// Any setup error yields null, which postTimestampRequest turns into a logged
			// exception.
			httpClient = null;
		}

		return httpClient;
	}

}
