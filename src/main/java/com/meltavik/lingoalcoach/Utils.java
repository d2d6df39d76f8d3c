/*
 * Gathers static helpers used across the app: reading assets and copying or unzipping files,
 * screen and view geometry, the custom action-bar row with its title and logo views, build-variant
 * flags, lemma string parsing, toasts, slide animations, and network calls that post JSON or
 * download a script and run it in a web view. Many helpers read PolyApplication.currentActivity,
 * so they need a current activity when called. Calls into JavaScript are posted to
 * PolyApplication.mainNativeToJS.handler rather than run on the caller's thread. The toast helpers
 * share two static fields so that only one toast is shown at a time.
 */
package com.meltavik.lingoalcoach;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper functions called from the application
 */

@SuppressWarnings("SameParameterValue")
public class Utils {
  public static boolean internalBuild() {
    return false;
  }

  static {
    // The right-to-left language codes are assigned here, ahead of the field's declaration, which
    // Java permits for plain assignment; the set is wrapped as unmodifiable so isTextRTL can share
    // it without copying.
    Set<String> set = new HashSet<>();
    set.add("ar");
    set.add("dv");
    set.add("fa");
    set.add("ha");
    set.add("he");
    set.add("iw"); // Hebrew (deprecated 2-letter code)
    set.add("ji"); // Yiddish (deprecated 2-letter code)
    set.add("ps");
    set.add("ur");
    set.add("yi");
    RTL = Collections.unmodifiableSet(set);
  }

  private static final Set<String> RTL;

  /**
   * Joins the asset's lines with "\n" and drops the final line terminator, so "a\nb\n" comes back
   * as "a\nb". An empty asset or any failure to open or read it yields "", after the stack trace
   * is printed.
   */
  public static String readAsset(AssetManager assets, String filename) {
    String text = "";
    InputStream is = null;
    BufferedReader br = null;

    try {
      String line;

      is = assets.open(filename);
      br = new BufferedReader(new InputStreamReader(is));

      text = br.readLine();
      if (text == null) {
        text = "";
      }
      while ((line = br.readLine()) != null) {
        text += "\n" + line;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignored) {
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignored) {
        }
      }
    }

    return text;
  }

  /**
   * Copies the stream in 1024-byte chunks into destPath, replacing any existing file. The input
   * stream is not closed here, so the caller keeps ownership of it; failures are printed and then
   * rethrown.
   */
  public static void writeToFile(InputStream in, String destPath) throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(destPath))) {
      byte[] buf = new byte[1024];
      int len;

      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Copies from source to destination. If destination doesn't exists it's created
   */
  public static void copyFile(File sourceFile, File destinationFile) throws IOException {
    if (!destinationFile.getParentFile().exists()) {
      destinationFile.getParentFile().mkdirs();
    }

    if (!destinationFile.exists()) {
      destinationFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      // FileOutputStream truncates the destination, so an older longer file leaves no trailing
      // bytes; transferFrom then copies source.size() bytes starting at position 0.
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destinationFile).getChannel();
      destination.transferFrom(source, 0, source.size());
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }


  /** A broken archive or a failed write is thrown to the caller, which then offers no book. */
  public static void unzip(String zipFile) throws IOException {
    try {
      File f = new File(zipFile);
      // The target folder is the zip path minus its last component, joined back with trailing
      // separators, so "/data/x/book.zip" splits into "", "data", "x", "book.zip" and gives
      // "/data/x/".
      String[] zipFileEntryList = zipFile.split(File.separator);
      String dirTo = "";

      for (int i = 0; i < zipFileEntryList.length - 1; i++) {
        dirTo += zipFileEntryList[i] + File.separator;
      }

      Log.d("ExtractZipFilePlugin", f.exists() ? "exists" : "not exists");
      try (ZipFile zip = new ZipFile(f)) {
        // With no separator in the path, dirTo stays "" and entries resolve against the current
        // directory, which the "." base then checks them against.
        File baseDir = new File(dirTo.isEmpty() ? "." : dirTo);

        for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
          ZipEntry entry = (ZipEntry) e.nextElement();

          Log.d("ExtractZipFilePlugin", entry.getName());

          InputStream zin = new BufferedInputStream(zip.getInputStream(entry));

          int size;
          byte[] buffer = new byte[102222];
          // The entry name is appended to dirTo as given, so a name such as "../a" can point
          // outside the folder; the canonical check below is what keeps such entries out.
          String filePath = dirTo + entry.getName();
          File file = new File(filePath);

          // Entries whose canonical path leaves the target folder are logged and skipped rather
          // than failing the whole archive.
          if (!isInsideDir(baseDir, file)) {
            Log.e("ExtractZipFilePlugin", "Skipping entry outside target folder: " + entry.getName());
            zin.close();
            continue;
          }

          if (entry.isDirectory()) {
            file.mkdirs();
          } else {
            // Files can appear before any directory entry for their folder, so missing parent
            // folders are created here.
            File parent = file.getParentFile();
            if (!parent.exists()) {
              parent.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 102222);
            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
              bos.write(buffer, 0, size);
            }

            bos.flush();
            bos.close();
            zin.close();
          }
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Compares canonical paths, which resolve ".." and symlinks. The separator added to the prefix
   * stops a sibling such as "/data/xy" from passing as inside "/data/x"; the folder itself also
   * counts as inside.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  public static String getDocumentDir() {
    return PolyApplication.currentActivity.getFilesDir().getAbsolutePath();
  }

  /**
   * Scales by the current activity's display density and rounds, e.g. 3 dp at density 2.75 gives
   * 8.25, which rounds to 8 px; pxToDp divides the same way.
   */
  public static int dpToPx(int dp) {
    return Math.round(dp * PolyApplication.currentActivity.getResources().getDisplayMetrics().density);
  }

  public static int pxToDp(int px) {
    return Math.round(px / PolyApplication.currentActivity.getResources().getDisplayMetrics().density);
  }

  /**
   * Takes the navigation bar's size as the gap between the real display size and the size
   * available to the app. For example, a real size of 1080x2340 with 1080x2210 usable gives (1080,
   * 130). The width is checked first, so a side bar wins when both sides differ, and (0, 0) means
   * no gap.
   */
  public static Point getNavigationBarSize() {
    Point appUsableSize = getAppUsableScreenSize();
    Point realScreenSize = getRealScreenSize();

    // navigation bar on the right
    if (appUsableSize.x < realScreenSize.x) {
      return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
    }

    // navigation bar at the bottom
    if (appUsableSize.y < realScreenSize.y) {
      return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
    }

    // navigation bar is not present
    return new Point();
  }

  public static Point getAppUsableScreenSize() {
    WindowManager windowManager = (WindowManager) PolyApplication.currentActivity.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  public static Point getRealScreenSize() {
    WindowManager windowManager = (WindowManager) PolyApplication.currentActivity.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    return size;
  }

  /**
   * Converts the current width from pixels to dp, so the result follows the current orientation; a
   * phone 411 dp wide counts as small in portrait but may not in landscape.
   */
  public static boolean isSmallScreen() {
    DisplayMetrics metrics = PolyApplication.currentActivity.getResources().getDisplayMetrics();
    float w = metrics.widthPixels / metrics.density;

    return w < 550;
  }

  /**
   * Turns a point inside the view into screen coordinates. On devices that report the same system
   * feature isChromebook checks, the content view's own screen origin is subtracted, so the result
   * is relative to the activity content rather than the whole screen.
   */
  public static Point fromViewToScreen(View view, Point pos) {
    int[] scr = {0, 0};
    view.getLocationOnScreen(scr);

    if (PolyApplication.currentActivity != null && PolyApplication.currentActivity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
      View androidView = PolyApplication.currentActivity.findViewById(android.R.id.content);
      int[] scrA = {0, 0};
      androidView.getLocationOnScreen(scrA);
      scr[0] -= scrA[0];
      scr[1] -= scrA[1];
    }

    return new Point(scr[0] + pos.x, scr[1] + pos.y);
  }

  /**
   * Resolves the theme's action bar height attribute into pixels; a theme without that attribute
   * gives 0.
   */
  public static int getActionBarSize(Activity activity) {
    TypedValue tv = new TypedValue();

    int actionBarHeight = 0;
    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
    }
    return actionBarHeight;
  }

  public static boolean viewContains(View view, int screenX, int screenY) {
    return viewContains(view, screenX, screenY, 0);
  }

  /**
   * The tolerance widens the view's box on every side, e.g. a view at x 100 with width 50 and
   * tolerance 10 accepts screenX from 90 to 160; the edges count as inside.
   */
  public static boolean viewContains(View view, int screenX, int screenY, int tolerance) {
    int[] xy = {0, 0};
    view.getLocationOnScreen(xy);
    int left = xy[0];
    int top = xy[1];
    int vw = view.getWidth();
    int vh = view.getHeight();

    return screenX + tolerance >= left && screenX <= left + vw + tolerance && screenY + tolerance >= top && screenY <= top + vh + tolerance;
  }

  public static boolean isChromebook() {
    return PolyApplication.currentActivity != null && PolyApplication.currentActivity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
  }


  /**
   * Builds a one-button dialog on the current activity, whose OK button only dismisses it; the
   * current activity must still be alive for show to succeed.
   */
  public static void simpleAlert(String msg) {
    AlertDialog alertDialog = new AlertDialog.Builder(PolyApplication.currentActivity).create();
    alertDialog.setMessage(msg);
    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, PolyApplication.currentActivity.getResources().getString(R.string.Button_OK),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    alertDialog.show();
  }

  public static boolean isLandscape() {
    return PolyApplication.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Replaces whatever custom view the action bar had with a new horizontal row that fills its
   * width. The title, extra tagged views and language logo are added to this row. Returns null
   * when the activity has no support action bar.
   */
  public static LinearLayout addLinearLayout(AppCompatActivity activity) {
    ActionBar actionBar = activity.getSupportActionBar();

    if (actionBar == null) {
      return null;
    }

    actionBar.setDisplayShowCustomEnabled(true);
    LinearLayout hlayout = new LinearLayout(activity);
    hlayout.setOrientation(LinearLayout.HORIZONTAL);
    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(hlayout, layoutParams);

    return hlayout;
  }

  public static TextView addTitleView(AppCompatActivity activity, String title) {
    return addTitleView(activity, title, "actionBarTitleView", 0, 0, 0);
  }

  /**
   * Finds or creates a TextView in the action bar row by tag and updates its text and colors. The
   * default tag "actionBarTitleView" gets weight 1 so it takes the remaining width; any other tag
   * gets weight 0 and an 8 dp left margin. A null title is shown as empty.
   */
  public static TextView addTitleView(AppCompatActivity activity, String title, String tag, int bgColor, int textColor, int drawableId) {
    TextView textView = null;

    if (title == null) {
      title = "";
    }

    ActionBar actionBar = activity.getSupportActionBar();

    if (actionBar == null) {
      return null;
    }

    // If the current custom view is not the row, a new row is installed first, so the cast below
    // cannot fail on a foreign view.
    if (!(actionBar.getCustomView() instanceof LinearLayout)) {
      addLinearLayout(activity);
    }

    LinearLayout linearLayout = (LinearLayout) actionBar.getCustomView();
    TextView titleView = null;

    // For a view with another tag, the title is taken out here and appended again at the end, so
    // extra views sit before the title and the title keeps the last slot.
    if (!tag.equals("actionBarTitleView")) {
      titleView = linearLayout.findViewWithTag("actionBarTitleView");

      if (titleView != null) {
        linearLayout.removeView(titleView);
      }
    }

    textView = linearLayout.findViewWithTag(tag);

    if (textView == null) {
      textView = new TextView(activity);
      textView.setTag(tag);
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setTypeface(null, Typeface.BOLD);
      int hmargin = dpToPx(3);
      textView.setPadding(hmargin, 0, hmargin, 0);
      textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
      linearLayout.addView(textView);
      LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

      if (tag.equals("actionBarTitleView")) {
        aLayoutParams.weight = 1;
      } else {
        aLayoutParams.weight = 0;
        aLayoutParams.leftMargin = dpToPx(8);
      }

      textView.setLayoutParams(aLayoutParams);
    }

    textView.setText(title);

    // A textColor of 0 means use the default: black for player builds that are not Finn, white
    // otherwise.
    if (textColor == 0) {
      textColor = isPlayer() && !isFinn() ? Color.BLACK : Color.WHITE;
    }

    textView.setTextColor(textColor);

    if (bgColor == 0) {
      bgColor = 0;
    }

    // A nonzero drawable resource takes precedence over bgColor as the background.
    if (drawableId != 0) {
      Drawable drawable = activity.getResources().getDrawable(drawableId);
      textView.setBackground(drawable);
    } else {
      textView.setBackgroundColor(bgColor);
    }

    if (titleView != null) {
      linearLayout.addView(titleView);
    }

    return textView;
  }

  public static String language = "";

  /**
   * Puts the logo image at index 0 of the action bar row, creating it once and reusing it through
   * its tag.
   */
  public static ImageView addLanguageLogo(AppCompatActivity activity, Drawable drawable) {
    ActionBar actionBar = activity.getSupportActionBar();

    if (actionBar == null) {
      return null;
    }

    if (!(actionBar.getCustomView() instanceof LinearLayout)) {
      addLinearLayout(activity);
    }

    LinearLayout linearLayout = (LinearLayout) actionBar.getCustomView();
    ImageView imageView = linearLayout.findViewWithTag("actionBarLogoView");

    if (imageView == null) {
      imageView = new ImageView(activity);
      linearLayout.addView(imageView, 0);
      imageView.setTag("actionBarLogoView");
      // The layout params only exist after addView, which generates defaults for the row, so the
      // 100-pixel width is set after the view is added.
      ViewGroup.LayoutParams aLayoutParams = imageView.getLayoutParams();
      ((LinearLayout.LayoutParams) aLayoutParams).width = 100;
    }

    imageView.setImageDrawable(drawable);
    return imageView;
  }

  public static void removeLanguageLogo(AppCompatActivity activity) {
    ActionBar actionBar = activity.getSupportActionBar();

    if (actionBar == null) {
      return;
    }

    LinearLayout linearLayout = (LinearLayout) actionBar.getCustomView();

    if (linearLayout == null) {
      return;
    }

    ImageView imageView = linearLayout.findViewWithTag("actionBarLogoView");
    linearLayout.removeView(imageView);
  }

  /**
   * Escapes a string for use inside a quoted JavaScript literal: backslashes first, so later
   * escapes are not doubled, then both quote kinds, CR, LF and the two Unicode line separators.
   * For example, it's becomes it\'s; null or empty gives "".
   */
  public static String escape(String s) {
    if (s == null || s.length() == 0) {
      return "";
    } else {
      return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
  }

  /**
   * Upper-cases only the first character and leaves the rest as is, e.g. "acme" gives "Acme"; null
   * or empty gives "".
   */
  public static String capitalize(String s) {
    if (s == null || s.length() == 0) return "";

    char first = s.charAt(0);
    if (Character.isUpperCase(first)) return s;
    return Character.toUpperCase(first) + s.substring(1);
  }

  /**
   * Avoids repeating the maker when the model already starts with it. For example, maker "acme"
   * with model "acme X1" gives "Acme X1", and with model "X1" it gives "Acme X1" too. The prefix
   * check is case-sensitive.
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;

    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    }

    return capitalize(manufacturer) + " " + model;
  }

  /**
   * The web view is detached from its parent before destroy so the layout holds no destroyed view;
   * null is ignored.
   */
  public static void destroyWebView(WebView wv) {
    if (wv == null) {
      return;
    }

    ViewGroup parentViewGroup = (ViewGroup) wv.getParent();

    if (parentViewGroup != null) {
      parentViewGroup.removeView(wv);
    }

    wv.removeAllViews();
    wv.destroy();
  }

  /**
   * Looks up a string resource by its name in the app package. An unknown name makes getIdentifier
   * return 0, and getString then throws Resources.NotFoundException.
   */
  public static String getStringResourceByName(String name) {
    String packageName = PolyApplication.currentActivity.getPackageName();
    int resId = PolyApplication.currentActivity.getResources().getIdentifier(name, "string", packageName);
    return PolyApplication.currentActivity.getString(resId);
  }

  /**
   * The constant array does contain "comm", so the first test is true and the result is the device
   * language if it contains one of the listed codes, else "en". For example, "sv" stays "sv" and
   * "pt" becomes "en".
   */
  public static String getLocalizedLang() {
    String loc = Locale.getDefault().getLanguage();
    String[] sprakkraftDictionaries = {"sprakkraft", "comm", "lrc", "poc", "rcUkrainians"};
    String[] sprakkraftSupportedLangs = {"en", "ar", "de", "es", "fr", "it", "ru", "sv", "uk"};

    return Stream.of(sprakkraftDictionaries).parallel()
        .anyMatch("comm"::contains) ? (Stream.of(sprakkraftSupportedLangs).parallel().anyMatch(loc::contains)) ? loc : "en" : loc;
  }

  /**
   * These flags fix the build variant as constants. With the values shown, isComm is the only true
   * brand flag, so isSprakkraft, isLingvis, isUkrainians, isPlayer, isFinn, isSwiss and isDark all
   * return false.
   */
  public static boolean isInternalPoc() {
    return false;
  }

  public static boolean isPoc() {
    return false;
  }

  public static boolean isComm() {
    return true;
  }

  public static boolean isSprakkraft() {
    return isUkrainians();
  }

  public static boolean isUkrainians() {
    return false;
  }

  public static boolean isFinn() {
    return false;
  }

  public static boolean isLingvis() {return isUkrainians();}

  public static boolean isDark() {
    return isSwiss() || isFinn();
  }

  public static boolean isSwiss() {
    return false;
  }

  /**
   * Passing true asks whether the current activity is the web browser screen. Passing false asks
   * whether it is any browser-based screen not running the modern core.
   */
  public static boolean isInBrowser(boolean isWebBrowser) {
    if (isWebBrowser) {
      return PolyApplication.currentActivity instanceof BrowserActivity;
    } else {
      return PolyApplication.currentActivity instanceof BrowserBaseActivity && !isModernCore();
    }
  }

  /**
   * The modern core counts as active when a home or player activity is on one of the pages from
   * getSdkPages, or whenever the current activity is a WebBrowserActivity.
   */
  public static boolean isModernCore() {
    HTMLBaseActivity activity = PolyApplication.currentActivity;

    if (activity instanceof HomeBaseActivity) {
      String currPage = ((HomeBaseActivity) activity).getCurrPage();

      if (getSdkPages().contains(currPage)) {
        return true;
      }
    } else if (activity instanceof PlayBestActivity) {
      String currPage = ((PlayBestActivity) activity).getCurrPage();

      if (getSdkPages().contains(currPage)) {
        return true;
      }
    }

    if (activity instanceof WebBrowserActivity) {
      return true;
    }

    return false;
  }

  public static boolean isPureYouTube() {
    return true;
  }

  public static boolean isPlayer() {
    return false;
  }

  public static boolean isNewArticles() {
    return true;
  }

  public static boolean isArticleInBrowser() {
    return true;
  }

  public static boolean isDebugAutoreload() {
    return false;
  }

  /**
   * Picks one of three hosts from the autoreload and Finn flags; with the flags shown, it returns
   * the non-Finn partner host.
   */
  public static String getServerHost() {
    return isDebugAutoreload() ? "http://192.168.1.138:8043/" : !isFinn() ? "https://literacy-partner.example/" : "https://nordic-partner.example/";
  }

  public static boolean isHboEnabled() {
    return false;
  }

  public static boolean isGrammarEnabled() {
    return true;
  }

  /**
   * Branches are tried in order, player first, then the brand flags, so with the flags shown this
   * resolves to DisplayName_Comm; appShortName follows the same order and gives ShortName_Comm.
   */
  public static String appDisplayName() {
    int resourceId = isPlayer() ? isSwiss() ? R.string.DisplayName_SwissPlayer
        : (isFinn() ? R.string.DisplayName_FinnPlayer : R.string.DisplayName_Player)
        : isSprakkraft() ? R.string.DisplayName_Sprakkraft
        : isComm() ? R.string.DisplayName_Comm
        : isUkrainians() ? R.string.DisplayName_RCUkrainians
        : R.string.DisplayName_Lingoal;

    return PolyApplication.currentActivity.getResources().getString(resourceId);
  }

  public static String appShortName() {
    int resourceId = isPlayer() ? isSwiss() ? R.string.ShortName_SwissPlayer
        : (isFinn() ? R.string.ShortName_FinnPlayer : R.string.ShortName_Player)
        : isSprakkraft() ? R.string.ShortName_Sprakkraft
        : isComm() ? R.string.ShortName_Comm
        : isLingvis() ? R.string.ShortName_RCUkrainians
        : R.string.ShortName_Lingoal;

    return PolyApplication.currentActivity.getResources().getString(resourceId);
  }

  /**
   * With the flags shown, isSwiss and isFinn are false and isComm is true, so the isComm name is
   * returned.
   */
  public static String appFormalName() {
    return isSwiss() ? "Alpine Partner Edition"
        : isFinn() ? "Nordic Partner Language School"
        : isPlayer() && isSprakkraft() ? "Broadcast Partner Player"
        : isSprakkraft() ? "Literacy Partner Tutor"
        : isComm() ? "Example Vendor Coach App"
        : isInternalPoc() ? "Example Vendor App"
        : "Example Vendor App";
  }

  /**
   * Returns the versionName from the package manager, or "" if the package lookup fails.
   */
  public static String getAppVersion(Context context) {
    String versionName = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }

  public static boolean useApptentive() {
    return !isPlayer();
  }

  public static boolean isShareEnabled() {
    return true;
  }

  public static boolean isShareStandard() {
    return isSprakkraft() || isComm();
  }

  public static boolean isCastEnabled() {
    return isPlayer();
  }

  public static boolean isSpotifyEnabled() {
    return isSprakkraft() && !isPlayer();
  }

  public static boolean isSprakStartEnabled() {
    return isSprakkraft() && !isPlayer();
  }

  public static boolean isSprakStartPreviewEnabled() {
    return false;
  }

  /**
   * Returns the part after the backslash in a lemma, first merging "+\" into "\". For example,
   * "a+\b" becomes "a\b" and then "b"; a lemma with no backslash comes back unchanged.
   */
  public static String getSplitLemma(String lemma) {
    if (lemma.contains("+\\")) {
      lemma = lemma.replace("+\\", "\\");
    }

    String[] parts = lemma.split("\\\\");
    return parts.length > 1 ? parts[1] : lemma;
  }

  /**
   * Returns the part before the backslash, cut again at the first "+". For example, "a+x\b" gives
   * "a+x" and then "a"; a lemma with no backslash is returned whole.
   */
  public static String getHeadword(String lemma) {
    if (!lemma.contains("\\")) {
      return lemma;
    }

    String arr[] = lemma.split("\\\\");
    String leftPart = arr[0];
    arr = leftPart.split("\\+");
    leftPart = arr[0];

    return leftPart;
  }

  /**
   * Picks the static home web view of the player or the main home activity, based on isPlayer.
   */
  public static WebView getHomeHost() {
    return isPlayer() ? PlayBestActivity.homeWebView : HomeActivity.homeWebView;
  }

  /**
   * The expression runs later on the mainNativeToJS handler, and the target web view is resolved
   * when it runs, not when it is posted.
   */
  public static void eval(String exp) {
    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.mainNativeToJS.eval(exp, getHomeHost());
      }
    });
  }

  public static void sendEvent(String eventType) {
    sendEvent(eventType, "");
  }

  public static void sendEvent(String eventType, String param) {
    sendEvent(eventType, param, false);
  }

  /**
   * Builds a JavaScript sendEvent call on the main web view. Only param is escaped; eventType goes
   * in as given, with "Verbose" appended when requested. For example, ("open", "a'b", false)
   * produces sendEvent('open', 'a\'b').
   */
  public static void sendEvent(String eventType, String param, boolean publishVerbose) {
    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        PolyApplication.mainNativeToJS.eval(String.format(Locale.US, "window.poly.users.core.sendEvent('%s', '%s')", eventType + (publishVerbose ? "Verbose" : ""), Utils.escape(param)), PolyApplication.mainWebView);
      }
    });
  }

  /**
   * Checks the default locale's language code against the RTL set, so a region such as ar_EG still
   * counts as right to left.
   */
  public static boolean isTextRTL() {
    Locale locale = Locale.getDefault();
    return RTL.contains(locale.getLanguage());
  }

  /**
   * While the toast field is non-null, a toast is on screen and any new request is dropped. It is
   * cleared when the countdown finishes or when the dismiss Runnable runs.
   */
  private static Toast toast;
  private static CountDownTimer toastCountDown;

  public static Runnable showToast(String msg, boolean longDuration, boolean error) {
    return showToast(msg, longDuration, error, false);
  }

  public static Runnable showToast(String msg, boolean longDuration, boolean error, boolean unlimited) {
    return showToast(msg, longDuration, error, unlimited, -1);
  }

  /**
   * With trans set, the message is first localized through window.poly.localize on the handler
   * thread and then shown. The Runnable the inner call returns is discarded, so this variant gives
   * no way to dismiss an unlimited toast.
   */
  public static void showToast(String msg, boolean longDuration, boolean error, boolean unlimited, int backColor, boolean trans) {
    if (trans) {
      PolyApplication.mainNativeToJS.handler.post(new Runnable() {
        @Override
        public void run() {
          String trMsg = PolyApplication.mainNativeToJS.eval(String.format(Locale.US, "window.poly.localize('%s')", Utils.escape(msg)), PolyApplication.mainWebView);
          showToast(trMsg, longDuration, error, unlimited, backColor);
        }
      });
    } else {
      showToast(msg, longDuration, error, unlimited, backColor);
    }
  }

  /**
   * Returns null without showing anything when a toast is already up. A backColor of -1 keeps the
   * layout's own background; any other value gets full alpha forced in, so 0x336699 becomes
   * 0xFF336699.
   */
  public static Runnable showToast(String msg, boolean longDuration, boolean error, boolean unlimited, int backColor) {
    if (toast != null) {
      return null;
    }

    Context context = PolyApplication.currentActivity.getApplicationContext();
    LayoutInflater inflater = PolyApplication.currentActivity.getLayoutInflater();
    View layout = inflater.inflate(R.layout.toast, null);

    TextView text = layout.findViewById(R.id.text);
    text.setText(msg);
    if (error) {
      text.setTextColor(android.graphics.Color.parseColor("#FF0000"));
    }

    LinearLayout toastLayout = layout.findViewById(R.id.toast_layout_root);

    if (backColor != -1) {
      toastLayout.setBackgroundColor((0xFF << 24) | backColor);
    }

    toast = new Toast(context);
    toast.setView(layout);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);

    // Toast lengths are fixed by the platform, so the countdown calls show again on each
    // one-second tick whenever the toast is no longer visible. This keeps it up for 30, 8 or 3
    // seconds.
    int duration = unlimited ? 30000 : longDuration ? 8000 : 3000;
    toastCountDown = new CountDownTimer(duration, 1000) {
      public void onTick(long millisUntilFinished) {
        if (toast != null && !toast.getView().isShown()) {
          toast.show();
        }
      }

      public void onFinish() {
        if (toast != null) {
          toastCountDown.cancel();
          toast.cancel();
          toast = null;
        }
      }
    };

    toast.show();
    toastCountDown.start();

    // Only unlimited toasts get a Runnable, which cancels the timer and toast early; other toasts
    // end by their countdown and get null.
    return !unlimited ? null : new Runnable() {
      public void run() {
        if (toast != null) {
          toastCountDown.cancel();
          toast.cancel();
          toast = null;
        }
      }
    };
  }

  /**
   * Showing resets alpha to 0 and fades the view in to translation 0. The listener is cleared so a
   * pending hide listener cannot set the view to GONE afterward. Hiding slides the view by its
   * height, up or down, fades it out, then sets GONE.
   */
  public static void slideView(View view, boolean up, boolean visible) {
    if (visible) {
      view.setVisibility(View.VISIBLE);
      view.setAlpha(0.0f);
      view.animate().translationY(0).alpha(1.0f).setListener(null);
    } else {
      view.animate().translationY(up ? -view.getHeight() : view.getHeight()).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          super.onAnimationEnd(animator);
          view.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * The two arrays are parallel and must stay in step: each scale is the upper bound for the font
   * class at the same index.
   */
  private static double[] scales = {0.8, 0.9, 1, 1.1, 1.2, 1.35, 1.5, 1.812, 2.136, 2.588, 3.041};
  private static String[] fontClasses = {"poly-fontsize-xs", "poly-fontsize-s", "poly-fontsize-m", "poly-fontsize-l", "poly-fontsize-xl", "poly-fontsize-xxl", "poly-fontsize-xxxl", "poly-fontsize-am", "poly-fontsize-al", "poly-fontsize-axl", "poly-fontsize-axxl"};

  /**
   * Returns the first class whose scale plus a small margin exceeds the system font scale. For
   * example, 1.15 passes 0.8 through 1.1 and stops at 1.2, giving "poly-fontsize-xl"; anything
   * above the last scale also gets the last class.
   */
  public static String getFontClass() {
    double scale = PolyApplication.getAppContext().getResources().getConfiguration().fontScale;
    for (int i = 0; i < scales.length && i < fontClasses.length; i++) {
      if (scales[i] + 0.0005 > scale) {
        return fontClasses[i];
      }
    }

    return fontClasses[fontClasses.length - 1];
  }

  /**
   * Formats in the device locale with the given ISO currency, e.g. 9.99 with "EUR" in a US locale
   * gives "€9.99". A null code gives "-", and an unknown code makes Currency.getInstance throw
   * IllegalArgumentException.
   */
  public static String getLocalPrice(double aPrice, String aPriceCurrencyCode) {
    if (aPriceCurrencyCode == null) {
      return "-";
    }

    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
    format.setCurrency(Currency.getInstance(aPriceCurrencyCode));
    return format.format(aPrice);
  }

  /**
   * Posts obj as JSON with a JWT authorization header on a new single-thread executor, so onOk and
   * onError run on that background thread, not the caller's. On success, the parsed body is stored
   * in out under "result", with an empty body read as "{}". On any failure, including a body that
   * is not a JSON object, the message goes under "error". Nothing is written to out when the
   * matching callback is null.
   */
  public static void httpPost(String url, String token, JSONObject obj, JSONObject out, Runnable onOk, Runnable onError) {
    Executors.newSingleThreadExecutor().execute(new Runnable() {
      @Override
      public void run() {
        URL urlObj = null;
        HttpURLConnection con = null;

        try {
          urlObj = new URL(url);
          con = (HttpURLConnection) urlObj.openConnection();
          con.setRequestMethod("POST");
          con.setRequestProperty("Accept-Charset", "UTF-8");

          con.setDoInput(true);
          con.setDoOutput(true);

          con.setRequestProperty("Authorization", "JWT " + token);
          con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
          con.setRequestProperty("Accept", "application/json");

          OutputStream os = new BufferedOutputStream(con.getOutputStream());
          os.write(obj.toString().getBytes("UTF-8"));
          os.close();

          con.connect();

          InputStream is = new BufferedInputStream(con.getInputStream());
          BufferedReader rd = new BufferedReader(new InputStreamReader(is));
          String line;
          StringBuffer response = new StringBuffer();

          while ((line = rd.readLine()) != null) {
            response.append(line);
          }

          String serverResponse = response.toString();

          if (serverResponse.length() == 0) {
            serverResponse = "{}";
          }

          if (onOk != null) {
            if (out != null) {
              out.put("result", new JSONObject(serverResponse));
            }

            onOk.run();
          }
        } catch (Exception e) {
          System.out.println(e.getMessage());

          if (onError != null) {
            if (out != null) {
              try {
                out.put("error", e.getMessage());
              } catch (JSONException e1) {
                e1.printStackTrace();
              }
            }

            onError.run();
          }
        } finally {
          if (con != null) {
            con.disconnect();
          }
        }
      }
    });
  }

  /**
   * Counts a screen reader as on only when accessibility and touch exploration are both enabled.
   */
  public static boolean isScreenReaderEnabled() {
    AccessibilityManager am = (AccessibilityManager) PolyApplication.currentActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);

    return am.isEnabled() && am.isTouchExplorationEnabled();
  }

  /**
   * Builds a new set on each call, so callers may change it freely; isModernCore tests the current
   * page against it.
   */
  public static Set<String> getSdkPages() {
    Set<String> pages = new HashSet<>();

    pages.add("book");
    pages.add("page-player");
    pages.add("song-player");
    pages.add("podcast-player");
    pages.add("player-html");

    return pages;
  }

  /**
   * Contains every SDK page plus the channel and podcast list pages.
   */
  public static Set<String> getSharingPages() {
    Set<String> pages = new HashSet<>();

    pages.add("book");
    pages.add("page-player");
    pages.add("youtube-channel-page");
    pages.add("song-player");
    pages.add("podcast-player");
    pages.add("podcast");
    pages.add("player-html");

    return pages;
  }

  /**
   * Downloads the script text as UTF-8 and evaluates it on the main looper, because WebView calls
   * must run there. The prefix goes first, then a flag assignment, so prefix "var a=1; " yields
   * "var a=1; window.lingVisSdk_isAndroid = true; " followed by the script. Download errors are
   * printed and nothing is evaluated.
   */
  public static void executeScript(String url, String prefix, WebView webView, ValueCallback<String> callback) {
    PolyApplication.mainNativeToJS.handler.post(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
          URL urlobj = new URL(url);
          connection = (HttpURLConnection) urlobj.openConnection();
          connection.connect();

          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e("poly", "Download failed: " + url);
          }

          inputStream = connection.getInputStream();
          ByteArrayOutputStream result = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int length;

          while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
          }

          String script = result.toString("UTF-8");

          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              webView.evaluateJavascript(prefix + "window.lingVisSdk_isAndroid = true; " + script, callback);
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ignored) {
            }
          }
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    });
  }
}
