package kd.ebg.note.common.entity.biz.noteinfo;

/**
 * Stand-in for the host framework: one note of a discount trial calculation, with the values the
 * bank computes for it (interest days, adjustment days, interest and the amount paid out).
 */
public class NoteInfoDetail {
    private String noteNo;
    private String startNo;
    private String endNo;
    private String amount;
    private String dueDate;
    private String discountRatePer;
    private String increaseRate;
    private String payRateType;
    private String intDays;
    private String intDaysAdjust;
    private String recInt;
    private String discountAmount;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getAmount() {
        return amount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDiscountRatePer() {
        return discountRatePer;
    }

    public String getIncreaseRate() {
        return increaseRate;
    }

    public String getPayRateType() {
        return payRateType;
    }

    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    public String getRecInt() {
        return recInt;
    }

    public void setRecInt(String recInt) {
        this.recInt = recInt;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }
}
