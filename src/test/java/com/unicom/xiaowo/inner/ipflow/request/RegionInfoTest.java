package com.unicom.xiaowo.inner.ipflow.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.unicom.xiaowo.Hosted;
import com.unicom.xiaowo.inner.ipflow.log.common.ConfigStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CarrierServers;

@RunWith(RobolectricTestRunner.class)
public class RegionInfoTest {

    @Test
    public void regionInfoGivesTheSubscribersProvince() throws Exception {
        CarrierServers servers = Hosted.servers();
        Application app = Hosted.app();
        ConfigStore store = new ConfigStore(app);
        store.setCpid(CarrierServers.APP.cpid);
        store.setAppid(CarrierServers.APP.appid);

        Hosted.Results results = new Hosted.Results();
        FlowRequests.getRegionInfo(app, results);
        Hosted.await(results::any);

        assertEquals(0, results.last());
        JSONObject answer = new JSONObject(results.messages.get(0));
        assertEquals(CarrierServers.ORDERED.province, answer.getJSONObject("data").getString("province"));
    }
}
