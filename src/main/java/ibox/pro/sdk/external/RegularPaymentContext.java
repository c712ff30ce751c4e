/*
 * Extends the payment inputs with the fields of a recurring schedule: how it repeats, a time of
 * day and calendar position, start and end dates, an explicit list of days, a repeat count and how
 * the schedule ends. Unlike AttachCardContext, its setters return void, so they cannot be chained.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * A regular (scheduled) payment: the payment inputs plus the schedule the server turns into steps.
 */
public class RegularPaymentContext extends PaymentContext {
    /**
     * Java serialization checks this identifier when a stored context is read back.
     */
    private static final long serialVersionUID = -6090423624187290322L;

    private PaymentController.RegularRepeatType repeatType;
    /**
     * The int fields stay 0 and the object fields null until set, and nothing here checks their
     * ranges or how they fit together.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Date startDate;
    private Date endDate;
    private int dayOfWeek;
    /**
     * The setter keeps the caller's list itself rather than a copy, so later changes to that list
     * show through getArbitraryDays.
     */
    private List<Date> arbitraryDays;
    private int repeatCount;
    private PaymentController.RegularEndType endType;
    private boolean managed;

    public PaymentController.RegularRepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(PaymentController.RegularRepeatType repeatType) {
        this.repeatType = repeatType;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public List<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public void setArbitraryDays(List<Date> arbitraryDays) {
        this.arbitraryDays = arbitraryDays;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public PaymentController.RegularEndType getEndType() {
        return endType;
    }

    public void setEndType(PaymentController.RegularEndType endType) {
        this.endType = endType;
    }

    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }
}
