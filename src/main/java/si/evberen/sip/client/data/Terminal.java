package si.evberen.sip.client.data;

import java.io.Serializable;

/**
 * A terminal (device) of an account, used as the calling device for remote call control.
 */
public class Terminal implements Serializable {
    private static final long serialVersionUID = 1L;

    private String terminalId, terminalLabel, terminalDn;

    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    public String getTerminalLabel() { return terminalLabel; }
    public void setTerminalLabel(String terminalLabel) { this.terminalLabel = terminalLabel; }
    public String getTerminalDn() { return terminalDn; }
    public void setTerminalDn(String terminalDn) { this.terminalDn = terminalDn; }
}
