/* Stand-in for the Weibo SDK (not served here): the Weibo app is never installed, so sign-in fails and nothing is shared. */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
