package za.co.galdedex.bloodpressurelogger.DataObjects;

/**
 * A doctor's public listing, read from doctor_listings/<reference>. The doctors' side writes these;
 * the no-arg constructor and the setters let Firebase build it back.
 */
public class DoctorListing {

    private String name;
    private String surname;
    private String shortReference;
    private String reference;

    public DoctorListing(){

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

    public String getShortReference() {
        return shortReference;
    }

    public void setShortReference(String shortReference) {
        this.shortReference = shortReference;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
