package com.lantarel.chinesechess;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app under Robolectric: the real ChessApplication, after the host's setup that lets
 * MediaPlayer.create play the raw sounds.
 */
public class TestChessApplication extends ChessApplication {
    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        super.onCreate();
    }
}
