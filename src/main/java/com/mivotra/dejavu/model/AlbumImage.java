/*
 * Holds an image's numeric id and its Uri as final fields set once.
 */
package com.mivotra.dejavu.model;

import android.net.Uri;

public class AlbumImage {
    public final long id;
    public final Uri uri;

    public AlbumImage(long id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
