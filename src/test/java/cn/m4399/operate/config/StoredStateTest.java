package cn.m4399.operate.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.util.ApkHelper;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SharedPrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the jobs rest on before any of them runs: status texts, the device store, the APK's channel. */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void statusMessagesAreTheTextsOfTheResources() {
        Context context = RuntimeEnvironment.getApplication();
        FtnnRes.init(context);
        assertEquals("登录成功", StatusMessages.messages.get(16));
        assertEquals("用户取消了登录", StatusMessages.messages.get(18));
        assertNull(StatusMessages.messages.get(1000));
    }

    @Test
    public void sharedPrefsKeepValuesEncodedAndReadThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefUtils prefs = new SharedPrefUtils(context, "device");
        prefs.setProperty("USER_NAME", "玩家一号");
        assertEquals("玩家一号", new SharedPrefUtils(context, "device").getProperty("USER_NAME"));
        assertEquals("none", prefs.getProperty("UID", "none"));
        // the stored key and value are not the plain text
        assertEquals(false, context.getSharedPreferences("device", Context.MODE_PRIVATE).contains("USER_NAME"));
    }

    @Test
    public void apkChannelIsTheNameOfTheEmptyM4399AssetsFolder() throws Exception {
        File apk = folder.newFile("game.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write("dex".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("assets/m4399channel_huawei/"));
        zip.close();

        assertEquals("huawei", ApkHelper.getChannelFromApk(apk.getPath()));
        assertEquals(32, ApkHelper.getFileMd5(apk).length());
        assertNull(ApkHelper.getFileMd5(new File(folder.getRoot(), "missing.apk")));

        File plain = folder.newFile("plain.apk");
        new ZipOutputStream(new FileOutputStream(plain)).close();
        assertEquals("", ApkHelper.getChannelFromApk(plain.getPath()));
    }
}
