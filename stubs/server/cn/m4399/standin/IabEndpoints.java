/*
 * Part of the stand-in server (see StandinServer): WeChat pay through the secure payment plugin
 * (channel 89). Its ac=api answer carries the WeChat app-pay fields the plugin pays with, signed as
 * WeChat's pay server signs them. The plugin's apk (a small zip standing for it) is served with Range
 * support at the pay config's iab_download_url, unless a test has taken it off (setPublished).
 */
package cn.m4399.standin;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class IabEndpoints {

    static final String APPID = "wx4399000000000089";
    static final String PARTNERID = "1900000089";
    static final String KEY = "standin-wechat-pay-key";

    private static volatile File apk;
    private static volatile boolean published = true;

    /** Puts the plugin's apk on the server or takes it off (then it answers 404). Only a test calls this. */
    public static void setPublished(boolean published) {
        IabEndpoints.published = published;
    }

    /** The plugin's apk as served. */
    public static byte[] pluginApk() throws Exception {
        return Files.readAllBytes(apk.toPath());
    }

    static void register(StandinServer server) throws Exception {
        PayEndpoints.ANSWERS.put(89, new PayEndpoints.OrderAnswer() {
            @Override
            public void fill(Request request, PayEndpoints.PayOrder order, JSONObject reply) throws Exception {
                long timestamp = System.currentTimeMillis() / 1000;
                String noncestr = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                String prepayid = "wx" + timestamp + order.porder;
                String signed = "appid=" + APPID + "&noncestr=" + noncestr + "&package=Sign=WXPay&partnerid="
                        + PARTNERID + "&prepayid=" + prepayid + "&timestamp=" + timestamp;
                reply.put("appid", APPID).put("partnerid", PARTNERID).put("prepayid", prepayid)
                        .put("package", "Sign=WXPay").put("noncestr", noncestr).put("timestamp", timestamp)
                        .put("sign", PayEndpoints.md5(signed + "&key=" + KEY).toUpperCase());
            }
        });

        apk = File.createTempFile("m4399SecurityIab", ".apk");
        apk.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        try {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"cn.m4399.securepayment\" versionCode=\""
                    + PayEndpoints.payConfig.getInt("iab_available_version") + "\"/>").getBytes("UTF-8"));
            zip.closeEntry();
        } finally {
            zip.close();
        }
        URL url = new URL(PayEndpoints.payConfig.getString("iab_download_url"));
        server.route(url.getHost() + url.getPath(), new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) {
                return published ? Response.file(apk) : Response.status(404);
            }
        });
    }
}
