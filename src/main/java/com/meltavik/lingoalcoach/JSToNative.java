package com.meltavik.lingoalcoach;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSToNative {

    public static JSONObject clientSettings;
    WebView host;
    public static TTSEngine ttsEngine;
    public static Billing billing;

    public JSToNative(NativeToJS nativeToJS, WebView host) {
        this.nativeToJS = nativeToJS;
        this.host = host;
    }

    static String initialData = "";
    static String jsOverride = "";
    static String lastMsg;
    static String lastLemma;
    static String lastLemmas;
    static String lastWord;
    static String lastPos;
    static int lastKnowledge;
    static int lastWordIndex;
    static int lastTop;
    static int lastGrade;
    static String lastGotPos;
    static String lastGrammarData;
    static String lastDefinitions;
    static String lastDifficulty;
    static String lastDictPopupMode;

    NativeToJS nativeToJS;

    @JavascriptInterface
    public void setInitialData(String data) {
        initialData = data;
    }

    @JavascriptInterface
    public String getInitialData() {
        return initialData;
    }

    @JavascriptInterface
    public void retVal(String val, int id) {
        String actualVal = val;
        if (actualVal == null || actualVal.equals("undefined") || actualVal.equals("null"))
            actualVal = "";
        nativeToJS.setRetVal(actualVal, id);
    }

    public HashMap<String, String> getMap(String query) {
        String[] params = query.split("&");
        HashMap<String, String> map = new HashMap<>();
        for(String param : params) {
            if (param == null)
                continue;
            int equal = param.indexOf('=');
            if (equal == -1)
                continue;
            String paramName = param.substring(0, equal);
            String value = param.substring(equal + 1).replaceAll("\\+", "%2B");
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            map.put(paramName, value);
        }
        return map;
    }

    public void callBack(HashMap<String, String> map, String val) {
        callBack(map.get("callback"), val, host, nativeToJS);
    }

    public static void callBack(HashMap<String, String> map, String val, WebView host, NativeToJS nativeToJS) {
        callBack(map.get("callback"), val, host, nativeToJS);
    }

    public static void callBack(final String callback, final String val, final WebView host, final NativeToJS nativeToJS) {
        if (callback == null)
            return;
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.mainNativeToJS.eval(callback + "(" + val + ")", host);
            }
        });
    }

    private void writeFile(String filePath, String text) {
        try {
            File f = getFileFromPath(filePath);
            if (!isWithin(f, Utils.getDocumentDir()))
                return;
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(text.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFileInt(String filePath) {
        try {
            File f = getFileFromPath(filePath);
            if (!isWithin(f, Utils.getDocumentDir()))
                return "";
            byte[] buffer = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            try {
                fis.read(buffer);
            } finally {
                fis.close();
            }
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String readFileFromAssetsSync(String assetsPath) {
        if (PolyApplication.currentActivity == null)
            return "";
        Context c = PolyApplication.currentActivity.getApplicationContext();
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            json = c.getAssets().open(assetsPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str = reader.readLine()) != null)
                buf.append(str);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    @JavascriptInterface
    public void getDirectories(final String callback, final String filePath) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    File f = getFileFromPath(filePath);
                    File[] dirs = isWithin(f, Utils.getDocumentDir()) ? f.listFiles() : null;

                    if (dirs != null) {
                        for (File dir : dirs) {
                            if (!dir.isDirectory())
                                continue;
                            String filename = dir.getAbsolutePath();
                            if (val.length() != 0)
                                val += "|";
                            val += filename;
                        }
                    }
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    private String getParam(HashMap<String, String> map, String key) {
        String ret = map.get(key);
        if (ret == null)
            ret = "";
        return ret;
    }

    @JavascriptInterface
    public void writeFile(final String callback, final String filePath, final String text) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writeFile(filePath, text);
                } finally {
                    nativeToJS.callback(callback, "", host);
                }
            }
        });
    }

    @JavascriptInterface
    public void readFile(final String callback, final String filePath) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    val = readFileInt(filePath);
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    @JavascriptInterface
    public void renameFile(final String callback, final String folder, final String origName, final String newName) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean succ = false;
                try {
                    File fOrig = getFileFromPath(folder + "/" + origName);
                    File fNew = getFileFromPath(folder + "/" + newName);
                    String documentDir = Utils.getDocumentDir();
                    if (!isWithin(fOrig, documentDir) || !isWithin(fNew, documentDir))
                        succ = false;
                    else if (fNew.exists())
                        succ = true;
                    else
                        succ = fOrig.renameTo(fNew);
                } finally {
                    nativeToJS.callback(callback, succ ? "true" : "", host);
                }
            }
        });

    }

    @JavascriptInterface
    public void getFileSize(final String callback, final String filePath) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                long size = 0;
                try {
                    File f = getFileFromPath(filePath);
                    if (isWithin(f, Utils.getDocumentDir()))
                        size = f.length();
                } finally {
                    nativeToJS.callback(callback, Long.toString(size), host);
                }
            }
        });
    }

    @JavascriptInterface
    public void removeDirectory(final String callback, final String folderName) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File folder = getFileFromPath(Utils.getDocumentDir() + "/books/" + folderName);
                    if (isWithin(folder, Utils.getDocumentDir() + "/books") && folder.isDirectory()) {
                        deleteAllFolder(folder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    nativeToJS.callback(callback, "", host);
                }
            }
        });
    }

    private void deleteAllFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File dir : files)
                    deleteAllFolder(dir);
            }
        }
        folder.delete();
    }

    private static File getFileFromPath(String filePath) {
        String actualFilePath = filePath;
        if (actualFilePath.startsWith("file://"))
            return new File(Uri.parse(filePath).getPath());

        if (!actualFilePath.startsWith("/"))
            actualFilePath = Utils.getDocumentDir() + "/" + actualFilePath;

        return new File(actualFilePath);
    }

    private static boolean isWithin(File f, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void getInitialData(final String callback) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.callback(callback, initialData, host);
            }
        });
    }

    @JavascriptInterface
    public void closeDict(final String keepPosition, final String clearSelection) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.close(clearSelection.length() != 0, true, keepPosition.length() == 0);
            }
        });
    }

    @JavascriptInterface
    public void showArticleTitle(final String title, final boolean saved, final boolean module) {
        if (!(PolyApplication.currentActivity instanceof ArticleActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof ArticleActivity))
                    return;
                ((ArticleActivity)PolyApplication.currentActivity).showArticleTitle(title, saved, module);
            }
        });
    }

    @JavascriptInterface
    public void logEvent(String params) {
        logEventForUrl(params);
    }

    public static void logEventForUrl(String params) {
        String src = "poly://logEvent?";
        if (!params.startsWith(src))
            params = src + params;
        Uri uri = Uri.parse(params);
        Set<String> names = uri.getQueryParameterNames();
        Map<String, String> map = new HashMap<String, String>();
        for(String name : names) {
            String val = uri.getQueryParameter(name);
            map.put(name, val);
        }
        logEventWithParams(uri.getQueryParameter("eventName"), map);
    }

    public static void logEventWithParams(String event, String[] names, String[] values) {
        Map<String, String> map = new HashMap<String, String>();
        for(int i = 0; i < names.length; i += 1) {
            map.put(names[i], values[i]);
        }
        logEventWithParams(event, map);
    }

    public static void logEventWithParams(String eventName, Map<String,String> params) {
        if (eventName == null)
            return;
        String perSession = params.get("perSession");
        if (perSession != null && perSession.equals("true") && Flurry.loggedEvents != null) {
            if (Flurry.loggedEvents.contains(eventName))
                return;
            Flurry.loggedEvents.add(eventName);
        }
        if (eventName.equals("console")) {
            Log.i("poly", "console: " + params.get("msg"));
            return;
        }
        String timed = params.get("timed");
        String endTimed = params.get("endTimed");
        params.remove("callback");
        params.remove("eventName");
        params.remove("perSession");
        params.remove("endTimed");
        params.remove("timed");
        if (!Utils.internalBuild() && endTimed != null && endTimed.equals("true"))
            Flurry.endTimedEvent(eventName, params);
        else {
            Log.d("poly", "Event: " + eventName + " " + params.toString());
            if (!Utils.internalBuild()) {
                Flurry.logEvent(eventName, params, timed != null && timed.equals("true"));

                Bundle firebaseParams = new Bundle();
                for(Map.Entry<String,String> me : params.entrySet())
                    firebaseParams.putString(me.getKey(), me.getValue());
                Firebase.logEvent(PolyApplication.currentActivity, eventName, firebaseParams);
            }
        }
    }

    public static void sendLogEvent(String eventName, String eventParams) {
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.mainNativeToJS.eval(String.format("window.poly.users.core.logSpecialEvent('%s', '%s')", eventName, eventParams), Utils.getHomeHost());
            }
        });
    }

    @JavascriptInterface
    public void showTweetPreview(final String postId, final boolean backToExercise) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof ArticleActivity))
                    return;
                ((ArticleActivity)PolyApplication.currentActivity).showTweetPreview(true, postId, false, backToExercise);
            }
        });
    }

    @JavascriptInterface
    public void showHelp(final int index, final String title, final int maxIndex) {
        if (!(PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof BGHelp.BGHelpDelegate))
                    return;
                ((BGHelp.BGHelpDelegate)PolyApplication.currentActivity).showHelpFor(index, title, maxIndex);
            }
        });
    }

    @JavascriptInterface
    public void showError(String data) {
        alertAndroid(data);
    }

    @JavascriptInterface
    public void onClozeMode(final String callback, final boolean cloze) {
        onClozeMode(callback, cloze, "cloze");
    }

    @JavascriptInterface
    public void onClozeMode(final String callback, final boolean cloze, final String testType) {
        DictPopupWindow.onClozeMode(cloze);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.currentActivity.onTestMode(cloze, testType);
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.callback(callback, "", host);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void closeHelp() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                BGHelp.close();
            }
        });
    }

    @JavascriptInterface
    public void analyze(final String callback, String text, String language) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.callback(callback, "", host);
            }
        });
    }

    @JavascriptInterface
    public void alertAndroid(String msg) {
        confirm(msg, "", "");
    }

    @JavascriptInterface
    public void confirm(String msg, String okButton, String cancelButton) {
        confirm(msg, okButton.length() == 0 ? "OK" : okButton, cancelButton, "window.poly.okFunc && window.poly.okFunc()", "window.poly.cancelFunc()");
    }

    @JavascriptInterface
    public void dictPopup(String lemma, String word, String pos, String msg, boolean wasAnalyzedBool, String knowledge, int wordIndex, String gotPos, int left, int top, int grade, String grammarData, String definitions, String difficulty, String lemmas, String dictPopupMode) {
        int knowledgeInt = -1;
        try {
            knowledgeInt = Integer.parseInt(knowledge, 10);
        } catch (Exception e) {
        }
        if (lemmas == null || lemmas.length() == 0)
            lemmas = lemma;
        lastLemma = lemma;
        lastLemmas = lemmas;
        lastWord = word;
        lastPos = pos;
        lastMsg = msg;
        lastKnowledge = knowledgeInt;
        lastWordIndex = wordIndex;
        lastGotPos = gotPos;
        lastTop = top;
        lastGrade = grade;
        lastGrammarData = grammarData;
        lastDefinitions = definitions;
        lastDifficulty = difficulty;
        lastDictPopupMode = dictPopupMode;
        if (msg == null || msg.length() == 0) {
            dictShow("");
            return;
        }
        final String finLemmas = lemmas;
        final int finKnowledge = knowledgeInt;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.showMsg(msg, lemma, word, pos, gotPos, wordIndex, grade, top, finKnowledge, grammarData, definitions, difficulty, finLemmas, dictPopupMode);
            }
        });
    }

    @JavascriptInterface
    public void dictShow(String trans) {
        String transHere = trans;
        if (transHere == null || transHere.length() == 0) {
            if (lastMsg != null && lastMsg.length() != 0)
                return;
            transHere = PolyApplication.currentActivity.getResources().getString(R.string.DictPopup_NoTranslations) + "|";
        } else {
            if (lastMsg != null && lastMsg.length() != 0) {
                transHere = String.format("%s|%s", transHere, lastMsg);
                if (!transHere.contains("|"))
                    transHere += "|";
            }
        }
        final String transFin = transHere;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.showMsg(transFin, lastLemma, lastWord, lastPos, lastGotPos, lastWordIndex, lastGrade, lastTop, lastKnowledge, lastGrammarData, lastDefinitions, lastDifficulty, lastLemmas, lastDictPopupMode);
            }
        });
    }

    @JavascriptInterface
    public void getDocumentsDir(final String callback) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.callback(callback, Utils.getDocumentDir(), host);
            }
        });
    }

    @JavascriptInterface
    public void showToast(String msg, boolean isLong, boolean isError) {
        showToast(msg, isLong, isError, -1);
    }

    public static void showToast(final String msg, final boolean isLong, final boolean isError, final int bgColor) {
        String msgFin = msg;
        if (msg.startsWith("localizeJS:")) {
            final String key = msg;
            PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = PolyApplication.mainNativeToJS.eval(String.format("window.poly.localize('%s')", Utils.escape(key.substring(11))), PolyApplication.mainWebView);
                    showToast(msg, isLong, isError, bgColor);
                }
            });
            return;
        } else if (msg.startsWith("localize:")) {
            msgFin = Utils.getStringResourceByName(msg.substring(9));
        }
        final String toastMsg = msgFin;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Utils.showToast(toastMsg, isLong, isError, false, bgColor);
            }
        });
    }

    @JavascriptInterface
    public void unavailableFeatureMessage(final String msg) {
        final Context ctxt = PolyApplication.currentActivity;
        final Resources res = ctxt.getResources();
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                SpannableString sp = new SpannableString(msg);
                int start = msg.indexOf("<u>");
                int end = msg.indexOf("</u>");
                if (start != -1 && end != -1) {
                    String newMsg = msg.replace("<u>", "").replace("</u>", "");
                    end -= 3;
                    sp = new SpannableString(newMsg);
                    sp.setSpan(new UnderlineSpan(), start, end, 0);
                }

                TextView tv = new TextView(ctxt);
                tv.setText(sp);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                int padding = Utils.dpToPx(10);
                tv.setPadding(padding, padding, padding, padding);
                AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity);
                builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                nativeToJS.eval("window.poly.users.core.openSubscribe()", PolyApplication.mainWebView);
                            }
                        });
                    }
                });

                builder.show();
            }
        });
    }

    @JavascriptInterface
    public void clearAnalyses() {
        PolyApplication.dbPoly.execSQL("delete from analyses");
    }

    @JavascriptInterface
    public void getAnalysis(final String callback, final String bookName, final String chapter, final String page, final String textContent) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    val = PolyApplication.dbPoly.query("select analyzed, userData, analyzedTokens from analyses where bookName = ? and chapter = ? and page = ? and textContent = ?", new String[]{bookName, chapter, page, textContent});
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    @JavascriptInterface
    public void saveAnalysis(final String bookName, final String chapter, final String page, final String textContent, final String analyzed, final String userData, final String analyzedTokens) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String arr = PolyApplication.dbPoly.query("select * from analyses where bookName = ? and chapter = ? and page = ? and textContent = ?", new String[]{bookName, chapter, page, textContent});
                if (arr.length() != 0)
                    return;
                PolyApplication.dbPoly.execSQL("insert into analyses values(?, ?, ?, ?, ?, ?, ?)", new String[]{bookName, chapter, page, textContent, analyzed, userData, analyzedTokens});
            }
        });
    }

    @JavascriptInterface
    public void deleteAnalyses(final String bookName) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.dbPoly.execSQL("delete from analyses where bookName = ?", new String[]{bookName});
            }
        });
    }

    @JavascriptInterface
    public void getHaveRead(final String callback, final String kind, final String itemId) {
        final String id = !kind.equals("article") ? ("post" + itemId) : itemId;
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    val = PolyApplication.dbPoly.query("select * from haveread where id = ?", new String[]{id});
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    @JavascriptInterface
    public void saveHaveRead(String kind, String itemId, final String createdAt) {
        final String id = !kind.equals("article") ? ("post" + itemId) : itemId;
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String arr = PolyApplication.dbPoly.query("select * from haveread where id = ?", new String[]{id});
                if (arr.length() != 0)
                    return;
                PolyApplication.dbPoly.execSQL("insert into haveread values(?, ?)", new String[]{id, createdAt});
            }
        });
    }

    @JavascriptInterface
    public void getParagraph(final String callback, final String bookName, final String chapter, final String textContent) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    val = PolyApplication.dbPoly.query("select haveread from paragraphs where bookName = ? and chapter = ? and textContent = ?", new String[]{bookName, chapter, textContent});
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    @JavascriptInterface
    public void saveParagraph(final String bookName, final String chapter, final String textContent) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String arr = PolyApplication.dbPoly.query("select * from paragraphs where bookName = ? and chapter = ? and textContent = ?", new String[]{bookName, chapter, textContent});
                        if (arr.length() != 0)
                            return;
                        PolyApplication.dbPoly.execSQL("insert into paragraphs values(?, ?, ?, 'true')", new String[]{bookName, chapter, textContent});
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void clearArticleParagraphs() {
        PolyApplication.dbPoly.execSQL("delete from articleParagraphs");
    }

    @JavascriptInterface
    public void saveArticleParagraph(final String articleId, final String word) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String arr = PolyApplication.dbPoly.query("select * from articleParagraphs where articleId = ? and textContent = ?", new String[]{articleId, word});
                        if (arr.length() != 0)
                            return;
                        PolyApplication.dbPoly.execSQL("insert into articleParagraphs values(?, ?, 'true')", new String[]{articleId, word});
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void getArticleParagraph(final String callback, final String articleId, final String textContent) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = "";
                try {
                    val = PolyApplication.dbPoly.query("select haveread from articleParagraphs where articleId = ? and textContent = ?", new String[]{articleId, textContent});
                } finally {
                    nativeToJS.callback(callback, val, host);
                }
            }
        });
    }

    @JavascriptInterface
    public void browseToUrl(final String url, final String filename) {
        if (PolyApplication.currentActivity instanceof BrowserActivity) {
            ((BrowserActivity) PolyApplication.currentActivity).browseToArticle(filename, url, true);
        } else if (PolyApplication.currentActivity instanceof ArticleActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    BrowserActivity.nextFilename = filename;
                    BrowserActivity.nextUrl = url;
                    PolyApplication.currentActivity.finish();
                }
            });
        }
    }

    @JavascriptInterface
    public String getLastExpression() {
        return PolyApplication.lastExpression;
    }

    @JavascriptInterface
    public void checkIt(final int remains, final String typeString, final int allowed) {
        final Resources res = PolyApplication.currentActivity.getResources();
        String msg = res.getString(R.string.Message_OpenNotAllowed);
        String articleString;
        if (typeString.equals("_easyArticle"))
            articleString = res.getString(R.string.Message_OpenNotAllowed_1_easy_articles);
        else if (typeString.equals("_book"))
            articleString = res.getString(R.string.Message_OpenNotAllowed_1_book_pages);
        else
            articleString = res.getString(R.string.Message_OpenNotAllowed_1_articles);
        String hourString;
        if (remains == 1)
            hourString = res.getString(R.string.Message_OpenNotAllowed_3_hour);
        else
            hourString = res.getString(R.string.Message_OpenNotAllowed_3_hours);
        final String finalMsg = String.format(msg, allowed, articleString, remains, hourString);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity).setMessage(finalMsg)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(res.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();
            }
        });
    }

    @JavascriptInterface
    public void checkConnectionForUrl(String url) {
        checkConnection(url, true);
    }

    static AlertDialog connectionAlert;

    public static void checkConnection(String url, boolean anyway) {
        if (connectionAlert != null && connectionAlert.isShowing())
            return;
        Resources res = PolyApplication.currentActivity.getResources();
        String msg = "";
        if (anyway) {
            ConnectivityManager connMgr = (ConnectivityManager) PolyApplication.currentActivity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable())
                msg = String.format(res.getString(R.string.Error_NoConnection), Utils.appDisplayName());
        } else {
            try {
                URL url_u = new URL(url);
                URLConnection urlc = url_u.openConnection();
                urlc.setConnectTimeout(20000);
                urlc.connect();
            } catch (Exception e) {
                msg = res.getString(R.string.Error_ConnectionError);
            }
        }
        if (msg.length() == 0)
            return;

        // Built each time, on the current screen and with this message
        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        connectionAlert = builder.create();
        connectionAlert.show();
    }

    @JavascriptInterface
    public void openArticleExcerpt() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), ArticleActivity.class);
                        intent.putExtra("filename", "excerpt");
                        intent.putExtra("isTweet", false);
                        intent.putExtra("notInList", true);
                        PolyApplication.currentActivity.startActivity(intent);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void setClientSettings(String settings) {
        try {
            clientSettings = new JSONObject(settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onPageReady() {
        if (PolyApplication.currentActivity == null)
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.currentActivity.onPageReady();
            }
        });
    }

    @JavascriptInterface
    public void updateSlider(final int value, final int maxValue) {
        if (maxValue > (int)1e9)
            return;
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                ((PlayerActivity)PolyApplication.currentActivity).updateSlider(value, maxValue);
            }
        });
    }

    @JavascriptInterface
    public void playerPlay(final boolean play, final int time) {
        if (PolyApplication.currentActivity instanceof PlayerActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                        return;
                    ((PlayerActivity)PolyApplication.currentActivity).playerPlay(play, time);
                }
            });
        }
    }

    @JavascriptInterface
    public void playerPlayCast(final boolean play) {
        if (PolyApplication.currentActivity instanceof PlayerActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                        return;
                    ((PlayerActivity)PolyApplication.currentActivity).playerPlayCast(play);
                }
            });
        }
    }

    @JavascriptInterface
    public void speakSentence(final String sentence) {
        if (PolyApplication.currentActivity instanceof ReaderActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ReaderActivity))
                        return;
                    ((ReaderActivity)PolyApplication.currentActivity).speakSentence(sentence);
                }
            });
        }
    }

    @JavascriptInterface
    public void resetSpeech(final String callback, final String language) {
        if (PolyApplication.currentActivity instanceof ReaderActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ReaderActivity))
                        return;
                    ((ReaderActivity) PolyApplication.currentActivity).resetSpeech(language, new Runnable() {
                        @Override
                        public void run() {
                            nativeToJS.callback(callback, "'", host);
                        }
                    });
                }
            });
        }
    }

    @JavascriptInterface
    public void pauseSpeech(final String language) {
        if (PolyApplication.currentActivity instanceof ReaderActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ReaderActivity))
                        return;
                    ((ReaderActivity) PolyApplication.currentActivity).pauseSpeech(language);
                }
            });
        }
    }

    @JavascriptInterface
    public void speakNextBlock() {
        if (PolyApplication.currentActivity instanceof ReaderActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ReaderActivity))
                        return;
                    ((ReaderActivity) PolyApplication.currentActivity).speakNextBlock();
                }
            });
        }
    }

    @JavascriptInterface
    public void closeArticle() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof ArticleActivity)
                            PolyApplication.currentActivity.finish();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void openPlayer(String url, String subtitleUrl, String title, int duration, String dataType, String id, boolean showVideoSwitches) {
        openPlayerInt(String.format("article://%s", url), subtitleUrl, title, duration, dataType, id, "", true, "", "", "", showVideoSwitches, false);
    }

    @JavascriptInterface
    public void closePlayer() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof PlayerActivity)
                            PolyApplication.currentActivity.finish();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void restartVideo() {
        Resources res = PolyApplication.currentActivity.getResources();
        showToast(res.getString(Utils.isPlayer() ? R.string.Message_NoSubtitlesSVT : R.string.Message_NoSubtitles), true, true);
    }

    private void refreshArticlesOnErrorInt() {
        Resources res = PolyApplication.currentActivity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity).setMessage(res.getString(R.string.Message_refreshArticlesOnError))
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(res.getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.refreshData()", PolyApplication.mainWebView);
                    }
                });
            }
        });
        builder.show();
    }

    @JavascriptInterface
    public void refreshArticlesOnError() {
        refreshArticlesOnErrorInt();
    }

    @JavascriptInterface
    public void refreshArticlesOnError(String params) {
        refreshArticlesOnErrorInt();
    }

    @JavascriptInterface
    public void exoMediaSetSrc(final String uri, final String language) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof PlayerActivity) {
                            PlayerActivity.emVideoView.resetTrackSelection(language);
                            PlayerActivity.emVideoView.setVideoURI(Uri.parse(uri));
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void exoMediaPlay() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof PlayerActivity) {
                            PlayerActivity.emVideoView.start();
                            PlayerActivity.emVideoView.setAudioTrack();
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void exoMediaPause() {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayerActivity.emVideoView.pause();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void exoMediaRestart(final int time) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                            return;
                        PlayerActivity.emVideoView.restart();
                        PlayerActivity.emVideoView.seekTo(time);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public int exoMediaGetCurrentTime() {
        return PlayerActivity.emVideoView.exoMediaGetCurrentTime();
    }

    @JavascriptInterface
    public int exoMediaGetDuration() {
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return 0;
        return (int) PlayerActivity.emVideoView.getDuration();
    }

    @JavascriptInterface
    public void exoMediaSetCurrentTime(final int time) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                            return;
                        PlayerActivity.emVideoView.seekTo(time);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public boolean exoMediaGetPlaying() {
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return false;
        return PlayerActivity.emVideoView.isPlaying();
    }

    @JavascriptInterface
    public void exoMediaSetPlaybackSpeed(final String playbackSpeed) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if ((PolyApplication.currentActivity instanceof PlayerActivity)) {
                            try {
                                PlayerActivity.emVideoView.setPlaybackSpeed((float)(playbackSpeed.equals("slow") ? 0.75 : 1.0));
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void setStepByStep(final boolean stepByStep) {
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                ((PlayerActivity)PolyApplication.currentActivity).setStepByStep(stepByStep);
            }
        });
    }

    @JavascriptInterface
    public void setAutoBubbles(final boolean autoBubbles) {
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                ((PlayerActivity)PolyApplication.currentActivity).setAutoBubbles(autoBubbles);
            }
        });
    }

    @JavascriptInterface
    public void playerSeek(final int time) {
        if (!(PolyApplication.currentActivity instanceof PlayerActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                ((PlayerActivity)PolyApplication.currentActivity).playerSeek(time);
            }
        });
    }

    private static void goHome() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void downgradeLanguage() {
        goHome();
    }

    @JavascriptInterface
    public void saveSharedPassword(final String email, String password) {
        if (!Utils.isSprakkraft() || Utils.isPlayer())
            return;
        if (email.length() == 0 || password.length() == 0)
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.currentActivity.saveCredentials(email, password);
            }
        });
    }

    @JavascriptInterface
    public void trackState(String pageName, String articleID, String language) {
        Adobe.trackState(pageName, articleID, language);
    }

    @JavascriptInterface
    public void doShare(String params) {
        HTMLBaseActivity.performShare(params);
    }

    @JavascriptInterface
    public void backHome() {
        PolyApplication.currentActivity.onLeave();
    }

    @JavascriptInterface
    public void backHomeBase() {
        PolyApplication.currentActivity.onLeaveBase();
    }

    @JavascriptInterface
    public void setInWordList(final String inWordList, final String lemma, final String pos) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.setInWordList(inWordList, lemma, pos);
            }
        });
    }

    @JavascriptInterface
    public void trackStateAdobe(final String screenName, final String itemId, final String params) {
        if (Utils.isPlayer() && Utils.isSprakkraft()) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeToJS.eval(String.format("window.poly.helixTrackViewEvent('%s', '%s', '%s')", Utils.escape(screenName), Utils.escape(itemId), Utils.escape(params)), PolyApplication.mainWebView);
                }
            });
        }
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Adobe.trackState(screenName, itemId, params);
            }
        });
    }

    @JavascriptInterface
    public void openBadge(final String badge) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.openBadge(badge);
            }
        });
    }

    @JavascriptInterface
    public void backPressed() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                ((PlayerActivity)PolyApplication.currentActivity).onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void openPlayerSettings(final boolean allowStop) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                PlayerActivity.openSettings(((PlayerActivity) PolyApplication.currentActivity).isYouTube, false);
            }
        });
    }

    @JavascriptInterface
    public void goToNext(final int delta) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof PlayerActivity))
                    return;
                if (delta < 0)
                    ((PlayerActivity)PolyApplication.currentActivity).goToPrev();
                else
                    ((PlayerActivity)PolyApplication.currentActivity).goToNext();
            }
        });
    }

    @JavascriptInterface
    public void getLanguageData(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String currentCommId = nativeToJS.eval("window.poly.users.getCurrentLanguage()._id", PolyApplication.mainWebView);
                String name = nativeToJS.eval("window.poly.users.getCurrentLanguage().name", PolyApplication.mainWebView);
                String l1 = nativeToJS.eval("window.poly.users.getCurrentLanguage().l1", PolyApplication.mainWebView);
                String level = nativeToJS.eval("window.poly.users.getCurrentLanguage().level", PolyApplication.mainWebView);
                String settings = nativeToJS.eval("JSON.stringify(window.poly.users.user.settings)", PolyApplication.mainWebView);
                String val = String.format("'%s', '%s', '%s', '%s', '%s'", currentCommId, name, l1, level, settings);
                callBack(map, val);
            }
        });
    }

    @JavascriptInterface
    public void checkReadyStates(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String states = getParam(map, "states");
                String val = nativeToJS.eval(String.format("window.poly.users.core.checkReadyStates('%s')", states), PolyApplication.mainWebView);
                callBack(map, val);
            }
        });
    }

    @JavascriptInterface
    public void getCategoriesData(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String val = nativeToJS.eval("JSON.stringify(window.poly.users.currentCategories)", PolyApplication.mainWebView);
                String name = nativeToJS.eval("(window.poly.users.getCurrentLanguage() || {}).name", PolyApplication.mainWebView);
                val += ", '" + name + "'";
                callBack(map, val);
            }
        });
    }

    @JavascriptInterface
    public void categoriesChanged(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.getPosts()", PolyApplication.mainWebView);
                nativeToJS.eval("window.poly.queryArticles()", PolyApplication.mainWebView);
                callBack(map, "");
            }
        });
    }

    @JavascriptInterface
    public void getHaveRead(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String ids = getParam(map, "ids");
                String minCreatedAt = getParam(map, "minCreatedAt");
                String maxCreatedAt = getParam(map, "maxCreatedAt");
                String val = getHaveReadFor(getParam(map, "kind"), ids, minCreatedAt, maxCreatedAt);
                callBack(map, val);
            }
        });
    }

    public String getHaveReadFor(String kind, String ids, String minCreatedAt, String maxCreatedAt) {
        boolean isPost = kind.equals("post");
        if (ids == null) // no ids given: every read one of this kind
            return "'" + TextUtils.join(",", PolyApplication.dbPoly.queryToArray(isPost ? "select substr(id, 5) from haveread where id like 'post%' order by id" : "select id from haveread where createdAt = '' order by id", null)) + "'";
        String[] idsA = ids.split(",");
        if (idsA.length == 0)
            return "";
        Arrays.sort(idsA);
        String[] inDb;
        if (isPost) {
            inDb = PolyApplication.dbPoly.queryToArray("select id from haveread where createdAt >= ? and createdAt <= ? order by id", new String[]{minCreatedAt, maxCreatedAt});
        } else {
            inDb = PolyApplication.dbPoly.queryToArray("select id from haveread where id >= ? and id <= ? and createdAt = '' order by id", new String[]{idsA[0], idsA[idsA.length - 1]});
        }

        // Both lists are sorted, so walk them in step
        int iDb = 0;
        String read = "";
        for(int i = 0; i < idsA.length; i += 1) {
            String sidA = idsA[i];
            String idA = (kind.equals("article") ? "" : kind) + sidA;
            for(; iDb < inDb.length; iDb += 1) {
                String id = inDb[iDb];
                int comp = id.compareTo(idA);
                if (comp > 0)
                    break;
                if (comp == 0) {
                    if (read.length() != 0)
                        read += ",";
                    read += sidA;
                }
            }
        }
        return "'" + read + "'";
    }

    @JavascriptInterface
    public void getDashboardData(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isPlayer = Utils.isPlayer();

                if (!isPlayer && getParam(map, "clearHaveRead").length() != 0)
                    PolyApplication.dbPoly.execSQL("delete from haveread");

                String displayName = nativeToJS.eval("window.poly.users.user.displayname", PolyApplication.mainWebView);
                String lang = nativeToJS.eval("window.poly.users.getCurrentLanguage()._id", PolyApplication.mainWebView);
                String name = nativeToJS.eval("window.poly.users.getCurrentLanguage().name", PolyApplication.mainWebView);

                String articles = isPlayer ? "''" : readFileInt("articles.json");
                String tweets = isPlayer ? "''" : readFileInt("tweets.json");
                String haveReadArticles = isPlayer ? "'', '{}'" : getHaveReadFor("article", null, null, null);
                String haveReadTweets = isPlayer ? "''" : getHaveReadFor("post", null, null, null);

                String data = String.format("'%s', '%s', '%s', %s, %s, %s, %s", Utils.escape(displayName), lang, name,
                        articles, tweets, haveReadArticles, haveReadTweets);
                callBack(map, data);
            }
        });
    }

    @JavascriptInterface
    public void showArticle(String params) {
        final HashMap<String, String> map = getMap(params);
        final boolean isTweet = getParam(map, "isTweet").equals("true");
        final boolean isFeed = getParam(map, "isFeed").equals("true");
        final boolean noBrowser = getParam(map, "noBrowser").equals("true");
        final boolean isHbo = getParam(map, "isHbo").equals("true");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final String userData = isTweet && isFeed
                        ? nativeToJS.eval("window.poly.tweetsUserData || {}", Utils.getHomeHost()) : "";
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof ArticleActivity)
                            return;

                        Class c = !isTweet && !noBrowser ? BrowserActivity.class : ArticleActivity.class;
                        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), c);
                        intent.putExtra("filename", isTweet ? getParam(map, "postId") : getParam(map, "filename"));
                        intent.putExtra("category", getParam(map, "category"));
                        intent.putExtra("isTweet", isTweet);
                        intent.putExtra("like", "{}");
                        intent.putExtra("userData", userData);
                        intent.putExtra("isFeed", isFeed);
                        intent.putExtra("isHbo", isHbo);
                        if (!isTweet) {
                            intent.putExtra("url", getParam(map, "url"));
                            intent.putExtra("title", getParam(map, "title"));
                        }

                        PolyApplication.currentActivity.startActivity(intent);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void showBook(String params) {
        final HashMap<String, String> map = getMap(params);
        final String folderName = getParam(map, "folderName");
        if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
            return;
        final String url = "file://" + Utils.getDocumentDir() + "/books/" + folderName + "/";
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format(Locale.US, "window.poly.canAddBook('%s', true)", Utils.escape(url)), Utils.getHomeHost());
            }
        });
    }

    @JavascriptInterface
    public void openPlayer(String params) {
        final HashMap<String, String> map = getMap(params);
        String url = getParam(map, "url");
        String subtitleUrl = getParam(map, "subtitleUrl");
        String urlVideo = getParam(map, "urlVideo");
        String title = getParam(map, "title");
        String durationStr = getParam(map, "duration");
        int duration = durationStr != null && durationStr.length() != 0 ? Math.round(Float.parseFloat(durationStr)) : 0;
        String programId = getParam(map, "programId");
        String episodeId = getParam(map, "episodeId");
        String otherData = getParam(map, "otherData");
        String seriesTitle = getParam(map, "seriesTitle");
        String episodeTitle = getParam(map, "episodeTitle");
        boolean isAudiobook = getParam(map, "isAudiobook").length() != 0;
        final String showVideoSwitches = getParam(map, "showVideoSwitches");
        openPlayerInt(url, subtitleUrl, title, duration, programId, episodeId, otherData, true, seriesTitle, episodeTitle, urlVideo, showVideoSwitches.length() != 0, isAudiobook);
    }

    public void openPlayerInt(final String url, final String subtitleUrl, final String title, final int duration, final String programId, final String episodeId, final String otherData, final boolean fromBrowser, final String seriesTitle, final String episodeTitle, final String urlVideo, final boolean showVideoSwitches, final boolean isAudiobook) {
        final String otherDataFin = otherData == null ? "" : otherData;
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String token = nativeToJS.eval("localStorage.getItem('JWTToken')", PolyApplication.currentActivity.webView);
                String lang = nativeToJS.eval("localStorage.getItem('currentLanguage')", PolyApplication.currentActivity.webView);

                setInitialData(url + "|" + (urlVideo != null ? urlVideo : "") + "|" + otherData);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (PolyApplication.currentActivity instanceof PlayerActivity)
                            return;

                        String langlevel = "1";
                        try {
                            JSONObject langObj = new JSONObject(lang);
                            langlevel = langObj.getString("level");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), PlayerActivity.class);
                        intent.putExtra("fromBrowser", true);
                        intent.putExtra("url", url);
                        intent.putExtra("lang", lang);
                        intent.putExtra("token", token);
                        intent.putExtra("title", title);
                        intent.putExtra("subtitleUrl", subtitleUrl);
                        intent.putExtra("langlevel", langlevel);
                        intent.putExtra("duration", duration);
                        intent.putExtra("otherData", otherDataFin);
                        intent.putExtra("programId", programId);
                        intent.putExtra("episodeId", episodeId);
                        intent.putExtra("seriesTitle", seriesTitle);
                        intent.putExtra("episodeTitle", episodeTitle);
                        intent.putExtra("showVideoSwitches", showVideoSwitches);
                        intent.putExtra("isAudiobook", isAudiobook);

                        PolyApplication.currentActivity.startActivity(intent);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void mapReveal(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format("window.poly.mapReveal(%s)", getParam(map, "reveal")), PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void deleteFolder(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File folder = getFileFromPath(Utils.getDocumentDir() + "/books/" + getParam(map, "folder"));
                    if (isWithin(folder, Utils.getDocumentDir() + "/books") && folder.isDirectory()) {
                        deleteAllFolder(folder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void alert(String params) {
        confirm(params);
    }

    @JavascriptInterface
    public void confirm(String params) {
        final HashMap<String, String> map = getMap(params);
        String tag = getParam(map, "tag");
        if (tag == null || tag.length() == 0)
            tag = "0";
        String msg = getParam(map, "msg");
        String okText = getParam(map, "okText");
        confirm(msg, okText.length() == 0 ? "OK" : okText, getParam(map, "cancelText"), "window.poly.confirmOK" + tag + " && window.poly.confirmOK" + tag + "()", "window.poly.confirmCancel" + tag + "()");
    }


    private void confirm(final String msg, final String okText, final String cancelText, final String okFunc, final String cancelFunc) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                String okTextInt = okText;
                if (okTextInt.length() == 0)
                    okTextInt = PolyApplication.currentActivity.getResources().getString(R.string.Button_OK);
                AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity).setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(okTextInt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                nativeToJS.eval(okFunc, PolyApplication.currentActivity.webView);
                            }
                        });
                    }
                });
                if (cancelFunc.length() != 0) {
                    builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            nativeToJS.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nativeToJS.eval(cancelFunc, PolyApplication.currentActivity.webView);
                                }
                            });
                        }
                    });
                }
                builder.show();
            }
        });
    }

    @JavascriptInterface
    public void signin(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format("window.poly.users.signin('%s', '%s', false)", Utils.escape(getParam(map, "email")),
                        Utils.escape(getParam(map, "password"))), PolyApplication.mainWebView);
                callBack(map, "");
            }
        });
    }

    @JavascriptInterface
    public void signup(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format("window.poly.users.signup('%s', '%s', '%s')", Utils.escape(getParam(map, "email")),
                        Utils.escape(getParam(map, "password")), Utils.escape(getParam(map, "displayName"))), PolyApplication.mainWebView);
                callBack(map, "");
            }
        });
    }

    @JavascriptInterface
    public void getProfileData(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String displayName = nativeToJS.eval("window.poly.users.user.displayname", PolyApplication.mainWebView);
                String email = nativeToJS.eval("window.poly.users.user.email", PolyApplication.mainWebView);
                String val = String.format("'%s', '%s'", Utils.escape(displayName),
                        Utils.escape(email));
                callBack(map, val);
            }
        });
    }

    @JavascriptInterface
    public void getUserData(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String data = nativeToJS.eval("JSON.stringify(window.poly.users.user)", PolyApplication.mainWebView);
                data = String.format("'%s'", Utils.escape(data));
                callBack(map, data);
            }
        });
    }

    @JavascriptInterface
    public void signOut(String params) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.users.signout()", PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void resetPassword(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format("window.poly.users.forgotPassword('%s')", Utils.escape(getParam(map, "email"))), PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void loginFacebook() {
        loginFacebook("");
    }

    private void loginFacebook(String callback) {
        Facebook.loginFacebook(this, callback);
    }

    void loginFailure() {
        alertAndroid(PolyApplication.currentActivity.getResources().getString(R.string.Error_LoginFailed));
    }

    @JavascriptInterface
    public void signInSocial(String params) {
        final HashMap<String, String> map = getMap(params);
        if (getParam(map, "network").equals("Facebook"))
            loginFacebook(getParam(map, "callback"));
    }

    @JavascriptInterface
    public void checkIt(String params) {
        final HashMap<String, String> map = getMap(params);
        final String typeString = getParam(map, "contentType");
        final int allowed = Integer.parseInt(getParam(map, "allowed"));
        checkIt(Integer.parseInt(getParam(map, "remains")), typeString, allowed);
    }

    @JavascriptInterface
    public void checkConnection(String params) {
        final HashMap<String, String> map = getMap(params);
        String url = getParam(map, "url");
        checkConnection(url, true);
    }

    @JavascriptInterface
    public void showToast(String params) {
        if (connectionAlert != null && connectionAlert.isShowing())
            return;

        final HashMap<String, String> map = getMap(params);
        showToast(getParam(map, "msg"), getParam(map, "isLong").equals("true"), getParam(map, "isError").equals("true"), map.containsKey("bgColor") ? Integer.parseInt(getParam(map, "bgColor")) : -1);
    }

    @JavascriptInterface
    public void onShowPage(String params) {
        final HashMap<String, String> map = getMap(params);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                String page = getParam(map, "page");
                String title = getParam(map, "title");
                boolean notSignedIn = getParam(map, "notSignedIn").equals("true");
                String vocabLevel = getParam(map, "vocabLevel");
                String listType = getParam(map, "listType");
                String listId = getParam(map, "listId");
                String upgradeHelp = getParam(map, "upgradeHelp");
                PolyApplication.currentActivity.onShowPage(page, notSignedIn, title, vocabLevel, listType, listId, upgradeHelp);
            }
        });
    }

    @JavascriptInterface
    public void onLeavePage(String params) {
        final HashMap<String, String> map = getMap(params);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                String page = getParam(map, "page");
                PolyApplication.currentActivity.onLeavePage(page);
            }
        });
    }

    @JavascriptInterface
    public void showLoading(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                PolyApplication.currentActivity.onLoadProgress(PolyApplication.currentActivity.webView, 70);
            }
        });
    }

    @JavascriptInterface
    public void hideLoading(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                PolyApplication.currentActivity.onLoadProgress(PolyApplication.currentActivity.webView, 100);
            }
        });
    }

    @JavascriptInterface
    public void readFile(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String filename = getParam(map, "filename");
                String val = "";
                try {
                    val = readFileInt(filename);
                } finally {
                    callBack(map, val);
                }
            }
        });
    }

    @JavascriptInterface
    public void writeFile(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null) {
                    callBack(map, "");
                    return;
                }
                String filename = getParam(map, "filename");
                try {
                    String val = "";
                    String getdata = map.get("getdata");
                    String fromHost = map.get("host");
                    if (getdata == null)
                        return;
                    String exec = String.format("window.poly && window.poly.%s ? window.poly.%s() : ''", getdata, getdata);
                    val = PolyApplication.mainNativeToJS.eval(exec, fromHost != null && fromHost.equals("main") ? PolyApplication.mainWebView : PolyApplication.currentHost);
                    if (val == null || val.length() == 0)
                        return;

                    writeFile(filename, val);
                } finally {
                    callBack(map, "");
                }
            }
        });
    }

    @JavascriptInterface
    public void appStart(String params) {
        if (!Utils.isSprakkraft() || Utils.isPlayer())
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.currentActivity.retrieveCredentials(false);
            }
        });
    }

    @JavascriptInterface
    public void trackStateAdobe(String params) {
        final HashMap<String, String> map = getMap(params);
        trackStateAdobe(map.get("state"), map.get("contentType"), map.containsKey("tags") ? map.get("tags") : "");
    }

    @JavascriptInterface
    public void dictPopup(String params) {
        final HashMap<String, String> map = getMap(params);
        String lemma = map.get("lemma");
        String word = map.get("word");
        String pos = map.get("pos");
        String msg = map.get("msg");
        boolean wasAnalyzedBool = getParam(map, "wasAnalyzed").equals("true");
        String knowledge = map.get("knowledge");
        int wordIndex = Integer.parseInt(getParam(map, "wordIndex"));
        String gotPos = map.get("gotPos");
        int left = Integer.parseInt(getParam(map, "x"));
        int top = Integer.parseInt(getParam(map, "y"));
        int grade = Integer.parseInt(getParam(map, "grade"));
        String grammarData = getParam(map, "grammarData");
        if (grammarData.length() == 0)
            grammarData = "{}";
        String definitions = map.get("definitions");
        String difficulty = getParam(map, "difficulty");
        String lemmas = getParam(map, "lemmas");
        String dictPopupMode = getParam(map, "dictPopupMode");
        dictPopup(lemma, word, pos, msg, wasAnalyzedBool, knowledge, wordIndex, gotPos, left, top, grade, grammarData, definitions, difficulty, lemmas, dictPopupMode);
    }

    @JavascriptInterface
    public void openWebDict(String params) {
        final HashMap<String, String> map = getMap(params);
        final String lemma = map.get("lemma");
        final String pos = map.get("pos");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                final String lang = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().name", PolyApplication.currentHost);
                final String l1 = nativeToJS.eval("window.poly.users.core.getCurrentLanguage().l1", PolyApplication.currentHost);
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        WebDictActivity.openWebDict(lemma, pos, lang, l1);
                    }
                });
            }
        });

        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof DictInfoActivity))
                    return;
                PolyApplication.currentActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void setInWordList(String params) {
        final HashMap<String, String> map = getMap(params);
        String inWordList = map.get("inWordList");
        String lemma = map.get("lemma");
        String pos = map.get("pos");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                DictPopupWindow.setInWordList(inWordList, lemma, pos);
            }
        });
    }

    @JavascriptInterface
    public void analyze(String params) {
        final HashMap<String, String> map = getMap(params);
        final String text = map.get("text");
        final String language = map.get("lang");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                callBack(map, "");
            }
        });
    }

    @JavascriptInterface
    public void dictShowWithParams(String params) {
        final HashMap<String, String> map = getMap(params);
        String trans = map.get("trans");
        if (trans == null)
            trans = "";
        dictShow(trans);
    }

    @JavascriptInterface
    public void saveSharedPassword(String params) {
        final HashMap<String, String> map = getMap(params);
        saveSharedPassword(map.get("email"), map.get("password"));
    }

    @JavascriptInterface
    public void getSharedPassword(String params) {
        final HashMap<String, String> map = getMap(params);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.currentActivity.resolveSavedPassword(new Runnable() {
                    @Override
                    public void run() {
                        String email = PolyApplication.currentActivity.getSavedEmail();
                        String password = PolyApplication.currentActivity.getSavedPassword();
                        callBack(map, "'" + Utils.escape(email) + "','" + Utils.escape(password) + "'");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void showErrorWithParams(String params) {
        final HashMap<String, String> map = getMap(params);
        showError(map.get("data"));
    }

    @JavascriptInterface
    public void signedIn(String params) {
        final HashMap<String, String> map = getMap(params);
        Flurry.setUserId(map.get("userId"));
    }

    @JavascriptInterface
    public void getInitialDataParams(String params) {
        final HashMap<String, String> map = getMap(params);
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                callBack(map, "'" + Utils.escape(initialData.replace("%", "\u0001")) + "'");
            }
        });
    }

    @JavascriptInterface
    public void openArticleByUrl(String params) {
        final HashMap<String, String> map = getMap(params);
        final String ref = map.get("ref");
        final String type = map.get("type");
        final String poster = map.get("poster");
        final String date = map.get("date");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeActivity.cancelPostToast != null) {
                            HomeActivity.cancelPostToast.run();
                            HomeActivity.cancelPostToast = null;
                        }
                        Utils.showToast(PolyApplication.currentActivity.getResources().getString(R.string.Post_succeeded), true, false);
                        nativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                nativeToJS.eval(String.format("window.poly.addPosted('%s', '%s', '%s', '%s', true)", ref, type, poster, date), Utils.getHomeHost());
                            }
                        });
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void select(String params) {
        final HashMap<String, String> map = getMap(params);
        final String[] array = map.get("list").split("\u0001");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.getGuiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PolyApplication.currentActivity);
                        builder.setTitle(PolyApplication.currentActivity.getResources().getString(R.string.Where_Save));
                        builder.setItems(array, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {
                                nativeToJS.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack(map, Integer.toString(which));
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void showHelpAt(String params) {
        final HashMap<String, String> map = getMap(params);
        final int i = Integer.parseInt(getParam(map, "i"));
        final String title = getParam(map, "screen");
        final int maxIndex = Integer.parseInt(getParam(map, "count"));
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                showHelp(i, title, maxIndex);
            }
        });
    }

    @JavascriptInterface
    public void openInBrowser(String params) {
        final HashMap<String, String> map = getMap(params);
        final String type = getParam(map, "type");
        String ref = getParam(map, "ref");
        if (type.equals("svtVideo")) {
            String[] refA = ref.split(";");
            if (refA.length < 2)
                return;
            String[] progA = refA[0].split(":");
            String[] episodeA = refA[1].split(":");
            if (progA.length < 2 || episodeA.length < 2)
                return;

            String uriStr = String.format("https://play.example/node/api/articles/getArticleInfoPage/?type=svt&program=%s&episode=%s", progA[1], episodeA[1]);
            final Uri url = Uri.parse(uriStr);

            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    PolyApplication.currentActivity.startActivity(intent);
                }
            });
        } else if (type.equals("browser")) {
            final Uri url = Uri.parse(ref);

            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    PolyApplication.currentActivity.startActivity(intent);
                }
            });
        }
    }

    @JavascriptInterface
    public void playerOpenIonic(String params) {
        final HashMap<String, String> map = getMap(params);
        final String start = getParam(map, "start");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(PolyApplication.currentActivity, PlayHistoryActivity.class);
                final String uriStr = String.format("file:///android_asset/www/ionic2/www/index.html?start=%s", start);
                intent.putExtra("url", uriStr);
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void closeDict(String params) {
        final HashMap<String, String> map = getMap(params);
        closeDict(getParam(map, "keepPosition"), getParam(map, "clearSelection"));
    }

    @JavascriptInterface
    public void spotifyInstalledCheck(String params) {
        HashMap<String, String> map = getMap(params);
        final boolean onlyCheck = getParam(map, "onlyCheck").equals("true");
        final boolean silent = getParam(map, "silent").equals("true");

        if (HomeBaseActivity.spotifyApiHost == null) {
            HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
        }

        boolean available = HomeBaseActivity.spotifyApiHost.checkInstalled(onlyCheck, silent, false);
        callBack(map, available ? "'true'" : "");
    }

    @JavascriptInterface
    public void getSongState(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;
        HomeBaseActivity.spotifyApiHost.sendCurrentState();
    }

    @JavascriptInterface
    public void spotifyResume(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;
        HomeBaseActivity.spotifyApiHost.resume();
    }

    @JavascriptInterface
    public void spotifyPlay(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
        final HashMap<String, String> map = getMap(params);
        String uri = getParam(map, "uri");
        String retainCtxt = getParam(map, "retainCtxt");
        HomeBaseActivity.spotifyApiHost.play(uri, retainCtxt.length() != 0, new Runnable() {
            @Override
            public void run() {
                callBack(map, "'true'");
            }
        });
    }

    @JavascriptInterface
    public void spotifySkip(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;

        HashMap<String, String> map = getMap(params);
        int step = Integer.parseInt(getParam(map, "step"));
        HomeBaseActivity.spotifyApiHost.skipNext(step);
    }

    @JavascriptInterface
    public void spotifyPlayListFromIndex(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;
        HashMap<String, String> map = getMap(params);
        String listUri = getParam(map, "listUri");
        int idx = Integer.parseInt(getParam(map, "idx"));
        HomeBaseActivity.spotifyApiHost.playListFromIndex(listUri, idx);
    }

    @JavascriptInterface
    public void spotifyPause(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;
        HomeBaseActivity.spotifyApiHost.pause();
    }

    @JavascriptInterface
    public void spotifyGetCurrentTime(String params) {
        final HashMap<String, String> map = getMap(params);
        if (HomeBaseActivity.spotifyApiHost == null) {
            String callback = map.get("callback");
            callBack(callback, "-1", host, nativeToJS);
        } else {
            String callback = map.get("callback");
            HomeBaseActivity.spotifyApiHost.getCurrentTime(nativeToJS, callback, host);
        }
    }

    @JavascriptInterface
    public void spotifyCheckPlayOnDemand(String params) {
        final HashMap<String, String> map = getMap(params);
        final boolean silent = getParam(map, "silent").equals("true");
        final String action = getParam(map, "action");
        if (HomeBaseActivity.spotifyApiHost == null) {
            String callback = map.get("callback");
            callBack(callback, "-1", host, nativeToJS);
        } else {
            String callback = map.get("callback");
            HomeBaseActivity.spotifyApiHost.checkPlayOnDemand(nativeToJS, callback, silent, action, host);
        }
    }

    @JavascriptInterface
    public void spotifySetCurrentTime(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            return;

        String timeString = getParam(getMap(params), "time");
        long time = 0;
        if (timeString != null && timeString.length() != 0)
            time = Long.parseLong(timeString);
        HomeBaseActivity.spotifyApiHost.seekTo(time);
    }

    @JavascriptInterface
    public void spotifyOpen(String params) {
        String uri = getParam(getMap(params), "uri");
        if (uri.length() == 0) {
            if (HomeBaseActivity.spotifyApiHost == null)
                return;
            HomeBaseActivity.spotifyApiHost.connectAndOpenSpotify();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            i.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + PolyApplication.getAppContext().getPackageName()));
            PolyApplication.currentActivity.startActivity(i);
        }
    }

    @JavascriptInterface
    public void spotifyConnect(String params) {
        final HashMap<String, String> map = getMap(params);
        if (HomeBaseActivity.spotifyApiHost == null)
            HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
        boolean noerror = getParam(map, "noerror").equals("true");
        boolean inplayer = getParam(map, "inplayer").equals("true");
        HomeBaseActivity.spotifyApiHost.spotifyConnect(noerror, inplayer);
    }

    @JavascriptInterface
    public void spotifyPrepareToAddPlaylist(String params) {
        if (HomeBaseActivity.spotifyApiHost == null)
            HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
        HomeBaseActivity.spotifyApiHost.prepareToAddPlaylist();
    }

    @JavascriptInterface
    public void getFirebaseInstanceId(String params) {
        Firebase.getFirebaseInstanceId(this, params);
    }

    @JavascriptInterface
    public void openMenu(String params) {
        final HashMap<String, String> map = getMap(params);
        final String kind = getParam(map, "kind");
        final String hdrParams = getParam(map, "params");
        final String iconToShow = getParam(map, "iconToShow");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.openMenu(kind, hdrParams, iconToShow);
            }
        });
    }

    @JavascriptInterface
    public void closeMenu() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity != null) {
                    PolyApplication.currentActivity.finish();
                }
            }
        });
    }

    public static void evalInHomeBase(final String expression) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                HomeBaseActivity.deferredExp = expression;
                Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void setDeferredFunc(String params) {
        final HashMap<String, String> map = getMap(params);
        HTMLBaseActivity.deferredFunc = getParam(map, "func");
    }

    @JavascriptInterface
    public void openSettings() {
        evalInHomeBase("window.poly.menu.openSettings()");
    }

    @JavascriptInterface
    public void openProfile() {
        evalInHomeBase("window.poly.menu.openProfile()");
    }

    @JavascriptInterface
    public void openLists() {
        evalInHomeBase("window.poly.menu.openLists()");
    }

    @JavascriptInterface
    public void openFeed() {
        evalInHomeBase("window.poly.menu.openFeed()");
    }

    @JavascriptInterface
    public void openPodcasts() {
        evalInHomeBase("window.poly.menu.openPodcasts()");
    }

    @JavascriptInterface
    public void openMediaType(String type) {
        evalInHomeBase("window.poly.menu.openMediaType('" + type + "')");
    }

    @JavascriptInterface
    public void openWordList() {
        evalInHomeBase("window.poly.menu.openWordList()");
    }

    @JavascriptInterface
    public void openActivity() {
        evalInHomeBase("window.poly.menu.openActivity()");
    }

    @JavascriptInterface
    public void openMediaItem(String type) {
        evalInHomeBase("window.poly.menu.openMediaItem(" + type + ")");
    }

    @JavascriptInterface
    public void openLearnAndAnalyze() {
        evalInHomeBase("window.poly.menu.openLearnAndAnalyze()");
    }

    @JavascriptInterface
    public void openSongs() {
        evalInHomeBase("window.poly.menu.openSongs()");
    }

    @JavascriptInterface
    public void openLangStart() {
        evalInHomeBase("window.poly.menu.openLangStart()");
    }

    @JavascriptInterface
    public void getShareParams(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof HomeBaseActivity) {
            final String loadedPage = ((HomeBaseActivity)PolyApplication.currentActivity).getCurrPage();
            if (!Arrays.asList(new String[]{"book", "page-player", "song-player", "podcast-player", "player-html"}).contains(loadedPage))
                return;

            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                        return;
                    String params = nativeToJS.eval("window.poly.getShareParams()", Utils.getHomeHost());
                    callBack(map, params);
                }
            });
        } else if (PolyApplication.currentActivity instanceof ArticleBrowserActivity) {
            callBack(map, ((ArticleBrowserActivity)PolyApplication.currentActivity).getMetadata());
        } else if (PolyApplication.currentActivity instanceof YTMusicActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof YTMusicActivity))
                        return;
                    String params = nativeToJS.eval("window.lingVisSdk_internal.getArticleMetadata(true)", PolyApplication.currentActivity.webView);
                    callBack(map, params);
                }
            });
        }
    }

    @JavascriptInterface
    public void sendShare(String params) {
        String url = getParam(getMap(params), "url");
        HTMLBaseActivity.sendShare("", url);
    }

    @JavascriptInterface
    public void openYTMusic(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity instanceof MenuActivity)
                    PolyApplication.currentActivity.finish();
                HashMap<String, String> map = getMap(params);
                String playlistId = getParam(map, "playlistId");
                Intent intent = new Intent(PolyApplication.currentActivity.getApplicationContext(), YTMusicActivity.class);
                intent.putExtra("playlistId", playlistId);
                PolyApplication.currentActivity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void openSupport() {
        HTMLBaseActivity.deferredFunc = "openSupport";
        closeMenu();
    }

    @JavascriptInterface
    public void openPlayerSettings() {
        PlayerActivity.deferredFunc = "openPlayerSettings";
        closeMenu();
    }

    @JavascriptInterface
    public void openReaderSettings() {
        ReaderActivity.deferredFunc = "openReaderSettings";
        closeMenu();
    }

    @JavascriptInterface
    public void shareArticle() {
        HTMLBaseActivity.deferredFunc = "share";
        closeMenu();
    }

    @JavascriptInterface
    public void openFlashcards(String params) {
        if (PolyApplication.currentActivity instanceof ArticleBrowserActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity))
                        return;
                    ((ArticleBrowserActivity)PolyApplication.currentActivity).openExercises("flashcards");
                }
            });
        } else {
            HTMLBaseActivity.deferredFunc = "openFlashcards";
            closeMenu();
        }
    }

    @JavascriptInterface
    public void openMCQ(String params) {
        if (PolyApplication.currentActivity instanceof ArticleBrowserActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity))
                        return;
                    ((ArticleBrowserActivity)PolyApplication.currentActivity).openExercises("mcq");
                }
            });
        } else {
            HTMLBaseActivity.deferredFunc = "openMCQ";
            closeMenu();
        }
    }

    @JavascriptInterface
    public void saveArticle() {
        HTMLBaseActivity.deferredFunc = "save";
        closeMenu();
    }

    @JavascriptInterface
    public void openArticleBrowser(String params) {
        final HashMap<String, String> map = getMap(params);
        final String type = getParam(map, "type");
        final String direct = getParam(map, "direct");
        final String materialId = getParam(map, "materialId");

        // The url is taken raw from the rest of the parameter string
        int idx = params.indexOf("&url=");
        String url;
        if (idx == -1)
            url = "";
        else
            url = Uri.decode(params.substring(idx + 5));

        final Boolean fromFeed = getParam(map, "fromFeed").length() != 0;
        final Boolean isSite = getParam(map, "isSite").length() != 0;
        final Boolean readerView = getParam(map, "readerView").length() != 0;
        if (url.length() == 0 && type.equals("articles")) {
            if (direct.length() == 0) {
                HTMLBaseActivity.deferredFunc = "openArticles";
                closeMenu();
            } else {
                nativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nativeToJS.eval("window.poly.menu.openArticles()", Utils.getHomeHost());
                    }
                });
            }
        } else if (direct.length() == 0 || (url.length() == 0 && !type.equals("tweets"))) {
            HTMLBaseActivity.deferredFunc = type.equals("websites") ? "openWebsites" : "openArticleBrowser";
            if (direct.length() == 0)
                closeMenu();
        } else {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    final String lang = nativeToJS.eval("(window.poly.users.getCurrentLanguage()||{}).name", PolyApplication.mainWebView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PolyApplication.currentActivity, ArticleBrowserActivity.class);
                            intent.putExtra("lang", lang);
                            intent.putExtra("type", type);
                            intent.putExtra("url", url);
                            intent.putExtra("materialId", materialId);
                            intent.putExtra("fromFeed", fromFeed);
                            intent.putExtra("isSite", isSite);
                            intent.putExtra("readerView", readerView);
                            PolyApplication.currentActivity.startActivity(intent);
                        }
                    });
                }
            });
        }
    }

    @JavascriptInterface
    public void doBadgeShare(String params) {
        if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity))
            return;
        HashMap<String, String> map = getMap(params);
        final String title = getParam(map, "title");
        final String description = getParam(map, "description");
        final String extendedDescription = getParam(map, "extendedDescription");
        final String imgUrl = getParam(map, "image");
        ((HTMLBaseActivity)PolyApplication.currentActivity).performBadgeShare("", title, description, extendedDescription, imgUrl);
    }

    @JavascriptInterface
    public void setTitle(String params) {
        final HashMap<String, String> map = getMap(params);
        if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HTMLBaseActivity))
                    return;
                String title = getParam(map, "title");
                PolyApplication.currentActivity.setTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void refreshDashboard(String params) {
        final String lang = getParam(getMap(params), "lang");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                // Refresh books
                ((HomeBaseActivity)PolyApplication.currentActivity).getBrowseHost(BrowseHost.Type.BOOKS).refresh(lang);
            }
        });
    }

    @JavascriptInterface
    public boolean isInteractive() {
        PowerManager powerManager = (PowerManager) PolyApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    @JavascriptInterface
    public void getSpotifyUserToken(String params) {
        String scopesString = getParam(getMap(params), "scopes");
        String[] scopes = scopesString.split(",");
        if (HomeBaseActivity.spotifyApiHost == null)
            HomeBaseActivity.spotifyApiHost = new SpotifyApiHost(PolyApplication.getAppContext());
        HomeBaseActivity.spotifyApiHost.getSpotifyUserToken(scopes);
    }

    @JavascriptInterface
    public void getCurrentArticle(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserActivity))
                        return;
                    String callback = map.get("callback");
                    ((BrowserActivity)PolyApplication.currentActivity).getCurrentArticle(callback);
                }
            });
        }
    }

    @JavascriptInterface
    public void applyCallback(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;
                    String callbackToApply = map.get("callbackToApply");
                    String res = map.get("result");
                    PolyApplication.currentActivity.getHost().loadUrl(String.format("javascript:%s('%s')", callbackToApply, Utils.escape(res)));
                }
            });
        }
    }

    @JavascriptInterface
    public void ajax(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;
                    String callback = map.get("callback");
                    String params = map.get("params");
                    String condition = map.get("condition");
                    String polyPrefix = map.get("poly");
                    if (polyPrefix == null || polyPrefix.length() == 0)
                        polyPrefix = "window.poly.users.core";
                    String command = map.get("command");
                    if (command == null || command.length() == 0)
                        command = "ajax";
                    if (condition != null && !PolyApplication.currentActivity.testCondition(condition)) {
                        callBack(map, "'{\"ignore\":true}'");
                    } else {
                        nativeToJS.eval(String.format("%s.%sWithCallback('%s', '%s')", polyPrefix, command, Utils.escape(params), callback), PolyApplication.mainWebView);

                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void getLocalStorage(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;

                    String ls = nativeToJS.eval("window.poly.users.core.getLocalStorage()", PolyApplication.mainWebView);
                    callBack(map, String.format("'%s'", Utils.escape(ls)));
                }
            });
        }
    }

    @JavascriptInterface
    public void getLocalStorageItem(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;

                    String item = map.get("item");

                    String ls = nativeToJS.eval(String.format(Locale.US, "localStorage.getItem('%s') || ''", Utils.escape(item)), PolyApplication.mainWebView);
                    callBack(map, String.format("'%s'", Utils.escape(ls)));
                }
            });
        }
    }

    @JavascriptInterface
    public void setLocalStorage(String params) {
        final HashMap<String, String> map = getMap(params);
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;

                    String item = map.get("item");
                    String val = map.get("val");

                    nativeToJS.eval(String.format(Locale.US, "localStorage.setItem('%s', '%s')", Utils.escape(item), Utils.escape(val)), PolyApplication.mainWebView);
                }
            });
        }
    }

    @JavascriptInterface
    public void getJSOverride(String params) {
        final HashMap<String, String> map = getMap(params);
        callBack(map, "'" + Utils.escape(jsOverride) + "'");
    }

    @JavascriptInterface
    public void setJSOverride(String params) {
        final HashMap<String, String> map = getMap(params);
        String toSet = map.get("override");
        if (toSet == null)
            toSet = "";
        jsOverride = toSet;
        callBack(map, "'" + Utils.escape(jsOverride) + "'");
    }

    @JavascriptInterface
    public void setUserData(final String userData) {
        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;

                    nativeToJS.eval(String.format("window.poly.userDataForArticle = %s", userData), PolyApplication.mainWebView);
                }
            });
        }
    }

    @JavascriptInterface
    public void refreshHighlight(String paramsStr) {
        final HashMap<String, String> map = getMap(paramsStr);
        String inModernCore = map.get("inModernCore");
        if (inModernCore == null && Utils.isModernCore())
            return;

        if (PolyApplication.currentActivity instanceof BrowserBaseActivity) {
            nativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof BrowserBaseActivity))
                        return;

                    String lemma = map.get("lemma");
                    String difficulty = map.get("difficulty");
                    String inWordList = map.get("inWordList");
                    ((BrowserBaseActivity)PolyApplication.currentActivity).refreshHighlight(lemma, difficulty, inWordList);
                }
            });
        }
    }

    @JavascriptInterface
    public void goHome(String paramsStr) {
        goHome();
    }

    @JavascriptInterface
    public void goBackPostAction(String paramsStr) {
        if (PolyApplication.currentActivity != null) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    PolyApplication.currentActivity.goBackPostAction();
                }
            });
        }
    }

    @JavascriptInterface
    public void WordListRestoreInMain(String paramsStr) {
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval("window.poly.wordListRestore()", PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void closeSelfAd(String paramsStr) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                HTMLContentActivity.runOnResume = new Runnable() {
                    @Override
                    public void run() {
                        if (isAdPage()) {
                            String url = "file:///android_asset/www/ad-rewarded.html?isAndroid=true";
                            PolyApplication.currentActivity.getHost().loadUrl(url);
                        }
                    }
                };

                PolyApplication.currentActivity.finish();
            }
        });
    }

    public static boolean isAdPage() {
        return (PolyApplication.currentActivity instanceof HTMLContentActivity) &&
                ((HTMLContentActivity) PolyApplication.currentActivity).url.contains("/ad.html?");
    }

    public static void closeAdPage() {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isAdPage())
                    return;
                PolyApplication.currentActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void closeAdPage(String paramsStr) {
        closeAdPage();
    }

    @JavascriptInterface
    public void openAdPage(String paramsStr) {
        HashMap<String, String> map = getMap(paramsStr);
        String returning = map.get("returning");
        if (returning == null)
            returning = "";

        if ((PolyApplication.currentActivity instanceof HTMLContentActivity) &&
                ((HTMLContentActivity) PolyApplication.currentActivity).url.contains("/ad.html?")) {
            return;
        }

        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
        String url = "file:///android_asset/www/ad.html?isAndroid=true";
        if (returning.length() > 0)
            url += "&returning=true";
        intent.putExtra("url", url);
        PolyApplication.currentActivity.startActivity(intent);
    }

    public static void openAdRewardedPage() {
        if ((PolyApplication.currentActivity instanceof HTMLContentActivity) &&
                ((HTMLContentActivity) PolyApplication.currentActivity).url.contains("/ad-rewarded.html?")) {
            return;
        }

        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
        String url = "file:///android_asset/www/ad-rewarded.html?isAndroid=true";
        intent.putExtra("url", url);
        PolyApplication.currentActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void openAdRewardedPage(String paramsStr) {
        openAdRewardedPage();
    }

    @JavascriptInterface
    public void openAppSettings(String paramsStr) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", PolyApplication.currentActivity.getPackageName(), null));
        PolyApplication.currentActivity.startActivity(i);
    }

    @JavascriptInterface
    public void openSubscribe(String params) {
        String skusInLists = getParam(getMap(params), "productsSku");
        if (skusInLists.length() == 0) {
            evalInHomeBase("window.poly.users.core.openSubscribe()");
        } else {
            String[] skusInList = skusInLists.split("\u0001");
            Billing.SubscriptionSkuDetails[] skusToCheck = new Billing.SubscriptionSkuDetails[skusInList.length];
            for(int i = 0; i < skusInList.length; i += 1) {
                try {
                    skusToCheck[i] = new Billing.SubscriptionSkuDetails(new JSONObject(skusInList[i]));
                } catch (JSONException e) {
                }
            }
            if (billing == null)
                billing = new Billing(PolyApplication.currentActivity.getApplicationContext());
            billing.setSkusDetails(skusToCheck);
            billing.openSubscribe();
        }
    }

    @JavascriptInterface
    public void openUrl(String params) {
        if (PolyApplication.suppressInterstitials)
            return;
        String url = getParam(getMap(params), "url");
        Intent intent = new Intent(PolyApplication.currentActivity, HTMLContentActivity.class);
        intent.putExtra("url", url);
        PolyApplication.currentActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void closeUrl(String params) {
        String urlPart = getParam(getMap(params), "urlPart");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HTMLContentActivity))
                    return;
                String url = ((HTMLContentActivity)PolyApplication.currentActivity).url;
                if (url.length() == 0 || url.contains(urlPart))
                    PolyApplication.currentActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void manageSubscription(String params) {
        String sku = getParam(getMap(params), "sku");
        Billing.manageSubscription(sku);
    }

    public static void closeSubscribe(boolean subscribed) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HTMLContentActivity))
                    return;
                String url = ((HTMLContentActivity)PolyApplication.currentActivity).url;
                if (!url.contains("/subscribe.html?") && !url.contains("/ad.html?"))
                    return;

                PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String isSignedIn = PolyApplication.mainNativeToJS.eval("window.poly.isSignedIn() ? '' : 'false'", PolyApplication.mainWebView);
                        String cmd = "";
                        if (subscribed && isSignedIn.equals("false"))
                            cmd = "window.poly.pageHome.openSignup()";
                        evalInHomeBase(cmd);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void closeSubscribe(String params) {
        boolean subscribed = getParam(getMap(params), "subscribed").length() != 0;
        closeSubscribe(subscribed);
    }

    @JavascriptInterface
    public void buySubscription(String params) {
        if (billing == null)
            return;

        String sku = getParam(getMap(params), "sku");
        nativeToJS.eval(String.format(Locale.US, "localStorage.setItem('checked-id', '%s')", new Object[]{sku}), PolyApplication.mainWebView);
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                billing.purchase(PolyApplication.currentActivity, sku);
            }
        });
    }

    @JavascriptInterface
    public void restorePremium(String params) {
        if (billing == null)
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                billing.restore();
            }
        });
    }

    @JavascriptInterface
    public void updateUpgrade(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                ((HomeBaseActivity)PolyApplication.currentActivity).updateUpgrade();
            }
        });
    }

    @JavascriptInterface
    public void rewardedAd(String params) {
        HashMap<String, String> map = getMap(params);
        String backfillStr = (String)map.get("backfill");
        final boolean backfill = backfillStr == null ? false : backfillStr.equals("true");
        final String erwPeriod = getParam(map, "erwPeriod");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                PolyApplication.adMob.showRewardedAd(backfill, new Runnable() {
                    @Override
                    public void run() {
                        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String script = String.format("localStorage.setItem('additional-settings-erwasqeet', '1') || localStorage.setItem('additional-settings-erwasqeet-period', '%s')", new Object[] {erwPeriod});
                                PolyApplication.mainNativeToJS.eval(script, Utils.getHomeHost());
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (isAdPage()) {
                            String url = "file:///android_asset/www/ad-rewarded.html?isAndroid=true";
                            PolyApplication.currentActivity.getHost().loadUrl(url);
                        }
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void getIsPrivacyConsentRequired(String params){
        final HashMap<String, String> map = getMap(params);
        PolyApplication.adMob.getIsPrivacyConsentRequired(new Runnable() {
            public void run(){
                callBack(map, PolyApplication.adMob.isConsentRequired() ? "true" : "");
            }
        });
    }

    @JavascriptInterface
    public void showPrivacyOptions(String params){
        PolyApplication.adMob.showPrivacyOptions();
    }

    @JavascriptInterface
    public void articleFound(String params) {
        if (!(PolyApplication.currentActivity instanceof BrowserActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof BrowserActivity))
                    return;
                ((BrowserActivity)PolyApplication.currentActivity).articleFound();
            }
        });
    }

    @JavascriptInterface
    public void articleNotFound(String params) {
        if (!(PolyApplication.currentActivity instanceof BrowserActivity))
            return;
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof BrowserActivity))
                    return;
                ((BrowserActivity)PolyApplication.currentActivity).articleNotFound(params == null || params.length() == 0);
            }
        });
    }

    @JavascriptInterface
    public void evalInCurrentHost(String params) {
        String script = getParam(getMap(params), "script");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentHost == null)
                    return;
                PolyApplication.currentHost.evaluateJavascript(script, null);
            }
        });
    }

    @JavascriptInterface
    public void updateLanguage(String params) {
        String lang = getMap(params).get("lang");
        if (!Utils.isComm())
            return;
        if (lang != null) {
            PolyApplication.currentActivity.updateLanguage(lang);
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                        return;
                    ((HomeBaseActivity)PolyApplication.currentActivity).setLanguageLogo();
                }
            });
        }
        else {
            PolyApplication.currentActivity.updateLanguage(new Runnable() {
                @Override
                public void run() {
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                                return;
                            ((HomeBaseActivity)PolyApplication.currentActivity).setLanguageLogo();
                        }
                    });
                }
            });
        }
    }

    @JavascriptInterface
    public void clearWebDictSettings(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PolyApplication.getAppContext()).edit();
                for(int i = 0; i < 2; i += 1) {
                    edit.putString(String.format(Locale.US, "webDict-url-%d", i), "");
                    edit.putString(String.format(Locale.US, "webDict-sourceTextId-%d", i), "");
                }
                edit.apply();
            }
        });
    }

    @JavascriptInterface
    public void unavailableFeature(String params) {
        final String msg = getParam(getMap(params), "msg");
        unavailableFeatureMessage(msg);
    }

    @JavascriptInterface
    public void getDominantLanguage(String params) {
        final HashMap<String, String> map = getMap(params);
        String str = getParam(map, "str");
        LanguageIdentifier languageIdentifier = LanguageIdentification.getClient();
        languageIdentifier.identifyLanguage(str)
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable final String languageCode) {
                                Log.i("poly", "Language: " + languageCode);
                                PolyApplication.getGuiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack(map, "'" + languageCode + "'");
                                    }
                                });
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.i("poly", "Failure identifying language.");
                                PolyApplication.getGuiHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack(map, "'und'");
                                    }
                                });
                            }
                        });
    }

    @JavascriptInterface
    public void closeDictPopup(String params) {
        closeDict("true", "true");
    }

    @JavascriptInterface
    public void subscribeToProgram(String params) {
        String id = getParam(getMap(params), "id");
        Firebase.subscribeToProgram(id);
    }

    @JavascriptInterface
    public void unsubscribeFromProgram(String params) {
        String id = getParam(getMap(params), "id");
        Firebase.unsubscribeFromProgram(id);
    }

    @JavascriptInterface
    public void areNotificationsEnabled(String params) {
        final HashMap<String, String> map = getMap(params);
        String res = NotificationManagerCompat.from(PolyApplication.currentActivity).areNotificationsEnabled() ? "true" : "false";
        callBack(map, res);
    }

    @JavascriptInterface
    public void openWithConstraints(final String params) {
        final HashMap<String, String> map = getMap(params);

        final String type = getParam(map, "type");
        final String val = getParam(map, "val");
        final String url = getParam(map, "url");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity))
                    return;
                ((ArticleBrowserActivity)PolyApplication.currentActivity).setConstraints(url, type + "|" + val);
                nativeToJS.eval("window.location.href = '" + Utils.escape(url) + "'", PolyApplication.currentActivity.webView);
            }
        });
    }

    @JavascriptInterface
    public void openedArticle(String params) {
        final HashMap<String, String> map = getMap(params);
        final String metadata = getParam(map, "metadata");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity))
                    return;
                ((ArticleBrowserActivity)PolyApplication.currentActivity).openedArticle(metadata);
            }
        });
    }

    @JavascriptInterface
    public void getConstraints(String params) {
        final HashMap<String, String> map = getMap(params);
        String url = getParam(map, "url");
        if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity)) {
            callBack(map, "''");
        } else {
            String constraints = ((ArticleBrowserActivity)PolyApplication.currentActivity).getConstraints(url);
            callBack(map, "'" + constraints + "'");
        }
    }

    @JavascriptInterface
    public void constraintsChecked(String params) {
        if (!(PolyApplication.currentActivity instanceof ArticleBrowserActivity))
            return;
        String ok = getParam(getMap(params), "ok");
        ((ArticleBrowserActivity)PolyApplication.currentActivity).constraintsChecked(ok.length() != 0);
    }

    @JavascriptInterface
    public void historyChange(String params) {
        PolyApplication.currentActivity.onHistoryChange();
    }

    @JavascriptInterface
    public void translatePhrase(String params) {
        final HashMap<String, String> map = getMap(params);
        final String langid = getParam(map, "langid");
        final String word = getParam(map, "word");
        final String lemma = getParam(map, "lemma");
        final String phrase = getParam(map, "phrase");
        final String phraseLemma = getParam(map, "phraseLemma");
        final String compound = getParam(map, "compound");
        final String partOfSpeech = getParam(map, "partOfSpeech");
        final String toLanguage = getParam(map, "toLanguage");
        final String fromLanguage = getParam(map, "fromLanguage");
        final String grade = getParam(map, "grade");
        final String morph = getParam(map, "morph");
        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format(Locale.US, "window.poly.translatePhrase('%s', '%s', '%s', '%s', '%s', {_id: '%s', name: '%s', l1: '%s'}, null, {grade: '%s', tags: '%s'}, null, '', 0, '%s', true)", Utils.escape(phrase), Utils.escape(word), Utils.escape(lemma), Utils.escape(compound), Utils.escape(partOfSpeech), Utils.escape(langid), Utils.escape(fromLanguage), Utils.escape(toLanguage), Utils.escape(grade), Utils.escape(morph), Utils.escape(phraseLemma)), PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void cacheChanges(String params) {
        final HashMap<String, String> map = getMap(params);
        final String changeType = getParam(map, "changeType");
        final String changes = getParam(map, "changes");

        nativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                nativeToJS.eval(String.format(Locale.US, "window.poly.cacheChanges('%s', %s)", changeType, changes), PolyApplication.mainWebView);
            }
        });
    }

    @JavascriptInterface
    public void displayBookmark(String params) {
        final HashMap<String, String> map = getMap(params);
        final String onBookmark = getParam(map, "onBookmark");
        final String page = getParam(map, "page");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                ((HomeBaseActivity)PolyApplication.currentActivity).displayBookmark(onBookmark.length() != 0, page);
            }
        });
    }

    @JavascriptInterface
    public void requestLocationPermission(String params) {
        final HashMap<String, String> map = getMap(params);
        if (!(PolyApplication.currentActivity instanceof HomeBaseActivity)) {
            callBack(map, "false");
            return;
        }

        final HomeBaseActivity host = (HomeBaseActivity)PolyApplication.currentActivity;

        String[] permissions = {permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION};
        HomeBaseActivity.callbackLocationPermission = map.get("callback");
        ActivityCompat.requestPermissions(host, permissions, 2);

        // Remember that the permission has been asked for
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PolyApplication.getAppContext()).edit();
        edit.putString("askedLocationPermission", "yes");
        edit.apply();
    }

    private boolean checkLocationPermission(Context ctxt) {
        return ContextCompat.checkSelfPermission(ctxt, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(ctxt, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void getLocationPermission(String params) {
        final HashMap<String, String> map = getMap(params);
        if (!(PolyApplication.currentActivity instanceof HomeBaseActivity)) {
            callBack(map, "false");
            return;
        }

        final HomeBaseActivity host = (HomeBaseActivity)PolyApplication.currentActivity;
        boolean has = checkLocationPermission(host);
        callBack(map, has ? "true" : "false");
    }

    @JavascriptInterface
    public void getLocation(String params) {
        final HashMap<String, String> map = getMap(params);
        if (!(PolyApplication.currentActivity instanceof HomeBaseActivity)) {
            callBack(map, "''");
            return;
        }

        final HomeBaseActivity host = (HomeBaseActivity)PolyApplication.currentActivity;
        boolean has = checkLocationPermission(host);
        if (!has) {
            callBack(map, "''");
            return;
        }

        FusedLocationProviderClient fusedLocationClient = PolyApplication.getFusedLocationClient();
        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        Task<Location> getCurrentLocationTask = fusedLocationClient.getCurrentLocation(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                cancellationTokenSource.getToken()
        );
        getCurrentLocationTask
                .addOnSuccessListener(host, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(@Nullable Location location){
                        if (location == null) {
                            callBack(map, "''");
                            return;
                        }
                        String loc = String.format(Locale.US, "'%f,%f'", location.getLatitude(), location.getLongitude());
                        callBack(map, loc);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    public void onFailure(@NonNull Exception e) {
                        callBack(map, "''");
                    }
                });
    }

    @JavascriptInterface
    public void speakUtterance(String params) {
        final HashMap<String, String> map = getMap(params);
        String lang = getParam(map, "lang");
        String utterance = getParam(map, "text");
        String rateStr = getParam(map, "rate");
        float rate = 0;
        if (rateStr.length() != 0)
            rate = Float.parseFloat(rateStr);

        // Recreate the engine when the language changes
        if (ttsEngine == null || !ttsEngine.getLang().equals(lang)) {
            if (ttsEngine != null)
                ttsEngine.close();
            ttsEngine = new TTSEngine(lang);
        }

        ttsEngine.speakUtterance(lang, utterance, rate, new Runnable() {
            @Override
            public void run() {
                callBack(map, "");
            }
        });
    }

    @JavascriptInterface
    public void suspendSpeech(String params) {
        if (ttsEngine == null)
            return;
        ttsEngine.suspend();
    }

    @JavascriptInterface
    public void resumeSpeech(String params) {
        if (ttsEngine == null)
            return;
        ttsEngine.resume();
    }

    @JavascriptInterface
    public void cancelSpeech(String params) {
        if (ttsEngine == null)
            return;
        ttsEngine.close();
    }

    @JavascriptInterface
    public void showToolbar(String params) {
        final HashMap<String, String> map = getMap(params);
        String show = map.get("show");
        final boolean hide = (show == null) ? false : show.equals("false");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                PolyApplication.currentActivity.showToolbar(!hide);
            }
        });
    }

    @JavascriptInterface
    public void showBrowse(String params) {
        final HashMap<String, String> map = getMap(params);
        final String type = getParam(map, "type");
        final String lang = getParam(map, "lang");
        final String url = getParam(map, "url");
        String headerHeightStr = getParam(map, "headerHeight");
        final int headerHeight = Math.round(headerHeightStr.length() == 0 ? 0 : Float.parseFloat(headerHeightStr));
        String footerHeightStr = getParam(map, "footerHeight");
        final int footerHeight = Math.round(footerHeightStr.length() == 0 ? 0 : Float.parseFloat(footerHeightStr));
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                HomeBaseActivity host = (HomeBaseActivity)PolyApplication.currentActivity;
                if (type.equals("books"))
                    host.showBrowseBooks(lang, headerHeight, footerHeight);
                else
                    host.getBrowseHost(BrowseHost.getType(type)).show(lang, headerHeight, footerHeight);
            }
        });
    }

    @JavascriptInterface
    public void offsetBrowse(String params) {
        final HashMap<String, String> map = getMap(params);
        final String type = getParam(map, "type");
        String headerOffsetStr = getParam(map, "headerOffset");
        final int headerOffset = Math.round(headerOffsetStr.length() == 0 ? 0 : Float.parseFloat(headerOffsetStr));
        String footerOffsetStr = getParam(map, "footerOffset");
        final int footerOffset = Math.round(footerOffsetStr.length() == 0 ? 0 : Float.parseFloat(footerOffsetStr));
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                HomeBaseActivity host = (HomeBaseActivity) PolyApplication.currentActivity;
                host.getBrowseHost(BrowseHost.getType(type)).offset(headerOffset, footerOffset);
            }
        });
    }

    @JavascriptInterface
    public void hideBrowse(String params) {
        final HashMap<String, String> map = getMap(params);
        final String type = getParam(map, "type");
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!(PolyApplication.currentActivity instanceof HomeBaseActivity))
                    return;
                HomeBaseActivity host = (HomeBaseActivity)PolyApplication.currentActivity;
                if (type.equals("books"))
                    host.hideBrowseBooks();
                else
                    host.getBrowseHost(BrowseHost.getType(type)).hide();
            }
        });
    }

    @JavascriptInterface
    public void setArticleBrowserData(String params) {
        final HashMap<String, String> map = getMap(params);
        String initData = getParam(map, "data");
        String savedUrlsStr = getParam(map, "savedUrls");
        ArticleBrowserActivity.initDataStr = initData;
        try {
            ArticleBrowserActivity.savedUrls = new JSONArray(savedUrlsStr);
        } catch (JSONException e) {
            ArticleBrowserActivity.savedUrls = new JSONArray();
        }
    }

    @JavascriptInterface
    public void openExercises(String params) {
        final String type = getParam(getMap(params), "type");
        if (PolyApplication.currentActivity instanceof WebBrowserActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof WebBrowserActivity))
                        return;
                    ((WebBrowserActivity)PolyApplication.currentActivity).openExercises(type);
                }
            });
        }
    }


    @JavascriptInterface
    public void hideModeToggle(String params) {
        String hideStr = getMap(params).get("hide");
        final boolean hide = hideStr != null && hideStr.equals("true");
        if (PolyApplication.currentActivity instanceof WebBrowserActivity) {
            PolyApplication.getGuiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!(PolyApplication.currentActivity instanceof WebBrowserActivity))
                        return;
                    ((WebBrowserActivity)PolyApplication.currentActivity).hideModeToggle(hide);
                }
            });
        }
    }

    @JavascriptInterface
    public void getIsChecked(String params) {
        final HashMap<String, String> map = getMap(params);
        String tempStr = (String)map.get("temp");
        final boolean temp = tempStr != null && tempStr.equals("true");
        String checkedMessageStr = (String)map.get("checkedMessage");
        final boolean checkedMessage = checkedMessageStr != null && checkedMessageStr.equals("true");
        String script = String.format(Locale.US, "window.poly.users.core.isChecked(%s)", new Object[] {checkedMessage ? "" : "true"});
        if (temp)
            script += " || window.poly.users.core.isTempChecked()";
        script += " ? 'true' : 'false'";
        final String scriptFin = script;
        PolyApplication.mainNativeToJS.handler.post(new Runnable() {
            @Override
            public void run() {
                String res = PolyApplication.mainNativeToJS.eval(scriptFin, PolyApplication.mainWebView);
                callBack(map, res);
            }
        });
    }

    @JavascriptInterface
    public void addBook(String params) {
        String url = getMap(params).get("url");
        Books.importBook(url, null);
    }

    @JavascriptInterface
    public void preventLock(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                PolyApplication.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @JavascriptInterface
    public void allowLock(String params) {
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (PolyApplication.currentActivity == null)
                    return;
                PolyApplication.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @JavascriptInterface
    public void close() {}
    @JavascriptInterface
    public void closeAll() {}
    @JavascriptInterface
    public void hideLegend() {}
    @JavascriptInterface
    public void onBusy() {}
    @JavascriptInterface
    public void showLegend(String params) {}
}
