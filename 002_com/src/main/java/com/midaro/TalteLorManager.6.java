package com.midaro;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class TalteLorManager extends Thread {

  private Vector activeUsers;
  private Vector authorizedAddresses;
  private boolean verboseLogging = false;
  protected static int adminPort = 602;
  private int bufferSize = 1024;
  private int blockSize = 512;
  private int activeCount = 0;
  private int userCount = 0;
  private long startTime2 = 0L;
  private String statusText = "";
  private String[] clientAddresses = new String[3];
  private String protocolVersion = "3";
  private TalteLorLogger logger;
  private TalteLorLogger auditLogger;
  private long startTime;

  private ListenerThread listenerThread;


  protected class ConnectionHandler extends Thread {

    private ServerSocket serverSocket;

    private int attempts = 0;

    private DeviceSession device;
    private String commandCode = "";
    private int commandType = 0;
    private String deviceName = "";

    private int bufferSize = 1024;

    public ConnectionHandler(TalteLorLogger logger, DeviceSession dSession, String commandCode, int commandType, String deviceName) {
      super("TalteLor Device Manager Handler");

      try {

        this.device = dSession;
        this.commandCode = commandCode;
        this.commandType = commandType;
        this.deviceName = deviceName;

        bufferSize = getBufferSize();

        int startRange = getBootCount();
        int endRange = getCountLimit();

        if (startRange != 0 || endRange != 0) {
          logger.send_to_log("TalteLorDeviceManager attempting to open a socket on a TCP port between " + startRange + " and " + endRange);
          // Try each port of the range; fall back to a random port when all are in use
          for (int i = startRange; i <= endRange; i++) {
            try {
              serverSocket = new ServerSocket(i);
              break;
            } catch (BindException ex) {
              if (ex.getMessage().toLowerCase().indexOf("in use") >= 0) {
                if (i >= endRange) {
                  logger.system_out_write("TalteLorDeviceManager could not Create Socket - No further ports available between " + startRange + " and " + endRange + ", attempting random port");
                  serverSocket = new ServerSocket(0);
                  break;
                }
                else {
                  continue;
                }
              }
              else {
                logger.system_out_write("TalteLorDeviceManager Bind Exception - " + ex);
                break;
              }
            } catch (SocketException sockEx) {
              logger.system_out_write("TalteLorDeviceManager Socket Exception - " + sockEx);
              break;
            } catch (UnknownHostException hostEx) {
              logger.system_out_write("TalteLorDeviceManager Unknown Host Exception - " + hostEx);
              break;
            }
          }
        }
        else {
          logger.send_to_log("TalteLorDeviceManager requesting random TCP port");
          serverSocket = new ServerSocket(0);
        }

        setPingInterval(serverSocket.getLocalPort());

        logger.system_out_write("TalteLorDeviceManager started and listening on port " + getSessionTotal());
      }
      catch (IOException iox) {
        logger.system_out_write("IOException in TalteLorDeviceManager() - " + iox);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in TalteLorDeviceManager() - " + ex);
      }
    }


    @Override
    public void run() {
      try {

        serverSocket.setSoTimeout(5000);
        Socket inSocket = serverSocket.accept();

        //  Dispatch the Command 
        if (commandCode.equals("Z")) {
          if (commandType == 1) processLicensingRequest2(inSocket);
          else if ((commandType == 2) || (commandType == 3) || (commandType == 4) || (commandType == 5) || (commandType == 6)) processLicensingRequest2(inSocket);
        }
        else if (commandCode.equals("C")) {
          if (commandType == 1) processSessionControl(inSocket);
          else if (commandType == 2) processCommand2(inSocket);
          else if (commandType == 3) processNoSessionControl(inSocket);
        }
        else if (commandCode.equals("D")) {
          if ((commandType == 1) || (commandType == 6) || (commandType == 15)) processSystemInformation2(inSocket);
          else if ((commandType == 3) || (commandType == 9) || (commandType == 10) || (commandType == 13) || (commandType == 14) || (commandType == 16) || (commandType == 17)) processCommand2(inSocket);
        }
        else if (commandCode.equals("B")) {
          if ((commandType == 5) || (commandType == 9)) processSystemInformation2(inSocket);
          else if ((commandType == 1) || (commandType == 2) || (commandType == 4) || (commandType == 10) || (commandType == 12)) processCommand2(inSocket);
        }
        else if (commandCode.equals("H")) {
          if (commandType != 13) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }
        else if (commandCode.equals("I")) {
          if (commandType < 22) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }
        else if (commandCode.equals("J")) {
          if ((commandType == 7) || (commandType == 8) || (commandType == 15)) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }

        //  done:
        inSocket.close();
        serverSocket.close();
      }
      catch (IOException iox) {
        logger.system_out_write("IOException in TalteLorDeviceManager.run(): " + iox);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in TalteLorDeviceManager.run(): " + ex);
      }
    }

    private void returnResults2(String msgData, Socket socket) {
      try {

        DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

        OutputStream outputS = socket.getOutputStream();
        int datPtr = 0;
        boolean done = false;
        String curMdat = "";
        int bytesRead = 0;

        //  Ok, send the stuff...
        while (!done) {
          if ((datPtr + bufferSize) <= msgData.length()) {
            curMdat = msgData.substring(datPtr, (datPtr + bufferSize));
            if ((datPtr + bufferSize) == msgData.length()) done = true;
            datPtr = datPtr + bufferSize;
          }
          else {
            curMdat = msgData.substring(datPtr, msgData.length());
            done = true;
          }

          StringBuffer sb = new StringBuffer();
          sb.append("A9~17~").append(commandCode).append("~").append(util.right("00" + Integer.toString(commandType), 2)).append("~").append(curMdat);

          outputS.write(sb.toString().getBytes(), 0, sb.length());
          outputS.flush();

          //  ACK:
          bytesRead = dis.readByte();
        }

        //  done:
        outputS.close();
        outputS = null;

        dis.close();

        dis = null;
      }
      catch (Exception e) {
        logger.system_out_write("Exception in returnResults(): " + e);
      }
    }

    private void processLicensingRequest2(Socket socket) {
      logger.send_to_log("processLicensingRequest: Starting....");
      try {

        if (commandType == 1) {  //  get Devices Licensed...
          LicenseManager.getInstance().calcSeatCounts(logger);
          int inLicenseCount = LicenseManager.getInstance().getDeviceSeats();
          logger.send_to_log("processLicensingRequest: getLicenseCount is returning " + inLicenseCount + " seats.");
          returnResults2("~Success~" + inLicenseCount + "~", socket);
        }
        else if (commandType == 3) {  //  Disable Device Management...
          String messageCommand = DeviceManager.getInstance().deviceManagementDisable2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.deviceManagementDisable: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.deviceManagementDisable: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 4) {  //  Get Managed Devices List...
          String messageCommand = DeviceManager.getInstance().getManagedDeviceList2(logger, deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.getManagedDevicesList: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.getManagedDevicesList: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 5) {  //  Edit Device Properties...
          String messageCommand = DeviceManager.getInstance().editDeviceProperties2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.editDeviceProperties: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.editDeviceProperties: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 6) {  //  Delete Device Management...
          String messageCommand = DeviceManager.getInstance().deviceManagementDelete2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.deviceManagementDelete: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.deviceManagementDelete: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 2) {  //  Enable Device Management...
          if (device == null) {
            logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device Session is not active, notifying Administrator");
            returnResults2("~Error - Device Session is not active.", socket);
          }
          else if (device.isManagable()) {
            logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device is already Managable, notifying Administrator");
            returnResults2("~Error - Device is already enabled for Management.", socket);
          }
          else {
            if (!device.waitForAvailable(5000)) {
              logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              String messageCommand = DeviceManager.getInstance().deviceManagementEnable2(device, deviceName, getTimeoutMillis(), true);
              if (messageCommand.length() > 0) {
                logger.send_to_log("processLicensingRequest.deviceManagementEnable: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processLicensingRequest.deviceManagementEnable: Transmition to Administrator completed...");
              }

            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processLicensingRequest(): " + ex);
      }
    }

    private void processSystemInformation2(Socket socket) {
      logger.send_to_log("processSystemInformation: Starting....");
      try {

        if (device != null) {
          if (!device.isManagable()) {
            logger.send_to_log("processSystemInformation: Device Management is not allowed, notifying Administrator");
            returnResults2("~Error - This device is not enabled for Device Management.~", socket);
          }
          else {
            if (!device.waitForAvailable(5000)) {
              logger.send_to_log("processSystemInformation: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              logger.send_to_log("processSystemInformation: Requesting data from device...");
              String messageCommand = device.requestData(commandCode, commandType, deviceName, true, getTimeoutMillis());
              logger.send_to_log("processSystemInformation: Data = '" + messageCommand + "'");

              if (messageCommand.length() > 0) {
                logger.send_to_log("processSystemInformation: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processSystemInformation: Transmition to Administrator completed...");
              }
            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processSystemInformation(): " + ex);
      }
    }

    private void processCommand2(Socket socket) {
      logger.send_to_log("processCommand: Starting....");
      try {

        if (device != null) {
          if (!device.isManagable()) {
            logger.send_to_log("processCommand: Device Management is not allowed, notifying Administrator");
            returnResults2("~Error - This device is not enabled for Device Management.~", socket);
          }
          else {
            if (!device.waitForAvailable(5000)) {
              logger.send_to_log("processCommand: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              logger.send_to_log("processCommand: Sending instructions to device '" + deviceName + "'");
              String messageCommand = device.requestData(commandCode, commandType, deviceName, true, getTimeoutMillis());
              logger.send_to_log("processCommand: Data = '" + messageCommand + "'");

              if (messageCommand.length() > 0) {
                logger.send_to_log("processCommand: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processCommand: Transmition to Administrator completed...");
              }
            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processCommand(): " + ex);
      }
    }
  };


  protected class AdministrationThread extends Thread {

    private int itemCount = 0;
    private String requestArgs = "";

    private int bufferSize2 = 1024;


    private void deleteUser(Socket socket) {
      logger.send_to_log("processDeleteUser: Starting....");
      try {

        int tildePositions[] = new int[2];
        String messageCommand = "";
        int j = 0;

        // Locate the '~' delimiters around the user name
        for (int k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processDeleteUser: Deleting user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().deleteUser2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processDeleteUser(): " + ex);
      }
    }


    private void getUserInfo(Socket socket) {
      logger.send_to_log("processGetUserInfo: Starting....");

      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + EspUtility.encryptXor(AdminDatabase.getInstance().getUserAccountInfo2(userName), 1, logger) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processChangeStatus(): " + ex);
      }
    }


    private void getUserConnectionInfo(Socket socket) {
      logger.send_to_log("processGetUserConnectionInfo: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserConnectionInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().getUserConnectionInfo2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserConnectionInfo(): " + ex);
      }
    }


    private void getUserOriginInfo(Socket socket) {
      logger.send_to_log("processGetUserOriginInfo: Starting....");

      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserOriginInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().getUserOriginInfo2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserOriginInfo(): " + ex);
      }
    }


    private void listGroups(Socket socket) {
      logger.send_to_log("processListGroups: Starting....");
      try {

        String messageCommand = "";

        messageCommand = "0~" + AdminDatabase.getInstance().listGroups2() + "~";

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processListGroups(): " + ex);
      }
    }


    private void listUsers(Socket socket) {
      logger.send_to_log("processListUsers: Starting....");
      try {

        String messageCommand = "";

        messageCommand = "0~" + EspUtility.encryptXor(AdminDatabase.getInstance().listUsers2(), 1, logger) + "~";

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserInfo(): " + ex);
      }
    }


    private void updateGroup(Socket socket) {
      logger.send_to_log("processUpdateGroup: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[3];
        String userName;
        String permissions;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 2) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          permissions = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);

          logger.send_to_log("processUpdateGroup: Updating group '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateGroup2(userName, permissions) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateGroup(): " + ex);
      }
    }


    private void updateUserInfo(Socket socket) {
      logger.send_to_log("processUpdateUserInfo: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[5];
        String userName;
        String userStatus;
        String userPassword;
        String userPrivileges;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 4) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1] && tildePositions[3] > tildePositions[2] && tildePositions[4] > tildePositions[3]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          userStatus = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);
          userPassword = requestArgs.substring(tildePositions[2] + 1, tildePositions[3]);
          userPrivileges = requestArgs.substring(tildePositions[3] + 1, tildePositions[4]);

          logger.send_to_log("processUpdateUserInfo: Updating info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserAccountInfo2(userName, userStatus, userPassword, userPrivileges) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateUserInfo(): " + ex);
      }
    }


    private void updateOriginIPs(Socket socket) {
      logger.send_to_log("processUpdateOriginIPs: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[3];
        String userName;
        String ipAddresses;
        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 2) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          ipAddresses = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);

          logger.send_to_log("processUpdateOriginIPs: Updating Origin IPs for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserOriginIPs2(userName, ipAddresses) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateOriginIPs(): " + ex);
      }
    }


    private void updateConnectionFilters(Socket socket) {

      logger.send_to_log("processUpdateConnectionFilters: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[5];
        String userName;
        String userPipePolicy;
        String userPortPolicy;
        String userPorts;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 4) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1] && tildePositions[3] > tildePositions[2]&& tildePositions[4] > tildePositions[3]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          userPipePolicy = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);
          userPortPolicy = requestArgs.substring(tildePositions[2] + 1, tildePositions[3]);
          userPorts = requestArgs.substring(tildePositions[3] + 1, tildePositions[4]);

          logger.send_to_log("processUpdateConnectionFilters: Updating Connection Filters for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserConnectionFilters2(userName, userPipePolicy, userPortPolicy, userPorts) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateConnectionFilters(): " + ex);
      }
    }


    public int getItemCount() {
      return this.itemCount;
    }

    private void setItemCount(int newItemCount) {
      this.itemCount = newItemCount;
    }
  }

}
