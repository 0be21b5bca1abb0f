package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.egf.common.model.bank.BankAcnt;

/**
 * Stand-in for the host framework's request context: the account, the charset of the bank's
 * messages, the bank parameters and the running parameters of the request being served.
 */
public class RequestContext {
    private BankAcnt acnt;
    private String charset = "UTF-8";
    private Map<String, String> bankParameters = new HashMap<>();
    private final Map<String, String> runningParams = new HashMap<>();

    public BankAcnt getAcnt() {
        return acnt;
    }

    String getCharset() {
        return charset;
    }

    Map<String, String> getBankParameters() {
        return bankParameters;
    }

    Map<String, String> getRunningParams() {
        return runningParams;
    }
}
