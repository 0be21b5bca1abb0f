package kd.ebg.note.common.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.note.common.entity.biz.status.PaymentState;

/**
 * Stand-in for the host framework: the fields that receivable and payable note records share,
 * with the state the host keeps on a record (a record that becomes SUBMITED gets its
 * submitSuccessTime).
 */
public abstract class NoteBaseInfo {
    private String billNo;
    private String draftType;
    private String grdBag;
    private String startNo;
    private String endNo;
    private BigDecimal amount;
    private String drawerAccNo;
    private String drawerAccName;
    private String drawerBankCnaps;
    private String explanation;
    private String operationCode;
    private String bankBatchSeqId;
    private String obssid;
    private String bankRefKey;
    private String bankRefDate;
    private String cirStatus;
    private String noteStatus;
    private PaymentState paymentState;
    private String bankStatusCode;
    private String bankMsg;
    private LocalDateTime submitSuccessTime;

    public void setPaymentState(PaymentState state, String code, String message) {
        paymentState = state;
        bankStatusCode = code;
        bankMsg = message;
        if (state == PaymentState.SUBMITED) {
            submitSuccessTime = LocalDateTime.now();
        }
    }

    public PaymentState getPaymentState() {
        return paymentState;
    }

    public String getBankStatusCode() {
        return bankStatusCode;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getGrdBag() {
        return grdBag;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDrawerAccNo() {
        return drawerAccNo;
    }

    public String getDrawerAccName() {
        return drawerAccName;
    }

    public String getDrawerBankCnaps() {
        return drawerBankCnaps;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getBankBatchSeqId() {
        return bankBatchSeqId;
    }

    public String getObssid() {
        return obssid;
    }

    public void setObssid(String obssid) {
        this.obssid = obssid;
    }

    public String getBankRefKey() {
        return bankRefKey;
    }

    public void setBankRefKey(String bankRefKey) {
        this.bankRefKey = bankRefKey;
    }

    public String getBankRefDate() {
        return bankRefDate;
    }

    public void setBankRefDate(String bankRefDate) {
        this.bankRefDate = bankRefDate;
    }

    public void setCirStatus(String cirStatus) {
        this.cirStatus = cirStatus;
    }

    public void setNoteStatus(String noteStatus) {
        this.noteStatus = noteStatus;
    }

    public LocalDateTime getSubmitSuccessTime() {
        return submitSuccessTime;
    }
}
