package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.EditText;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;

import static org.robolectric.Shadows.shadowOf;

@RunWith(KappsTestRunner.class)
public final class AppTest
{

  @Test
  public void explore()
      throws Exception
  {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    final Account guru = Network.member(me.nickName, Contact.Status.Guru);
    Network.rate(guru, "com.example.pocketchess", 5, "Great chess");
    Network.rate(me, "com.example.pocketchess", 3, null);
    final Activity home = Accounts.start();
    final Activity app = Screens.open(new Intent(home, AppActivity.class).putExtra("packageName", "com.example.pocketchess"));
    Screens.settle(3000);
    System.out.println("APP\n" + Screens.text(app));
    app.findViewById(R.id.share).performClick();
    final Intent sharing = Screens.next(3000);
    System.out.println("NEXT " + sharing + " " + sharing.getExtras());
    final Activity sharingActivity = Screens.open(sharing);
    Screens.settle(1000);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    System.out.println("DIALOG " + dialog);
    ((RatingBar) dialog.findViewById(R.id.rating)).setRating(4);
    ((EditText) dialog.findViewById(R.id.comment)).setText("Nice game");
    ((CheckBox) dialog.findViewById(R.id.facebook)).setChecked(true);
    ((CheckBox) dialog.findViewById(R.id.twitter)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    final Intent next = Screens.next(5000);
    System.out.println("NEXT2 " + next);
    final Activity facebook = Screens.open(next);
    Screens.settle(2000);
    System.out.println("FB finished " + facebook.isFinishing() + " " + shadowOf(facebook).getResultCode());
    shadowOf(sharingActivity).receiveResult(next, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    final Intent twitter = Screens.next(3000);
    System.out.println("NEXT3 " + twitter);
    final Activity twitterActivity = Screens.open(twitter);
    ((EditText) twitterActivity.findViewById(R.id.nickName)).setText("someone");
    ((EditText) twitterActivity.findViewById(R.id.text)).setText("secret");
    twitterActivity.findViewById(R.id.signIn).performClick();
    Screens.settle(2000);
    System.out.println("TW finished " + twitterActivity.isFinishing() + " " + shadowOf(twitterActivity).getResultCode());
    shadowOf(sharingActivity).receiveResult(twitter, shadowOf(twitterActivity).getResultCode(), shadowOf(twitterActivity).getResultIntent());
    System.out.println("SHARING finished " + sharingActivity.isFinishing());
    Intent service;
    while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      System.out.println("SERVICE " + service + " " + service.getExtras());
      if (service.getComponent().getClassName().endsWith("ShareRatingsService"))
      {
        org.robolectric.Robolectric.buildIntentService(com.talvovel.kapps.service.ShareRatingsService.class, service).create().handleIntent();
      }
    }
    Screens.settle(500);
    System.out.println("POSTS " + com.talvovel.kapps.stub.StandIns.hosts.getPosts());
    System.out.println("TWEETS " + com.twitterapime.rest.TweetER.POSTED.get(0).content);
    System.out.println("RATINGS " + KappsApplication.getKappsServices().getApplicationRatingsAndReviews(false, me.accountId, KappsApplication.FRONT_ID, "com.example.pocketchess").contactRatings.get(0).comment);
  }

}
