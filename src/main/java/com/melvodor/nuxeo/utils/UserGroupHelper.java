/*
 * Adds users to or removes them from a Nuxeo group by rewriting its member list through
 * UserManager. Both methods copy the current list, edit it, and call updateGroup only when
 * something changed. The static fields are resolved when the class loads, so the class must first
 * be used after the Nuxeo runtime has started.
 */
package com.melvodor.nuxeo.utils;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

public class UserGroupHelper {
    private static final UserManager userManager = Framework.getService(UserManager.class);
    public static final String userSchema = userManager.getUserSchemaName();
    public static final String userIdField = userManager.getUserIdField();
    public static final String emailField = userManager.getUserEmailField();

    public static void dropFromGroup(NuxeoGroup group,String... users){
        // The starting list is the group's direct members, and this whole list is what gets
        // written back as the members field.
        List<String> members = new ArrayList<>(group.getMemberUsers());
        boolean check = false;
        for(String userId : users) {
            // List.remove drops one occurrence per id; ids that are not present leave check false.
            check |= members.remove(userId);
        }
        if(check) {
            DocumentModel groupDoc = group.getModel();
            groupDoc.setProperty(userManager.getGroupSchemaName(), userManager.getGroupMembersField(), members);
            userManager.updateGroup(groupDoc);
        }
    }

    public static void addToGroup(NuxeoGroup group, String... users){
        boolean check = false;
        List<String> members = new ArrayList<>(group.getMemberUsers());
        for(String userId : users) {
            // Checks the growing list, so an id passed twice is added only once.
            if (!members.contains(userId)) {
                check = true;
                members.add(userId);
            }
        }
        if(check) {
            DocumentModel groupDoc = group.getModel();
            groupDoc.setProperty(userManager.getGroupSchemaName(), userManager.getGroupMembersField(), members);
            userManager.updateGroup(groupDoc);
        }
    }
}
