/*
 * Activity that shows app listings in server-defined tabs, one page of 20 at a time. Startup runs
 * as a chain. readRedirectTxt sets the base URL, readLastUpdateTxt checks the version, and
 * onCreateContinued builds the tabs from the server list. Any network failure stores a retry step
 * in readHttpFromUrlRetryProc_ and shows the connection dialog. Tab changes call GetJasonArray. It
 * either reuses a tab's cached page or fetches JSON on a worker thread, then signals handler_, and
 * SafeChangeJA and SafeChangeJAAndScrollUp swap the shown array under lockja_.
 */
package com.evbedex.android.apphunter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.flurry.android.Constants;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketBargainActivity extends TabbedBaseActivity {
    /**
     * Fetched first on startup; its first meaningful line replaces AppLifeTimeObjects.urlBase_,
     * which every later request builds on.
     */
    final String urlRedirectTxt_ = "http://bargain-host.example/MarketBargain/Redirect.txt";
    /**
     * Tab count read from the first line of tabs2.txt; loops over tab views use it as their bound.
     */
    int nTabs_ = 0;
    AdView adView_ = null;
    AdapterView.OnItemClickListener onICL_ = null;
    /**
     * Written by the loader thread or taken from a tab's cache, and read by SafeChangeJA, which
     * makes it the shown array.
     */
    JSONArray safeChangeJa_ = null;
    /**
     * Holds the array shown before a page fetch, so its icons can be cleared once the new page
     * replaces it.
     */
    JSONArray tmpJ_ = null;
    /**
     * Offset of the page being fetched; SafeChangeJAAndScrollUp compares it with the tab's stored
     * offset to tell whether the page changed.
     */
    int newPageOffset_ = 0;
    /**
     * HTML text from the fourth value of LastUpdated.txt, shown in the update-available dialog.
     */
    String strLatestFeature_ = "";
    /**
     * List row clicked last; OnLaunchMarket reads its tag, so this must be set before that call.
     */
    View itemClickView_ = null;
    String versionName_ = "";
    /**
     * Step that the connection dialog's Retry button re-runs; each failing startup stage replaces
     * it with itself.
     */
    IPostAndRun readHttpFromUrlRetryProc_ = null;
    /**
     * Starts true so that the tab switches made while tabs are built load nothing; the delayed
     * handler in onCreateContinued clears it.
     */
    boolean bDontLoad_ = true;

    static final int MENU_NEXTPAGE = 0;
    static final int MENU_PREVPAGE = 1;
    static final int MENU_REFRESH = 3;
    static final int MENU_PERSONALTABS = 4;

    /**
     * These ids must not clash with the numbered dialogs 9 and 10 that the base class handles.
     */
    static final int DIALOG_CHECKCONNECTION = 2;
    static final int DIALOG_MUSTUPDATE = 3;
    static final int DIALOG_RECOMMENDUPDATE = 6;

    // Returns the next non-empty line that is not a "//" comment, or null at end of stream
    String ReadlineSkipComment(BufferedReader in) throws IOException {
        String line = null;
        while(true) {
            line = in.readLine();
            if(line == null) return line;
            // Trimming comes first, so a line such as "  // note" is also skipped as a comment.
            line = line.trim();
            if(line.length() == 0) continue;
            if(line.length() >= 2 && line.subSequence(0, 2).equals("//")) continue;
            return line;
        }
    }

    @Override
    void SafeChangeJA() {
        // The adapter and the list view are rebuilt under the same lock that guards ja_, so they
        // never see a half-swapped array.
        synchronized(lockja_) {
            // The adapter is notified only when the array object really changes; a reused cached
            // page still gets a fresh list view below.
            if(ja_ != safeChangeJa_) {
                ja_ = safeChangeJa_;
                ia_.notifyDataSetChanged();
            }
            ll_.removeAllViews();
            // Builds the list view from the current tab's own info, with onICL_ as its click
            // handler, and then puts it in the container.
            lv_ = TabInfoList_.get(icurTabId_).GetListView(this, ia_, onICL_);
            ll_.addView(lv_);
        }
        handler_.sendEmptyMessage(800);
    }

    @Override
    void SafeChangeJAAndScrollUp() {
        SafeChangeJA();
        // The offset differs only after a fresh fetch for another page of this tab. Moving
        // forward, for example from offset 0 to 20, jumps to the top of the list. Moving back
        // leaves the position alone.
        if(TabInfoList_.get(icurTabId_).iOffset != newPageOffset_) {
            if(TabInfoList_.get(icurTabId_).iOffset < newPageOffset_) {
                lv_.setSelectionAfterHeaderView();
            }
            TabInfoList_.get(icurTabId_).iOffset = newPageOffset_;
            // Drops the bitmaps of the page that was just replaced, so that cached icons do not
            // pile up as the user pages through.
            ClearIconFromJasonArray(tmpJ_);
        }
        // Caches the shown page in the tab, so GetJasonArray can reuse it when the tab is
        // revisited at the same offset.
        TabInfoList_.get(icurTabId_).ja = ja_;
        handler_.sendEmptyMessage(300);
        dismissDialog(10);
    }

    /**
     * Loads the page starting at newPageOffset for the current tab. The request asks the server
     * for 20 rows. For a tab URL "top.php", base "B/" and offset 40, it builds
     * "B/top.php?offset=40&n=20".
     */
    synchronized void GetJasonArray(final int newPageOffset) {
        if(icurTabId_ >=  TabInfoList_.size()) return;

        if(TabInfoList_.get(icurTabId_).iOffset == newPageOffset && TabInfoList_.get(icurTabId_).ja != null) {
            // Page already loaded for this tab, reuse it
            safeChangeJa_ = TabInfoList_.get(icurTabId_).ja;
            handler_.sendEmptyMessage(100);
        }
        else {
            // These values are saved before the thread starts, because the handler-driven swap
            // that follows reads them after the fetch.
            tmpJ_ = ja_;
            newPageOffset_ = newPageOffset;
            showDialog(10);
            Thread thread = new Thread(new Runnable(){
                public synchronized void run(){
                    try {
                        URL url = new URL(GetURLFromBase(TabInfoList_.get(icurTabId_).TabURL) + "?offset=" + String.valueOf(newPageOffset) + "&n=" + String.valueOf(20));
                        InputStream in = readHttpFromUrlWithTimeout(url);
                        try {
                            // The array is only published through safeChangeJa_. A failed parse
                            // leaves the previous value there, and the 400 message is sent instead
                            // of 600.
                            safeChangeJa_ = new JSONArray(ReadInputStream(in));
                        } finally {
                            in.close();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        handler_.sendEmptyMessage(400);
                        dismissDialog(10);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler_.sendEmptyMessage(400);
                        dismissDialog(10);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler_.sendEmptyMessage(400);
                        dismissDialog(10);
                        return;
                    }
                    handler_.sendEmptyMessage(600);
                }
            });
            thread.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class gets the first chance; these ids are built only when it returns null.
        Dialog result = super.onCreateDialog(id);
        if(result == null)
        switch (id) {
            case DIALOG_CHECKCONNECTION:
                result =  new AlertDialog.Builder(this)
                        .setMessage("A network error has occurred. Retry, or cancel and exit?")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the connection dialog, or pressing Cancel, ends
                                // the activity, because startup cannot continue without the
                                // server.
                                MarketBargainActivity.this.finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }})
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Posts the stored stage to handler_ rather than calling it
                                // straight from the click.
                                if(readHttpFromUrlRetryProc_ != null) readHttpFromUrlRetryProc_.postAndRun();
                            }})
                        .create();
                break;
            case DIALOG_MUSTUPDATE:
                result =  new AlertDialog.Builder(this)
                        .setMessage("We have upgraded our database, you must update to the latest version of App Hunter to be able to connect.")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }})
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's own store page, then finishes, since the
                                // installed version is too old to use.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                finish();
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                MarketBargainActivity.this.finish();
                            }
                        })
                        .create();
                break;
            case DIALOG_RECOMMENDUPDATE:
                TextView tv = new TextView(this);
                // Managed dialogs are built once per id, so this text is taken when the dialog is
                // first shown.
                tv.setText(Html.fromHtml(strLatestFeature_));
                result =  new AlertDialog.Builder(this)
                        .setTitle("Update available")
                        .setView(tv)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog) {
                                // Both "No" and back lead here, which resumes startup. "Yes"
                                // finishes instead, so startup does not continue.
                                onCreateContinued();
                            }
                        })
                        .create();
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    void onTabChanged(String tabId) {
        curTabId_ = tabId;
        // Tab tags are the tab indexes written in onCreateContinued, so parsing one gives the
        // position in TabInfoList_.
        icurTabId_ = Integer.parseInt(tabId);
        int i;
        for (i = 0; i < nTabs_; i++) {
            View v = tabHost_.getTabWidget().getChildTabViewAt(i);
            if (v != null) {
                if (i == icurTabId_) v.findViewById(R.id.TabLinearLayout01).setBackgroundColor(Color.BLACK);
                else v.findViewById(R.id.TabLinearLayout01).setBackgroundColor(Color.DKGRAY);
            }
        }
        if(!bDontLoad_) {
            // Reloads at the tab's remembered offset, which reuses the cached page when there is
            // one.
            GetJasonArray(TabInfoList_.get(icurTabId_).iOffset);

            // Scroll the tab bar so the current tab is centered where possible
            TabHost tabHost = getTabHost();
            TabWidget widget = tabHost.getTabWidget();
            int targetX = 0, totalW = 0, beforeW = 0, afterW = 0, curW = 0;
            for (i = 0; i < nTabs_; i++) {
                totalW += widget.getChildTabViewAt(i).getWidth();
                if (i < tabHost.getCurrentTab())
                    beforeW += widget.getChildTabViewAt(i).getWidth();
                else if (i > tabHost.getCurrentTab())
                    afterW += widget.getChildTabViewAt(i).getWidth();
                else
                    curW = widget.getChildTabViewAt(i).getWidth();
            }
            int wSV = sv_.getWidth();
            // Centres the current tab in the scroll view, clamped to the strip. Take five
            // 100-pixel tabs and a 200-pixel view. For tab 2 the target is 200+50-100=150. For tab
            // 4 it is 350, which is then clamped to 500-200=300.
            targetX = beforeW + (curW / 2) - wSV / 2;
            if (targetX < 0) targetX = 0;
            if(targetX + wSV > totalW) targetX = totalW - wSV;

            // Records the start and target positions and resets the progress value fScrolTick_;
            // the scroll itself is driven elsewhere.
            scrollBeginX_ = sv_.getScrollX();
            scrollTargetX_ = targetX;
            fScrolTick_ = 0.0f;
        }
    }

    @Override
    void OnLaunchMarket() {
        // The row tag holds its position in ja_ as text, which the list's click handler passes on
        // by setting itemClickView_.
        String str = (String)itemClickView_.getTag();
        String strPackage = "";
        try {
            int pos = Integer.parseInt(str);
            strPackage = ja_.getJSONObject(pos).getString("package");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String strJasn = sharedPref.getString("recentViewed", "");
            JSONArray jaa;
            if(strJasn.equals("")) jaa = new JSONArray();
            else jaa = new JSONArray(strJasn);
            JSONArray jaanew = new JSONArray();
            int i;
            jaanew.put(0, ja_.getJSONObject(pos));
            // Keep only the most recent entries, without duplicates of the clicked package
            i = jaa.length();
            // At most 9 old entries are looked at, so the list never grows past 10 with the new
            // entry. With 12 old entries and the clicked package at index 3, indexes 0 to 8 less
            // index 3 are copied, giving 9 in all.
            if(i > 9) i = 9;
            for(int j = 0; j < i; ++j) {
                if(!jaa.getJSONObject(j).getString("package").equals(strPackage)) {
                    jaanew.put(jaa.getJSONObject(j));
                }
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("recentViewed", jaanew.toString());
            editor.commit();

            // The click is reported with the package and device uid before the store page is
            // opened.
            URL url = new URL(AppLifeTimeObjects.urlBase_ + "click.php?package=" + strPackage + "&uid=" + uuid_);
            ReportClick(url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackage)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // JSON and I/O errors still open the store page; number and URL errors only log.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackage)));
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackage)));
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLifeTimeObjects.marketBargainActivity_ = this;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int gender = sharedPref.getInt("gender", -1);
        // Only 1 and 2 set a gender for the ad and analytics libraries; the default of -1, or any
        // other value, leaves it unset.
        if(gender == 1) {
            AdManager.setGender(AdManager.Gender.MALE);
            FlurryAgent.setGender(Constants.MALE);
        }
        else if(gender == 2) {
            AdManager.setGender(AdManager.Gender.FEMALE);
            FlurryAgent.setGender(Constants.FEMALE);
        }

        onICL_ = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows tagged "next" or "prev" act as paging controls. Rows with no tag are
                // ignored.
                if(v.getTag() == null) return;
                String str = (String)v.getTag();
                if(str.equals("next")) {
                    NextPage();
                    return;
                }
                if(str.equals("prev")) {
                    PrevPage();
                    return;
                }
                itemClickView_ = v;
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MarketBargainActivity.this);
                // Dialog 9 is shown instead of launching until the "hint_facebook" preference
                // becomes true.
                if(!sharedPref.getBoolean("hint_facebook", false)) {
                    showDialog(9);
                } else {
                    OnLaunchMarket();
                }
            }
        };

        try {
            // The version name is sent as the ver query parameter on the startup requests.
            versionName_ = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // Starts the network startup chain; the later stages run only from the one before them or
        // from Retry.
        readRedirectTxt();
    }

    // Opens the URL with connect and read timeouts
    InputStream readHttpFromUrlWithTimeout(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        // Both the connect and read limits are 4000 ms, so a stalled server turns into an
        // IOException and the retry dialog.
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        return conn.getInputStream();
    }

    protected void readRedirectTxt() {
        try {
            URL url = new URL(urlRedirectTxt_ + "?ver=" + versionName_ + "&uid=" + uuid_);
            BufferedReader in = new BufferedReader(new InputStreamReader(readHttpFromUrlWithTimeout(url)));
            String line = ReadlineSkipComment(in);
            // An empty or all-comment response keeps the existing base URL and still goes on to
            // the version check.
            if(line != null) AppLifeTimeObjects.urlBase_ = line;
            in.close();
            readLastUpdateTxt();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            readHttpFromUrlRetryProc_ = new IPostAndRun() {
                protected void codeToBePostAndRun() {
                    readRedirectTxt();
                }
            };
            showDialog(DIALOG_CHECKCONNECTION);
        }
    }

    protected void readLastUpdateTxt() {
        int iLeastVersionRequired = 0;
        int iLatestVersionAvail = 0;
        try {
            // Expects, after comment lines, an integer, the minimum version code, the latest
            // version code, and the feature text. A non-numeric value counts as a failure and
            // offers Retry.
            URL url = new URL(AppLifeTimeObjects.urlBase_ + "LastUpdated.txt" + "?ver=" + versionName_ + "&uid=" + uuid_);
            BufferedReader in = new BufferedReader(new InputStreamReader(readHttpFromUrlWithTimeout(url)));
            String line = ReadlineSkipComment(in);
            if(line != null) { // first value is parsed but not used
                Integer.parseInt(line);
                line = ReadlineSkipComment(in);
                if(line != null) {
                    iLeastVersionRequired = Integer.parseInt(line);
                    line = ReadlineSkipComment(in);
                    if(line != null) {
                        iLatestVersionAvail = Integer.parseInt(line);
                        line = ReadlineSkipComment(in);
                        if(line != null) {
                            strLatestFeature_ = line;
                        }
                    }
                }
            }
            in.close();

            int verCode = 0;
            try {
                verCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                // Take version code 5, a minimum of 3 and a latest of 7. Code 5 passes the
                // minimum, so the recommend dialog appears and startup waits for it to be
                // dismissed.
                if(iLeastVersionRequired > verCode) {
                    showDialog(DIALOG_MUSTUPDATE);
                    return;
                }
                if(iLatestVersionAvail > verCode) {
                    showDialog(DIALOG_RECOMMENDUPDATE);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Startup goes on here only when no newer version is offered; otherwise the recommend
            // dialog's cancel handler does it.
            if(iLatestVersionAvail > verCode) return;

            onCreateContinued();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            readHttpFromUrlRetryProc_ = new IPostAndRun() {
                protected void codeToBePostAndRun() {
                    readLastUpdateTxt();
                }
            };
            showDialog(DIALOG_CHECKCONNECTION);
        }
    }

    void onCreateContinued() {
        //从服务器上读取tabs
        try {
            // tabs2.txt gives a tab count, then pairs of title and URL lines; a missing line ends
            // the loop early.
            URL url = new URL(AppLifeTimeObjects.urlBase_ + "tabs2.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(readHttpFromUrlWithTimeout(url)));
            String line = ReadlineSkipComment(in);
            String tabTitle, tabURL;
            if(line != null) {
                nTabs_ = Integer.parseInt(line);
                int i;
                for(i = 0; i < nTabs_; ++i) {
                    tabTitle = ReadlineSkipComment(in);
                    if(tabTitle == null) break;
                    tabURL = ReadlineSkipComment(in);
                    if(tabURL == null) break;
                    if(i < TabInfoList_.size()) continue; // added before a read error, by the try that is retried
                    TabInfoList_.add(new TabInfo(tabTitle, tabURL));
                    TabHost.TabSpec ts = tabHost_.newTabSpec(String.valueOf(i));
                    View v = getLayoutInflater().inflate(R.layout.tablayout, null);
                    LinearLayout l = (LinearLayout)v.findViewById(R.id.TabLinearLayout01);
                    l.setBackgroundColor(Color.DKGRAY);
                    TextView tv = (TextView)v.findViewById(android.R.id.title);
                    tv.setBackgroundColor(Color.WHITE);
                    // Each title goes through String.format with 1 as its argument, then through
                    // HTML parsing, before it is shown.
                    tv.setText(Html.fromHtml(String.format(tabTitle, 1)));
                    ts.setIndicator(v);
                    ts.setContent(R.id.LinearLayout01);
                    tabHost_.addTab(ts);
                }
            }
            in.close();

            Handler h = new Handler() {
                public void handleMessage(Message msg) {
                    // Selecting tab 1 first makes the switch to tab 0 a real change, so the
                    // tab-change code runs for tab 0 with loading now on.
                    tabHost_.setCurrentTab(1);
                    bDontLoad_ = false;
                    tabHost_.setCurrentTab(0);
                }
            };
            // Runs after a 500 ms delay on the UI thread's handler.
            h.sendEmptyMessageDelayed(1000, 500);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            readHttpFromUrlRetryProc_ = new IPostAndRun() {
                protected void codeToBePostAndRun() {
                    onCreateContinued();
                }
            };
            showDialog(DIALOG_CHECKCONNECTION);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_PREVPAGE, 0, "Prev page");
        menu.add(0, MENU_NEXTPAGE, 0, "Next page");
        menu.add(0, MENU_PERSONALTABS, 0, "Personal tabs");
        return true;
    }

    /**
     * Removes each entry's "imgsrc" bitmap from the shared URL-to-bitmap map, holding the map's
     * lock. Entries without the key are logged and skipped.
     */
    void ClearIconFromJasonArray(JSONArray ja) {
        if(ja == null) return;
        synchronized(iw_.mapURL2Bitmap_) {
            for(int i = 0; i < ja.length(); ++i) {
                try {
                    iw_.mapURL2Bitmap_.remove(ja.getJSONObject(i).getString("imgsrc"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            System.gc();
        }
    }

    // Frees icons of the other tabs until at least 20 bitmaps are released or all tabs are visited
    void HandleOOM() {
        int beforeCount = iw_.mapURL2Bitmap_.size();
        // With 4 tabs and tab 1 current, this visits tabs 2, 3 and 0, then stops on returning to
        // 1. The current tab's icons are kept.
        int t = icurTabId_;
        while(true) {
            ++t;
            if(t >= TabInfoList_.size()) t = 0;
            if(t == icurTabId_) break;
            JSONArray ja = TabInfoList_.get(t).ja;

            if(ja == null) continue;
            ClearIconFromJasonArray(ja);
            // Stops as soon as the map holds 20 fewer bitmaps than at the start.
            if(iw_.mapURL2Bitmap_.size() <= beforeCount - 20) break;
        }
        Log.i("ImageWithBackgroundLoading", "Freed " + String.valueOf(beforeCount - iw_.mapURL2Bitmap_.size()));
    }

    void PrevPage() {
        if(ja_ == null) return;
        // Offsets move in steps of 20, so from 20 this loads 0, and at 0 it shows the first-page
        // toast instead.
        if(TabInfoList_.get(icurTabId_).iOffset - 20 >= 0) {
            GetJasonArray(TabInfoList_.get(icurTabId_).iOffset - 20);
        } else {
            Toast.makeText(this, "Already first page", Toast.LENGTH_SHORT).show();
        }
    }

    void NextPage() {
        if(ja_ == null) return;
        // A page with fewer than 20 rows is taken as the last one.
        if(ja_.length() < 20) {
            Toast.makeText(this, "Already last page", Toast.LENGTH_SHORT).show();
        } else {
            GetJasonArray(TabInfoList_.get(icurTabId_).iOffset + 20);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        switch(item.getItemId()) {
        case MENU_PREVPAGE:
            PrevPage();
            break;
        case MENU_NEXTPAGE:
            NextPage();
            break;
        case MENU_REFRESH:
            ia_.notifyDataSetChanged();
            break;
        case MENU_PERSONALTABS: {
            Intent i = new Intent(this.getApplicationContext(), PersonalTabsActivity.class);
            startActivity(i);
        	}
            break;
        default:
            bReturn = false;
        }
        return bReturn;
    }

    public static String ReadInputStream(InputStream in) throws IOException {
        // Decoded once at the end, so that a character split between two reads stays whole
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            stream.write(b, 0, n);
        }
        return stream.toString();
    }

    String GetURLFromBase(String url) {
        url = url.trim();
        // Tab URLs that start with "http" are used as given; any others are appended to the base
        // URL, so " a.php " becomes base + "a.php".
        if(url.substring(0, 4).equals("http")) return url;
        else return AppLifeTimeObjects.urlBase_ + url;
    }

    /**
     * Wraps a startup stage so the retry dialog can re-run it.
     */
    abstract class IPostAndRun {
        public void postAndRun() {
            // Posting to handler_ runs the stage later, on the handler's thread, after the click
            // callback has returned.
            handler_.post(new Runnable() {
                public void run() {
                    codeToBePostAndRun();
                }
            });
        }

        abstract protected void codeToBePostAndRun();
    }
}
