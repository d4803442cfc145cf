// Stand-in for ExoPlayer r2.x's MediaSource (obfuscated name as LocalPlayback names it).
// A source here is just the Uri and the data source factory that the player reads it through.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.f;

public abstract class g {

    private final Uri uri;
    private final f.a_2 dataSourceFactory;

    protected g(Uri uri, f.a_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    public f.a_2 getDataSourceFactory() {
        return dataSourceFactory;
    }
}
