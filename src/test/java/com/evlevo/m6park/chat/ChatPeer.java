/*
 * Logs a second user in over plain HTTP and sends chat requests as that user, from outside the app
 * under test. The constructor's dologin reply supplies authcode and uid. send, sendPicture and
 * call add the authcode to every request and go through post, which sends form fields, or a
 * multipart body when a file is attached, and parses the reply as JSON. until runs the main looper
 * while polling a condition, for waiting on what those requests cause in the app.
 */
package com.evlevo.m6park.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test side: another user of the stand-in, calling it over plain HTTP as their own phone would. */
public class ChatPeer {
    /**
     * The authcode from dologin, sent as the first field of every later request.
     */
    public final String code;
    public final int uid;

    public ChatPeer(String name, String password) throws Exception {
        JSONObject o = post(null, "app=user&act=dologin", "username", name, "password", password);
        code = o.getString("authcode");
        uid = o.getInt("uid");
    }

    /** A text (type 0) to a person, or to a group when gid is not 0. */
    public JSONObject send(int toUid, int gid, String text) throws Exception {
        // Every value goes as a string; type "0" marks a text.
        return post(null, "app=chat&act=send", "authcode", code, "to_uid", "" + toUid, "gid", "" + gid, "type", "0",
                "message", text);
    }

    /** A picture (type 1) of one colour; large asks for the full-size copy too. */
    public JSONObject sendPicture(int toUid, int rgb, boolean large) throws Exception {
        // A 64×48 image filled pixel by pixel with rgb, so each call's picture is a single colour;
        // it is written to a temp file and sent as the multipart "file" part with an empty
        // message.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        File png = File.createTempFile("pic", ".png");
        ImageIO.write(img, "png", png);
        return post(png, "app=chat&act=send", "authcode", code, "to_uid", "" + toUid, "gid", "0",
                "type", "1", "message", "", "l", large ? "1" : "0");
    }

    public JSONObject call(String query, String... params) throws Exception {
        // Prepends the authcode pair, so params must be name–value pairs in order: call(q, "gid",
        // "12") sends authcode, code, gid, 12.
        String[] all = new String[params.length + 2];
        all[0] = "authcode";
        all[1] = code;
        System.arraycopy(params, 0, all, 2, params.length);
        return post(null, query, all);
    }

    /**
     * kv alternates names and values; an odd length throws at kv[i + 1].
     */
    public static JSONObject post(File file, String query, String... kv) throws Exception {
        HttpPost post = new HttpPost("http://api.chatservice.example/index.php?" + query);
        if (file == null) {
            List<NameValuePair> form = new ArrayList<>();
            for (int i = 0; i < kv.length; i += 2) form.add(new BasicNameValuePair(kv[i], kv[i + 1]));
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        } else {
            MultipartEntity parts = new MultipartEntity();
            // Each field becomes a UTF-8 string part, and the file is added last under the name
            // "file".
            for (int i = 0; i < kv.length; i += 2) parts.addPart(kv[i], new StringBody(kv[i + 1], StandardCharsets.UTF_8));
            parts.addPart("file", new FileBody(file));
            post.setEntity(parts);
        }
        // The status code is not checked; a body that is not a JSON object throws JSONException.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void until(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is checked after each idle, so one that already holds returns after a
        // single idle; the AssertionError comes only once the deadline has passed, with 50 ms
        // sleeps between tries.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
