/*
 * Holds a patient's name, contact details, two emergency contacts, an allowed marker and a key,
 * all as strings read and written through getters and setters. The full constructor sets
 * everything except the key and sets allowed to an empty string, while the no-argument constructor
 * leaves every field null.
 */
package za.co.galdedex.bloodpressurelogger.DataObjects;

public class Patient {
    private String name;
    private String surname;
    private String contactNumber;
    private String email;
    private String emergencyContactName1;
    private String emergencyContactNumber1;
    /**
     * The second emergency contact is stored in fields whose names start with get, which also
     * gives their accessors the doubled getGet and setGet names.
     */
    private String getEmergencyContactName2;
    private String getEmergencyContactNumber2;
    private String allowed;


    /**
     * Set only through setKey; neither constructor assigns it.
     */
    private String key;

    /**
     * Leaves all fields null, including allowed, unlike the full constructor.
     */
    public Patient(){

    }

    /**
     * Arguments are assigned in the listed order: name, surname, contact number, email, then the
     * first and second emergency contact name and number.
     */
    public Patient(String name,
                   String surname,
                   String contactNumber,
                   String email,
                   String emergencyContactName1,
                   String emergencyContactNumber1,
                   String getEmergencyContactName2,
                   String getEmergencyContactNumber2)
    {
        this.name=name;
        this.surname=surname;
        this.contactNumber=contactNumber;
        this.email=email;
        this.emergencyContactName1=emergencyContactName1;
        this.emergencyContactNumber1=emergencyContactNumber1;
        this.getEmergencyContactName2=getEmergencyContactName2;
        this.getEmergencyContactNumber2=getEmergencyContactNumber2;
        // allowed starts empty rather than null for patients built this way.
        allowed="";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmergencyContactName1() {
        return emergencyContactName1;
    }

    public void setEmergencyContactName1(String emergencyContactName1) {
        this.emergencyContactName1 = emergencyContactName1;
    }

    public String getEmergencyContactNumber1() {
        return emergencyContactNumber1;
    }

    public void setEmergencyContactNumber1(String emergencyContactNumber1) {
        this.emergencyContactNumber1 = emergencyContactNumber1;
    }

    public String getGetEmergencyContactName2() {
        return getEmergencyContactName2;
    }

    public void setGetEmergencyContactName2(String getEmergencyContactName2) {
        this.getEmergencyContactName2 = getEmergencyContactName2;
    }

    public String getGetEmergencyContactNumber2() {
        return getEmergencyContactNumber2;
    }

    public void setGetEmergencyContactNumber2(String getEmergencyContactNumber2) {
        this.getEmergencyContactNumber2 = getEmergencyContactNumber2;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns null for a patient made with the no-argument constructor until setAllowed is called.
     */
    public String getAllowed() {
        return allowed;
    }

    public void setAllowed(String allowed) {
        this.allowed = allowed;
    }
}
