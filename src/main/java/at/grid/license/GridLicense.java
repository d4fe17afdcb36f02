/*
 * Holds one license record, reads and writes it as a properties file, and validates it against
 * this machine. The constructor gathers candidate system ids: a hex MAC for each network interface
 * that passes the filter, keyed by interface name, plus a board serial under "hdd0" obtained by
 * running a generated VBScript through cscript. set or load fill the fields. isValid then checks
 * them in a fixed order, storing the failure reason in lastMessage for getLastMessage. The key
 * check recomputes the same digest that LicenseGenerator.getHash produces.
 */
package at.grid.license;

import at.grid.util.Util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.JFrame;

public final class GridLicense {

    private File licensefile;
    private String username = "";
    private String product = "";
    private String modules = "";
    private String date = "";
    private String key = "";
    private String systemid = "";
    private float version = 0;
    private String lastMessage = "";

    private Map<String, String> systemids = null;

    public GridLicense()
    {
        systemids = getMacAddresses();
        systemids.put("hdd0", getBaseBoardId());
    }


    protected static String getBaseBoardId() {
        String result = "";
        try {
            // cscript runs a script file, so the script is written to a temp file, which is
            // deleted when the JVM exits; if cscript cannot be started, the exception is logged
            // and an empty string is returned.
            File file = File.createTempFile("gridlicense", ".vbs");
            file.deleteOnExit();

            FileWriter fw = new FileWriter(file);
            String vbs
                    = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                    + "Set colItems = objWMIService.ExecQuery _ \n"
                    + "   (\"Select * from Win32_BaseBoard\") \n"
                    + "For Each objItem in colItems \n"
                    + "    Wscript.Echo objItem.SerialNumber \n"
                    + "    exit for  ' do the first cpu only! \n"
                    + "Next \n";


            fw.write(vbs);
            fw.close();
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;

            // Output lines are joined without separators and then trimmed; the script echoes only
            // the first board's serial.
            while ((line = input.readLine()) != null) {
                result += line;
            }

            input.close();
        } catch (Exception e) {
            Util.log(Level.WARNING, "Cannot acces HDD id: " + e.getMessage());

        }
        return result.trim();
    }



    protected static Map<String, String> getMacAddresses() {
        Map<String, String> maps = new HashMap<String, String>();

        try {

            List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : nifs) {
                byte[] mac = nif.getHardwareAddress();

                if (mac != null) {
                    String macAdress = "";
                    // Each byte becomes two uppercase hex digits, e.g. bytes 0x0A, 0x1B give
                    // "0A1B".
                    for (int i = 0; i < mac.length; i++) {
                        macAdress += String.format("" + "%02X", mac[i]);
                    }
                    // Loopback, point-to-point and virtual interfaces are skipped, as are
                    // interfaces with one filtered display-name prefix; any exception ends the
                    // scan and keeps what was gathered so far.
                    if ((macAdress.length() > 0) && !nif.isLoopback() && !nif.isPointToPoint() && !nif.isVirtual() && !nif.getDisplayName().toLowerCase().startsWith("vmware")) {
                        maps.put(nif.getName(), macAdress);
                    }
                }

            }
        } catch (Exception e) {
        }

        return maps;
    }


    /**
     * Standalone entry point that only shows the system id dialog; closing the window exits the
     * JVM.
     */
    public static void main(String[] args) {
        ShowSystemIdDialog dialog = new ShowSystemIdDialog(new JFrame(), true, new GridLicense());

        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        dialog.setVisible(true);
    };

    public void addModule(String s) {
        // Joins with commas and no leading comma, e.g. adding "b" to "a" gives "a,b".
        modules = (!modules.isEmpty() ? modules + "," + s : s);
    }

    public String getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String[] getModules() {
        // An empty modules string splits into one empty element, not an empty array.
        return modules.split(",");

    }

    public String getProduct() {
        return product;
    }

    public Map<String, String> getSystemIds() {
        return systemids;
    }

    public String getUsername() {
        return username;
    }

    public float getVersoin() {
        return version;
    }

    public boolean hasModule(String moduleId) {

        // Entries are trimmed and compared ignoring case, so "a, B" contains "b".
        if (modules == null) return false;

        String[] ids = modules.split(",");

        for (String id : ids) {
            if (id.trim().equalsIgnoreCase(moduleId)) return true;
        }

        return false;
    }

    /**
     * this method checks the license.
     *
     */
    public final boolean isValid(float version) {


        // Checks run in this order and stop at the first failure, so lastMessage names the
        // earliest problem: missing fields, then version, then machine match, then date, then key.
        if ("".equals(username)) {
            lastMessage = "No username provided";
        } else if ("".equals(modules)) {
            lastMessage = "No license modules provided";
        } else if ("".equals(product)) {
            lastMessage = "No product defined";
        } else if ("".equals(key)) {
            lastMessage = "No key provided";
        } else if ("".equals(systemid)) {
            lastMessage = "No System-ID provided";
        } else if (this.version == 0) {
            lastMessage = "No version provided";
        } else if (this.version < version) {
            lastMessage = "No license for this version";
        } else if (!"0".equals(systemid) && !getSystemIds().values().contains(systemid)) {
            lastMessage = "System-ID not found on this computer";
        } else {

            // an empty date means an unlimited license
            boolean error = (date != null) && !"".equals(date);

            if (error) {
                // The date is parsed against three formats in GMT+1. A date not strictly after now
                // counts as expired; an unparseable date is reported as invalid.
                try {

                    // if date is in the past...
                    if (!Util.parseDate(date, new String[]{Util.DATE_ISO, Util.DATE_READ, Util.DATE_READ_SHORT}, TimeZone.getTimeZone("GMT+1")).after(new Date())) {
                        lastMessage = "License expired";
                        Util.log(Level.SEVERE, lastMessage);
                        return false;
                    }
                } catch (Exception ex) {
                    lastMessage = "Invalid license date";
                    Util.log(Level.SEVERE, lastMessage);
                    return false;
                }
            }

            // Fields are concatenated without separators, and the float enters in its string form,
            // e.g. 2.0f adds "2.0"; the order must match LicenseGenerator.getHash exactly.
            String newkey = Util.md5(username + systemid + this.version + product + modules + date);


            StringBuilder forward = new StringBuilder();
            StringBuilder reverse = new StringBuilder();

            // Each hex character's code times three is appended in decimal, e.g. 'a' (97) gives
            // "291"; reverse receives the same numbers prepended, so they appear in the opposite
            // order.
            for (int i = 0; i < newkey.length(); i++) {
                int cval = newkey.charAt(i) * 3;
                forward.append(cval);
                reverse.insert(0, cval);
            }

            // The final key is the forward digest followed by the reverse digest without its first
            // three characters.
            newkey = Util.md5(forward.toString()) + Util.md5(reverse.toString()).substring(3);

            if (key.equals(newkey)) {
                return true;
            }

            lastMessage = "Invalid license key";
        }

        // Reached by every failed check except the date checks, which log and return on their own.
        Util.log(Level.SEVERE, lastMessage);
        return false;
    }

    public void load(File file) {

        // The file is remembered even when missing, so save() can create it later; a missing file
        // leaves the fields unchanged.
        licensefile = file;
        Properties properties = new Properties();
        if (file.isFile()) {
            try {
                properties.load(new FileReader(file));
                set(properties);
            } catch (IOException ex) {
                Util.log(Level.SEVERE, "Error while loading license file: " + ex.getLocalizedMessage());
            }
        }
    }

    public void save() {
        if (licensefile != null) save(licensefile);
    }

    /**
     * Creates parent directories first; logs the error and returns false if writing fails.
     */
    public boolean save(File file) {

        Properties properties = new Properties();

        properties.setProperty("username", username);
        properties.setProperty("product", product);
        properties.setProperty("modules", modules);
        properties.setProperty("date", date);
        properties.setProperty("version", Float.toString(version));
        properties.setProperty("key", key);
        properties.setProperty("systemid", systemid);


        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();

            properties.store(new FileWriter(file), null);
            return true;
        } catch (IOException ex) {
            Util.log(Level.SEVERE, "Error while saving license file: " + ex.getLocalizedMessage());
            return false;
        }

    }

    public void set(Properties properties) {
        // Missing keys become empty strings and a missing version becomes 0, which isValid reports
        // as absent; a non-numeric version throws from parseFloat.
        username = properties.getProperty("username", "");
        modules = properties.getProperty("modules", "");
        date = properties.getProperty("date", "");
        version = Float.parseFloat(properties.getProperty("version", "0"));
        key = properties.getProperty("key", "");
        product = properties.getProperty("product", "");
        systemid = properties.getProperty("systemid", "");
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setProduct(String product) {
        this.product = product;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public void setVersion(float version) {
        this.version = version;
    }


    @Override
    public String toString() {
        // Produces properties-style lines, so LicensePanel can show this text in its editor and
        // parse it back through set.
        return "username=" + username + "\n"
                + "product=" + product + "\n"
                + "modules=" + modules + "\n"
                + "version=" + version + "\n"
                + "date=" + date + "\n"
                + "systemid=" + systemid + "\n"
                + "key=" + key;
    }




 

}
