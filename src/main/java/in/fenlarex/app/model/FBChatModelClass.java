/*
 * Holds one chat message in public fields: its content, sender, type, and several long timestamps.
 * It also carries optional payment-status fields (transaction id, amount, source, status) that
 * only the setters fill. With the no-argument constructor, every field keeps its default of null,
 * false or 0.
 */
package in.fenlarex.app.model;

/**
 *
 * Defines a chat message.
 */
public class FBChatModelClass {
    public String content;
    public String sender;
    public boolean is_reached;
    public long reached_timestamp;
    public long timestamp;
    public long sent;
    public long read;
    public String type;

    /*Stuff for Payment Status*/
    public String transaction_id;
    public long amount;
    public String payment_source;
    public String status;


    public long getReached_timestamp() { return reached_timestamp; }

    public boolean is_reached() {
        return is_reached;
    }


    public FBChatModelClass() { }

    /**
     * Sets only the message fields. transaction_id, amount, payment_source and status stay null or
     * 0 until their setters are called.
     */
    public FBChatModelClass(String content, boolean is_reached, long reached_timestamp, String sender, long timestamp, long sent, long read, String type) {
        this.content = content;
        this.is_reached = is_reached;
        this.reached_timestamp = reached_timestamp;
        this.sender = sender;
        this.timestamp = timestamp;
        this.sent = sent;
        this.read = read;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getSender() {
        return sender;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getSent() {
        return this.sent;
    }

    public long getRead() {
        return this.read;
    }

    public String getType() {
        return this.type;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getPayment_source() {
        return payment_source;
    }

    public void setPayment_source(String payment_source) {
        this.payment_source = payment_source;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
