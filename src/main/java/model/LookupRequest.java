/*
 * Mutable row holder whose public fields the store, CallerInfo.toRequest and DemoNumberHelper fill
 * directly.
 */
package model;

import java.util.Date;

/**
 * One number as the local store keeps it: a row of the call history (scores) or of the score list
 * (scorelist), and the number a lookup is asked for.
 */
public class LookupRequest {
    public long id;
    public long requestId;
    public String number;
    public String normalizedNumber;
    /**
     * score and comments are boxed and start at 0, so they are null only when code sets them so.
     */
    public Integer score = 0;
    public Integer comments = 0;
    public String country;
    public String location;
    public String name;
    public String description;
    public String address;
    // caller type id of the score list (column callertype)
    public String callertype;
    // 1 for entries the user rated himself (column local_entry)
    public int localEntry;
    // status of a call or event type of an SMS, as CallLogAdapter shows it (column calltype)
    public int calltype;
    public int commented;
    public boolean isContact;
    /**
     * Starts null; toRequest and DemoNumberHelper always set it.
     */
    public Date timestamp;
}
