/*
 * Plain holder for a service message, received by Anrufliste's handler as a Message obj; its link
 * and button text are always null.
 */
package model;

/** A message of the service for the app's users. */
public class CallerResult {
    private int id;
    private String text;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    // The service sends neither a link nor a button text.
    public String getUrl() { return null; }
    public String getButtonText() { return null; }
}
