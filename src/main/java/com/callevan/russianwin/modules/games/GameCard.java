/*
 * Immutable value for one game tile: its title, a drawable resource id and the URL opened when the
 * tile is chosen, compared field by field.
 */
package com.callevan.russianwin.modules.games;

import kotlin.jvm.internal.Intrinsics;

public final class GameCard {
    private final String title;
    private final int imageRes;
    private final String url;

    public GameCard(String title, int imageRes, String url) {
        this.title = title;
        this.imageRes = imageRes;
        this.url = url;
    }

    public final String getTitle() {
        return title;
    }

    public final int getImageRes() {
        return imageRes;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Two cards are equal when they are the same object, or when title, image id and URL all
     * match; two null titles or two null URLs count as equal through Intrinsics.areEqual.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof GameCard) {
                GameCard gameCard = (GameCard) other;
                if (Intrinsics.areEqual(title, gameCard.title)) {
                    if (imageRes == gameCard.imageRes && Intrinsics.areEqual(url, gameCard.url)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Computes (h(title) * 31 + imageRes) * 31 + h(url), with a null string hashing to 0, so equal
     * cards hash alike. For example, a null title, imageRes 5 and a null url give (0*31+5)*31+0 =
     * 155.
     */
    @Override
    public int hashCode() {
        String value = title;
        int result = value != null ? value.hashCode() : 0;
        int imageResHash = Integer.valueOf(imageRes).hashCode();
        result = (result * 31 + imageResHash) * 31;
        value = url;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "GameCard(title=" + title + ", imageRes=" + imageRes + ", url=" + url + ")";
    }
}
