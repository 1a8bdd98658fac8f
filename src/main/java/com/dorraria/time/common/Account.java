package com.dorraria.time.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class stores the details for user or pool account, such as firstname and
 * lastname and access rights of other accounts.
 * 
 * 'rights' attribute contains mapping of other account ids to the access rights
 * they have for this account. 'defaultrights' provide access rights for users
 * that are not included in the mapping.
 * 
 */
public class Account implements Serializable {

    /**
     * Identifies account as a normal person
     */
    public static final int TYPE_PERSON = 1;

    /**
     * Identifies account as a resource.
     */
    public static final int TYPE_RESOURCE = 2;

    // access rights:
    /**
     * No access.
     */
    public static final int RIGHT_NONE = 1;

    /**
     * Read access.
     */
    public static final int RIGHT_READ = 2;

    /**
     * Read and write access.
     */
    public static final int RIGHT_WRITE = 3;

    /**
     * Full access.
     */
    public static final int RIGHT_FULL = 4;

    /**
     * For serialization.
     */
    final static long serialVersionUID = -4683748612442766834L;

    /**
     * Internal id used by server files.
     */
    private int id;

    /**
     * Account id used by user / administrator.
     */
    private String userid;

    /**
     * Password hash.
     */
    private String password;

    /**
     * User's first name.
     */
    private String firstname;

    /**
     * User's middle name.
     */
    private String middlename;

    /**
     * User's last name.
     */
    private String lastname;

    /**
     * User's email
     */
    private String email;

    /**
     * User type.
     */
    private int type = TYPE_PERSON;

    /**
     * Default access right.
     */
    private int defaultrights = RIGHT_READ;

    /**
     * Mappings between other account ids and access rights to this account.
     */
    private Map rights;

    /**
     * Timestamp when this object was changed last.
     */
    private long changed = 0;

    // settings:
    /**
     * Timestamp when settings were last synchronized with client.
     */
    private long settingssync;

    /**
     * Workday begin time.
     */
    private Calendar workdaybegin;

    /**
     * Workday end time.
     */
    private Calendar workdayend;

    /**
     * Workdays as Integer objects.
     */
    private Vector workdays;

    /**
     * Holidays.
     */
    private Vector holidays;

    public Account() {
        setDefaults(9999);
    }

    private void setDefaults(double version) {
        if (version >= 1.1d) {
            this.settingssync = 100;
            if (this.type == TYPE_PERSON) {
                this.workdaybegin = new GregorianCalendar(1970, 1, 1, 9, 0);
                this.workdayend = new GregorianCalendar(1970, 1, 1, 17, 0);
            } else {
                this.workdaybegin = new GregorianCalendar(1970, 1, 1, 0, 0);
                this.workdayend = new GregorianCalendar(1970, 1, 1, 24, 0);
            }
            // day numbers 1..5 are workdays; resources also work on days 6 and 7
            this.workdays = new Vector();
            this.workdays.add(new Integer(1));
            this.workdays.add(new Integer(2));
            this.workdays.add(new Integer(3));
            this.workdays.add(new Integer(4));
            this.workdays.add(new Integer(5));
            if (this.type == TYPE_RESOURCE) {
                this.workdays.add(new Integer(6));
                this.workdays.add(new Integer(7));
            }
            this.holidays = new Vector();
        }
    }

    // ------------------------------------------------------------------------
    // basics
    // ------------------------------------------------------------------------
    /**
     * Returns account id.
     */
    public int getId() {
        return this.id;
    }

    /**
     * Sets account id.
     */
    protected void setId(int id) {
        changed();
        this.id = id;
    }

    /**
     * Returns user id.
     */
    public String getUserid() {
        return this.userid;
    }

    /**
     * Sets user id.
     */
    public void setUserid(String userid) {
        changed();
        this.userid = userid;
    }

    /**
     * Sets password.
     */
    public void setPassword(String password) {
        changed();
        this.password = this.hash(password);
    }

    public void setPasswordHash(String password) {
        changed();
        this.password = password;
    }

    /**
     * Validates a password hash against the stored one.
     */
    public boolean checkPassword(String password) {
        return (this.password != null) && this.password.equals(password);
    }

    /**
     * Constructs full name from last-first name.
     */
    public String getName() {
        if (this.type == TYPE_PERSON) {
            if ((this.middlename == null) || (this.middlename.length() <= 0)) {
                return this.lastname + ", " + this.firstname;
            } else {
                return this.lastname + ", " + this.firstname + " " + this.middlename + ".";
            }
        } else {
            return this.lastname;
        }
    }

    /**
     * Sets first name.
     */
    public void setFirstName(String firstname) {
        changed();
        this.firstname = firstname;
    }

    /**
     * Returns first name.
     */
    public String getFirstName() {
        return this.firstname;
    }

    /**
     * Sets middle name.
     */
    public void setMiddleName(String middlename) {
        changed();
        this.middlename = middlename;
    }

    /**
     * Returns middle name.
     */
    public String getMiddleName() {
        return this.middlename;
    }

    /**
     * Sets last name.
     */
    public void setLastName(String lastname) {
        changed();
        this.lastname = lastname;
    }

    /**
     * Returns last name.
     */
    public String getLastName() {
        return this.lastname;
    }

    /**
     * Return email address.
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * Sets email address.
     */
    public void setEmail(String email) {
        changed();
        this.email = email;
    }

    /**
     * Sets account type.
     * 
     * @param type
     */
    public void setType(int type) {
        changed();
        this.type = type;
    }

    /**
     * Returns account type.
     * 
     * @return type
     */
    public int getType() {
        return this.type;
    }

    // ------------------------------------------------------------------------
    // workday and holiday settings
    // ------------------------------------------------------------------------
    /**
     * Sets workday and holiday settings.
     */
    public void setUserSettings(long settingssync, Calendar workdaybegin, Calendar workdayend, Vector workdays, Vector holidays) {
        this.settingssync = settingssync;
        this.workdaybegin = workdaybegin;
        this.workdayend = workdayend;
        this.workdays = workdays;
        this.holidays = holidays;
    }

    /**
     * Returns days settings synchronization timestamp.
     */
    public long getSettingsSync() {
        return this.settingssync;
    }

    /**
     * Returns begin time of workdays.
     */
    public Calendar getWorkdayBegin() {
        return this.workdaybegin;
    }

    /**
     * Returns end time of workdays.
     */
    public Calendar getWorkdayEnd() {
        return this.workdayend;
    }

    /**
     * Returns workdays.
     */
    public Vector getWorkdays() {
        return this.workdays;
    }

    /**
     * Returns holidays.
     */
    public Vector getHolidays() {
        return this.holidays;
    }

    /**
     * Returns true when userdata needs to be saved to persistent storage.
     * 
     * @param last
     *            timestamp of last save.
     */
    public boolean needSave(long last) {
        return (this.settingssync < last);
    }

    /**
     * Returns true when userdata needs to be synchronized with clients.
     * 
     * @param last
     *            timestamp of last synchronization.
     */
    public boolean needSync(long last) {
        return (this.settingssync > last);
    }

    /**
     * Calculates hash from a string.
     */
    private String hash(String input) {
        StringBuffer result = new StringBuffer(32);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(input.getBytes());
            for (int i = 0; i < d.length; i++) {
                String hexed = Integer.toHexString(d[i]);
                if (hexed.length() == 8) {
                    hexed = hexed.substring(6, 8);
                }
                if (hexed.length() == 1) {
                    result.append("0" + hexed);
                } else {
                    result.append(hexed);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Cannot create MD5 hash: " + e.getMessage());
        }
        return result.toString();
    }

    // ------------------------------------------------------------------------
    // access rights
    // ------------------------------------------------------------------------
    /**
     * Sets default access rights.
     */
    public void setDefaultRights(int defaultrights) {
        changed();
        this.defaultrights = defaultrights;
    }

    /**
     * Returns default access rights.
     */
    public int getDefaultRights() {
        return this.defaultrights;
    }

    /**
     * Sets access rights for an account (specified by id). Rights set for id 0
     * set the default access rights (see setDefaultRights). Rights use the
     * RIGHT_ constants of this class.
     * 
     * Setting the rights to 0 will clear the earlier right definition
     * 
     * @param id
     *            id of the account
     * @param rights
     *            access rights
     */
    public void setRights(Integer id, Integer rights) {
        changed();
        if (id.intValue() == 0) {
            this.setDefaultRights(rights);
        } else {
            if (this.rights == null) {
                this.rights = new HashMap();
            }
            if (rights.intValue() == 0) {
                this.rights.remove(id);
            } else {
                this.rights.put(id, rights);
            }
        }
    }

    /**
     * Returns the access rights for an account (specified by id).
     * 
     * @param id
     *            id of the account
     * @return rights for the selected account, or 0 when none are defined
     */
    public int getRights(Integer id) {
        int r = 0;
        if (this.rights != null) {
            Integer ir = (Integer) this.rights.get(id);
            if (ir != null) {
                r = ir.intValue();
            }
        }
        return r;
    }

    /**
     * Returns the map of access rights definitions. The map holds the account
     * ids as keys and access right definitions as values.
     * 
     * @return the rights value or null, when rights are not defined.
     */
    public Map getRights() {
        return this.rights;
    }

    // ------------------------------------------------------------------------
    public String toString() {
        return this.getName();
    }

    /**
     * Sets account as changed.
     */
    private void changed() {
        this.changed = System.currentTimeMillis();
    }

    /**
     * Returns the changed time.
     */
    public long getChanged() {
        return this.changed;
    }

    // ------------------------------------------------------------------------
    // tools
    // ------------------------------------------------------------------------
    /**
     * Returns account type in string format.
     */
    public String getTypeStr() {
        switch (this.type) {
            case TYPE_PERSON:
                return "Person";
            case TYPE_RESOURCE:
                return "Resource";
        }
        return "";
    }

    /**
     * Returns string presentation of the account access rights.
     */
    public String getDefaultRightsStr() {
        switch (this.defaultrights) {
            case RIGHT_NONE:
                return "No access";
            case RIGHT_READ:
                return "Read access";
            case RIGHT_WRITE:
                return "Write access";
            case RIGHT_FULL:
                return "Full access";
        }
        return "";
    }

    /**
     * Parses the account type string.
     * 
     * @param typestr
     *            account type
     * @return corresponding type constant, or -1 when unknown
     */
    public static int parseType(String typestr) {
        if (typestr == null) {
            return TYPE_PERSON;
        }
        if (typestr.equals("PERSON")) {
            return TYPE_PERSON;
        }
        if (typestr.equals("RESOURCE")) {
            return TYPE_RESOURCE;
        }
        return -1;
    }

    /**
     * Parses access rights string.
     * 
     * @param rightsstr
     *            access right definition
     * @return corresponding right constant, or -1 when unknown
     */
    public static int parseRight(String rightsstr) {
        if (rightsstr == null) {
            return RIGHT_READ;
        }
        if (rightsstr.equals("NONE")) {
            return RIGHT_NONE;
        }
        if (rightsstr.equals("READ")) {
            return RIGHT_READ;
        }
        if (rightsstr.equals("WRITE")) {
            return RIGHT_WRITE;
        }
        if (rightsstr.equals("FULL")) {
            return RIGHT_FULL;
        }
        return -1;
    }

    private void readObject(ObjectInputStream p_stream) throws ClassNotFoundException, IOException {
        p_stream.defaultReadObject();
        if (this.holidays == null) {
            this.setDefaults(1.1d);
        }
    }
}
