package in.fenlarex.app.model;

/**
 * One row of the chat list: a chat store record plus its key and who sent it. The list is kept
 * in sortTS order.
 */
public class FBChatMessage extends FBChatModelClass implements Comparable<FBChatMessage> {

    // Key of the record in the chat store.
    public String msgID;
    // "M" own message, "O" operator (or payment card), "S" system, anything else incoming.
    public String senderType;
    // Time the list is sorted and dated by, in ms.
    public long sortTS;
    // Time the message was made, in ms (payment links expire from it).
    public long timeStamp;

    public FBChatMessage() {
    }

    /**
     * Builds the row for a record read from the chat store under the key msgID.
     */
    public FBChatMessage(String msgID, FBChatModelClass record) {
        super(record.content, record.is_reached, record.reached_timestamp, record.sender, record.timestamp,
                record.sent, record.read, record.type);
        this.transaction_id = record.transaction_id;
        this.amount = record.amount;
        this.payment_source = record.payment_source;
        this.status = record.status;
        this.msgID = msgID;
        this.senderType = record.sender;
        this.sortTS = record.timestamp;
        this.timeStamp = record.timestamp;
    }

    public void setRead(long read) {
        this.read = read;
    }

    public void setSent(long sent) {
        this.sent = sent;
    }

    @Override
    public int compareTo(FBChatMessage another) {
        return Long.compare(sortTS, another.sortTS);
    }
}
