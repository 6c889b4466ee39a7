/*
 * Static wrapper over a fixed array of MediaPlayer slots created by init(n). setToPlayer loads
 * audio from a Uri or resource id into a slot, and play, stop and pause act on one slot by index.
 * onPause and onResume take the activity's pause and resume calls. A parallel flag array records
 * which slots were started by play, so that onResume restarts just those. The single INSTANCE only
 * serves as the listener registered on every player, and ST_ResManager.context must be set before
 * loading.
 */
package jp.nortetro.assault_cording_package;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * MediaPlayerのラッピングクラス<br>
 * 一つのインスタンス/複数のPlayer対応クラス<br>
 * Player一台ごとにインスタンスを使うのではない.<br>
 */
public class ST_MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {
    /**
     * システムが同時に動かせる音源は4であるため,5以上のプレイヤーを設定することはフレームワークとしておすすめしない.
     */
    private static ST_MusicPlayer INSTANCE;
    /**
     * Null before init and after release; a slot stays null until audio is loaded into it.
     */
    private static MediaPlayer[] players;
    private static boolean[] isPlayingFlags; // onResume時に再生を再開するための再生中フラグ

    /**
     * Any existing players are released first, so init(2) followed by init(3) frees both old
     * players and leaves three empty slots. A count above 4 only logs a warning.
     */
    public static void init(int player_num) {
        if (INSTANCE == null) INSTANCE = new ST_MusicPlayer();

        release();
        players = new MediaPlayer[player_num];
        isPlayingFlags = new boolean[player_num];
        for (int i = 0; i < player_num; ++i) isPlayingFlags[i] = false;

        if (player_num > 4) ST_Log.w("MediaPlayer can play music to 4 tracks at the same time.");
    }

    /**
     * Playing players are paused before release, and both arrays are nulled, so setToPlayer logs a
     * warning until init runs again.
     */
    public static void release() {
        if (players == null) return;
        for (MediaPlayer mp : players) {
            if (mp == null) continue;
            if (mp.isPlaying()) mp.pause();

            mp.release();
        }
        players = null;
        isPlayingFlags = null;
    }

    /**
     * Checks run in order of initialization, then the URI, then the index, and each failure logs a
     * warning and leaves the slot unchanged.
     */
    public static void setToPlayer(int index, Uri audio_uri) {
        if (players == null) {
            ST_Log.w("Not initialized. Please initialize this class.");
            return;
        }

        if (audio_uri == null) {
            ST_Log.w("Please check resource id. >> URI = " + audio_uri);
            return;
        }

        if (index < 0 || index >= players.length) {
            ST_Log.w(String.format("Out of index. >> index:length = %d:%d", index, players.length));
            return;
        }
        MediaPlayer mp = players[index];
        if (mp == null) {
            // MediaPlayer.create returns an already prepared player, or null on failure, which
            // leaves the slot empty; ST_ResManager.context must be set first.
            mp = MediaPlayer.create(ST_ResManager.context, audio_uri);
            if (mp == null) { ST_Log.w("Failed to load audio. >> URI = " + audio_uri); return; }
            mp.setOnSeekCompleteListener(INSTANCE);
            mp.setOnPreparedListener(INSTANCE);
            players[index] = mp;
        } else {
            // The old player is released before it is replaced, so calls must not still hold the
            // previous instance; a failed load empties the slot.
            mp.release();
            mp = MediaPlayer.create(ST_ResManager.context, audio_uri);
            if (mp == null) { ST_Log.w("Failed to load audio. >> URI = " + audio_uri); players[index] = null; isPlayingFlags[index] = false; return; }
            mp.setOnSeekCompleteListener(INSTANCE);
            mp.setOnPreparedListener(INSTANCE);
            players[index] = mp;
        }
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Zero and negative ids are rejected before the slot is touched.
     */
    public static void setToPlayer(int index, int audio_id) {
        if (players == null) {
            ST_Log.w("Not initialized. Please initialize this class.");
            return;
        }

        if (audio_id <= 0) {
            ST_Log.w(String.format("Please check resource id. >> id = %d", audio_id));
            return;
        }

        if (index < 0 || index >= players.length) {
            ST_Log.w(String.format("Out of index. >> index:length = %d:%d", index, players.length));
            return;
        }
        MediaPlayer mp = players[index];
        if (mp == null) {
            mp = MediaPlayer.create(ST_ResManager.context, audio_id);
            // On a failed load into an empty slot the slot simply stays null.
            if (mp == null) { ST_Log.w(String.format("Failed to load audio. >> id = %d", audio_id)); return; }
            mp.setOnSeekCompleteListener(INSTANCE);
            mp.setOnPreparedListener(INSTANCE);
            players[index] = mp;
        } else {
            // The previous player is released before the new one is created, so a failed load
            // leaves the slot null with its flag cleared.
            mp.release();
            mp = MediaPlayer.create(ST_ResManager.context, audio_id);
            if (mp == null) { ST_Log.w(String.format("Failed to load audio. >> id = %d", audio_id)); players[index] = null; isPlayingFlags[index] = false; return; }
            mp.setOnSeekCompleteListener(INSTANCE);
            mp.setOnPreparedListener(INSTANCE);
            players[index] = mp;
        }
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Ids go into slots 0, 1, 2 and so on in order, and ids beyond the slot count are rejected one
     * by one by the index check. A call with exactly two ints resolves to setToPlayer(int, int)
     * instead, since Java prefers the fixed-arity overload.
     */
    public static void setToPlayer(int... audio_ids) {
        if (players == null) {
            ST_Log.w("Not initialized. Please initialize this class.");
            return;
        }
        int i = 0;
        for (int id : audio_ids)
            setToPlayer(i++, id);
    }

    public static void play(int index, boolean isLoop) {
        try {
            if (index < 0 || index >= players.length) return;
            MediaPlayer mp = players[index];
            if (mp == null) return;

            // A player that is already playing is rewound, so play restarts it from the beginning.
            try {
                // A playing player is rewound, so start plays it again from the beginning.
                if (mp.isPlaying()) mp.seekTo(0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mp.reset();
            }

            // Looping is set on every call, and the completion listener is attached here, so
            // completion is tracked only for players started through play.
            if (mp.isLooping() != isLoop) mp.setLooping(isLoop);
            mp.setOnCompletionListener(INSTANCE);

            ST_Log.i("Start MediaPlayer");
            mp.start();
            isPlayingFlags[index] = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            try {
                if (index < 0 || index >= players.length) return;
                players[index].start();
                isPlayingFlags[index] = true;
            } catch (IllegalStateException e2) {
                ST_Log.w("Failed to start player.");
            }
        }
    }

    /**
     * Pausing and seeking to 0 makes the next play start from the beginning, and clearing the flag
     * keeps onResume from restarting this slot.
     */
    public static void stop(final int index) {
        try {
            if (index < 0 || index >= players.length) return;
            MediaPlayer mp = players[index];
            if (mp != null) {
                ST_Log.i("Stop MediaPlayer");
                mp.pause();
                mp.seekTo(0);
                isPlayingFlags[index] = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 再生中かつ再生中フラグが立っているプレイヤーを一時停止する.
     *
     * @param index プレイヤー番号
     */
    public static void resume(int index) {
        // Pauses the slot only when it is playing and its flag is set, leaving the flag as it is,
        // so onResume will start it again.
        try {
            if (index < 0 || index >= players.length) return;
            MediaPlayer mp = players[index];

            if (mp != null && mp.isPlaying()) {
                ST_Log.i("Resume MediaPlayer");
                if (isPlayingFlags[index]) mp.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 音声再生中の音声データを一時停止する.
     *
     * @param index プレイヤー番号
     */
    public static void pause(int index) {
        // The player is paused only if it is playing, but its flag is cleared in either case.
        try {
            if (index < 0 || index >= players.length) return;
            MediaPlayer mp = players[index];

            if (mp != null && mp.isPlaying()) {
                ST_Log.i("Pause MediaPlayer");
                mp.pause();
            }
            // A paused player stays paused through onPause and onResume.
            isPlayingFlags[index] = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void onResume() {
        if (players == null) return;

        // Restarts each flagged slot; for example, with slot 0 started by play and slot 1 paused,
        // only slot 0 plays again after onPause and onResume.
        int player_num = players.length;
        for (int i = 0; i < player_num; ++i) {
            if (isPlayingFlags[i]) {
                // Only play() sets the flag; stop(), pause() and the end of a track clear it.
                players[i].start();
            }
        }
    }

    /**
     * Pauses playing players but keeps their flags, which is what lets onResume restart exactly
     * those.
     */
    public static void onPause() {
        if (players == null) return;

        int player_num = players.length;
        for (int i = 0; i < player_num; ++i) {
            MediaPlayer player = players[i];
            try {
                if (player != null && player.isPlaying()) player.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * A looping player does not complete, so its flag stays set and onResume restarts it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track is no longer playing, so onResume must not start it again.
        for (int i = 0; players != null && i < players.length; ++i)
            if (players[i] == mp) isPlayingFlags[i] = false;
    }
}
