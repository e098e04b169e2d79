package com.midaro;

import java.util.Vector;

/**
 * Holds the settings that apply to one device in three parallel vectors: the key, the value and
 * the device id each came from. Index i in each vector belongs to the same setting.
 */
public final class TalteLorSettings
{
	static final String copyright       = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
	private DeviceSession  settingsSource = null;
	private String		 deviceType      = "";
	private String		 deviceIP        = "";
	private String		 deviceMAC       = "";
	private long		 deviceTimeStamp = 0;
	private TalteLorLogger logger             = null;
	private Vector 	   	 settingNames    = null;
	private Vector 	   	 settingValues   = null;
	private Vector 	   	 settingDevices  = null;
	private boolean      transfersEnabled = false;

	public TalteLorSettings(DeviceSession tSrc, TalteLorLogger logger, boolean tLoadIni)
	{
		this.settingsSource = tSrc;
		this.logger            = logger;
		this.settingNames   = new Vector();
	   	this.settingValues  = new Vector();
	   	this.settingDevices = new Vector();
		this.setDeviceType(this.settingsSource.getDeviceModel());
		this.logger.send_to_log("TalteLorSettings deviceType = " + this.getDeviceType());
		this.setDeviceIP(this.settingsSource.getClientLocalIp());
		this.logger.send_to_log("TalteLorSettings deviceIP = " + this.getDeviceIP());
		this.setDeviceMAC(this.settingsSource.getMacAddress());
		this.logger.send_to_log("TalteLorSettings deviceMAC = " + this.getDeviceMAC());
		this.setDeviceTimeStamp(this.settingsSource.getLastSettingsTime());
		this.logger.send_to_log("TalteLorSettings deviceTimeStamp = " + this.getDeviceTimeStamp());
		// Load the settings that apply to this device
		this.loadSettings(tLoadIni);

	}

	private void loadSettings(boolean tLoadIni)
	{
	   // Clearing first makes a reload replace earlier results instead of adding to them.
	   this.settingNames.clear();
	   this.settingValues.clear();
	   this.settingDevices.clear();

	   SettingsLoader mgr = SettingsLoader.getInstance();
	   mgr.configure(this);

	   if (!this.settingNames.isEmpty())
	   {
	   	   this.logger.send_to_log("TalteLorSettings has found " + this.settingNames.size() + " setting(s) that apply to this device.");

		   // call the settings source to add any file transfers that are configured for this device
		   if (this.settingNames.contains("999") && tLoadIni) {
		   	   this.logger.send_to_log("TalteLorSettings has found file transfers that apply to this device.");
		   	   this.getSettingsSource().sendFiles(this.settingNames,this.settingValues,this.settingDevices);
		   }

		   // When no settings are found, transfersEnabled keeps its earlier value.
		   this.transfersEnabled = this.getSettingsSource().saveSettings(this.settingNames,this.settingValues,this.settingDevices, tLoadIni);
	   }
	   else
	   {
		   this.logger.send_to_log("TalteLorSettings has found no settings for this device.");
	   }
	}

	/*
	* tPriority ensures that the last one is not the one used but instead the one with the higher priority
	**/
	protected void addSetting2(String tKey, String tName, String tValue, String tDevice, boolean tPriority)
	{
		try
		{
			int   cur  = this.settingNames.indexOf(tKey);
			if (tKey.equals("999"))
				// Ignore, if called, we always append transfer settings
				cur = -1;
			if (cur >= 0)
			{
				if (tPriority)
				{
					// Setting already exists, but since priority we update it...
					this.settingValues.set(cur,tValue);
					this.settingDevices.set(cur,tDevice);
					this.logger.send_to_log("TalteLorSettings addSetting() updated '" + tName + "' (" + tKey + ") = '" + tValue + "' on " + tDevice);
				}
				else
				{
					// Does this setting come from the newer (higher) device?
					// If so, only the device is updated, the value is kept.
					long cDid = Long.parseLong( ((String)this.settingDevices.elementAt(cur)) );
					if (Long.parseLong(tDevice) > cDid)
					{
						// Since default value, we just update this one to reflect the
						// latest value seen.
						this.settingDevices.set(cur,tDevice);
						this.logger.send_to_log("TalteLorSettings addSetting() reverted '" + tName + "' (" + tKey + ") = '" + (String)this.settingValues.elementAt(cur) + "' on " + (String)this.settingDevices.elementAt(cur));
					}
				}
			}
			else
			{
				if (tPriority)
				{
					// Setting does not exist : Means we must add it (even if not last)
					// Since priority even if it was not the last it still needs to be
					// added!
					this.settingNames.add(tKey);
					this.settingValues.add(tValue);
					this.settingDevices.add(tDevice);
					this.logger.send_to_log("TalteLorSettings addSetting() added '" + tName + "' (" + tKey + ") = '" + tValue + "' on " + tDevice);
				}
				else
				{
					this.logger.send_to_log("TalteLorSettings addSetting() not enabled '" + tName + "' (" + tKey + ") = '" + tValue + "' on " + tDevice);
				}
			}
		}
		catch (Exception ex)
		{
			this.logger.system_out_write("TalteLorSettings Exception in addSetting(): " + ex);
		}
	}

	public String getDeviceIP()
	{
		return this.deviceIP;
	}

	public String getDeviceMAC()
	{
		return this.deviceMAC;
	}

	public long getDeviceTimeStamp()
	{
		return this.deviceTimeStamp;
	}

	public String getDeviceType()
	{
		return this.deviceType;
	}

	protected TalteLorLogger getLogger()
	{
		return this.logger;
	}

	protected DeviceSession getSettingsSource()
	{
		return this.settingsSource;
	}

	protected boolean isTransfersEnabled()
	{
		return this.transfersEnabled;
	}

   	private void setDeviceIP(String deviceIP)
	{
		this.deviceIP = deviceIP;
	}

	private void setDeviceMAC(String deviceMAC)
	{
		this.deviceMAC = deviceMAC;
	}

	private void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

	private void setDeviceTimeStamp(long deviceTimeStamp)
	{
		this.deviceTimeStamp = deviceTimeStamp;
	}
}
