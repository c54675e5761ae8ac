/*
 * Keeps a most-recent-first list of account names as one comma-joined string in a property store,
 * under the key "accounts". A caller gets the singleton and must call init with a Context before
 * any other method, because every read and write goes through the store that init creates. Each
 * add or remove reads the whole list, rebuilds the string and writes it back in full.
 */
package cn.m4399.operate.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

/**
 * 类描述：利用 property 保存游戏平台的历史帐号信息。
 */
public class AccountStore {
    /**
     * Created lazily in getInstance while holding the class lock, so concurrent first calls share
     * one instance.
     */
    private static AccountStore instance;
    /**
     * Null until init runs, so any other method called before init fails here.
     */
    private PropertyUtils prefs;

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        synchronized (AccountStore.class) {
            if (instance == null) {
                instance = new AccountStore();
            }
        }
        return instance;
    }

    public AccountStore init(Context context) {
        prefs = new PropertyUtils(context, "ope_sdk", "accounts");
        return this;
    }

    /*
     * 新帐号放在最前面，其后最多保留四个其他的历史帐号
     */
    public void addAccount(String user) {
        // With "a,b,c,d,e,f" stored and user "c", the loop skips "c" and keeps at most four
        // others, so the saved string is "c,a,b,d,e".
        String[] accounts = getAccounts();
        if (null != accounts) {
            String appendedAccountsString = user;
            int count = 0;
            for (int j = 0; j < accounts.length; j++) {
                if (!user.equals(accounts[j]) && count < 4) {
                    appendedAccountsString += "," + accounts[j];
                    count++;
                }
            }

            saveAccounts(appendedAccountsString);
        } else {
            saveAccounts(user);
        }
    }

    /*
     * 返回该帐号是否曾被保存过
     */
    public boolean removeAccount(String accountToRemove) {
        // The list is rewritten even when the account is absent. Removing the only entry saves an
        // empty string, which getAccounts then reports as null.
        boolean ret = false;
        String[] accounts = getAccounts();
        if (null != accounts) {
            int index = -1;
            String newAccounts = "";
            for (int i = 0; i < accounts.length; i++) {
                if (accountToRemove.equals(accounts[i])) {
                    index = i;
                } else {
                    if (newAccounts.length() != 0) {
                        newAccounts += "," + accounts[i];
                    } else {
                        newAccounts = accounts[i];
                    }
                }
            }
            saveAccounts(newAccounts);

            if (-1 != index) {
                ret = true;
            }
        }

        return ret;
    }

    private void saveAccounts(String accounts) {
        prefs.setProperty("accounts", accounts);
    }

    public String[] getAccounts() {
        String accounts = prefs.getProperty("accounts", null);
        String[] array = null;
        if (null != accounts && accounts.length() > 0) {
            // Returns null, not an empty array, when nothing is stored or the stored string is
            // empty.
            array = accounts.split(",");
        }

        return array;
    }
    
    public String getAccountsRaw() {
        // Unlike getAccounts, returns the stored string unsplit, through the one-argument
        // getProperty.
        return prefs.getProperty("accounts");
    }
}
