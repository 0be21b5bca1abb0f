package kd.ebg.egf.common.model.bank;

/**
 * Stand-in for the host framework's bank account of a request: number, name and the CNAPS code of
 * its bank.
 */
public class BankAcnt {
    private String accNo;
    private String accName;
    private String cnaps;

    public String getAccNo() {
        return accNo;
    }

    public String getAccName() {
        return accName;
    }

    public String getCnaps() {
        return cnaps;
    }
}
