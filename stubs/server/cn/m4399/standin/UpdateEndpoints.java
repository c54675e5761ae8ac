/*
 * Part of the stand-in server (see StandinServer): the game's updates. check-upgrade.html offers the
 * new version put in the server's hands (offer) to an installed version code below it; the device
 * whose installed APK has the MD5 a patch was made from (offerPatch) gets the patch as well. The
 * APK and the patch are served with Range support. With nothing offered, there is no update.
 */
package cn.m4399.standin;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class UpdateEndpoints {

    static final String APK_URL = "http://m.sdk-api.example/download/game.apk";
    static final String PATCH_URL = "http://m.sdk-api.example/download/game.patch";

    /** The version codes check-upgrade.html received, in order. */
    public static final List<String> checks = new CopyOnWriteArrayList<String>();

    private static String version;
    private static int versionCode;
    private static boolean compel;
    private static volatile File apk;
    private static volatile File patch;
    private static String patchFromMd5;

    /**
     * Offers a new version (a full APK) to devices with an older version code, without a patch.
     */
    public static synchronized void offer(String newVersion, int newVersionCode, boolean forced, byte[] newApk)
            throws IOException {
        version = newVersion;
        versionCode = newVersionCode;
        compel = forced;
        apk = write(newApk, ".apk");
        patch = null;
        patchFromMd5 = null;
    }

    /**
     * Adds to the offer a patch from the given installed APK to the offered one, made with jbsdiff.
     *
     * @return the patch
     */
    public static synchronized byte[] offerPatch(byte[] installedApk) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(installedApk, read(apk), out);
        patch = write(out.toByteArray(), ".patch");
        patchFromMd5 = md5(installedApk);
        return out.toByteArray();
    }

    /** No new version any more: the check answers none and the files are gone. */
    public static synchronized void withdraw() {
        version = null;
        apk = null;
        patch = null;
    }

    static void register(StandinServer server) {
        server.route("m.sdk-api.example/openapi/check-upgrade.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                checks.add(request.param("versioncode"));
                return Response.json(check(request.param("versioncode"), request.param("md5File")));
            }
        });
        server.route("m.sdk-api.example/download/game.apk", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) {
                File file = apk;
                return file == null ? Response.status(404) : Response.file(file);
            }
        });
        server.route("m.sdk-api.example/download/game.patch", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) {
                File file = patch;
                return file == null ? Response.status(404) : Response.file(file);
            }
        });
    }

    static synchronized JSONObject check(String installedCode, String installedMd5) throws Exception {
        if (!installedCode.matches("\\d+") || !installedMd5.matches("[0-9a-fA-F]{32}")) {
            return new JSONObject().put("code", 2).put("message", "参数错误");
        }
        if (version == null || Integer.parseInt(installedCode) >= versionCode) {
            return new JSONObject().put("code", 0).put("message", "已是最新版本");
        }
        JSONObject result = new JSONObject().put("version", version)
                .put("update_message", "新版本 " + version + " 修复了一些问题")
                .put("update_time", "2016-05-01").put("compel", compel ? 1 : 0)
                .put("apk_url", APK_URL).put("apk_size", apk.length()).put("apk_md5", md5(read(apk)));
        if (patch != null && installedMd5.equalsIgnoreCase(patchFromMd5)) {
            result.put("patch_url", PATCH_URL).put("patch_size", patch.length())
                    .put("patch_md5", md5(read(patch)));
        }
        return new JSONObject().put("code", 1).put("message", "有新版本").put("result", result);
    }

    private static File write(byte[] bytes, String suffix) throws IOException {
        File file = File.createTempFile("standin-update", suffix);
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        return String.format("%032x", new BigInteger(1, digest));
    }
}
