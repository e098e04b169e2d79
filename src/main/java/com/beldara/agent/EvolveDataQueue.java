package com.beldara.agent;

import com.midaro.TalteLorLogger;
import com.midaro.ServerConfig;

import java.util.Date;

/**
 * 
 * License Data Queue Manager
 *
 */

public class EvolveDataQueue {

	/**
	 * Created on the first getInstance() call. initialize must run before the queue and worker
	 * methods are used, since those fields start null.
	 */
	private static EvolveDataQueue instance = null;
	
	private IqEventQueue queue = null;
	TalteLorLogger logger;
	
	private EvolveQueueProcessor worker;
	
	/**
	 * Set first in initialize, because EvolveConfiguration checks decoded credentials and tokens
	 * against this name; while it is empty, every value passes that check.
	 */
	private String agentName = "";

	/**
	 * In-memory counters; enqueuedCount starts at the number of entries already in the file-backed
	 * queue.
	 */
	private long peakQueueSize = 0L;
	private long enqueuedCount = 0L;
	
	/**
	 * Returns any Worker error message.
	 * 
	 * @return the string message
	 */
	public String getWorkerName() {
		return worker.getLastError();
	}
	
	/**
	 * Returns instance of this object.
	 */
	public static synchronized EvolveDataQueue getInstance() {
		
	    if (instance == null) {
	        instance = new EvolveDataQueue();
	    }
	    return instance;
	}

	public EvolveQueueProcessor getWorker() {
		return worker;
	}

	/**
	 * Returns the age in milliseconds since the worker's last successful delivery,
	 * or zero if there has been none.
	 */
	public long getOldestEntryAge() {

		if (worker.getLastSuccessTime() == 0L) {
			// no successful delivery yet
			return 0L;
		} else {
			// return age in milliseconds since last successfully delivered entry
			return System.currentTimeMillis() - worker.getLastSuccessTime();
		}

	}
	
	public TalteLorLogger getLogger() {
		return logger;
	}

	public String getStatusCode() {
		if (EvolveConfiguration.getInstance().isConnectEnabled()) {
			// Only the first character of the worker status is returned; D when connecting is
			// disabled.
			return worker.getStatus().substring(0, 1);
		} else {
			return "D";
		}
	}

	public String getProvisioningStatus() {
		if (worker.hasAccessToken()) {
			return "Agent is Provisioned.";
		} else {
			if (worker.canProvision()) {
				return "Agent is ready to Provision.";
			} else if (worker.getProvisionStatus() == IqCommon.ProvisionStatus.invalid_credentials) {
				return "Agent Provisioning Credentials are invalid.";
			} else {
				return "Agent is not ready to Provision.";
			}
		}
	}

	public long getQueueSize() {
		return queue.size();
	}
	
	public long getPeakQueueSize() {
		return peakQueueSize;
	}

	public String getAgentName() {
		return agentName; 
	}
	
	public long getEnqueuedCount() {
		return enqueuedCount;
	}

	public long getLastActivityTime() {
		return worker.getSuccessCount();
	}
	
	public long getSentCount() {
		return worker.getTotalCount();
	}
	
	public long getRetryCount() {
		return worker.getFailureCount();
	}	
	
	public boolean isRunning() {
		boolean active = false;
		if (worker != null) {
			active = worker.isRunning();
		}
		return active;
	}
	
	
	public void stopAgent() {
		logger.system_out_write("EVOLVE AGENT stopping.");
		// Stop the Reporter, then the Worker
		Reporter.getInstance().stopProcessor();
		// The interrupt follows the stop request so a waiting worker wakes with the request
		// already set.
		worker.requestStop();
		worker.interrupt();
	}
	
	/**
	 * Initialize the License queue, and start the Queue Processor.
	 */
	public boolean initialize(String instance_name, ServerConfig slm) {
	
		boolean initialized = false;
		
		try {
		
			agentName = instance_name;
			
			// First pass without a logger, since the logger's size limit comes from the
			// configuration; errors in this pass are not reported.
			EvolveConfiguration.getInstance().loadConfiguration(null, true);
			
			logger = new TalteLorLogger("logs/ExampleSoftEvolve.log", true, EvolveConfiguration.getInstance().getMaxLogSize());
			
			logger.system_out_write("----------------------------------------");
			logger.system_out_write("EVOLVE AGENT starting.");
			logger.system_out_write("Connect Evolve Server  : " + EvolveConfiguration.getInstance().isConnectEnabled());
			logger.system_out_write("Server Host and Port   : " + EvolveConfiguration.getInstance().getHost() + " Port " + EvolveConfiguration.getInstance().getPort());
			logger.system_out_write("Server Running SSL     : " + EvolveConfiguration.getInstance().isUseSsl());
			logger.system_out_write("Event Transmit Timeout : " + EvolveConfiguration.getInstance().getTimeout());
			logger.system_out_write("Send SmartTE Events    : " + EvolveConfiguration.getInstance().isSmartTeEnabled());
			logger.system_out_write("Send License Events    : " + EvolveConfiguration.getInstance().isLicenseEnabled());
			logger.system_out_write("License Status Interval: " + EvolveConfiguration.getInstance().getReportingInterval());
			logger.system_out_write("Send Statistics Events : " + EvolveConfiguration.getInstance().isStatisticsEnabled());
			logger.system_out_write("Log File Output Enabled: " + (EvolveConfiguration.getInstance().getLogLevel() > 0));
			logger.system_out_write("Log File Maximum Size  : " + EvolveConfiguration.getInstance().getMaxLogSize());
			logger.system_out_write("Log File Backup Enabled: " + EvolveConfiguration.getInstance().isLogBackupEnabled());
			logger.system_out_write("Log File Backup Count  : " + EvolveConfiguration.getInstance().getBackupCount());
			logger.system_out_write("----------------------------------------");

			logger.setLogEnabled(EvolveConfiguration.getInstance().getLogLevel() > 0 ? true : false);

			// Now read the configuration again with our logger object so any errors are logged.
			EvolveConfiguration.getInstance().loadConfiguration(logger, true);

			worker = new EvolveQueueProcessor(logger);
			
			if (EvolveConfiguration.getInstance().isConnectEnabled()) {
				// The server time offset is fetched here only when connecting is enabled;
				// postIqMessage asks again on every post.
				ServerTimeSync.getInstance().acquireTimeStampOffset(this);
			}
			
			queue = new IqEventQueue(logger);
			
			// Entries left from earlier runs count toward enqueuedCount.
			enqueuedCount = queue.size();

			worker.start();

			// allow the worker a moment to start
			Thread.sleep(500);

			if (EvolveConfiguration.getInstance().isConnectEnabled() == false) {
				logger.system_out_write("EVOLVE AGENT Connect to Evolve Server is currently disabled.");
			} else {
				logger.system_out_write("EVOLVE AGENT Connect to Evolve Server is currently enabled.");
			}
			
			// We will always start the reporter.
			Reporter.getInstance().startProcessor(slm, logger);
			
			initialized  = true;
		
		} catch (Exception e) {
			if (logger != null) {
				logger.send_to_log("Exception in EvolveDataQueue.initialize(): " + e);
			}
		}
	

		
		return initialized;
		
	}
	
	/**
	 * Push the provided data onto the queue, and tally the enqueued count
	 * and the peak queue size.
	 */
	
	private void enqueue(byte[] data) {
		
		try {
		
			queue.enqueue(data);
			
			// Counted only after a successful enqueue; a failed entry is logged and dropped.
			enqueuedCount++;
			
			// size() is read after the add, so the peak includes this entry.
			if (queue.size() > peakQueueSize) {
				peakQueueSize = queue.size();
			}
			
		} catch (Exception e) {
		
			if (logger != null)
				logger.send_to_log("Exception in EvolveDataQueue.enqueue(): " + e);
			
		}
		
	}
	
	/**
	 * Remove and return the top (next) data object on the queue.
	 * Use peekQueue() to read it without removing it.
	 */
	
	public byte[] dequeue() throws InterruptedException {
		
		// On any error but an interrupt, the failure is logged and a single zero byte is returned.
		byte[] ba = {0};
		
		try {
			ba = queue.dequeue();
		} catch (InterruptedException e) {
			// Interrupts are rethrown so the calling thread can stop.
			throw e;
		} catch (Exception e) {
			if (logger != null)
				logger.send_to_log("Exception in EvolveDataQueue.dequeue(): " + e);
		}
		return ba;
	}
	
	public byte[] peekQueue() throws InterruptedException {
		
		// Same error handling as dequeue.
		byte[] ba = {0};

		try {
			ba = queue.peek();
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			if (logger != null)
				logger.send_to_log("Exception in EvolveDataQueue.peekqueue(): " + e);
		}
		
		return ba;
	}
	
	
	/**
	 * Receive a message from an IQ Agent task for transmit to Evolve Server.
	 * The message type is not used here.
	 * Pipe characters in the topic are replaced, since a pipe separates
	 * the topic from the JSON data in the queued entry.
	 */
	public void postIqMessage(int messageType, String mqttTopic, String message) {
		
		try {
			Long now = (new Date()).getTime();
			
			ServerTimeSync.getInstance().acquireTimeStampOffset(this);
			Long offset = EvolveConfiguration.getInstance().getTimestampOffset();
			
			String safe_topic = mqttTopic.replace('|', '!');
			String encoded_topic = "evolve/" + safe_topic;
			// The message is inserted as-is and must already be JSON. With now 1000, offset 250,
			// topic a|b and message {"x":1}, the entry is evolve/a!b|{"_ts":1250,
			// "payload":{"x":1}}.
			String json_data = String.format("{\"_ts\":%d, \"payload\":%s}", Long.valueOf(now + offset), message);
			String value = encoded_topic + "|" + json_data;
			
			// getBytes uses the platform default charset.
			enqueue(value.getBytes());
		} catch (Exception e) {
			if (logger != null)
				logger.send_to_log("EvolveDataQueue.agentPostIQMessage() Exception: " + e);
		}
			
	}

}
