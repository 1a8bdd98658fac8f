package com.dorraria.time.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Accounts implements Serializable {

    /**
     * Defines a default serial version UID.
     */
    final static long serialVersionUID = -3633822220241069181L;

    private final static String FILESUFFIX = ".acc";

    private Map map;

    /**
     * Mapper of internal account ids to account user ids.
     */
    private Map ids;

    /**
     * Next internal account id. Use synchronized() operations to access this
     * counter.
     */
    private int maxidno;

    /**
     * Data comparison hash.
     */
    private String hash;

    /**
     * Creation flag; not serialized.
     */
    private transient boolean created;

    // ------------------------------------------------------------------------
    // construction
    // ------------------------------------------------------------------------
    public Accounts() {
        this.maxidno = 1;
        this.map = new HashMap();
        this.ids = new HashMap();
    }

    // ------------------------------------------------------------------------
    // data access
    // ------------------------------------------------------------------------

    /**
     * Adds a new account or updates an existing one. A new account is
     * identified by account id 0. Existing accounts may be added by account
     * id.
     * 
     * @return 1 for user added to the account store; 0, when an existing user
     *         (with account id > 0) was updated; -1, when operation failed
     *         (tried to add a duplicate user account).
     */
    public synchronized int addAccount(Account account) {
        int result = 0;
        if (account.getId() == 0) { // id == 0 -> adding a new account
            if (this.map.containsKey(account.getUserid())) {
                return -1; // user not allowed to add a duplicate account
            }
            // give new account a running serial number as internal id
            account.setId(this.maxidno++);
            result = 1;
        }
        this.map.put(account.getUserid(), account);
        this.ids.put(new Integer(account.getId()), account.getUserid());
        return result;
    }

    /**
     * Removes an account from the store.
     */
    public synchronized boolean removeAccount(String userid) {
        Account account = this.getAccount(userid);
        return this.removeAccount(account);
    }

    /**
     * Removes the specified account.
     */
    public synchronized boolean removeAccount(Account account) {
        if (account != null) {
            this.map.remove(account.getUserid());
            this.ids.remove(new Integer(account.getId()));
            return true;
        }
        return false;
    }

    /**
     * Returns account id for the given user id. Returns -1, if the account
     * was not found or the password was incorrect.
     */
    public int getId(String userid, String password) {
        Account account = this.getAccount(userid);
        if (account != null) {
            if (account.checkPassword(password)) {
                return account.getId();
            }
        }
        return -1;
    }

    /**
     * Returns account id for the given user id.
     */
    public int getId(String userid) {
        Account account = this.getAccount(userid);
        if (account != null) {
            return account.getId();
        } else {
            return -1;
        }
    }

    /**
     * Returns the account of the selected user.
     */
    public synchronized Account getAccount(String userid) {
        return (Account) this.map.get(userid);
    }

    /**
     * Returns the account of the selected user by internal id.
     */
    public synchronized Account getAccount(Integer id) {
        String userid = (String) this.ids.get(id);
        if (userid != null) {
            return this.getAccount(userid);
        }
        return null;
    }

    /**
     * Returns the number of users.
     */
    public int size() {
        return this.map.size();
    }

    /**
     * Returns a map of the accounts, sorted alphabetically by user name. The
     * user id follows the name in each key, so accounts with the same name
     * are all listed.
     */
    public synchronized Map getUserList() {
        Map list = new TreeMap();
        Collection accounts = this.map.values();
        Iterator i = accounts.iterator();
        while (i.hasNext()) {
            Account a = (Account) i.next();

            list.put(a.getName() + "\n" + a.getUserid(), a);
        }
        return list;
    }

    // ------------------------------------------------------------------------
    // disk storage
    // ------------------------------------------------------------------------

    /**
     * Reads a user store from disk.
     * 
     * @param dir
     *            path to the store, without file suffix.
     */
    public static Accounts load(String dir) throws IOException, ClassNotFoundException {
        if (new File(dir + FILESUFFIX).exists()) {
            try (FileInputStream file = new FileInputStream(dir + FILESUFFIX);
                    ObjectInputStream in = new ObjectInputStream(file)) {
                return (Accounts) in.readObject();
            }
        } else {
            return new Accounts();
        }
    }

    /**
     * Dumps a user store to the disk.
     * 
     * @param dir
     *            path to the store, without file suffix.
     */
    public synchronized void store(String dir) throws IOException {
        try (FileOutputStream file = new FileOutputStream(dir + FILESUFFIX);
                ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(this);
            out.flush();
        }
    }

    // ------------------------------------------------------------------------
    // access rights
    // ------------------------------------------------------------------------
    /**
     * Checks if the access rights between the two given accounts reach the
     * required level.
     * 
     * @param id1
     *            id of the account accessing the objects of the other account
     * @param id2
     *            id of the account owing the objects to be accessed
     * @param require
     *            level of require access rights
     * @return true, if id1 has at least 'require' rights to the calendar of
     *         id2; false otherwise
     */
    public boolean checkAccess(Integer id1, Integer id2, int require) {
        return (this.getRight(id1, id2) >= require);
    }

    /**
     * Returns the exact access rights for the resource.
     * 
     * @param id1
     *            id of the account accessing the objects of the other account
     * @param id2
     *            id of the account owing the objects to be accessed
     */
    public int getRight(Integer id1, Integer id2) {
        if (id1.intValue() == id2.intValue()) {
            // user has full access to own account
            return Account.RIGHT_FULL;
        } else {
            Account account2 = this.getAccount(id2);
            if (account2 != null) {
                // found the user data.
                int rights = account2.getRights(id1);
                if (rights == 0) {
                    return account2.getDefaultRights();
                } else {
                    return rights;
                }
            } else {
                return Account.RIGHT_NONE;
            }
        }
    }

    // ------------------------------------------------------------------------
    // monitoring
    // ------------------------------------------------------------------------
    /**
     * Sets a data comparison hash to this object.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Returns true when hash was set.
     */
    public boolean hasHash() {
        return (this.hash != null);
    }

    /**
     * Checks whether this object matches the given hash.
     */
    public boolean checkHash(String hash) {
        if (this.hash != null) {
            return this.hash.equals(hash);
        }
        return false;
    }
}
