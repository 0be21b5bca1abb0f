package kd.ebg.note.common.entity.biz.notedetail;

/**
 * Stand-in for the host framework: one note detail row, here a row of an acceptance agreement.
 */
public class Detail {
    private String noteNo;
    private String applicationDate;
    private String issueDate;
    private String dueDate;
    private String draftType;
    private String contractNo;
    private String reserved1;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeCnapsCode;
    private String drawerAccName;
    private String drawerAccNo;
    private String acceptorAccName;
    private String amount;
    private String noteStatus;
    private String isNewECDS;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public void setApplicationDate(String applicationDate) {
        this.applicationDate = applicationDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public void setPayeeAccName(String payeeAccName) {
        this.payeeAccName = payeeAccName;
    }

    public void setPayeeAccNo(String payeeAccNo) {
        this.payeeAccNo = payeeAccNo;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }

    public void setDrawerAccName(String drawerAccName) {
        this.drawerAccName = drawerAccName;
    }

    public String getDrawerAccNo() {
        return drawerAccNo;
    }

    public void setDrawerAccNo(String drawerAccNo) {
        this.drawerAccNo = drawerAccNo;
    }

    public void setAcceptorAccName(String acceptorAccName) {
        this.acceptorAccName = acceptorAccName;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNoteStatus(String noteStatus) {
        this.noteStatus = noteStatus;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }
}
