/*
 * Serializable answer held in a Comment's subComments list; subject, text and created have setters
 * only, while userId and ownComment can also be read.
 */
package model;

import java.io.Serializable;

/** An answer to a comment. */
public class SubComment implements Serializable {
    private String subject;
    private String text;
    private String created;
    private int userId;
    private boolean ownComment;

    public void setSubject(String subject) { this.subject = subject; }
    public void setText(String text) { this.text = text; }
    public void setCreated(String created) { this.created = created; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public boolean isOwnComment() { return ownComment; }
    public void setOwnComment(boolean ownComment) { this.ownComment = ownComment; }
}
