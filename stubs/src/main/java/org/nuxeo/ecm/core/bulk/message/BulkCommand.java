/*
 * Stand-in of the host's bulk command (not the real one): an action to run on the documents of an
 * NXQL query, as a user, in a repository, with parameters.
 */
package org.nuxeo.ecm.core.bulk.message;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BulkCommand {

    private final String id;

    private final String action;

    private final String query;

    private final String username;

    private final String repository;

    private final Map<String, Serializable> params;

    private BulkCommand(Builder b) {
        this.id = UUID.randomUUID().toString();
        this.action = b.action;
        this.query = b.query;
        this.username = b.username;
        this.repository = b.repository;
        this.params = Collections.unmodifiableMap(new HashMap<>(b.params));
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getQuery() {
        return query;
    }

    public String getUsername() {
        return username;
    }

    /** The repository name, null for the default one. */
    public String getRepository() {
        return repository;
    }

    public Map<String, Serializable> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "BulkCommand{" + id + ", " + action + ", user=" + username + ", query=" + query + ", params=" + params + "}";
    }

    /**
     * Unlike the platform's builder, this one has no setters for bucket size, batch size or
     * scroller.
     */
    public static class Builder {

        private final String action;

        private final String query;

        private final String username;

        private String repository;

        private final Map<String, Serializable> params = new HashMap<>();

        public Builder(String action, String nxqlQuery, String username) {
            if (action == null || action.isBlank()) {
                throw new IllegalArgumentException("Bulk command without action");
            }
            if (nxqlQuery == null || nxqlQuery.isBlank()) {
                throw new IllegalArgumentException("Bulk command without query");
            }
            this.action = action;
            this.query = nxqlQuery;
            this.username = username;
        }

        public Builder repository(String repository) {
            this.repository = repository;
            return this;
        }

        public Builder param(String key, Serializable value) {
            params.put(key, value);
            return this;
        }

        public Builder params(Map<String, ? extends Serializable> values) {
            if (values != null) {
                params.putAll(values);
            }
            return this;
        }

        public BulkCommand build() {
            return new BulkCommand(this);
        }
    }
}
