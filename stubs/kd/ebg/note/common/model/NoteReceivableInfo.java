package kd.ebg.note.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Stand-in for the host framework's receivable note record: a draft held by the account of the
 * request, with the fields of the note, its counterparties and its discount.
 */
public class NoteReceivableInfo extends NoteBaseInfo {
    private String bankSerialNo;
    private String otherInfo;
    private String bankDetailSeqId;
    private BigDecimal draftAmount;
    private LocalDate issueDate;
    private LocalDate dueDate;
    private String transferFlag;
    private String drawerBankName;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankCnaps;
    private String payeeBankName;
    private String acceptorAccNo;
    private String acceptorBankCnaps;
    private String acceptorBankName;
    private BigDecimal disCountRatePer;
    private BigDecimal interest;
    private BigDecimal disCountAmount;
    private String discountType;
    private String discountAccNo;
    private String discountAccName;
    private String settleWay;
    private String clearType;
    private String isRefuse;

    public String getBankSerialNo() {
        return bankSerialNo;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public BigDecimal getDraftAmount() {
        return draftAmount;
    }

    public LocalDate getIssueDate() {
        return issueDate;
    }

    public LocalDate getDueDate() {
        return dueDate;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public String getDrawerBankName() {
        return drawerBankName;
    }

    public String getPayeeAccName() {
        return payeeAccName;
    }

    public String getPayeeAccNo() {
        return payeeAccNo;
    }

    public String getPayeeBankCnaps() {
        return payeeBankCnaps;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public String getAcceptorAccNo() {
        return acceptorAccNo;
    }

    public String getAcceptorBankCnaps() {
        return acceptorBankCnaps;
    }

    public String getAcceptorBankName() {
        return acceptorBankName;
    }

    public BigDecimal getDisCountRatePer() {
        return disCountRatePer;
    }

    public BigDecimal getInterest() {
        return interest;
    }

    public BigDecimal getDisCountAmount() {
        return disCountAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getDiscountAccNo() {
        return discountAccNo;
    }

    public String getDiscountAccName() {
        return discountAccName;
    }

    public String getSettleWay() {
        return settleWay;
    }

    public String getClearType() {
        return clearType;
    }

    public String getIsRefuse() {
        return isRefuse;
    }

    public void setIsRefuse(String isRefuse) {
        this.isRefuse = isRefuse;
    }
}
