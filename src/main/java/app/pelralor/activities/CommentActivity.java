/*
 * Lets the user rate and comment on a caller passed in as a CallerInfo extra, then posts the
 * comment and stores the result locally. onCreate fills two spinners, each with a prompt at
 * position 0, and onItemSelected turns the chosen positions into the strings selectedCategory and
 * selectedReason. onCommentSaveClick checks the input, builds a Comment and runs CommentPoster on
 * a new thread, which reports back through messageHandler. When posting succeeds, messageHandler
 * starts a NumberLookupTask whose replies go through activityHandler to handleResult. handleResult
 * saves the entry in CallScoreStore and returns the CallerInfo to the caller with RESULT_OK.
 */
package app.pelralor.activities;

import util.Prefs;

import model.CallerInfo;
import model.Comment;
import model.LookupRequest;

import app.pelralor.loader.NumberLookupTask;
import app.pelralor.loader.CommentPoster;

import util.ContextLocalizer;

import app.resources.ArrayIds;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StyleIds;

import app.database.CallScoreStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommentActivity extends Activity implements AdapterView.OnItemSelectedListener {

  Spinner categorySpinner;
  Spinner reasonSpinner;
  private AutoCompleteTextView commentField;
  private String selectedCategory;
  private String selectedReason;
  private String phoneNumber;
  private String pushToken;
  private LookupRequest entry;
  private ProgressDialog progressDialog;
  private CallerInfo callerInfo;
  private String nickname;
  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * On API 33 and above, asks for the notification permission only if it is not already granted.
   * Request code 1001 is the value onRequestPermissionsResult checks for. Below API 33 nothing
   * happens.
   */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= 33) {
      if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") ==
          PackageManager.PERMISSION_GRANTED) {
        Log.d("FCM", "Permission already granted");
      } else {
        ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.POST_NOTIFICATIONS");
        ActivityCompat.requestPermissions(
          this,
          new String[] { "android.permission.POST_NOTIFICATIONS" },
          1001
        );
        Log.d("FCM", "Permission requested");
      }
    }
  }

  /**
   * Every resource lookup in this activity, including the strings read through getResources(),
   * goes through the context returned by ContextLocalizer.wrap.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ContextLocalizer.wrap(newBase));
  }

  /**
   * Handles the NumberLookupTask replies that activityHandler forwards, keyed on arg1: 0 shows a
   * progress dialog, 1 saves the result and closes the activity, 2 only dismisses the dialog.
   */
  public void handleResult(Message message) {
    switch (message.arg1) {
      case 0:
        progressDialog =
          ProgressDialog.show(
            CommentActivity.this,
            getResources().getText(StringIds.progressTitle),
            getResources().getText(StringIds.progressMessage),
            true
          );
        return;
      case 1:
        // Case 1 expects message.obj to be the CallerInfo from the lookup.
        progressDialog.dismiss();
        CallerInfo result = (CallerInfo) message.obj;
        // store the rating locally and hand the entry back
        entry = result.toRequest();
        (scoreStore = new CallScoreStore(this)).insertScore(entry);
        entry.commented = 1;
        // The score is the category spinner position. For example, choosing the third real
        // category gives position 3, so "3" becomes 3.
        entry.score = Integer.valueOf(selectedCategory);
        scoreStore.insertLocalEntry(entry);
        // The activity that started this screen gets the refreshed CallerInfo under the same extra
        // key onCreate reads.
        Intent intent = new Intent(this, Anrufliste.class);
        intent.putExtra("app.pelralor.entry", result);
        setResult(RESULT_OK, intent);
        finish();
        return;
      case 2:
        progressDialog.dismiss();
        return;
    }
    return;
  }

  /**
   * Receives CommentPoster progress on the main thread, using the same arg1 codes as handleResult.
   * This handler holds an implicit reference to the activity.
   */
  final Handler messageHandler = new Handler() {

    public void handleMessage(Message message) {
      switch (message.arg1) {
        case 0:
          progressDialog =
            ProgressDialog.show(
              CommentActivity.this,
              getResources().getText(StringIds.progressTitle),
              getResources().getText(StringIds.progressMessage),
              true
            );
          return;
        case 1:
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }

            // After a successful post, a fresh lookup is run for the same caller. Its results go
            // to activityHandler, not to this handler.
            new Thread(
              new NumberLookupTask(
                callerInfo.toRequest(),
                activityHandler,
                true,
                CommentActivity.this
              )
            )
              .start();
          } catch (Exception e) {}
          return;
        // Posting failed: shows an error dialog and re-enables the submit button that
        // onCommentSaveClick disabled, so the user can try again.
        case 2:
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            AlertDialog ad = new AlertDialog.Builder(CommentActivity.this).create();
            ad.setTitle(getResources().getText(StringIds.errorTitle));
            ad.setMessage(getResources().getText(StringIds.errorMessage));
            ad.setButton(
              getResources().getText(StringIds.okButton),
              new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }
            );

            ad.show();
            Button submitBtn = (Button) findViewById(IdRes.submitButton);
            submitBtn.setEnabled(true);
          } catch (Exception e) {}
          return;
      }
      return;
    }
  };

  /**
   * Built while the activity is constructed. It is passed to NumberLookupTask, and its messages
   * end up in handleResult.
   */
  final ActivityHandler activityHandler = new ActivityHandler(this);

  /**
   * Holds the activity only weakly, so a late reply does not keep a destroyed activity alive.
   * Messages that arrive after the activity is collected are dropped.
   */
  static class ActivityHandler extends Handler {

    private final WeakReference<CommentActivity> activityRef;

    ActivityHandler(CommentActivity activity) {
      activityRef = new WeakReference<CommentActivity>(activity);
    }

    public void handleMessage(Message message) {
      CommentActivity activity = activityRef.get();
      if (activity != null) {
        activity.handleResult(message);
      }
    }
  };
  private CallScoreStore scoreStore;

  /**
   * Only request code 10, which onConnectLoginClick starts, is handled. Whether the login worked
   * is judged by a non-empty stored email, not by resultCode.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 10:
        this.setVisible(true);
        String username = Prefs.getString(
          getApplicationContext(),
          "__USERNAME__",
          "androidapp"
        );
        String useremail = Prefs.getString(
          getApplicationContext(),
          "__USEREMAIL__",
          ""
        );

        // An empty stored email means the login did not produce an account and leads to the
        // failure dialog. A non-empty email fills the nickname field with the stored username,
        // whose default is "androidapp".
        if (useremail.compareTo("") != 0) {

          TextView opStatus = (TextView) findViewById(IdRes.opStatus);

          String userid = Prefs.getString(
            getApplicationContext(),
            "__USERID__",
            ""
          );
          if (userid.compareTo("") != 0) {
            opStatus.setText(getResources().getText(StringIds.loggedInStatus));
          }
          EditText nickname = (EditText) findViewById(IdRes.nickname);
          nickname.setText(username);
          AlertDialog ad = new AlertDialog.Builder(this).create();
          ad.setTitle(getResources().getText(StringIds.loginSuccessTitle));
          ad.setMessage(
            getResources().getText(StringIds.loginSuccessMessage) +
            "\n\n" +
            getResources().getText(StringIds.emailLabel) +
            ": " +
            useremail +
            "\n" +
            getResources().getText(StringIds.usernameLabel) +
            ": " +
            username
          );
          ad.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getResources().getText(StringIds.okButton),
            new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Calls onStart directly once the dialog is dismissed. The failure branch below
                // does the same.
                onStart();
              }
            }
          );

          ad.show();
        } else {
          AlertDialog ad = new AlertDialog.Builder(this).create();
          ad.setTitle("Login Failed!");
          ad.setMessage("Not sure why... try to do it again");
          ad.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getResources().getText(StringIds.okButton),
            new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onStart();
              }
            }
          );

          ad.show();
        }
        break;
    }
  }

  /**
   * Leaves without posting and reports RESULT_CANCELED with an empty intent.
   */
  public void onBackClicked(View v) {
    Intent result = new Intent();
    this.setResult(RESULT_CANCELED, result);
    this.finish();
  }

  /**
   * Checks the form, builds a Comment from the fields and spinner choices, and posts it on a
   * background thread. Any failed check marks the offending view and returns before the submit
   * button is disabled.
   */
  public void onCommentSaveClick(View v) {
    Comment newcomment = new Comment();
    // "0" is the position of the prompt row that onCreate inserts, so it means nothing has been
    // chosen yet.
    if (selectedCategory.compareTo("0") == 0) {
      TextView errorText = (TextView) categorySpinner.getSelectedView();
      errorText.setError(
        Html.fromHtml("<font color='red'>" + getResources().getText(StringIds.selectionRequired) + "</font>")
      );
      return;
    }
    if (selectedReason.compareTo("0") == 0) {
      TextView errorText = (TextView) reasonSpinner.getSelectedView();
      errorText.setError(
        Html.fromHtml("<font color='red'>" + getResources().getText(StringIds.selectionRequired) + "</font>")
      );
      return;
    }
    String value = null;

    EditText descText = (EditText) findViewById(IdRes.comment);
    value = descText.getText().toString();
    // An empty comment is allowed, but a one-character comment is rejected.
    if (value.length() > 0 && value.length() < 2) {
      descText.setError(
        Html.fromHtml(
          "<font color='red'>" +
          getResources().getText(StringIds.commentTooShort) +
          "</font>"
        )
      );
      return;
    }
    newcomment.setText(value);

    EditText phoneField = (EditText) findViewById(IdRes.phoneNumber);
    value = phoneField.getText().toString();
    // The phone field may be empty or have at least 10 characters. For example, "12345" is
    // rejected, while "" passes and is stored as the caller name.
    if (value.length() > 0 && value.length() < 10) {
      phoneField.setError(
        Html.fromHtml(
          "<font color='red'>" +
          getResources().getText(StringIds.phoneNumberTooShort) +
          "</font>"
        )
      );
      return;
    }
    newcomment.setCallerName(value);

    EditText nickname = (EditText) findViewById(IdRes.nickname);
    value = nickname.getText().toString();

    // A typed nickname replaces the stored one only if it is longer than 2 characters and
    // different. Otherwise, for example with "Al", the nickname loaded in onCreate is used, whose
    // default is "Android".
    if (value.length() > 2 && value.compareTo(this.nickname) != 0) {
      Prefs.putString(this, "__NICKNAME__", value);
    } else {
      value = this.nickname;
    }
    newcomment.setComplainTypeId(selectedReason);
    newcomment.setUserScore(selectedCategory);
    newcomment.setUserName(value);

    // disable submit button
    Button submitBtn = (Button) findViewById(IdRes.submitButton);
    // Disabled so repeated taps do not post twice. Only the failure path in messageHandler enables
    // it again.
    submitBtn.setEnabled(false);


    Bundle params = new Bundle();
    // A category id of 0 is logged as a new rating with value 0.4. Any other id is logged as a
    // rating of an existing entry with value 0.1. parseInt throws if the id is not numeric.
    if (Integer.parseInt(callerInfo.getCategoryId()) == 0) {
      params.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
      params.putString(FirebaseAnalytics.Param.ITEM_NAME, "comment_new");
      params.putDouble(FirebaseAnalytics.Param.VALUE, 0.4);
    } else {
      params.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
      params.putString(FirebaseAnalytics.Param.ITEM_NAME, "comment_existing");
      params.putDouble(FirebaseAnalytics.Param.VALUE, 0.1);
    }
    params.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
    mFirebaseAnalytics.logEvent("rating_new", params);
    // pushToken may still be null here, because onCreate fetches it asynchronously.
    new Thread(
      new CommentPoster(
        newcomment,
        phoneNumber,
        messageHandler,
        CommentActivity.this,
        pushToken
      )
    )
      .start();
  }

  /**
   * Starts sign-in with request code 10, which onActivityResult handles.
   */
  public void onConnectLoginClick(View v) {
    Intent i = new Intent(this, SignInActivity.class);
    startActivityForResult(i, 10);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(StyleIds.themeStyle);
    setContentView(LayoutIds.commentActivity);

    Bundle bundle = getIntent().getExtras();
    // Views, spinners and listeners are wired only when the entry extra is present. Otherwise
    // callerInfo stays null.
    if (bundle != null && bundle.containsKey("app.pelralor.entry")) {

      callerInfo = (CallerInfo) bundle.getSerializable("app.pelralor.entry");
      try {
        this.phoneNumber = callerInfo.getNumber();
      } catch (Exception e) {}
      // Both spinners use the resource arrays with a prompt inserted at position 0. So positions 1
      // and up match array indices 0 and up, which onItemSelected relies on.
      categorySpinner = (Spinner) findViewById(IdRes.categorySpinner);

      // Array of choices
      CharSequence[] res = getResources().getTextArray(ArrayIds.categories);

      List<CharSequence> list = new ArrayList<CharSequence>(
        Arrays.asList(res)
      );
      list.add(0, getResources().getString(StringIds.categoryPrompt));

      ArrayAdapter<CharSequence> commentAdapter = new ArrayAdapter<CharSequence>(
        this,
        android.R.layout.simple_spinner_item,
        list
      );
      commentAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item
      );
      categorySpinner.setAdapter(commentAdapter);

      reasonSpinner = (Spinner) findViewById(IdRes.reasonSpinner);

      // Array of choices
      res = getResources().getTextArray(ArrayIds.reasons);

      list = new ArrayList<CharSequence>(Arrays.asList(res));
      list.add(0, getResources().getString(StringIds.reasonPrompt));

      commentAdapter = new ArrayAdapter<CharSequence>(this,
        android.R.layout.simple_spinner_item,
        list
      );
      commentAdapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item
      );
      reasonSpinner.setAdapter(commentAdapter);

      categorySpinner.setOnItemSelectedListener(this);
      // These ids replace the layout ids so that onItemSelected can tell the two spinners apart
      // with 1 and 2.
      categorySpinner.setId(1);

      reasonSpinner.setOnItemSelectedListener(this);
      reasonSpinner.setId(2);

      TextView callerName = (TextView) findViewById(IdRes.callerName);
      callerName.setText(callerInfo.getName());

      // get nickname
      String nickname = Prefs.getString(getApplicationContext(),
        "__NICKNAME__",
        "Android"
      );
      String username = Prefs.getString(getApplicationContext(),
        "__USERNAME__",
        "Android"
      );
      // The nickname field shows the stored nickname first, falls back to the username, and stays
      // as laid out if both are still "Android".
      if (nickname.compareTo("Android") != 0) {
        EditText naField = (EditText) findViewById(IdRes.nickname);
        naField.setText(nickname);
      } else if (username.compareTo("Android") != 0) {
        EditText naField = (EditText) findViewById(IdRes.nickname);
        naField.setText(username);
      }
      this.nickname = nickname;

      // Offers the caller's number as the only autocomplete suggestion, and only when the number
      // is non-empty.
      if (
        callerInfo.getNumber() != null &&
        callerInfo.getNumber().compareTo("") != 0
      ) {
        commentField = (AutoCompleteTextView) findViewById(IdRes.comment);
        String[] suggestions = new String[] { callerInfo.getNumber() };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
          this,
          android.R.layout.simple_list_item_1,
          suggestions
        );
        commentField.setAdapter(adapter);
      }

      // Touching the background hides the soft keyboard. Returning false lets the touch carry on
      // as usual. getCurrentFocus() can be null, and the resulting exception is caught.
      findViewById(IdRes.rootLayout).setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          InputMethodManager imm = (InputMethodManager) getSystemService(
            INPUT_METHOD_SERVICE
          );
          if (imm != null) {
            try {
              imm.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(),
                0
              );
            } catch (NullPointerException e) {}
          }
          return false;
        }
      });
      TextView opStatus;
      opStatus = (TextView) findViewById(IdRes.opStatus);

      String userid = Prefs.getString(getApplicationContext(),
        "__USERID__",
        "0"
      );
      // Here a missing user id defaults to "0", while onActivityResult tests the same key against
      // "".
      if (userid.compareTo("0") != 0) {
        opStatus.setText(getResources().getText(StringIds.loggedInStatus));
      }
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      // Boolean.valueOf is true only for "true" in any letter case, so any other stored value
      // turns push off. The preference is read through Anrufliste.appContext.
      Boolean allow_pushmessage = Boolean.valueOf(
        Prefs.getString(
          Anrufliste.appContext,
          "send_pushmessage",
          "true"
        )
      );
      if (allow_pushmessage && pushToken == null) {
        // The token arrives asynchronously and is kept only if the task succeeded. A failure
        // leaves pushToken null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
          if (!task.isSuccessful()) {
            return;
          }

          // Get new FCM registration token
          pushToken = task.getResult();

          Log.d("FCM", "Token received");
        });
        requestNotificationPermission();
      }
    }
  }

  /**
   * Closes the store only if handleResult created it. Exceptions during close are ignored.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      if (scoreStore != null) {
        scoreStore.close();
      }
    } catch (Exception e) {}
  }

  /**
   * For the category spinner, position 0 shows the empty score image. Position n loads the
   * drawable named by scoreImages[n - 1], found by name at runtime. The position is stored as a
   * string, for example 2 becomes "2".
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    if (parent.getId() == 1) {
      String[] scoreArray = getResources().getStringArray(ArrayIds.scoreImages);
      ImageView scoreImage = (ImageView) findViewById(IdRes.scoreImage);
      if (pos == 0) {
        scoreImage.setImageDrawable(
          getResources().getDrawable(DrawableRes.scoreNone)
        );
      } else {
        scoreImage.setImageDrawable(
          getResources().getDrawable(
            getResources()
              .getIdentifier(
                scoreArray[pos - 1],
                "drawable",
                getPackageName()
              )
          )
        );
      }

      this.selectedCategory = Integer.toString(pos);
    } else if (parent.getId() == 2) {
      this.selectedReason = Integer.toString(pos);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing.
  }

  /**
   * Only logs the outcome of request 1001. An empty grantResults array, which can happen when the
   * request is interrupted, counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1001) { // Request code from earlier
      if (
        grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED
      ) {
        Log.d("FCM", "Permission granted");
      } else {
        Log.d("FCM", "Permission denied");
      }
    }
  }

  /**
   * Saves the current CallerInfo in the state bundle under the key "entry".
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("entry", callerInfo);
    super.onSaveInstanceState(outState);
  }
}
