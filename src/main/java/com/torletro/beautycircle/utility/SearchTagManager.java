package com.torletro.beautycircle.utility;

public class SearchTagManager
{
    private static SearchTagManager instance;

    public static SearchTagManager getInstance()
    {
        if (null == instance)
        {
            instance = new SearchTagManager();
        }
        return instance;
    }

    public com.twitter.Autolink tagSearch;

    private SearchTagManager()
    {
        this.tagSearch = new com.twitter.Autolink();
        // The base is set only here; because tagSearch is public, any change made to it affects
        // every caller.
        tagSearch.setHashtagUrlBase(SEARCH_TAG_URL);
    }

    private static final String SEARCH_TAG_URL = "ybc://searchtag/";
}
