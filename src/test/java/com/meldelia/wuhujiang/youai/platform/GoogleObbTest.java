/*
 * Tests ExpansionDownloader through the platform's googleObb call and through its static methods.
 * Before each test the static downloader field is cleared so that no earlier test's instance
 * carries over, GameActivity is built against the SDK server, and files/res is chosen as the unzip
 * target. Each googleObb call passes a Lua callback id and that path, then runs the main looper.
 * Results are read from Cocos2dxLuaJavaBridge.CALLS as "id:json".
 */
package com.meldelia.wuhujiang.youai.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drarilio.TestSupport;
import com.meldelia.bfjg.drarilio.GameActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleObbTest {
    private SdkServer server;
    private GameActivity game;
    private File newPath;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.start(null);
        // This static field outlives each test, so it is reset before a new activity is built.
        TestSupport.setStatic(ExpansionDownloader.class, "downloader", null);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        newPath = new File(game.getFilesDir(), "res");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void googleObb(int callback) {
        Bundle params = new Bundle();
        params.putInt("luaCallbackFunction", callback);
        params.putString("newPath", newPath.getPath());
        game.getPlatform().googleObb(params);
        // Idling the main looper runs the work that googleObb posted before the assertions read
        // CALLS.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theExpansionFileIsUnzippedOnlyWhenPresentWithItsExactSize() throws Exception {
        // No expansion file exists yet, so callback 5 gets "{}" and nothing is unzipped.
        googleObb(5);
        assertEquals(Arrays.asList("5:{}"), Cocos2dxLuaJavaBridge.CALLS);

        File obb = new File(ExpansionDownloader.getMainFileFullPath());
        obb.getParentFile().mkdirs();
        // A zip without padding is present but has the wrong size, so the second call again
        // reports "{}".
        writeZip(obb, 0);
        googleObb(5);
        // The first zip's length already includes the headers of the empty pad.bin entry. Only its
        // data grows, so adding 25474535 minus the current length lands exactly on 25474535.
        writeZip(obb, 25474535 - obb.length());
        assertEquals(25474535, obb.length());
        // At the exact size, callback 6 gets "success" and scripts/level.txt is extracted under
        // newPath.
        googleObb(6);

        assertEquals(Arrays.asList("5:{}", "5:{}", "6:{\"message\":\"success\"}"), Cocos2dxLuaJavaBridge.CALLS);
        assertEquals("level data", new String(Files.readAllBytes(new File(newPath, "scripts/level.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void startDownloadWithTheFilePresentReportsTheUnzipAndSurvivesStopAndStart() throws Exception {
        // This first call registers callback 5, which the later startDownload results are reported
        // to.
        googleObb(5);
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 84300;
        File obb = new File(ExpansionDownloader.getMainFileFullPath());
        obb.getParentFile().mkdirs();
        writeZip(obb, 0);
        // With a file present, startDownload reports "success" to callback 5. The stop and start
        // calls that follow must not break the next download.
        ExpansionDownloader.startDownload();
        ExpansionDownloader.onActivityStop();
        ExpansionDownloader.onStart();
        // Keeping only the first 40 bytes leaves a broken zip, so the second startDownload reports
        // "error".
        Files.write(obb.toPath(), Arrays.copyOf(Files.readAllBytes(obb.toPath()), 40));
        ExpansionDownloader.startDownload();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("5:{}", "5:{\"message\":\"success\"}", "5:{\"message\":\"error\"}"),
                Cocos2dxLuaJavaBridge.CALLS);
    }

    /** A zip holding scripts/level.txt and a stored padding entry of padding bytes. */
    private static void writeZip(File file, long padding) throws Exception {
        // A STORED entry needs its size and CRC set before it is written, or ZipOutputStream
        // throws. That is why the padding's CRC is computed first.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("scripts/level.txt"));
        zip.write("level data".getBytes(StandardCharsets.UTF_8));
        byte[] zeros = new byte[(int) padding];
        CRC32 crc = new CRC32();
        crc.update(zeros);
        ZipEntry pad = new ZipEntry("pad.bin");
        pad.setMethod(ZipEntry.STORED);
        pad.setSize(padding);
        pad.setCrc(crc.getValue());
        zip.putNextEntry(pad);
        zip.write(zeros);
        zip.close();
    }

    @Test
    public void startDownloadEndsAtTheLicenceRefusal() throws Exception {
        googleObb(5);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and its binder is registered for this intent, so the downloader's
        // bind reaches the real ExpansionDownloaderService.
        Intent intent = new Intent(app, ExpansionDownloaderService.class);
        ServiceController<ExpansionDownloaderService> service =
                Robolectric.buildService(ExpansionDownloaderService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExpansionDownloaderService.class), service.get().onBind(intent));

        ExpansionDownloader.startDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExpansionDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Running the start command drives the download until the licence check fails, which the
        // test reads from the logged state-change message.
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("onDownloadStateChanged--------:").stream().anyMatch(
                log -> log.msg.equals("state change 15 Download failed because you may not have purchased this app")));
        assertFalse(newPath.exists());
        // After the refusal nothing is unzipped, and only the initial "{}" callback was made.
        assertEquals(Arrays.asList("5:{}"), Cocos2dxLuaJavaBridge.CALLS);
    }
}
