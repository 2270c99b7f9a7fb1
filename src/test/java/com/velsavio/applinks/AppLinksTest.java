/*
 * Tests AppLinksNavigation by opening URLs and reading the intents the activity was asked to
 * start. Pages are served by one local HTTP server per test, created lazily by url and stopped
 * after each test, which writes each query pair as a meta tag. open runs the navigation's
 * background fetch on a paused executor and then the main looper, so the lookup and the start are
 * finished before the next started intent is read. install registers an activity for the x scheme
 * so that app targets can resolve.
 */
package com.velsavio.applinks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.velsavio.StartedApp;
import com.velsavio.framework.Velsavio;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AppLinksTest extends StartedApp {
    private HttpServer srv;
    private final ComponentName c = new ComponentName("com.x", "com.x.Main");

    @After
    public void stop() {
        if (srv != null) srv.stop(0);
    }

    // Query pairs served as meta tags; /r and /p (308) redirect to /, /e gives 404, /z 404 with no
    // body, /n no Content-Type
    private String url(String page) throws Exception {
        if (srv == null) {
            // Port 0 lets the system pick a free port; the server is then reused for every page of
            // the test.
            srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            srv.createContext("/", x -> {
                String q = x.getRequestURI().getQuery(), p = x.getRequestURI().getPath(), h = "<head>";
                if (p.equals("/r") || p.equals("/p")) x.getResponseHeaders().add("Location", "/?" + q);
                else for (String kv : q.split("&")) {
                    String[] a = kv.split("=");
                    h += "<meta property=\"" + a[0] + "\" content=\"" + a[1] + "\">";
                }
                if (!p.equals("/n")) x.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
                byte[] b = p.equals("/z") ? new byte[0] : h.getBytes();
                // A length of -1 tells HttpServer to send no body, which is how /z gives an empty
                // 404.
                x.sendResponseHeaders(p.equals("/r") ? 302 : p.equals("/p") ? 308 : p.equals("/e") || p.equals("/z") ? 404 : 200, b.length == 0 ? -1 : b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            srv.start();
        }
        return "http://127.0.0.1:" + srv.getAddress().getPort() + page;
    }

    private Intent open(String url, Bundle extras) {
        PausedExecutorService bg = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(bg);
        new AppLinksNavigation().openURL(url, extras);
        // Runs the fetch on this thread, then idle delivers its result on the main looper, where
        // the intent is started.
        bg.runAll();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install() throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("x");
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Bundle data(Intent i) {
        return i.getBundleExtra("al_applink_data");
    }

    private static Bundle kv() {
        Bundle b = new Bundle();
        b.putString("k", "v");
        return b;
    }

    @Test
    public void opensPlainUrl() {
        new AppLinksNavigation(activity).openURL("x://a", kv(), "http://r", "R");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("x://a", i.getDataString());
        Bundle d = data(i);
        assertEquals("x://a", d.getString("target_url"));
        assertEquals("1.0", d.getString("version"));
        assertEquals("MCAppLinks Android 2.0", d.getString("user_agent"));
        assertEquals("v", d.getBundle("extras").getString("k"));
        assertEquals("http://r", d.getBundle("referer_app_link").getString("url"));
        assertEquals("R", d.getBundle("referer_app_link").getString("app_name"));
        // A referer bundle needs both a URL and a name; null extras still give an empty extras
        // bundle.
        new AppLinksNavigation().openURL("x://b", null, "http://r", null);
        assertNull(data(next()).getBundle("referer_app_link"));
        new AppLinksNavigation().openURL("x://c");
        assertTrue(data(next()).getBundle("extras").isEmpty());
    }

    @Test
    public void opensInstalledApp() throws Exception {
        install();
        String u = url("/?al:android:package=com.x&al:android:class=com.x.Main&al:android:url=x://item");
        Intent i = open(u, kv());
        assertEquals(c, i.getComponent());
        assertEquals("x://item", i.getDataString());
        // target_url keeps the page that was looked up, while the intent's data is the app URL
        // from its tags.
        assertEquals(u, data(i).getString("target_url"));
        assertEquals("v", data(i).getBundle("extras").getString("k"));
    }

    @Test
    public void fallsBack() throws Exception {
        install();
        // com.y is not installed, so the web URL is used; with no web URL either, the page's own
        // URL is opened.
        assertEquals("http://w/", open(url("/?al:android:package=com.y&al:web:url=http://w/"), null).getDataString());
        String u = url("/?al:android:package=com.y&al:android:class=A");
        assertEquals(u, open(u, null).getDataString());
        // should_fallback=false means nothing is started at all.
        assertNull(open(url("/?al:web:should_fallback=false"), null));
        // Tags are still read from a 404 page, from a page without a Content-Type and after 302
        // and 308 redirects; an empty body falls back to the page URL.
        assertEquals("http://e/", open(url("/e?al:web:url=http://e/"), null).getDataString());
        assertEquals("com.x", open(url("/r?al:android:package=com.x&al:android:url=x://r"), null).getPackage());
        assertEquals("com.x", open(url("/p?al:android:package=com.x&al:android:url=x://r"), null).getPackage());
        assertEquals("http://n/", open(url("/n?al:web:url=http://n/"), null).getDataString());
        u = url("/z?al:web:url=http://z/");
        assertEquals(u, open(u, null).getDataString());
        // Without an activity nothing is started and the navigation logs NOT INITIALIZED instead.
        Velsavio.setActivity(null);
        new AppLinksNavigation().openURL("x://a");
        assertNull(next());
        assertTrue(ShadowLog.getLogsForTag("MCApplinks").toString().contains("NOT INITIALIZED"));
    }

    @Test
    public void opensFromNative() throws Exception {
        // Reached by reflection as it is private; its arguments are the URL, the extras as JSON,
        // the referer URL and the referer name, and it reports whether there was an activity to
        // open it.
        Method m = AppLinksNavigation.class.getDeclaredMethod("openAppLinkURL", String.class, String.class, String.class, String.class);
        m.setAccessible(true);
        assertEquals(true, m.invoke(null, "x://a", "{\"k\":\"v\"}", "", ""));
        Bundle d = data(next());
        assertEquals("v", d.getBundle("extras").getString("k"));
        assertNull(d.getBundle("referer_app_link"));
        // An empty string, JSON null and malformed JSON all give empty extras rather than an
        // error.
        for (String j : new String[] {"", "null", "{bad"}) {
            assertEquals(true, m.invoke(null, "x://a", j, "u", "n"));
            d = data(next());
            assertTrue(d.getBundle("extras").isEmpty());
            assertEquals("n", d.getBundle("referer_app_link").getString("app_name"));
        }
        Velsavio.setActivity(null);
        assertEquals(false, m.invoke(null, "x://a", "", "", ""));
    }

    @Test
    public void convertsJson() throws Exception {
        Bundle b = AppLinksNavigation.jsonToBundle(new JSONObject("{s:'v',i:3,o:{n:{s:'w'}},l:5000000000,t:true,a:[1],z:null}"));
        assertEquals("v", b.getString("s"));
        // Numbers come back as doubles, so 3 reads as 3.0.
        assertEquals(3.0, b.getDouble("i"), 0);
        assertEquals("w", b.getBundle("o").getBundle("n").getString("s"));
        // Five of the seven keys survive, so two of them are left out of the bundle.
        assertEquals(5, b.size());
    }
}
