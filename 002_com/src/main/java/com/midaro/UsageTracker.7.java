package com.midaro;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class UsageTracker  {

	static final int DEBUG_LEVEL = 2;
	private CleanerSettings settings;
	private TalteLorLogger logger;
	private SessionThread sessionQueue;
	private StatisticsThread statisticsQueue;
	private Connection connection3 = null;
	private Statement statement = null;
	private Statement dbStatement = null;
	private boolean enabled = true;
	private boolean shuttingDown = false;
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private boolean verbose = false;
	private int batchSize = 2000;
	private boolean exportEnabled = false;
	private DataOutputStream outStreamC = null;
	private DataOutputStream outStreamH = null;
	private String cleanTimestamp = "";

	private void purgeDeviceSessions2() {
		try {
			if (!enabled) {
				return;
			}

			//Verify database is running
			if (!isReady()) {
				startDatabase();
				if(!isReady()) {
					logger.send_to_log("DBCleaner - purgeDeviceSessions() says the DB is not running.");
					return;
				}
			}
			//If no known connection exists, just return
			if (connection3 == null) {
				return;
			}
			
			if (this.exportEnabled) {
				try {
					// The file is opened for append, so runs sharing the same cleanTimestamp add
					// to one file.
					outStreamC = new DataOutputStream(new FileOutputStream("logs/NorbixExportSession." + cleanTimestamp + ".csv",true));
				} catch (Exception e4) {
				}
			}

			//This subtracts milliseconds, not days.
			Calendar check = Calendar.getInstance();
			check.setTime(new Date());
			// Cutoff is now minus the interval, e.g. at 12:00:00.000 an interval of 3600000 gives
			// 11:00:00.000. The formatted string is compared as text against SESSIONEND.
			check.setTimeInMillis(System.currentTimeMillis() - settings.getCleanupInterval());
			String checkTimestamp = timestampFormat.format(check.getTime());

			String deleteSESSION2 = "";
			
			// WITH UR reads without waiting on locks and can see uncommitted rows.
			String selectAudit2 = "SELECT * FROM SESSION " +
					"LEFT JOIN USAGE ON SESSION.SESSIONUID = USAGE.SLUID " +
					"WHERE SESSIONEND < '" + checkTimestamp + "' " +
					"ORDER BY SESSIONEND WITH UR";

			Statement queryStatement = connection3.createStatement();
			ResultSet auditRs10 = null;

			long rowCounter = 0;
			int runningQueryCounter = 0;
			boolean commit = false;
			StringBuffer lineBuffer = new StringBuffer();
			
			while (!shuttingDown) {
				//Continue after the last session end of the previous batch
				if (deleteSESSION2.length() > 0) {
					// Later queries start strictly after the last key already queued, so rows
					// still awaiting deletion are not read twice.
					selectAudit2 = "SELECT * FROM SESSION " +
							"LEFT JOIN USAGE ON SESSION.SESSIONUID = USAGE.SLUID " +
							"WHERE SESSIONEND > '" + deleteSESSION2 + "' " +
							"AND SESSIONEND < '" + checkTimestamp + "' " +
							"ORDER BY SESSIONEND WITH UR";
					deleteSESSION2 = "";
				}
	
				String rollBackId10 = "";
				commit = false;
				int batchCounter = 0;
				runningQueryCounter++;

				if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceSessions() is running query #" + runningQueryCounter + ": " + selectAudit2);
				auditRs10 = queryStatement.executeQuery(selectAudit2);

				while (auditRs10.next()) {
					// The row fetched past a full batch is dropped here and read again as the
					// first row of the next query.
					if (batchCounter >= batchSize) break;
					// The trimmed column 17 value is the range key for the batch. Rows where it is
					// blank are not counted, exported or bounded.
					String tmpRollback = auditRs10.getString(17).trim();
					if (tmpRollback.length() > 0) {
						if (shuttingDown) {
							// A batch cut short by shutdown queues no delete, but rows already
							// written to the export file stay there.
							commit = false;
							break;
						}
						commit = true;
						if (rollBackId10.length() == 0) rollBackId10 = tmpRollback;
						deleteSESSION2 = tmpRollback;
						batchCounter++;
						rowCounter++;

						//Export record to comma-separated text file
						if (this.exportEnabled) {
							if (lineBuffer.length() > 0) lineBuffer.delete(0, lineBuffer.length());
							for (int columnPointer=1; columnPointer<=43; columnPointer++) {
								// A comma is added only when the last character is not already
								// one, so skipped columns leave no doubled commas.
								if (columnPointer>1 && lineBuffer.charAt(lineBuffer.length()-1) != ',') lineBuffer.append(',');
								switch (columnPointer) {
									case 8:  //INTEGER
									case 13: //INTEGER
									case 26: //INTEGER
									case 27: //INTEGER
										try {
											lineBuffer.append(auditRs10.getInt(columnPointer));
										} catch (Exception e1) {
											// An integer column that cannot be read is written as
											// 0.
											lineBuffer.append('0');
										}
										break;
									case 18: //Not exported
									case 23:
									case 24:
									case 25:
									case 28:
									case 29:
									case 30:
									case 31:
									case 32:
									case 33:
									case 34:
										break;
									// Column 23 is written only here, after a '-', and only when
									// it differs from column 22. Its own case skips it.
									case 22:
										//Column 22, followed by column 23 when the two differ
										lineBuffer.append('"');
										try {
											// Double quotes become single quotes so they cannot
											// end the quoted field early.
											lineBuffer.append(auditRs10.getString(22).trim().replace('"','\''));
											if (!auditRs10.getString(22).trim().equals(auditRs10.getString(23).trim())) {
												lineBuffer.append('-');
												lineBuffer.append(auditRs10.getString(23).trim().replace('"','\''));
											}
										} catch (Exception e1) {
											lineBuffer.append(' ');
										}
										lineBuffer.append('"');
										break;
									// The value must hold at least three characters. Each
									// character becomes a quoted true for 'Y' and false for
									// anything else.
									case 38: //Three Y/N flags
										for (int i=0; i<=2; i++) {
											lineBuffer.append('"');
											char flag = auditRs10.getString(columnPointer).charAt(i);
											if (flag == 'Y') lineBuffer.append("true");
											else lineBuffer.append("false");
											lineBuffer.append('"');
											if (i<2) lineBuffer.append(',');
										}
										break;
									// Column 43 is never written. The comma added for it is
									// removed, so the line has no trailing comma.
									case 43:
										//Remove last comma
										lineBuffer.setLength(lineBuffer.length()-1);
										break;
									default:
										lineBuffer.append('"');
										try {
											lineBuffer.append(auditRs10.getString(columnPointer).trim().replace('"','\''));
										} catch (Exception e1) {
											lineBuffer.append(' ');
										}
										lineBuffer.append('"');
										break;
								}
							}
							outStreamC.write((lineBuffer.toString() + '\r' + '\n').getBytes());
						}
					}
				}

				if (commit) {
					// The delete covers the first through the last key seen, both ends inclusive.
					// It only goes onto sessionQueue, so the rows stay in the table until that
					// queue runs it.
					String deleteSESSION = "DELETE FROM SESSION WHERE SESSIONEND >= '" + rollBackId10 + "' AND SESSIONEND <= '" + deleteSESSION2 + "'";
					if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceSessions() is pushing " + batchCounter + " rows onto the queue (" + (sessionQueue.queueSize()+1) + "): " + deleteSESSION);
					sessionQueue.enqueue(deleteSESSION);
				}
				// A short batch means the result set ran out; only a full batch of batchSize rows
				// leads to another query.
				if (!commit || batchCounter != batchSize) break;
			}
			auditRs10.close();


			if (shuttingDown) {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() is shutting down.");

			} else if (!commit) {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() found no session records qualified for purging.");

			} else {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() is purging " + rowCounter + " session records.");

			}
		}

		catch (Exception e1) {
			if (!shuttingDown) logger.system_out_write("DBCleaner - Exception in purgeDeviceSessions(): " + e1);
		} finally {
			if (exportEnabled) {
				try {
					//Close export file
					if (this.outStreamC != null) {
						this.outStreamC.close();
						outStreamC = null;
					}
					File tmpOutputFile = new File("logs/NorbixExportSession." + cleanTimestamp + ".csv");
					if (tmpOutputFile.exists()) {
						// An export with no rows leaves an empty file, which is removed instead of
						// reported.
						if (tmpOutputFile.length() == 0) tmpOutputFile.delete();
						else logger.send_to_log("DBCleaner - purgeDeviceSessions() created export file 'NorbixExportSession." + cleanTimestamp + ".csv'.");
					}
				}
				catch (Exception e4) {}
			}

		}

	}


	protected void purgeDeviceStatistics2(long milliseconds) {
		// This local value names the export file with the current time to the second and hides the
		// field of the same name.
		String cleanTimestamp = compactDateFormat.format(new Date());
		logger.system_out_write("DBCleaner - Purging Statistics");
		try {
			if (!enabled) return;

			//Verify database is running
			if (!isReady()) {
				startDatabase();
				if(!isReady()) {
					logger.send_to_log("purgeDeviceStatistics() says the DB is not running.");
					return;}
			}

			//If no known connection exists, just return
			if (connection3 == null) return;

			if (this.exportEnabled) {
				try {
					outStreamH = new DataOutputStream(new FileOutputStream("logs/NorbixExportStatistics." + cleanTimestamp + ".csv",true));
				} catch (Exception e4) {
				}
			}

			//This subtracts milliseconds, not days.
			Calendar check = Calendar.getInstance();
			check.setTime(new Date());
			check.setTimeInMillis(System.currentTimeMillis() - milliseconds);
			String checkTimestamp = timestampFormat.format(check.getTime()); 

			String deleteSTATISTICS = "";
			
			String selectAudit2 = "SELECT * FROM STATISTICS WHERE STATTIME < '" + checkTimestamp + "' ORDER BY STATTIME WITH UR";

			Statement queryStatement = connection3.createStatement();
			ResultSet auditRs3 = null;

			long rowCounter = 0;
			int runningQueryCounter = 0;
			boolean commit = false;
			StringBuffer lineBuffer = new StringBuffer();
			
			while (!shuttingDown) {
				//Continue after the last statistics time of the previous batch
				if (deleteSTATISTICS.length() > 0) {
					selectAudit2 = "SELECT * FROM STATISTICS WHERE STATTIME > '" + deleteSTATISTICS + "' AND STATTIME < '" + checkTimestamp + "' ORDER BY STATTIME WITH UR";
					deleteSTATISTICS = "";
				}
	
				String rollBackId3 = "";
				commit = false;
				int batchCounter = 0;
				runningQueryCounter++;

				if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceStatistics() is running query #" + runningQueryCounter + ": " + selectAudit2);
				auditRs3 = queryStatement.executeQuery(selectAudit2);

				while (auditRs3.next()) {
					if (batchCounter >= batchSize) break;
					if (shuttingDown) {
						commit = false;
						break;
					}
					commit = true;
					// Column 2 is the range key here, used the same way as column 17 for sessions.
					if (rollBackId3.length() == 0) rollBackId3 = auditRs3.getString(2).trim();
					deleteSTATISTICS = auditRs3.getString(2).trim();
					batchCounter++;
					rowCounter++;

					//Export record to comma-separated text file
					if (this.exportEnabled) {
						if (lineBuffer.length() > 0) lineBuffer.delete(0, lineBuffer.length());
						for (int columnPointer=1; columnPointer<=15; columnPointer++) {
							if (columnPointer>1) lineBuffer.append(',');
							// Columns 1 to 3 are quoted text, and columns 4 to 15 are integers
							// with 0 on a failed read.
							if (columnPointer>3) {
								try {
									lineBuffer.append(auditRs3.getInt(columnPointer));
								} catch (Exception e1) {
									lineBuffer.append('0');
								}
							} else {
								lineBuffer.append('"');
								try {
									lineBuffer.append(auditRs3.getString(columnPointer).trim());
								} catch (Exception e1) {
									lineBuffer.append(' ');
								}
								lineBuffer.append('"');
							}
						}
						outStreamH.write((lineBuffer.toString() + '\r' + '\n').getBytes());
					}
				}

				if (commit) {
					String deleteSTATISTICS2 = "DELETE FROM STATISTICS WHERE STATTIME >= '" + rollBackId3 + "' AND STATTIME <= '" + deleteSTATISTICS + "'";
					if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceStatistics() is pushing " + batchCounter + " rows onto the queue (" + (statisticsQueue.queueSize()+1) + "): " + deleteSTATISTICS2);
					statisticsQueue.enqueue(deleteSTATISTICS2);
				}
				if (!commit || batchCounter != batchSize) {
					break;
				}
			}
			auditRs3.close();


			if (shuttingDown) {
				logger.send_to_log("DBCleaner - purgeDeviceStatistics() is shutting down.");

			} else if (!commit) {
				logger.send_to_log("DBCleaner - purgeDeviceStatistics() found no statistics records qualified for purging.");
			} else logger.send_to_log("DBCleaner - purgeDeviceStatistics() is purging " + rowCounter + " statistics records.");

		}
		catch (Exception e1) {
			if (!shuttingDown) logger.system_out_write("Exception in purgeDeviceStatistics(): " + e1);
		}

		// This runs after the catch, not in a finally. The early returns above skip it, but they
		// all come before the file is opened.
		if (exportEnabled) {
			try {
				//Close export file
				if (this.outStreamH != null) { 
					this.outStreamH.close();
					outStreamH = null;
				}
				File tmpOutputFile = new File("logs/NorbixExportStatistics." + cleanTimestamp + ".csv");
				if (tmpOutputFile.exists()) {
					if (tmpOutputFile.length() == 0) tmpOutputFile.delete();
					else logger.send_to_log("DBCleaner - purgeDeviceStatistics() created export file 'NorbixExportStatistics." + cleanTimestamp + ".csv'.");
				}
			}
			catch (Exception e4) {}
		}

	}

}
