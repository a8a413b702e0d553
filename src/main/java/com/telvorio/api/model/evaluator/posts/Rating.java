package com.telvorio.api.model.evaluator.posts;

/**
 * Request body {"rating": n} for rating a live answer.
 */
public class Rating {
    public int rating;

    public Rating(int rating) {
        this.rating = rating;
    }
}
