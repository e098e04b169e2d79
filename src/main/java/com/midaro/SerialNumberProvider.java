package com.midaro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.StringTokenizer;

/*
  Title:       SerialNumberProvider.java
	Description: Obtains the serial number for ths device, based on the operating system.
*/

class SerialNumberProvider {

  /**
   * Replaced by the trimmed first line of slnetdata.txt when loadConfig reads one. It is matched
   * with startsWith against each trimmed ipconfig line.
   */
  private static String ethernetPrefix = "XXX";
  /**
   * Replaced by the trimmed second line of slnetdata.txt. It is matched the same way as
   * ethernetPrefix, but against physical address lines.
   */
  private static String physicalPrefix = "XXX";

  /**
   * Attempts to read externally supplied ipconfig line prefixes from slnetdata.txt.
   */
  private static void loadConfig() {
    // noinspection EmptyCatchBlock
    try (BufferedReader tr = new BufferedReader(new InputStreamReader(new FileInputStream("slnetdata.txt")))) {
      // A missing or unreadable file, or any read error, is ignored and leaves both prefixes as
      // they were. The fields are static, so values from an earlier call stay in effect.
      String ethPrefix = null;

      if ((ethPrefix = tr.readLine()) != null) {
        ethernetPrefix = ethPrefix.trim();
      }

      String phyPre = null;

      // A file with only one line updates the Ethernet prefix and keeps the current physical
      // prefix.
      if ((phyPre = tr.readLine()) != null) {
        physicalPrefix = phyPre.trim();
      }

    } catch (Exception ex) {
      // ignore
    }
  }

  /*
	  Method:      getSerialNumber()
		Description: Determine the MAC address from the operating system and 
		             return it as the serial number.
	*/
  public static String getSerialNumber(String serialNumberList) throws Exception {
    // serialNumberList is only searched by substring, so the separator between entries does not
    // matter.
    String MAC = "";
    if (OperatingSystem.isWindows()) {
      MAC = getIpconfigMac(serialNumberList);
      // getmac runs only when ipconfig yielded nothing. That includes the case where
      // config/newserialnumber.xml exists and ipconfig is skipped.
      if (MAC.length() == 0) {
        MAC = getGetmacAddress(serialNumberList);
      }
      return MAC;
    } else if (OperatingSystem.isLinux()) {
      return getLinuxAddress();
    } else if (OperatingSystem.isHpux()) {
      // MACHINE_IDENT is tried only when MACHINE_SERIAL gave 8 characters or fewer, which
      // getConfValue turns into an empty string.
      MAC = getConfValue('1');
      if (MAC.length() == 0) {
        MAC = getConfValue('2');
      }
      return MAC;
    } else if (OperatingSystem.isSolaris()) {
      return getHostId();
    } else if (OperatingSystem.isOpenServer()) {
      return getBrandSerial();
    } else if (OperatingSystem.isMac()) {
      return getMacSerialNumber();
    } else {
      throw new Exception("Don't know how to get Serial Number for OS " + OperatingSystem.getOsName());
    }
  }

  /*
	  Method:      getIpconfigMac()
		Description: Determine the MAC address under Windows from the
		             ipconfig /all command.
	*/
  public static String getIpconfigMac(String serialNumberList) throws Exception {
    String MAC = "";

    // Skip the ipconfig lookup when a new serial number file is present.
    File counterFile = new File("config" + File.separator + "newserialnumber.xml");
    // Returning "" here makes getSerialNumber fall through to getmac.
    if (counterFile.exists() && counterFile.isFile()) {
      return MAC;
    } else {
      loadConfig();

      String command = "ipconfig /all";
      // A failed exec throws before the try. Once the process has started, it is destroyed in the
      // finally block.
      Process ipconfigProcess = Runtime.getRuntime().exec(command);
      boolean isEthernetAdapter = false;
      BufferedReader in = null;
      String anyMacAddress = "";
      try {
        in = new BufferedReader(new InputStreamReader(ipconfigProcess.getInputStream()));
        String str = null;
        while ((str = in.readLine()) != null) {
          str = str.trim();
          // The flag latches once an Ethernet adapter header is seen and is cleared after the next
          // physical address line. So an address counts as Ethernet only if it is the first one
          // after such a header.
          if (!isEthernetAdapter) {
            isEthernetAdapter = isEthernetAdapterLine(str);
          }
          if (isPhysicalAddressLine(str)) {
            // Splitting on ':' drops the label. The dash-separated address has no colons, so the
            // second token is the whole address.
            StringTokenizer st = new StringTokenizer(str, ":");
            st.nextToken();

            if (st.hasMoreTokens()) {
              StringBuffer curMacAddress = new StringBuffer(st.nextToken().trim());

              String macTest = curMacAddress.toString();
              boolean isInvalidMAC = false;
              // Addresses in this list are never returned, neither as a match nor as the fallback.
              if (
                      macTest.equals("02-00-4C-4F-4F-50") ||
                              macTest.equals("02-50-41-00-00-01") ||
                              macTest.equals("00-05-9A-3C-7A-00") ||
                              macTest.equals("00-09-0F-FE-00-01") ||
                              macTest.equals("00-09-0F-AA-00-01")
              ) {
                isInvalidMAC = true;
              }

              // Remove the last three dashes
              curMacAddress.deleteCharAt(14);
              // Deletes run from the highest index down, so each one leaves the lower dash
              // positions in place. A token shorter than 15 characters makes deleteCharAt throw,
              // which ends the lookup with an exception.
              curMacAddress.deleteCharAt(11);
              curMacAddress.deleteCharAt(8);

              // Drop the first two bytes, keeping the last four
              curMacAddress.delete(0, 6);

              // At this point "00-11-22-33-44-55" has become "22334455", the last four bytes as
              // eight hex digits.
              if (isEthernetAdapter) {
                // Only the match is uppercased; the fallback keeps the case ipconfig printed.
                String targetMacAddress = curMacAddress.toString().toUpperCase();
                if (serialNumberList.length() == 0) {
                  if (!isInvalidMAC) {
                    MAC = targetMacAddress;
                    break;
                  }
                } else {
                  // If it is in serialNumberList, grab it now and terminate the loop. 
                  if (serialNumberList.contains(targetMacAddress) && !isInvalidMAC) {
                    MAC = targetMacAddress;
                    break;
                  }
                }
              }

              // Otherwise remember the first valid MAC address found.
              if (!isInvalidMAC && anyMacAddress.length() == 0) {
                anyMacAddress = curMacAddress.toString();
              }
            }

            isEthernetAdapter = false;
          }
        }

        // Fall back to the first valid address
        if (MAC.length() == 0) {
          MAC = anyMacAddress;
        }
      } finally {
        if (in != null) {
          in.close();
        }
        if (ipconfigProcess != null) {
          ipconfigProcess.destroy();
        }
      }
    }
    return MAC;
  }

	
	/* 
	  Method:      getGetmacAddress()
		Description: Determine the MAC address under Windows from the
		             getmac /nh command with some additional validation.
	*/
  public static String getGetmacAddress(String serialNumberList) throws Exception {
    String command = "getmac /nh";

      Process getmacProcess = Runtime.getRuntime().exec(command);
      BufferedReader in = null;
      String anyMacAddress = "";
      try {
        in = new BufferedReader(new InputStreamReader(getmacProcess.getInputStream()));
        String line = null;

        // This polls ready() until output arrives. After 10000 ms the exception propagates out of
        // getSerialNumber and no address is returned.
        long startTime = new Date().getTime();
        // Wait up to 10 seconds for getmac output.
        while (!in.ready()) {
          if ((new Date().getTime() - startTime) > 10000) {
            throw new Exception("No usable Windows MAC address found in the 'ipconfig' and 'getmac' timed out.");
          }
        }

        while ((line = in.readLine()) != null) {
          line = line.trim();
          // The length check keeps charAt(20) below in range.
          if (line != null && line.length() > 20) {
            // Only rows whose first 17 characters form a dash-separated address are used. The next
            // column must also start at index 20 with a backslash and contain '{'. Header rows and
            // other rows are skipped.
            if (line.charAt(2) == '-' && line.charAt(5) == '-' && line.charAt(8) == '-' && line.charAt(11) == '-'
                    && line.charAt(14) == '-' && line.charAt(20) == '\\' && line.contains("{")) {
              // Reject the blocked MAC addresses.
              String macTest = line.substring(0, 17);

              boolean isInvalidMAC = false;

              if (
                      macTest.equals("02-00-4C-4F-4F-50") ||
                              macTest.equals("02-50-41-00-00-01") ||
                              macTest.equals("00-05-9A-3C-7A-00") ||
                              macTest.equals("00-09-0F-FE-00-01") ||
                              macTest.equals("00-09-0F-AA-00-01")
              ) {
                isInvalidMAC = true;
              }

              if (!isInvalidMAC) {
                StringBuffer curMacAddress = new StringBuffer(line.substring(0, 17));
                // Remove the last three dashes
                curMacAddress.deleteCharAt(14);
                curMacAddress.deleteCharAt(11);
                curMacAddress.deleteCharAt(8);


                // Drop the first two bytes, keeping the last four
                curMacAddress.delete(0, 6);

                String targetMacAddress = curMacAddress.toString();
                // Unlike the ipconfig path, the match here is not uppercased, so a list entry must
                // use the case getmac prints. An empty list never matches, which leaves the first
                // valid address as the result.
                if (serialNumberList.contains(targetMacAddress)) {
                  return targetMacAddress;
                }

                // Cache only the first valid MAC address returned by getmac.
                if (anyMacAddress.length() == 0) {
                  anyMacAddress = curMacAddress.toString();
                }
              }
            }
          }
        }
        // Reaching the end with no usable row is an error, not an empty result.
        if (anyMacAddress.length() == 0) {
          throw new Exception("No usable Windows MAC address found in the 'ipconfig' or 'getmac' outputs.");
        } else {
          return anyMacAddress;
        }
      } finally {
        if (in != null) {
          in.close();
        }
        if (getmacProcess != null) {
          getmacProcess.destroy();
        }
      }
  }

  /*
	  Method:      getLinuxAddress()
		Description: Determine the MAC address under Linux from the ifconfig command.
	*/
  public static String getLinuxAddress() throws Exception {
    String MAC = "";
    try {
      // Any exception from ifconfig switches to ip link, including a missing command or a first
      // line in an unexpected form.
      MAC = getIfconfigAddress();
    } catch (Exception e1) {
      // Fall back to the ip link address.
      MAC = getIpLinkAddress();
    }
    // Linux failures come back as text starting with "ERROR!" rather than as an exception, so
    // callers must check the text. The ip link exit-code message is not blank and passes through
    // unchanged.
    if (MAC.trim().equals(""))
      MAC = "ERROR!: Blank serial number on Linux";
    return (MAC);
  }

  /*
	  Method:      getArpAddress()
		Description: Determine the MAC address under Linux from the arp command.
	*/
  public static String getArpAddress() throws IOException {
    String command = "/sbin/arp";
    Process arpProcess = Runtime.getRuntime().exec(command);
    BufferedReader in = null;
    String MAC = "";
    try {
      in = new BufferedReader(new InputStreamReader(arpProcess.getInputStream()));
      String str = null;
      // Skip the header line.
      str = in.readLine();
      // Req the MAC address line from arp.
      str = in.readLine();
      // Fewer than two output lines leave str null and the tokenizer throws. The third token is
      // the hardware address; its separators sit at the same indices as the Windows dashes.
      StringTokenizer st = new StringTokenizer(str, " \t");

      // send first level tokens on their way first.
      st.nextToken();// IP Address in the fqdn/dotted format.
      st.nextToken(); // HW type
      StringBuffer curMacAddress = new StringBuffer(st.nextToken().trim());

      // Remove the last three separators
      curMacAddress.deleteCharAt(14);
      curMacAddress.deleteCharAt(11);
      curMacAddress.deleteCharAt(8);


      // Drop the first two bytes, keeping the last four
      curMacAddress.delete(0, 6);

      // Return the results
      MAC = curMacAddress.toString();
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return MAC;
  }

  /*
	  Method:      getIfconfigAddress()
		Description: Determine the MAC address under Linux from the ifconfig command.
	*/
  public static String getIfconfigAddress() throws IOException {
    String command = "ifconfig";
    Process ipconfigProcess = Runtime.getRuntime().exec(command);
    BufferedReader in = null;
    String MAC = "";
    try {
      in = new BufferedReader(new InputStreamReader(ipconfigProcess.getInputStream()));
      String str = null;

      // Read the first line of the ifconfig output.
      str = in.readLine();
      // A null first line makes the tokenizer throw, which getLinuxAddress catches.
      StringTokenizer st = new StringTokenizer(str, " \t");

      String MacToken = "";
      // distill first level tokens until you reach the last one.
      while (st.hasMoreTokens())
        MacToken = st.nextToken();

      // The last token of the first line is taken as the address. "00:11:22:33:44:55" trims to
      // "22334455", the same way as the Windows form.
      StringBuffer curMacAddress = new StringBuffer(MacToken.trim());

      // Remove the last three separators
      curMacAddress.deleteCharAt(14);
      curMacAddress.deleteCharAt(11);
      curMacAddress.deleteCharAt(8);

      // Drop the first two bytes, keeping the last four
      curMacAddress.delete(0, 6);

      // Return the results
      MAC = curMacAddress.toString().toUpperCase();
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return MAC;

  }

  /*
	  Method:      getIpLinkAddress()
		Description: Determine the MAC address under Linux from the ip link command.
	*/
  public static String getIpLinkAddress() throws IOException, InterruptedException {
    String[] cmd = new String[3];
    cmd[0] = "/bin/sh";
    cmd[1] = "-c";
    cmd[2] = "ip link show up | grep ether | head -n1 | awk '{print $2}'";
    // This runs through /bin/sh so the pipeline is interpreted. The result is the second field of
    // the first "ether" line among interfaces that are up.
    Process ipLinkProcess = Runtime.getRuntime().exec(cmd);
    BufferedReader in = null;
    String MAC = "";
    StringBuffer curMacAddress = null;

    // Only a return code of 0 is legitimate.
    int processReturnCode = ipLinkProcess.waitFor();
    // The exit status is that of awk, the last command in the pipeline. So no matching interface
    // still gives 0 with no output, which getLinuxAddress then reports as blank.
    if (processReturnCode > 0) {
      MAC = "ERROR!" + processReturnCode;
      return MAC;
    }

    try {
      curMacAddress = new StringBuffer("");

      in = new BufferedReader(new InputStreamReader(ipLinkProcess.getInputStream()));

      String str = null;

      // Read the MAC address line from ip link.
      str = in.readLine();
      // No output leaves curMacAddress empty and the method returns "". A line shorter than 15
      // characters throws out of this method.
      if (str != null) {
        str = str.trim();

        curMacAddress = new StringBuffer(str);

        // Remove the last three separators
        curMacAddress.deleteCharAt(14);
        curMacAddress.deleteCharAt(11);
        curMacAddress.deleteCharAt(8);

        // Drop the first two bytes, keeping the last four
        curMacAddress.delete(0, 6);
      }

      // Return the results
      MAC = curMacAddress.toString().toUpperCase();
    } finally {
      if (in != null) in.close();
    }
    return MAC;
  }

  /*
	  Method:      getIfconfigAllAddress()
		Description: Determine the MAC address under Linux from the ifconfig -a command.
	*/
  public static String getIfconfigAllAddress() throws IOException {
    String command = "ifconfig -a";
    Process ipconfigProcess = Runtime.getRuntime().exec(command);
    BufferedReader in = null;
    String MAC = "";
    try {

      // Read the ifconfig -a output.
      in = new BufferedReader(new InputStreamReader(ipconfigProcess.getInputStream()));

      String str = null;
      StringBuffer curMacAddress = new StringBuffer("");

      // Rather than find first, just pull all, keeping only the last hit.
      while ((str = in.readLine()) != null) {
        // Note that this line has trailing and leading blanks.
        str = str.trim();

        // Look for ether.
        if (str.startsWith("ether")) {
          // The offsets are those of the bare address shifted by the six characters of "ether ". A
          // line that is exactly "ether 00:11:22:33:44:55" becomes "22334455".
          curMacAddress = new StringBuffer(str);

          // Remove the last three separators
          curMacAddress.deleteCharAt(20);
          curMacAddress.deleteCharAt(17);
          curMacAddress.deleteCharAt(14);

          // Drop the "ether" label and the first two bytes
          curMacAddress.delete(0, 12);
        }
      }
      // Return the results
      MAC = curMacAddress.toString().toUpperCase();
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return MAC;
  }

  /*
	  Method:      getHostId()
		Description: Extract the hostid
	*/
  public static String getHostId() throws Exception {
    String command = "hostid";
    Process hostIdProcess = Runtime.getRuntime().exec(command);
    BufferedReader in = null;
    String str = "";
    String MAC = "";

    try {
      in = new BufferedReader(new InputStreamReader(hostIdProcess.getInputStream()));
      // No output leaves str null, and the length check throws.
      str = in.readLine();
      // Keep the last 8 characters of the hostid, in uppercase.
      if (str.length() > 8) {
        // A 10-character value such as "0123456789" keeps "23456789"; shorter values are kept
        // whole.
        MAC = str.substring(str.length() - 8);
      } else {
        MAC = str;
      }
      return MAC.toUpperCase();
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }	

	/*
	  Method:      getConfValue()
		Description: Read MACHINE_SERIAL ('1') or MACHINE_IDENT from getconf.
		             Values of 8 characters or less yield an empty string.
	*/
  public static String getConfValue(char whichField) throws Exception {
    Process confValueProcess = null;
    // Any value other than '1' selects MACHINE_IDENT.
    if (whichField == '1') {
      confValueProcess = Runtime.getRuntime().exec("/usr/bin/getconf MACHINE_SERIAL");
    } else {
      confValueProcess = Runtime.getRuntime().exec("/usr/bin/getconf MACHINE_IDENT");
    }

    BufferedReader in = null;
    String str = "";

    try {
      in = new BufferedReader(new InputStreamReader(confValueProcess.getInputStream()));
      String MAC = "";

      str = in.readLine();

      // Unlike getHostId, short values are dropped rather than kept, and the result is not
      // uppercased. No output makes the length check throw.
      if (str.length() > 8) {
        MAC = str.substring(str.length() - 8);
      }
      return MAC;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

	/*
	  Method:      getBrandSerial()
		Description: Extract the serial number from the brand -I command.
	*/
  public static String getBrandSerial() throws Exception {
    // Attempt to get the brand -I serial number first.
    String command = "brand -I";

    String MAC = "";
    BufferedReader in = null;
    try {
      // A failed exec is not caught here and propagates. Only a missing output line, seen as the
      // NullPointerException below, falls back to ifconfig -a.
      Process brandProcess = Runtime.getRuntime().exec(command);

      in = new BufferedReader(new InputStreamReader(brandProcess.getInputStream()));
      String str = "";
      str = in.readLine();

      // Return the results (Take the last 8 characters.)
      if (str.length() > 8) {
        MAC = str.substring(str.length() - 8);
      } else {
        MAC = str;
      }
      return MAC.toUpperCase();
    } catch (NullPointerException npe) {
      // No output from brand; fall back to the ifconfig -a address.
      MAC = getIfconfigAllAddress();
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return MAC;
  }

	/*
	  Method:      getMacSerialNumber()
		Description: Extract the Mac serial number.
	*/
  public static String getMacSerialNumber() throws Exception {
    // Attempt to get the basic detail level for system_profiler.
    String command = "system_profiler -detailLevel basic";
    Process system_profilerProcess = Runtime.getRuntime().exec(command);
    boolean hardwareProfile = false;

    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(system_profilerProcess.getInputStream()));
      String str = null;

      // Note that the serial number appears underneath the hardware summary on the Mac.
      while ((str = in.readLine()) != null) {
        if (!hardwareProfile) {
          // The header must start at column 0. Serial lines are compared after trimming, and only
          // those after the header count.
          if (str.startsWith("Hardware:")) {
            hardwareProfile = true;
          }
        } else if (str.trim().startsWith("Serial Number:") || str.trim().startsWith("Serial Number (system):")) {
          // Return the results (Take the last eight characters.)
          str = StringUtil.right(str.trim(), 8);
          return str.toUpperCase();
        }
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    // This is reached when the header never appears or no serial line follows it.
    throw new Exception("Can't obtain Serial Number...");
  }

	/*
	  Method:      main()
		Description: Test the top-level public method.
	*/
  public static void main(String[] args) {
    try {
      System.out.println("MAC: " + getSerialNumber(""));
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /*
  * Test for the different types of adapter lines returned by ipconfig,
  * based on the operating system's locale.
  * Put your localizations into the slnetdata file.
  */
  private static boolean isEthernetAdapterLine(final String str) {
    // Callers pass trimmed lines, so indentation does not affect matching.
    return (str.startsWith("Ethernet adapter") || // en US 
            str.startsWith("Ethernet-sovitin") || // fi FI
            str.startsWith("Ethernet-adapter") || // nl NL
            str.startsWith("Ethernetadapter") ||  // nl BE
            str.startsWith("Ethernet-Adapter") || // de AT, de CH, de DE 
            str.startsWith("Karta Ethernet") ||   // pl PL
            str.startsWith("Ethernet-kort") ||    // da DK, nb NO
            str.startsWith("Ethernet carte") ||
            str.startsWith("Scheda Ethernet") ||  // it IT
            str.startsWith("Ethernet ba") ||
            str.startsWith("Adaptador de Ethernet") ||
            str.startsWith("Adaptador Ethernet") ||
            str.startsWith("Adapt\u00e9r s\u00edt\u00ec Ethernet") ||
            str.startsWith("\u00d2\u00d4\u00cc\u00ab\u00cd\u00f8\u00ca\u00ca\u00c5\u00e4\u00c6\u00f7 \u00b1\u00be\u00b5\u00d8\u00c1\u00ac\u00bd\u00d3") ||
            str.startsWith(ethernetPrefix)); // Prefix loaded from slnetdata.txt
  }

  /*
  * Test for the physical address lines returned by
  * ipconfig, based on the operating system's locale.
  * Put your localizations into the slnetdata file.
  */
  private static boolean isPhysicalAddressLine(final String str) {
    return (str.startsWith("Physical Address") || // en US
            str.startsWith("Fyysinen osoite") ||  // fi FI
            str.startsWith("Fysiek adres") ||     // nl NL, nl BE
            str.startsWith("Physikalische Adresse") ||
            str.startsWith("Physische Adresse") ||
            str.startsWith("Adres fizyczny") ||   // pl PL
            str.startsWith("Fysisk adress") ||
            str.startsWith("Adresse physique") ||
            str.startsWith("Indirizzo fisico") || // it IT
            str.startsWith("Fiziksel Adres") ||
            str.startsWith("Direcci\u00ef\u00bf\u00b3n f\u00ef\u00bf\u00adsica") ||
            str.startsWith("Direcci\u00ef\u00be\u00a2n f\u00ef\u00be\u00a1sica") ||
            str.startsWith("Endere\u00ef\u00be\u2021o F\u00ef\u00be\u00a1sico") ||
            str.startsWith("Fyzick\u00e1 Adresa") ||
            str.startsWith("\u00ce\u00ef\u00c0\u00ed\u00b5\u00d8\u00d6\u00b7") || str.startsWith(physicalPrefix)); // Prefix loaded from slnetdata.txt
  }

  // private constructor
  private SerialNumberProvider() {}
}
