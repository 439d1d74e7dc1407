// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), played through android.media.MediaPlayer: reads files and http(s) URIs; MediaPlayer sends the user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
