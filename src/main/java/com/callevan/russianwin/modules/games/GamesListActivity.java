/*
 * Shows a horizontal, snapping carousel of ten fixed game cards and opens GameActivity with a
 * card's URL when the card is tapped. onCreate builds the list, starts looping background music
 * from assets and schedules a popup 1.5 seconds later. The music starts at zero volume until
 * onResume raises it, is muted again in onPause, and the player is released in onDestroy.
 */
package com.callevan.russianwin.modules.games;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kotlin.collections.CollectionsKt;

import com.callevan.russianwin.R;
import com.kingfisher.easyviewindicator.RecyclerViewIndicator;
import com.dialogs.popups.PopupController;

import java.util.HashMap;
import java.util.List;

public final class GamesListActivity extends AppCompatActivity {

    private GameListAdapter adapter;
    /**
     * One player lasts for the activity's lifetime. playBackgroundMusic prepares it once, and the
     * lifecycle methods afterwards only change its volume.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Cards appear in the carousel in this order, and each URL is handed unchanged to
     * GameActivity.
     */
    private final List<GameCard> games =
            CollectionsKt.listOf(new GameCard[]{
                            new GameCard("Fruit Cocktail", R.drawable.img_fruit, "https://arcade-hub.example/fruit-cocktail"),
                            new GameCard("Book of Ra", R.drawable.img_book_of_ra, "https://arcade-hub.example/book-of-ra"),
                            new GameCard("Crazy Monkey", R.drawable.img_creazy_monkey, "https://arcade-hub.example/crazy-monkey"),
                            new GameCard("Resident", R.drawable.img_resident, "https://arcade-hub.example/resident"),
                            new GameCard("Keks", R.drawable.img_keks, "https://arcade-hub.example/keks"),
                            new GameCard("Lucky Haunter", R.drawable.img_lucky_haunter, "https://arcade-hub.example/lucky-haunter"),
                            new GameCard("Sizzling Hot", R.drawable.img_sizzling_hot, "https://arcade-hub.example/sizzling-hot"),
                            new GameCard("Rock Climber", R.drawable.img_rock_climber, "https://arcade-hub.example/rock-climber"),
                            new GameCard("Bananas go Bahamas", R.drawable.img_bananas_go_bahamas, "https://arcade-hub.example/bananas-go-bahamas"),
                            new GameCard("Ultra Hot", R.drawable.img_ultra_hot, "https://arcade-hub.example/ultra-hot")
                    });

    private HashMap viewCache;

    /**
     * Puts the URL under GameActivity's extra key, which is where its onCreate looks for it.
     */
    private final void startGameActivity(String url) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameActivity.Companion.getExtraUrlKey(), url);
        startActivity(intent);
    }

    /**
     * Reads the asset through its file descriptor, start offset and length, which openFd supports
     * only for assets stored uncompressed. Any exception, such as a missing asset, is swallowed,
     * leaving the list working without music.
     */
    private final void playBackgroundMusic() {
        try {
            AssetFileDescriptor descriptor = getAssets().openFd("bg_music.mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The player does not need the descriptor once setDataSource has returned, so it is
            // closed here.
            descriptor.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
            // Starts silent; onResume, which runs after onCreate, sets the audible volume.
            mediaPlayer.setVolume(0f, 0f);
            // prepare blocks until the player is ready, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * The layout scrolls horizontally, and LinearSnapHelper settles each fling on the card nearest
     * the centre. The indicator is bound to the same RecyclerView after its adapter is set.
     */
    private final void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        adapter = new GameListAdapter(this, games, new GameListAdapter.OnGameClickListener() {
            @Override
            public void onGameClick(GameCard gameCard) {
                GamesListActivity.this.startGameActivity(gameCard.getUrl());
            }
        });

        recyclerView.setAdapter(adapter);

        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView((RecyclerView) findCachedView(R.id.recycler_view));

        ((RecyclerViewIndicator) findCachedView(R.id.recycler_view_indicator))
                .setRecyclerView((RecyclerView) findCachedView(R.id.recycler_view));

        ((RecyclerViewIndicator) findCachedView(R.id.recycler_view_indicator)).c();
    }

    /**
     * Same lazy id-to-view cache as in GameActivity: one findViewById per id, then the stored
     * view.
     */
    public View findCachedView(int viewRes) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(viewRes);
        if (view == null) {
            view = findViewById(viewRes);
            viewCache.put(viewRes, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);

        setupRecyclerView();

        playBackgroundMusic();

        // The Handler is bound to the main thread's looper, so the popup is built and shown on the
        // UI thread 1500 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                PopupController popupController = new PopupController(GamesListActivity.this);
                popupController.show();
            }
        }, 1500L);
    }

    @Override
    protected void onPause() {
        // Mutes the music while the activity is not in the foreground, without stopping playback.
        mediaPlayer.setVolume(0f, 0f);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the audible volume every time the activity returns, including right after onCreate.
        mediaPlayer.setVolume(0.2f, 0.2f);
    }

    @Override
    protected void onDestroy() {
        // Frees the player. A released player cannot be restarted, so each new activity instance
        // creates its own through the field initializer.
        mediaPlayer.release();
        super.onDestroy();
    }
}
