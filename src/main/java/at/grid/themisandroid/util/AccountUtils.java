/*
 * Derives a short username from the device's accounts. It returns the part before "@" of the first
 * account name shaped like an email address, or an empty string when no account qualifies or the
 * lookup fails.
 */
package at.grid.themisandroid.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AccountUtils {

    public static String getGoogleAccountUsername(Activity context) {
        try {
            List<String> possibleEmails = new ArrayList<>();
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Any exception thrown here or below, such as a refused account permission, is
            // swallowed, and the method returns "".
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if(emailPattern.matcher(account.name).matches())
                    possibleEmails.add(account.name);
            }
            if(!possibleEmails.isEmpty()) {
                String username = possibleEmails.get(0).split("@")[0];
                if(!username.isEmpty())
                    return username;
            }
        } catch (Exception ignored) {

        }
        return "";
    }
}
