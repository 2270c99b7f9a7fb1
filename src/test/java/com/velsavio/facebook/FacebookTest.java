/*
 * Tests the Facebook modules through the SDK: each call starts an activity for result, and the
 * test answers it and checks the intent sent and the callbacks reached. reply pops the pending
 * request, returns the given result code and extras to the activity, then runs a frame so
 * callbacks queued for the game thread reach Engine. got collects only module and onNative
 * callbacks and clears the log, so each check sees just the calls since the last one. fresh resets
 * the static state that earlier tests leave behind.
 */
package com.velsavio.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.SharePhoto;
import com.velsavio.StartedApp;
import com.velsavio.framework.Velsavio;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FacebookTest extends StartedApp {
    @Before
    public void fresh() throws Exception {
        // Velsavio's listener list is static; Manager instances left in it from earlier tests
        // would also be handed this test's activity results.
        Field f = Velsavio.class.getDeclaredField("sListeners");
        f.setAccessible(true);
        ((List<?>) f.get(null)).removeIf(l -> l instanceof Manager);
        setStatic(Manager.class, "_instance", null);
        // Clearing these three makes FacebookSdk.isInitialized false again, which setup relies on.
        for (String s : new String[] {"sApplicationContext", "sApplicationId", "sGraphApiVersion"}) {
            setStatic(FacebookSdk.class, s, null);
        }
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent started() {
        // Takes the next pending request, so each reply answers the call made just before it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent reply(int code, String... kv) {
        Intent req = started();
        Intent data = new Intent();
        // Arguments come as key, value pairs, e.g. ("error_message", "denied") adds one extra, so
        // the count must be even.
        for (int i = 0; i < kv.length; i += 2) {
            data.putExtra(kv[i], kv[i + 1]);
        }
        shadowOf(activity).receiveResult(req, code, data);
        // The result arrives on the UI thread but the module's callback runs on the game thread,
        // so one frame is needed before Engine sees it.
        frame();
        return req;
    }

    private static String got() {
        List<String> out = new ArrayList<String>();
        for (Engine.Call c : Engine.calls()) {
            // Invite callbacks carry no module prefix, hence the second test on the name.
            if (c.name.contains("Module.") || c.name.startsWith("onNative")) {
                out.add(c.toString());
            }
        }
        Engine.clear();
        return out.toString();
    }

    private static AccessToken token() {
        return new AccessToken("old", "1", "u0", new HashSet<String>());
    }

    @Test
    public void setup() {
        Manager.setAppId("42");
        assertFalse(FacebookSdk.isInitialized());
        // setAppId initializes the SDK through the UI thread's queue, so it reports uninitialized
        // until idle runs.
        idle();
        assertSame(activity.getApplication(), FacebookSdk.getApplicationContext());
        assertEquals("42 v2.6 true", FacebookSdk.getApplicationId() + " " + FacebookSdk.getGraphApiVersion()
                + " " + FacebookSdk.isLegacyTokenUpgradeSupported());
    }

    @Test
    public void login() {
        LoginModule.loginWithReadPermissions(new HashSet<String>(Arrays.asList("email")), LoginBehavior.WEB_ONLY);
        Intent req = started();
        assertEquals("read [email] WEB_ONLY", req.getStringExtra("permission_type") + " "
                + req.getStringArrayListExtra("permissions") + " " + req.getStringExtra("login_behavior"));
        Intent data = new Intent().putExtra("access_token", "t").putExtra("user_id", "u")
                .putStringArrayListExtra("granted_permissions", new ArrayList<String>(Arrays.asList("email")));
        shadowOf(activity).receiveResult(req, RESULT_OK, data);
        frame();
        // last gives the arguments of the latest call; its first is the LoginResult handed to the
        // game.
        LoginResult r = (LoginResult) Engine.last("LoginModule.nativeOnSuccess")[0];
        assertEquals("t u [email]", r.getAccessToken().getToken() + " " + r.getAccessToken().getUserId()
                + " " + r.getRecentlyGrantedPermissions());
        assertSame(r.getAccessToken(), LoginModule.currentAccessToken());
        assertEquals(1, Engine.calls("LoginModule.nativeOnSuccess").size());
    }

    @Test
    public void loginFails() {
        AccessToken t = token();
        LoginModule.setAccessToken(t);
        LoginModule.loginWithPublishPermissions(new HashSet<String>(), LoginBehavior.NATIVE_ONLY);
        assertEquals("publish", reply(RESULT_CANCELED).getStringExtra("permission_type"));
        assertEquals("[LoginModule.nativeOnCancel[]]", got());
        // A cancel keeps the existing token, while an error clears it.
        assertSame(t, LoginModule.currentAccessToken());
        LoginModule.loginWithPublishPermissions(new HashSet<String>(), LoginBehavior.NATIVE_ONLY);
        reply(RESULT_OK, "error_message", "denied");
        assertEquals("[LoginModule.nativeOnError[denied]]", got());
        assertNull(LoginModule.currentAccessToken());
    }

    @Test
    public void shareLink() {
        ShareModule.shareLinkContent("http://a.b/c", "#tag");
        Intent req = reply(RESULT_OK);
        assertEquals("http://a.b/c #tag", req.getStringExtra("link") + " " + req.getStringExtra("hashtag"));
        ShareModule.shareLinkContent("http://a.b/d", "");
        // An empty hashtag adds no extra at all rather than an empty one.
        assertFalse(reply(RESULT_CANCELED).hasExtra("hashtag"));
        ShareModule.shareToMessenger("http://a.b/e");
        // An error_message extra makes even RESULT_OK an error.
        assertEquals("com.facebook.orca", reply(RESULT_OK, "error_message", "no").getPackage());
        assertEquals("[ShareModule.nativeOnSuccess[], ShareModule.nativeOnCancel[], ShareModule.nativeOnError[no]]", got());
    }

    @Test
    public void openGraph() {
        ShareOpenGraphAction a = new ShareOpenGraphAction.Builder().setActionType("game.win").build();
        ShareModule.shareOpenGraphContent(a, "p", false);
        Intent req = reply(RESULT_OK);
        assertEquals("game.win p", req.getStringExtra("action_type") + " " + req.getStringExtra("preview_property_name"));
        // With the API flag the share starts no activity: without a token it fails at once, with
        // one it succeeds, as the empty result queue afterwards shows.
        ShareModule.shareOpenGraphContent(a, "p", true);
        frame();
        LoginModule.setAccessToken(token());
        ShareModule.shareOpenGraphContent(a, "p", true);
        frame();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("[ShareModule.nativeOnSuccess[], ShareModule.nativeOnError[Sharing through the API needs a logged in user],"
                + " ShareModule.nativeOnSuccess[]]", got());
    }

    @Test
    public void photo() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        SharePhoto p = ShareModule.createSharePhoto(png.toByteArray(), true);
        // The PNG bytes decode to a mutable 3 by 2 bitmap, marked as user generated.
        assertEquals("3x2 true true", p.getBitmap().getWidth() + "x" + p.getBitmap().getHeight() + " "
                + p.getBitmap().isMutable() + " " + p.getUserGenerated());
    }

    @Test
    public void invite() {
        Manager.initFacebookSDK();
        idle();
        // Nothing resolves the invite intent yet, so it cannot be shown; once an activity is
        // registered for the request intent, canShow turns true.
        assertFalse(AppRequestModule.canShow());
        AppRequestModule.showAppInviteDialog("app://x", "http://i/p.png", "text", "code");
        Intent req = reply(RESULT_OK);
        assertArrayEquals(new String[] {"app://x", "http://i/p.png", "text", "code"}, new String[] {req.getStringExtra("app_link_url"),
                req.getStringExtra("preview_image_url"), req.getStringExtra("promotion_text"), req.getStringExtra("promotion_code")});
        AppRequestModule.showAppInviteDialog("app://x", null, "t", "c");
        reply(RESULT_CANCELED);
        AppRequestModule.showAppInviteDialog("app://x", null, "t", "c");
        reply(RESULT_CANCELED, "error_message", "bad");
        // The first failure argument tells a cancel without error_message, which comes with a
        // fixed message, from a real error.
        assertEquals("[onNativeSuccess[], onNativeFailure[true, User Cancelled the dialog], onNativeFailure[false, bad]]", got());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.facebook.katana";
        ri.activityInfo.name = "Invite";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(req, ri);
        assertTrue(AppRequestModule.canShow());
    }
}
