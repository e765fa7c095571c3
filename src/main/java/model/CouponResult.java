/*
 * Result holder filled by the constructor and two setters; extended and expiryTime stay false and
 * 0 unless setDeferred and setDeferredValue are called.
 */
package model;

/**
 * Answer of the coupon and referral services: the invited count, the premium expiry date text, and
 * for a subscription whether it was extended and until when (epoch milliseconds).
 */
public class CouponResult {
    public int invitedCount;
    public String validUntil;
    public boolean extended;
    public long expiryTime;

    public CouponResult(int invitedCount, String validUntil) {
        this.invitedCount = invitedCount;
        this.validUntil = validUntil;
    }

    /**
     * setDeferred writes extended and setDeferredValue writes expiryTime, although their names
     * differ.
     */
    public void setDeferred(boolean extended) { this.extended = extended; }
    public void setDeferredValue(long expiryTime) { this.expiryTime = expiryTime; }
}
