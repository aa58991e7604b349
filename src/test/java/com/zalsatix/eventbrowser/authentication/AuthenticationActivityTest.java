package com.zalsatix.eventbrowser.authentication;

import static org.junit.Assert.assertEquals;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.page.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.zalsatix.AppTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String id = Members.serverWithMember("ada@example.org", "secret1");
        PageActivity main = Members.logIn(Members.openAuthentication(), "ada@example.org", "secret1");
        assertEquals(id, IliApplication.getInstance().getPreferencesManager().getLoginId());
    }
}
