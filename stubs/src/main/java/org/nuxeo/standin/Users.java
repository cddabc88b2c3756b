/*
 * Stand-in of the host's user manager (not the real one): users and groups read from the config at
 * start, groups updated in memory. Config (stubs/nuxeo.conf):
 *   standin.users=name:password:email;...            (email may be empty)
 *   standin.groups=group:member,member,@subGroup;...  (a member starting with @ is a sub-group)
 * A user is an administrator when he belongs (directly or through sub-groups) to "administrators".
 * The importer user named by nuxeo.stream.import.user is added (with e-mail name@example.com,
 * password = name) when the list lacks it.
 */
package org.nuxeo.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;

public class Users implements UserManager {

    private static final Logger log = LogManager.getLogger(Users.class);

    public static final String ADMINISTRATORS = "administrators";

    public static final String GROUP_SCHEMA = "group";

    private record User(String name, String password, String email) {
    }

    private record Group(String name, List<String> members, List<String> subGroups) implements NuxeoGroup {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getMemberUsers() {
            return members;
        }

        @Override
        public DocumentModel getModel() {
            DocumentModelImpl model = new DocumentModelImpl(GROUP_SCHEMA);
            model.setId(name);
            model.setProperty(GROUP_SCHEMA, "groupname", name);
            model.setProperty(GROUP_SCHEMA, "members", new ArrayList<>(members));
            model.setProperty(GROUP_SCHEMA, "subGroups", new ArrayList<>(subGroups));
            return model;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();

    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    public Users(java.util.Properties conf) {
        for (String spec : split(conf.getProperty("standin.users", ""), ";")) {
            String[] p = spec.split(":", -1);
            users.put(p[0].trim(), new User(p[0].trim(), p.length > 1 ? p[1] : "",
                    p.length > 2 && !p[2].isBlank() ? p[2].trim() : null));
        }
        String importer = conf.getProperty("nuxeo.stream.import.user", "Administrator");
        users.computeIfAbsent(importer, n -> new User(n, n, n + "@example.com"));
        for (String spec : split(conf.getProperty("standin.groups", ""), ";")) {
            int colon = spec.indexOf(':');
            String name = (colon < 0 ? spec : spec.substring(0, colon)).trim();
            List<String> members = new ArrayList<>();
            List<String> subGroups = new ArrayList<>();
            for (String m : split(colon < 0 ? "" : spec.substring(colon + 1), ",")) {
                (m.startsWith("@") ? subGroups : members).add(m.replaceFirst("^@", ""));
            }
            groups.put(name, new Group(name, List.copyOf(members), List.copyOf(subGroups)));
        }
        log.debug("Users {}, groups {}", users.keySet(), groups.keySet());
    }

    private static List<String> split(String text, String separator) {
        return Arrays.stream(text.split(separator)).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    @Override
    public NuxeoPrincipal getPrincipal(String username) {
        User user = username == null ? null : users.get(username);
        if (user == null) {
            return null;
        }
        Set<String> memberOf = new LinkedHashSet<>();
        for (Group g : groups.values()) {
            if (g.members().contains(username)) {
                addWithParents(g.name(), memberOf);
            }
        }
        // The groups given here include every ancestor group reached through sub-groups, whereas a
        // Nuxeo principal's getGroups lists only direct groups and getAllGroups adds the
        // ancestors.
        return new StandInPrincipal(username, user.email(), memberOf.contains(ADMINISTRATORS), List.copyOf(memberOf));
    }

    private void addWithParents(String group, Set<String> out) {
        if (out.add(group)) {
            groups.values().stream().filter(g -> g.subGroups().contains(group)).forEach(g -> addWithParents(g.name(), out));
        }
    }

    @Override
    public NuxeoGroup getGroup(String groupName) {
        return groupName == null ? null : groups.get(groupName);
    }

    @Override
    public List<String> getUsersInGroupAndSubGroups(String groupName) {
        Set<String> result = new LinkedHashSet<>();
        collect(groupName, result, new LinkedHashSet<>());
        return new ArrayList<>(result);
    }

    private void collect(String groupName, Set<String> result, Set<String> seen) {
        Group g = groups.get(groupName);
        if (g != null && seen.add(groupName)) {
            result.addAll(g.members());
            g.subGroups().forEach(s -> collect(s, result, seen));
        }
    }

    @Override
    public String getUserSchemaName() {
        return "user";
    }

    @Override
    public String getUserIdField() {
        return "username";
    }

    @Override
    public String getUserEmailField() {
        return "email";
    }

    @Override
    public String getGroupSchemaName() {
        return GROUP_SCHEMA;
    }

    @Override
    public String getGroupMembersField() {
        return "members";
    }

    @Override
    public synchronized void updateGroup(DocumentModel model) {
        Object nameValue = model.getProperty(GROUP_SCHEMA, "groupname");
        String name = nameValue != null ? nameValue.toString() : model.getId();
        if (name == null || !groups.containsKey(name)) {
            throw new NuxeoException("Group does not exist: " + name);
        }
        // The update is kept only in this in-memory map and is lost when the JVM stops, whereas
        // Nuxeo's user manager writes it to the group directory.
        groups.put(name, new Group(name, strings(model.getProperty(GROUP_SCHEMA, "members")),
                strings(model.getProperty(GROUP_SCHEMA, "subGroups"))));
        log.debug("Group {} updated: members {}", name, groups.get(name).members());
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Object[] array) {
            value = Arrays.asList(array);
        }
        if (value instanceof Collection<?> c) {
            c.forEach(x -> result.add(String.valueOf(x)));
        }
        return List.copyOf(result);
    }

    @Override
    public boolean checkUsernamePassword(String username, String password) {
        User user = username == null ? null : users.get(username);
        // Compares the plain-text password from the config with equals, whereas Nuxeo's user
        // manager checks against the user directory, where the stored password may be hashed.
        return user != null && user.password().equals(password);
    }
}
