package com.dalmemex.edge.postdata;

/**
 * The privacy settings of /v1/user/settings:
 * {"explore":{"exploreable":..},"recommendation":{"recommendable":..},"search":{"searchable":..}}.
 */
public class UserSettings {
    private Explore explore;
    private Recommendation recommendation;
    private Search search;

    private UserSettings() {
    }

    public UserSettings(boolean exploreable, boolean recommendable, boolean searchable) {
        explore = new Explore();
        explore.exploreable = exploreable;
        recommendation = new Recommendation();
        recommendation.recommendable = recommendable;
        search = new Search();
        search.searchable = searchable;
    }

    public Explore getExplore() {
        return explore;
    }

    public Recommendation getRecommendation() {
        return recommendation;
    }

    public Search getSearch() {
        return search;
    }

    public static class Explore {
        private boolean exploreable;

        public boolean isExploreable() {
            return exploreable;
        }
    }

    public static class Recommendation {
        private boolean recommendable;

        public boolean isRecommendable() {
            return recommendable;
        }
    }

    public static class Search {
        private boolean searchable;

        public boolean isSearchable() {
            return searchable;
        }
    }
}
