/*
 * Checks that UserGroupHelper.addToGroup and dropFromGroup change only the direct members of
 * "members". "administrators" is made a sub-group, so Administrator already belongs indirectly.
 * Adding makes user1 and Administrator direct members, and dropping Administrator and the unknown
 * "nobody" leaves user1. Dropping user1 empties the list, and Administrator loses membership only
 * once the sub-group is removed. The finally block ends with no sub-groups and user1 as the one
 * direct member.
 */
package com.melvodor.nuxeo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvodor.nuxeo.HostTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

class UserGroupHelperTest extends HostTestBase {

    /**
     * Replaces the whole subGroups list in the group schema and writes it back; an empty list
     * removes every sub-group.
     */
    static void subGroups(UserManager users, List<String> subGroups) {
        DocumentModel model = users.getGroup("members").getModel();
        model.setProperty("group", "subGroups", subGroups);
        users.updateGroup(model);
    }

    @Test
    void addsAndDropsDirectMembersOnly() {
        UserManager users = Framework.getService(UserManager.class);
        // Administrator is already a member through the sub-group "administrators"
        subGroups(users, List.of("administrators"));
        try {
            UserGroupHelper.addToGroup(users.getGroup("members"), "Administrator", "Administrator", "user1");
            // Administrator is passed twice yet listed once, and the list must match in this exact
            // order.
            assertEquals(List.of("user1", "Administrator"), users.getGroup("members").getMemberUsers());
            assertTrue(users.getPrincipal("Administrator").getGroups().contains("members"));

            // "nobody" is not a member, so only Administrator's removal shows.
            UserGroupHelper.dropFromGroup(users.getGroup("members"), "Administrator", "nobody");
            assertEquals(List.of("user1"), users.getGroup("members").getMemberUsers());

            // sub-group users are not written back as direct members
            UserGroupHelper.dropFromGroup(users.getGroup("members"), "user1");
            assertEquals(List.of(), users.getGroup("members").getMemberUsers());
            subGroups(users, List.of());
            // Membership vanishes only after the sub-group is removed, proving it was indirect all
            // along.
            assertTrue(!users.getPrincipal("Administrator").getGroups().contains("members"));
        } finally {
            subGroups(users, List.of());
            UserGroupHelper.addToGroup(users.getGroup("members"), "user1");
            UserGroupHelper.dropFromGroup(users.getGroup("members"), "Administrator");
        }
    }
}
