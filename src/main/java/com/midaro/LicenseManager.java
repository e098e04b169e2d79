/*
 * Turns license key strings from two XML key files into seat counts and seat-grant answers, held
 * in one shared instance. loadKeyRing parses config/espadmin.xml and config/esppool.xml once and
 * keeps the first matching key of each license type in fields. calcSeatCounts checks each stored
 * key through EspUtility against the host key in authKey and adds permanent seats plus unexpired
 * temporary seats into counters. calcSeatStatus refreshes authentication and counts, then compares
 * a requested seat number with those counters and returns a "code,number" string. activateLicense
 * and getLicenseInfo check a single product key, for status or for reporting.
 */
package com.midaro;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance per JVM, reached through getInstance or initWithKey; all license state lives in its
 * fields.
 */
public final class LicenseManager {
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Acme Software Inc. All rights reserved.";

	private int singleSeats = 0;
	private int multiSeats = 0;
	private String authKey = "";
	private Document document;
	/**
	 * Holds "1" once authentication and keys check out; any other value is a message that
	 * calcSeatStatus returns as the first part of its reply.
	 */
	private String status = "Z";
	private String adminKey = "";
	/**
	 * Set by loadKeyRing and read only by isFullMode.
	 */
	private boolean tempKeyFound = false;
	private String singleKey = "";
	private String multiKey = "";
	private String tempSingleKey = "";
	private String tempMultiKey = "";
	private String fallbackSingleKey = "";
	private String fallbackMultiKey = "";
	private boolean keyFromAdmin = false;
	/**
	 * Scratch validator rebuilt by every method that checks a key; each check overwrites it, so no
	 * method relies on a value left by another.
	 */
	private EspUtility license;
	private String deviceKey = "";
	private int tempDeviceSeats = 0;
	/**
	 * Expiry of the device-management temporary seats; calcSeatCounts leaves it null unless that
	 * key has unexpired temporary seats.
	 */
	private Date expirationDate = null;
	private int deviceSeats = 0;

	private int honeywellTempSeats = 0;
	private String secondKey = "";
	private int commandSeats = 0;
	private String commandKey = "";
	private int honeywellSeats = 0;
	private String honeywellKey = "";

	private int smartTekSeats = 0;
	private int altMultiSeats = 0;
	private String tekTermKey = "";
	private int extraSeats = 0;
	private String extraKey = "";
	private int evolvedSeats = 0;
	private String evolvedKey = "";

	/**
	 * Stays true until loadKeyRing finishes without error; while true, every loadKeyRing call
	 * re-reads both XML files.
	 */
	private boolean firstLoad = true;
	private static LicenseManager instance = null;

	private int singleTotal = 0;
	private int extraMultiSeats = 0;
	/**
	 * Passed to EspUtility.getMacAddress together with adminKey; it keeps its default of true
	 * unless initWithKey creates the instance.
	 */
	private boolean adminMode = true;

	// IQ License Data
	private int singleUsers = 0;
	private int singleTempUsers = 0;
	private String singleExpiry = "";
	/**
	 * The IQ fields below are filled only by loadIQLicenseData and read through the plain getters
	 * further down.
	 */
	private int multiUsers = 0;
	private int multiTempUsers = 0;
	private String multiExpiry = "";
	private int tempSingleUsers = 0;
	private String tempSingleExpiry = "";
	private int tempMultiUsers = 0;
	private String tempMultiExpiry = "";

	private LicenseManager() {}

	/**
	 * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
	 * two instances.
	 */
	public synchronized static LicenseManager getInstance() {
	   if(null==instance) {
	       instance = new LicenseManager();
	   }

	   return instance;
	}

	/**
	 * The key and mode are applied only when this call creates the instance; if getInstance ran
	 * first, adminKey stays "" and adminMode stays true.
	 */
	public synchronized static LicenseManager initWithKey(String key, boolean allowRealMAC) {
	   if(null==instance) {
	       instance = new LicenseManager();	  
	       instance.adminKey = key;
	       instance.adminMode = allowRealMAC;
	   }

	   return instance;
	}

	/**
	 * Answers a seat request: ts chooses multisession, s is the requested seat number, ch picks
	 * the hSeatNum check against its own counter, touchPro picks the SmartTek pool. Success
	 * returns "1,s", "3,s" or "5,s" for ordinary seats, "2,hSeatNum" or "4,inUse+1"; failure
	 * returns a message followed by ",0".
	 */
	protected synchronized String calcSeatStatus(boolean ts, int s, TalteLorLogger lgr, boolean ch, int hSeatNum, 
	               boolean touchPro, int smartTekSeatInUse, int smartTekSeatNum) {	  
	           
		// Authentication runs first so that authKey is set before calcSeatCounts loads the key
		// ring, because loadKeyRing accepts only keys whose serial matches authKey or "DEMOMODE".
		checkAuthentication(lgr); 
		calcSeatCounts(lgr);
	  
		if(getStatus().equals("1")) {
		   int seatStatus = 0;	
		   int honeywell = 0;
		   // Multisession request: with 5 multi seats, 2 SmartTek seats and smartTekSeatNum 1, any
		   // s up to 6 passes; s = 6 then returns "5,6" because it exceeds the 5 multi seats.
		   if (ts && !touchPro) {  
		      seatStatus = (s<=getMultiSeats()+getSmartTekSeats()-smartTekSeatNum)?1:0;
		   } else {
		      if(ch) {
		     	 seatStatus = (hSeatNum<=getHoneywellSeats())?1:0;
		     	 honeywell = seatStatus;
		      } else if (touchPro) {
		    	 // Grants a SmartTek seat only while seats remain after those in use and those
		    	 // reserved through setAltMultiSeats; with 3 seats, 1 in use and 1 reserved, 3-1-1
		    	 // = 1 > 0 passes.
		    	 seatStatus = (getSmartTekSeats() - smartTekSeatInUse - getAltMultiSeats() > 0)?1:0;   		     	 
		      } 
		      // A failed ch check falls back to the single-seat pool, but honeywell stays 0, so
		      // the reply then uses the ordinary 1/3/5 codes and not code 2.
		      if(seatStatus==0 && !touchPro) {
		     	 // The check is strict: with 4 single seats and no SmartTek seats, s = 3 passes
		     	 // and s = 4 fails.
		     	 seatStatus = (s<getSingleSeats()+getSmartTekSeats()-smartTekSeatInUse)?1:0;
		      }
		   }

		   if(seatStatus != 0) {
		     if (honeywell !=0) {
		     	return "2,"+hSeatNum;	        	   
		     } else if (touchPro) {
		     	return "4,"+(smartTekSeatInUse+1);
		     } else {
		        // A non-multisession seat at or beyond the single count must have come from the
		        // SmartTek surplus, so it gets code 3; for example, 4 single seats and s = 4
		        // return "3,4".
		        if(!ts && (s>=getSingleSeats())) {
		           return "3,"+s;
		        } else if(ts && (s>getMultiSeats())) {
		           return "5,"+s;
		        } else {
		           return "1,"+s;
		        }		       
		     }			   
		   } else {
		     if(ts) {
		       if (touchPro) return "No TESS Seats Available,0";
		       return "No Multi Seats Remain,0";
		     } else {
		       if (touchPro) return "No TESS Seats Available,0";
		       return "No TE Seats Available,0";
		     }		    
		   }	       
		} else {
		   // Any status other than "1" (authentication, configuration or key error) becomes the
		   // reply text.
		   return getStatus()+",0";
		}
	}

	/**
	 * Checks the key for product code who and sets status to "1", "Bad License Key",
	 * "Authentication Error" or "Admin. Config. Error". The ServerConfig constants here act as
	 * license-type codes, matching what EspUtility.getLicenseType returns in loadKeyRing.
	 */
	protected synchronized void activateLicense(int who,  TalteLorLogger log) {	  
		if(!loadKeyRing(log)) {
		   setStatus("Admin. Config. Error");
		} else {	   
		   // For the single-session code, a single key that validates under the "DEMOMODE" serial
		   // takes priority: it sets the single seats from the key and status "1", and skips the
		   // host check.
		   if(who == ServerConfig.authenticationPort) {
		      license = new EspUtility(singleKey,"DEMOMODE",who);
		      if(license.isValid()) {
		        setAuthKey("DEMOMODE");
			setSingleSeats(license.getPartitionNumber());
			setMultiSeats(0);
			setStatus("1");
			return;
		      } else {
		         // Drops a leftover "DEMOMODE" host key so that the lookup below fetches the real
		         // one.
		         if(getAuthKey().equals("DEMOMODE")) setAuthKey("");
		      }
		   } 

		   // With no logger, a single-session call that is not in demo mode stops here and leaves
		   // status as it was.
		   if(log == null && who == ServerConfig.authenticationPort) return;

		   String sidKey = getAuthKey();
		   // An empty authKey is filled from EspUtility.getMacAddress; a result starting "ERROR!"
		   // marks failure.
		   if(sidKey.length()==0) sidKey = EspUtility.getMacAddress(adminKey,log,adminMode);
		   if(StringUtil.left(sidKey,6).equals("ERROR!")) {
		      setStatus("Authentication Error");
		   } else {
		      setAuthKey(sidKey);
		      String cKey = singleKey;
		      // Picks the stored key for the product code; a code not listed keeps the
		      // single-session key and its own code.
		      if(who == ServerConfig.authenticationPort) {//Single session
		      	if(isFullMode()) {
		      	} else {
		      		who = ServerConfig.adminPort;
		      	}
		      } else if(who == ServerConfig.dualSessionFeature) { //Multisession
		      	cKey = multiKey; 
		      	if(isFullMode()) {
			    	cKey = multiKey; 
		      	} else {
		      		who = ServerConfig.REPLY_DENIED;
		      	}
		      } else if(who == ServerConfig.ackPort) {//Temp single session
		         cKey = tempSingleKey;
		      } else if(who == ServerConfig.REPLY_OK) {//Temp multisession
		         cKey = tempMultiKey;
		      } else if(who == ServerConfig.adminExtensionCode) {//Device Mgnt Integration
		         cKey = deviceKey;
		      } else if(who == ServerConfig.honeywellTeFeature) {//Honeywell Layer
		         cKey = honeywellKey;
		      } else if(who == ServerConfig.authPort) {//TouchPro Layer
		         cKey = tekTermKey;
		      } else if(who == ServerConfig.auditPort) {//Evolved Device
		         cKey = evolvedKey;
		      }

		      // The key is checked against this host's key for the chosen code; the result only
		      // sets status, and the counters are left unchanged.
		      license = new EspUtility(cKey, sidKey, who);

		      if(license.isValid()) { 
		         setStatus("1");
		      } else {
		      	setStatus("Bad License Key");
		         if(log != null) log.send_to_log("TalteLorConnect - Status is " + getStatus());
		      }
		   }
		}   	
	}

	/**
	 * Sets status to "1" whenever a host key is available, which clears any earlier error;
	 * calcSeatCounts can then set a key error again.
	 */
	private void checkAuthentication(TalteLorLogger lgr) {

		String sidKey = getAuthKey();

		if(sidKey.length()==0) sidKey = EspUtility.getMacAddress(adminKey,lgr,adminMode);

		if(StringUtil.left(sidKey,6).equals("ERROR!")) {
		    setStatus("Authentication Error");
		} else {
		    setAuthKey(sidKey);
		    setStatus("1");
		}
	}

	/**
	 * Builds the report for product code who: a description, permanent seats, temporary seats, the
	 * temporary-seat expiry in epoch milliseconds, and for the single and multi codes the seats
	 * and expiry of their separate temporary key. A product with no valid key reports zeros.
	 */
	protected synchronized ServerConfig.LicenseInfo getLicenseInfo(int who, TalteLorLogger log) {

		String prodDesc = "error";
		long myp = 0;
		long myt = 0;
		long mye = 0;
		long mypt = 0;
		long mypte = 0;
		Date expDate = null;
		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy");

		// When the key files cannot be read, the report is "error" with every number 0.
		if(!loadKeyRing(log)) return new ServerConfig.LicenseInfo(prodDesc,myp,myt,mye,mypt,mypte);
		String cKey = singleKey;
		prodDesc = "single";

		if(who == ServerConfig.authenticationPort) {//Simple Integration Regular Seats
		    license = new EspUtility(singleKey,"DEMOMODE",who);
		    if(license.isValid()) {//Demo Mode
				// A demo single key returns right away with 3 in the temporary-seat slot and 0
				// elsewhere.
				return new ServerConfig.LicenseInfo(prodDesc,myp,3,mye,mypt,mypte);
			}
		} else if(who == ServerConfig.dualSessionFeature) {//Multisession
		    cKey = multiKey; 
		    prodDesc = "multi";
		} else if(who == ServerConfig.honeywellTeFeature) {//SmarTE
		    cKey = honeywellKey; 
		    prodDesc = "hwsmartte";
		} else if(who == ServerConfig.authPort) {//TouchPRO
		    cKey = tekTermKey; 
		    prodDesc = "tekterm";
		} else if(who == ServerConfig.auditPort) {//Evolved Device
		    cKey = evolvedKey; 
		    prodDesc = "evolvedevice";
		} 

		license = new EspUtility(cKey, getAuthKey(), who);
		if(license.isValid()) {	
		   myp = license.getPartitionNumber();
		   myt = license.getDeviceNumber();
		   mye = 0;
		   // The expiry is only read when the key grants temporary seats; otherwise mye stays 0.
		   if(myt > 0) {
			try {
				expDate = sdf.parse(license.getExpiryDate());
			} catch (Exception e) {
				// An unparseable expiry becomes 1 ms past the epoch, so it always reads as already
				// expired.
				expDate = new Date(1);
			}
		   	mye = expDate.getTime();
		   }
		}

		// The single and multi products also report their separate temporary keys, checked under
		// the temporary codes ackPort and REPLY_OK.
		if(who == ServerConfig.authenticationPort) {//Simple Integration temp
		    license = new EspUtility(tempSingleKey, getAuthKey(), ServerConfig.ackPort);
		    if(license.isValid()) {	
		       mypt = license.getDeviceNumber();
		       mypte = 0;
		       if(mypt > 0) {
				try {
					expDate = sdf.parse(license.getExpiryDate());
				} catch (Exception e) {
					expDate = new Date(1);
				}
		   		mypte = expDate.getTime();
		       }
		    }
		} else if(who == ServerConfig.dualSessionFeature) {//Multisession temp
		    license = new EspUtility(tempMultiKey, getAuthKey(), ServerConfig.REPLY_OK);
		    if(license.isValid()) {
	       		mypt = license.getDeviceNumber();
	       		mypte = 0;
	       		if(mypt > 0) {
				try {
					expDate = sdf.parse(license.getExpiryDate());
				} catch (Exception e) {
					expDate = new Date(1);
				}
		   		mypte = expDate.getTime();
	       		}
		    }
		}

		return new ServerConfig.LicenseInfo(prodDesc,myp,myt,mye,mypt,mypte);
	}

	protected String getStatus() {return status;}

	/**
	 * Recomputes every seat counter from scratch; a counter whose key is missing or invalid stays
	 * 0. Runs loadKeyRing first and sets status to "Bad License Key" when no key in the eleven
	 * slots checks out. It does not set status "1" itself and relies on checkAuthentication for
	 * that.
	 */
	protected void calcSeatCounts(TalteLorLogger lgr) {	  
		setSingleSeats(0);
		setMultiSeats(0);
		setSingleTotal(0);
		setExtraMultiSeats(0);
		setDeviceSeats(0);           
		setDeviceTempSeats(0); 
		setExpirationDate((Date)null);
		setHoneywellTempSeatsExtra(0);
		setCommandSeats(0);
		setHoneywellSeats(0);
		setSmartTekSeats(0);
		setExtraSeats(0);
		setEvolvedSeats(0);
		int swiftcounter = 0;
		int event = 0;
		int prod = 0;
		Date now = null;   
		Date exp = null;
		SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy");

		int myseat = 0;
		String cKey = "";

		if(!loadKeyRing(lgr)) {
			setStatus("Admin. Config. Error");
		} else {
		 	// Slots 0 to 10 each pair one stored key with the product code that it is checked
		 	// under.
		 	for(swiftcounter=0;swiftcounter<=10;swiftcounter++) {		
			   cKey = singleKey;
			   prod = ServerConfig.authenticationPort;
			   if(!isFullMode()) {
			   		prod = ServerConfig.adminPort;    
			   }

			   if(swiftcounter == 1) {
				cKey = multiKey;
				prod = ServerConfig.dualSessionFeature;  
			      	if(!isFullMode()) {
					prod = ServerConfig.REPLY_DENIED;    
			      	}
			   } else if(swiftcounter == 2) {
					cKey = tempSingleKey;
					prod = ServerConfig.ackPort;
			   } else if(swiftcounter == 3) {
					cKey = tempMultiKey;
					prod = ServerConfig.REPLY_OK;
			   } else if(swiftcounter == 4) {
					cKey = deviceKey;
					prod = ServerConfig.adminExtensionCode;
			   } else if(swiftcounter == 5) {
					cKey = secondKey;
					prod = ServerConfig.statusPort;
			   } else if(swiftcounter == 6) {
					cKey = commandKey;
					prod = ServerConfig.commandPort;
			   } else if(swiftcounter == 7) {
					cKey = honeywellKey;
					prod = ServerConfig.honeywellTeFeature;
			   } else if(swiftcounter == 8) {
					cKey = tekTermKey;
					prod = ServerConfig.authPort;
			   } else if(swiftcounter == 9) {
					cKey = extraKey;
					prod = ServerConfig.adminOptionCode;
			   } else if(swiftcounter == 10) {
					cKey = evolvedKey;
					prod = ServerConfig.auditPort;
			   }
		    
			   // Empty slots are skipped completely, so their counters keep the zero set above.
			   if(cKey.length()>0) {
				myseat = 0;
				license = new EspUtility(cKey, getAuthKey(), prod);
		        
				if(license.isValid()) {
				   event = 1;
		           
				   if(lgr != null) {
						lgr.send_to_log("TalteLorConnect - --------------");
						lgr.send_to_log("TalteLorConnect - Product is "+prod);
						lgr.send_to_log("TalteLorConnect - Perm Users are "+license.getPartitionNumber());
						lgr.send_to_log("TalteLorConnect - Temp Users are "+license.getDeviceNumber());
				   }
		            
					if(license.getDeviceNumber()>0) { 
				       now = new Date();
				       exp = null;
					   sdf=new SimpleDateFormat("MM/dd/yy");
					   try {
							exp = sdf.parse(license.getExpiryDate());
					   } catch (Exception e) {
							exp = new Date(1);
					   }
		               
					   if(lgr != null) {
							lgr.send_to_log("TalteLorConnect - Today's Date is "+now);
							lgr.send_to_log("TalteLorConnect - Expiration Date is "+exp);
					   }
		               
					   // With 10 permanent and 5 temporary seats, the slot counts 15 before expiry
					   // and 10 afterwards; an unparseable expiry counts as expired.
					   if(now.after(exp)) {
					      myseat = license.getPartitionNumber();
					   } else {
					      myseat = license.getPartitionNumber()+license.getDeviceNumber();
		                  
					      // Only the device-management slot records its temporary seats and their
					      // expiry separately.
					      if(prod == ServerConfig.adminExtensionCode) {
							setDeviceTempSeats(license.getDeviceNumber());
							setExpirationDate(exp);
					      }
					   }
					} else {
					   myseat = license.getPartitionNumber();
					}
				}
		            
				// Slots for one product overwrite that product's counter. Single-type codes add to
				// the single seats, and everything else adds to both the single and multi seats.
				if(prod == ServerConfig.adminExtensionCode) {
				   setDeviceSeats(myseat);
				} else if(prod == ServerConfig.statusPort) {
			       	setHoneywellTempSeatsExtra(myseat);
				} else if(prod == ServerConfig.commandPort) {
			       	setCommandSeats(myseat);
				} else if(prod == ServerConfig.honeywellTeFeature) {
			       	setHoneywellSeats(myseat);
				} else if(prod == ServerConfig.authPort) {
			       	setSmartTekSeats(myseat);
				} else if(prod == ServerConfig.adminOptionCode) {
			       	setExtraSeats(myseat);
				} else if(prod == ServerConfig.auditPort) { 
			       	setEvolvedSeats(myseat);
			   } else if(prod ==  ServerConfig.authenticationPort || prod ==  ServerConfig.ackPort || prod ==  ServerConfig.adminPort) {	 
			       	setSingleSeats(getSingleSeats()+myseat);		     
			       	if (prod ==  ServerConfig.authenticationPort) setSingleTotal(getSingleTotal() + myseat);
			   } else {
				   setSingleSeats(getSingleSeats()+myseat);
				   setMultiSeats(getMultiSeats()+myseat);
				   if(prod == ServerConfig.dualSessionFeature) {
					setSingleTotal(getSingleTotal() + myseat);
					setExtraMultiSeats(myseat);
				   }
			   }
		    
			   if(lgr != null) {
					lgr.send_to_log("TalteLorConnect - Available Seats for Product "+prod+" are " + myseat);
			   }
			}
		    }
		    
		    if(lgr != null) lgr.send_to_log("TalteLorConnect - --------------");		    
		    // event is set only when at least one key checked out, so a ring whose keys all fail
		    // is treated as a bad license.
		    if(event==0) {
		    	setStatus("Bad License Key");
		    	if(lgr != null) lgr.send_to_log("TalteLorConnect - Status is " + getStatus());
		    } else {            
			  if(lgr != null) {
			 	lgr.send_to_log("TalteLorConnect - Total Sngl Session Seats are "+getSingleSeats());
			 	lgr.send_to_log("TalteLorConnect - Total Mult Session Seats are "+getMultiSeats());
			 	lgr.send_to_log("TalteLorConnect - Total Device Mgmnt Seats are "+getDeviceSeats());
			 	lgr.send_to_log("TalteLorConnect - Total Honeywell TE Seats are "+getHoneywellSeats());
			 	lgr.send_to_log("TalteLorConnect - Total SmartTEK     Seats are "+getSmartTekSeats());             	
			    }
		    }
		    
		    if(lgr != null) lgr.send_to_log("TalteLorConnect - --------------");
		}
	}

	/**
	 * Reads the permanent and temporary counts and expiry strings of the four single/multi keys,
	 * then recomputes the seat counters with logging off. It reads the keys as they are already
	 * stored, and the key ring is loaded only by the calcSeatCounts call at the end, so these
	 * values come from a ring loaded by an earlier call.
	 */
	protected void loadIQLicenseData(TalteLorLogger log) {
		singleUsers = 0;
		singleTempUsers = 0;
		singleExpiry = "";
		multiUsers = 0;
		multiTempUsers = 0;
		multiExpiry = "";
	        tempSingleUsers = 0;
	        tempSingleExpiry = "";
	        tempMultiUsers = 0;
	        tempMultiExpiry = "";

		try {
		   if(singleKey.length() > 0) {
		   	license = new EspUtility(singleKey, getAuthKey(), ServerConfig.authenticationPort);
		   	if(license.isValid()) {
		   		singleUsers = license.getPartitionNumber();
		   		singleTempUsers = license.getDeviceNumber();
		   		singleExpiry = license.getExpiryDate();
		   	}
		   }

		   if(multiKey.length() > 0) {
		   	license = new EspUtility(multiKey, getAuthKey(), ServerConfig.dualSessionFeature);
		   	if(license.isValid()) {
		   		multiUsers = license.getPartitionNumber();
		   		multiTempUsers = license.getDeviceNumber();
		   		multiExpiry = license.getExpiryDate();
		   	}
		   }

		   if(tempSingleKey.length() > 0) {
		   	license = new EspUtility(tempSingleKey, getAuthKey(), ServerConfig.ackPort);
		   	if(license.isValid()) {
		   		tempSingleUsers = license.getDeviceNumber();
		   		tempSingleExpiry = license.getExpiryDate();
		   	}
		   }

		   if(tempMultiKey.length() > 0) {
		   	license = new EspUtility(tempMultiKey, getAuthKey(), ServerConfig.REPLY_OK);
		   	if(license.isValid()) {
		   		tempMultiUsers = license.getDeviceNumber();
		   		tempMultiExpiry = license.getExpiryDate();
		   	}
		   }

		   // The null logger keeps the seat calculation from writing to the log.
		   calcSeatCounts(null); //Now calculate our seat total.

		} catch (Exception e) {
			log.system_out_write("TalteLorConnect calcIQLicenseData(): "+e);
		}
	}

	protected int getSingleUsers(){return singleUsers;}
	protected int getSingleTempUsers(){return singleTempUsers;}
	protected String getSingleExpiry(){return singleExpiry;}
	protected int getMultiUsers(){return multiUsers;}
	protected int getMultiTempUsers(){return multiTempUsers;}
	protected String getMultiExpiry(){return multiExpiry;}
	protected int getTempSingleUsers(){return tempSingleUsers;}
	protected String getTempSingleExpiry(){return tempSingleExpiry;}
	protected int getTempMultiUsers(){return tempMultiUsers;}
	protected String getTempMultiExpiry(){return tempMultiExpiry;}
	private int getAltMultiSeats() {return altMultiSeats;}
	protected int getExtraMultiSeats() {return extraMultiSeats;}
	protected int getSingleTotal() {return singleTotal;}
	protected String getAuthKey(){return authKey;}
	protected Date getExpirationDate() {return expirationDate;}
	protected int getDeviceTempSeats() {return tempDeviceSeats;}
	protected int getDeviceSeats() {return deviceSeats;}
	protected int getMultiSeats() {return multiSeats;}
	protected int getHoneywellSeats() {return honeywellSeats;}
	protected int getSingleSeats() {return singleSeats;}
	public int getExtraSeats() {return extraSeats;}
	protected int getEvolvedSeats() {return evolvedSeats;}
	protected int getSmartTekSeats() {return smartTekSeats;}
	/**
	 * Returns true for either value of tempKeyFound.
	 */
	protected boolean isFullMode() {return (!tempKeyFound)?true:true;}
	protected boolean isKeyLoaded() {return keyFromAdmin;}
	private boolean isFirstLoad() {return firstLoad;}
	protected int getCommandSeats() {return commandSeats;}
	protected int getHoneywellTempSeats() {return honeywellTempSeats;}

	/**
	 * Fills the key fields from the two XML files and returns whether the admin file could be
	 * used. After one successful pass, later calls return true at once, so keys added to the files
	 * are picked up only after setLicenseValid(true). On failure firstLoad stays true and the next
	 * call parses both files again.
	 */
	private boolean loadKeyRing(TalteLorLogger log) {
		// Once loaded, the stored keys are reused without checking the files again.
		if(!isFirstLoad()) return true;
		Date today = null;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		boolean ring = true;
		NodeList keys2;
		String tempStr = "";
	  
		singleKey = ""; //Single session seats
		multiKey = ""; //Multisession seats
		tempSingleKey = ""; //Temporary single session seats
		tempMultiKey = ""; //Temporary multisession seats
		fallbackSingleKey = ""; //Used for single session when not in full mode
		fallbackMultiKey = ""; //Used for multisession when not in full mode
		deviceKey = "";//Device Management
		secondKey = "";
		commandKey = "";
		honeywellKey = ""; //Honeywell TE seats
		tekTermKey = "";
		extraKey = "";
		evolvedKey = ""; //Evolved Device
	  
		// Every key and flag is cleared first so that a retry after an earlier partial load starts
		// fresh.
		setTempKeyFound(false);
		setKeyFromAdmin(false);
	  
		try{
		    dbf = DocumentBuilderFactory.newInstance();
		    try {
			// Refuses DOCTYPE declarations where the parser supports that feature; a parser
			// without it is used as is.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
		    } catch (Exception dtd) {}
		    db = dbf.newDocumentBuilder();
		    document = db.parse(new File("config/esppool.xml"));
		} catch (FileNotFoundException fnf) {
		    ring = false;
		} catch (Exception e) {
			if(log != null) log.system_out_write("TalteLorConnect loadKeyRing esppool Parsing error: " + e.toString());
			ring = false;
		} 

		if(ring) {
		    try {
			if(document.getElementsByTagName("keyring").getLength()==0) {
			    if(log != null) log.system_out_write("TalteLorConnect loadKeyRing - Could not find esppool 'keyring' node");
			} else {
			    // Unlike the admin file, this lookup covers every key element in the document, not
			    // only those inside the first keyring.
			    keys2 = document.getElementsByTagName("key");
		   
			    if(keys2.getLength()==0) {
				if(log != null) log.system_out_write("TalteLorConnect loadKeyRing - Could not find esppool 'key' node");
			    } else {	        
				for(int w = 0;w<keys2.getLength();w++)	{
				    // An empty key element throws here, and the catch below ends the whole pool
				    // scan but still lets the admin file load.
				    tempStr = keys2.item(w).getFirstChild().getNodeValue();
				    license = new EspUtility(tempStr);
				    
				    if(license.isValid()) {
					// A key counts only when its trimmed serial equals the current host key or
					// "DEMOMODE".
					if(license.getSerialNumber().trim().equals(getAuthKey()) || license.getSerialNumber().trim().equals("DEMOMODE") ) {
					   int whichKey =  license.getLicenseType();
				    
					   if(whichKey ==  ServerConfig.ackPort) {

					      // Only the first unexpired temporary single key is kept; later ones in
					      // the file are ignored.
					      if(tempSingleKey.length()==0) {
						   today = new Date();
						   Date exp = null;
						   SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy");
						   try {
							exp = sdf.parse(license.getExpiryDate());
						   } catch (Exception e) {
							exp = new Date(1);
						   }
						   // A key that has expired, or whose expiry cannot be parsed, is never
						   // stored.
						   if(exp.after(today)) {
						   	tempSingleKey = tempStr;
						   	if (license.getDeviceNumber() > 0) setTempKeyFound(true);
						   }
					      }
					   } else if(whichKey ==  ServerConfig.REPLY_OK) {
					      if(tempMultiKey.length()==0) {
						   today = new Date();
						   Date exp = null;
						   SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yy");
						   try {
							exp = sdf.parse(license.getExpiryDate());
						   } catch (Exception e) {
							exp =  new Date(1);
						   }
						   if(exp.after(today)) {
						   	tempMultiKey = tempStr;
						   	if (license.getDeviceNumber() > 0) setTempKeyFound(true);
						   }
					      }
					   }
					}
				    }
				}
			    }
			}
		} catch (Exception e) {
			if(log != null) log.system_out_write("TalteLorConnect loadKeyRing esppool XML reading error: " + e.toString());
		}
	    }
	  
	    try{
		dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
		} catch (Exception dtd) {}
		db = dbf.newDocumentBuilder();
		// The admin file is required: a missing file or a parse error makes the method return
		// false.
		document = db.parse(new File("config/espadmin.xml"));
	    } catch (Exception e) {
			if(log != null) log.system_out_write("TalteLorConnect loadKeyRing espadmin Parsing error: " + e.toString());
			return false;
		} 
	  
	    try{
		NodeList kr =  document.getElementsByTagName("keyring");
		if(kr.getLength()==0) {
		    if(log != null) log.system_out_write("TalteLorConnect loadKeyRing - Could not find espadmin 'keyring' node");
		    return false;
		}
		// Only keys inside the first keyring element are read.
		Element ring1 = (Element) kr.item(0);  
		keys2 = ring1.getElementsByTagName("key");
		
		if(keys2.getLength()==0) {
		    if(log != null) log.system_out_write("TalteLorConnect loadKeyRing - Could not find espadmin 'key' node");
		} else {	        
		    for(int w = 0;w<keys2.getLength();w++)	{
			tempStr = keys2.item(w).getFirstChild().getNodeValue();
			license = new EspUtility(tempStr);

			if(license.isValid()) { 
			    if(license.getSerialNumber().trim().equals(getAuthKey()) || license.getSerialNumber().trim().equals("DEMOMODE")  ) {
				    int whichKey =  license.getLicenseType();

				    if(whichKey ==  ServerConfig.authenticationPort) {
				       // For each type the first valid key in file order wins; taking a single or
				       // multi key also sets tempKeyFound.
				       if(singleKey.length()==0) {
					      singleKey = tempStr;
				       	      setTempKeyFound(true);
				       }
				    } else if(whichKey ==  ServerConfig.dualSessionFeature) {
				       if(multiKey.length()==0) { 
					      multiKey = tempStr;
				       	      setTempKeyFound(true);
				       }
				    } else if(whichKey ==  ServerConfig.adminExtensionCode) {
				       if(deviceKey.length() == 0) {
					      deviceKey = tempStr;
				       	      setKeyFromAdmin(true);
				       }
					} else if(whichKey ==  ServerConfig.statusPort) {
						if(secondKey.length() == 0) {
							secondKey = tempStr;
						}
					} else if(whichKey ==  ServerConfig.commandPort) {
						if(commandKey.length() == 0) {
							commandKey = tempStr;
						}
					} else if(whichKey ==  ServerConfig.honeywellTeFeature) {
						if(honeywellKey.length() == 0) {
							honeywellKey = tempStr;
						}	
				    } else if(whichKey ==  ServerConfig.authPort) {
				    	if(tekTermKey.length() == 0) {
				    		tekTermKey = tempStr;
				    	}		    		
				    } else if(whichKey ==  ServerConfig.adminOptionCode) {
				    	if(extraKey.length() == 0) {
				    		extraKey = tempStr;
				    	}	
				    	} else if(whichKey ==  ServerConfig.auditPort) {
				    	if(evolvedKey.length() == 0) {
				    		evolvedKey = tempStr;
				    	}	
				    } else if (whichKey == ServerConfig.adminPort) {
				       // A fallback key is stored only if no primary key of that type came earlier
				       // in the file, so the order of entries matters.
				       if(singleKey.length() == 0) {
				           fallbackSingleKey = tempStr;
				       }
				    } else if (whichKey == ServerConfig.REPLY_DENIED) {
				       if(multiKey.length() == 0) {
				       		fallbackMultiKey = tempStr;
				       }
					} 	

			    }
			}
		    }
		}
	    } catch (Exception e) {
			if(log != null) log.system_out_write("TalteLorConnect loadKeyRing espadmin XML reading error: " + e.toString());
			return false;
		}
	
		// The fallback keys replace the primary keys only when isFullMode returns false.
		if(!isFullMode()) {
		   singleKey = fallbackSingleKey;
		   multiKey = fallbackMultiKey;
		}

		// Clears firstLoad so that later calls skip parsing.
		setLicenseValid(false);
		return true;
	}

	private void setTempKeyFound(boolean t) {tempKeyFound = t;}
	private void setStatus(String s) {status = s;}
	private void setKeyFromAdmin(boolean var) {keyFromAdmin = var;}
	protected void setAltMultiSeats(int var) {altMultiSeats = var;}
	private void setSingleTotal(int var) {singleTotal = var;}
	private void setExtraMultiSeats(int var) {extraMultiSeats = var;}
	protected void setAuthKey(String s) {authKey = s;}
	public void setExpirationDate(Date date) {expirationDate = date;}
	public void setDeviceTempSeats(int i) {tempDeviceSeats = i;}
	public void setDeviceSeats(int i) {deviceSeats = i;}
	private void setMultiSeats(int i) {multiSeats = i;}
	private void setHoneywellSeats(int i) {honeywellSeats = i;}
	private void setExtraSeats(int i) {extraSeats = i;}
	private void setEvolvedSeats(int i) {evolvedSeats = i;}
	private void setSingleSeats(int i) {singleSeats = i;}
	private void setSmartTekSeats(int i) {smartTekSeats = i;}
	/**
	 * Sets the firstLoad flag directly: true forces the next loadKeyRing to re-read both files,
	 * and false marks them as loaded.
	 */
	protected void setLicenseValid(boolean v) {firstLoad = v;}
	private void setCommandSeats(int i) {commandSeats = i;}
	private void setHoneywellTempSeatsExtra(int i) {honeywellTempSeats = i;}
}
