package com.melvodor.nuxeo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

class UserGroupHelperTest extends HostTestBase {

    @Test
    void addsAndDropsMembers() {
        UserManager users = Framework.getService(UserManager.class);
        try {
            UserGroupHelper.addToGroup(users.getGroup("members"), "Administrator", "Administrator", "user1");
            assertEquals(List.of("user1", "Administrator"), users.getGroup("members").getMemberUsers());
            assertTrue(users.getPrincipal("Administrator").getGroups().contains("members"));

            UserGroupHelper.dropFromGroup(users.getGroup("members"), "Administrator", "nobody");
            assertEquals(List.of("user1"), users.getGroup("members").getMemberUsers());
            assertTrue(!users.getPrincipal("Administrator").getGroups().contains("members"));
        } finally {
            UserGroupHelper.dropFromGroup(users.getGroup("members"), "Administrator");
        }
    }
}
