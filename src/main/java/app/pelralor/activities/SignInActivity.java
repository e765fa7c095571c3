/*
 * Handles both ends of a browser sign-in in one onCreate, told apart only by the URI scheme.
 * Started without a pelralor URI, it opens the login page on the host stored in Prefs. Reached
 * through such a URI, it reads the user fields from the query, stores them in Prefs and activates
 * premium with the premiumuntil value. It then finishes with the email as its result.
 */
package app.pelralor.activities;

import premium.PremiumActivator;

import util.Prefs;

import util.ContextLocalizer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.resources.LayoutIds;

public class SignInActivity extends Activity {

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(ContextLocalizer.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.uselessactivity);
        Intent incoming = getIntent();
        // Only data whose scheme is "pelralor" counts as a sign-in answer; any other intent,
        // including one with no data, starts the login.
        if(incoming != null && incoming.getData() != null && "pelralor".equals(incoming.getData().getScheme())){
            String usr = getIntent().getData().getQueryParameter("username");
            String ml = getIntent().getData().getQueryParameter("useremail");
            String uid = getIntent().getData().getQueryParameter("userid");
            String aut = getIntent().getData().getQueryParameter("userauth");
            String codeMonth = getIntent().getData().getQueryParameter("premiumuntil");
            // Email, user id and auth must all be non-empty. The username and premiumuntil may be
            // null and are stored or passed on unchanged.
            if(ml != null && ml.length() != 0 && aut != null && aut.length() !=0 && uid != null && uid.length() !=0) {
                Context ctx = getApplicationContext();
                Prefs.putString(ctx, "__USERNAME__", usr);
                Prefs.putString(ctx, "__USEREMAIL__", ml);
                Prefs.putString(ctx, "__USERID__", uid);
                Prefs.putString(ctx, "__USERAUTH__", aut);
                Prefs.putString(ctx, "__NICKNAME__", usr);
                new PremiumActivator(this).activate(codeMonth);
            }else{
                Log.e("Error Signin", "No Data from OAuth Callguard Login!");
            }
            super.onResume();
            setVisible(true);
            Log.d("signin", "Bringing to front?");

            Intent returnIntent = new Intent();
            // The result is RESULT_OK on both branches. The extra holds the email, which may be
            // null or empty when the check above failed.
            returnIntent.putExtra("__USEREMAIL__",ml);
            setResult(RESULT_OK, returnIntent);
            finish();

            Log.d("signin", "SignInActivity result code " + ml
                    + " " + usr + " Coupon:" + codeMonth);

        }else {
            Log.d("signin", "Launching Browser");
            String appUrl = Prefs.getHost(getApplicationContext());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://"+ appUrl + "/login?redirect=androidapp"))
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_FROM_BACKGROUND);
            try {
                startActivity(intent);
            }catch (ActivityNotFoundException anf){
                Log.d("signin", "Browser Not Found");
            }
        }
    }
}
