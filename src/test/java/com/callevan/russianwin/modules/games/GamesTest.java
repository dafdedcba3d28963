/*
 * Drives the games part of the app under Robolectric. Each test starts the app through App and
 * taps a link to the games host on the main screen to reach the carousel. From there it opens a
 * game page by clicking a card. The assertions read the carousel's view holders, the indicator's
 * drawing, the background music player and the game page's WebView client, whose callbacks the
 * tests call directly to simulate loading, errors and navigation.
 */
package com.callevan.russianwin.modules.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callevan.russianwin.App;
import com.callevan.russianwin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * App.start follows the launch into the main screen. Tapping any URL whose host is the games
     * host makes the main screen start the games list, which App.tap then creates and returns.
     */
    private static ActivityController<? extends Activity> openGames() {
        return App.tap(App.start().get(), "https://arcade-hub.example/");
    }

    private static GameListAdapter.GameViewHolder card(Activity games, int position) {
        RecyclerView recyclerView = games.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for items that are not laid out, so the
        // card is scrolled into view and the main looper idled to run that layout before the
        // lookup.
        recyclerView.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return (GameListAdapter.GameViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static Activity openGame(int position) {
        // Clicking the card starts the game screen, and follow creates it and returns it as the
        // last activity started.
        card(openGames().get(), position).itemView.performClick();
        return App.follow().get();
    }

    @Test
    public void carouselShowsTheTenCardsInOrderWithOneDotEach() {
        Activity games = openGames().get();
        RecyclerView recyclerView = games.findViewById(R.id.recycler_view);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation());
        String[] titles = {"Fruit Cocktail", "Book of Ra", "Crazy Monkey", "Resident", "Keks", "Lucky Haunter",
                "Sizzling Hot", "Rock Climber", "Bananas go Bahamas", "Ultra Hot"};
        int[] images = {R.drawable.img_fruit, R.drawable.img_book_of_ra, R.drawable.img_creazy_monkey,
                R.drawable.img_resident, R.drawable.img_keks, R.drawable.img_lucky_haunter, R.drawable.img_sizzling_hot,
                R.drawable.img_rock_climber, R.drawable.img_bananas_go_bahamas, R.drawable.img_ultra_hot};
        assertEquals(titles.length, recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            GameListAdapter.GameViewHolder card = card(games, i);
            assertEquals(titles[i], card.getNameView().getText().toString());
            assertEquals(images[i], shadowOf(card.getImageView().getDrawable()).getCreatedFromResId());
        }

        // The canvas size does not affect the count, since the indicator's onDraw uses its own
        // width and height and calls drawCircle once per item it counted, so ten cards must record
        // ten circle paints.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
        games.findViewById(R.id.recycler_view_indicator).draw(canvas);
        assertEquals(titles.length, shadowOf(canvas).getCirclePaintHistoryCount());
    }

    @Test
    public void tappingACardOpensItsGamePage() {
        Activity game = openGame(1);
        assertTrue(game instanceof GameActivity);
        // Position 1 is the second card; its page URL travels to the game screen as the EXTRA_URL
        // extra and is loaded at once.
        assertEquals("https://arcade-hub.example/book-of-ra", game.getIntent().getStringExtra("EXTRA_URL"));
        assertEquals("https://arcade-hub.example/book-of-ra",
                shadowOf((WebView) game.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void musicLoopsMutedWhilePausedAndQuietWhileShown() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the app creates is collected, and the last one created while opening the
        // games screen is taken as its music. App.start has already made every data source
        // playable, so starting succeeds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<? extends Activity> games = openGames();
        ShadowMediaPlayer music = shadowOf(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertTrue(players.get(players.size() - 1).isLooping());
        assertEquals(0.2f, music.getLeftVolume(), 0f);

        // Pausing mutes both channels instead of stopping playback, and resuming restores the 0.2
        // volume. Destroying the screen releases the player, which leaves it in END.
        games.pause();
        assertEquals(0f, music.getLeftVolume(), 0f);
        assertEquals(0f, music.getRightVolume(), 0f);
        games.resume();
        assertEquals(0.2f, music.getRightVolume(), 0f);
        games.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }

    @Test
    public void gamePageLoadsLinksInPlaceShowsReloadOnErrorAndClosesOnHomePage() {
        Activity game = openGame(0);
        WebView web = game.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true with the URL already loaded means links stay inside this WebView rather
        // than opening elsewhere.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://arcade-hub.example/keks"));
        assertEquals("https://arcade-hub.example/keks", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());

        client.onPageStarted(web, "https://arcade-hub.example/keks", null);
        // An error reported between page start and finish leaves the page hidden and brings up the
        // reload button and message once the page finishes.
        client.onReceivedError(web, -2, "offline", "https://arcade-hub.example/keks");
        client.onPageFinished(web, "https://arcade-hub.example/keks");
        View reload = game.findViewById(R.id.reload_button);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.error_message_view).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        reload.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // With history to walk, back steps back in the WebView and the screen stays open.
        shadowOf(web).setCanGoBack(true);
        game.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(game.isFinishing());

        Intent intent = game.getIntent();
        for (String home : new String[] {"https://arcade-hub.example/", "http://arcade-hub.example/",
                "https://arcade-hub.example", "http://arcade-hub.example"}) {
            // Each home-page form, with or without a trailing slash over http or https, gets a
            // fresh activity built from the same intent, because a finished activity stays
            // finishing and would pass the next check regardless.
            Activity page = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
            WebView pageWeb = page.findViewById(R.id.web_view);
            shadowOf(pageWeb).getWebViewClient().shouldOverrideUrlLoading(pageWeb, home);
            assertTrue(home, page.isFinishing());
        }
    }
}
