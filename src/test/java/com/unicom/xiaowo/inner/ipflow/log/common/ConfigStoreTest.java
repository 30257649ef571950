/*
 * Checks with Robolectric that ConfigStore values written through one instance are read back
 * through another on the same context and are not kept as plain text, and that resetDefaults
 * clears them, keeping the id key unless passed true.
 */
package com.unicom.xiaowo.inner.ipflow.log.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.unicom.xiaowo.inner.ipflow.storage.SdkStatusAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Test
    public void storedValueReadsBackEncryptedAndResetClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore store = new ConfigStore(context);
        store.setPhoneNumNotEncry("18600000001");
        store.setIdKey("key-1");
        store.setFlowOrderSaveTime(1234L);

        // A second instance must see the values, so they live in storage shared by the context
        // rather than in the first object.
        ConfigStore other = new ConfigStore(context);
        assertEquals("18600000001", other.getPhoneNumNotEncry());
        assertEquals(1234L, other.getFlowOrderSaveTime());
        String raw = SdkStatusAdapter.getInstance(context).queryStatus2("phoneNumNotEncry");
        assertFalse(raw.isEmpty() || raw.contains("18600000001"));

        other.resetDefaults(false);
        // The reset through other is checked through store; with false the id key must survive.
        assertEquals("", store.getPhoneNumNotEncry());
        assertEquals(0L, store.getFlowOrderSaveTime());
        assertEquals("key-1", store.getIdKey());
        store.resetDefaults(true);
        assertEquals("", store.getIdKey());
    }
}
