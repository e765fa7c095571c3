/*
 * Serializable value object for one comment and its answers, filled through setters.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/** A user's comment on a number, as the lookup service lists it and as CommentPoster sends it. */
public class Comment implements Serializable {
    /**
     * subject, created, callerType, differentCountry, moreInfo and helpful have setters but no
     * getters here; they are carried in the object and in its serialized form.
     */
    private String subject;
    private String text;
    private String created;
    /**
     * userScore stays a string, like the score in CallerInfo.
     */
    private String userScore;
    private int userId;
    private String userName;
    private String callerName;
    private String callerType;
    private String complainTypeId;
    private int differentCountry;
    private String moreInfo;
    private String helpful;
    /**
     * Defaults to false until setOwnComment runs.
     */
    private boolean ownComment;
    /**
     * Starts null, unlike CallerInfo's comment list, so a reader must handle a missing list until
     * setSubComments runs.
     */
    private ArrayList<SubComment> subComments;

    public void setSubject(String subject) { this.subject = subject; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setCreated(String created) { this.created = created; }
    public String getUserScore() { return userScore; }
    public void setUserScore(String userScore) { this.userScore = userScore; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getCallerName() { return callerName; }
    public void setCallerName(String callerName) { this.callerName = callerName; }
    public void setCallerType(String callerType) { this.callerType = callerType; }
    public String getComplainTypeId() { return complainTypeId; }
    public void setComplainTypeId(String complainTypeId) { this.complainTypeId = complainTypeId; }
    public void setDifferentCountry(int differentCountry) { this.differentCountry = differentCountry; }
    public void setMoreInfo(String moreInfo) { this.moreInfo = moreInfo; }
    public void setHelpful(String helpful) { this.helpful = helpful; }
    public boolean isOwnComment() { return ownComment; }
    public void setOwnComment(boolean ownComment) { this.ownComment = ownComment; }
    public ArrayList<SubComment> getSubComments() { return subComments; }
    public void setSubComments(ArrayList<SubComment> subComments) { this.subComments = subComments; }
}
