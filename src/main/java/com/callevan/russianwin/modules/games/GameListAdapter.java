/*
 * Shows a list of GameCard items in a RecyclerView, one row per card with its title and image, and
 * reports taps back through a listener. The framework calls onCreateViewHolder to inflate a row
 * and onBindViewHolder to fill it, and both forward to public helpers that do the work. Each
 * GameViewHolder registers itself as its row's click handler and looks up the tapped card by its
 * current adapter position in the same list the adapter binds from. Because of this, the list must
 * not change without the adapter being notified.
 */
package com.callevan.russianwin.modules.games;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.callevan.russianwin.R;

import java.util.List;

public final class GameListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is stored by reference, so later changes to it show up in getItemCount, in
     * binding and in clicks.
     */
    private final List<GameCard> games;
    private final Context context;
    private final OnGameClickListener listener;

    public interface OnGameClickListener {
        void onGameClick(GameCard game);
    }

    public GameListAdapter(Context context, List<GameCard> data, OnGameClickListener listener) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.context = context;
        this.games = data;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place this adapter makes holders, and
        // viewType is ignored there.
        bindHolder((GameViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public GameViewHolder createHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while parent
        // still supplies the layout params.
        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_game, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont…item_game, parent, false)");
        return new GameViewHolder(view);
    }

    public void bindHolder(GameViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // RecyclerView passes a position in 0..getItemCount()-1 that matches the list as of the
        // last change notification.
        final GameCard gameCard = games.get(position);
        holder.getNameView().setText(gameCard.getTitle());
        holder.getImageView().setImageResource(gameCard.getImageRes());
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    public final class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final ImageView imageView;

        public GameViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            final TextView nameView = view.findViewById(R.id.game_name_view);
            Intrinsics.checkExpressionValueIsNotNull(nameView, "view.game_name_view");
            this.nameView = nameView;
            final ImageView imageView = view.findViewById(R.id.game_image_view);
            Intrinsics.checkExpressionValueIsNotNull(imageView, "view.game_image_view");
            this.imageView = imageView;
            // The whole row is the click target, not just the text or the image.
            view.setOnClickListener(this);
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final ImageView getImageView() {
            return imageView;
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind time, so it follows rows
            // that have moved since they were bound.
            listener.onGameClick(games.get(getAdapterPosition()));
        }
    }
}
