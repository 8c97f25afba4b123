/*
 * Matches the accounts suggested by the Kapps server against the e-mail addresses in the phone
 * book, and names each match after its contact. On both sides the addresses are trimmed and
 * lower-cased with the English locale before they are compared. The matches are saved through the
 * Kapps services before they are returned.
 */
package com.talvovel.kapps.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.SuggestedToTieAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the accounts to tie to: the accounts suggested by the Kapps server whose e-mail is in the phone book.
 */
public final class ComputeToTieAccountsService
{

  /**
   * Computes the accounts to tie to and remembers them.
   * 
   * @return the suggested accounts, with the name and e-mail of the matching phone book contact
   */
  public static List<SuggestedToTieAccount> computeSuggestedToTieAccounts(ContentResolver contentResolver)
      throws WebServiceCaller.CallException
  {
    // The phone book e-mails, in lower case, with the name of their contact
    final Map<String, String> names = new HashMap<String, String>();
    // Queries every e-mail row together with its contact's display name: column 0 is the address
    // and column 1 is the name.
    final Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
        ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
    // A null cursor leaves the map empty, so no suggestion can match.
    if (cursor != null)
    {
      try
      {
        while (cursor.moveToNext() == true)
        {
          if (cursor.getString(0) != null)
          {
            names.put(cursor.getString(0).trim().toLowerCase(Locale.ENGLISH), cursor.getString(1));
          }
        }
      }
      finally
      {
        cursor.close();
      }
    }
    final List<SuggestedToTieAccount> suggestedToTieAccounts = new ArrayList<SuggestedToTieAccount>();
    for (Account account : KappsApplication.getKappsServices().getSuggestedAccounts(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID))
    {
      final String email = account.email.trim().toLowerCase(Locale.ENGLISH);
      if (names.containsKey(email) == true)
      {
        // The result keeps the server's e-mail as it came, not the normalised form.
        suggestedToTieAccounts.add(new SuggestedToTieAccount(account, names.get(email), account.email));
      }
    }
    // The list is saved even when it is empty.
    KappsApplication.getKappsServices().saveSuggestedAccountsToTie(suggestedToTieAccounts);
    return suggestedToTieAccounts;
  }

  private ComputeToTieAccountsService()
  {
  }

}
