package com.dorraria.time.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class handles the read and writing to the license file. This class
 * verifies that the client or server is truly used by licensed users.
 * 
 * License file should have seven rows in the following format: <br>
 * line 1: header line<br>
 * line 2: "Version: 1.0"<br>
 * line 3: "Organisation: (Company Name)"<br>
 * line 4: "Users: (max. count of users)"<br>
 * line 5: "Created: (yyyy-MM-dd)"<br>
 * line 6: "Expires: (yyyy-MM-dd)" - or empty (valid permanently)<br>
 * line 7: (MD5 hash of a fixed header and lines 2 - 6)<br>
 * 
 */

public class License {

    // license attributes
    private String organisation;
    private int userLimit;
    private Calendar createdDate;
    private Calendar expiryDate;
    private String hash;

    // license status flags
    boolean verbose, valid, hashMatched;

    // date format
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // Constructor -----------------------------------------------------------
    private License(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Load license from a folder
     * 
     * @param entry
     *            Object whose class must be in the com.dorraria.time package
     * @param folder
     *            Directory (folder) to read the license
     * @param allowEval
     *            Set true to allow evaluation; false, if enforce license keys
     * @param verbose
     *            Send information about the license status to stdout
     * @return The license object which can be used to verify and validate the
     *         license
     */
    public static License load(Object entry, String folder, boolean allowEval, boolean verbose) {
        if (entry.getClass().getPackage().getName().indexOf("com.dorraria.time.") != 0)
            throw new RuntimeException("Access denied.");

        License l = new License(verbose);
        l.valid = l.readLicense(folder, allowEval);
        return l;
    }

    // Get methods -----------------------------------------------------------
    public String getOrganisation() {
        return organisation;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public Calendar getCreated() {
        return createdDate;
    }

    public Calendar getExpiry() {
        return expiryDate;
    }

    public String getHash() {
        return hash;
    }

    public boolean isEvaluation() {
        return (expiryDate != null);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isHashMatched() {
        return hashMatched;
    }

    // Functions -------------------------------------------------------------
    /**
     * Returns full path for the license.lic file.
     */
    private String licensePath(String folder) {
        return folder + "license.lic";
    }

    /**
     * Open and read content of the license file.
     * 
     * @param folder
     * 
     *            Directory (folder) to read the license
     * @param allowEval
     *            Set true to create an evaluation license when no valid
     *            license is found
     */
    private boolean readLicense(String folder, boolean allowEval) {
        // check, if file exists.
        if (new File(licensePath(folder)).exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(licensePath(folder)));

                // read rows from the file
                String row = "";
                int rowno = 1;
                StringBuffer textrows = new StringBuffer(512);
                while (row != null) {
                    row = in.readLine();
                    if (row != null) {
                        // store temporary value of the license attribute
                        // (remove attribute name from the line)
                        String value = row;
                        if (row.indexOf(':') > 0)
                            value = row.substring(row.indexOf(':') + 1).trim();

                        switch (rowno) {
                        case 1:
                            // hashed text starts with a fixed header instead of the first line
                            textrows.append("Kal license\n");
                            break;
                        case 3: // organisation
                            organisation = value;
                            break;
                        case 4: // userLimit
                            try {
                                userLimit = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                            }
                            break;
                        case 5: // created
                            createdDate = new GregorianCalendar();
                            try {
                                createdDate.setTime(dateFormat.parse(value));
                            } catch (ParseException e) {
                            }
                            break;
                        case 6: // expiry
                            if (value.length() > 0) {
                                expiryDate = new GregorianCalendar();
                                try {
                                    expiryDate.setTime(dateFormat.parse(value));
                                } catch (ParseException e) {
                                }
                            }
                            break;
                        case 7: // hash
                            hash = row;
                            break;
                        }
                        if ((rowno != 1) && (rowno != 7))
                            textrows.append(row + "\n");
                        rowno++;
                    }
                }
                in.close();

                if (rowno == 8) {
                    // all rows were properly read from the file.
                    String testhash = computeHash(textrows.toString());
                    if (testhash.equals(hash)) {
                        // hash matches the file contents: Data set is valid.
                        hashMatched = true;

                        // check, if license was an expiring evaluation
                        // version
                        if (expiryDate != null) {
                            GregorianCalendar nw = new GregorianCalendar();

                            if (expiryDate.after(nw)) {
                                logMessage("Evaluation license. " + daysBetween(nw, expiryDate) + " days left in evaluation period.");

                                // yes, we are in evaluation period.
                                return true;
                            } else {
                                logMessage("Your evaluation license has expired.");
                                return false;
                            }

                        } else {
                            // normal licence
                            logMessage("Licensed to " + organisation + ". Maximum limit of " + userLimit + " users.");
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("Error reading file: " + licensePath(folder));
            }
        }

        // we got here, because license checking failed.
        if (allowEval) {
            // send evaluation license
            Calendar expiry = new GregorianCalendar();
            expiry.add(Calendar.DATE, 45);
            writeLicense(folder, "Evaluation license", 10, expiry);
            return readLicense(folder, false);
        } else {
            logMessage("No valid license file found.");
            return false;
        }
    }

    /**
     * Writes a new licence file to the disk.
     * 
     * @param folder
     *            Directory to which license should be saved.
     * @param organisation
     *            Name of the organisation to which license is registered.
     * @param userLimit
     *            Maximum number of users.
     * @param expiry
     *            If date is set, creates an evaluation license expiring on the
     *            date. Leave empty for permanent license.
     */
    public void writeLicense(String folder, String organisation, int userLimit, Calendar expiry) {
        try {
            FileWriter out = new FileWriter(licensePath(folder), false);

            String created = dateFormat.format(new GregorianCalendar().getTime());
            String expires = "";
            if (expiry != null)
                expires = dateFormat.format(expiry.getTime());

            String contents = "Version: 1.0\n" + "Organisation: " + organisation + "\n" + "Users: " + userLimit + "\n" + "Created: " + created + "\n"
                    + "Expires: " + expires + "\n";
            String file = "Sample Scheduler license\n" + contents;
            hash = computeHash("Kal license\n" + contents);
            out.write(file);
            out.write(hash);
            out.close();

            this.organisation = organisation;
            this.userLimit = userLimit;
            this.expiryDate = expiry;
        } catch (IOException e) {
            System.err.println("Error writing to file: " + licensePath(folder));
        }
    }

    /**
     * Calculates hash of a string.
     */
    private String computeHash(String content) {
        StringBuffer result = new StringBuffer(32);
        String input = content + "*LICENSE-SALT-PLACEHOLDER*";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(input.getBytes());
            for (int i = 0; i < d.length; i++) {
                Byte b = new Byte(d[i]);
                String hexed = Integer.toHexString(b.intValue());
                if (hexed.length() == 8) {
                    hexed = hexed.substring(6, 8);
                }
                if (hexed.length() == 1) {
                    hexed = hexed + "0";
                }
                result.append(hexed);
            }
        } catch (NoSuchAlgorithmException e) {
            System.err.println("Cannot create a hash.");
        }
        return result.toString();
    }

    /**
     * Prints a message to stdout, if verbose is enabled.
     */
    private void logMessage(String msg) {
        if (verbose)
            System.out.println(msg);
    }

    // tools
    // ------------------------------------------------------------------------
    static int daysBetween(Calendar startDate, Calendar endDate) {
        if (startDate.after(endDate)) {
            Calendar swap = startDate;
            startDate = endDate;
            endDate = swap;
        }
        int count = endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
        int targetYear = endDate.get(Calendar.YEAR);
        if (startDate.get(Calendar.YEAR) != targetYear) {
            Calendar iter = (Calendar) startDate.clone();
            do {
                count += iter.getActualMaximum(Calendar.DAY_OF_YEAR);
                iter.add(Calendar.YEAR, 1);
            } while (iter.get(Calendar.YEAR) != targetYear);
        }
        return count;

    }
}
