package za.co.galdedex.bloodpressurelogger.DataObjects;

/**
 * A message to a doctor, pushed under messages/<doctor reference>. The getters are what Firebase
 * stores.
 */
public class Message {

    /**
     * Values for type: the patient allows a doctor, or removes the doctor allowed before.
     */
    public static int MESSAGE_TYPE_PATIENT_REFERENCE = 1;
    public static int MESSAGE_TYPE_PATIENT_REMOVE = 2;

    private String uid;
    private String text;
    private int type;

    public Message(String uid, String text, int type){
        this.uid = uid;
        this.text = text;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
