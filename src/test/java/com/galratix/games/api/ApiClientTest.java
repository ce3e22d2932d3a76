package com.galratix.games.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galratix.games.StoreTestBase;
import com.galratix.games.android.sdk.store.DmmGamesStoreSdk;
import com.galratix.games.api.sdk.FreeBannerModel;
import com.galratix.games.api.sdk.GetFreeBannerApi;
import com.galratix.games.api.sdk.GetUpdateInfo;
import com.galratix.games.api.sdk.UpdateInfoModel;
import com.galratix.games.log.usage.ErrorKind;
import com.galratix.games.log.usage.UsageLogSender;
import com.galratix.games.sdk.setting.DmmGamesSdkSetting;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiClientTest extends StoreTestBase {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Test
    public void initializeLoadsSiteAndUpdateInfoIsRead() throws Exception {
        assertFalse(initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION).isAdult());
        assertTrue(initialize("night_club", DmmGamesSdkSetting.Environment.PRODUCTION).isAdult());

        GetUpdateInfo.Response response = new GetUpdateInfo.Request("night_club").execute(executor).get();
        assertEquals(200, response.getHttpStatus());
        UpdateInfoModel.Body body = response.get().getBody();
        assertEquals("Night Club", body.getAppTitle());
        assertEquals(21, body.getAppVersionCodeInt());
        assertEquals(131072, body.getFileSize());
        assertEquals("com.galratix.games.sample.nightclub", body.getPackageName());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/apk/night_club.apk", body.getDownloadUrl());
    }

    @Test
    public void bannersAreThoseOfTheAskedSite() throws Exception {
        initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION);
        FreeBannerModel general = new GetFreeBannerApi.Request("sample_quest", false).execute(executor).get().get();
        assertEquals(6, general.getBanners().size());
        FreeBannerModel.Banner first = general.getBanners().get(0);
        assertEquals(4, first.getDisplayOrder());
        assertEquals("log_d", first.getLogId());
        assertEquals("https://games.sample-store.com.example/event/d", first.getUrl());
        FreeBannerModel adult = new GetFreeBannerApi.Request("sample_quest", true).execute(executor).get().get();
        assertEquals("log_y", adult.getBanners().get(0).getLogId());
    }

    @Test
    public void responseTellsNetworkErrorServerErrorAndHttpStatusApart() throws Exception {
        initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION);
        GetUpdateInfo.Response unknown = new GetUpdateInfo.Request("no_such_app").execute(executor).get();
        assertNull(unknown.getNetworkError());
        assertNotNull(unknown.getError());
        assertNull(unknown.get());
        assertTrue(unknown.getRawBody().contains("unknown app id"));

        GetUpdateInfo.Response badRequest = new GetUpdateInfo.Request("").execute(executor).get();
        assertNull(badRequest.getError());
        assertEquals(400, badRequest.getHttpStatus());

        server.stop();
        GetUpdateInfo.Response offline = new GetUpdateInfo.Request("sample_quest").execute(executor).get();
        assertNotNull(offline.getNetworkError());
        assertNull(offline.getError());
    }

    @Test
    public void usageLogReachesServer() throws Exception {
        initialize("sample_quest", DmmGamesSdkSetting.Environment.PRODUCTION);
        UsageLogSender.sendError(ErrorKind.OPTIONAL_UPDATE, 2003, 404, "body");
        waitFor(() -> server.getUsageLogs().size() == 1);
        String log = server.getUsageLogs().get(0);
        assertTrue(log, log.contains("\"code\":2003") && log.contains("\"http_status\":404")
                && log.contains("\"app_id\":\"sample_quest\"") && log.contains("OPTIONAL_UPDATE"));
    }
}
