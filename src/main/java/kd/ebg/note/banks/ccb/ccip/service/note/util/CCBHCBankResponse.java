package kd.ebg.note.banks.ccb.ccip.service.note.util;

/**
 * One layer of a reply: the front machine's envelope, or the status in the bank's reply header.
 * For the envelope, bankMsg is the bank's reply inside it.
 */
public class CCBHCBankResponse {
    private final boolean success;
    private final String responseCode;
    private final String responseMessage;
    private final String bankMsg;

    public CCBHCBankResponse(boolean success, String responseCode, String responseMessage, String bankMsg) {
        this.success = success;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.bankMsg = bankMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getBankMsg() {
        return bankMsg;
    }
}
