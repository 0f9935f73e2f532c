/*
 * Reuses PostBase's fields but reports subPostId as its id.
 */
package com.torletro.beautycircle.model;

public class SubPost extends PostBase {

    @Override
    public Long getId() {
        return subPostId;
    }
}
