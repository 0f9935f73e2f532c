/*
 * Parses a fonts reply into Font entries, each holding an id, a name and a URI, and does so only
 * for OK responses. A font that fails to parse leaves a null in its slot. A font whose URL is
 * malformed keeps its id and name but gets a null URI.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFontsResponse extends BaseResponse
{
    /**
     * Null for the no-argument constructor and for non-OK replies. Otherwise its size equals the
     * length of the JSON array.
     */
    private Collection<Font> fonts;

    public GetFontsResponse()
    {
    }

    public GetFontsResponse(String content) throws JSONException
    {
        super(content);
        // A non-OK status yields null fonts and the "fonts" array is not parsed.
        if (status != NetworkManager.ResponseStatus.OK) {
            fonts = null;
            return;
        }
        // A missing "fonts" array throws JSONException out of the constructor.
        final JSONArray array = mJson.getJSONArray("fonts");
        int len = array.length();
        fonts = new ArrayList<Font>(len);
        for (int i = 0; i < len; i++) {
            try {
                fonts.add(new Font(array.getJSONObject(i)));
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
                // Adding null keeps list positions aligned with the JSON array.
                fonts.add(null);
            }
        }
    }

    public Collection<Font> getFonts()
    {
        return fonts;
    }

    public static class Font
    {
        private long fontId;
        private String name;
        private URI uri;

        /**
         * fontId, name and url are all required. A missing one throws JSONException, which the
         * list loop turns into a null entry.
         */
        public Font(JSONObject json) throws JSONException
        {
            this.fontId = json.getLong("fontId");
            this.name = json.getString("name");
            final String uriString = json.getString("url");
            try {
                this.uri = URI.create(uriString);
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create URI: ", uriString)));
                uri = null;
            }
        }

        public URI getUri()
        {
            return uri;
        }
    }
}
