/*
 * Holds one caller's data as loose strings filled by setters, and turns it into a LookupRequest
 * row for the local store with toRequest. Several fields have setters only and leave the object
 * only through toRequest or its serialized form. Numbers stay strings until toRequest parses the
 * score and the comment count.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What is known of a caller: the lookup service's answer, or an entry of the local score list.
 * Counts and score are kept as the service sends them, as decimal strings.
 */
public class CallerInfo implements Serializable {
    private long id;
    private long requestId;
    private String number;
    private String formattedNumber;
    private String normalizedNumber;
    private String score;
    private String scorePath;
    private String commentCount;
    private String searches;
    private String name;
    private String alias;
    private String lookupKey;
    private String callerName;
    private String callerType;
    // caller type id, as the score list sends it
    private String category;
    private String description;
    private String country;
    private String location;
    private String zipcode;
    private String street;
    /**
     * Never null: it starts empty and grows only through addComment. getComments returns this same
     * list, so a caller that changes it changes this object.
     */
    private List<Comment> comments = new ArrayList<Comment>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public void setRequestId(long requestId) { this.requestId = requestId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public void setFormattedNumber(String formattedNumber) { this.formattedNumber = formattedNumber; }
    public void setNormalizedNumber(String normalizedNumber) { this.normalizedNumber = normalizedNumber; }
    public String getScore() { return score; }
    public void setScore(String score) { this.score = score; }
    public void setScorePath(String scorePath) { this.scorePath = scorePath; }
    public String getCommentCount() { return commentCount; }
    public void setCommentCount(String commentCount) { this.commentCount = commentCount; }
    public String getSearches() { return searches; }
    public void setSearches(String searches) { this.searches = searches; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setAlias(String alias) { this.alias = alias; }
    public void setLookupKey(String lookupKey) { this.lookupKey = lookupKey; }
    public String getCallerName() { return callerName; }
    public void setCallerName(String callerName) { this.callerName = callerName; }
    public String getCallerType() { return callerType; }
    public void setCallerType(String callerType) { this.callerType = callerType; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    /**
     * Falls back to 0 when no category was set, so callers always get an id string.
     */
    public String getCategoryId() { return category != null ? category : "0"; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    /**
     * The city is the location field; there is no separate city value.
     */
    public String getCity() { return location; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }
    public void setStreet(String street) { this.street = street; }
    /**
     * An empty street counts as none, so both null and empty give null.
     */
    public String getAddress() { return street == null || street.isEmpty() ? null : street; }
    public List<Comment> getComments() { return comments; }
    public void addComment(Comment comment) { comments.add(comment); }

    // The lookup service sends none of these.
    public String getArea() { return null; }
    public String getCompany() { return null; }
    public String getComment() { return null; }
    public String getInfo() { return null; }
    public String getProvider() { return null; }

    /** The row that the call history stores for this caller, stamped now. */
    public LookupRequest toRequest() {
        LookupRequest request = new LookupRequest();
        // id and requestId are copied as they are; both are 0 when never set.
        request.id = id;
        request.requestId = requestId;
        request.number = number;
        request.normalizedNumber = normalizedNumber;
        // Score and comment count are parsed as decimal ints, with null giving 0. For example the
        // score "7" becomes 7, while a non-numeric text throws NumberFormatException.
        request.score = score == null ? 0 : Integer.parseInt(score);
        request.comments = commentCount == null ? 0 : Integer.parseInt(commentCount);
        request.name = name;
        request.country = country;
        request.location = location;
        // Goes through getAddress, so an empty street is stored as null.
        request.address = getAddress();
        // The store's callertype column takes the category id, not callerType.
        request.callertype = category;
        request.description = description;
        // The row is stamped with the time toRequest runs.
        request.timestamp = new Date();
        return request;
    }
}
