package com.torletro.you.friends;

/**
 * One form parameter of a chat server request; a name may repeat (mediaId, userId).
 */
public class RequestParam {
    public final String name;
    public final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
