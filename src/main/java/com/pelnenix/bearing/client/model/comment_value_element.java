package com.pelnenix.bearing.client.model;

/**
 * What Gson's {@link CommentAdapter} reads from a created-comment answer: the comment.
 */
public class comment_value_element {
    private final Comment comment;

    public comment_value_element(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
