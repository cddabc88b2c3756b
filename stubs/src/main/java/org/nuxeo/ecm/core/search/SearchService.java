/*
 * Stand-in of the host's search service (not the real one): runs NXQL on the repository (no
 * separate index) and computes hit counts and metric aggregates (see org.nuxeo.standin.Search).
 */
package org.nuxeo.ecm.core.search;

public interface SearchService {

    String getDefaultIndexName();

    SearchIndex getSearchIndex(String name);

    SearchResponse search(SearchQuery query);
}
