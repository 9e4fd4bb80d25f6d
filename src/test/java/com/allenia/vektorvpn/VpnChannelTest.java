package com.allenia.vektorvpn;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CallData;
import unnamed.Reply;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    static final class Answer implements Reply {
        Object value;
        String code;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String message, Object details) {
            code = errorCode;
            value = message;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
        }
    }

    @Test
    public void statusWithNothingConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answer answer = new Answer();
        activity.engine.executor.messenger.send("com.allenia.vektorvpn/vpn", new CallData("status", null), answer);
        Map status = (Map) answer.value;
        assertEquals(Boolean.FALSE, status.get("connected"));
        assertEquals("vless", status.get("protocol"));
    }
}
