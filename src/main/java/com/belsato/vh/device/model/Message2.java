/*
 * Envelope for one message: an Integer id, a MessageType2 tag, and twelve payload slots such as
 * data upload, nack, config, command, health info, alert, certificate renewal and device connect.
 * Nothing in the class ties the tag to the filled slot: setting a payload does not change
 * messageType, and several slots can hold values at once. Readers should check the tag and then
 * call the matching getter, which returns null for any slot left unset.
 */
package com.belsato.vh.device.model;

public class Message2 {
    /**
     * The id is independent of messageType and stays null unless setId is called.
     */
    private Integer id;
    private MessageType2 messageType;
    private DataUpload dataUpload;
    private LogUpload logUpload;
    private Nack nack;
    private Config config;
    private Command command;
    private HealthInfo healthInfo;
    private CommandResponse commandResponse;
    private Alert alert;
    private CertificateRenewal certificateRenewal;
    private CertificateRenewalResponse certificateRenewalResponse;
    private LogRequest logRequest;
    private DeviceConnect deviceConnect;

    /**
     * Leaves every field null, including messageType, for callers that fill the message through
     * setters.
     */
    public Message2() {

    }

    /**
     * Sets only the tag, so the payload that matches it must still be set separately through its
     * setter.
     */
    public Message2(MessageType2 messageType) {
        this.messageType = messageType;
    }

    public final Integer getId() {
        return this.id;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final MessageType2 getMessageType() {
        return this.messageType;
    }

    public final void setMessageType(MessageType2 messageType) {
        this.messageType = messageType;
    }

    public final DataUpload getDataUpload() {
        return this.dataUpload;
    }

    public final void setDataUpload(DataUpload dataUpload) {
        this.dataUpload = dataUpload;
    }

    public final LogUpload getLogUpload() {
        return logUpload;
    }

    public final void setLogUpload(LogUpload logUpload) {
        this.logUpload = logUpload;
    }

    public final Nack getNack() {
        return this.nack;
    }

    public final void setNack(Nack nack) {
        this.nack = nack;
    }

    public final Config getConfig() {
        return this.config;
    }

    public final void setConfig(Config config) {
        this.config = config;
    }

    public final Command getCommand() {
        return this.command;
    }

    public final void setCommand(Command command) {
        this.command = command;
    }

    public final HealthInfo getHealthInfo() {
        return this.healthInfo;
    }

    public final void setHealthInfo(HealthInfo healthInfo) {
        this.healthInfo = healthInfo;
    }

    public final CommandResponse getCommandResponse() {
        return this.commandResponse;
    }

    public final void setCommandResponse(CommandResponse commandResponse) {
        this.commandResponse = commandResponse;
    }

    public final Alert getAlert() {
        return this.alert;
    }

    public final void setAlert(Alert alert) {
        this.alert = alert;
    }

    public final CertificateRenewal getCertificateRenewal() {
        return certificateRenewal;
    }

    public final void setCertificateRenewal(CertificateRenewal certificateRenewal) {
        this.certificateRenewal = certificateRenewal;
    }

    public final CertificateRenewalResponse getCertificateRenewalResponse() {
        return certificateRenewalResponse;
    }

    public final void setCertificateRenewalResponse(final CertificateRenewalResponse certificateRenewalResponse) {
        this.certificateRenewalResponse = certificateRenewalResponse;
    }

    public final LogRequest getLogRequest() {
        return logRequest;
    }

    public final void setLogRequest(LogRequest logRequest) {
        this.logRequest = logRequest;
    }

    public final DeviceConnect getDeviceConnect() {
        return this.deviceConnect;
    }

    public final void setDeviceConnect(DeviceConnect deviceConnect) {
        this.deviceConnect = deviceConnect;
    }

    @Override
    public String toString() {
        // The label reads Message rather than Message2. Every slot is printed, so unset payloads
        // appear as null, and filled ones print through their own toString, for example
        // alert=Alert{...}.
        return "Message{" +
                "id=" + this.id +
                ", messageType=" + this.messageType +
                ", dataUpload=" + this.dataUpload +
                ", logUpload=" + this.logUpload +
                ", nack=" + this.nack +
                ", config=" + this.config +
                ", command=" + this.command +
                ", healthInfo=" + this.healthInfo +
                ", commandResponse=" + this.commandResponse +
                ", alert=" + this.alert +
                ", certificateRenewal=" + this.certificateRenewal +
                ", certificateRenewalResponse=" + this.certificateRenewalResponse +
                ", logRequest=" + this.logRequest +
                ", deviceConnect=" + this.deviceConnect +
                '}';
    }
}
